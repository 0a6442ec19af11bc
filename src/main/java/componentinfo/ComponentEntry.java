package componentinfo;

import android.content.ComponentName;

/** One of the app's components as the settings list it: its label and its name. */
public class ComponentEntry {
    public String label;
    public ComponentName componentName;
}
