/*
 * Runs a web app bundled with the app's assets in a full-screen WebView on a TV-style device.
 * onCreate serves the bundled files from a fixed https origin, scales the page to a 1920-pixel
 * design width and loads the entry page. Mapped remote keys are caught in dispatchKeyEvent and
 * replayed into the page as keydown events by sendKey. The page calls back through Bridge to exit,
 * to open https links in another app, or to ask for a target video height. The lifecycle callbacks
 * pause the page's videos and release the WebView.
 */
package com.peldavia.cinemana;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

public class MainActivity extends Activity {

    // Reference layout width in CSS pixels that the page is designed for.
    private static final int DESIGN_WIDTH = 1920;

    /**
     * Requests for this host are answered from the app's assets by the asset loader built in
     * onCreate, so this page never comes from the network.
     */
    private static final String APP_URL = "https://appassets.androidplatform.net/assets/www/index.html";

    /**
     * Maps Android key codes to the keyCode values the page receives; several keys share a value,
     * such as BACK and ESCAPE, or MEDIA_NEXT and CHANNEL_UP.
     */
    private static final SparseIntArray KEY_MAP = new SparseIntArray();
    static {
        KEY_MAP.put(KeyEvent.KEYCODE_BACK, 461);
        KEY_MAP.put(KeyEvent.KEYCODE_ESCAPE, 461);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_PLAY, 415);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_PAUSE, 19);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 179);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_STOP, 413);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_REWIND, 412);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_NEXT, 33);
        KEY_MAP.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 34);
        KEY_MAP.put(KeyEvent.KEYCODE_PROG_RED, 403);
        KEY_MAP.put(KeyEvent.KEYCODE_PROG_GREEN, 404);
        KEY_MAP.put(KeyEvent.KEYCODE_PROG_YELLOW, 405);
        KEY_MAP.put(KeyEvent.KEYCODE_PROG_BLUE, 406);
        KEY_MAP.put(KeyEvent.KEYCODE_CHANNEL_UP, 33);
        KEY_MAP.put(KeyEvent.KEYCODE_CHANNEL_DOWN, 34);
        KEY_MAP.put(KeyEvent.KEYCODE_INFO, 457);
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.background));
        webView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);

        // Scale so DESIGN_WIDTH CSS px fill the panel width on this device.
        webView.setInitialScale(scalePercent());

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // Returns null for URLs outside the "/assets/" path on the loader's host, which
                // lets the WebView fetch them normally.
                return assets.shouldInterceptRequest(req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String url = req.getUrl().toString();
                // Returning true cancels navigation, so the page can only move within the asset
                // host; external links go through Bridge.openUrl instead.
                return !url.startsWith("https://appassets.androidplatform.net/");
            }
        });

        // The page reaches the Bridge methods as window.AndroidTV.
        webView.addJavascriptInterface(new Bridge(), "AndroidTV");

        webView.setFocusable(true);
        webView.requestFocus();
        setContentView(webView);
        webView.loadUrl(APP_URL);
    }

    private int scalePercent() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // On a 3840-pixel-wide panel this gives floor(100*3840/1920) = 200 percent; on a
        // 1280-pixel panel, 66. The floor of 1 keeps very narrow screens from passing 0.
        return Math.max(1, (int) Math.floor(100.0 * dm.widthPixels / DESIGN_WIDTH));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int mapped = KEY_MAP.get(event.getKeyCode(), 0);
        // Mapped keys are consumed on both down and up, but only the down event is sent to the
        // page, so each press reaches the page once. BACK is among them, so it never closes the
        // activity by itself.
        if (mapped == 0) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) sendKey(mapped);
        return true;
    }

    private void sendKey(int code) {
        webView.evaluateJavascript(
                "document.dispatchEvent(new KeyboardEvent('keydown',{keyCode:" + code
                        + ",which:" + code + ",bubbles:true,cancelable:true}));", null);
    }

    @Override
    protected void onPause() {
        // This runs asynchronously, so the pause may land after super.onPause returns.
        webView.evaluateJavascript(
                "Array.prototype.forEach.call(document.querySelectorAll('video'),function(v){v.pause();});", null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // webView stays null if onCreate failed before creating it.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    private class Bridge {
        @JavascriptInterface
        public void exit() {
            // Bridge methods are called on a WebView background thread, so finishing the activity
            // is posted to the UI thread.
            runOnUiThread(MainActivity.this::finishAndRemoveTaskCompat);
        }

        @JavascriptInterface
        public boolean openUrl(String url) {
            // Returns false when the URL is null, is not https, or no installed activity can
            // handle it.
            if (url == null || !url.startsWith("https://")) return false;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (i.resolveActivity(getPackageManager()) == null) return false;
            startActivity(i);
            return true;
        }

        @JavascriptInterface
        public int maxVideoHeight() {
            Display d = getWindowManager().getDefaultDisplay();
            int best = 0;
            for (Display.Mode m : d.getSupportedModes()) {
                // Keeps the largest short side over all display modes; for example, a 3840x2160
                // mode gives 2160.
                best = Math.max(best, Math.min(m.getPhysicalWidth(), m.getPhysicalHeight()));
            }
            // If there are no modes, the current real screen size is used instead.
            if (best == 0) {
                DisplayMetrics dm = new DisplayMetrics();
                d.getRealMetrics(dm);
                best = Math.min(dm.widthPixels, dm.heightPixels);
            }
            // Any short side of 2000 or more picks 2160. Anything smaller, such as 1080 from a
            // 1920x1080 panel, picks 1080.
            return best >= 2000 ? 2160 : 1080;
        }
    }

    private void finishAndRemoveTaskCompat() {
        finishAndRemoveTask();
    }
}
