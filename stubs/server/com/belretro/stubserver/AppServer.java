/*
 * Replacement for the app's own server (part of the stubs/ replacement server, see StubServer):
 * the calls under /puty/ that the app makes, answering the fields that its code reads. Written
 * for this project from those calls. Error codes: 101 parameter missing or wrong, 104 wrong
 * account or password, 106 login code unknown or expired, 108 saved password no longer valid,
 * 110 session unknown (log in again), 111 no such message.
 */
package com.belretro.stubserver;

import static com.belretro.stubserver.StubServer.error;
import static com.belretro.stubserver.StubServer.isBlank;
import static com.belretro.stubserver.StubServer.json;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

class AppServer {
	/** Messages per page of eldermsgListUnRead / eldermsgListRead. */
	static final int PAGE_SIZE = 3;

	private final StubServer s;
	private final Map<String, String[]> tmpIds = new HashMap<>();        // tmpId -> {deviceToken, userId, expires ms}
	private final Map<String, String> secrets = new HashMap<>();         // one-time secret of a QR scan -> account
	private final Map<String, Set<String>> savedBlobs = new HashMap<>(); // account -> password blobs accepted before

	AppServer(StubServer s) {
		this.s = s;
	}

	void reset() {
		tmpIds.clear();
		secrets.clear();
		savedBlobs.clear();
	}

