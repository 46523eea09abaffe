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
 * A {@link ConstraintController} for non-roaming networks.
 * <p>
 * Before API 24 only the connected state is checked.
 */
public class NetworkNotRoamingController extends ConstraintController<NetworkState> {

    private static final String TAG = Logger.createTag("NetworkNotRoamingCtrlr");

    /**
     * @param context The application {@link Context}
     */
    public NetworkNotRoamingController(Context context,TrackerConfig trackerConfig) {
        super(ConstraintTrackers.getInstance(context,trackerConfig).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isSatisfied(NetworkState capabilities) {

        // Below API 24, a connected network passes even while roaming.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Logger.get().debug(TAG, "Not-roaming network constraint is not supported before API "
                            + "24, only checking for connected state.");
            // We only know the connected state here, so return the opposite in terms of constrained.
            return !capabilities.isConnected();
        }

        // From API 24, being offline or roaming returns true and holds the work back.
        return !(capabilities.isConnected() && capabilities.isNotRoaming());
    }
}
