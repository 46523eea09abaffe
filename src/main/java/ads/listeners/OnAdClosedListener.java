/*
 * Callback run once an ad has been closed.
 */
package ads.listeners;

public interface OnAdClosedListener {
    void onAdClosed();
}
