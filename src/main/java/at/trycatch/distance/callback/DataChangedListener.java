package at.trycatch.distance.callback;

/**
 * Callback interface with a single notification that some data changed.
 */
public interface DataChangedListener {
    void onDataChanged();
}