	void handle(StubServer.Req r, String name) throws Exception {
		JSONObject config = s.data.getJSONObject("config");
		String base = "http://" + r.host() + "/puty/";
		switch (name) {
		case "eAppConfig":
			json(r.ex, 200, ok().put("publicKey", Base64.getEncoder().encodeToString(s.keyPair.getPublic().getEncoded()))
					.put("appUpdate", entry(config, "appUpdate", base + "App_version"))
					.put("startPic", entry(config, "startPic", base + "startPic"))
					.put("stableConfig", entry(config, "stableConfig", base + "stableConfig")));
			return;
		case "App_version": {
			JSONObject update = config.getJSONObject("appUpdate");
			json(r.ex, 200, ok().put("version", update.getInt("version")).put("versionInfo", update.optString("versionInfo"))
					.put("isForce", update.optBoolean("isForce")).put("url", base + "yjxyuetv.apk"));
			return;
		}
		case "yjxyuetv.apk":
			StubServer.send(r.ex, 200, "application/vnd.android.package-archive", StubServer.zip("placeholder.txt",
					"placeholder package, version " + config.getJSONObject("appUpdate").getInt("version")));
			return;
		case "startPic": {
			File pic = new File(s.dataFile.getAbsoluteFile().getParentFile(), config.getJSONObject("startPic").getString("file"));
			StubServer.send(r.ex, 200, "image/png", Files.readAllBytes(pic.toPath()));
			return;
		}
		case "stableConfig": {
			JSONObject stable = config.getJSONObject("stableConfig");
			json(r.ex, 200, ok().put("baseUrl", base).put("baiduPcs", new JSONObject()
					.put("refreshRate", String.valueOf(stable.getInt("refreshRate"))).put("basePath", stable.getString("basePath"))));
			return;
		}
		case "elderLogin":
			login(r);
			return;
		case "getTmpId": {
			String deviceToken = r.p("deviceToken");
			if (isBlank(deviceToken) || "null".equals(deviceToken)) {
				json(r.ex, 200, error(101, "deviceToken missing"));
				return;
			}
			long now = System.currentTimeMillis();
			long expiresIn = config.optLong("tmpIdExpiresIn", 300);
			tmpIds.values().removeIf(t -> Long.parseLong(t[2]) < now);
			String tmpId;
			do {
				tmpId = String.valueOf(100000 + s.random.nextInt(900000));
			} while (tmpIds.containsKey(tmpId));
			tmpIds.put(tmpId, new String[] {deviceToken, r.p("userId"), String.valueOf(now + expiresIn * 1000)});
			json(r.ex, 200, ok().put("tmpId", tmpId).put("createTime", now).put("expiresIn", expiresIn));
			return;
		}
		case "tdcLoginTV": {
			// the QR scan, made on a family phone with the elder's account and (plain) password
			String[] t = tmpIds.get(r.p("tmpId"));
			JSONObject elder = s.elderByAccount(r.p("account"));
			if (t == null || Long.parseLong(t[2]) < System.currentTimeMillis()) {
				json(r.ex, 200, error(106, "login code unknown or expired"));
			} else if (elder == null || !elder.getString("password").equals(r.p("password"))) {
				json(r.ex, 200, error(104, "wrong account or password"));
			} else {
				tmpIds.remove(r.p("tmpId"));
				String secret = new BigInteger(128, s.random).toString(16);
				secrets.put(secret, elder.getString("account"));
				s.push(t[0], new JSONObject().put("t", 7).put("r", 0).put("a", elder.getString("account")).put("p", secret));
				json(r.ex, 200, ok());
			}
			return;
		}
		default:
			break;
		}

		// everything else needs the session of an elderLogin
		String elderId = s.sessions.get(r.cookie("JSESSIONID"));
		JSONObject elder = elderId == null ? null : s.elderById(elderId);
		if (elder == null) {
			json(r.ex, 200, error(110, "session unknown or expired, log in again"));
			return;
		}
		switch (name) {
		case "eldermsgListUnRead":
		case "eldermsgListRead":
			list(r, elder, name.equals("eldermsgListRead"));
			return;
		case "eldermsgGet": {
			JSONObject m = StubServer.findMessage(elder, "id", r.p("msgId"));
			json(r.ex, 200, m == null ? error(111, "no such message") : message(elder, m).put("errorCode", 0));
			return;
		}
		case "eldermsgRead": {
			JSONObject m = isBlank(r.p("msgId")) ? StubServer.findMessage(elder, "content", r.p("netPath"))
					: StubServer.findMessage(elder, "id", r.p("msgId"));
			if (m == null) {
				json(r.ex, 200, error(111, "no such message"));
				return;
			}
			m.put("read", true);
			json(r.ex, 200, ok().put("id", m.getString("id")));
			return;
		}
		case "updatepscoauth":
			elder.put("cursor", r.p("cursor"));
			break;
		case "elderdetailopelog": {
			JSONArray logs;
			try {
				logs = new JSONObject(r.p("logs")).getJSONArray("logs");
			} catch (Exception e) {
				json(r.ex, 200, error(101, "logs must be {\"logs\":[{\"eventId\":..,\"opetime\":..}]}"));
				return;
			}
			JSONArray received = elder.optJSONArray("logs");
			if (received == null) {
				elder.put("logs", received = new JSONArray());
			}
			for (int i = 0; i < logs.length(); i++) {
				received.put(logs.getJSONObject(i).put("platform", r.p("platform")));
			}
			break;
		}
		case "updateeldersetting": {
			JSONObject settings = elder.getJSONObject("settings");
			for (String key : new String[] {"fontSize", "soundMax", "showTime", "isOpenSlide"}) {
				if (r.p(key) != null) {
					long value = StubServer.parseLong(r.p(key), Long.MIN_VALUE);
					if (value == Long.MIN_VALUE) {
						json(r.ex, 200, error(101, key + " must be a number"));
						return;
					}
					settings.put(key, value);
				}
			}
			if (r.p("bgImage") != null) {
				settings.put("bgImage", r.p("bgImage"));
			}
			settings.put("setVersion", settings.optInt("setVersion") + 1);
			break;
		}
		case "pscollect": {
			JSONObject m = StubServer.findMessage(elder, "content", r.p("filePath"));
			if (m == null || !("save".equals(r.p("prameter")) || "cancel".equals(r.p("prameter")))) {
				json(r.ex, 200, m == null ? error(111, "no such message") : error(101, "prameter must be save or cancel"));
				return;
			}
			m.put("collected", "save".equals(r.p("prameter")));
			break;
		}
		case "msgStatis": {
			JSONArray statis = elder.optJSONArray("statis");
			if (statis == null) {
				elder.put("statis", statis = new JSONArray());
			}
			statis.put(new JSONObject(r.params));
			break;
		}
		case "logout":
			s.sessions.remove(r.cookie("JSESSIONID"));
			String[] owner = s.elderChannels.get(r.p("deviceToken"));
			if (owner != null && owner[0].equals(elderId)) {
				s.elderChannels.remove(r.p("deviceToken"));
			}
			break;
		case "pushTest":
			if (isBlank(r.p("deviceToken")) || isBlank(r.p("pushMsg"))) {
				json(r.ex, 200, error(101, "deviceToken and pushMsg needed"));
				return;
			}
			s.push(r.p("deviceToken"), new JSONObject().put("t", 10).put("m", r.p("pushMsg")));
			break;
		case "getdiskinfo":
			json(r.ex, 200, ok().put("quota", CloudDisk.QUOTA).put("used", s.diskOf(elder).used()));
			return;
		default:
			json(r.ex, 404, error(404, "no such call: " + name));
			return;
		}
		json(r.ex, 200, ok());
	}

