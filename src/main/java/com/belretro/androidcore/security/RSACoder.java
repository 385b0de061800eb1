/*
 * Encrypts a short byte array with an RSA public key given as the Base64 text of an X.509-encoded
 * key.
 */
package com.belretro.androidcore.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密
 */
public class RSACoder {
	/**
	 * The padding is named explicitly: a bare "RSA" means no padding on Android but PKCS#1 on a
	 * Java server.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * 用公钥加密
	 *
	 * @param data
	 *            要加密的数据（不超过一个块）
	 * @param publicKey
	 *            Base64编码的X.509公钥
	 */
	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// With PKCS#1 padding the data can be at most the key length minus 11 bytes, e.g. 117
		// bytes for a 1024-bit key; longer data makes doFinal throw.
		return cipher.doFinal(data);
	}
}
