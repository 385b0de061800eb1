/*
 * Checks a server for a newer build of the app and, if there is one, offers it to the user, then
 * downloads and installs it. doInBackground posts the platform and device to the given URL.
 * onPostExecute compares the returned version with the installed versionCode and shows either a
 * forced or an optional dialog. Choosing download starts the inner DownLoadAppTask, which shares
 * the outer progress widgets, the cancel flag and isForce. It saves the package to the path from
 * FilePathUtils, checks its signing against the installed app and opens the system installer. In
 * forced mode the app exits once the download task ends, except when no local path was given.
 */
package com.belretro.yjxyuetv.thread;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.net.BaseHttpClient;
import com.belretro.androidcore.thread.SimpleNetNoDialogAsyncTask;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.ToastUtils;
import com.belretro.yjxyuecore.AppManager;
import com.belretro.yjxyuetv.AppConfig;
import com.belretro.yjxyuetv.AppContext;
import com.belretro.yjxyuetv.R;
import com.belretro.yjxyuetv.utils.FilePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 线程: 更新应用
 * 
 */
public class AppUpdateTask extends SimpleNetNoDialogAsyncTask<Bundle, Void, Void> {

	// 输入参数：参数：【url】：必须；【version】：可选；
	// 输出：无

	private static final int FILESIZE = 4096;

	/**
	 * Counts the first try as well; the retry loop in DownLoadAppTask.doInBackground compares its
	 * failure count against it.
	 */
	private static final int RETRY_TIME = 3;

	/**
	 * Version passed in by the caller, or -1 when none was given; when set, it is stored as
	 * "appUpdate_localversion" once the user declines or no update is needed.
	 */
	private int version = -1;

	/**
	 * Set by the download dialog's cancel button on the UI thread and polled by the download loop
	 * between chunks; it also makes onPostExecute skip installing.
	 */
	private boolean cancelUpdate = false;

	/**
	 * Download progress dialog and its widgets, created in DownLoadAppTask.onPreExecute and used
	 * by its progress and completion callbacks; they stay null until then.
	 */
	Dialog mDownloadDialog = null;

	private SeekBar mSeekBar = null;

	private TextView mTextView = null;

	/**
	 * Set only when the server's isForce field equals "true" ignoring case; nothing on this
	 * instance sets it back to false.
	 */
	private boolean isForce = false;

	protected static final String TAG = "AppUpdateTask";

	public AppUpdateTask(Context c) {
		super(c);
	}

	@Override
	protected void onError() {

	}

	@Override
	protected void onNetError() {

	}

	/**
	 * Runs off the UI thread: sends platform "android" and device "tv" to the required url and
	 * keeps the raw response in the inherited json field; a missing url key reads as null here.
	 */
	@Override
	protected Void doInBackground(Bundle... params) {
		// 参数1，url
		String url = params[0].getString("url");
		// 参数2，version
		version = params[0].getInt("version", -1);

		Bundle mBund = new Bundle();
		mBund.putString("appUpdateDTO.platform", "android");
		mBund.putString("appUpdateDTO.device", "tv");
		json = AppContext.getAppInstance(context).getDataFromUrl(url, mBund);

		return null;
	}

