/*
 * Builds a Robolectric setup in which the app talks to an in-process HTTP server playing VLC's
 * part. The constructor installs the OrmLite helper and the fake Wi-Fi connection. startVlc serves
 * the reply files and logs each request, saveVlcHost stores that server as the chosen host, and
 * startService and connectedMainActivity bring up the service and the activity in that order.
 * Tests read requests and change replies or statusCode while the server runs; close then stops the
 * service, the server and the helper.
 */
package com.eldenex.android.tvlced.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * What the app's tests share: a loopback VLC that answers with the replies recorded from VLC
 * (src/test/resources/vlc) and records the requests, a Wi-Fi address of 127.0.0.1, a saved host,
 * and MainActivity bound to a real VlcService. Call close() when done.
 */
public class Harness implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them; iterating it still needs its lock.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Reply file (under vlc/) by request path, e.g. "/requests/browse.xml" to "browse.xml". */
    public final Map<String, String> replies = new ConcurrentHashMap<String, String>(Map.of(
            "/requests/status.xml", "status-playing.xml", "/requests/playlist.xml", "playlist.xml",
            "/requests/browse.xml", "browse.xml"));
    /**
     * Volatile so a value set by the test thread is seen by the handler thread on its next
     * request.
     */
    public volatile int statusCode = 200;
    /**
     * Null until startVlc runs; saveVlcHost and close both read it.
     */
    public HttpServer vlc;
    public ServiceController<VlcService> service;

    public Harness() throws Exception {
        // Installed first, because saveVlcHost reaches the database through OpenHelperManager.
        OpenHelperManager.setHelper(new DatabaseHelper(app));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /** Starts the loopback VLC on the port (0: any); status.xml answers with statusCode, other pages with 200. */
    public int startVlc(int port) throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        vlc = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        vlc.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Logged before answering, with the query kept raw, so a request reads as its path, a
            // "?" and the still-encoded query.
            requests.add(ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery());
            String reply = replies.get(path);
            // Only status.xml answers with statusCode; a non-200 code sends length -1, meaning no
            // body, and a path with no reply file still gets 200 with an empty body.
            int code = path.endsWith("status.xml") ? statusCode : 200;
            byte[] body = code == 200 && reply != null ? read("/vlc/" + reply) : new byte[0];
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        vlc.start();
        return vlc.getAddress().getPort();
    }

    public static byte[] read(String resource) {
        // A missing resource makes getResourceAsStream return null, and the resulting exception is
        // rethrown unchecked.
        try (InputStream in = Harness.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the loopback VLC as the last host, so the service connects to it when started. */
    public Host saveVlcHost() throws Exception {
        Host host = new Host();
        host.setName("living room");
        host.setHost("127.0.0.1");
        // Requires startVlc first, since the port is read from the running server.
        host.setPort(vlc.getAddress().getPort());
        host.setPassword("secret");
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getHostDao().create(host);
        // commit writes synchronously, so the preferences are stored before the service is
        // started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("host", host.getId()).putString("engine", "Vlc").commit();
        return host;
    }

    public ServiceController<VlcService> startService(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(VlcService.class, intent).create().startCommand(0, 1);
        return service;
    }

    /** MainActivity bound to a VlcService connected to the loopback VLC, with its status shown. */
    public ActivityController<MainActivity> connectedMainActivity() throws Exception {
        startVlc(0);
        saveVlcHost();
        startService(new Intent());
        // Makes the activity's bindService to VlcService receive this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VlcService.class),
                service.get().onBind(new Intent()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Connected means the service reports a connection, its playlist has items, and the last
        // status code was 200.
        await("connected", () -> service.get().isConnected() && service.get().getPlaylist().getItems().size() > 0
                && service.get().getPlayer().getStatus().getStatusCode() == 200);
        return main;
    }

    /** Runs the main looper until the condition holds, 20 s at most. */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        // At most 400 rounds of 50 ms, about 20 s; each round runs the main looper's pending
        // tasks, so callbacks posted from other threads are delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails with what as its message.
        assertTrue(what, condition.getAsBoolean());
    }

    @Override
    public void close() {
        if (service != null) {
            // The shut action goes in as start id 2 before destroy runs.
            service.withIntent(new Intent(VlcService.ServiceActions.shutAction)).startCommand(0, 2).destroy();
        }
        if (vlc != null) {
            // A delay of 0 stops the server at once.
            vlc.stop(0);
        }
        // Cleared last, after the service that used the database has been destroyed.
        OpenHelperManager.setHelper(null);
    }
}
