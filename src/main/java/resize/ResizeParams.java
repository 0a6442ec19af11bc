package resize;

/** How to resize a loaded image: mode 1 to width x height exactly, mode 2 to width keeping the aspect ratio. */
public class ResizeParams {
    public int mode;
    public int width;
    public int height;
}
