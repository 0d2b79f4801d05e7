/*
 * Hosts the app's fragments and gives them access to VlcService. It starts the service so that it
 * keeps running, binds it between onStart and onStop, and clears the reference on unbind.
 * vlcService is therefore null while the activity is stopped or not yet connected. The accessors
 * for the player, playlist, host, play and enqueue all allow for this, falling back to a
 * DummyScanner, an empty playlist, null or false. A headless RetainedFragment is added once, a
 * static bitmap cache serves every screen, and the host editor is shown only while the activity is
 * resumed.
 */
package com.eldenex.android.tvlced.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import com.eldenex.android.commons.view.BannerPolicy;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.headless.RetainedFragment;
import com.eldenex.android.tvlced.app.domain.Host;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;
import com.eldenex.android.tvlced.app.fragment.EditHostFragment;
import com.eldenex.android.tvlced.app.fragment.NowPlayingFragment;
import com.eldenex.android.tvlced.app.fragment.ServerOverviewFragment2;
import com.eldenex.android.tvlced.app.service.EldenexNewsService;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.scan.DummyScanner;
import com.eldenex.java.scan.Scanner;

/**
 * The main screen. It starts and binds VlcService and keeps it for its screens: the now-playing
 * screen fills R.id.nowPlaying, the others are added into R.id.rightColumn, which overlays it.
 */
public class MainActivity extends FragmentActivity implements VlcServiceHolder {

	private static final String RETAINED_TAG = "retained";

	private static final String HOST_EDITOR_TAG = "hosteditdialog";

	/**
	 * One cache for the images of all screens, a quarter of the memory the app may use.
	 */
	private static final LruCache<String, Bitmap> BITMAP_CACHE = new LruCache<String, Bitmap>( (int) ( Runtime.getRuntime().maxMemory() / 4 ) ) {

		@Override
		protected int sizeOf( final String key, final Bitmap bitmap ) {
			return bitmap.getByteCount();
		}
	};

	/**
	 * The intent of the last onNewIntent; the now-playing screen reads and clears it.
	 */
	public Intent newIntent;

	private VlcService vlcService;

	private final BannerPolicy bannerPolicy = new BannerPolicy();

	private final DummyScanner dummyClient = new DummyScanner();

	private final VlcService.Playlist2 emptyPlaylist = new VlcService.Playlist2();

	/**
	 * Set in onPostResume rather than onResume, at a point where fragment transactions can be
	 * committed without state loss; cleared in onPause.
	 */
	private boolean resumed;

	private boolean hostEditorPending;

	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected( final ComponentName name, final IBinder binder ) {
			// A binder of any other type leaves the service unset, as if it were not connected.
			vlcService = binder instanceof VlcService.LocalBinder ? ( (VlcService.LocalBinder) binder ).getService() : null;
		}

