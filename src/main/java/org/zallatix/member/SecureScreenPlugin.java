/*
 * A page call with on set to true adds the secure flag to the activity window, and any other or
 * missing value clears it. The change runs on the UI thread, and the call resolves after it.
 */
package org.zallatix.member;

import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Toggles Android FLAG_SECURE on the app window.
@CapacitorPlugin(name = "SecureScreen")
public class SecureScreenPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing key falls back to false, and comparing with Boolean.TRUE also treats a null
        // result as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            if (on) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve();
        });
    }
}
