/*
 * Callback that receives a `ConflictState` for a clash between a source and a target item; the
 * listener answers by calling `setAction` on it.
 */
package app.archive;

public interface ConflictListener {
    void onConflict(ConflictState conflictState);
}
