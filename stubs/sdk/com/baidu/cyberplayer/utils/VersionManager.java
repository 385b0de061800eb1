/*
 * Stand-in for the Baidu cyberplayer version manager, written for this project from its caller.
 * Answers the CPU type of this machine (from os.arch) and the URL of the player library zip
 * on the replacement server: http://localhost/cyberplayer/<CPU_TYPE name>/libcyberplayer.zip.
 * Callbacks run on a background thread.
 */
package com.baidu.cyberplayer.utils;

import java.util.Locale;

public class VersionManager {
	public enum CPU_TYPE {
		UNKNOWN, ARMV7_NEON, ARM64, X86, X86_64
	}

	public interface RequestCpuTypeAndFeatureCallback {
		void onComplete(CPU_TYPE cpuType, int errorCode);
	}

	public interface RequestDownloadUrlForCurrentVersionCallback {
		void onComplete(String downloadUrl, int errorCode);
	}

	private static final String LIBRARY_URL = "http://localhost/cyberplayer/";
	private static VersionManager sInstance;

	public static synchronized VersionManager getInstance() {
		if (sInstance == null) {
			sInstance = new VersionManager();
		}
		return sInstance;
	}

	public void getCurrentSystemCpuTypeAndFeature(int timeout, String ak, String sk,
			final RequestCpuTypeAndFeatureCallback callback) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(cpuType(), 0);
			}
		});
	}

	public void getDownloadUrlForCurrentVersion(int timeout, final CPU_TYPE cpuType, String ak, String sk,
			final RequestDownloadUrlForCurrentVersionCallback callback) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(LIBRARY_URL + cpuType.name() + "/libcyberplayer.zip", 0);
			}
		});
	}

	private static CPU_TYPE cpuType() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
		if (arch.equals("aarch64") || arch.startsWith("arm64")) {
			return CPU_TYPE.ARM64;
		} else if (arch.startsWith("arm")) {
			return CPU_TYPE.ARMV7_NEON;
		} else if (arch.equals("amd64") || arch.equals("x86_64")) {
			return CPU_TYPE.X86_64;
		} else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
			return CPU_TYPE.X86;
		}
		return CPU_TYPE.UNKNOWN;
	}

	private static void runInBackground(Runnable task) {
		Thread thread = new Thread(task, "VersionManager");
		thread.setDaemon(true);
		thread.start();
	}
}
