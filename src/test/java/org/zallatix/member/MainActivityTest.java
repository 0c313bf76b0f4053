/*
 * Robolectric tests that launch MainActivity on a simulated WebView and check it through its
 * Capacitor bridge. launch builds a fresh activity before each test, and two shadows stub the
 * service worker controller and the WebView's load progress. setSecure posts a bridge message and
 * reads FLAG_SECURE back. applyInsets dispatches window insets and reads the WebView's bottom
 * margin. lastScript drains every looper so the posted work finishes before a test reads the last
 * evaluated script.
 */
package org.zallatix.member;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.*;
import android.webkit.*;

import androidx.core.graphics.Insets;
import androidx.core.view.*;

import com.getcapacitor.MessageHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * 420dpi gives density 420/160 = 2.625, which the inset numbers in applyInsets rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi", shadows = {MainActivityTest.ShadowServiceWorkerController.class, MainActivityTest.ShadowLoadedWebView.class})
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120";
        // Must run before setup, which creates the bridge and its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheAppWithSecureScreen() {
        assertNotNull(activity.getBridge().getPlugin("SecureScreen"));
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Zallatix Member", activity.getString(R.string.app_name));
    }

    @Test
    public void secureScreenSetsTheFlagAndResolves() {
        assertTrue(setSecure("{'on':true}"));
        // Callback id 7 is the one setSecure posts, so this confirms the call resolved
        // successfully.
        assertTrue(lastScript().contains("'callbackId':'7','pluginId':'SecureScreen','methodName':'set','success':true"));
        // Each case turns the flag on first, so false, null and a missing key must each clear it.
        for (String off : new String[] {"{'on':false}", "{'on':null}", "{}"}) {
            setSecure("{'on':true}");
            assertFalse(off, setSecure(off));
        }
    }

    @Test
    public void insetsArePushedAsCssVariablesOnEachPageLoad() {
        String pushed = "'--nd-inset-top','24px');s.setProperty('--nd-inset-bottom','16px'";
        applyInsets(0);
        assertTrue(lastScript().contains(pushed));
        // Evaluating an empty script resets the last evaluated one, so the next check proves
        // onPageFinished pushed the variables again.
        webView.evaluateJavascript("", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        assertTrue(lastScript().contains(pushed));
        // With the keyboard open, the bottom variable drops to 0px, as the margin now takes up
        // that space.
        applyInsets(840);
        assertTrue(lastScript().contains(pushed.replace("16px", "0px")));
    }

    @Test
    public void keyboardSetsTheBottomMargin() {
        assertEquals(840, applyInsets(840));
        assertEquals(0, applyInsets(0));
    }

    // Posts as native-bridge.js does.
    private boolean setSecure(String options) {
        // Single quotes keep the literal readable and are swapped for double quotes to form valid
        // JSON.
        String json = "{'type':'message','callbackId':'7','pluginId':'SecureScreen','methodName':'set','options':" + options + "}";
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json.replace('\'', '"'));
        // Drains the loopers so the plugin has run before the flag is read.
        lastScript();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    // System bars of 63 and 42 px at density 2.625.
    private int applyInsets(int ime) {
        // 63/2.625 = 24 and 42/2.625 = 16, matching the px values the tests expect.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 42))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime)).build());
        return ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin;
    }

    // Capacitor's thread posts back to the main one.
    private String lastScript() {
        // Background loopers run first, then the main looper runs again to handle what they posted
        // back.
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        shadowOf(Looper.getMainLooper()).idle();
        // Double quotes become single so assertions can use single-quoted literals.
        return shadowOf(webView).getLastEvaluatedJavascript().replace('"', '\'');
    }

    // Stands in for the host's service workers, which Robolectric lacks.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Null settings and a no-op client setter are enough for the activity to start.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    // Robolectric's WebView never finishes a load; this one does.
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() { return 100; }
    }
}
