/*
 * Lists the saved hosts from the database through a cursor loader and marks each one online,
 * offline or Kodi. A task on a one-thread scheduler probes every host once a second and writes its
 * results into the adapter's two concurrent maps. It then asks the UI thread to redraw, and the
 * view binder reads the same maps to pick each row's icon. Tapping a reachable host stores it as
 * the chosen host and starts VlcService, while an unreachable one opens the edit dialog. Any
 * change to Host.CONTENT_URI reloads the list.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.support.extras.OrmliteCursorLoader;
import com.eldenex.android.commons.view.TouchMarkerListener;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.domain.ormlite.HostDao;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.scan.probe.HttpProber;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Lists the saved hosts, probes them periodically for reachability and allows
 * to add, edit and remove them.
 */
public abstract class ServerOverviewFragment 
	extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>{
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ServerOverviewFragment2.class);

	private ImageButton closeButton;
	private ImageButton helpButton;
	private ImageButton discoverButton;
	private Button addButton;
	
	private DatabaseHelper databaseHelper;
    private ScheduledExecutorService executor;

	/**
	 * One task instance is reused by every executor made in onResume, so its prober lives as long
	 * as the fragment.
	 */
	private final Runnable probeTask= new HostProbeTask();
	
	/**
	 * Adapter showing the saved hosts together with their reachability and media engine.
	 *
	 */
	public class HostAdapter extends android.support.v4.widget.SimpleCursorAdapter {

		/**
		 * Keyed by host id. An entry means the latest probe found the host reachable. The maps are
		 * concurrent because the probe thread writes them while the UI thread reads them in the
		 * binder.
		 */
		private final Map<Integer, Host> hosts= new ConcurrentHashMap<Integer, Host>();
		/**
		 * Holds the value "Kodi" for a reachable host whose status path probe returned null.
		 */
		private final Map<Integer, String> engines= new ConcurrentHashMap<Integer, String>();
		
		public HostAdapter(final Context context, final int layout, 
				final Cursor cursor, final String[] from, final int[] to, final int flags) {
			super(context, layout, cursor, from, to, flags);
			// The custom binder replaces the default binding for the columns it handles.
			this.setViewBinder(new HostViewBinder());
		}

		/**
		 * @return the hosts
		 */
		public Map<Integer, Host> getHosts() {
			return hosts;
		}
		
		/**
		 * @return the engines
		 */
		public Map<Integer, String> getEngines() {
			return engines;
		}
		
		class HostViewBinder	
			implements android.support.v4.widget.SimpleCursorAdapter.ViewBinder{
			@Override
			public boolean setViewValue(final View view, 
					final Cursor cursor,
					final int columnIndex) {
				boolean didSet= false;
				// Icon choice: an id in both maps shows the Kodi icon, in hosts only the VLC logo,
				// and in neither the offline icon. Returning true stops the adapter from binding
				// the id itself.
				if(columnIndex == cursor.getColumnIndex("id")){		
					if(hosts.containsKey(cursor.getInt(columnIndex)))
						if(engines.containsKey(cursor.getInt(columnIndex)))
							((ImageView)view).setImageResource(R.drawable.kodi_icon);
						else
							((ImageView)view).setImageResource(R.drawable.vlc_logo);
					else
						((ImageView)view).setImageResource(R.drawable.ic_offline);
					didSet = true;
				}
				else if(columnIndex == cursor.getColumnIndex("name")){
					((TextView)view).setText(cursor.getString(columnIndex));
					// The row whose name equals the current client's name gets the highlighted
					// style. didSet stays false, so the adapter's default binding then writes the
					// same text into the view.
					if(getActivity() != null 
							&& ((MainActivity)getActivity()).getVlcClient() != null 
							&& cursor.getString(columnIndex)
								.equals(((MainActivity)getActivity()).getVlcClient().getName()))
						((TextView)view).setTextAppearance(getActivity(), R.style.PlaylistCurrent);
					else
						((TextView)view).setTextAppearance(getActivity(), R.style.BrowseListItemTitle);
				}
				return didSet;
			}
		}
	}
	
	private final class HostProbeTask
	implements Runnable{
		private HttpProber probeClient= new HttpProber(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED);

		@Override
		public void run() {
			try {
				// Runs on the executor thread. The round is skipped while the fragment is detached
				// or getListAdapter() is null.
				if(isAdded() && getActivity() != null && getListAdapter() != null){
					// Hosts are read again from the database each round, so a host added or
					// deleted shows up in the next round, at most a second later.
					for(Host host : databaseHelper.getHostDao().queryForAll()){
						logger.debug("Probing host"+ host);
						try {
			            // A reachable host is put into hosts, and an unreachable one is taken out.
			            // Its engines entry is left as it is.
			            if(probeClient.isReachable(InetAddress.getByName(host.getHost()), host.getPort())){
			            	((HostAdapter)getListAdapter()).getHosts()
			            		.put(host.getId(), host);
			            	if(probeClient.probe(InetAddress.getByName(host.getHost()), host.getPort(), 
			            			"/requests/status.xml") == null)
			            		//assume this being a kodi host
			            		((HostAdapter)getListAdapter()).getEngines()
			            			.put(host.getId(), "Kodi");
			            }
			            else
			            	((HostAdapter)getListAdapter()).getHosts()
			            		.remove(host.getId());
						} catch (java.net.UnknownHostException e) {
							// An unresolvable name leaves this host offline; the round goes on.
							logger.warn("Ignored invalid host " + host, e);
						}
					}
					// Adapter notifications must run on the UI thread, so the redraw is posted
					// there instead of called from the executor thread.
					if (getActivity() != null)
						try{
							getActivity()
								.runOnUiThread(new Runnable() {
									public void run() {
										((HostAdapter)getListAdapter()).notifyDataSetChanged();
									}
								});
						}
						catch(RejectedExecutionException e){
							logger.info("Rejected adapter notify. will do next time", e);
						}
				}
			} catch (SQLException e) {
				logger.warn("Failed to map host: ", e);
			}
			catch (Exception e) {
				logger.warn("Unexcpected error checking saved hosts", e);
			}
			
		}
		
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// The helper and preferences are set before the loader starts, because onCreateLoader and
		// onListItemClick use them.
		databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Id 1 must match the id checked in onCreateLoader(id, args); any other id gets a null loader.
		super.getLoaderManager()
			.initLoader(1, new Bundle(), this);
		 // Register for context menu items.
        registerForContextMenu(getListView());
        getListView().setFocusable(true);
        getListView().setFocusableInTouchMode(true);
        try {
			// With no saved hosts, the edit dialog for a new host opens at once.
			if(databaseHelper.getHostDao().countOf() == 0){
				EditHostFragment.newInstance(new Host())
					.show(super.getFragmentManager(), "hosteditdialog");
			}
		} catch (SQLException e) {
			logger.warn("Failed to count hosts: ", e);
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Id 1 returns a loader over all hosts. A query that fails to build is printed, and null
		// is returned.
		if(id == 1){
    		try {
    			final HostDao hostDao= databaseHelper.getHostDao();
    			return new OrmliteCursorLoader<Host>(getActivity(), 
        		hostDao, hostDao.queryBuilder().prepare());
    		} catch (SQLException e) {
                e.printStackTrace();
            }
		}
		return null;
	}
	
	/**
	 * The adapter gives up the old cursor here, so it no longer touches it once the loader closes
	 * it.
	 */
	@Override
	public void onLoaderReset(final android.support.v4.content.Loader<Cursor> loader) {
		((android.support.v4.widget.CursorAdapter)getListAdapter()).swapCursor(null);
	}
	
	/**
	 * Set in onActivityCreated and read when a host is chosen.
	 */
	private SharedPreferences preferences;
	/**
	 * Each finished load makes a new adapter with empty maps, so all rows show offline until the
	 * next probe round, within a second, fills them again.
	 */
	@Override
	public void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor data) {
		//Make sure the cursor is notified of changes to the hosts
		data.setNotificationUri(getActivity().getContentResolver(),
				Host.CONTENT_URI);
		setListAdapter(new HostAdapter(getActivity(), R.layout.list_item_server_overview, data, 
                new String[] {"id", "name"},
                new int[] { android.R.id.icon, android.R.id.text1}, 0));
	}
	
	@Override
	public void onListItemClick(final ListView list, final View view, final int position, final long id) {
		try {
			// The list item id is cast to int and used as the host's database id.
			final Host host= databaseHelper.getHostDao().queryForId((int)id);
			if(((HostAdapter)getListAdapter()).getHosts().containsKey((int)id)){
				// The chosen id and engine are committed as two separate edits. For a non-Kodi
				// host the engine is null, and putString with null removes the "engine" key.
				preferences.edit().putInt("host", host.getId()).commit();
				preferences.edit().putString("engine", 
						((HostAdapter)getListAdapter()).getEngines().get((int)id)).commit();
				// closeButton is assigned in onCreateView, so this relies on the view existing.
				// Its click pops this fragment off the back stack.
				getActivity().startService(new Intent(getActivity(), VlcService.class));
				//finally close this view
				closeButton.performClick();
			}
			else
				EditHostFragment.newInstance(host).show(super.getFragmentManager(), "hosteditdialog");
		} catch (SQLException e) {
			logger.warn("Failed to load host "+id, e);
		}
        super.onListItemClick(list, view, position, id);
    }
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
	    // Only items from this fragment's group are handled here. Anything else goes to the
	    // superclass.
	    if (R.integer.server_overview_context_menu_group == item.getGroupId()) {
	    	Host host;
			try {
				// The context menu id of the pressed row serves as the host id.
				host = databaseHelper.getHostDao().queryForId((int)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id);
			} catch (SQLException e) {
				logger.error("Failed to read host.");
				return true;
			}
	        switch (item.getItemId()) {
	            case R.integer.server_overview_context_menu_edit_host:
	                {
	                	EditHostFragment.newInstance(host).show(super.getFragmentManager(), "hosteditdialog");
	                }
	                return true;
	            case R.integer.server_overview_context_menu_remove_host:
	            	try {
						databaseHelper.getHostDao().delete(host);
					} catch (SQLException e) {
						logger.error("Failed to delete host.");
						return true;
					}
					// Notifies the cursor registered on this URI in onLoadFinished(loader, data), so the list
					// drops the deleted host.
					getActivity().getContentResolver().notifyChange(Host.CONTENT_URI, null);
	                return true;
	            default:
	            	break;
	              
	        }
	    }
	    return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Orders 1 and 2 put Edit above Remove.
		menu.add(R.integer.server_overview_context_menu_group, 
				R.integer.server_overview_context_menu_edit_host, 1, R.string.edit);
		menu.add(R.integer.server_overview_context_menu_group,
                R.integer.server_overview_context_menu_remove_host, 2, R.string.remove);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// The superclass view is thrown away, and this fragment's own layout is used instead.
		super.onCreateView(inflater, container, savedInstanceState);
		final View root= View.inflate(getActivity(), R.layout.fragment_server_overview, null);
		final TouchMarkerListener touchMarkerListener = new TouchMarkerListener();
		
		 // Buttons for activity controll
		closeButton = (ImageButton) root.findViewById(R.id.ibtn_close);
		closeButton.setOnTouchListener(touchMarkerListener);
		closeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//close the embeddable
				if(getActivity() != null 
						&& isAdded() 
						&& getFragmentManager() != null)
					getFragmentManager().popBackStack();
			}
		});
		addButton = (Button) root.findViewById(R.id.btn_add);
		addButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() != null 
						&& isAdded() 
						&& getFragmentManager() != null){
					Host host= new Host();
					// A new host starts with a null password before it is passed to the edit
					// dialog.
					host.setPassword(null);
					EditHostFragment.newInstance(host)
						.show(getFragmentManager(), "hosteditdialog");
				}
			}
		});
		helpButton = (ImageButton) root.findViewById(R.id.btn_help);
		helpButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent activityIntent = new Intent(Intent.ACTION_VIEW);
				activityIntent.setData(Uri.parse("http://m.vendor.example/tvlc/vlc-setup.html"));
				startActivity(activityIntent);
			}
		});
		discoverButton = (ImageButton) root.findViewById(R.id.btn_discover);
		discoverButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent serviceIntent= new Intent(getActivity(), VlcService.class);
				// The discovery action tells VlcService to search for hosts, not to connect to
				// one.
				serviceIntent.setAction(VlcService.ServiceActions.discoAction);
				getActivity().startService(serviceIntent);
			}
		});
		
		return root;
		
	}
	
	@Override
	public void onPause() {
		// shutdownNow stops the schedule and interrupts a round in progress, so no probing happens
		// while paused.
		if(executor != null)
			executor.shutdownNow();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Any earlier executor is shut down first, so that only one probe loop runs. The first
		// round starts at once, and later ones start every 1000 ms. A round longer than that
		// delays the next one, but two rounds never overlap.
		if(executor != null)
			executor.shutdownNow();
		executor= Executors.newScheduledThreadPool(1);
	    executor.scheduleAtFixedRate(probeTask, 0, 1000, TimeUnit.MILLISECONDS);
		super.onResume();
	}
}
