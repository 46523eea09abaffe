package app.constraints;

import android.content.Context;
import android.os.Build;

import core.Logger;

import core.NetworkType;

import executor.TrackerConfig;

import trackers.ConstraintTrackers;

import network.NetworkState;

import model.WorkSpec;

/**
 * A {@link ConstraintController} for metered networks.
 * <p>
 * Before API 26 only the connected state is checked.
 */
public class NetworkMeteredController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.createTag("NetworkMeteredCtrlr");

    /**
     * @param context The application {@link Context}
     */
    public NetworkMeteredController(Context context, TrackerConfig trackerConfig) {
        super(ConstraintTrackers.getInstance(context,trackerConfig).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isSatisfied(NetworkState capabilities) {
        // Below API 26, any connected network passes, whether it is metered or not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.get().debug(TAG, "Metered network constraint is not supported before API 26, " +
                            "only checking for connected state.");
            // We only know the connected state here, so return the opposite in terms of constrained.
            return !capabilities.isConnected();
        }

        // Return true if not connected OR if not a metered network.
        return !(capabilities.isConnected() && capabilities.isMetered());
    }
}
