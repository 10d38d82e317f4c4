/*
 * Robolectric tests of two helpers. They check ConnectionDetector's three answers under a wifi
 * network, a mobile network and no active network. They also check that getJSONfromURL returns
 * null for a body that does not parse as JSON.
 */
package com.elvetor.android.forceupdatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvetor.android.forceupdatesdk.libs.ConnectionDetector;
import com.elvetor.android.forceupdatesdk.libs.JSONfunctions;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibsTest {

    /**
     * Returns the three checks in a fixed order (connected, wifi, mobile), so each case is
     * compared as one list.
     */
    private static List<Boolean> detect(Context context) {
        return List.of(ConnectionDetector.isConnected(context), ConnectionDetector.isConnectedWifi(context),
                ConnectionDetector.isConnectedMobile(context));
    }

    private static NetworkInfo connected(int type) {
        // Builds an active network of the given type in the connected state.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void connectionDetectorTellsWifiMobileAndNone() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        assertEquals(List.of(true, true, false), detect(context));
        network.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
        assertEquals(List.of(true, false, true), detect(context));
        // With no active network, all three checks are false.
        network.setActiveNetworkInfo(null);
        assertEquals(List.of(false, false, false), detect(context));
    }

    @Test
    public void jsonFromUrlIsNullForABodyThatIsNotJson() throws Exception {
        // Binding port 0 on loopback lets the system pick a free port, which is read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The page is served with status 200, so the request succeeds and only the JSON parse
            // fails.
            byte[] body = "<html>Maintenance</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertNull(JSONfunctions.getJSONfromURL("http://localhost:" + server.getAddress().getPort() + "/"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
