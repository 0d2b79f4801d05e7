/*
 * Shows a dialog with seek bars for playback rate, audio delay and subtitle delay and spinners for
 * video, audio and subtitle tracks, all driving the player client that MainActivity exposes. While
 * resumed it listens for status and connection-lost broadcasts from VlcService; each one calls
 * updateStatus, which posts TrackListUpdater to the UI thread only when the status uri differs
 * from the last one seen. That updater rebuilds the three track lists and moves the bars to match
 * the status. User actions flow the other way: each bar listener turns progress into a value and
 * sends it, and each spinner listener parses the trailing digits of the chosen label as a track
 * number. When no client is available, commands go to a DummyScanner.
 */
package com.eldenex.android.tvlced.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldenex.android.tvlcdemo.R;
import com.eldenex.android.tvlced.app.activity.MainActivity;
import com.eldenex.android.tvlced.app.service.VlcService;
import com.eldenex.java.scan.DummyScanner;
import com.eldenex.java.scan.Scanner;
import com.eldenex.java.model.Category;
import com.eldenex.java.model.PlayerStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedControlsFragment extends DialogFragment
{

    private static final Logger LOG = LoggerFactory.getLogger (AdvancedControlsFragment.class);

    /**
     * Matches the digits at the end of a string, e.g. "3" in "eng : 3"; used both to read ids from
     * category names and to read them back from spinner labels.
     */
    private final Pattern trackIdPattern = Pattern.compile ("[0-9]+$");

    /**
     * Uri of the status that last triggered a rebuild; starts null, so the first status with a
     * non-null uri rebuilds the lists.
     */
    private String lastStatus;
    /**
     * Fallback client, so getVlcClient never returns null.
     */
    private final DummyScanner dummyClient = new DummyScanner ();

    private TextView audioDelayText;
    private SeekBar audioDelaySeekBar;
    /**
     * Divisor factor for the audio delay bar: value = (progress - 50) / (5 * scale); it shrinks
     * tenfold near the bar's ends and returns to 1 near its centre.
     */
    private float audioDelayScale = 1f;
    private TextView subtitleDelayText;
    private SeekBar subtitleDelaySeekBar;
    /**
     * Works the same way as audioDelayScale, for the subtitle bar.
     */
    private float subtitleDelayScale = 1f;

    private TextView rateText;
    private SeekBar rateSeekBar;

    private Spinner videoTrackSpinner;
    private Spinner audioTrackSpinner;
    private Spinner subtitleTrackSpinner;

    public static AdvancedControlsFragment newInstance ()
    {
        return new AdvancedControlsFragment ();
    }

    /**
     * Returns MainActivity's client only while the fragment is attached and the client exists;
     * otherwise logs and returns the dummy, so callers never check for null.
     */
    private Scanner getVlcClient ()
    {

        if (isAdded () && getActivity () != null && ((MainActivity) getActivity ()).getVlcClient () != null)
        {

            return ((MainActivity) getActivity ()).getVlcClient ();
        }
        else
        {

            LOG.error ("Failed to obtain Vlc Client! Sending dummy command");
            return dummyClient;
        }
    }

    /**
     * One instance is reused for every update, so its three lists are cleared at the start of each
     * run.
     */
    private final class TrackListUpdater implements Runnable
    {

        // Runs on ui thread
        private final List<String> videoTracks = new ArrayList<String> ();
        private final List<String> audioTracks = new ArrayList<String> ();
        private final List<String> subtitleTracks = new ArrayList<String> ();

        /**
         * Scans a category's info pairs for Type, Language and Resolution, then labels it with
         * language (audio, subtitle) or resolution (video) plus " : " and the category name's
         * trailing digits. Example: Type=Audio, Language=English and name "Stream 1" give "English
         * : 1". A missing Language gives " : 1"; a name without trailing digits is logged and
         * skipped; a category of none of the three types adds nothing.
         */
        private void addTrackInfo (Map.Entry<String, Category> e)
        {

            boolean isSubtitle = false;
            boolean isAudio = false;
            boolean isVideo = false;
            String language = "";
            String resolution = "";

            for (Map.Entry<String, String> pair : e.getValue ().getInfo ().entrySet ())
            {
                if ("Type".equals (pair.getKey ()) && "Audio".equals (pair.getValue ()))
                {
                    isAudio = true;
                }
                else if ("Type".equals (pair.getKey ()) && "Video".equals (pair.getValue ()))
                {
                    isVideo = true;
                }
                else if ("Type".equals (pair.getKey ()) && "Subtitle".equals (pair.getValue ()))
                {
                    isSubtitle = true;
                }
                else if ("Language".equals (pair.getKey ()))
                {
                    language = pair.getValue ();
                }
                else if ("Resolution".equals (pair.getKey ()))
                {
                    resolution = pair.getValue ();
                }
            }
            Matcher m = trackIdPattern.matcher (e.getValue ().getName ());
            if (m.find ())
            {

                // Checked in this order, so a category marked both audio and video counts only as
                // audio.
                if (isAudio)
                {
                    audioTracks.add (language + " : " + m.group ());
                }
                else if (isVideo)
                {
                    videoTracks.add (resolution + " : " + m.group ());
                }
                else if (isSubtitle)
                {
                    subtitleTracks.add (language + " : " + m.group ());
                }
            }
            else
            {
                LOG.warn ("Cannot understand info category. No id: " + e.getValue ().getName ());
            }
        }

        /**
         * Reads a fresh status, adjusts which controls are shown, rebuilds all three spinners,
         * then sets the texts and bar positions from the same status.
         */
        public void run ()
        {

            PlayerStatus status = getVlcClient ().getStatus ();

            // Rate and delay controls are hidden for a client described as "Kodi" and shown again
            // for any other, since the reused updater may see either.
            if ("Kodi".equals (getVlcClient ().getDescription ()))
            {
                audioDelaySeekBar.setVisibility (View.GONE);
                rateSeekBar.setVisibility (View.GONE);
                subtitleDelaySeekBar.setVisibility (View.GONE);
                audioDelayText.setVisibility (View.GONE);
                rateText.setVisibility (View.GONE);
                subtitleDelayText.setVisibility (View.GONE);

            }
            else
            {
                audioDelaySeekBar.setVisibility (View.VISIBLE);
                rateSeekBar.setVisibility (View.VISIBLE);
                subtitleDelaySeekBar.setVisibility (View.VISIBLE);
                audioDelayText.setVisibility (View.VISIBLE);
                rateText.setVisibility (View.VISIBLE);
                subtitleDelayText.setVisibility (View.VISIBLE);
            }

            // Without clearing, every run would append the same tracks again.
            videoTracks.clear ();
            audioTracks.clear ();
            subtitleTracks.clear ();
            // First item for the subtitle spinner:
            subtitleTracks.add (getString (R.string.stream_none));
            for (Map.Entry<String, Category> e : status.getCategories ().getCategories ()
                    .entrySet ())
            {

                addTrackInfo (e);
            }

            // For non-Kodi clients the none entry is appended after the real video and audio
            // tracks, while for subtitles it comes first.
            if (!"Kodi".equals (getVlcClient ().getDescription ()))
            {
                videoTracks.add (getString (R.string.stream_none));
                audioTracks.add (getString (R.string.stream_none));
            }

            // Each spinner gets a new adapter; setTracks then selects position 0, which is the
            // first real track for video and audio and the none entry for subtitles.
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (
                    getActivity (), android.R.layout.simple_spinner_item,
                    videoTracks.toArray (new String[] {}));
            adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
            setTracks (videoTrackSpinner, adapter);

            adapter = new ArrayAdapter<String> (getActivity (),
                    android.R.layout.simple_spinner_item, audioTracks.toArray (new String[] {}));
            adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
            setTracks (audioTrackSpinner, adapter);

            adapter = new ArrayAdapter<String> (getActivity (),
                    android.R.layout.simple_spinner_item, subtitleTracks
                    .toArray (new String[] {}));
            adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
            setTracks (subtitleTrackSpinner, adapter);

            subtitleDelayText.setText (status.getSubDelay () + "ms");
            audioDelayText.setText (status.getAudioDelay () + "ms");
            rateText.setText (String.format ("%.02fx", status.getRate ()));
            // Inverse of the rate listener's stretch: rates above 1 are divided by 1.5 before
            // scaling by 10. Example: 3.0x gives 2.0 and progress 20; 0.5x gives progress 5.
            float rate = status.getRate ();
            if(rate > 1){
                rate = (float) (rate/1.5);
            }
            rateSeekBar.setProgress ((int) (rate * 10));
            // Inverse of the delay listener: progress = delay * 5 * scale + 50, truncated.
            // Example: delay 2 at scale 1 gives 60.
            audioDelaySeekBar.setProgress ((int) ((status.getAudioDelay ()
                    * (5f * audioDelayScale)) + 50));
            subtitleDelaySeekBar.setProgress ((int) ((status.getSubDelay ()
                    * (5f * subtitleDelayScale)) + 50));
        }
    }

    /**
     * Sets the adapter with the listener detached and its first item selected at once, so a new
     * track list sends no track choice that the user did not make.
     */
    private static void setTracks (Spinner spinner, ArrayAdapter<String> adapter)
    {
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener ();
        spinner.setOnItemSelectedListener (null);
        spinner.setAdapter (adapter);
        spinner.setSelection (0, false);
        spinner.setOnItemSelectedListener (listener);
    }

    /**
     * The status is fetched before the attachment check, so a detached fragment reads from the
     * dummy client and then posts nothing.
     */
    private void updateStatus ()
    {

        PlayerStatus status = getVlcClient ().getStatus ();

        if (isAdded () && getActivity () != null)
        {
            // Only a change of uri rebuilds the lists and bars; other status broadcasts for the
            // same media change nothing here.
            if (!StringUtils.equals (lastStatus, status.getUri ()))
            {
                // Stored before posting, so a rejected post is not retried until the uri changes.
                lastStatus = status.getUri ();

                try
                {
                    getActivity ().runOnUiThread (this.uiUpdater);
                }
                catch (RejectedExecutionException e)
                {
                    LOG.info ("Rejected status update. will do next time", e);
                }

            }
        }
    }

    /**
     * Both registered actions, status and connection lost, lead to the same uri comparison.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            updateStatus ();
        }
    };

    private final Runnable uiUpdater = new TrackListUpdater ();

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // Removes the dialog title bar; the layout carries its own labels.
        setStyle (STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup parent,
                              Bundle savedInstanceState)
    {
        super.onCreateView (inflater, parent, savedInstanceState);
        View v = inflater.inflate (R.layout.fragment_advanced_controls, null);

        rateText = (TextView) v.findViewById (R.id.txt_rate);
        audioDelayText = (TextView) v.findViewById (R.id.txt_audiodelay);
        subtitleDelayText = (TextView) v.findViewById (R.id.txt_subtitledelay);

        rateSeekBar = (SeekBar) v.findViewById (R.id.seek_rate);
        // A maximum of 30 maps to 0 to 3.0 before the stretch above 1, so the bar covers 0 to
        // 4.5x.
        rateSeekBar.setMax (30);

        // Progress 10 is 1.0x, normal speed.
        rateSeekBar.setProgress (10);
        rateSeekBar
                .setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {

                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }

                    public void onStartTrackingTouch (SeekBar seekBar)
                    {

                    }

                    public void onProgressChanged (SeekBar seekBar,
                                                   int progress, boolean fromUser)
                    {
                        // The updater's own setProgress calls arrive with fromUser false, so
                        // syncing from a status does not send the rate back to the player.
                        if (fromUser)
                        {
                            // Example: progress 5 gives 0.5x, progress 10 gives 1.0x, progress 20
                            // gives 2.0 stretched to 3.0x; progress 11 jumps straight to 1.65x.
                            float rate = progress / 10f;
                            if(rate > 1){
                                rate = (float) (rate*1.5);
                            }
                            getVlcClient ().setRate (rate);

                            rateText.setText (String.format ("%.02fx", rate));
                        }
                    }
                });

        audioDelaySeekBar = (SeekBar) v.findViewById (R.id.seek_audiodelay);
        // Progress 50 is the centre, a delay of zero.
        audioDelaySeekBar.setProgress (50);
        audioDelaySeekBar
                .setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {

                    public void onStopTrackingTouch (SeekBar seekBar)
                    {

                    }

                    public void onStartTrackingTouch (SeekBar seekBar)
                    {

                    }

                    public void onProgressChanged (SeekBar seekBar,
                                                   int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            // Computed with the current scale before it changes, so a new scale
                            // affects only the next move. Example: at scale 1, progress 100 sends
                            // 10; once past 90 the scale becomes 0.1, and progress 95 then sends
                            // 45 / 0.5 = 90.
                            float value = (progress - 50f)
                                    / (5f * audioDelayScale);
                            // The scale keeps dividing by ten on each move in the outer bands
                            // until it is no longer above 0.0001f.
                            if ((progress < 10 || progress > 90)
                                    && audioDelayScale > 0.0001f)
                            {
                                audioDelayScale /= 10f;

                            }
                            else if (progress > 45 && progress < 55
                                    && audioDelayScale < 1)
                            {
                                audioDelayScale = 1;
                                value = 0;
                            }

                            getVlcClient ().setAudioDelay (value);
                            audioDelayText.setText (value + "ms");
                        }
                    }
                });

        subtitleDelaySeekBar = (SeekBar) v.findViewById (R.id.seek_subtitledelay);
        subtitleDelaySeekBar.setProgress (50);
        subtitleDelaySeekBar
                .setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {

                    public void onStopTrackingTouch (SeekBar seekBar)
                    {

                    }

                    public void onStartTrackingTouch (SeekBar seekBar)
                    {

                    }

                    public void onProgressChanged (SeekBar seekBar,
                                                   int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            // Same scaling as the audio delay bar, using subtitleDelayScale.
                            float value = (progress - 50f)
                                    / (5f * subtitleDelayScale);
                            if ((progress < 10 || progress > 90)
                                    && subtitleDelayScale > 0.0001f)
                            {
                                subtitleDelayScale /= 10f;

                            }
                            else if (progress > 45 && progress < 55
                                    && subtitleDelayScale < 1)
                            {
                                subtitleDelayScale = 1;
                                value = 0;
                            }
                            getVlcClient ().setSubDelay (value);
                            subtitleDelayText.setText (value + "ms");
                        }
                    }
                });

        videoTrackSpinner = (Spinner) v.findViewById (R.id.spin_videotrack);
        videoTrackSpinner
                .setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {

                    public void onNothingSelected (AdapterView<?> parent)
                    {
                    }

                    // The track number comes from the selected label's trailing digits, not from
                    // the position. Example: "1280x720 : 0" sends 0; a label without trailing
                    // digits, or digits too large for an int, sends -1. A missing or empty label
                    // sends nothing.
                    public void onItemSelected (AdapterView<?> parent, View view, int position,
                                                long id)
                    {
                        int trackNo = -1;
                        if (view != null
                                && view.findViewById (android.R.id.text1) != null
                                && !StringUtils.isEmpty (((TextView) view
                                .findViewById (android.R.id.text1)).getText ()))
                        {

                            // Capture id
                            Matcher m = trackIdPattern
                                    .matcher (((TextView) view
                                            .findViewById (android.R.id.text1)).getText ());
                            if (m.find ())
                            {

                                trackNo = NumberUtils.toInt (m.group (), -1);
                            }

                            getVlcClient ().setVideoTrack (trackNo);
                        }
                    }
                });

        audioTrackSpinner = (Spinner) v.findViewById (R.id.spin_audiotrack);
        audioTrackSpinner
                .setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {

                    public void onNothingSelected (AdapterView<?> parent)
                    {
                    }

                    // Same parsing as the video spinner; the number goes to setAudioTrack.
                    public void onItemSelected (AdapterView<?> parent, View view, int position,
                                                long id)
                    {

                        int trackNo = -1;
                        if (view != null
                                && view.findViewById (android.R.id.text1) != null
                                && !StringUtils.isEmpty (((TextView) view
                                .findViewById (android.R.id.text1)).getText ()))
                        {

                            // Capture id
                            Matcher m = trackIdPattern
                                    .matcher (((TextView) view
                                            .findViewById (android.R.id.text1)).getText ());
                            if (m.find ())
                            {

                                trackNo = NumberUtils.toInt (m.group (), -1);
                            }

                            getVlcClient ().setAudioTrack (trackNo);
                        }
                    }
                });
        subtitleTrackSpinner = (Spinner) v
                .findViewById (R.id.spin_subtitletrack);
        subtitleTrackSpinner
                .setOnItemSelectedListener (new AdapterView.OnItemSelectedListener () {

                    public void onNothingSelected (AdapterView<?> parent)
                    {
                    }

                    // Same parsing as the video spinner; the number goes to setSubtitleTrack.
                    public void onItemSelected (AdapterView<?> parent, View view, int position,
                                                long id)
                    {

                        int trackNo = -1;
                        if (view != null
                                && view.findViewById (android.R.id.text1) != null
                                && !StringUtils.isEmpty (((TextView) view
                                .findViewById (android.R.id.text1)).getText ()))
                        {

                            // Capture id
                            Matcher m = trackIdPattern
                                    .matcher (((TextView) view
                                            .findViewById (android.R.id.text1)).getText ());
                            if (m.find ())
                            {

                                trackNo = NumberUtils.toInt (m.group (), -1);
                            }

                            getVlcClient ().setSubtitleTrack (trackNo);
                        }
                    }
                });
        return v;
    }

    /**
     * Unregistering here pairs with registering in onResume, so no updates run while the fragment
     * is paused.
     */
    @Override
    public void onPause ()
    {
        LocalBroadcastManager.getInstance (getActivity ()).unregisterReceiver (statusReceiver);
        super.onPause ();
    }

    /**
     * The receiver is registered before the first updateStatus call, so changes after that read
     * still arrive.
     */
    @Override
    public void onResume ()
    {
        IntentFilter statusFilter = new IntentFilter ();
        statusFilter.addAction (VlcService.Broadcasts.statusAction);
        statusFilter.addAction (VlcService.Broadcasts.connectionLostAction);
        LocalBroadcastManager.getInstance (getActivity ()).registerReceiver (statusReceiver,
                statusFilter);
        updateStatus ();
        super.onResume ();
    }
}
