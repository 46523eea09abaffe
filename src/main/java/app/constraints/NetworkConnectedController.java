/*
 * Ties the connected-network work constraint to the shared network-state tracker and decides, by
 * platform level, whether a given network state blocks such work.
 */
package app.constraints;

import android.content.Context;
import android.os.Build;

import executor.TrackerConfig;

import core.NetworkType;

import trackers.ConstraintTrackers;

import network.NetworkState;

import model.WorkSpec;

/**
 * A {@link ConstraintController} for the connected-network constraint.
 */
public class NetworkConnectedController extends ConstraintController<NetworkState> {

    /**
     * @param context The application {@link Context}
     */
    public NetworkConnectedController(Context context, TrackerConfig trackerConfig) {
        super(ConstraintTrackers.getInstance(context,trackerConfig).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isSatisfied(NetworkState state) {
        // From API 26 the connection must also be validated: connected but unvalidated gives true,
        // as does not connected; below that, only the connected state matters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !(state.isConnected() && state.isValidated());
        } else {
            return !state.isConnected();
        }
    }
}
