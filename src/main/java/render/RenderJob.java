package render;

/** The render of one widget, run in the renderer's scope. */
public class RenderJob implements Runnable {
    private final WidgetRenderer renderer;

    public RenderJob(WidgetRenderer renderer, Object continuation) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        renderer.render();
    }
}
