/*
 * Builds a dialog for creating or editing a Host record and saves it through the ORMLite host DAO
 * when OK is pressed. newInstance or setHost supplies the host before the dialog is built; without
 * one a blank Host is edited and saved as a new record. onCreateDialog fills the fields from the
 * host, and for a host with no address it can offer the workstations found by the service's
 * discovery in a spinner. On save it notifies observers of the host content URI and restarts the
 * service if the edited host is the one the service currently uses.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.activity.VlcServiceHolder;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.net.HostInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;

public class EditHostFragment extends DialogFragment {
    private static final Logger log = org.slf4j.LoggerFactory.getLogger(ServerOverviewFragment2.class);

    private EditText nameEdit;
    private EditText addressEdit;

    private EditText portEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Spinner workstationSpinner;
    private TextView hintText;
    private ViewSwitcher headSwitcher;

    /**
     * Defaults to a blank Host so the dialog can read its fields; the OK handler writes into this
     * same instance before saving it.
     */
    private Host host = new Host();

    /**
     * A null host leaves the default blank Host in place, so the dialog creates a new record.
     */
    public static DialogFragment newInstance(final Host host) {
        final EditHostFragment result = new EditHostFragment();
        if (host != null) {
            result.setHost(host);
        }
        return result;
    }

    /**
     * Null resets to a fresh Host, so the field is never left null.
     */
    public void setHost(final Host host) {
        if (host != null) {
            this.host = host;
        } else {
            this.host = new Host();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View addServerView = View.inflate(getActivity(), R.layout.fragment_edit_host, null);
        this.nameEdit = (EditText) addServerView.findViewById(R.id.name_edit);
        this.addressEdit = (EditText) addServerView.findViewById(R.id.address_edit);
        this.portEdit = (EditText) addServerView.findViewById(R.id.port_edit);
        this.passwordEdit = (EditText) addServerView.findViewById(R.id.password_edit);
        this.usernameEdit = (EditText) addServerView.findViewById(R.id.username);
        this.hintText = (TextView) addServerView.findViewById(android.R.id.text1);
        this.workstationSpinner = (Spinner) addServerView.findViewById(R.id.spin_workstation);
        this.headSwitcher = ((ViewSwitcher) addServerView.findViewById(R.id.switchHead));

        if (this.host.getName() != null) {
            final String url = "http://" + this.host.getHost() + ":" + this.host.getPort();
            final String link = "<a href=\"" + url + "\">" + url + "</a>";
            this.hintText.setAutoLinkMask(Linkify.WEB_URLS);
            this.hintText.setText(getString(R.string.host_offline_hint) + Html.fromHtml(link) + "\n");
            this.hintText.setMovementMethod(LinkMovementMethod.getInstance());
            this.hintText.setLinksClickable(true);
        }

        this.nameEdit.setText(this.host.getName() != null ? this.host.getName() : "");
        this.addressEdit.setText(this.host.getHost() != null ? this.host.getHost() : "");
        // A missing port shows 8080, the same default the OK handler uses when the port text is
        // not a number.
        this.portEdit.setText(this.host.getPort() != null ? this.host.getPort() + "" : 8080 + "");
        // A host without a password gets the default password stored in shared preferences under
        // vlc.default.pwd, or an empty string if none is stored.
        this.passwordEdit.setText(this.host.getPassword() != null ? this.host.getPassword() :
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vlc.default.pwd", ""));
        this.usernameEdit.setText(this.host.getUser() != null ? this.host.getUser() : "");

        // For a new host, offer the discovered workstations to pick from
        if (StringUtils.isEmpty(this.host.getHost()) && getActivity() != null &&
                ((VlcServiceHolder) getActivity()).getVlcService() != null &&
                !((VlcServiceHolder) getActivity()).getVlcService().getDiscovery().getFoundHosts().isEmpty()) {
            // This branch runs only when the host has no address, the activity's service is bound
            // and discovery has found at least one host; the header shows child 0 and the hint is
            // hidden while a workstation is picked.
            this.headSwitcher.setDisplayedChild(0);
            this.hintText.setVisibility(View.GONE);

            // The empty first entry clears the name and address fields
            final List<HostInfo> workstations = new ArrayList<HostInfo>();
            workstations.add(new HostInfo());
            workstations.addAll(((VlcServiceHolder)getActivity()).getVlcService().getDiscovery().getFoundHosts());

            // The adapter gets a fixed array built when the dialog opens, so hosts discovered
            // afterwards do not appear in the spinner.
            final ArrayAdapter<HostInfo> adapter = new ArrayAdapter<HostInfo>(getActivity(), android.R.layout.simple_spinner_item, android.R.id.text1, workstations.toArray(new HostInfo[0]));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.workstationSpinner.setAdapter(adapter);
            this.workstationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // For a found workstation the address field gets the numeric IP text from
                    // getHostAddress, not a host name.
                    final HostInfo item = (HostInfo) ((BaseAdapter) parent.getAdapter()).getItem(position);
                    if (item.getAddress() != null) {
                        nameEdit.setText(item.getName());
                        addressEdit.setText(item.getAddress().getHostAddress());
                    } else {
                        nameEdit.setText("");
                        addressEdit.setText("");
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
        } else if (this.host.getName() == null) {
            // A new host with no discovered workstations shows no header at all.
            this.headSwitcher.setVisibility(View.GONE);
        } else {
            // An existing host shows header child 1 together with the hint and its link.
            this.headSwitcher.setDisplayedChild(1);
            this.hintText.setVisibility(View.VISIBLE);
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(addServerView).setTitle(R.string.edit_server);
        alert.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        try {
                            // Field texts are copied back into the same Host instance; empty
                            // fields are saved as empty strings, not null.
                            EditHostFragment.this.host.setHost(EditHostFragment.this.addressEdit.getText().toString());
                            EditHostFragment.this.host.setName(EditHostFragment.this.nameEdit.getText().toString());
                            EditHostFragment.this.host.setUser(EditHostFragment.this.usernameEdit.getText().toString());
                            EditHostFragment.this.host.setPassword(EditHostFragment.this.passwordEdit.getText().toString());
                            // Empty or non-numeric port text falls back to 8080, e.g. "abc" saves
                            // port 8080.
                            EditHostFragment.this.host.setPort(NumberUtils.toInt(EditHostFragment.this.portEdit.getText().toString(), 8080));

                            // getHelper is matched by one releaseHelper on the success path and
                            // one in the SQLException handler; createOrUpdate inserts the host
                            // when it has no stored id and updates it otherwise.
                            final DatabaseHelper dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
                            final Dao<Host, Integer> dao = dbHelper.getHostDao();
                            dao.createOrUpdate(EditHostFragment.this.host);
                            OpenHelperManager.releaseHelper();

                            // The click can arrive after the fragment is detached, so the activity
                            // is checked before it is used for notification or the service.
                            if (EditHostFragment.this.isAdded() && EditHostFragment.this.getActivity() != null) {
                                // Content observers of the host list are told it changed so they
                                // can reload it.
                                getActivity().getContentResolver().notifyChange(Host.CONTENT_URI, null);

                                // Restart the service when the host it is connected to was edited
                                final VlcService vlcService = ((MainActivity)getActivity()).getVlcService();
                                // Ids are compared with equals, so a host that has just been
                                // created can only match once the save has given it an id.
                                if (vlcService != null && vlcService.getCurrentHost() != null && EditHostFragment.this.host.getId() != null &&
                                        EditHostFragment.this.host.getId().equals(vlcService.getCurrentHost().getId())) {
                                    // Calling startService on a running service delivers a new
                                    // start command to it rather than creating a second instance.
                                    getActivity().startService(new Intent(getActivity(), VlcService.class));
                                }
                            }
                        } catch (final SQLException e) {
                            OpenHelperManager.releaseHelper();
                            log.warn("Failed to save host: ", e);
                        }
                    }
                });
        // Cancel has no listener, so the dialog just closes and nothing is saved.
        alert.setNegativeButton(getString(android.R.string.cancel), null);
        return alert.create();
    }
}
