/*
 * Builds the about dialog: a layout with a text view whose web addresses become tappable links,
 * titled with the app name and icon. It offers up to three buttons. One opens the news page in a
 * browser, one opens the store page of the full version and appears only when the
 * promoteFullVersion resource flag is true, and OK only closes the dialog.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.eldenex.android.commons.ExternalLinks;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.TVlcApplication;

public class AboutDialogFragment extends android.support.v4.app.DialogFragment {
	
	/**
	 * Takes no arguments, so the dialog needs no bundle and builds all its content in
	 * onCreateDialog.
	 */
	public static android.support.v4.app.DialogFragment newInstance() {
		android.support.v4.app.DialogFragment fragment = new AboutDialogFragment();
		return fragment;
	}
 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Inflated with no parent, because the builder attaches the view to the dialog.
		View inflatedLayout = View.inflate(getActivity(), R.layout.fragment_dialog_text, null);
		
    	final AlertDialog.Builder builder = new AlertDialog.Builder(
    			getActivity());
    			//show dialog
		builder.setView(inflatedLayout)
			.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.icon);
		TextView text = (TextView)inflatedLayout.findViewById(android.R.id.text1);
		// The mask applies to text set after it. The movement method is what makes links in the
		// text react to taps. Auto-linking alone does not.
		text.setAutoLinkMask(Linkify.WEB_URLS);
		text.setText(R.string.dialog_about_text);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setLinksClickable(true);
		
		// The click can come after the fragment has left its activity, so the activity is checked
		// before starting the browser intent.
		builder.setNegativeButton(getString(R.string.pref_show_news_title),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Intent activityIntent = new Intent(Intent.ACTION_VIEW);
					activityIntent.setData(Uri.parse(String
							.format("http://m.vendor.example/%s/news", "tvlc")));
					if(isAdded() && getActivity() != null) 
						getActivity().startActivity(activityIntent);
				}
			});
		
		if(getActivity().getResources().getBoolean(R.bool.promoteFullVersion))
			builder.setNeutralButton(getString(R.string.go_pro), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
			    		{ExternalLinks.openUrl(getActivity(), 
			    					String.format(TVlcApplication.MARKET_URL_FORMAT, "com.eldenex.android.tvlced"));}
				});
				

 
		// A null listener is enough here, since an AlertDialog button dismisses the dialog after
		// its listener runs.
		builder.setPositiveButton(getString(android.R.string.ok), null);
	
		return builder.create();
	}
	
	
}
