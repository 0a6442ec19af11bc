package com.jalvivex.vera.calendarplus.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarplus.library.R;

import app.accounts.QuickAddParser;
import app.theme.AppUtils;

/**
 * Quick add: one line of free text ("Lunch with Anna tomorrow at 1pm") handed to QuickAddParser,
 * which saves the event at once or, with the confirm setting on, shows it in a dialog first. Text
 * given with the starting intent (EXTRA_TEXT) is handed over at once.
 */
public class QuickAddActivity extends AppCompatActivity {

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyPaletteTheme(this);
        super.onCreate(savedInstanceState);
        CalendarUtils.setupTheme(this);
        setContentView(R.layout.quick_add_activity);
        input = findViewById(R.id.quick_add_text);
        TextView examples = findViewById(R.id.quick_add_examples);
        examples.setText(TextUtils.join("\n", QuickAddParser.getInstance(this).getExamples(this)));

        findViewById(R.id.quick_add_button).setOnClickListener(v -> add(input.getText().toString()));
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                add(input.getText().toString());
                return true;
            }
            return false;
        });

        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (savedInstanceState == null && !TextUtils.isEmpty(text)) {
            input.setText(text);
            add(text);
        }
    }

    /** Parses and saves (or shows for confirmation) the text; a saved event closes the screen. */
    private void add(String text) {
        if (text.trim().isEmpty()) {
            return;
        }
        boolean confirm = CalendarUtils.getSharedPreferences(this).getBoolean("useQuickAddConfirm", false);
        if (QuickAddParser.getInstance(this).parseQuickAdd(this, text, 0,
                CalendarUtils.getTimeZone(this, null), confirm) != null) {
            finish();
        }
    }
}
