package app.ftp;

import app.transfer.SignalLock;

/**
 * Holds the user's answer to one connection prompt: allowed, and read-only.
 */
public final class FtpNotifyState extends SignalLock {
	private boolean allowed, readOnly;

	public final synchronized boolean isAllowed() {
		return (this.allowed);
	}

	public final synchronized boolean isReadOnly() {
		return (this.readOnly);
	}

	/**
	 * Both flags are set before finished is signalled so a waiter never sees the finish without
	 * the answer.
	 */
	public final synchronized void updateFlags(boolean allowed, boolean readOnly, boolean finished) {
		this.allowed = allowed;
		this.readOnly = readOnly;
		super.setFinished(finished);
	}
}
