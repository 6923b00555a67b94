package settings;

/**
 * A preference of the emergency screens that shows a stored value and can re-read it.
 */
public interface Refreshable {
    /**
     * Re-reads the stored value and shows it.
     */
    void refresh();

    /**
     * Whether the preference holds no usable value.
     */
    boolean hasMissingData();
}
