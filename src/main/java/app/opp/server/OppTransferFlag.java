/*
 * Carries a prompt's accept or deny answer next to the finished state inherited from SignalLock,
 * and updateState sets both under one lock.
 */
package app.opp.server;

import app.transfer.SignalLock;

public final class OppTransferFlag extends SignalLock {

    private boolean accepted;

    public final synchronized boolean isAccepted() { return accepted; }
    public final synchronized void updateState(boolean accepted, boolean finished) { this.accepted = accepted; super.setFinished(finished); }

}
