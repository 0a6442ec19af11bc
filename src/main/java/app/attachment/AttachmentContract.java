/*
 * Static content-provider constants for event attachments: two authority strings, URIs built from
 * them, and the three column names of the attachments table.
 */
package app.attachment;

import android.net.Uri;

public abstract class AttachmentContract {
    public static String authority = "com.example.calendar.event_attachment";
    public static String premiumAuthority = "com.example.calendar.premium.event_attachment";
    /**
     * Built during static initialization, so reassigning the non-final authority fields later
     * leaves these URIs unchanged.
     */
    public static final Uri baseUri = Uri.parse("content://" + authority);
    public static final Uri attachmentsUri = Uri.parse("content://" + authority + "/attachments");
    public static final Uri premiumAttachmentsUri = Uri.parse("content://" + premiumAuthority + "/attachments");

    public static String[] columns = {"idx", "eventId", "attachment"};
}
