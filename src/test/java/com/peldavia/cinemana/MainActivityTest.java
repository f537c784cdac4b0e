/*
 * Tests the TV launcher entry point under Robolectric: each test builds MainActivity from the
 * launcher intent, runs its lifecycle with start(), and then checks the WebView it shows. The
 * checks cover window flags and initial page, scale, asset serving, link handling, key forwarding
 * and the page's JavaScript bridge. The bridge is reached only through reflection via call(),
 * which needs start() to have set the web field first.
 */
package com.peldavia.cinemana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "https://appassets.androidplatform.net/assets/www/index.html";

    // Robolectric's WebView drops the initial scale, so this records it.
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        /**
         * Stays 0 unless setInitialScale runs, so a skipped call fails the scale test instead of
         * passing.
         */
        int scale;

        @Implementation
        protected void setInitialScale(int percent) {
            scale = percent;
        }
    }

    // Every test starts the app as the TV launcher does.
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, launcher());
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh, not yet created
     * activity.
     */
    private final MainActivity activity = controller.get();
    private WebView web;

    /**
     * setup() runs the lifecycle through resume; the content view must be the WebView, and callers
     * of call() rely on web being set here.
     */
    private WebView start() {
        controller.setup();
        return web = (WebView) shadowOf(activity).getContentView();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    }

    /**
     * Every proxy method returns the Uri, so only getUrl may be read; a method with another return
     * type would throw a ClassCastException.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    // The bridge is a private class; the page calls it by name.
    private Object call(String name, Object... args) throws Exception {
        // "AndroidTV" is the name the page uses; the served index.html is checked below to call
        // AndroidTV.exit().
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidTV");
        // getMethods lists only public methods, and the first one with a matching name wins, so
        // overloads are not told apart.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Without this, invoking a public method declared in a private class from here
                // throws IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // The README's start.
    @Test
    public void launcherStartsTheAppFullScreen() {
        // Resolving the launcher intent proves the manifest registers MainActivity for the TV
        // launcher category.
        ActivityInfo entry = activity.getPackageManager().resolveActivity(launcher(), 0).activityInfo;
        assertEquals(MainActivity.class.getName(), entry.name);
        assertEquals(R.drawable.banner, entry.applicationInfo.banner);
        assertEquals(R.drawable.icon, entry.applicationInfo.icon);
        start();
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals("Cinemana", activity.getTitle().toString());
        int flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with both flags checks that each is set while ignoring any other window flags.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    @Config(shadows = ScaleShadow.class)
    public void scaleFillsTheDesignWidth() {
        // Set before start() because the scale is applied during setup; at a real width of 1280
        // the test expects 66.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1280);
        assertEquals(66, ((ScaleShadow) Shadow.extract(start())).scale);
    }

    @Test
    public void servesAssetsAndLeavesOtherRequestsToTheWebView() throws Exception {
        WebViewClient client = shadowOf(start()).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(PAGE));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("AndroidTV.exit()"));
        // Null means the WebView loads the request itself, so a matching path on another host is
        // not served from assets.
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/assets/www/index.html")));
    }

    @Test
    public void onlyAssetHostLinksStayInTheWebView() {
        WebViewClient client = shadowOf(start()).getWebViewClient();
        // False keeps the page in the WebView; true means the app handles the link instead.
        assertFalse(client.shouldOverrideUrlLoading(web, request(PAGE)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
    }

    @Test
    public void mappedKeysReachThePageOnceOnDownOnly() {
        start();
        // The BACK key-up is consumed yet sends nothing, as the null check at 130 shows.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // KEYCODE_A has no mapping, so it must not reach the page either.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("keyCode:461,"));
        // Mapped BACK goes to the page rather than closing the app.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitFinishesTheActivity() throws Exception {
        start();
        call("exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openUrlStartsOnlyHandledHttpsLinks() throws Exception {
        start();
        // Both URLs get a handler, so rejecting http must come from the scheme check and not from
        // a missing app.
        for (String url : new String[] {"http://example.com/", "https://example.com/film"}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "com.example.viewer";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
        }
        // The cast passes one null argument instead of a null varargs array.
        assertEquals(false, call("openUrl", (Object) null));
        assertEquals(false, call("openUrl", "http://example.com/"));
        assertEquals(false, call("openUrl", "https://example.com/"));
        // None of the three rejected URLs may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(true, call("openUrl", "https://example.com/film"));
        assertEquals("https://example.com/film", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoTierFollowsTheLargestModeOrElseTheRealSize() throws Exception {
        start();
        Display.Mode hd = new Display.Mode(1920, 1080, 60f);
        // The 4K mode is listed last, so the largest height is chosen, not the first mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, hd, new Display.Mode(3840, 2160, 60f));
        assertEquals(2160, call("maxVideoHeight"));
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, hd);
        assertEquals(1080, call("maxVideoHeight"));
        // With no modes left, the height comes from the real display size set next.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(3840);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2160);
        assertEquals(2160, call("maxVideoHeight"));
    }

    @Test
    public void pausePausesEveryVideoAndDestroyDestroysTheWebView() {
        start();
        // Pausing must run a script that pauses the page's videos.
        controller.pause();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("v.pause()"));
        controller.stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
