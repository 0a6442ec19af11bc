package x4;

/** Told when an attachment view is removed. */
public interface DeleteListener {
}
