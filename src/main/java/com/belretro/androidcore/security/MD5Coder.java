/*
 * Hashes a byte array with MD5 and writes the 16-byte digest as hex.
 */
package com.belretro.androidcore.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要
 */
public class MD5Coder {
	/**
	 * 计算MD5，返回32位小写十六进制字符串
	 */
	public static String getMD5(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(data);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Two digits per byte keep leading zeros, e.g. 0x0a gives "0a"; the masks drop the
			// sign extension of negative bytes.
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
