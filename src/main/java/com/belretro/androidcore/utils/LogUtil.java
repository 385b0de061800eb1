/*
 * Static logging helpers that pass messages to android.util.Log at info, error or debug level, but
 * only while the debug flag is on. When saveLogToLocal is also on, the same text is appended to a
 * log file on external storage. Both flags are process-wide static state set through the setters,
 * and both start false, so nothing is logged until setDebug(true) is called. Every file write goes
 * through saveToLocal, which builds filePath on first use and adds a blank line after each entry.
 */
package com.belretro.androidcore.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class LogUtil
{
	/**
	 * Master switch: while false, every logging method returns at once, and no file write happens
	 * either.
	 */
	private static boolean debug = false;

	/**
	 * Takes effect only while debug is also true.
	 */
	private static boolean saveLogToLocal = false;

	/**
	 * Full path of the log file, null until saveToLocal builds it; no shown code resets it
	 * afterwards.
	 */
	private static String filePath = null;

	public static void i(String TAG, String methodName, String log)
	{
		if (debug == true)
		{
			Log.i(TAG, methodName + ": " + log);
			if (saveLogToLocal)
			{
				// The file line puts the tag and method name together as "TAG:method: log", while
				// logcat gets the tag separately.
				saveToLocal(TAG + ":" + methodName + ": " + log);
			}
		}
	}

	public static void i(String TAG, String log)
	{
		if (debug == true)
		{
			Log.i(TAG, log);
			if (saveLogToLocal)
			{
				saveToLocal(TAG + ":" + log);
			}
		}
	}

	public static void e(String TAG, String methodName, String log)
	{
		if (debug == true)
		{
			Log.e(TAG, methodName + ": " + log);
			if (saveLogToLocal)
			{
				saveToLocal(TAG + ":" + methodName + ": " + log);
			}
		}
	}

	public static void e(String TAG, String log)
	{
		if (debug == true)
		{
			Log.e(TAG, log);
			if (saveLogToLocal)
			{
				// This overload writes "TAG: log" with a space after the colon, while the others
				// write "TAG:log".
				saveToLocal(TAG + ": " + log);
			}
		}
	}

	public static void e(String TAG, String methodName, String log, Throwable tr)
	{
		if (debug == true)
		{
			Log.e(TAG, methodName + ": " + log, tr);
			if (saveLogToLocal)
			{
				// The throwable goes to logcat only; the file entry holds just the message.
				saveToLocal(TAG + ":" + methodName + ": " + log);
			}
		}
	}

	public static void e(String TAG, String log, Throwable tr)
	{
		if (debug == true)
		{
			Log.e(TAG, log, tr);
			if (saveLogToLocal)
			{
				// Writes one line per frame of the top-level trace, as "Class.method line" (for
				// example "com.x.Foo.bar 42"), without the exception's type, message or causes.
				StringBuilder sb = new StringBuilder();
				StackTraceElement[] ste = tr.getStackTrace();
				for (StackTraceElement stackTraceElement : ste)
				{
					sb.append(stackTraceElement.getClassName());
					sb.append(".");
					sb.append(stackTraceElement.getMethodName());
					sb.append(" ");
					sb.append(stackTraceElement.getLineNumber());
					sb.append("\n");
				}
				saveToLocal(TAG + ":" + log + "\n"
						+ sb.toString());
			}
		}
	}

	public static void d(String TAG, String methodName, String log)
	{
		if (debug == true)
		{
			Log.d(TAG, methodName + ": " + log);
			if (saveLogToLocal)
			{
				saveToLocal(TAG + ":" + methodName + ": " + log);
			}
		}
	}

	public static void d(String TAG, String log)
	{
		if (debug == true)
		{
			Log.d(TAG, log);
			if (saveLogToLocal)
			{
				saveToLocal(TAG + ":" + log);
			}
		}
	}

	public static boolean isDebug()
	{
		return debug;
	}

	public static void setDebug(boolean debug)
	{
		LogUtil.debug = debug;
	}

	public static boolean isSaveLogToLocal()
	{
		return saveLogToLocal;
	}

	public static void setSaveLogToLocal(boolean saveLogToLocal)
	{
		LogUtil.saveLogToLocal = saveLogToLocal;
	}

	/**
	 * Returns the external storage path only when its state is MEDIA_MOUNTED, and null otherwise.
	 */
	private static String getSDCardPath()
	{
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist)
		{
			sdDir = Environment.getExternalStorageDirectory();
		}
		if (sdDir == null)
		{
			return null;
		}

		return sdDir.getAbsolutePath();
	}

	private static void saveToLocal(String content)
	{
		try
		{
			// The path is built once, on the first message saved while external storage is
			// mounted, and reused for the life of the process. So the file is named after that
			// first hour and keeps receiving entries after the hour changes. For example, a first
			// write on 5 March at 14:xx gives yjxLogs/3-5-14.log.
			if (filePath == null)
			{
				String path = getSDCardPath();
				if (path == null)
				{
					// Nothing is saved while storage is unmounted, and filePath stays null, so the
					// next call tries again.
					return;
				}
				Date date = new Date();
				filePath = path + File.separator + "yjxLogs";
				File fileDir = new File(filePath);
				if (!fileDir.exists())
				{
					fileDir.mkdirs();
				}
				filePath = filePath + File.separator
						+ (date.getMonth() + 1) + "-" + date.getDate() + "-"
						+ date.getHours() + ".log";
				// Prints the chosen path to standard output once, when it is first built.
				System.out.println("filePath = " + filePath);
			}
			FileUtils.writeContentUTF8Append(filePath, content + "\n\n");
		} catch (Exception e)
		{
			// Exceptions from building the path or writing are printed and swallowed, so a logging
			// call does not throw to its caller.
			e.printStackTrace();
		}
	}
}
