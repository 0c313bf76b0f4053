/*
 * Registers the screen plugin, then on API 35 and above watches the web view's window insets. On
 * each inset pass, the listener sets a bottom margin equal to the keyboard height. It then stores
 * the top and bottom bar insets in density-independent pixels and writes them to the page as CSS
 * variables. A page-load listener resends the stored values so each newly loaded page receives
 * them.
 */
package org.zallatix.member;

import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Last inset values in dp, shared by the inset listener and the page-load callback; both stay
     * 0 until the first inset pass runs.
     */
    private int insetTop = 0;
    private int insetBottom = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor needs plugins registered before super.onCreate builds the bridge.
        registerPlugin(SecureScreenPlugin.class);
        super.onCreate(savedInstanceState);

        // Insets are only handled on API 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && getBridge() != null) {
            watchInsets(getBridge().getWebView());
        }
    }

    private void watchInsets(WebView webView) {
        float density = getResources().getDisplayMetrics().density;
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // Keep the webview above the keyboard by giving it a bottom margin
            // equal to the IME inset.
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                // Skipping an unchanged margin avoids a new layout request on every inset pass.
                if (params.bottomMargin != ime.bottom) {
                    params.bottomMargin = ime.bottom;
                    v.setLayoutParams(params);
                }
            }

            // Converts pixels to dp, for example 63 px at density 2.625 gives 24.
            insetTop = Math.round(bars.top / density);
            // While the keyboard is open the bottom bar inset is not applied.
            insetBottom = ime.bottom > 0 ? 0 : Math.round(bars.bottom / density);
            pushInsets(webView);
            return insets;
        });
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                pushInsets(view);
            }
        });
        // Asks for an inset pass now, so the listener runs once without waiting for an inset
        // change.
        ViewCompat.requestApplyInsets(webView);
    }

    // Expose the insets to the page as CSS variables.
    private void pushInsets(WebView webView) {
        String js = "(function(s){s.setProperty('--nd-inset-top','" + insetTop
                + "px');s.setProperty('--nd-inset-bottom','" + insetBottom + "px');})(document.documentElement.style)";
        // Posting runs the script on the web view's thread, whichever callback called this method.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
