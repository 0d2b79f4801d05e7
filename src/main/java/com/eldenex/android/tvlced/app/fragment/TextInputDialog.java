/*
 * Shows a one-field dialog whose OK button sends the typed text through the hosting MainActivity's
 * sendText. An empty field sends nothing, and Cancel only dismisses the dialog, so the activity
 * must be a MainActivity whenever OK is pressed.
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

import org.apache.commons.lang3.StringUtils;

public class TextInputDialog extends DialogFragment {
    public static TextInputDialog newInstance() {
        return new TextInputDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Reuses the add-media layout for its single edit field and clears that field's hint.
        final View view = View.inflate(getActivity(), R.layout.fragment_add_media, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit1);
        editText.setHint("");
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(view).setTitle("Text");

        alert.setIcon(R.drawable.ic_action_copy);
        alert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Only empty text is skipped; whitespace-only text is still sent, because
                        // isNotEmpty checks length alone.
                        if (StringUtils.isNotEmpty(editText.getText().toString())) {
                            ((MainActivity) getActivity()).sendText(editText.getText().toString());
                        }
                    }
                });
        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Dismissing through the fragment removes the fragment from its manager along with
                // the dialog.
                TextInputDialog.this.dismiss();
            }
        });

        return alert.create();
    }
}
