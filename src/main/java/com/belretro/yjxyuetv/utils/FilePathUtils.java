/*
 * Builds local paths and cloud-disk paths, and unpacks zip archives. Every local path hangs off
 * getFilesDir. getLocalPath creates any missing parent directories as a side effect but never the
 * file itself, so a caller can open an output stream on the result straight away. Cloud-disk paths
 * are plain string concatenation on BASE_PATH_NET, and ChangeToLocalPath mirrors such a path under
 * the local files directory.
 */
package com.belretro.yjxyuetv.utils;

import android.content.Context;

import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件路径工具类：本地路径都在应用自己的存储目录(getFilesDir)下，网络路径是网盘上的路径
 */
public class FilePathUtils {
	private static final String TAG = "FilePathUtils";
	/**
	 * 网盘上应用的根目录
	 */
	private static final String BASE_PATH_NET = "/apps/yjx_chuan/";
	/**
	 * 每个晚辈目录下按类型存放的子目录：文字、图片、音频、视频
	 */
	public static final String[] DIR_NAMES = {"msg", "pic", "audio", "video"};

	/**
	 * 返回本地目录下的文件路径，并创建其父目录
	 */
	private static String getLocalPath(Context context, String relativePath) {
		// A relative path that starts with '/' is appended rather than taken as absolute, so
		// "/apps/yjx_chuan/1/2/pic/a.png" becomes <filesDir>/apps/yjx_chuan/1/2/pic/a.png.
		File file = new File(context.getFilesDir(), relativePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 晚辈在网盘上的目录，如 /apps/yjx_chuan/elderId/childId/
	 */
	public static String getChildDirNet(String elderId, String childId) {
		return BASE_PATH_NET + elderId + "/" + childId + "/";
	}

	/**
	 * 晚辈头像在网盘上的路径
	 */
	public static String getChildFacePathNet(String elderId, String childId) {
		return getChildDirNet(elderId, childId) + "face.png";
	}

	/**
	 * 晚辈头像在本地的路径
	 */
	public static String getChildFacePath(String childId, Context context) {
		return getLocalPath(context, "face/" + childId + ".png");
	}

	/**
	 * 网盘路径对应的本地路径：本地存储目录下的相同路径，网盘路径为空时返回null
	 */
	public static String ChangeToLocalPath(Context context, String netPath) {
		if (StringUtils.isTrimedEmpty(netPath)) {
			return null;
		}
		return getLocalPath(context, netPath);
	}

	/**
	 * 启动图片的本地路径
	 */
	public static String getStartPicPath(Context context) {
		return getLocalPath(context, "startpic/start_pic.png");
	}

	/**
	 * 下载的新版本apk的本地路径
	 */
	public static String getApkPath(Context context) {
		return getLocalPath(context, "apk/yjxyuetv.apk");
	}

	/**
	 * 播放器so文件所在的目录
	 */
	public static String getSO(Context context) {
		File dir = new File(context.getFilesDir(), "so");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 从下载地址中取出zip文件名(不含扩展名)，如 http://host/a/libs-armv7.zip?v=1 返回 libs-armv7
	 */
	public static String getZIPfileName(String url) {
		String name = url;
		// The query string is cut off first, so a '/' or ".zip" inside it cannot affect the name.
		int index = name.indexOf('?');
		if (index >= 0) {
			name = name.substring(0, index);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.toLowerCase().endsWith(".zip")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	/**
	 * 解压zip文件到指定目录；出错时只记录日志
	 */
	public static void unZip(String zipPath, String destDir) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Directory entries are skipped, and each file entry is written under destDir at
				// its own entry name.
				if (!entry.isDirectory()) {
					InputStream in = zipFile.getInputStream(entry);
					FileUtils.writeInputStream2SDCard(new File(destDir, entry.getName()).getPath(), in);
					in.close();
				}
			}
		} catch (Exception e) {
			// Any failure is only logged and the method returns normally, so entries already
			// written stay on disk and the caller cannot tell a partial unpack from a full one.
			LogUtil.e(TAG, "unZip", "解压失败：" + zipPath, e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
