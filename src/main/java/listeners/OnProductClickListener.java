package listeners;

/** Told which row of the plan list was tapped; the listener maps the position to its own list. */
public interface OnProductClickListener {
    /**
     * Called once per tap with the tapped row's position.
     */
    void onProductClick(int position);
}
