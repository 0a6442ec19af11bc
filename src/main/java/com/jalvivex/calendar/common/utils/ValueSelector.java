package com.jalvivex.calendar.common.utils;

import android.content.Context;

import com.jalvivex.calendar.common.R;

import java.util.List;

/** Keeps a value list and its labels (as a spinner shows them) holding a given value. */
public abstract class ValueSelector {

    /**
     * Adds value with a label such as "90 minutes" or "2 hours" when the list lacks it, in
     * ascending order and before a last entry of Integer.MAX_VALUE (a "custom" slot).
     */
    public static void insertValue(Context context, List<Integer> values, List<String> labels, int value) {
        if (values.contains(value) || value == Integer.MAX_VALUE) {
            return;
        }
        int index = 0;
        while (index < values.size() && values.get(index) < value) {
            index++;
        }
        String label = value % 60 == 0 && value > 0
                ? (value / 60) + " " + context.getResources().getQuantityString(R.plurals.hours, value / 60)
                : value + " " + context.getResources().getQuantityString(R.plurals.minutes, value);
        values.add(index, value);
        labels.add(index, label);
    }
}
