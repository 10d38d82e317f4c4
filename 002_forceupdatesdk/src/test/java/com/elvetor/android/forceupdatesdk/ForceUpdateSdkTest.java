/*
 * Robolectric tests of the update check for a host whose listener takes one failure message. Each
 * test sets the host's version and runs a check that starts MainActivity when allowed. It then
 * inspects toasts, the dialog and the recorded failures. Checks that miss the cache reach the
 * update server, which is started once per class and used as the HTTPS proxy.
 */
package com.elvetor.android.forceupdatesdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.ForceUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateSdkTest {

    private static final String PACKAGE = "com.elvetor.android.forceupdatesdk";

    /** The host app's next screen. */
    public static class MainActivity extends Activity {
    }

    /** A host app that the update server does not know. */
    public static class UnknownAppActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.unknown";
        }
    }

    /**
     * The listener receives only a message, and each one is appended here in order.
     */
    private final List<String> failures = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        // This is the same port property the SDK's HTTPS connection uses as its proxy. The apps
        // file path is relative to the working directory.
        ForceUpdateServer.start(Integer.getInteger("https.proxyPort"), Paths.get("../stubs/apps.txt"));
    }

    @Before
    public void runTasksAtOnce() {
        // Background tasks run synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Activity host(String versionName) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the version that the package manager reports for PACKAGE.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionName = versionName;
        return activity;
    }

    private Activity check(Activity activity) {
        // The listener is registered before idling, so failures posted to the main thread reach
        // it.
        new ForceUpdateSdk(activity, MainActivity.class).setOnForceUpdateListener(failures::add);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void offlineReportsNoConnection() {
        Activity activity = host("2.0.5");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        check(activity);
        assertEquals(List.of("Error : No internet connection."), failures);
        // The offline failure is also shown as a toast with the same text.
        assertEquals("Error : No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cachedOptionalUpdateShowsTheResourceTextsAndLaterHandsOn() {
        Activity activity = host("2.0.5");
        // Seeds the cache under the check address for version 2.0.5. The timestamp is ten minutes
        // ahead, in seconds, so the answer counts as fresh.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(
                "https://mlib.forceupdate.example/accessblocking/check.php?id=" + PACKAGE + "&version=2.0.5&os=android",
                "{\"statusCode\":200,\"softwareVersion\":\"2.1.0\",\"recentChange\":\"Fixes\",\"datePublished\":\"2026-11-30\","
                        + "\"forceUpdate\":\"optional\",\"timestamp\":" + (System.currentTimeMillis() / 1000 + 600) + "}").commit();
        check(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        // The test expects these labels from the SDK's resources.
        assertEquals("Update", dialog.getButton(BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(BUTTON_NEGATIVE).getText());

        // With a class set, Later starts that class and finishes the host once the looper is
        // idled.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fetchIsCachedAndUnknownAppOrNoServerReportsFailure() {
        // Preferences start empty, so this check goes to the server and is toasted as "Curl". Its
        // answer is cached for version 2.0.5.
        check(host("2.0.5"));
        assertEquals("Curl", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Activity unknown = Robolectric.buildActivity(UnknownAppActivity.class).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = unknown.getPackageName();
        info.versionName = "1.0";
        shadowOf(unknown.getPackageManager()).installPackage(info);
        // The server answers this package with 404, which is recorded as the first failure.
        check(unknown);

        // With nothing listening, only the cache can answer the same check; a new version is not cached.
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1");
        try {
            // Clearing the recorded dialogs means the next assertion can only see a dialog built
            // from the cached answer.
            ShadowAlertDialog.reset();
            check(host("2.0.5"));
            // The server's answer stays fresh for an hour, so the second check of 2.0.5 is served
            // from the cache.
            assertEquals("Cached", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            check(host("1.9"));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // The cache hit adds nothing to failures, so exactly these two are recorded.
        assertEquals(List.of("Unknown application: com.example.unknown", "Error : No response from server."), failures);
        assertEquals("Error : No response from server.", ShadowToast.getTextOfLatestToast());
    }
}
