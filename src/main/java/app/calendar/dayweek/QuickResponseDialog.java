/*
 * Shows a dialog listing the stored quick responses in alphabetical order, followed by one extra
 * row for a custom message. Tapping a row starts a background thread that builds an email intent
 * for the event and launches it. The responses array is filled in onCreateDialog and read back by
 * onItemClick, where the last row maps to a null message. Dismissing the dialog finishes the host
 * activity, so the activity lives only as long as the dialog.
 */
package app.calendar.dayweek;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.calendar.alerts.AlertReceiver;
import com.android.calendar.CalendarUtils;
import ui.dialog.MaterialAlertDialogBuilder;
import com.jalvivex.vera.calendarplus.library.R;

import java.util.Arrays;

public class QuickResponseDialog extends DialogFragment implements
    AdapterView.OnItemClickListener {
  private ListView listView;
  private String[] responses = null;
  private long eventId;
  private AlertDialog dialog;

  /**
   * Stores the id of the event the email is built for; the zero-argument constructor leaves it at
   * 0.
   */
  public QuickResponseDialog(long eventId) {
    super();
    this.eventId = eventId;
  }

  // Required zero-argument constructor
  public QuickResponseDialog() {
    super();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Activity activity = getActivity();
    // Without a host activity there is no inflater or stored responses to load, so a plain default
    // Dialog is returned.
    if (activity == null) return super.onCreateDialog(savedInstanceState);

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.quick_response_activity, null, false);

    listView = (ListView) view.findViewById(R.id.list);
    listView.setOnItemClickListener(this);

    String[] entries = CalendarUtils.getQuickResponses(activity);
    // Sorts in place, so {"Late", "Busy"} produces the rows "Busy", "Late" and then the
    // custom-message row.
    Arrays.sort(entries);
    // The one extra slot holds the custom-message row, which always comes last.
    responses = new String[entries.length + 1];
    // add all pre-set responses
    int i = 0;
    for (i = 0; i < entries.length; i++) {
      responses[i] = entries[i];
    }
    // now add the custom message
    responses[i] = getResources().getString(R.string.quick_response_custom_msg);

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
        R.layout.quick_response_item, responses);
    listView.setAdapter(adapter);

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
    builder.setView(view);

    dialog = builder.create();

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    Activity activity = getActivity();
    // This runs on every dismiss, including after a response is sent, so the host activity closes
    // with the dialog.
    if (activity != null) activity.finish();
  }

  /*
   * Sends the selected quick response
   */
  @Override
  public void onItemClick(AdapterView parent, final View v, int position, long id) {
    String message = null;
    // The last position is the custom-message row and leaves message null. With two presets,
    // position 2 of 3 passes null and position 1 passes "Late".
    if (responses != null && position < responses.length - 1) {
      message = responses[position];
    }
    // The intent is built and started off the UI thread.
    new QuickResponseSender(eventId, message).start();
  }

  /*
   * Kicks off a new thread to launch the actual intent
   */
  private class QuickResponseSender extends Thread {
    long eventId;
    String message;

    QuickResponseSender(long eventId, String message) {
      this.eventId = eventId;
      this.message = message;
    }

    @Override
    public void run() {
      // A null intent launches nothing and leaves the activity open.
      Intent i = AlertReceiver.createEmailIntent(getActivity(), eventId, message);
      if (i != null) {
        try {
          startActivity(i);
          getActivity().finish();
        } catch (ActivityNotFoundException e) {
          // The Toast has to be shown on the UI thread, so it is posted through the list view
          // instead of being created on this worker thread.
          listView.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getActivity(), R.string.quick_response_email_failed,
                  Toast.LENGTH_LONG).show();
              getActivity().finish();
            }
          });
        }
      }
    }
  }
}
