/*
 * Ties the unmetered-network work constraint to the shared network-state tracker and reports
 * whether the current network blocks work needing an unmetered connection.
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
 * A {@link ConstraintController} for unmetered networks.
 */
public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    /**
     * @param context The application {@link Context}
     */
    public NetworkUnmeteredController(Context context, TrackerConfig taskExecutor) {
        super(ConstraintTrackers.getInstance(context,taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        // temporarily unmetered networks count as unmetered from API 30 on
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                     && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    boolean isSatisfied(NetworkState capabilities) {
        // Example: connected and unmetered gives false; connected and metered, or not connected at
        // all, gives true. The connection check comes first, so isMetered is not consulted when
        // disconnected.
        return !capabilities.isConnected() || capabilities.isMetered();
    }
}
