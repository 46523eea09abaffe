package app.constraints;

import android.content.Context;

import executor.TrackerConfig;

import trackers.ConstraintTrackers;

import model.WorkSpec;

/**
 * A {@link ConstraintController} for the battery-not-low constraint.
 */

public class BatteryNotLowController extends ConstraintController<Boolean> {



    /**
     * @param context The application {@link Context }
     */
    public BatteryNotLowController(Context context, TrackerConfig trackerConfig) {
        super(ConstraintTrackers.getInstance(context,trackerConfig).getBatteryNotLowTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        // Only work specs that require battery-not-low are gated by this controller.
        return workSpec.constraints.requiresBatteryNotLow();
    }

    /**
     * A true result holds the work back. The work runs only when the tracker reports true.
     */
    @Override
    boolean isSatisfied(Boolean value) {
        // constrained while the battery is not reported as not low
        return !value;
    }
}
