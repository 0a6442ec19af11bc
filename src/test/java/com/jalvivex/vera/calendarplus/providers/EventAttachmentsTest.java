/*
 * Exercises event attachments end to end. An attachment row for event 1 is inserted through the
 * attachments provider, and the event editor loads it as a thumbnail. The test removes it, adds
 * another through a picker result, opens the gallery from the new thumbnail and saves. It then
 * queries the provider to confirm that only the new path is stored, and shows the gallery built
 * from the captured intent. A second test checks that the provider refuses updates addressed to a
 * single row's URI.
 */
package com.jalvivex.vera.calendarplus.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CalendarContract.Events;
import android.widget.LinearLayout;


import com.android.calendar.event.EditEventActivity;
import com.jalvivex.vera.calendarplus.activities.CalendarGalleryActivity;
import com.jalvivex.vera.calendarplus.containers.ImageViewContainer;
import com.jalvivex.vera.calendarplus.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.attachment.AttachmentContract;
import start.Phone;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode really encodes and decodes the PNG files, so the thumbnail's bitmap width
 * can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventAttachmentsTest {

    /**
     * Files created here are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The editor shows the stored image, removes it, adds another and saves; a tap opens the gallery. */
    @Test
    public void editorShowsRemovesAddsAndOpensAttachments() throws Exception {
        File events = folder.newFile("events.txt");
        // One calendar line and one event line. The test relies on this event being stored as id
        // 1, which both the attachment row and the edit intent use.
        Files.writeString(events.toPath(), "calendar|Personal|#E53935|me@example.com\n"
                + "event|Personal|Dentist|2026-12-17 09:00|2026-12-17 10:00||\n");
        Phone.setUp(events.getPath());
        String first = image("first.png");
        String second = image("second.png");
        ContentValues row = new ContentValues();
        row.put("eventId", 1);
        row.put("attachment", first);
        // Inserted before the editor opens, so the row already exists when the editor loads the
        // event's attachments.
        RuntimeEnvironment.getApplication().getContentResolver().insert(AttachmentContract.attachmentsUri, row);

        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Events.CONTENT_URI, 1))).setup().get();
        LinearLayout attachments = activity.findViewById(R.id.attachments);
        ImageViewContainer thumbnail = (ImageViewContainer) attachments.getChildAt(0);
        assertEquals(first, thumbnail.getPath());
        // 8 is the width image() gave the bitmap, so the thumbnail was decoded from the file.
        assertEquals(8, thumbnail.getBitmap().getWidth());
        thumbnail.removeButton.performClick();
        activity.findViewById(R.id.add_attachment).performClick();
        // The activity started by the add button is answered with RESULT_OK and a file URI of the
        // second image, as a picker would answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(second))));
        ((ImageViewContainer) attachments.getChildAt(0)).getImageView().performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // After the removal and the addition, the only attachment left is the second image, so the
        // gallery receives just its path.
        assertEquals(second, gallery.getStringExtra("images"));
        activity.findViewById(R.id.save).performClick();

        try (Cursor c = activity.getContentResolver().query(AttachmentContract.attachmentsUri, null, "eventId=?",
                new String[]{"1"}, null)) {
            // One row means saving dropped the first attachment and stored the second.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(second, c.getString(c.getColumnIndexOrThrow("attachment")));
        }
        CalendarGalleryActivity shown = Robolectric.buildActivity(CalendarGalleryActivity.class, gallery).setup().get();
        PhotoView page = find(shown.getWindow().getDecorView());
        assertNotNull(page.getDrawable());
    }

    /** The provider takes changes only through its attachments URI. */
    @Test
    public void providerRejectsUpdatesOfOneRow() throws Exception {
        Phone.setUp(null);
        // Passing an id-appended URI to update must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RuntimeEnvironment.getApplication().getContentResolver()
                .update(ContentUris.withAppendedId(AttachmentContract.attachmentsUri, 1), new ContentValues(), null, null));
    }

    /**
     * Writes an 8 by 6 ARGB bitmap as a PNG into the temporary folder and returns its path. PNG is
     * lossless, so the quality argument has no effect.
     */
    private String image(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Depth-first search that returns the first PhotoView in the view tree, or null when there is
     * none.
     */
    private static PhotoView find(android.view.View view) {
        if (view instanceof PhotoView) {
            return (PhotoView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                PhotoView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
