package com.jalvivex.vera.calendarplus.activities;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** Shows the dialog that the location services give for a connection error. */
public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog != null ? dialog : super.onCreateDialog(savedInstanceState);
    }
}