		@Override
		public void onServiceDisconnected( final ComponentName name ) {
			vlcService = null;
		}
	};

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		// After a configuration change the fragment manager restores the retained fragment, so it
		// is added only when missing.
		if ( getSupportFragmentManager().findFragmentByTag( RETAINED_TAG ) == null ) {
			getSupportFragmentManager().beginTransaction().add( new RetainedFragment(), RETAINED_TAG ).commit();
		}
		// On recreation the now-playing fragment is restored from the saved state; adding it again
		// would stack a second copy.
		if ( savedInstanceState == null ) {
			getSupportFragmentManager().beginTransaction().add( R.id.nowPlaying, new NowPlayingFragment(), "nowplaying" ).commit();
		}
		// The services are started as well as bound, so they keep running when onStop unbinds.
		startService( new Intent( this, VlcService.class ) );
		startService( new Intent( this, EldenexNewsService.class ) );
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService( new Intent( this, VlcService.class ), connection, BIND_AUTO_CREATE );
	}

	@Override
	protected void onStop() {
		unbindService( connection );
		// onServiceDisconnected is not called for an unbind, so the reference is cleared here.
		vlcService = null;
		super.onStop();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		resumed = true;
		if ( hostEditorPending ) {
			scheduleHostEditor();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onNewIntent( final Intent intent ) {
		super.onNewIntent( intent );
		// Kept for the now-playing screen, since onNewIntent does not change what getIntent
		// returns.
		newIntent = intent;
	}

	@Override
	public VlcService getVlcService() {
		return vlcService;
	}

	/**
	 * The connected player, or a DummyScanner while there is none; never null.
	 */
	public Scanner getVlcClient() {
		// A bound service that is not connected to a player counts as having none.
		final Scanner player = vlcService != null && vlcService.isConnected() ? vlcService.getPlayer() : null;
		return player != null ? player : dummyClient;
	}

	/**
	 * The service's playlist, or an empty one; never null.
	 */
	public VlcService.Playlist2 getPlaylist() {
		return vlcService != null ? vlcService.getPlaylist() : emptyPlaylist;
	}

	public Host getCurrentHost() {
		return vlcService != null ? vlcService.getCurrentHost() : null;
	}

	/**
	 * Plays the item; false when no service is bound to take it.
	 */
	public boolean playItem( final MultimediaItem item ) {
		if ( vlcService == null ) {
			return false;
		}
		vlcService.play( item );
		return true;
	}

	/**
	 * Adds the item to the playlist; false when no service is bound to take it.
	 */
	public boolean enqueueItem( final MultimediaItem item ) {
		if ( vlcService == null ) {
			return false;
		}
		vlcService.enqueue( item );
		return true;
	}

	/**
	 * The ad service's banner policy (a stand-in: ads are not rebuilt).
	 */
	public BannerPolicy bindVlcService() {
		return bannerPolicy;
	}

	/**
	 * Shows the ad service's interstitial; a no-op here, as ads are not rebuilt.
	 */
	public void refreshPlayer() {
	}

	/**
	 * Opens the server overview over the current screen; back closes it.
	 */
	public void showServerOverview() {
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations( R.anim.push_up_in, android.R.anim.fade_out )
				.addToBackStack( null )
				.add( R.id.rightColumn, new ServerOverviewFragment2(), "serveroverview" )
				.commit();
	}

	/**
	 * Opens the host editor for the current host (the player refused a request): at once when the
	 * activity is resumed, else when it next resumes.
	 */
	public void scheduleHostEditor() {
		// Showing a dialog while not resumed could fail after the state has been saved, so the
		// request waits for onPostResume.
		hostEditorPending = !resumed;
		// When resumed but no host is set, or the editor is already showing, the request is
		// dropped, because pending was just cleared.
		if ( resumed && getCurrentHost() != null && getSupportFragmentManager().findFragmentByTag( HOST_EDITOR_TAG ) == null ) {
			EditHostFragment.newInstance( getCurrentHost() ).show( getSupportFragmentManager(), HOST_EDITOR_TAG );
		}
	}

	/**
	 * Types the text on the player. Only Kodi takes text: its sendKey sends Input.SendText.
	 */
	public void sendText( final String text ) {
		// Any other client, including the DummyScanner, gets no text.
		if ( "Kodi".equals( getVlcClient().getDescription() ) ) {
			getVlcClient().sendKey( text );
		}
	}

	/**
	 * All five getters return the same cache, so an image stored by one screen is found by the
	 * others under its url.
	 */
	public static LruCache<String, Bitmap> getBitmapCache() {
		return BITMAP_CACHE;
	}

	public static LruCache<String, Bitmap> getStaticBitmapCache() {
		return BITMAP_CACHE;
	}

	public static LruCache<String, Bitmap> getThumbnailCache() {
		return BITMAP_CACHE;
	}

	public static LruCache<String, Bitmap> getImageCache() {
		return BITMAP_CACHE;
	}

	public static LruCache<String, Bitmap> getImageStore() {
		return BITMAP_CACHE;
	}
}
