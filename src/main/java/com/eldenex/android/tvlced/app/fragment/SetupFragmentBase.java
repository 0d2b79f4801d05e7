/*
 * Shows the setup screen while SetupService runs and follows its progress through the shared
 * preference key "setup.progress.marker". onActivityCreated resets that key to 0 and registers a
 * listener, and onResume starts the service. Each change to the key moves the progress bar. When
 * it reaches 75, the bar's maximum, the listener either goes straight on to MainActivity or shows
 * the hidden buttons. onDestroy unregisters the listener and releases the database helper.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.eldenex.android.commons.ExternalLinks;
import com.eldenex.android.commons.view.TouchMarkerListener;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.TVlcApplication;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.ormlite.DatabaseHelper;
import com.eldenex.android.tvlced.app.service.SetupService;

import org.slf4j.Logger;

public abstract class SetupFragmentBase extends android.support.v4.app.Fragment {
	final static Logger logger= org.slf4j.LoggerFactory.getLogger(SetupFragment.class);
	
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly, and a listener
	 * with no other reference could be collected.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SetupProgressListener();
	private SharedPreferences preferences;
	private ProgressBar progressBar;
	private ImageView logo;
	private TextView statusText;
	private Button quickSetupButton;
	private ImageButton faqButton;
	private ImageButton aboutButton;
	private Button continueButton;
	private LinearLayout uninstallLayout;
	private Button proButton;
	private Button uninstallButton;
	private DatabaseHelper databaseHelper;
	public SetupFragmentBase() {
		super();
	}
	
	private final class SetupProgressListener
	implements SharedPreferences.OnSharedPreferenceChangeListener{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// StringUtils.equals accepts a null key, and only the progress key is handled.
			if(org.apache.commons.lang3.StringUtils.equals(key, "setup.progress.marker")){
				// The value is read on the thread that reported the change and then applied to the
				// views on the UI thread.
				final int progress= sharedPreferences.getInt(key, 0);
				if(isAdded() && getActivity() != null){
					getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								// Any value below 75 shows the bar at that value. The value 75
								// hides it and fills it to its maximum.
								progressBar.setVisibility(progress == 75 ? View.GONE : View.VISIBLE);
								progressBar.setProgress(progress);
								if(progress == 75){
									progressBar.setProgress(progressBar.getMax());
									final ResolveInfo info = ExternalLinks.findPlayerInfo(getActivity());
									final int prefStartups= preferences.getInt(getString(R.string.pref_startups), -1);
									
										// The "autostart" extra defaults to true, so an intent
										// without it clicks Continue at once and the extra buttons
										// stay hidden. Only an explicit false reveals them.
										if(getActivity() != null
												&& getActivity().getIntent() != null
													&& getActivity().getIntent().getBooleanExtra("autostart", true))
											continueButton.performClick();
										else{
											faqButton.setVisibility(View.VISIBLE);
											aboutButton.setVisibility(View.VISIBLE);
											continueButton.setVisibility(View.VISIBLE);
											quickSetupButton.setVisibility(View.VISIBLE);
											// The uninstall offer appears only when the full
											// version is not promoted and findPlayerInfo found an
											// app. The button shows that app's label and asks the
											// system to delete its package.
											if(getActivity() != null
													&& !getActivity().getResources()
														.getBoolean(R.bool.promoteFullVersion)
													&& info != null
															){
												uninstallButton.setText(info.loadLabel(getActivity().getPackageManager()));
												uninstallButton.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														final Uri packageUri = Uri.parse("package:"+info.activityInfo.packageName);
				 							 		   final Intent uninstallIntent =
				 							 		     new Intent(Intent.ACTION_DELETE, packageUri);
				 							 		   startActivity(uninstallIntent);
												}
												});
												uninstallLayout.setVisibility(View.VISIBLE);
											}
									}
								}
							}
						}
					);
				}
			}
		}
	};
	
	/**
	 * Returns an OnClickListener that spawns a new MainActivity, 
	 * intended for buttons 
	 * @return OnClickListener that will clear any running instance and start a new MainActivity
	 */
	protected View.OnClickListener createMainActivityListener(){
		// CLEAR_TOP brings a running MainActivity to the top and closes the activities above it.
		// The current activity is finished as well, so Back does not return to setup.
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity() != null){
					final Intent mainIntent= new Intent(getActivity(), MainActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					getActivity().finish();
				}
			}
		};
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		logger.debug("start setup task");
		preferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
		// The key is reset to 0 before the listener is registered. A later write of 75 is then a
		// real change, which notifies the listener, even if an earlier run left 75 stored.
		preferences.edit().putInt("setup.progress.marker", 0).commit();
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View localView= inflater.inflate(R.layout.fragment_setup, null);
	    
		statusText= (TextView) localView.findViewById(R.id.textView1);
	    progressBar = ((ProgressBar)localView.findViewById(R.id.progLoad));
	    // The maximum equals the completion value of 75, so the marker can be used directly as the
	    // bar position.
	    progressBar.setMax(75);
	    logo= (ImageView) localView.findViewById(R.id.imageView1);
	    final TouchMarkerListener touchMarkerListener = new TouchMarkerListener();
	    
	    faqButton= (ImageButton) localView.findViewById(android.R.id.button1 );
	    // The FAQ and about buttons stay invisible but keep their space until setup completes.
	    faqButton.setVisibility(View.INVISIBLE);
	    faqButton.setOnTouchListener(touchMarkerListener);
	    faqButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(getActivity() != null)
			    	ExternalLinks.openUrl(getActivity(), "http://m.vendor.example/blog/2013/07/22/tvlc-frequently-asked-questions/");
		    }
		});
	    aboutButton = (ImageButton)localView.findViewById(android.R.id.button3);
	    aboutButton.setOnTouchListener(touchMarkerListener);
	    aboutButton.setVisibility(View.INVISIBLE);
	    aboutButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(getActivity() != null)
		    		AboutDialogFragment.newInstance().show(getFragmentManager(), null);
		    }
		});
	    continueButton = (Button) localView.findViewById(android.R.id.button2);
	    continueButton.setVisibility(View.GONE);
	    // The button is also clicked from code while it is still gone, and performClick runs its
	    // listener whatever its visibility.
	    continueButton.setOnClickListener(createMainActivityListener());
	    quickSetupButton = (Button) localView.findViewById(R.id.quickSetupHowTo);
	    quickSetupButton.setVisibility(View.GONE);
	    quickSetupButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    		ExternalLinks.openUrl(getActivity(), "http://vendor.example/Android/2013/08/27/tvlc-quick-setup-instructions/");
		    }
		});
	    proButton= (Button) localView.findViewById(R.id.buttonPro);
	    proButton.setVisibility(View.GONE);
	    proButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	ExternalLinks.openUrl(getActivity(), 
		    					String.format(TVlcApplication.MARKET_URL_FORMAT, "com.eldenex.android.tvlced"));
		    }
		});
	    uninstallLayout = (LinearLayout) localView.findViewById(R.id.uninstallspin);
	    uninstallLayout.setVisibility(View.GONE);
	    // This button gets its label and listener only when setup completes with an uninstall
	    // candidate.
	    uninstallButton = (Button) localView.findViewById(R.id.button);
	    return localView;
	}
	@Override
	public void onDestroy() {
		// Pairs with the getHelper call in onActivityCreated.
		OpenHelperManager.releaseHelper();
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The setup service is started again on every resume, not only the first time.
		getActivity().startService(	new Intent(getActivity(), SetupService.class));
		super.onResume();
	}

}
