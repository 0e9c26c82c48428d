package surface;

/**
 * A tool that draws over the page and must redraw when the editor's page bitmap changes.
 */
public interface EditorSurface {
    /**
     * Called after the page bitmap changes, so the overlay matches the new page.
     */
    void refreshBackground();
}
