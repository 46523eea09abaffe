package app.constraints;

import android.content.Context;

import executor.TrackerConfig;

import trackers.ConstraintTrackers;

import model.WorkSpec;

/**
 * A {@link ConstraintController} for the device-idle constraint.
 */
public class IdleController extends ConstraintController<Boolean> {

    /**
     * @param context The application {@link Context}
     */
    public IdleController(Context context, TrackerConfig taskExecutor) {
        super(ConstraintTrackers.getInstance(context,taskExecutor).getDeviceIdleTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        // Only work that requires device idle is gated here. The value comes from the device-idle
        // tracker.
        return workSpec.constraints.requiresDeviceIdle();
    }

    @Override
    boolean isSatisfied(Boolean isIdle) {
        // constrained while the device is not idle
        return !isIdle;
    }

}
