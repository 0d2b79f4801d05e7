/*
 * Keeps this app connected to a media player host on the Wi-Fi network, finding it by saved hosts
 * or a scan and polling its playlist and status on a background scheduler. Start commands, network
 * broadcasts and failed polls all lead to reconnectToLastHost, startDiscovery or showOffline,
 * which call startListening to build a player client and schedule the pollers. Each polled
 * playlist is rebuilt into a Playlist2 snapshot, then enriched from the database by
 * BookmarkLoadTask and by ResolveItemsTask, with local broadcasts telling clients what changed.
 * Play and enqueue requests run one at a time as a chain of PlaybackResolveTask instances that
 * also record history.
 */
package com.eldenex.android.tvlced.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.eldenex.android.commons.util.NetworkUtils;
import com.eldenex.android.commons.util.TaskRunner;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.youtube.YouTubeResolver;
import com.eldenex.java.scan.HostDiscovery;
import com.eldenex.java.scan.Scanner;
import com.eldenex.java.scan.probe.HttpProber;
import com.eldenex.java.scan.probe.JmDnsDiscovery;
import com.eldenex.java.net.HostInfo;
import com.eldenex.java.model.PlaylistItem;
import com.eldenex.java.player.VlcRemote;
import com.eldenex.java.rpc.JsonRpcClient;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class VlcService extends Service {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(VlcService.class);

    /**
     * Created with the service instance, so it posts to the main looper; AsyncTasks and the
     * delayed stop check are launched through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Client for the connected host, replaced by each startListening with a JsonRpcClient or a
     * VlcRemote depending on the engine string; null until the first connection, which is why
     * PhoneCallListener checks it.
     */
    private Scanner player;

    /**
     * Host last passed to startListening and cleared by clearCurrentHost; the playlist tasks read
     * it to build art URLs while connected.
     */
    private Host currentHost;

    /**
     * Set true only at the end of startListening and false at the start of stopConnection;
     * getPlaylist and the play tasks branch on it.
     */
    private boolean connected;

    private final IBinder binder = new LocalBinder();

    /**
     * Set by stopSelfGraceful and cleared by onBind and onStartCommand; while set, discovery, the
     * offline notification and the autoconnect loop stand down.
     */
    private boolean stopRequested;

    private NotificationManager notificationManager;

    private WifiManager wifiManager;

    private TelephonyManager telephonyManager;

    private final BroadcastReceiver networkReceiver = new NetworkReceiver();

    private final PhoneStateListener phoneListener = new PhoneCallListener();

    private final HostDiscovery discovery = new JmDnsDiscovery();

    private final Runnable playlistUpdater = new PlaylistUpdater();

    private final Runnable statusUpdater = new StatusUpdater();

    private final HostDiscovery.Callback discoveryListener = new DiscoveryListener();

    private SharedPreferences prefs;

    private final HostProber hostProber = new HostProber();

    /**
     * Runs discovery.start on one thread; it is shut down right after the submit, so isTerminated
     * turns true once the scan returns, which is how startDiscovery tells that a scan is still
     * running.
     */
    private ExecutorService resolveExecutor;

    /**
     * Runs playlistUpdater and statusUpdater; created anew by every startListening and stopped
     * with shutdownNow by stopConnection.
     */
    private ScheduledExecutorService pollExecutor;

    private ScheduledExecutorService probeExecutor;

    /**
     * Saved hosts that answered the last reachability probe, keyed by host id; concurrent because
     * the probing thread writes it.
     */
    private final ConcurrentHashMap<Integer, Host> foundHosts = new ConcurrentHashMap<Integer, Host>();

    /**
     * Only StatusUpdater sets this after polls fail; HostProber then connects to the first
     * reachable saved host or falls back to discovery.
     */
    private boolean reconnectPending;
    
    /**
     * Title last put in the notification; StatusUpdater re-posts only when the title or status
     * code changes, so emptying it forces a fresh post.
     */
    private String lastTitle = "";
    
    /**
     * Head of the running play/enqueue chain; each task's onPostExecute moves it to the next one,
     * and ResolvedItemReceiver reads it to find the item awaiting a resolved link.
     */
    private PlaybackResolveTask currentTask;

	/**
	 * Prints a period as colon-separated hours, minutes and seconds, with minutes and seconds
	 * always printed and padded to two digits; StatusUpdater uses it for the notification
	 * subtitle.
	 */
	final org.joda.time.format.PeriodFormatter durationFormatter =  new org.joda.time.format.PeriodFormatterBuilder()
	.appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2)
    .appendMinutes().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2)
    .appendSeconds()
    .toFormatter();
    
    /**
     * Registered in onCreate for the application's resolved action and unregistered in onDestroy.
     */
    private BroadcastReceiver resolvedReceiver;

	/**
	 * Set in onCreate from the application class name; being static it is shared by all instances
	 * and names the resolve broadcast actions.
	 */
	private static String appClassName;

	private static String resolveAction;

	/**
	 * Maps both original and resolved MRLs to enriched items so later playlist rebuilds can reuse
	 * titles and art; synchronized because play, bookmark and resolve tasks write it from
	 * background threads.
	 */
	private final Map<String, MultimediaItem> resolvedItems = Collections.synchronizedMap(new HashMap<String, MultimediaItem>());

	/**
	 * Acquired in onCreate; tasks that call getHelper themselves release their own reference, and
	 * HistoryTrimTask releases this one after onDestroy.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Reloads bookmarks whenever stored multimedia items change, so favorite and history edits
	 * show up in the live playlist.
	 */
	private final ContentObserver contentObserver = new ContentChangeObserver(new Handler());

	/**
	 * Snapshot of the remote playlist with three indexes over the same MultimediaItem objects:
	 * list order, playlist id and MRL. A later item with the same id or MRL replaces the earlier
	 * one in the maps, but both stay in the list.
	 */
	public static final class Playlist2 {

		private final List<MultimediaItem> items = new ArrayList<MultimediaItem>();

		private final Map<Integer, MultimediaItem> itemsById = new HashMap<Integer, MultimediaItem>();

		private final Map<String, MultimediaItem> itemsByMrl = new HashMap<String, MultimediaItem>();
		
		/**
		 * Starts as an empty item so getCurrent never returns null, even when no added item is
		 * marked current.
		 */
		private MultimediaItem current = new MultimediaItem();

		public Playlist2() {
		}
		
		public MultimediaItem getCurrent() {
			return current;
		}

		public MultimediaItem getItemForLeaf(PlaylistItem leaf) {
			// Leaf ids match the playlist ids that add uses as keys.
			return itemsById.get(leaf.getId());
		}

		/**
		 * Indexes the item under its MRL and, when present, its temporary MRL, so a lookup by the
		 * original or the resolved link finds the same item; the last added item marked current
		 * wins.
		 */
		public void add(MultimediaItem item) {
			itemsById.put(item.getPlaylistId(), item);
			items.add(item);
			itemsByMrl.put(item.getMrl(), item);
			if (!StringUtils.isEmpty(item.getTemporaryMrl())) {
				itemsByMrl.put(item.getTemporaryMrl(), item);
			}
			if (item.isCurrent()) {
				current = item;
			}
		}
		
		public Map<String, MultimediaItem> getItemsByMrl() {
			// Returns the live map, so BookmarkLoadTask and the resolve tasks add entries
			// directly.
			return itemsByMrl;
		}

		public List<MultimediaItem> getItems() {
			return items;
		}
		
	};
	
	/**
	 * Replaced wholesale by PlaylistUpdater on each version change, so readers must fetch it again
	 * instead of holding a reference.
	 */
	private Playlist2 playlist = new Playlist2();

	private final int defaultFlag = 1;

	private final Runnable bookmarkLoader = new BookmarkLoadLauncher();

	/**
	 * Returned by getPlaylist while disconnected, so clients see no stale entries.
	 */
	private Playlist2 emptyPlaylist = new Playlist2();

	/**
	 * Set when a connection starts; the first status tick that gets no reply then counts as a lost
	 * connection at once instead of after four ticks.
	 */
	private boolean connectionCheckPending  = false;

	/**
	 * Accepts HTTP 200, 403 and 401 as a live host; the code reads a null probe of the status path
	 * as the "Kodi" engine and anything else as "Vlc".
	 */
	private HttpProber statusChecker = new HttpProber(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED);

	/**
	 * Intent action strings built from this class name; onStartCommand matches the discovery and
	 * shut actions and treats any other action as a reconnect.
	 */
	public static class ServiceActions {
		private static final String classPrefix = VlcService.class.getName();

		public static final String discoAction  = classPrefix + "DiScO";

		public static final String probeAction = classPrefix + "Probe";

		public static final String stopProbeAction = classPrefix + "StopProbe";

		public static final String shutAction = classPrefix + "Shut";
    }
	
	/**
	 * Local broadcast actions sent through LocalBroadcastManager to tell bound clients that
	 * status, playlist or connection state changed.
	 */
	public static class Broadcasts {
		private static final String classPrefix = VlcService.class.getName();

		public static final String statusAction  = classPrefix + "Status";

		public static final String playlistAction  = classPrefix + "Playlist";

		public static final String connectionLostAction  = classPrefix + "Connectionlost";
	}

	/**
	 * Returned by onBind so in-process clients can call the service directly.
	 */
	public class LocalBinder extends Binder {

		public VlcService getService() {
			return VlcService.this;
		}

	}

	private final class ContentChangeObserver extends ContentObserver {

		private ContentChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Posted so the BookmarkLoadTask is launched from the main thread through the
			// launcher.
			mainHandler.post(bookmarkLoader);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind cancels a pending graceful stop, because the delayed runnable checks this flag.
		stopRequested = false;
		return binder;
	}


	/**
	 * After a disconnect this still returns the last client, since stopConnection resets it but
	 * keeps the reference.
	 */
	public Scanner getPlayer() {
		return player;
	}

	public void play(MultimediaItem item) {
		// While a play/enqueue task is unfinished the new request goes to the end of its chain and
		// starts when its predecessor finishes, keeping requests in submit order; otherwise a new
		// chain starts now.
		if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
			currentTask.appendTask(new PlayTask(), item);
		} else {
			currentTask = new PlayTask();
			TaskRunner.executeWithRetry(mainHandler, currentTask, item, 0);
		}
	}

	public HostDiscovery getDiscovery() {
		return discovery;
	}

	public void enqueue(MultimediaItem item) {
		// Same chaining as play, but the task adds the link to the remote playlist instead of
		// starting it.
		if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
			currentTask.appendTask(new EnqueueTask(), item);
		} else {
			currentTask  = new EnqueueTask();
			TaskRunner.executeWithRetry(mainHandler, currentTask, item, 0);
		}
	}

	public boolean isConnected() {
		return connected;
	}
	
	public Playlist2 getPlaylist() {
		if (isConnected()) {
			return playlist;
		}
		return emptyPlaylist;
	}
	
	public Host getCurrentHost() {
		return currentHost;
	}

	@Override
	public void onCreate() {
		log.debug("VlcService startup.");
		// The resolve action names are derived here, before any play task can broadcast with them.
		appClassName = getApplicationInfo().className;
        resolveAction = appClassName + ".resolve";
		dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Call-state changes drive PhoneCallListener's pause and resume.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Supplicant and connectivity changes drive NetworkReceiver, which reconnects or goes
		// offline.
		registerReceiver(networkReceiver, filter);
		Log.d("Service", "Register p4a receiver. Path would be " + getFilesDir().getPath());
		resolvedReceiver = new ResolvedItemReceiver(this);
		registerReceiver(resolvedReceiver, new IntentFilter(appClassName + ".resolved"));
		
		// Passing true also reports changes to URIs below the content URI.
		getContentResolver().registerContentObserver(MultimediaItem.CONTENT_URI, true, contentObserver);
		// Preloads saved hosts into discovery so they are known before any scan.
		TaskRunner.executeWithRetry(mainHandler, new DiscoveryLoadTask(), 0);
		super.onCreate();
	}
	
	/**
	 * Writes the reply to a resolve broadcast into the item of the running play task; resolveLink
	 * polls that item's temporary MRL, so setting it ends the wait. A reply whose id differs from
	 * the task item's MRL is only logged.
	 */
	public static class ResolvedItemReceiver extends BroadcastReceiver {

		private final VlcService service;

		public ResolvedItemReceiver(VlcService service) {
			this.service = service;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
	        final String uri = b.getString("id");
	        final String resolvedUrl = b.getString("url");
	        final String resolvedTitle = b.getString("title");
	        final String description = b.getString("description");

	        final String duration = b.getString("duration");

	        final String thumbImage = b.getString("thumbnail");
	        
	        final PlaybackResolveTask task = service.currentTask;
			if (task != null && task.resolvedItem != null && StringUtils.equals(uri, task.resolvedItem.getMrl())) {
				if (resolvedUrl != null) {
					task.resolvedItem.setTemporaryMrl(resolvedUrl);
				}
				if (resolvedTitle != null) {
					task.resolvedItem.setTitle(resolvedTitle);
				}
				if (description != null) {
					task.resolvedItem.setDescription(description);
				}
				// Art from the reply only fills an item with no image yet, and then sets all three
				// image fields to it.
				if (thumbImage != null && StringUtils.isEmpty(task.resolvedItem.getImageUrl())) {
					task.resolvedItem.setThumbnailHqUrl(thumbImage);
					task.resolvedItem.setThumbnailSqUrl(thumbImage);
					task.resolvedItem.setImageUrl(thumbImage);
				}
			} else {
				Log.w("BroadCastReceiver", "Missed broadcast uri " + uri);
			}
		}
			
	};
	        
	/**
	 * Checks every saved host for reachability and keeps foundHosts in step. While a reconnect is
	 * pending, a reachable host is connected with the engine picked by probing the status path; if
	 * no host answered, discovery starts instead.
	 */
	private final class HostProber implements Runnable {
		@Override
		public void run() {
			if (dbHelper.isOpen()) {
				 try {
					 for (final Host host : dbHelper.getHostDao().queryForAll()) {
						 log.debug("Probing host at " + host.getBaseUrl());
						 try {
							 if (discovery.getProber().isReachable(InetAddress.getByName(host.getHost()), host.getPort())) {
								 foundHosts.putIfAbsent(host.getId(), host);
								 if (reconnectPending) {
									 // Host probing is stopped before the connection is made.
									 stopHostProbing();
									 String defaultEngine = "Vlc";
									 if (statusChecker.probe(InetAddress.getByName(host.getHost()), host.getPort(), "/requests/status.xml") == null) {
										 defaultEngine = "Kodi";
									 }
									 startListening(host, defaultEngine);
								 }
							 } else {
								 foundHosts.remove(host.getId());
							 }
						 } catch (UnknownHostException e) {
							 log.warn("Ignored invalid host " + host, e);
						 }
					 }
					 if (foundHosts.isEmpty() && reconnectPending) {
						 startDiscovery();
					 }
				 } catch (SQLException e) {
					 log.warn("Failed to read known hosts", e);
				 } 
			}
		}
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopRequested = false;
		resetPendingState();
		// A null intent comes when the system restarts a sticky service, and is handled like an
		// unknown action: reconnect to the saved host.
		if (intent == null) {
			reconnectToLastHost();
		} else if (ServiceActions.discoAction.equals(intent.getAction())) {
			startDiscovery();
		} else if (ServiceActions.shutAction.equals(intent.getAction())){
			stopSelfGraceful();
		} else {
			reconnectToLastHost();
		}
		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}

	private void resetPendingState() {
	}

	private void stopSelfGraceful() {
		// Clears the notification at once and marks the stop; a bind or new start command within
		// the next 5000 ms clears the flag and so cancels it.
		log.debug("Stop self graceful.");
		lastTitle = "";
		notificationManager.cancel(1);
		stopRequested = true;
		/*
		 * Stop after 5 seconds unless a client has bound or a new start command arrived meanwhile.
		 */
		mainHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (stopRequested) {
					stopSelf();
				}
				
			}
		}, 5000);
	}

	private void reconnectToLastHost() {
		// Needs Wi-Fi and the auto-reconnect preference (default true), otherwise goes offline.
		// The saved host id defaults to -1 and the engine to "Vlc"; when no row matches,
		// queryForId yields null and startListening falls back to discovery, while a database
		// error goes to discovery directly.
		if (NetworkUtils.isWifiConnected(wifiManager) && prefs.getBoolean("autoReconnectOnConnectionLost", true)) {
			int currentHostId = prefs.getInt("host", -1);
			String engine = prefs.getString("engine", "Vlc");
			try {
				startListening(dbHelper.getHostDao().queryForId(currentHostId), engine);
			} catch (SQLException e) {
				startDiscovery();
			}
		} else {
			showOffline();
		}
	}

	private void showOffline() {
		// Tears down the connection, probing and current host, then, unless a stop is pending,
		// shows the offline notification and tells clients the connection was lost.
		log.debug("offline");
		notificationManager.cancel(1);
		stopConnection();
		stopHostProbing();
		clearCurrentHost();
		if (!stopRequested) {
			showNotification(R.drawable.icon_offline, getString(R.string.notify_offline), getString(R.string.notify_offline), "", "");
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Broadcasts.connectionLostAction));
		}
	}

	private void startDiscovery()  {
		// Runs only when no stop is pending, Wi-Fi is up and a local address exists; otherwise it
		// goes offline.
		if (!stopRequested
				&& NetworkUtils.isWifiConnected(wifiManager) && NetworkUtils.getLocalAddress(wifiManager) != null) {
			// A scan still running leaves the call without effect.
			if (resolveExecutor == null || resolveExecutor.isTerminated()) {
				stopConnection();
				clearCurrentHost();
				showNotification(
						R.drawable.icon_discovery, 
						getString(R.string.notify_discovering), 
						getString(R.string.notify_discovering), 
						"", 
						"");
				// Saved hosts are loaded and AutoConnectTask polls them alongside the scan, so
				// whichever path finds a host first connects.
				TaskRunner.executeWithRetry(mainHandler, new DiscoveryLoadTask(), 0);
				TaskRunner.executeWithRetry(mainHandler, new AutoConnectTask(), 0);
				// The local address is read again and captured for the scan thread.
				final InetAddress address = NetworkUtils.getLocalAddress(wifiManager);
				resolveExecutor = Executors.newSingleThreadExecutor();
				resolveExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						discovery.start(address, discoveryListener);						
					}
				});
				// shutdown lets the submitted scan finish but takes no more work, which is what
				// makes isTerminated report the scan's end.
				resolveExecutor.shutdown();
			}
		} else {
			showOffline();
		}
	}

	@Override
	public void onDestroy() {
		log.debug("Stop VlcService.");
		stopConnection();
		stopHostProbing();
		notificationManager.cancel(1);
		Intent kill = new Intent();
		// Stops a companion service in the same package by its fixed class name.
		kill.setClassName(getApplicationContext().getPackageName(), "org.renpy.android.PythonService");
		stopService(kill);
		// Undoes the registrations made in onCreate.
		unregisterReceiver(resolvedReceiver);
		unregisterReceiver(networkReceiver);
		getContentResolver().unregisterContentObserver(contentObserver);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		/* Trim the history in the background; the task releases the helper when done.
		 */
		try {
			new HistoryTrimTask().execute();
		} catch (RejectedExecutionException e) {
			// If the executor refuses the trim task, the helper reference from onCreate is
			// released here instead.
			OpenHelperManager.releaseHelper();
		}
		notificationManager.cancel(1);
	}

	private void stopConnection() {
		// Leaves currentHost and the notification alone; clearCurrentHost handles those. Each
		// executor is checked for null and shutdown first, so repeated calls do nothing extra.
		connected = false;

		if (resolveExecutor != null &&  !resolveExecutor.isShutdown()) {
			// shutdownNow interrupts a running discovery scan.
			resolveExecutor.shutdownNow();
			resolveExecutor = null;
		}
		discovery.stop();
		stopHostProbing();
		
		if (pollExecutor != null && !pollExecutor.isShutdown()) {
			pollExecutor.shutdownNow();
			pollExecutor = null;
		}

		if (player != null) {
			// The client is reset but kept, so getPlayer still returns it.
			player.reset();
		}
	}

	private void clearCurrentHost() {
		notificationManager.cancel(1);
		// Emptying lastTitle makes the next status tick post a notification again.
		lastTitle = "";
		currentHost = null;
	}

	/**
	 * Runs every 1000 ms on pollExecutor; fetches the remote playlist and rebuilds the snapshot
	 * only when the remote version changes, then triggers bookmark loading and a playlist
	 * broadcast.
	 */
	private final class PlaylistUpdater implements Runnable {

		/**
		 * Starts at 0, so the first fetch with any other version rebuilds.
		 */
		private long lastVersion;

		/**
		 * Matches each remote leaf to an existing item by playlist id, or by URI for the "Kodi"
		 * engine, then to a copy of a resolved item, else creates a new item. The leaf's id,
		 * current flag and a positive duration overwrite the match, and items without art get a
		 * host art URL.
		 */
		private Playlist2 buildPlaylist(com.eldenex.java.model.Playlist pl) {
			Playlist2 pl2 = new Playlist2();
			for (PlaylistItem i : pl.getItems()) {
				MultimediaItem item = playlist.getItemForLeaf(i);
				
				if ("Kodi".equals(getPlayer().getDescription())) {
					// For the "Kodi" engine the URI lookup replaces the id match.
					item = playlist.getItemsByMrl().get(i.getUri());
				}
				
				if (item == null) {
					item = resolvedItems.get(i.getUri());
					if (item == null) {
						item = MultimediaItem.newFromPlaylistLeaf(currentHost, i);
						if ("Kodi".equals(getPlayer().getDescription())) {
							// Keeping the URI as temporary MRL makes Playlist2.add index the item
							// under it, so the next rebuild can find it.
							item.setTemporaryMrl(i.getUri());
						}
					} else {
						/*
						 * Use a copy of the resolved item.
						 */
						item = MultimediaItem.newFromMultimediaItem(item);
					}
				}
				item.setPlaylistId(i.getId());
				item.setCurrent(i.isCurrent());
				if (i.getDuration() > 0) {
					item.setLength(i.getDuration());
				}
				if (StringUtils.isEmpty(item.getImageUrl())) {
					// For example, leaf id 7 on a host with base URL B gives B/art?item=7.
					item.setImageUrl(new StringBuilder(currentHost.getBaseUrl()).append(String.format("/art?item=%s", i.getId())).toString());
				}
				pl2.add(item);
				log.debug("Playlist: " + item.getPlaylistId() + " " + item.getTitle() + " " + item.getMrl() + " " + item.getImageUrl());
			}
			return pl2;
		}


		@Override
		public void run() {
			try {
				player.fetchPlaylist();
				log.debug("Playlist update: " + player.getPlaylist().getItems().size());
				// Comparing versions avoids a rebuild and broadcast on every tick.
				if (lastVersion != player.getPlaylist().getVersion()) {
					lastVersion = player.getPlaylist().getVersion();
					playlist = buildPlaylist(player.getPlaylist());
					mainHandler.post(bookmarkLoader);
					LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.playlistAction));
				}
			} catch (Exception e) {
				/* An exception would cancel the scheduled runnable, so catch everything. */
				log.info("Missed a playlist update. WE NEVER DIE!", e);
			}
		}
		
	}
	
	/**
	 * Posted to the handler whenever bookmarks need reloading; an AsyncTask instance runs only
	 * once, so each run creates a new one.
	 */
	private final class BookmarkLoadLauncher implements Runnable {

		@Override
		public void run() {
			TaskRunner.executeWithRetry(mainHandler, new BookmarkLoadTask(), 0);
		}
	}
	
	/**
	 * Fills in metadata for unresolved playlist items: MRLs that yield a video id are resolved
	 * together in one resolveVideoItems call, while other links the resolver accepts as playback
	 * URLs are searched by title one at a time. Each result is merged into the live item, which is
	 * marked resolved and stored in resolvedItems.
	 */
	private final class ResolveItemsTask extends AsyncTask<Void, Void, Void> {
		
		private final List<Object> resolvers = new ArrayList<Object>();
		
		private final YouTubeResolver titleResolver = new YouTubeResolver();
		
		public ResolveItemsTask() {
			resolvers.add(titleResolver);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			List<String> resolvable = new java.util.ArrayList<String>();
			for (MultimediaItem item : playlist.getItems()) {
				if (!item.isResolved()) {
					final String youtubeId = MultimediaItem.parseYoutubeId(item.getMrl());
					if (StringUtils.isNotEmpty(youtubeId)) {
						resolvable.add(youtubeId);
					} else if (titleResolver.isVideoPlaybackUrl(item.getMrl())) {
						/* Look the item up by its title. */
						if (!StringUtils.equals(item.getMrl(), item.getTitle())) {
							MultimediaItem resolved = titleResolver.searchVideo(item.getTitle());
							if (resolved != null) {
								log.debug("[Resolve by title] " + item + " => " + resolved);
								// Keeps the live item's playlist position, current flag and
								// favorite state; the database id is carried over only for
								// favorites.
								resolved.setCurrent(item.isCurrent());
								resolved.setPlaylistId(item.getPlaylistId());
								resolved.setFavorite(item.isFavorite());
								if (item.isFavorite()) {
									resolved.setId(item.getId());
								}
								MultimediaItem.copy(resolved, item);
								item.setResolved(true);
								resolvedItems.put(item.getMrl(), item);
							}
						}
					}
				}
			}
			if (!resolvable.isEmpty()) {
				Map<String, MultimediaItem> resolved = titleResolver.resolveVideoItems(resolvable);

				for (MultimediaItem source : resolved.values()) {
					// Batch results are matched back by MRL through the live map, so an item no
					// longer in the playlist is dropped.
					MultimediaItem existing = playlist.getItemsByMrl().get(source.getMrl());
				
					if (existing != null) {
					    log.debug("[Resolve] " + " / " + existing + " => " + source + " / " + source.getChannel());
						source.setCurrent(existing.isCurrent());
						source.setPlaylistId(existing.getPlaylistId());
						source.setFavorite(existing.isFavorite());
						if (existing.isFavorite()) {
							source.setId(existing.getId());
						}
						MultimediaItem.copy(source, existing);
					
						existing.setResolved(true);
						resolvedItems.put(existing.getMrl(), existing);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.playlistAction));
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.playlistAction));
			super.onPostExecute(result);
		}
	}
	
	/**
	 * For each playlist item it reapplies earlier resolved data, then looks up stored history and
	 * favorite rows for the item's MRL on the current host and merges the best one. On finish it
	 * broadcasts the playlist, starts a ResolveItemsTask and releases its database reference.
	 */
	private final class BookmarkLoadTask extends AsyncTask<Void, Void, Void> {
		
		private final List<Object> resolvers = new ArrayList<Object>();
		
		private DatabaseHelper db;
		
		public BookmarkLoadTask() {
			resolvers.add(new YouTubeResolver());
		}
		
		/**
		 * With matches, the last favorite wins, else the first row; the live item's playlist id,
		 * current flag, host, channel, temporary MRL, view count, resolved flag and positive
		 * length are written onto that row before the merge. Without a match the item loses its
		 * favorite flag and database id.
		 */
		private void applyBookmark(MultimediaItem item, List<MultimediaItem> bookmark) {
			if (bookmark != null && !bookmark.isEmpty()) {
				final MultimediaItem primary = bookmark.get(0);
				MultimediaItem resolved = primary;
				// Prefer the last favorite, otherwise keep the first entry.
				for (MultimediaItem i : bookmark) {
					if (i.isFavorite()) {
						resolved = i;
					}
				}
				resolved.setPlaylistId(item.getPlaylistId());
				resolved.setCurrent(item.isCurrent());
				resolved.setHost(item.getHost());
				resolved.setChannel(item.getChannel());
				resolved.setTemporaryMrl(item.getTemporaryMrl());
				resolved.setViewCount(item.getViewCount());
				resolved.setResolved(item.isResolved());
				if (org.apache.commons.lang3.ObjectUtils.defaultIfNull(item.getLength(), 0) > 0) {
					resolved.setLength(item.getLength());
				}
				log.debug("Resolved item: " + item + " => " + resolved);
				MultimediaItem.copy(resolved, item);
				// Empty art or art on a host art path is rebuilt for the current host and playlist
				// id.
				if (StringUtils.isEmpty(item.getImageUrl()) || StringUtils.contains(item.getImageUrl(), "/art")) {
					item.setImageUrl(new StringBuilder(currentHost.getBaseUrl()).append(String.format("/art?item=%s", item.getPlaylistId())).toString());
				}
				// Indexes the merged item under its MRL, which the merge may have changed.
				playlist.getItemsByMrl().put(item.getMrl(), item);
			} else {
				item.setFavorite(false);
				item.setId(null);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
		    /* Refresh the playlist items with data from history and favorites.
		     */
			db = OpenHelperManager.getHelper(VlcService.this, DatabaseHelper.class);
			for (MultimediaItem item : playlist.getItems()) {
				/* Take over data from an item that has been resolved before.
				 */
				final MultimediaItem resolved = resolvedItems.get(item.getMrl());
				if (resolved != null) {
					resolved.setPlaylistId(item.getPlaylistId());
					resolved.setCurrent(item.isCurrent());
					resolved.setHost(item.getHost());
					if (org.apache.commons.lang3.ObjectUtils.defaultIfNull(item.getLength(), 0) > 0) {
						resolved.setLength(item.getLength());
					}
					MultimediaItem.copy(resolved, item);
				}
				try {
					// A closed database or a lost host ends the loop; cancelling skips
					// onPostExecute, so the helper is released here.
					if (db.isOpen() && currentHost != null) {
						// Queries rows matching the item's MRL as either MRL or temporary MRL,
						// limited to history or favorite entries tied to no host or to the current
						// host; the grouping follows the builder's stack-based where clauses.
						applyBookmark(item, db.getMultimediaItemDao().queryBuilder().where()
							.eq(MultimediaItem.PropertyKeys.historyKey, true).or()
							.eq(MultimediaItem.PropertyKeys.favoriteKey, true).isNull(MultimediaItem.PropertyKeys.hostKey + "_id").or()
							.eq(MultimediaItem.PropertyKeys.hostKey + "_id", currentHost.getId())
							.eq("temporaryMrl", item.getMrl()).or()
							.eq(MultimediaItem.PropertyKeys.mrlKey, item.getMrl()).and(3).query());
					if (StringUtils.isNotEmpty(item.getTemporaryMrl())) {
						/* Also map the resolved mrl to this item.
						 */
						resolvedItems.put(item.getTemporaryMrl(), item);
					}
					} else {
						OpenHelperManager.releaseHelper();
						cancel(true);
						break;
					}
				} catch (SQLException e) {
					log.warn("Failed to read bookmark", e);
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.playlistAction));
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.playlistAction));
			// Resolution starts only after bookmarks are merged, so it sees favorites' database
			// ids.
			TaskRunner.executeWithRetry(mainHandler, new ResolveItemsTask(), 0);
			OpenHelperManager.releaseHelper();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs every 1300 ms: a status with a positive code refreshes the notification and sends a
	 * status broadcast, while a missing status counts as an idle tick; four idle ticks in a row,
	 * or one right after connecting, count as a lost connection.
	 */
	private final class StatusUpdater implements Runnable {
		
		private int lastStatusCode;

		private int idleTicks = 0;

		@Override
		public void run() {
			try {
				if (player.pollStatus() != null) {
					// Returning here also skips the broadcast and leaves connectionCheckPending
					// set.
					if (player.getStatus().getStatusCode() <= 0) {
						/* Skip until a status code has been received.
						 */
						return;
					} else {
						idleTicks = 0;
						if (!stopRequested) {
							String title = playlist.getCurrent().getTitle();
							// The length in seconds becomes milliseconds for the period; a missing
							// length prints as zero.
							String subTitle = durationFormatter.print(new org.joda.time.Period(org.apache.commons.lang3.ObjectUtils.defaultIfNull(playlist.getCurrent().getLength(), 0) * 1000L));
							if (player.getStatus().isStopped()) {
							    title = getString(R.string.notify_stopped);
							    subTitle = "";
							} else if (!MultimediaItem.isYoutubeMrl(playlist.getCurrent().getMrl()) && !MultimediaItem.isObfuscatedYoutubeUrl(playlist.getCurrent().getMrl()) && !MultimediaItem.isObfuscatedYoutubeUrl(player.getStatus().getTitle()) && !StringUtils.isEmpty(player.getStatus().getTitle())) {
									playlist.getCurrent().setTitle(player.getStatus().getTitle());
									title = player.getStatus().getTitle();
							}
							// && binds tighter than ||: the notification is re-posted when the
							// status code changed, or when a non-empty title differs from the last
							// one.
							if (lastStatusCode != player.getStatus().getStatusCode() || !StringUtils.equals(lastTitle, title) && StringUtils.isNotEmpty(title)) {
								// Any status code other than 200 gets the locked icon.
								int icon = (player.getStatus().getStatusCode() != HttpURLConnection.HTTP_OK) ? R.drawable.icon_locked : R.drawable.icon;
								showNotification(icon, title, title, subTitle, "");
							}
							lastStatusCode = player.getStatus().getStatusCode();
							lastTitle = title;
						}
					}
					log.debug("Status update: " + lastTitle);
					LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.statusAction));
				} else {
					idleTicks++;
					// With polls every 1300 ms, four idle ticks mean about 5.2 seconds without a
					// reply.
					if (connectionCheckPending || idleTicks >= 4) {
						if (prefs.getBoolean("autoReconnectOnConnectionLost", true)) {
							// Marks the reconnect so HostProber connects to the first saved host
							// that answers.
							reconnectPending = true;
							startDiscovery();
						} else {
							showOffline();
						}
						LocalBroadcastManager.getInstance(VlcService.this).sendBroadcast(new Intent(Broadcasts.connectionLostAction));
					}
				}
			} catch (Exception e) {
				/* An exception would cancel the scheduled runnable, so catch everything. */
				log.info("Missed a status update. WE NEVER DIE!", e);
			}
			// Cleared after each tick that does not return early, so only the first tick after
			// startListening takes the quick lost-connection path.
			connectionCheckPending = false;
		}
		
	}

	/**
	 * Loops every 1500 ms over saved hosts until a connection exists or a stop is requested,
	 * connecting to a reachable host with the engine found by probing the status path. The helper
	 * taken at construction is released when the loop ends or fails.
	 */
	private final class AutoConnectTask extends AsyncTask<Void, Void, Void> {

		private HttpProber statusChecker = new HttpProber(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED);

        private final DatabaseHelper dbHelper = OpenHelperManager.getHelper(VlcService.this, DatabaseHelper.class);

		@Override
		protected Void doInBackground(Void... params) {
			 try {
				 if (dbHelper.isOpen()) {
					 while (!connected && !stopRequested) {
						 for (final Host host : dbHelper.getHostDao().queryForAll()) {
							 log.debug("Probing host" + host);
							 // connected is checked again because another path, such as
							 // DiscoveryListener, may have connected meanwhile.
							 if (statusChecker.isReachable(InetAddress.getByName(host.getHost()), host.getPort()) && !connected) {
								 log.debug("Autoconnect to saved host: " + host);
								 String defaultEngine = "Vlc";
								 if (statusChecker.probe(InetAddress.getByName(host.getHost()), host.getPort(), "/requests/status.xml") == null) {
									 defaultEngine = "Kodi";
								 }
								 startListening(host, defaultEngine);
							}}
						 Thread.sleep(1500);
					 }
				 }
			 } catch (SQLException e) {
				 log.warn("Failed to map host: ", e);
			 } catch (Exception e) {
				 log.warn("Unexcpected error checking saved hosts", e);
			 }
			 OpenHelperManager.releaseHelper();
			 return null;
		}
		
	}

	/**
	 * Only port-level events act: a found address and port is matched against saved hosts, stored
	 * if new with the advertised name and the default password preference, and then connected.
	 */
	private final class DiscoveryListener implements HostDiscovery.Callback {
		
		@Override
		public void hostAdded(HostInfo host) {

		}

		@Override
		public void hostRemoved(HostInfo host) {

		}

		@Override
		public void hostAddedOnPort(HostInfo host, int port) {
			Host candidate = new Host();
			candidate.setHost(host.getAddress().getHostAddress());
			candidate.setPort(port);
			// Fields left null are ignored by queryForMatchingArgs, so clearing the password keeps
			// it out of the match.
			candidate.setPassword(null);
			try {
				if (dbHelper.isOpen()) {
					List<Host> existingHosts = dbHelper.getHostDao().queryForMatchingArgs(candidate);
					if (!existingHosts.isEmpty()) {
						// use the first matching host
						candidate = existingHosts.get(0);
					} else {
						// default settings
						candidate.setName(host.getName());
						candidate.setPassword(prefs.getString("vlc.default.pwd", ""));
					}

					// persist candidate
					candidate = dbHelper.getHostDao().createIfNotExists(candidate);
					// Lets observers of the host list refresh.
					getContentResolver().notifyChange(Host.CONTENT_URI, null);
					
					String defaultEngine;
					try {
						if (statusChecker.probe(InetAddress.getByName(candidate.getHost()), candidate.getPort(), "/requests/status.xml") == null) {
							defaultEngine = "Kodi";
						} else {
							defaultEngine = "Vlc";
						}
					} catch (Exception e) {
						// Any probe failure falls back to "Vlc".
						log.warn("Failed to test Kodi", e);
						defaultEngine = "Vlc";
					}
					startListening(candidate, defaultEngine);

				}
			} catch (SQLException e) {
				log.warn("Failed to save the found host", e);
			}
		}

		@Override
		public void hostRemovedOnPort(HostInfo host, int port) {
		}
	}
	
	private void startListening(Host host, String defaultEngine) {
		// A null host means there is nothing saved to connect to, so discovery starts instead.
		if (host != null) {
			log.debug("Start listening. " + host.getName() + " / " + host.getHost());
			// Set before stopConnection, which leaves currentHost intact.
			currentHost = host;
			stopConnection();
			// Host id and engine are read back by reconnectToLastHost after restarts or network
			// changes.
			prefs.edit().putInt("host", host.getId()).commit();
			prefs.edit().putString("engine", defaultEngine).commit();
			if (StringUtils.equals(defaultEngine, "Kodi")) {
			    player = new JsonRpcClient(host.getHost(), host.getPort(), host.getUser(), host.getPassword());
			} else {
				player = new VlcRemote(host.getHost(), host.getPort(), host.getPassword());
			}
			player.setName(host.getName());
			// Makes the first status tick without a reply count as a lost connection.
			connectionCheckPending = true;
			pollExecutor = Executors.newSingleThreadScheduledExecutor();
			// Retry scheduling if the executor rejects it.
			for (int i = 0; i < 100; i++) {
				try {
					pollExecutor.scheduleAtFixedRate(playlistUpdater, i * 10, 1000, TimeUnit.MILLISECONDS);
					break;
				} catch (RejectedExecutionException e) {
					log.info("Rejected execution. Retry", e);
				}
			}
			for (int i = 0; i < 100; i++) {
				try {
					// Status polls every 1300 ms, apart from the playlist's 1000 ms.
					pollExecutor.scheduleAtFixedRate(statusUpdater,i * 10, 1300, TimeUnit.MILLISECONDS);
					break;
				} catch (RejectedExecutionException e) {
					log.info("Rejected execution. Retry", e);
				}
			}
			// connected turns true only after both pollers are scheduled.
			connected = true;
		} else {
			startDiscovery();
		}
	}
	public void stopHostProbing() {
		// Stops the probing scheduler if one runs; otherwise only logs.
		if (probeExecutor != null && !probeExecutor.isShutdown()) {
			probeExecutor.shutdownNow();
			probeExecutor = null;
		}
		log.debug("Stop host probing");
	}

	/**
	 * Plays the link on the connected player, or hands it to an external app when not connected.
	 */
	private class PlayTask extends PlaybackResolveTask {
		protected void startPlayback(String mrl) {
			if (!isConnected()) {
				openExternal(mrl);
			} else {
				player.play(mrl);
			}
		}
		
	}
	
	/**
	 * Adds the link to the remote playlist, or opens it externally when not connected.
	 */
	private class EnqueueTask extends PlaybackResolveTask {

		protected void startPlayback(String mrl) {
			if (!isConnected()) {
				openExternal(mrl);
			} else {
				player.enqueue(mrl);
			}
			
		}
	}
	
	/**
	 * Resolves a web link when needed, starts playback through the subclass, records history, then
	 * on finish runs the next chained task with its pending item. Tasks form a singly linked chain
	 * through next, and currentTask points at the running head.
	 */
	private abstract class PlaybackResolveTask extends AsyncTask<MultimediaItem, Void, MultimediaItem> {
		
		private PlaybackResolveTask next;

		private DatabaseHelper db;

		private MultimediaItem resolvedItem;
		
		/**
		 * Item for the next task, held here because an AsyncTask gets its parameters only at
		 * execute time.
		 */
		private MultimediaItem pendingItem;

		protected abstract void startPlayback(String mrl);
		
		public MultimediaItem getResolvedItem() {
			return resolvedItem;
		}

		/**
		 * Broadcasts a resolve request, then waits up to 300 naps of 100 ms, about 30 seconds, for
		 * ResolvedItemReceiver to set resolvedItem's temporary MRL. Returns that link, or null on
		 * timeout or error; it runs on the background thread.
		 */
		protected String resolveLink(MultimediaItem item) {	
			try  {
				Intent toResolve = new Intent(resolveAction);
				toResolve.setPackage(getPackageName());
				toResolve.putExtra("url", item.getMrl());
				// The quality preference is stored as text; a non-numeric value becomes 0.
				toResolve.putExtra("quality", org.apache.commons.lang3.math.NumberUtils.toInt(prefs.getString(getString(R.string.pref_video_quality), "0"), 0));
				toResolve.putExtra("raspcodec", prefs.getBoolean(getString(R.string.pref_raspcodec), false));
				// Audio only is requested whenever no player is connected.
				toResolve.putExtra("audioonly", !isConnected());
				sendBroadcast(toResolve);
				try {
					int i = 0;
					Log.d("VlcService", "napping...");
					while (i++ < 300 && StringUtils.isBlank(resolvedItem.getTemporaryMrl())) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					Log.e("VlcService", e.getMessage(), e);
				}
				if (StringUtils.isNotBlank(resolvedItem.getTemporaryMrl())) {
					Log.d("VlcService", "We got a super url and are super happy: " + resolvedItem);
					return resolvedItem.getTemporaryMrl();
				}
			} catch (Exception e) {
				Log.w("VlcService", "Failed to resolve " + item.getMrl(), e);
			}
			return null;
		}


		public void openExternal(String link) {
			// Opens the link as audio in a fixed target package, in a new task since a service has
			// no activity task; nothing happens if no activity takes the intent.
			Uri uri = Uri.parse(link);
			Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW); 
			openIntent.setPackage("org.videolan.vlc");
			openIntent.setDataAndType(uri, "audio/*");
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (getResolvedItem() != null) {
				openIntent.putExtra("title", getResolvedItem().getTitle());
			}
			// Verify it resolves
			if (openIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(openIntent);
			}
		}

		protected String resolveMrl(MultimediaItem item) {
			String link;
			try {
				// Clearing the temporary MRL first makes resolveLink wait for a fresh reply; the
				// original MRL is returned when resolving fails.
				item.setTemporaryMrl(null);
				link = resolveLink(item);
				if (StringUtils.isNotEmpty(link)) {
					return link;
				}
			} catch (Exception e) {
				Log.w("VlcService", "Failed to resolve " + item.getMrl(), e);
			}
			return item.getMrl();
		}
		
		public void setNext(PlaybackResolveTask task) {
			this.next = task;
		}

		/**
		 * Finds the last task of the chain and appends the given task there.
		 *
		 * @param next task to run next
		 * @param pending item for that task
		 */
		public void appendTask(PlaybackResolveTask next, MultimediaItem pending) {
			PlaybackResolveTask last = this;
			while (last.getNext() != null) {
				last = last.getNext();
			}
			last.setNext(next);
			// The pending item is stored on the former tail, whose onPostExecute passes it to the
			// new task.
			last.setPendingItem(pending);
		}
		
		public void setPendingItem(MultimediaItem itemToPlay) {
			this.pendingItem = itemToPlay;			
		}

		public PlaybackResolveTask getNext() {
			return next;
		}
		
		@Override
		protected MultimediaItem doInBackground(MultimediaItem... params) {
			db = OpenHelperManager.getHelper(VlcService.this, DatabaseHelper.class);
			final MultimediaItem toPlay = params[0];
			// resolvedItem is the caller's item itself, so ResolvedItemReceiver writes straight
			// into it.
			resolvedItem = toPlay;
			String playMrl = toPlay.getMrl();
			log.debug("Resolving playback link for " + toPlay.getTitle());
			if (MultimediaItem.isWebMrl(toPlay.getMrl())) {
				// Web links are resolved (preference default true) unless the "Kodi" engine is
				// connected; that engine gets a plugin URL built from the parsed video id for
				// recognised links and the raw MRL otherwise.
				if (!isConnected() || !"Kodi".equals(getPlayer().getDescription())) {
					if (prefs.getBoolean(getString(R.string.pref_resolve_mrl), true)) {
						playMrl = resolveMrl(toPlay);
					}
				} else {
					if (MultimediaItem.isYoutubeMrl(toPlay.getMrl())) {
						playMrl = "plugin://plugin.video.youtube/?action=play_video&videoid=" + MultimediaItem.parseYoutubeId(toPlay.getMrl()); 
					}
				}
				// The played link stays on the item and both links map to it, so PlaylistUpdater
				// can match the remote entry by either.
				toPlay.setTemporaryMrl(playMrl);
				resolvedItems.put(toPlay.getMrl(), toPlay);
				resolvedItems.put(playMrl, toPlay);
			}
			startPlayback(playMrl);
			if (prefs.getBoolean(getString(R.string.pref_track_history), true)) {
				try {
					// Rows with the same MRL decide whether an existing history or favorite entry
					// is updated instead of a new one created.
					List<MultimediaItem> recentlyPlayed = db.getMultimediaItemDao().queryBuilder().where().eq(MultimediaItem.PropertyKeys.mrlKey, toPlay.getMrl()).query();
					/*
					 * Pick the stored entry to update, or a copy of the played item if none exists.
					 */
					MultimediaItem recentItem = MultimediaItem.newFromMultimediaItem(toPlay);
					if (!recentlyPlayed.isEmpty()) {
						if (recentlyPlayed.get(0).isHistory()) {
							/* Reuse an existing history entry. */
							recentItem = recentlyPlayed.get(0);
						}
						// A favorite takes precedence; the last one found wins.
						for (MultimediaItem i : recentlyPlayed) {
							if (i.isFavorite()) {
								recentItem = i;
							}
						}
					}
					if (recentItem.isFavorite()) {
						/* Favorites are not stored as history entries. */
						recentItem.setHistory(false);
					} else {
						recentItem.setHistory(true);
					}
					
					if (StringUtils.contains(recentItem.getImageUrl(), "/art")) {
						recentItem.setImageUrl("");
					}
					// Creation time drives the 90-day cutoff in HistoryTrimTask.
					recentItem.setCreated(System.currentTimeMillis());
					recentItem.setTemporaryMrl(playMrl);
					if (db.isOpen()) {
						db.getMultimediaItemDao().createOrUpdate(recentItem);
					} else {
						OpenHelperManager.releaseHelper();
						// Cancelling skips onPostExecute, so the helper is released here.
						cancel(true);
						return toPlay;
					}
				} catch (SQLException e) {
					log.warn("Failed to load bookmarks: ", e);
				} 
			}
			log.debug("Play/enqueue: " + toPlay.getTitle() + " " + toPlay.getMrl());
			OpenHelperManager.releaseHelper();
			return toPlay;
		}
		
		@Override
		protected void onPostExecute(MultimediaItem result) {
			// currentTask moves on even when next is null, so play and enqueue then start a new
			// chain.
			currentTask = next;
			if (next != null) {
				TaskRunner.executeWithRetry(mainHandler, next, pendingItem, 0);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Always uses notification id 1, so each call replaces the previous one and the cancel(1)
	 * calls remove it. Ticker and title are cut to 90 characters and the text to 180; tapping
	 * opens MainActivity.
	 */
	private void showNotification(int iconId, String text, String title, String bigTitle, String summary) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		if (StringUtils.isNotEmpty(text)) {
			builder.setTicker(StringUtils.abbreviate(text, 90));
		}
		builder.setNumber(0);
		builder.setContentTitle(StringUtils.abbreviate(title, 90));
		builder.setContentText(StringUtils.abbreviate(bigTitle, 180));
		builder.setOngoing(true);
		builder.setContentInfo(summary);
		builder.setSmallIcon(iconId);
		builder.setLargeIcon(null);

		Intent notificationIntent = new Intent(this, MainActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		builder.setContentIntent(contentIntent);
		notificationManager.notify(1, builder.getNotification());
	}

	/**
	 * Registers every saved host with discovery under its name; hosts whose address cannot be
	 * looked up are skipped.
	 */
	private final class DiscoveryLoadTask  extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (dbHelper.isOpen()) {
					for (Host saved : dbHelper.getHostDao().queryForAll()) {
						try {
							discovery.addIfAbsent(saved.getName(), 
								new HostInfo(saved.getName(), InetAddress.getByName(saved.getHost())));
						} catch (UnknownHostException e) {
							log.error("Failed to add saved host as workstation to discovery delegate");
						}
					}
				}
			} catch (SQLException e) {
				log.error("Failed to add saved host as workstation to discovery delegate");
			}
			return null;
		}
	}

	private final class HistoryTrimTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (dbHelper.isOpen()) {
					DeleteBuilder<MultimediaItem, Integer> deleteBuilder = dbHelper.getMultimediaItemDao().deleteBuilder();
					// Delete history entries created more than 90 days ago
					deleteBuilder.where().le(MultimediaItem.PropertyKeys.createdKey, System.currentTimeMillis() - (90l * 24l * 60l * 60l * 1000l)).and().eq(MultimediaItem.PropertyKeys.historyKey, true);
					deleteBuilder.delete();
				}
			} catch (SQLException e) {
				log.warn("Failed to trim history", e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Releases the helper taken in onCreate once the trim is done.
			OpenHelperManager.releaseHelper();
			super.onPostExecute(result);
		}
	}

	/**
	 * Pauses playback when a call is answered, and also while ringing with a second preference,
	 * then resumes when the line goes idle, but only if this listener did the pausing.
	 */
	private final class PhoneCallListener extends PhoneStateListener {

		/**
		 * Lets idle resume only what a call paused, not playback the user stopped.
		 */
		boolean pausedByCall;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// The "pauseOnIncomingCallRinging" preference (default true) gates all call handling;
			// without a player there is nothing to pause.
			if (prefs.getBoolean("pauseOnIncomingCallRinging", true) && player != null) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					pauseIfRinging();
				}
				if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					pauseForCall();
				}
				if (state == TelephonyManager.CALL_STATE_IDLE ) {
					resumeAfterCall();
				}
			}
		}

		private void resumeAfterCall() {
			if (pausedByCall) {
				player.resume();
				pausedByCall = false;
			}
		}

		private void pauseForCall() {
			if (player.getStatus() != null && player.getStatus().isPlaying()) {
				player.pause();
				pausedByCall = true;;
			}
		}

		private void pauseIfRinging() {
			// The ringing pause needs its own preference, which defaults to false.
			if (prefs.getBoolean(getString(R.string.pref_pause_on_incoming_call_ringing), false)) {
				if (player.getStatus() != null && player.getStatus().isPlaying()) {
					player.pause();
					pausedByCall = true;;
				}
			}
		}
	}

	/**
	 * Supplicant loss, or an active network that is missing or not Wi-Fi, takes the service
	 * offline; an active Wi-Fi network triggers a reconnect to the saved host.
	 */
	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				if (!intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED,
						false )) {
					onDisconnected();
				}
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
					onDisconnected();
				} else {
					onConnected();
				}
			}
		}

		private void onConnected() {
			reconnectToLastHost();
		}

		private void onDisconnected() {
			showOffline();
		}
	}
}
