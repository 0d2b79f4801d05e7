/*
 * Drives the server list screen, opened from the main activity's host button, and its host-edit
 * dialog. Hosts are written straight into the ORMLite HostDao before the screen is opened. rows()
 * renders each adapter row fresh and reduces it to the name, the resource name of its icon and a
 * marker for the connected host, and awaitRows waits until that whole list matches. Taps and
 * context-menu picks that make the screen start VlcService are completed by deliverStart, which
 * hands the intent to the harness's service. Each test builds its own Harness because the starting
 * state differs between tests.
 */
package com.eldenex.android.tvlced.app.fragment;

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
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.Harness;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.domain.ormlite.HostDao;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The server overview and the host editor, opened from now playing, against loopback players. */
@RunWith(RobolectricTestRunner.class)
public class ServerOverviewTest {
    private Harness h;
    private MainActivity main;
    private HttpServer kodi;

    @After
    public void close() {
        // Only the first test creates the extra server, so it is null in the others. It is stopped
        // before the harness closes.
        if (kodi != null) {
            kodi.stop(0);
        }
        h.close();
    }

    private HostDao dao() throws Exception {
        return OpenHelperManager.getHelper(h.app, DatabaseHelper.class).getHostDao();
    }

    /**
     * ORMLite's create assigns the generated id to the object, so the returned host can be tapped
     * by its id.
     */
    private Host save(String name, String address, int port) throws Exception {
        Host host = new Host();
        host.setName(name);
        host.setHost(address);
        host.setPort(port);
        dao().create(host);
        return host;
    }

    private ServerOverviewFragment overview() {
        return (ServerOverviewFragment) main.getSupportFragmentManager().findFragmentByTag("serveroverview");
    }

