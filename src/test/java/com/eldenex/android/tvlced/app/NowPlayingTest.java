/*
 * Drives MainActivity's now-playing fragment under Robolectric and checks two things: what it
 * shows from the loopback player's status, and which HTTP requests its buttons, seek bars, menus
 * and dialogs cause. Each test gets a fresh Harness and usually calls start() to reach a connected
 * screen. It then acts on views and polls the recorded requests through await until the expected
 * query appears. Work posted to the main thread only runs when the looper is idled, so clicks and
 * dismissals are followed by idle(). One test swaps VLC for an in-process Kodi JSON-RPC server
 * that answers from test resources.
 */
package com.eldenex.android.tvlced.app;

import static com.eldenex.android.tvlced.app.Harness.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The now-playing screen and its dialogs, in MainActivity bound to a service connected to a loopback VLC (or Kodi). */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    private Harness h;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View screen;
    /**
     * Set only by textInputReachesKodi; close() stops it with no delay when present and skips it
     * otherwise.
     */
    private HttpServer kodi;

    @Before
    public void harness() throws Exception {
        h = new Harness();
    }

    @After
    public void close() {
        // The harness is closed first, then the Kodi server, which stays null in every test but
        // one.
        h.close();
        if (kodi != null) {
            kodi.stop(0);
        }
    }

    /**
     * Common setup for most tests. It builds the connected activity, takes the now-playing
     * fragment's view and waits until the length reads 00:30, which shows a status reply has been
     * parsed and displayed. text(), click() and request() all depend on screen being set here.
     */
    private void start() throws Exception {
        controller = h.connectedMainActivity();
        main = controller.get();
        screen = main.getSupportFragmentManager().findFragmentByTag("nowplaying").getView();
        await("status shown", () -> text(R.id.txtTimeLength).equals("00:30"));

        dismissLatest(); // the demo notice the launch intent raises (forbidAddMrl)
    }

    private static void idle() {
        // Runs everything queued on the main looper, so handlers posted by a click or a dismissal
        // take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    private void dismissLatest() throws Exception {
        // Assumes some dialog has been shown; getLatestDialog gives null otherwise and the call
        // would throw.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    private void request(String query) throws Exception {
        // Matches the full path with the query exactly as it was sent, so the query must be given
        // URL-encoded. For example, request("command=pl_next") waits for
        // /requests/status.xml?command=pl_next.
        await(query, () -> h.requests.contains("/requests/status.xml?" + query));
    }

    private void demoNoticeShows() throws Exception {
        // A missing dialog, a hidden one or one without a text1 view all count as "not yet", so
        // the poll keeps going instead of failing.
        await("demo notice", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.text1);
            return t != null && t.getText().toString().equals(main.getString(R.string.dialog_demo_text));
        });
    }

    @Test
    public void statusShows() throws Exception {
        // All expected values come from the loopback status: the seek bar's max equals the
        // 30-second length, and the host button shows the VLC logo.
        start();
        assertEquals("tone-one.wav", text(R.id.txtTitle));
        assertEquals("00:02", text(R.id.txtTimeCurrent));
        assertEquals("Radio One", text(R.id.txtFrom));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtFrom).getVisibility());
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.seekTime)).getMax());
        assertEquals(R.drawable.ic_action_volume_is_muted,
                shadowOf(((ImageButton) screen.findViewById(R.id.ibtnMute)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.vlc_logo,
                shadowOf(((ImageButton) screen.findViewById(R.id.ibtnHost)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lostConnectionShowsTheDiscoveryIcon() throws Exception {
        start();
        // Stopping the loopback server makes the following polls fail, and the host button must
        // then fall back to the discovery icon.
        h.vlc.stop(0);
        h.vlc = null;
        await("discovery icon", () -> shadowOf(((ImageButton) screen.findViewById(R.id.ibtnHost)).getDrawable())
                .getCreatedFromResId() == R.drawable.icon_discovery);
    }

    @Test
    public void transportAndHotkeysSendRequests() throws Exception {
        start();
        click(R.id.ibtnPlay);
        request("command=pl_pause");
        click(R.id.ibtnNext);
        request("command=pl_next");
        click(R.id.ibtnFastforward);
        // The "+" of a relative seek of +10 travels encoded as %2B.
        request("command=seek&val=%2B10");
        SeekBar seek = (SeekBar) screen.findViewById(R.id.seekTime);
        // Calls the listener directly with fromUser true, as a drag would; progress 17 must turn
        // into an absolute seek to 17.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 17, true);
        request("command=seek&val=17");
        // Invokes the fragment's context handler without opening a menu; the jump_extrashort item
        // must send the jump-extrashort hotkey.
        main.getSupportFragmentManager().findFragmentByTag("nowplaying").onContextItemSelected(new RoboMenuItem(R.id.jump_extrashort));
        request("command=key&val=jump-extrashort");
    }

    @Test
    public void authFailureOpensHostEditorOnce() throws Exception {
        start();
        // Switches the loopback replies to HTTP 401 from here on.
        h.statusCode = 401;
        await("host editor", () -> main.getSupportFragmentManager().findFragmentByTag("hosteditdialog") != null);
        dismissLatest();
        // Counting from the current request count makes the check independent of earlier polls.
        // After more than three further failing polls, the dismissed editor must still not have
        // come back.
        int polls = h.requests.size();
        await("more polls", () -> h.requests.size() > polls + 3);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("hosteditdialog"));
    }

    @Test
    public void advancedControlsShowAndSendRateAndSubtitleDelay() throws Exception {
        start();
        click(R.id.ibtnSettings);
        // getRootView from a known child yields the dialog's whole tree, so both bars and their
        // labels can be found.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.seek_rate).getRootView();
        SeekBar rate = (SeekBar) dialog.findViewById(R.id.seek_rate);
        SeekBar subDelay = (SeekBar) dialog.findViewById(R.id.seek_subtitledelay);
        // the status has rate 1 and subtitle delay 0
        assertEquals("1.00x", ((TextView) dialog.findViewById(R.id.txt_rate)).getText().toString());
        assertEquals(10, rate.getProgress());
        assertEquals("0.0ms", ((TextView) dialog.findViewById(R.id.txt_subtitledelay)).getText().toString());
        assertEquals(50, subDelay.getProgress());
        // Progress 20 must send rate 3.0, and progress 60 on the delay bar, ten steps above its
        // zero point of 50, must send a delay of 2.0.
        shadowOf(rate).getOnSeekBarChangeListener().onProgressChanged(rate, 20, true);
        request("command=rate&val=3.0");
        shadowOf(subDelay).getOnSeekBarChangeListener().onProgressChanged(subDelay, 60, true);
        request("command=subdelay&val=2.0");
        // the track lists were filled, but no track was chosen
        assertFalse(h.requests.stream().anyMatch(r -> r.contains("_track")));
    }

    @Test
    public void aVolumeAbove100PercentIsSentAsTheBarShowsIt() throws Exception {
        // The doubled volume range is stored before start(), so it is already set when the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean(h.app.getString(R.string.pref_double_volume), true).commit();
        start();
        View volume = screen.findViewById(R.id.volumeView);
        volume.layout(0, 0, 100, 10); // not laid out here
        // Releasing at x = 100 on a 100-pixel-wide view hits the far end of the bar; with the
        // doubled range this must send 1024.
        volume.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 1, 0));
        request("command=volume&val=1024");
    }

    @Test
    public void textInputReachesKodi() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back when the host row is stored.
        kodi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kodi.createContext("/jsonrpc", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            bodies.add(body);
            // Serves the resource named after the JSON-RPC method in the body. A body with
            // "method":"Input.SendText" gets /kodi/Input.SendText.json, and a generic OK result
            // goes back when no method or no such resource is found.
            Matcher m = Pattern.compile("\"method\":\"([^\"]+)\"").matcher(body);
            InputStream in = m.find() ? getClass().getResourceAsStream("/kodi/" + m.group(1) + ".json") : null;
            byte[] reply = in != null ? in.readAllBytes() : "{\"id\":1,\"jsonrpc\":\"2.0\",\"result\":\"OK\"}".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        kodi.start();
        Host host = new Host();
        host.setName("kodi");
        host.setHost("127.0.0.1");
        host.setPort(kodi.getAddress().getPort());
        host.setUser("kodi");
        host.setPassword("secret");
        // The host is stored and selected with the Kodi engine before the service starts, so the
        // service is pointed at this server rather than the harness's VLC.
        OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getHostDao().create(host);
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putInt("host", host.getId()).putString("engine", "Kodi").commit();
        h.startService(new Intent());
        // Registers the service's binder so MainActivity's bindService reaches this instance.
        shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app, VlcService.class),
                h.service.get().onBind(new Intent()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("Kodi connected", () -> "Kodi".equals(main.getVlcClient().getDescription()));
        screen = main.getSupportFragmentManager().findFragmentByTag("nowplaying").getView();
        click(R.id.ibtnText);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText("hello kodi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // bodies is copy-on-write because the server thread appends to it while this thread
        // streams over it.
        await("Input.SendText", () -> bodies.stream().anyMatch(b -> b.contains("Input.SendText") && b.contains("hello kodi")));
    }

    @Test
    public void addMediaAndSendIntentShowTheDemoNotice() throws Exception {
        start();
        // The same address goes once through the add-media dialog and once as an ACTION_SEND
        // intent to the resumed activity. Both must end at the demo notice, and no in_play or
        // in_enqueue may reach the player.
        shadowOf(main).clickMenuItem(R.id.add_mrl);
        idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.edit1)).setText("http://127.0.0.1:9/clip.mp4");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        demoNoticeShows();
        dismissLatest();
        controller.pause().newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/clip.mp4")).resume();
        demoNoticeShows();
        assertFalse(h.requests.stream().anyMatch(r -> r.contains("in_play") || r.contains("in_enqueue")));
    }

    @Test
    public void newsButtonShowsWithTheFlagAndClearsIt() throws Exception {
        start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.app);
        View news = screen.findViewById(R.id.ibtnNews);
        assertEquals(View.GONE, news.getVisibility());
        // The flag is set while the screen runs, so the button only appears at a later refresh;
        // hence the wait rather than an immediate check.
        prefs.edit().putBoolean("news.marker.pref_hasnews", true).commit();
        await("news shown", () -> news.getVisibility() == View.VISIBLE);
        click(R.id.ibtnNews);
        // Clicking must clear the flag and start a view of the news address.
        assertFalse(prefs.getBoolean("news.marker.pref_hasnews", true));
        assertEquals("http://m.vendor.example/tvlc/news", shadowOf(main).getNextStartedActivity().getDataString());
        // After two more polls the cleared flag must still keep the button hidden.
        int polls = h.requests.size();
        await("more polls", () -> h.requests.size() > polls + 2);
        assertEquals(View.GONE, news.getVisibility());
    }
}
