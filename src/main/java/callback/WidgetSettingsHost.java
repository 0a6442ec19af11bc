package callback;

/** A screen that edits the settings of one widget. */
public interface WidgetSettingsHost {
}
