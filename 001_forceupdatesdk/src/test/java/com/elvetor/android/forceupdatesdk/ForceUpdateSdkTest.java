/*
 * Robolectric tests of the update check as a host activity sees it. Each test sets the host's
 * version and may seed the answer cache in default shared preferences. It then runs a check and
 * inspects the dialog, the next started activity and the callbacks recorded in calls. Checks that
 * miss the cache reach the update server, which is started once per class and used as the HTTPS
 * proxy.
 */
package com.elvetor.android.forceupdatesdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.elvetor.android.forceupdatesdk.libs.API;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.ForceUpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateSdkTest {

    private static final String PACKAGE = "com.elvetor.android.forceupdatesdk";
    /**
     * Cache timestamps are seconds since the epoch, and this one lies ten minutes ahead: a current
     * time of 1,000,000 s gives 1,000,600, so a seeded answer stays fresh.
     */
    private static final long FUTURE = System.currentTimeMillis() / 1000 + 600;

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
     * Callbacks append one entry each, in order, so tests compare the whole list. A failure is
     * recorded as its status code, a space, then its message.
     */
    private final List<String> calls = new ArrayList<>();
    private final ForceUpdateSdk.OnUpdateCallback callback = new ForceUpdateSdk.OnUpdateCallback() {
        @Override
        public void onCallbackLater() {
            calls.add("later");
        }

        @Override
        public void onCallbackUpdateAlready() {
            calls.add("already");
        }

        @Override
        public void onCallbackFailure(String message, int statusCode) {
            calls.add(statusCode + " " + message);
        }
    };

    @BeforeClass
    public static void startServer() throws IOException {
        // The server binds the port named by https.proxyPort, which the SDK's HTTPS connection
        // uses as its proxy. The apps file path is resolved against the working directory.
        ForceUpdateServer.start(Integer.getInteger("https.proxyPort"), Paths.get("../stubs/apps.txt"));
    }

    @Before
    public void runTasksAtOnce() {
        // The SDK's background task runs synchronously on the calling thread, so only its
        // main-thread results wait for the looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Activity host(String versionName) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).versionName = versionName;
        return activity;
    }

    /**
     * Rebuilds the check address that the SDK uses as its cache key. For example, 2.0.5 gives the
     * base URL, PACKAGE, "&version=2.0.5&os=android".
     */
    private static String url(String versionName) {
        return API.FORCE_UPDATE_SDK_URL + PACKAGE + "&version=" + versionName + "&os=android";
    }

    /**
     * The answer is stored under the key for version 2.0.5 only, so it takes effect only with
     * host("2.0.5"). commit writes it before any check reads it.
     */
    private static Activity cache(Activity activity, String forceUpdate, long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(url("2.0.5"), "{\"statusCode\":200,"
                + "\"softwareVersion\":\"2.1.0\",\"recentChange\":\"Fixes\",\"datePublished\":\"2026-11-30\","
                + "\"forceUpdate\":\"" + forceUpdate + "\",\"timestamp\":" + timestamp + "}").commit();
        return activity;
    }

    /**
     * The listener is registered before the looper is idled, so results and callbacks posted to
     * the main thread reach it.
     */
    private Activity check(Activity activity, Class<?> next) {
        new ForceUpdateSdk(activity, next).setOnForceUpdateListener(callback);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idling after the click runs what the button posted, such as starting the next activity and
     * finishing the host.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This takes the intent off the queue of started activities, so a second call returns the one
     * after it.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void offlineReportsNoConnection() {
        Activity activity = host("2.0.5");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        check(activity, MainActivity.class);
        assertEquals(List.of("402 Error : No internet connection."), calls);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cachedForcedUpdateOffersOnlyUpdateAndOpensTheStore() {
        Activity activity = check(cache(host("2.0.5"), "yes", FUTURE), MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        // The message lays out softwareVersion, recentChange and datePublished from the cached
        // answer in this fixed form.
        assertEquals("Version: 2.1.0\n\nWhat's new:\nFixes\nPublished: 2026-11-30", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // A forced update is not cancelable and hides the negative button, so Update is the only
        // way out.
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());

        click(dialog, BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PACKAGE, store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedOptionalUpdateLaterStartsTheClassOrCallsBack() {
        Activity activity = check(cache(host("2.0.5"), "optional", FUTURE), MainActivity.class);
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        // Default shared preferences belong to the application, so the answer cached through the
        // first host also serves this one. With no class to start, Later calls onCallbackLater.
        check(host("2.0.5"), null);
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertEquals(List.of("later"), calls);
    }

    @Test
    public void cachedNoUpdateHandsOnToTheClassOrCallsBack() {
        Activity activity = check(cache(host("2.0.5"), "no", FUTURE), MainActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());

        // The same cached answer is reused here. With a null class, a "no" answer calls
        // onCallbackUpdateAlready instead of starting an activity.
        check(host("2.0.5"), null);
        assertEquals(List.of("already"), calls);
    }

    @Test
    public void expiredAnswerIsNotUsed() {
        Activity activity = cache(host("2.0.5"), "yes", System.currentTimeMillis() / 1000 - 1);
        assertNull(new ForceUpdateSdk(activity, null).getDataFromCache(url("2.0.5")));
    }

    @Test
    public void fetchedAnswerIsCachedAndFollowed() throws Exception {
        // Preferences start empty in each test, so the server answers version 1.9. The test
        // expects a forced update there.
        Activity activity = check(host("1.9"), MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());
        String cached = PreferenceManager.getDefaultSharedPreferences(activity).getString(url("1.9"), "");
        assertEquals("yes", new JSONObject(cached).getString("forceUpdate"));

        // The test expects the server to answer "no" for 2.1.0, so the check hands straight on to
        // MainActivity.
        activity = check(host("2.1.0"), MainActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void unknownAppOrNoServerReportsFailure() {
        // This package name is missing from the server's apps file. Installing a package info for
        // it lets the package manager report version 1.0.
        Activity unknown = Robolectric.buildActivity(UnknownAppActivity.class).setup().get();
        PackageInfo info = new PackageInfo();
        info.packageName = unknown.getPackageName();
        info.versionName = "1.0";
        shadowOf(unknown.getPackageManager()).installPackage(info);
        check(unknown, MainActivity.class);

        String port = System.getProperty("https.proxyPort");
        // The test expects nothing to listen on port 1, so the request fails. The finally restores
        // the port for later tests.
        System.setProperty("https.proxyPort", "1");
        try {
            check(host("2.0.5"), MainActivity.class);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // The server answers the unknown app with statusCode 404, and the test expects that
        // failure to reach the callback as 401.
        assertEquals(List.of("401 Unknown application: com.example.unknown", "403 Error : No response from server."), calls);
    }
}
