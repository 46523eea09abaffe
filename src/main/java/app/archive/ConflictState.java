/*
 * Carries one source and target pair and hands the chosen action from the thread that decides to
 * the thread that waits. The waiting side calls `awaitAction`, which blocks on this object until
 * `setAction` stores an action and notifies. Afterwards it reads `getAction` and `isReplace`.
 */
package app.archive;

import app.filesystem.FileItem;

public final class ConflictState {
    public final FileItem source;
    public final FileItem target;
    /**
     * Null until `setAction` is called with an action; the replace flag is stored together with
     * it.
     */
    private ConflictAction action = null;
    private boolean replace = false;

    ConflictState(FileItem source, FileItem target) {
        this.source = source;
        this.target = target;
    }

    final synchronized boolean isReplace() {
        return this.replace;
    }

    final synchronized ConflictAction getAction() {
        return this.action;
    }

    public final synchronized void setAction(ConflictAction action, boolean replace) {
        // A null action is ignored, so the waiting thread is not woken without a decision.
        if (action != null) {
            this.action = action;
            this.replace = replace;
            notify();
        }
    }

    /**
     * Waits only when no action is set yet, so a `setAction` call that came first is not missed.
     * An interrupt returns at once, and `getAction` may still give null.
     */
    final synchronized void awaitAction() {
        if (this.action == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public enum ConflictAction {
        SKIP,
        RENAME,
        OVERWRITE
    }
}
