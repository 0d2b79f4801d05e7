package com.eldenex.android.tvlced.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.eldenex.android.tvlced.app.domain.Host;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/** VlcService against a loopback VLC that answers with recorded replies, on a Wi-Fi address of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VlcServiceTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer vlc;
    private ServiceController<VlcService> service;
    private Process news;

    @Before
    public void wifiOnLoopback() throws Exception {
        OpenHelperManager.setHelper(new DatabaseHelper(app));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(VlcService.class.getName(), ""));
            }
        };
        IntentFilter filter = new IntentFilter(VlcService.Broadcasts.statusAction);
        filter.addAction(VlcService.Broadcasts.playlistAction);
        filter.addAction(VlcService.Broadcasts.connectionLostAction);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        if (service != null) {
            service.withIntent(new Intent(VlcService.ServiceActions.shutAction)).startCommand(0, 2).destroy();
        }
        OpenHelperManager.setHelper(null);
        if (vlc != null) {
            vlc.stop(0);
        }
        if (news != null) {
            news.destroy();
        }
    }

    /** A VLC on the port (0: any) whose status.xml answers with the code, 200 with the recorded replies. */
    private int startVlc(int port, int statusCode) throws Exception {
        vlc = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        vlc.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery());
            byte[] body = read(path.endsWith("playlist.xml") ? "playlist.xml" : "status-playing.xml");
            int code = path.endsWith("status.xml") ? statusCode : 200;
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        vlc.start();
        return vlc.getAddress().getPort();
    }

    private static byte[] read(String name) {
        try (InputStream in = VlcServiceTest.class.getResourceAsStream("/vlc/" + name)) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private String notificationTitle() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private VlcService connectToSavedVlc() throws Exception {
        Host host = new Host();
        host.setName("living room");
        host.setHost("127.0.0.1");
        host.setPort(startVlc(0, 200));
        host.setPassword("secret");
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getHostDao().create(host);
        prefs.edit().putInt("host", host.getId()).putString("engine", "Vlc").commit();
        service = Robolectric.buildService(VlcService.class, new Intent()).create().startCommand(0, 1);
        await("status and playlist broadcasts", () -> broadcasts.contains("Status") && broadcasts.contains("Playlist"));
        return service.get();
    }

    @Test
    public void connectsToTheSavedHostAndBroadcastsStatusAndPlaylist() throws Exception {
        VlcService vlcService = connectToSavedVlc();
        assertEquals("living room", vlcService.getPlayer().getName());
        assertEquals(2, vlcService.getPlaylist().getItems().size());
        assertEquals("tone-one.wav", vlcService.getPlaylist().getCurrent().getTitle());
        assertEquals("http://127.0.0.1:" + vlc.getAddress().getPort() + "/art?item=5", vlcService.getPlaylist().getCurrent().getImageUrl());
        await("now playing notification", () -> "tone-one.wav".equals(notificationTitle()));
    }

    @Test
    public void lostConnectionGoesBackToDiscovery() throws Exception {
        connectToSavedVlc();
        vlc.stop(0);
        vlc = null;
        await("connection lost", () -> broadcasts.contains("Connectionlost"));
        assertEquals(app.getString(com.eldenex.android.tvlcdemo.R.string.notify_discovering), notificationTitle());
    }

    @Test
    public void playAndEnqueueSendTheirCommandsAndWriteHistory() throws Exception {
        VlcService vlcService = connectToSavedVlc();
        MultimediaItem song = new MultimediaItem();
        song.setTitle("song");
        song.setMrl("/music/song one.mp3");
        vlcService.play(song);
        MultimediaItem other = MultimediaItem.newFromMultimediaItem(song);
        other.setMrl("/music/two.mp3");
        vlcService.enqueue(other);
        await("in_play then in_enqueue", () -> requests.contains("/requests/status.xml?command=in_enqueue&input=file:///music/two.mp3"));
        assertTrue(requests.indexOf("/requests/status.xml?command=in_play&input=file:///music/song%20one.mp3")
                < requests.indexOf("/requests/status.xml?command=in_enqueue&input=file:///music/two.mp3"));
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        await("history rows", () -> {
            try {
                return db.getMultimediaItemDao().queryForEq(MultimediaItem.PropertyKeys.historyKey, true).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void discoveryFindsSavesAndConnectsAPlayerOnPort8080() throws Exception {
        startVlc(8080, 401);
        service = Robolectric.buildService(VlcService.class, new Intent(VlcService.ServiceActions.discoAction)).create().startCommand(0, 1);
        await("the found host is connected", () -> service.get().isConnected());
        assertEquals("127.0.0.1", service.get().getCurrentHost().getName());
        assertEquals("Vlc", prefs.getString("engine", null));
        assertEquals(service.get().getCurrentHost().getId().intValue(), prefs.getInt("host", -1));
        assertEquals("Vlc", service.get().getPlayer().getDescription());
    }

    @Test
    public void discoveryTakesAPlayerWithoutVlcsStatusPageForKodi() throws Exception {
        startVlc(8080, 404);
        service = Robolectric.buildService(VlcService.class, new Intent(VlcService.ServiceActions.discoAction)).create().startCommand(0, 1);
        await("the found host is connected", () -> service.get().isConnected());
        assertEquals("Kodi", prefs.getString("engine", null));
        assertEquals("Kodi", service.get().getPlayer().getDescription());
    }

    @Test
    public void newsCheckAgainstTheFeedStandInSetsTheFlag() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        news = new ProcessBuilder("python3", "stubs/news/news_server.py", String.valueOf(port)).start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        prefs.edit().putString("news.marker.pref_url", "http://127.0.0.1:" + port + "/tvlc/news").commit();
        Robolectric.buildIntentService(EldenexNewsService.class, new Intent()).create().startCommand(0, 1);
        await("news flag", () -> prefs.getBoolean("news.marker.pref_hasnews", false));
        assertTrue(prefs.getLong("news.marker.pref_lastpublished", 0) > 0);
    }
}
