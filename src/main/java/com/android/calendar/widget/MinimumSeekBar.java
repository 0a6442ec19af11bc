package com.android.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar whose values start at a minimum (the view's android:tag, a number): its progress
 * runs from 0, and the listener hears progress plus the minimum.
 */
public class MinimumSeekBar extends AppCompatSeekBar {

    private final int minimum;

    public MinimumSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        minimum = getTag() == null ? 0 : Integer.parseInt(getTag().toString());
    }

    /** The value at progress 0 (the view's tag); the bar's own getMin stays 0. */
    public int getMinimum() {
        return minimum;
    }

    public void setListener(final OnSeekBarChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(seekBar, progress + minimum, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }
}
