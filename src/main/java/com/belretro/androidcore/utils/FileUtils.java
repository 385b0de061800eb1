/*
 * Reads and writes files with plain java.io streams, using UTF-8 for text and an 8 KB buffer for
 * copies.
 */
package com.belretro.androidcore.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件读写工具类
 */
public class FileUtils
{
	/**
	 * 将输入流写入文件（目录不存在时创建），成功返回true；输入流为null时返回false。输入流由调用者关闭
	 */
	public static boolean writeInputStream2SDCard(String filePath, InputStream in)
	{
		if (in == null)
		{
			return false;
		}
		File file = new File(filePath);
		File parent = file.getParentFile();
		// Missing parent directories are created; if that fails, opening the stream throws and the
		// method returns false.
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try
		{
			// An existing file is overwritten from the start.
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		} finally
		{
			try
			{
				if (out != null)
				{
					out.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 以UTF-8编码将内容追加到文件末尾，文件不存在时创建
	 */
	public static void writeContentUTF8Append(String filePath, String content) throws IOException
	{
		// Opening with append set to true adds after the existing bytes, and closing the writer
		// flushes the encoded text.
		Writer writer = new OutputStreamWriter(new FileOutputStream(filePath, true), "UTF-8");
		try
		{
			writer.write(content);
		} finally
		{
			writer.close();
		}
	}

	/**
	 * 以UTF-8编码读取整个文件的内容
	 */
	public static String readContentUTF8(String filePath) throws IOException
	{
		InputStream in = new FileInputStream(filePath);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			// Decoding once at the end keeps characters whose bytes straddle two buffer reads
			// intact; the whole file is held in memory.
			return out.toString("UTF-8");
		} finally
		{
			in.close();
		}
	}
}
