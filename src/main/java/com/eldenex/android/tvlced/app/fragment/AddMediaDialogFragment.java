/*
 * Shows a dialog where the user types a media location, then routes it according to which button
 * is pressed. Enqueue and Play run the same steps: when the forbidAddMrl resource is true they
 * show AboutDialogFragment2 instead; otherwise non-empty text goes to YoutubeDetailFragment if a
 * YouTube id can be parsed from it, to YoutubeFragment if it is some other YouTube location, or
 * else becomes a MultimediaItem handed to MainActivity. After routing, as after Cancel, the
 * activity is finished when it was started by a SEND intent or a VIEW intent with data. Only the
 * pending action and the MainActivity method differ between Enqueue and Play.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.domain.MultimediaItem;

import org.apache.commons.lang3.StringUtils;

public class AddMediaDialogFragment extends DialogFragment
{

    /**
     * Set only through newInstance(String) and read once in onCreateDialog to prefill the text
     * field.
     */
    private String mrl;

    public static AddMediaDialogFragment newInstance ()
    {
        return new AddMediaDialogFragment ();
    }

    /**
     * Used when a location is already known; the given name becomes the initial text instead of
     * the YouTube prefix.
     */
    public static AddMediaDialogFragment newInstance (String fileName)
    {
        AddMediaDialogFragment f = new AddMediaDialogFragment ();
        f.mrl = fileName;
        return f;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        View view = View.inflate (getActivity (), R.layout.fragment_add_media, null);
        final EditText editText = (EditText) view.findViewById (R.id.edit1);

        // Both null and an empty mrl fall back to the YouTube watch prefix, leaving the user to
        // type only the video id.
        if (StringUtils.isNotEmpty (mrl)) editText.setText (mrl);
        else editText.setText ("https://www.youtube.com/watch?v=");
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
        builder.setView (view).setTitle (getString (R.string.menu_add_mrl_title));
        builder.setIcon (R.drawable.ic_action_new_event);
        // AlertDialog buttons close the dialog after their listener runs, so this listener does
        // not call dismiss.
        builder.setNeutralButton (getString (R.string.enqueue), new DialogInterface.OnClickListener () {

            public void onClick (DialogInterface arg0, int arg1)
            {
                // With forbidAddMrl set, nothing is queued or played and the activity is not
                // finished; only the about dialog appears.
                if (getActivity ().getResources ().getBoolean (R.bool.forbidAddMrl))
                {
                    AboutDialogFragment2.newInstance ().show (getFragmentManager (), null);
                }
                else
                {
                    // Empty text skips all routing but still reaches the finish check below.
                    if (StringUtils.isNotEmpty (editText.getText ().toString ()))
                    {
                        // A non-empty parsed id takes priority over the broader YouTube test
                        // below, so a location with an id always opens the detail view.
                        if (StringUtils.isNotEmpty (MultimediaItem
                                .parseYoutubeId (editText.getText ().toString ())))
                        {

                            // The whole typed text is passed as the search query, and ENQUEUE is
                            // recorded as its pending action.
                            YoutubeDetailFragment y = new YoutubeDetailFragment ();
                            y.setSearchQuery (editText.getText ().toString ());
                            y.setPendingAction (VideoDetailFragment.AutoAction.ENQUEUE);
                            // Added, not replaced, into rightColumn under the tag "youtube" and
                            // pushed on the back stack, so Back removes it again.
                            getFragmentManager ().beginTransaction ().setCustomAnimations (R.anim.push_up_in, android.R.anim.fade_out)
                                    .addToBackStack (null).add (R.id.rightColumn, y, "youtube").commit ();
                        }
                        else if (MultimediaItem.isYoutubeMrl (editText.getText ().toString ()))
                        {
                            // Reached only for YouTube locations from which no id was parsed; the
                            // text becomes the fragment's search source.
                            YoutubeFragment f = new YoutubeFragment ();
                            f.setSearchSource (editText.getText ().toString ());
                            getFragmentManager ().beginTransaction ().setCustomAnimations (R.anim.push_up_in, android.R.anim.fade_out)
                                    .addToBackStack (null).add (R.id.rightColumn, f, "youtube").commit ();
                        }
                        else
                        {
                            // Title and location are both the raw typed text; the cast below
                            // requires the host activity to be MainActivity.
                            MultimediaItem item = new MultimediaItem ();
                            item.setTitle (editText.getText ().toString ());
                            item.setMrl (editText.getText ().toString ());
                            ((MainActivity) getActivity ()).enqueueItem (item);
                        }

                    }
                    // Runs for every non-forbidden press, including empty text, after any fragment
                    // transaction has been committed.
                    if (getActivity () != null
                            && getActivity ().getIntent () != null
                            && ("android.intent.action.SEND"
                            .equals (getActivity ().getIntent ().getAction ())
                            || ("android.intent.action.VIEW"
                            .equals (getActivity ().getIntent ().getAction ())
                            && getActivity ().getIntent ().getData () != null)))
                    {
                        getActivity ().finish ();
                    }
                }
            }
        });
        // Mirrors the Enqueue button except that the detail fragment gets PLAY and plain items go
        // to MainActivity.playItem.
        builder.setPositiveButton (getString (R.string.play), new DialogInterface.OnClickListener () {

            public void onClick (DialogInterface arg0, int arg1)
            {
                if (getActivity ().getResources ().getBoolean (R.bool.forbidAddMrl))
                {
                    AboutDialogFragment2.newInstance ().show (getFragmentManager (), null);
                }
                else
                {
                    if (StringUtils.isNotEmpty (editText.getText ().toString ()))
                    {

                        if (StringUtils.isNotEmpty (MultimediaItem
                                .parseYoutubeId (editText.getText ().toString ())))
                        {

                            YoutubeDetailFragment y = new YoutubeDetailFragment ();
                            y.setSearchQuery (editText.getText ().toString ());
                            // PLAY instead of ENQUEUE is the only difference from the Enqueue path
                            // for locations with a parsed id.
                            y.setPendingAction (VideoDetailFragment.AutoAction.PLAY);

                            getFragmentManager ().beginTransaction ().setCustomAnimations (R.anim.push_up_in, android.R.anim.fade_out)
                                    .addToBackStack (null).add (R.id.rightColumn, y, "youtube").commit ();

                        }
                        else if (MultimediaItem.isYoutubeMrl (editText.getText ().toString ()))
                        {
                            YoutubeFragment f = new YoutubeFragment ();
                            f.setSearchSource (editText.getText ().toString ());
                            getFragmentManager ().beginTransaction ().setCustomAnimations (R.anim.push_up_in, android.R.anim.fade_out)
                                    .addToBackStack (null).add (R.id.rightColumn, f, "youtube").commit ();
                        }
                        else
                        {

                            // Same item as the Enqueue path; only the MainActivity call below
                            // differs.
                            MultimediaItem item = new MultimediaItem ();
                            item.setTitle (editText.getText ().toString ());
                            item.setMrl (editText.getText ().toString ());
                            ((MainActivity) getActivity ()).playItem (item);
                        }

                    }
                    // Same finish rule as the Enqueue button: SEND, or VIEW with data.
                    if (getActivity () != null
                            && getActivity ().getIntent () != null
                            && ("android.intent.action.SEND"
                            .equals (getActivity ().getIntent ().getAction ())
                            || ("android.intent.action.VIEW"
                            .equals (getActivity ().getIntent ().getAction ())
                            && getActivity ().getIntent ().getData () != null)))
                    {
                        getActivity ().finish ();
                    }
                }

            }

        });

        builder.setNegativeButton (getString (android.R.string.cancel),
                new DialogInterface.OnClickListener () {
                    public void onClick (DialogInterface dialog, int id)
                    {

                        // Dismissed first, so the dialog closes even when the activity stays open.
                        dismiss ();
                        // Cancel applies the same finish rule, so a share or view launch does not
                        // leave an empty activity behind.
                        if (getActivity () != null
                                && getActivity ().getIntent () != null
                                && ("android.intent.action.SEND"
                                .equals (getActivity ().getIntent ()
                                        .getAction ())
                                || ("android.intent.action.VIEW"
                                .equals (getActivity ().getIntent ()
                                        .getAction ())
                                && getActivity ().getIntent ()
                                .getData () != null)))
                        {
                            getActivity ().finish ();
                        }
                    }
                });

        // The button listeners capture editText, so they read whatever the field holds at click
        // time.
        return builder.create ();
    }
}
