/*
 * Sends GET and POST requests and returns the reply body as text. Every request goes the same way:
 * setHeaders gives a new GetMethod or PostMethod the Cookie and User-Agent headers, then execute
 * runs it on a freshly built HttpClient, stores any cookies the reply sets and decodes the body.
 * The cookie and the User-Agent are cached in static fields shared by every caller. getCookie and
 * getUserAgent fill them lazily from a Context, while httpsGet uses only what is already cached.
 */
package com.belretro.androidcore.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.belretro.androidcore.BaseAppConfig;
import com.belretro.androidcore.utils.StringUtils;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP请求（commons-httpclient 3.1）
 * <p>
 * The server knows the user by its session cookie: the cookie that any reply sets is kept (in
 * memory, and in BaseAppConfig under "cookie") and sent as the Cookie header with every later
 * request. Cookies are kept as "name=value;" pairs, e.g. "JSESSIONID=abc;".
 */
public class BaseHttpClient {
    private static final String UTF_8 = "UTF-8";
    private static final String COOKIE = "cookie";
    /**
     * Both timeouts are in milliseconds: 20 s to open the connection and 20 s of silence while
     * reading, after which the call throws.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int SOCKET_TIMEOUT = 20000;

    /**
     * Stays null until a cookie is loaded or received; getCookie reads the preferences only while
     * it is null.
     */
    private static String appCookie = null;
    private static String userAgent = null;

    /**
     * POST提交表单；files不为null时以multipart方式提交，同时上传文件
     *
     * @return 返回的内容
     */
    public static String post(Context context, String url, Bundle params, Map<String, File> files)
            throws Exception {
        PostMethod post = new PostMethod(url);
        // Sends the form-encoded parameters as UTF-8, so non-ASCII values arrive intact.
        post.getParams().setContentCharset(UTF_8);
        setHeaders(post, getCookie(context), getUserAgent(context));
        // Any non-null map, even an empty one, switches to multipart, so a plain form post needs
        // files == null.
        if (files == null) {
            if (params != null) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    // PostMethod refuses null values, so such a field is left out.
                    if (value != null) {
                        post.addParameter(key, String.valueOf(value));
                    }
                }
            }
        } else {
            List<Part> parts = new ArrayList<Part>();
            if (params != null) {
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    if (value != null) {
                        parts.add(new StringPart(key, String.valueOf(value), UTF_8));
                    }
                }
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                // Each map key becomes the field name of its file; FilePart throws
                // FileNotFoundException when the file cannot be read, before any request is sent.
                parts.add(new FilePart(file.getKey(), file.getValue()));
            }
            post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]),
                    post.getParams()));
        }
        return execute(context, post);
    }

    /**
     * GET请求（url已带参数）
     *
     * @return 返回的内容
     */
    public static String get(Context context, String url) throws Exception {
        return execute(context, getHttpGet(url, getCookie(context), getUserAgent(context)));
    }

    /**
     * HTTPS GET请求。错误状态（如4xx）的返回内容也照常返回，云盘以JSON说明错误
     */
    public static String httpsGet(String url) throws Exception {
        // Without a Context nothing is read from or written to the preferences. Neither header is
        // sent while its cached value is null, and a cookie in the reply updates memory only.
        return execute(null, getHttpGet(url, appCookie, userAgent));
    }

    /**
     * 取得当前cookie：内存中没有时读取保存的cookie
     */
    public static String getCookie(Context context) {
        // After the first load the in-memory value wins, so a cookie saved in the preferences
        // later is not seen; with a null context the cached value, possibly null, is returned.
        if (appCookie == null && context != null) {
            appCookie = BaseAppConfig.getPreferences(context).getString(COOKIE, null);
        }
        return appCookie;
    }

    /**
     * Changes memory only; setting null makes the next getCookie with a Context reload the saved
     * cookie.
     */
    public static void setAppCookie(String cookie) {
        appCookie = cookie;
    }

    /**
     * 取得User-Agent，如 "com.belretro.yjxyuetv/1.0 (Android 15; Pixel)"
     */
    public static String getUserAgent(Context context) {
        if (userAgent == null && context != null) {
            PackageInfo info = getPackageInfo(context);
            userAgent = context.getPackageName() + "/" + (info == null ? "" : info.versionName)
                    + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return userAgent;
    }

    /**
     * 取得本应用的PackageInfo，取不到时返回null
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 新建HttpClient（超时、编码已设置）
     */
    public static HttpClient getHttpClient() {
        HttpClient client = new HttpClient();
        client.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECT_TIMEOUT);
        client.getHttpConnectionManager().getParams().setSoTimeout(SOCKET_TIMEOUT);
        client.getParams().setContentCharset(UTF_8);
        client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        return client;
    }

    /**
     * 新建GET请求，带上cookie和User-Agent
     */
    public static GetMethod getHttpGet(String url, String cookie, String userAgent) {
        GetMethod get = new GetMethod(url);
        setHeaders(get, cookie, userAgent);
        return get;
    }

    private static void setHeaders(HttpMethod method, String cookie, String userAgent) {
        // A null or blank cookie sends no Cookie header at all.
        if (!StringUtils.isTrimedEmpty(cookie)) {
            method.setRequestHeader("Cookie", cookie);
        }
        if (userAgent != null) {
            method.setRequestHeader("User-Agent", userAgent);
        }
    }

    /**
     * Runs the request on a fresh client, keeps the cookies the reply sets and returns the body
     * (decoded as UTF-8) whatever the status.
     */
    private static String execute(Context context, HttpMethod method) throws Exception {
        // The client is new, so its state holds only cookies from this reply and the stored string
        // is replaced, not merged: with "A=1;" stored and a reply that sets only B=2, the result
        // is "B=2;".
        HttpClient client = getHttpClient();
        try {
            client.executeMethod(method);
            Cookie[] cookies = client.getState().getCookies();
            // A reply without cookies leaves the current cookie untouched.
            if (cookies.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (Cookie ck : cookies) {
                    sb.append(ck.toString()).append(";");
                }
                appCookie = sb.toString();
                if (context != null) {
                    BaseAppConfig.getPreferences(context).edit().putString(COOKIE, appCookie).commit();
                }
            }
            // getResponseBody buffers the whole reply in memory and gives null when there is no
            // body.
            byte[] body = method.getResponseBody();
            return body == null ? null : new String(body, UTF_8);
        } finally {
            // Runs even when executeMethod throws, and only after the body has been read.
            method.releaseConnection();
        }
    }
}