	/**
	 * Does nothing unless hasWishData() is true; then it reads version, versionInfo, isForce and
	 * url from the inherited jsonObject.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (hasWishData()) {

			String remoteVersionString = jsonObject.optString("version", null);

			String message = jsonObject.optString("versionInfo", null);

			String isForceStr = jsonObject.optString("isForce", null);

			if (isForceStr != null
					&& isForceStr.toLowerCase(Locale.CHINA).equals("true")) {
				this.isForce = true;
			}

			final String url = jsonObject.optString("url", null);

			// A non-numeric version or a blank url ends the check with no dialog or toast.
			if (!StringUtils.isNumber(remoteVersionString)
					|| StringUtils.isTrimedEmpty(url)) {
				return;
			}

			int remoteVersion = Integer.valueOf(remoteVersionString);

			// Stays 0 if the package lookup throws, so any positive remote version then counts as
			// newer.
			int localVersionCode = 0;
			try {
				PackageInfo pInfo;
				pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				localVersionCode = Integer.valueOf(pInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// For example, a remote "12" against installed versionCode 11 leads to a dialog; 11
			// against 11 falls to the no-update branch.
			if (remoteVersion > localVersionCode) {
				// 强制升级
				if (isForce) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.app_update_notice_title);
					// The dialog is built and shown only for a non-blank message, and literal
					// backslash-n sequences from the server become line breaks; a blank message
					// means no prompt at all.
					if (!StringUtils.isTrimedEmpty(message)) {
						message = message.replace("\\n", "\n");
						builder.setMessage(message);

						// Exit ends the whole app through AppManager rather than only closing the
						// dialog.
						builder.setPositiveButton(R.string.app_exit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LogUtil.i(TAG, "onPostExecute", "退出");
								AppManager.getInstance().AppExit(context);
							}
						});
						builder.setNegativeButton(R.string.app_update_notice_download, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								LogUtil.i(TAG, "onPostExecute", "后台下载");
								String localPath = FilePathUtils.getApkPath(context);
								Bundle params = new Bundle();
								params.putString("url", url);
								params.putString("localPath", localPath);

								new DownLoadAppTask(context).execute(params);

							}
						});
						Dialog dialog = builder.create();
						// Not cancelable, so the back key cannot dismiss it; the user must exit or
						// download.
						dialog.setCancelable(false);
						dialog.show();
					}
				}
				// 非强制升级
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.app_update_notice_title);
					if (!StringUtils.isTrimedEmpty(message)) {
						message = message.replace("\\n", "\n");
						builder.setMessage(message);

						// Declining records the caller's version, if any, under
						// "appUpdate_localversion", the same key the no-update branch writes.
						builder.setPositiveButton(R.string.app_update_notice_nexttime, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LogUtil.i(TAG, "onPostExecute", "下次再说");
								if (version != -1) {
									SharedPreferences spf = AppConfig.getPreferences(context);
									SharedPreferences.Editor editor = spf.edit();
									editor.putInt("appUpdate_localversion", version);
									editor.commit();
								}
							}

						});
						builder.setNegativeButton(R.string.app_update_notice_download, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LogUtil.i(TAG, "onPostExecute", "后台下载");
								String localPath = FilePathUtils.getApkPath(context);
								Bundle params = new Bundle();
								params.putString("url", url);
								params.putString("localPath", localPath);

								new DownLoadAppTask(context).execute(params);

							}
						});

						Dialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			}
			// 无需升级
			else {
				// When the app is up to date and a version came from the caller, only the
				// preference is updated quietly; without one the user gets a toast saying this is
				// the latest version.
				if (version != -1) {
					LogUtil.i(TAG, "onPostExecute", "更新配置：version = " + version);
					SharedPreferences spf = AppConfig.getPreferences(context);
					SharedPreferences.Editor editor = spf.edit();
					editor.putInt("appUpdate_localversion", version);
					editor.commit();
				} else
					ToastUtils.showToast(context, "您用的是最新版本", Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * 后台升级
	 * 
	 * 
	 */
	private class DownLoadAppTask extends SimpleNetNoDialogAsyncTask<Bundle, Integer, Void> {

		@Override
		protected void onError() {

		}

		@Override
		protected void onNetError() {
		}

		/**
		 * Filled from the task's Bundle in doInBackground; localPath is read again in
		 * onPostExecute to find the file.
		 */
		private String urlStr = null;

		private String localPath = null;

		/**
		 * Last computed percentage, from 0 to 100 when the content length is known.
		 */
		int progress = 0;

		public DownLoadAppTask(Context context) {
			super(context);
		}

