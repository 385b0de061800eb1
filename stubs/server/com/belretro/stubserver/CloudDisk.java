/*
 * Replacement for the Baidu PCS cloud disk (part of the stubs/ replacement server, see StubServer):
 * one elder's disk is a folder, with a change log that method=diff pages through. Serves the REST
 * methods that the app and the PCS SDK stand-in call on /rest/2.0/pcs/file and /rest/2.0/pcs/quota;
 * written for this project from those calls. Errors: {"error_code":N,"error_msg":".."} with a 4xx
 * status (110 token invalid, 31023 parameter missing, 31061 file exists, 31062 bad file name,
 * 31066 file does not exist, 31079 rapid upload: no match).
 */
package com.belretro.stubserver;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudDisk {
	/**
	 * The quota is a fixed 1 GiB for every disk here, unlike Baidu PCS, which reports the quota of
	 * the account that owns the access token.
	 */
	static final long QUOTA = 1L << 30;
	/** Entries per page of method=diff. */
	static final int DIFF_PAGE = 10;

	private final File root;
	/** Cursors of another log (an earlier start or reset) count as none. */
	private final String generation = Long.toString(System.nanoTime(), 36);
	/** Every change, in order: path, isdir, isdelete, size, ctime, mtime. */
	private final List<JSONObject> log = new ArrayList<>();

	/** The log starts with the files already there, oldest first. */
	CloudDisk(File root) throws Exception {
		this.root = root;
		List<File> all = new ArrayList<>();
		collect(root, all);
		all.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath));
		for (File f : all) {
			changed(f);
		}
	}

	private static void collect(File dir, List<File> into) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			into.add(children[i]);
			collect(children[i], into);
		}
	}

	/** The file of a disk path ("/apps/..."), or null for a path that is not absolute and plain. */
	File file(String path) {
		if (path == null || !path.startsWith("/") || path.contains("\\") || path.contains("\0")
				|| Arrays.asList(path.split("/")).contains("..")) {
			return null;
		}
		return new File(root, path.substring(1));
	}

	String pathOf(File f) {
		return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	JSONObject info(File f) throws Exception {
		long time = f.lastModified() / 1000;
		return new JSONObject().put("path", pathOf(f)).put("ctime", time).put("mtime", time)
				.put("size", f.isDirectory() ? 0 : f.length()).put("isdir", f.isDirectory() ? 1 : 0);
	}

	private void changed(File f) throws Exception {
		log.add(info(f).put("isdelete", 0));
	}

	/** Makes the missing folders down to dir, each one logged. */
	void mkdirs(File dir) throws Exception {
		if (dir.exists()) {
			return;
		}
		mkdirs(dir.getParentFile());
		dir.mkdir();
		changed(dir);
	}

	File write(String path, byte[] bytes, long mtime) throws Exception {
		File f = file(path);
		mkdirs(f.getParentFile());
		Files.write(f.toPath(), bytes);
		f.setLastModified(mtime);
		changed(f);
		return f;
	}

	/** Deletes a file or a folder with all it holds, each one logged. */
	void delete(File f) throws Exception {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		boolean dir = f.isDirectory();
		JSONObject entry = info(f);
		Files.delete(f.toPath());
		log.add(entry.put("isdir", dir ? 1 : 0).put("isdelete", 1).put("size", 0).put("mtime", System.currentTimeMillis() / 1000));
	}

	long used() {
		List<File> all = new ArrayList<>();
		collect(root, all);
		long used = 0;
		for (File f : all) {
			used += f.isFile() ? f.length() : 0;
		}
		return used;
	}

	// ---------------------------------------------------------------- REST

	static void handle(StubServer s, StubServer.Req r, boolean quota) throws Exception {
		CloudDisk d = s.disks.get(r.p("access_token"));
		String method = String.valueOf(r.p("method"));
		if (d == null) {
			error(r, 110, "Access token invalid or no longer valid");
		} else if (quota) {
			if (method.equals("info")) {
				ok(r, new JSONObject().put("quota", QUOTA).put("used", d.used()));
			} else {
				error(r, 3, "Unsupported open api");
			}
		} else if (method.equals("diff")) {
			d.diff(r);
		} else if (method.equals("delete")) {
			d.delete(r);
		} else if (method.equals("rapidupload")) {
			d.rapidUpload(s, r);
		} else if (!Arrays.asList("download", "list", "upload", "mkdir").contains(method)) {
			error(r, 3, "Unsupported open api");
		} else if (r.p("path") == null) {
			error(r, 31023, "param error: path");
		} else if (d.file(r.p("path")) == null) {
			error(r, 31062, "file name is invalid");
		} else {
			File f = d.file(r.p("path"));
			switch (method) {
			case "download":
				if (f.isFile()) {
					StubServer.send(r.ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				} else {
					error(r, 31066, "file does not exist");
				}
				break;
			case "list":
				d.list(r, f);
				break;
			case "upload": {
				StubServer.Upload up = r.files.isEmpty() ? null : r.files.values().iterator().next();
				if (up == null) {
					error(r, 31023, "param error: file");
				} else if ((f = d.target(r, f)) != null) {
					ok(r, d.info(d.write(d.pathOf(f), up.bytes, System.currentTimeMillis())).put("md5", md5(up.bytes)));
				}
				break;
			}
			default: // mkdir
				if (f.exists()) {
					error(r, 31061, "file already exists");
				} else {
					d.mkdirs(f);
					ok(r, d.info(f));
				}
			}
		}
	}

	/** Where an upload goes: the path, or by ondup=overwrite the same, by ondup=newcopy "name(n).ext"; null after a 31061. */
	private File target(StubServer.Req r, File f) throws Exception {
		if (!f.exists()) {
			return f;
		}
		String ondup = r.p("ondup");
		if (f.isFile() && "overwrite".equals(ondup)) {
			return f;
		}
		if (!"newcopy".equals(ondup)) {
			error(r, 31061, "file already exists");
			return null;
		}
		String name = f.getName();
		String stem = StubServer.stem(name);
		for (int n = 1;; n++) {
			File copy = new File(f.getParentFile(), stem + "(" + n + ")" + name.substring(stem.length()));
			if (!copy.exists()) {
				return copy;
			}
		}
	}

	/** list: by=name|time|size, order=asc|desc, limit=a-b (entries a to b-1). */
	private void list(StubServer.Req r, File dir) throws Exception {
		if (!dir.isDirectory()) {
			error(r, 31066, "file does not exist");
			return;
		}
		List<File> files = new ArrayList<>(Arrays.asList(dir.listFiles()));
		String by = String.valueOf(r.p("by"));
		Comparator<File> order = by.equals("time") ? Comparator.comparingLong(File::lastModified)
				: by.equals("size") ? Comparator.comparingLong(File::length) : Comparator.comparing(File::getName);
		order = order.thenComparing(File::getName);
		files.sort("desc".equals(r.p("order")) ? order.reversed() : order);
		int from = 0;
		int to = files.size();
		String[] limit = String.valueOf(r.p("limit")).split("-");
		if (limit.length == 2) {
			from = (int) Math.min(files.size(), Math.max(0, StubServer.parseLong(limit[0], 0)));
			to = (int) Math.max(from, Math.min(files.size(), StubServer.parseLong(limit[1], files.size())));
		}
		JSONArray list = new JSONArray();
		for (File f : files.subList(from, to)) {
			list.put(info(f));
		}
		ok(r, new JSONObject().put("list", list));
	}

	/**
	 * diff: the changes after the cursor, DIFF_PAGE at most, only the last change of each path.
	 * Without a cursor of this log (first call: "null") it starts at the beginning and leaves the
	 * deleted paths out, which gives the disk as it is now.
	 */
	private void diff(StubServer.Req r) throws Exception {
		String cursor = String.valueOf(r.p("cursor"));
		int start = 0;
		boolean fresh = true;
		if (cursor.startsWith(generation + "-")) {
			start = (int) Math.min(log.size(), Math.max(0, StubServer.parseLong(cursor.substring(generation.length() + 1), 0)));
			fresh = false;
		}
		Map<String, Integer> last = new HashMap<>();
		for (int i = 0; i < log.size(); i++) {
			last.put(log.get(i).getString("path"), i);
		}
		JSONObject entries = new JSONObject();
		int i = start;
		boolean more = false;
		for (; i < log.size(); i++) {
			JSONObject e = log.get(i);
			if (last.get(e.getString("path")) != i || (fresh && e.getInt("isdelete") != 0)) {
				continue;
			}
			if (entries.length() == DIFF_PAGE) {
				more = true;
				break;
			}
			entries.put(e.getString("path"), e);
		}
		ok(r, new JSONObject().put("entries", entries).put("has_more", more).put("cursor", generation + "-" + i));
	}

	/** delete: path, or param={"list":[{"path":..},..]}; nothing is deleted unless every path exists. */
	private void delete(StubServer.Req r) throws Exception {
		List<String> paths = new ArrayList<>();
		if (r.p("param") != null) {
			JSONArray list = new JSONObject(r.p("param")).getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				paths.add(list.getJSONObject(i).getString("path"));
			}
		} else if (r.p("path") != null) {
			paths.add(r.p("path"));
		}
		if (paths.isEmpty()) {
			error(r, 31023, "param error: path");
			return;
		}
		List<File> files = new ArrayList<>();
		for (String path : paths) {
			File f = file(path);
			if (f == null || !f.exists() || f.equals(root)) {
				error(r, f == null ? 31062 : 31066, f == null ? "file name is invalid" : "file does not exist");
				return;
			}
			files.add(f);
		}
		for (File f : files) {
			if (f.exists()) {
				delete(f);
			}
		}
		ok(r, new JSONObject());
	}

	/** rapidupload: copies a file of any disk with that content-length and content-md5 to path; else 31079. */
	private void rapidUpload(StubServer s, StubServer.Req r) throws Exception {
		File f = file(r.p("path"));
		long length = StubServer.parseLong(r.p("content-length"), -1);
		String md5 = r.p("content-md5");
		if (r.p("path") == null || length < 0 || md5 == null) {
			error(r, 31023, "param error: path, content-length, content-md5");
			return;
		}
		if (f == null) {
			error(r, 31062, "file name is invalid");
			return;
		}
		for (CloudDisk other : s.disks.values()) {
			List<File> all = new ArrayList<>();
			collect(other.root, all);
			for (File candidate : all) {
				if (candidate.isFile() && candidate.length() == length) {
					byte[] bytes = Files.readAllBytes(candidate.toPath());
					if (md5(bytes).equalsIgnoreCase(md5)) {
						if ((f = target(r, f)) != null) {
							ok(r, info(write(pathOf(f), bytes, System.currentTimeMillis())).put("md5", md5(bytes)));
						}
						return;
					}
				}
			}
		}
		error(r, 31079, "file md5 not found, you should use upload API.");
	}

	private static String md5(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static void ok(StubServer.Req r, JSONObject body) throws Exception {
		StubServer.json(r.ex, 200, body.put("request_id", System.nanoTime()));
	}

	private static void error(StubServer.Req r, int code, String msg) throws IOException {
		int status = code == 110 ? 401 : code == 31066 || code == 31079 ? 404 : 400;
		try {
			StubServer.json(r.ex, status, new JSONObject().put("error_code", code).put("error_msg", msg)
					.put("request_id", System.nanoTime()));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}
}
