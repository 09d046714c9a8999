/*
 * Asserts under Robolectric that the app starts with its own Application class, is built
 * debuggable, and has turned on WebView contents debugging by the time the test runs. A shadow of
 * WebView stores the flag passed to the static switch so that the test can read it.
 */
package com.bralenor.sa;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainApplicationTest.RecordingWebView.class)
public class MainApplicationTest {

    /** Records the process-wide debugging switch, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * It is static because the call it records is static, and it holds the last value passed.
         */
        static boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }
    }

    @Test
    public void debuggableAppStartsWithWebViewDebugging() {
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MainApplication);
        // Without the debuggable flag, the next assertion would not be checking the debuggable
        // start-up.
        assertTrue((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        assertTrue(RecordingWebView.debuggingEnabled);
    }
}
