/*
 * Builds a dialog that shows a fixed text with tappable web links, the app name as title and an
 * icon. A neutral button that opens a link built from TVlcApplication.APP_LINK_FORMAT is added
 * only when the promoteFullVersion boolean resource is true. The OK button dismisses the dialog
 * and also finishes the hosting activity when that activity was started by a SEND intent or by a
 * VIEW intent that carries data; any other launch leaves the activity running.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.eldenex.android.commons.ExternalLinks;
import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.TVlcApplication;

public class AboutDialogFragment2 extends DialogFragment
{

    public static AboutDialogFragment2 newInstance ()
    {
        return new AboutDialogFragment2 ();
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {

        // Inflated with no parent view; the builder places it inside the dialog, and its text1
        // view receives the message below.
        View view = View.inflate (getActivity (), R.layout.fragment_dialog_text, null);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
        builder.setView (view).setTitle (R.string.app_name);

        builder.setIcon (R.drawable.icon);

        TextView messageText = (TextView) view.findViewById (android.R.id.text1);

        // Auto-linking and LinkMovementMethod together make the web URLs in the text open on tap.
        // The mask applies to text set after it.
        messageText.setAutoLinkMask (Linkify.WEB_URLS);
        messageText.setText (R.string.dialog_demo_text);
        messageText.setMovementMethod (LinkMovementMethod.getInstance ());
        messageText.setLinksClickable (true);

        // The flag is a boolean resource, so whether the extra button appears depends on the
        // packaged resources, not on any runtime state.
        if (getActivity ().getResources ().getBoolean (R.bool.promoteFullVersion))
        {
            builder.setNeutralButton (getString (R.string.go_pro), new DialogInterface.OnClickListener () {

                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    // The click can arrive after the fragment has been detached, when
                    // getActivity() returns null; the link is then skipped instead of failing.
                    if (getActivity () != null)
                    {
                        ExternalLinks.openUrl (getActivity (), String.format (TVlcApplication.APP_LINK_FORMAT,
                                "com.eldenex.android.tvlced"));
                    }

                }
            });
        }
        // The dismiss call below runs before the activity check, so the dialog is gone whether or
        // not the activity is finished.
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                        // Finishes only for a SEND action, or a VIEW action whose intent has a
                        // data URI; a VIEW without data, a null intent or any other action leaves
                        // the activity open.
                        if (getActivity() != null
                                && getActivity().getIntent() != null
                                && ("android.intent.action.SEND"
                                .equals(getActivity().getIntent()
                                        .getAction())
                                || ("android.intent.action.VIEW"
                                .equals(getActivity().getIntent()
                                        .getAction())
                                && getActivity().getIntent()
                                .getData() != null))) {
                            getActivity().finish();
                        }

                    }
                });

        // The built dialog is returned to DialogFragment, which shows and dismisses it.
        return builder.create ();

    }

}
