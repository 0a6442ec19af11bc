package com.android.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One event's details on a screen of their own: the event is the intent's data
 * (content://com.android.calendar/events/ID), the instance times the extras beginTime and endTime.
 */
public class EventInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getData() == null) {
            finish();
            return;
        }
        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            EventInfoFragment fragment = new EventInfoFragment(this, ContentUris.parseId(intent.getData()),
                    intent.getLongExtra("beginTime", -1), intent.getLongExtra("endTime", -1), 0, false, 0);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "EventInfoFragment").commit();
        }
    }
}
