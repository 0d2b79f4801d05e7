/*
 * Runs VlcService end to end under Robolectric: each test starts a loopback player and the service
 * through Harness, then uses await to wait for the effect it expects in local broadcasts, the
 * notification, the requests sent, the database or prefs. A receiver registered before each test
 * collects broadcast action suffixes into a shared list. The helpers connectToSavedVlc and
 * loseTheConnection poll that list to order their steps. Teardown closes the harness and kills the
 * news process if the news test started one.
 */
package com.eldenex.android.tvlced.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.eldenex.android.tvlced.app.Harness.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.eldenex.android.tvlced.app.Harness;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VlcService against a loopback VLC that answers with recorded replies, on a Wi-Fi address of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VlcServiceTest {
    private Harness h;
    private SharedPreferences prefs;
    /**
     * Written by the broadcast receiver and read inside the await lambdas, so every access goes
     * through a synchronized list.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private Process news;

    @Before
    public void listen() throws Exception {
        h = new Harness();
        prefs = PreferenceManager.getDefaultSharedPreferences(h.app);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the VlcService class name from the action, leaving short names such as
                // "Status", "Playlist" and "Connectionlost", which the awaits below match.
                broadcasts.add(intent.getAction().replace(VlcService.class.getName(), ""));
            }
        };
        IntentFilter filter = new IntentFilter(VlcService.Broadcasts.statusAction);
        filter.addAction(VlcService.Broadcasts.playlistAction);
        filter.addAction(VlcService.Broadcasts.connectionLostAction);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        h.close();
        if (news != null) {
            news.destroy();
        }
    }

    private String notificationTitle() {
        Notification n = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // No notification with id 1 gives null, while String.valueOf turns a missing title into
        // the text "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * The player and the saved host are set up before the service starts, and the method returns
     * only after both a status broadcast and a playlist broadcast have arrived.
     */
    private VlcService connectToSavedVlc() throws Exception {
        h.startVlc(0);
        h.saveVlcHost();
        h.startService(new Intent());
        await("status and playlist broadcasts", () -> broadcasts.contains("Status") && broadcasts.contains("Playlist"));
        return h.service.get();
    }

    private void loseTheConnection() throws Exception {
        connectToSavedVlc();
        h.vlc.stop(0);
        h.vlc = null;
        await("connection lost", () -> broadcasts.contains("Connectionlost"));
    }

    @Test
    public void connectsToTheSavedHostAndBroadcastsStatusAndPlaylist() throws Exception {
        VlcService vlcService = connectToSavedVlc();
        assertEquals("living room", vlcService.getPlayer().getName());
        assertEquals(2, vlcService.getPlaylist().getItems().size());
        assertEquals("tone-one.wav", vlcService.getPlaylist().getCurrent().getTitle());
        assertEquals("http://127.0.0.1:" + h.vlc.getAddress().getPort() + "/art?item=5", vlcService.getPlaylist().getCurrent().getImageUrl());
        await("now playing notification", () -> "tone-one.wav".equals(notificationTitle()));
    }

    @Test
    public void aCurrentItemOfUnknownLengthStillGetsItsStatus() throws Exception {
        // The reply is swapped before connecting, so the first playlist the service reads already
        // has a current item of unknown length.
        h.replies.put("/requests/playlist.xml", "playlist-stream.xml");
        connectToSavedVlc();
        await("now playing notification", () -> "live".equals(notificationTitle()));
    }

    @Test
    public void lostConnectionGoesBackToDiscovery() throws Exception {
        loseTheConnection();
        assertEquals(h.app.getString(com.eldenex.android.tvlcdemo.R.string.notify_discovering), notificationTitle());
    }

    @Test
    public void aBookmarkChangeAfterTheConnectionIsLostDoesNotCrashTheService() throws Exception {
        loseTheConnection();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions thrown on any thread, including the observer's
        // callback, and finally restores the previous handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            h.app.getContentResolver().notifyChange(MultimediaItem.CONTENT_URI, null);
            // Runs up to 40 rounds of 50 ms, about 2 s, idling the main looper each time so that
            // posted work runs, and stops at the first crash.
            for (int i = 0; i < 40 && crashes.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing with an empty list makes a failure print the caught throwables.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void aDestroyedServiceStopsWatchingBookmarks() throws Exception {
        connectToSavedVlc();
        assertEquals(1, shadowOf(h.app.getContentResolver()).getContentObservers(MultimediaItem.CONTENT_URI).size());
        h.close();
        h.service = null;
        // Destroying the service must unregister its bookmark observer.
        assertTrue(shadowOf(h.app.getContentResolver()).getContentObservers(MultimediaItem.CONTENT_URI).isEmpty());
    }

    @Test
    public void playAndEnqueueSendTheirCommandsAndWriteHistory() throws Exception {
        VlcService vlcService = connectToSavedVlc();
        MultimediaItem song = new MultimediaItem();
        song.setTitle("song");
        song.setMrl("/music/song one.mp3");
        vlcService.play(song);
        // A copy with another MRL, so the two calls must write two history rows.
        MultimediaItem other = MultimediaItem.newFromMultimediaItem(song);
        other.setMrl("/music/two.mp3");
        vlcService.enqueue(other);
        await("in_play then in_enqueue", () -> h.requests.contains("/requests/status.xml?command=in_enqueue&input=file:///music/two.mp3"));
        assertTrue(h.requests.indexOf("/requests/status.xml?command=in_play&input=file:///music/song%20one.mp3")
                < h.requests.indexOf("/requests/status.xml?command=in_enqueue&input=file:///music/two.mp3"));
        DatabaseHelper db = OpenHelperManager.getHelper(h.app, DatabaseHelper.class);
        // A failing query counts as not yet done, so the await keeps polling until both rows
        // exist.
        await("history rows", () -> {
            try {
                return db.getMultimediaItemDao().queryForEq(MultimediaItem.PropertyKeys.historyKey, true).size() == 2;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aPhoneCallPausesThePlayerAndItsEndResumesIt() throws Exception {
        connectToSavedVlc();
        TelephonyManager phone = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call must make the service send pl_forcepause, and the return to idle must
        // make it send pl_forceresume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        await("paused", () -> h.requests.contains("/requests/status.xml?command=pl_forcepause"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        await("resumed", () -> h.requests.contains("/requests/status.xml?command=pl_forceresume"));
    }

    @Test
    public void stoppingTrimsHistoryOlderThan90Days() throws Exception {
        connectToSavedVlc();
        DatabaseHelper db = OpenHelperManager.getHelper(h.app, DatabaseHelper.class);
        // The two ages fall just over and just under the 90-day limit. The product is a long
        // because age is long: 91 days is 7,862,400,000 ms, which is past the int range.
        for (long age : new long[] {91, 89}) {
            MultimediaItem played = MultimediaItem.newFromSearchTerm("played " + age + " days ago");
            played.setHistory(true);
            played.setCreated(System.currentTimeMillis() - age * 24 * 60 * 60 * 1000);
            db.getMultimediaItemDao().create(played);
        }
        // Closing the harness destroys the service, and the old history rows must be gone
        // afterwards.
        h.close();
        h.service = null;
        // Installs db again as OpenHelperManager's helper after the close, and the queries below
        // go through it.
        OpenHelperManager.setHelper(db);
        await("old history trimmed", () -> {
            try {
                return db.getMultimediaItemDao().queryForEq(MultimediaItem.PropertyKeys.historyKey, true).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("played 89 days ago", db.getMultimediaItemDao().queryForEq(MultimediaItem.PropertyKeys.historyKey, true).get(0).getTitle());
    }

    /**
     * Starts the player on port 8080 with the given status code and starts a discovery run. The
     * code decides the engine name saved in prefs and shown as the player's description, and the
     * found host's id is saved under "host".
     */
    private void discover(int statusCode, String engine) throws Exception {
        h.statusCode = statusCode;
        h.startVlc(8080);
        h.startService(new Intent(VlcService.ServiceActions.discoAction));
        await("the found host is connected", () -> h.service.get().isConnected());
        assertEquals("127.0.0.1", h.service.get().getCurrentHost().getName());
        assertEquals(engine, prefs.getString("engine", null));
        assertEquals(h.service.get().getCurrentHost().getId().intValue(), prefs.getInt("host", -1));
        assertEquals(engine, h.service.get().getPlayer().getDescription());
    }

    @Test
    public void discoveryFindsSavesAndConnectsAPlayerOnPort8080() throws Exception {
        // A 401 reply is taken as VLC.
        discover(401, "Vlc");
    }

    @Test
    public void discoveryTakesAPlayerWithoutVlcsStatusPageForKodi() throws Exception {
        // A 404, meaning no VLC status page, is taken as Kodi.
        discover(404, "Kodi");
    }

    @Test
    public void newsCheckAgainstTheFeedStandInSetsTheFlag() throws Exception {
        int port;
        // Binding port 0 picks a free port, and the socket closes at once so the script can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        news = new ProcessBuilder("python3", "stubs/news/news_server.py", String.valueOf(port)).start();
        // Probes up to 100 times at 100 ms intervals, about 10 s, until the script accepts
        // connections.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // commit writes the URL synchronously, before the service reads it.
        prefs.edit().putString("news.marker.pref_url", "http://127.0.0.1:" + port + "/tvlc/news").commit();
        // Creates and starts EldenexNewsService through Robolectric; its result shows up only in
        // prefs, as the has-news flag and a positive last-published time.
        Robolectric.buildIntentService(EldenexNewsService.class, new Intent()).create().startCommand(0, 1);
        await("news flag", () -> prefs.getBoolean("news.marker.pref_hasnews", false));
        assertTrue(prefs.getLong("news.marker.pref_lastpublished", 0) > 0);
    }
}
