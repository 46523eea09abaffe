/*
 * Hosts a single ad view, centring its first child and forwarding the ad listener, size and unit
 * id to a delegate. When that child is absent or GONE, measuring falls back to the delegate's ad
 * size, so the container keeps room for the ad before any child is shown. Measuring always runs
 * before layout, and layout reuses the measured child size.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ads.AdCallback;
import ads.ClientSettings;

import f0.AdViewDelegate;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

import w0.AdLogger;

public final class AdContainerView extends ViewGroup {
    
    /**
     * Every ad getter and setter forwards to this object; the container keeps no ad state of its
     * own.
     */
    @NotOnlyInitialized
    private AdViewDelegate delegate;
    
    protected AdContainerView() {
        super(null);
    }
    
    public AdCallback getAdListener() {
        return delegate.getAdListener();
    }

    public ClientSettings getAdSize() {
        return delegate.getAdSize();
    }

    public String getAdUnitId() {
        return delegate.getAdUnitId();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // simply center the child.
        final View child = getChildAt(0);
        // A GONE child is skipped here, just as onMeasure ignores it.
        if (child != null && child.getVisibility() != View.GONE) {
            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();
            // For example, with l=0, r=400 and a child 320 wide, childLeft is (400-320)/2 = 40 and
            // the child spans 40 to 360.
            final int childLeft = (r - l - width) / 2;
            final int childTop = (b - t - height) / 2;
            child.layout(childLeft, childTop, width + childLeft, height + childTop);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View child = getChildAt(0);
        final int childWidth;
        final int childHeight;
        // With no visible child, the ad size decides the space; if that size is unavailable, the
        // content size is 0x0.
        if (child == null || child.getVisibility() == View.GONE) { // measure the ad size.
            final Context context = getContext();
            ClientSettings adSize = null;
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                AdLogger.error("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                childWidth = adSize.width(context);
                childHeight = adSize.height(context);
            } else {
                childWidth = 0;
                childHeight = 0;
            }
        } else { // measure the child.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
        }
        // The minimums from background or minWidth/minHeight raise a smaller content size.
        final int w = Math.max(childWidth, getSuggestedMinimumWidth());
        final int h = Math.max(childHeight, getSuggestedMinimumHeight());
        // resolveSize honours the parent: an ad 320 wide under an AT_MOST 300 spec becomes 300,
        // and an EXACTLY spec always wins.
        final int width = resolveSize(w, widthMeasureSpec);
        final int height = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setAdListener(AdCallback adListener) {
        delegate.setAdListener(adListener);
    }

    public void setAdSize(ClientSettings adSize) {
        delegate.setAdSize(adSize);
    }

    public void setAdUnitId(String adUnitId) {
        delegate.setAdUnitId(adUnitId);
    }
}
