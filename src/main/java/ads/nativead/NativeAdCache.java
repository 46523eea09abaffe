/*
 * Process-wide map whose keys are weakly held and drop when collected.
 */
package ads.nativead;

import java.util.WeakHashMap;

@Deprecated
public final class NativeAdCache {
    public static final WeakHashMap adCache = new WeakHashMap<>();
}
