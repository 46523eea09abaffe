package app.ftp;

import app.transfer.SignalLock;

/**
 * Holds the user's answer to one connection prompt: recv means allowed, send means read-only.
 */
public final class FtpNotifyState extends SignalLock {
	private boolean mexRecv, mexSend;

	public final synchronized boolean getMexRecv() {
		return (this.mexRecv);
	}

	public final synchronized boolean getMexSend() {
		return (this.mexSend);
	}

	/**
	 * Both flags are set before finished is signalled so a waiter never sees the finish without
	 * the answer.
	 */
	public final synchronized void updateFlags(boolean recv, boolean send, boolean finished) {
		this.mexRecv = recv;
		this.mexSend = send;
		super.setFinished(finished);
	}
}
