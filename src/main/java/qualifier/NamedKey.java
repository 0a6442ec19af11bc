package qualifier;

/** The name under which the container holds a value. */
public class NamedKey {
    public final String name;

    public NamedKey(String name) {
        this.name = name;
    }
}
