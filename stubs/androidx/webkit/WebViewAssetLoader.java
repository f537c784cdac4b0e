// Stand-in for androidx.webkit's WebViewAssetLoader, which no reachable registry serves: only the
// members that MainActivity calls, serving the app's assets for real.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

public final class WebViewAssetLoader {

    // The app registers one path, so one is kept.
    private String prefix;
    private AssetsPathHandler handler;

    // Null tells the WebView to load the request itself.
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getAuthority())
                || path == null || !path.startsWith(prefix)) return null;
        return handler.handle(path.substring(prefix.length()));
    }

    public static final class Builder {
        private final WebViewAssetLoader loader = new WebViewAssetLoader();

        public Builder addPathHandler(String path, AssetsPathHandler handler) {
            loader.prefix = path;
            loader.handler = handler;
            return this;
        }

        public WebViewAssetLoader build() {
            return loader;
        }
    }

    public static final class AssetsPathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        WebResourceResponse handle(String path) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
                        context.getAssets().open(path));
            } catch (IOException e) {
                // A missing asset is left to the WebView, which reports it as not found.
                return null;
            }
        }
    }
}
