/*
 * Callback that receives an ad's new width and height.
 */
package ads.listeners;

public interface OnDimensionsChangedListener {
    void onDimensionsChanged(int width, int height);
}
