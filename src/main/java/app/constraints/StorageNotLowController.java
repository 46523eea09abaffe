/*
 * Ties the storage-not-low work constraint to its shared tracker and maps the tracked Boolean to a
 * blocking decision.
 */
package app.constraints;

import android.content.Context;

import executor.TrackerConfig;

import trackers.ConstraintTrackers;

import model.WorkSpec;

/**
 * A {@link ConstraintController} for the storage-not-low constraint.
 */
public class StorageNotLowController extends ConstraintController<Boolean> {


    /**
     * @param context The application {@link Context }
     */
    public StorageNotLowController(Context context, TrackerConfig taskExecutor) {
        super(ConstraintTrackers.getInstance(context,taskExecutor).getStorageNotLowTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        return workSpec.constraints.requiresStorageNotLow();
    }

    @Override
    boolean isSatisfied(Boolean value) {
        // True exactly when the tracked value is false; a null Boolean would throw
        // NullPointerException on unboxing.
        return !value;
    }

}
