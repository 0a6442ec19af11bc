package listeners;

/** A screen told when its preview's background bitmap is ready. */
public interface BitmapListener {
}