	/**
	 * password = hex of RSA/ECB/PKCS1Padding with the eAppConfig key. loginType 2: of the MD5 hex of the
	 * password; 3: a blob saved from an earlier login; 4: of the one-time secret of a QR scan (t=7).
	 */
	private void login(StubServer.Req r) throws Exception {
		String account = r.p("account");
		String blob = r.p("password");
		String loginType = String.valueOf(r.p("loginType")).trim();
		JSONObject elder = s.elderByAccount(account);
		String plain = decrypt(blob);
		boolean ok = false;
		if (elder != null) {
			String md5 = md5Hex(elder.getString("password"));
			Set<String> saved = savedBlobs.get(account);
			if (loginType.equals("2")) {
				ok = md5.equalsIgnoreCase(plain);
			} else if (loginType.equals("3")) {
				ok = md5.equalsIgnoreCase(plain) || (saved != null && saved.contains(blob));
			} else if (loginType.equals("4")) {
				ok = plain != null && account.equals(secrets.remove(plain));
			}
		}
		if (!ok) {
			json(r.ex, 200, loginType.equals("3") ? error(108, "saved password no longer valid")
					: error(104, "wrong account or password"));
			return;
		}
		savedBlobs.computeIfAbsent(account, k -> new HashSet<>()).add(blob);
		String elderId = elder.getString("elderId");
		String session = s.newId();
		s.sessions.put(session, elderId);
		String deviceToken = r.p("deviceToken");
		if (!isBlank(deviceToken) && !"null".equals(deviceToken)) {
			s.elderChannels.put(deviceToken, new String[] {elderId, r.p("userId")});
		}
		int platform = elder.getInt("platform");
		JSONObject reply = ok().put("elderId", elderId).put("accountNumber", account)
				.put("accessToken", elder.getString("accessToken")).put("platform", platform)
				.put("userType", elder.getInt("userType")).put("elderAndYoungs", elder.getJSONArray("members"))
				.put("serverTime", System.currentTimeMillis());
		// the settings only when the TV's copy (setVersion) is not the current one
		JSONObject settings = elder.getJSONObject("settings");
		if (StubServer.parseLong(r.p("setVersion"), -1) != settings.optInt("setVersion")) {
			reply.put("eldersettingDTO", settings);
		}
		if (platform == 3) {
			reply.put("ecursor", elder.optString("cursor", null));
		}
		r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		json(r.ex, 200, reply);
	}

	/** Unread: oldest first, after sendTime; read: newest first, before sendTime; PAGE_SIZE a page. */
	private void list(StubServer.Req r, JSONObject elder, boolean read) throws Exception {
		long after = StubServer.parseLong(r.p("sendTime"), -1);
		List<JSONObject> found = new ArrayList<>();
		JSONArray messages = elder.getJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i);
			long t = m.getLong("sendTime");
			if (m.optBoolean("read") == read && (after < 0 || (read ? t < after : t > after))) {
				found.add(m);
			}
		}
		found.sort((a, b) -> Long.compare(a.optLong("sendTime"), b.optLong("sendTime")) * (read ? -1 : 1));
		JSONObject reply = ok().put("hasMore", found.size() > PAGE_SIZE);
		if (!found.isEmpty()) {
			JSONArray page = new JSONArray();
			for (JSONObject m : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
				page.put(message(elder, m));
			}
			reply.put("msgList", page);
		}
		json(r.ex, 200, reply);
	}

	/** A message as the app reads it; descri is the text of a .msg, else the description (field or .descri file). */
	private JSONObject message(JSONObject elder, JSONObject m) throws Exception {
		String content = m.getString("content");
		String descri = m.optString("descri", null);
		if (descri == null) {
			File f = s.diskOf(elder).file(m.getInt("type") == 1 ? content : StubServer.stem(content) + ".descri");
			descri = f != null && f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		}
		return new JSONObject().put("id", m.getString("id")).put("toId", elder.getString("elderId"))
				.put("fromId", m.getString("fromId")).put("sendTime", m.getLong("sendTime")).put("type", m.getInt("type"))
				.put("content", content).put("descri", descri);
	}

	private static JSONObject entry(JSONObject config, String key, String url) throws Exception {
		return new JSONObject().put("version", config.getJSONObject(key).getInt("version")).put("url", url);
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("errorCode", 0);
	}

	private String decrypt(String hex) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, s.keyPair.getPrivate());
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null; // not hex, or not made with this key
		}
	}

	static String md5Hex(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}
}
