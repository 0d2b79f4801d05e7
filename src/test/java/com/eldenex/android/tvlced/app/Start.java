/*
 * Runs the app end to end with no assertions. It opens the launcher activity and runs the setup
 * service until it reports progress 75, then builds the activity that setup starts. That activity
 * is bound to a started VlcService, and the run waits until a player is connected with a non-empty
 * playlist. After each stage it prints the visible view tree of the current activity to standard
 * output, so progress can be read from the console.
 */
package com.eldenex.android.tvlced.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldenex.android.tvlced.app.service.SetupService;
import com.eldenex.android.tvlced.app.service.VlcService;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as the launcher does and prints what its screens show (see README). Not a test:
 * run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The first activity is resolved from the manifest's launch intent and loaded by class
        // name, so it is whichever one the launcher would open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        show(screen.get());
        // Robolectric only records the start request, so the setup service is built and started by
        // hand from the recorded intent.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetupService.class, service).create().startCommand(0, 1);
        // Polls up to 300 times at 100 ms, about 30 seconds, idling the main looper each round so
        // posted work reaches the screen.
        for (int i = 0; i < 300 && PreferenceManager.getDefaultSharedPreferences(app).getInt("setup.progress.marker", 0) < 75; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        show(screen.get());
        // The activity setup hands over to; its component and intent are reused below.
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("finishing: " + screen.get().isFinishing() + ", starts " + next.getComponent().getShortClassName());
        // MainActivity starts VlcService, which finds a player on port 8080 of the Wi-Fi network,
        // here 127.0.0.1, and the screen shows its status.
        // A found host gets the default password, here the one the README gives VLC.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vlc.default.pwd", "secret").commit();
        // The faked Wi-Fi info is in place before VlcService is created further down.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        // Only create() at this point: the service is started and its binder registered first, so
        // a bind made as the activity starts reaches this service.
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
        Intent started = shadowOf(app).getNextStartedService();
        VlcService vlcService = Robolectric.buildService(VlcService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), vlcService.onBind(started));
        main.start().resume().visible();
        // Waits up to 600 × 50 ms, about 30 seconds, for a connection with at least one playlist
        // item. It then idles about three more seconds so the screen catches up with later status
        // replies.
        for (int i = 0; i < 600 && !(vlcService.isConnected() && vlcService.getPlaylist().getItems().size() > 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(vlcService.isConnected() ? "connected to " + vlcService.getCurrentHost().getName() + ":"
                + vlcService.getCurrentHost().getPort() + " (" + vlcService.getPlayer().getDescription() + ")" : "no player found");
        show(main.get());
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * Walks the tree depth-first with two more spaces of indent per level, and skips hidden views
     * together with all their children. Each line gives the class name, the resource entry name if
     * the view has an id, then quoted text for a TextView or progress/max for a ProgressBar, for
     * example "ProgressBar seek 3/10".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String shown = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ProgressBar ? " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