		/**
		 * Runs on the UI thread before the download. It builds the progress dialog from
		 * R.layout.progress_view with a seek bar capped at 100 and a cancel button, and stores it
		 * in the outer fields so later callbacks can update and dismiss it.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.app_update_download_title);
			// 放置progressbar的view
			final LayoutInflater inflater = LayoutInflater.from(context);

			// 放置progress和百分比
			View progressView = inflater.inflate(R.layout.progress_view, null);

			mSeekBar = (SeekBar) progressView.findViewById(R.id.seekBar);
			mSeekBar.setMax(100);

			mTextView = (TextView) progressView.findViewById(R.id.textView);
			builder.setView(progressView);

			// Cancel only sets the shared flag; the background loop notices it after its current
			// read.
			builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelUpdate = true;
					dialog.dismiss();
				}
			});

			mDownloadDialog = builder.create();
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.show();
		}

		@Override
		protected Void doInBackground(Bundle... params) {

			// Without a local path nothing is downloaded, and onPostExecute later returns early on
			// the same check.
			localPath = params[0].getString("localPath");
			if (StringUtils.isTrimedEmpty(localPath)) {
				return null;
			}

			urlStr = params[0].getString("url");
			// The stored cookie and user agent are read once and reused on every attempt.
			String cookie = BaseHttpClient.getCookie(context);
			String userAgent = BaseHttpClient.getUserAgent(context);

			try {
				int times = 0;
				// Up to RETRY_TIME attempts in total, with a one-second pause between them. A
				// successful download breaks out at once; the last failure is logged and leaves no file.
				while (true) {
					try {

						// 建立HttpClient
						HttpClient ht = BaseHttpClient.getHttpClient();
						// HttpGet请求安装包
						GetMethod get = BaseHttpClient.getHttpGet(urlStr, cookie, userAgent);

						// Any status other than 200 is thrown as an exception below, so it counts
						// as a failed attempt.
						int statusCode = ht.executeMethod(get);
						if (statusCode == HttpStatus.SC_OK) {

							// 获取本次Cookie
							Cookie[] cookies = ht.getState().getCookies();
							StringBuilder tmpCookies = new StringBuilder();
							for (Cookie ck : cookies) {
								tmpCookies.append(ck.toString()).append(";");
							}

							// 保存cookie
							if (context != null) {
								// Only a non-empty cookie string is written to preferences and
								// passed to BaseHttpClient.setAppCookie, so a response without
								// cookies leaves the stored value as it was.
								if (tmpCookies.length() > 0) {
									SharedPreferences.Editor editor = AppConfig.getPreferences(context).edit();
									editor.putString("cookie", tmpCookies.toString());
									editor.commit();

									BaseHttpClient.setAppCookie(tmpCookies.toString());
								}
							}

							LogUtil.i(TAG, "doInBackground", "StatusCode = " + get.getStatusCode());
							InputStream is = null;
							is = get.getResponseBodyAsStream();

							long length = get.getResponseContentLength();
							int i = 0;
							int readCount = 0;
							LogUtil.i(TAG, "doInBackground", "length = " + length);
							File localFile = new File(localPath);
							// Opened with append false, so each attempt rewrites the file from the
							// start.
							FileOutputStream outputStream = new FileOutputStream(localFile, false);
							byte[] b = new byte[FILESIZE];
							// The read happens before cancelUpdate is checked, so after a cancel
							// one more chunk is read but not written; each chunk is at most
							// FILESIZE, 4096 bytes.
							while ((i = is.read(b)) != -1 && (!cancelUpdate)) {// 读取到输入流数据
								outputStream.write(b, 0, i);
								readCount += i; // 累计读取的文件长度
								LogUtil.i(TAG, "doInBackground", "count = " + readCount);
								// Percent of the declared content length. For example, 2048 of
								// 8192 bytes gives 25; with no length declared (-1), 0.
								progress = length > 0 ? (int) ((float) readCount / length * 100) : 0;
								LogUtil.i(TAG, "doInBackground", "下载的百分比为: " + progress
										+ "%");
								// Delivered to onProgressUpdate on the UI thread.
								publishProgress(progress);

							}
							// 关闭输入输出流
							outputStream.flush();
							outputStream.close();
							get.releaseConnection();
						}else{
							throw new Exception("http返回码: "+statusCode);
						}
						// Reached after a complete download and also after a cancelled one, which
						// ends the loop without a retry.
						break;
					} catch (Exception e) {
						times++;
						if (times >= RETRY_TIME) {
							e.printStackTrace();
							// No stale or partial package is left to be offered.
							new File(localPath).delete();
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
				}
			} catch (Throwable e) {
				throw e;
			}

			return null;
		}

		/**
		 * Mirrors each published percentage in the seek bar and the label; for example, 25 shows
		 * "25%".
		 */
		protected void onProgressUpdate(Integer... progresses) {
			super.onProgressUpdate(progresses);
			mSeekBar.setProgress(progresses[0]);
			mTextView.setText(progresses[0] + "%");
		}

		/**
		 * Always dismisses the dialog first. When not cancelled, it installs only a file that
		 * exists and passes the signature check; a file that fails the check is deleted.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mDownloadDialog.dismiss();

			if (!cancelUpdate) {
				if (StringUtils.isTrimedEmpty(localPath))
					return;
				File file = new File(localPath);
				// The download failed: told, and in forced mode the app still exits.
				if (!file.exists()) {
					ToastUtils.showToast(context, "下载失败", Toast.LENGTH_LONG);
					if (isForce) {
						AppManager.getInstance().AppExit(context);
					}
					return;
				}
				if (!isSignedAsInstalledApp(file)) {
					LogUtil.i(TAG, "onPostExecute", "安装包签名不一致");
					file.delete();
					if (isForce) {
						AppManager.getInstance().AppExit(context);
					}
					return;
				}
				// Hands the file to the system package installer through ACTION_VIEW with the APK
				// MIME type; the user still confirms the install.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(intent);
			}
			// Reached after a launched install and after a cancel, so a forced update exits the
			// app in both cases.
			if (isForce) {
				AppManager.getInstance().AppExit(context);
			}
		}

		/**
		 * Returns true only when the archive parses, names this app's package and has signatures,
		 * and its signature set equals the installed app's. Both sides are compared as sets, so
		 * order and repeats do not matter. Any exception, such as an unreadable file, gives false.
		 */
		private boolean isSignedAsInstalledApp(File file) {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(),
						PackageManager.GET_SIGNATURES);
				if (archiveInfo == null || archiveInfo.signatures == null
						|| archiveInfo.signatures.length == 0
						|| !context.getPackageName().equals(archiveInfo.packageName)) {
					return false;
				}
				PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_SIGNATURES);
				if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
					return false;
				}
				return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
						.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

}