    /** Each row as "name icon", with " *" on the row marked as connected. */
    private List<String> rows() {
        // The adapter check sits in the loop condition, so a screen without an adapter yet gives
        // an empty list instead of failing. 0xFFFF8800 is the one opaque text color that marks the
        // connected host. getCreatedFromResId yields the drawable's resource id, and
        // getResourceEntryName turns that into a name such as vlc_logo.
        List<String> rows = new ArrayList<String>();
        ListView list = overview().getListView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(android.R.id.text1);
            int icon = shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId();
            rows.add(name.getText() + " " + main.getResources().getResourceEntryName(icon)
                    + (name.getCurrentTextColor() == 0xFFFF8800 ? " *" : ""));
        }
        return rows;
    }

    private void awaitRows(String... expected) throws Exception {
        // Compares whole lists, so both the order of the rows and their number must match.
        await("rows " + List.of(expected), () -> rows().equals(List.of(expected)));
    }

    private AlertDialog dialog() {
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("hosteditdialog");
        // Returns null until the dialog fragment exists, has a dialog and that dialog is showing.
        // It returns null again after a dismiss, which is why editor() can wait on it.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (AlertDialog) f.getDialog() : null;
    }

    private AlertDialog editor() throws Exception {
        // When the editor is already showing, a second call returns the same dialog at once, as
        // the repeated calls in the first test rely on.
        await("editor shows", () -> dialog() != null);
        return dialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    private void openOverview() throws Exception {
        main.findViewById(R.id.ibtnHost).performClick();
        await("overview", () -> overview() != null && overview().isResumed());
    }

    /** Hands the service the start command the screen asked for, as the system would. */
    private Intent deliverStart() {
        // Idling the main looper first runs any posted startService call before the queue is read.
        // getNextStartedService takes the intent off Robolectric's queue, so tests clear the queue
        // before the action whose intent they want. The service then runs it with flags 0.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(h.app).getNextStartedService();
        assertEquals(VlcService.class.getName(), intent.getComponent().getClassName());
        h.service.withIntent(intent).startCommand(0, 5);
        return intent;
    }

    private void contextMenu(int row, int itemId) {
        ListView list = overview().getListView();
        // Builds the menu info from the row position and the adapter's own item id. The item is
        // sent through the activity's onMenuItemSelected with FEATURE_CONTEXT_MENU, the path a
        // real context menu takes to reach the fragment.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, row, list.getAdapter().getItemId(row));
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        item.setGroupId(R.integer.server_overview_context_menu_group);
        assertTrue(main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item));
    }

    @Test
    public void listsHostsWithTheirStateAndSelectsAReachableOne() throws Exception {
        h = new Harness();
        // An address that cannot be resolved ("[" starts an IPv6 literal; rejected without a lookup).
        save("bad", "[bad", 1);
        main = h.connectedMainActivity().get();
        // Port 0 makes the system pick a free port. A response length of -1 sends headers with no
        // body.
        kodi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        kodi.createContext("/", ex -> {
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/") ? 200 : 404, -1);
            ex.close();
        });
        kodi.start();
        save("kodi", "127.0.0.1", kodi.getAddress().getPort());
        int closed;
        // The socket is closed on leaving the try block, so the port it took is left with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Host off = save("off", "127.0.0.1", closed);
        Host kitchen = save("kitchen", "127.0.0.1", h.vlc.getAddress().getPort());
        openOverview();
        awaitRows("bad ic_offline", "living room vlc_logo *", "kodi kodi_icon", "off ic_offline", "kitchen vlc_logo");

        ListView list = overview().getListView();
        list.performItemClick(null, 3, off.getId());
        assertEquals("127.0.0.1:" + closed, field(editor(), R.id.address_edit).getText() + ":" + field(editor(), R.id.port_edit).getText());
        editor().dismiss();

        shadowOf(h.app).clearStartedServices();
        list.performItemClick(null, 4, kitchen.getId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.app);
        assertEquals(kitchen.getId().intValue(), prefs.getInt("host", -1));
        assertFalse(prefs.contains("engine"));
        deliverStart();
        await("connected to kitchen", () -> h.service.get().isConnected() && "kitchen".equals(main.getVlcClient().getName())
                && main.getVlcClient().getStatus() != null && main.getVlcClient().getStatus().getStatusCode() == 200);
        await("overview closed", () -> overview() == null);
    }

    @Test
    public void addsEditsAndRemovesHosts() throws Exception {
        h = new Harness();
        main = h.connectedMainActivity().get();
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putString("vlc.default.pwd", "pw").commit();
        openOverview();
        awaitRows("living room vlc_logo *");

        main.findViewById(R.id.btn_add).performClick();
        AlertDialog add = editor();
        assertEquals("8080", field(add, R.id.port_edit).getText().toString());
        assertEquals("pw", field(add, R.id.password_edit).getText().toString());
        field(add, R.id.name_edit).setText("kitchen");
        field(add, R.id.address_edit).setText("127.0.0.1");
        field(add, R.id.port_edit).setText("" + h.vlc.getAddress().getPort());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows("living room vlc_logo *", "kitchen vlc_logo");
        assertEquals("pw", dao().queryForEq("name", "kitchen").get(0).getPassword());

        // Editing the connected host reconnects the service to it.
        contextMenu(0, R.integer.server_overview_context_menu_edit_host);
        AlertDialog edit = editor();
        field(edit, R.id.name_edit).setText("den");
        shadowOf(h.app).clearStartedServices();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliverStart();
        awaitRows("den vlc_logo *", "kitchen vlc_logo");

        contextMenu(1, R.integer.server_overview_context_menu_remove_host);
        awaitRows("den vlc_logo *");
        assertEquals(1, dao().countOf());
    }

    @Test
    public void opensTheEditorOnFirstUseAndListsTheHostsThatDiscoveryFinds() throws Exception {
        h = new Harness();
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("autoReconnectOnConnectionLost", false).commit();
        h.startVlc(8080);
        h.startService(new Intent());
        shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app, VlcService.class),
                h.service.get().onBind(new Intent()));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openOverview();
        editor().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitRows();

        shadowOf(h.app).clearStartedServices();
        main.findViewById(R.id.btn_discover).performClick();
        assertEquals(VlcService.ServiceActions.discoAction, deliverStart().getAction());
        awaitRows("127.0.0.1 vlc_logo *");

        // A new host can be taken from the discovered ones.
        main.findViewById(R.id.btn_add).performClick();
        Spinner found = (Spinner) editor().findViewById(R.id.spin_workstation);
        assertEquals(2, found.getCount());
        found.setSelection(1);
        await("picked", () -> "127.0.0.1".equals(field(dialog(), R.id.address_edit).getText().toString()));
    }
}
