package containers;

/** A pair of values (the widget's range: first and last day). */
public class ToolbarContainer {
    public final Object first;
    public final Object second;

    public ToolbarContainer(Object first, int kind, Object second) {
        this.first = first;
        this.second = second;
    }
}
