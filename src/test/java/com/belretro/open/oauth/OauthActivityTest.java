/*
 * Checks each sign-in screen's contract with its caller. Given the "url" and "redirect_uri"
 * extras, a screen loads the url with JavaScript turned on. Once the redirect page finishes
 * loading, the screen injects a script that calls the "handler" bridge. The bridge's getData then
 * finishes the activity, returning the page text as the "data" result. A missing or blank extra
 * instead ends the screen with a toast and RESULT_CANCELED. The third screen is checked only for
 * loading the page.
 */
package com.belretro.open.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belretro.open.oauth.baidu.BaiduOauthActivity;
import com.belretro.open.oauth.qq.QQOauthActivity;
import com.belretro.open.oauth.weibo.WeiboOauthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * The OAuth screens, started for a result as a caller would start them. The WebView loads nothing
 * here, so the test plays its part: the page callbacks of the activity's WebViewClient and the
 * JavaScript bridge (only methods marked @JavascriptInterface are reachable from a page).
 */
@RunWith(RobolectricTestRunner.class)
public class OauthActivityTest {
    static final String AUTH = "https://openapi.example/oauth/2.0/authorize?response_type=code&client_id=c1";
    static final String REDIRECT = "https://app.example/oauth/callback";

    static Intent request(Class<? extends Activity> screen, String url, String redirectUri) {
        // Builds an explicit intent on the application context that carries the two extras the
        // screens read.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url).putExtra("redirect_uri", redirectUri);
    }

    static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // Searches depth-first from the given view and returns the first WebView found, or null
        // when there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** Shows the page; the redirect page with a code hands its text back with RESULT_OK in "data". */
    void signIn(Class<? extends Activity> screen) throws Exception {
        Activity a = Robolectric.buildActivity(screen, request(screen, AUTH, REDIRECT)).setup().get();
        WebView web = webView(a.getWindow().getDecorView());
        ShadowWebView page = shadowOf(web);
        assertEquals(AUTH, page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // a page that is not the redirect asks nothing of the page
        page.getWebViewClient().onPageFinished(web, AUTH);
        // An unchanged last URL shows that no script was injected for an ordinary page.
        assertEquals(AUTH, page.getLastLoadedUrl());

        // the provider redirects after the sign-in: the redirect page with the code loads
        String redirect = REDIRECT + "?code=a1b2&state=s";
        // The three client callbacks are called in the order a WebView reports a navigation: the
        // override check, page start, then page finish.
        page.getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        page.getWebViewClient().onPageStarted(web, redirect, null);
        page.getWebViewClient().onPageFinished(web, redirect);
        // The injected script is loaded as a javascript: URL; the message argument prints the
        // actual URL when the assertion fails.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:window.handler.getData("));

        // the script runs and calls the bridge with the text of the page's <pre>
        Object bridge = page.getJavascriptInterface("handler");
        Method getData = bridge.getClass().getMethod("getData", String.class);
        // Checked first because, without the annotation, a page could not call the method even
        // though reflection can.
        assertNotNull("getData is not reachable from the page", getData.getAnnotation(JavascriptInterface.class));
        // Lets reflection call the method even when the bridge's class is not public.
        getData.setAccessible(true);
        getData.invoke(bridge, "{\"access_token\":\"t1\",\"expires_in\":2592000}");

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The text is handed back exactly as the page gave it, not parsed.
        assertEquals("{\"access_token\":\"t1\",\"expires_in\":2592000}", shadowOf(a).getResultIntent().getStringExtra("data"));
    }

    /** A missing extra is told with a toast and ends the screen with RESULT_CANCELED. */
    void missingExtra(Class<? extends Activity> screen, String url, String redirectUri) {
        Activity a = Robolectric.buildActivity(screen, request(screen, url, redirectUri)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Both screens must use this exact toast text.
        assertEquals("程序出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void baiduSignInGivesTheRedirectPageData() throws Exception {
        signIn(BaiduOauthActivity.class);
        missingExtra(BaiduOauthActivity.class, null, REDIRECT);
    }

    @Test
    public void weiboSignInGivesTheRedirectPageData() throws Exception {
        signIn(WeiboOauthActivity.class);
        // A single space counts as a missing redirect_uri, so blank values are rejected as well as
        // null ones.
        missingExtra(WeiboOauthActivity.class, AUTH, " ");
    }

    @Test
    public void qqShowsThePage() {
        Activity a = Robolectric.buildActivity(QQOauthActivity.class, request(QQOauthActivity.class, AUTH, REDIRECT)).setup().get();
        WebView web = webView(a.getWindow().getDecorView());
        // Only the page load and the JavaScript setting are asserted for this screen; its redirect
        // flow is not driven.
        assertEquals(AUTH, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
