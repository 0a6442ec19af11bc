// Stand-in for TimeZonePickerDialog of the Android time-zone picker library (com.android.timezonepicker), which no registry serves.
package com.android.timezonepicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the time zones of the world by their offset at the time given in the arguments
 * ("bundle_event_start_time"), the one in "bundle_event_time_zone" first; a tap reports the zone.
 */
public class TimeZonePickerDialog extends DialogFragment {

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }

    private OnTimeZoneSetListener listener;

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        long time = args.getLong("bundle_event_start_time", System.currentTimeMillis());
        String current = args.getString("bundle_event_time_zone");
        List<String> ids = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.comparingInt((String id) -> TimeZone.getTimeZone(id).getOffset(time)).thenComparing(id -> id));
        if (current != null && ids.remove(current)) {
            ids.add(0, current);
        }
        String[] labels = new String[ids.size()];
        for (int i = 0; i < labels.length; i++) {
            int offset = TimeZone.getTimeZone(ids.get(i)).getOffset(time) / 60000;
            labels[i] = String.format(Locale.US, "GMT%s%02d:%02d  %s", offset < 0 ? "-" : "+",
                    Math.abs(offset) / 60, Math.abs(offset) % 60, ids.get(i).replace('_', ' '));
        }
        // A plain list with no search box, where the library's picker lets the user filter zones
        // by name, country or offset.
        return new AlertDialog.Builder(requireActivity())
                .setItems(labels, (dialog, which) -> {
                    if (listener != null) {
                        listener.onTimeZoneSet(new TimeZoneInfo(ids.get(which)));
                    }
                })
                .create();
    }
}
