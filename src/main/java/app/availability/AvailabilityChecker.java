/*
 * Exposes availability codes through one shared instance that forwards to AvailabilityUtil;
 * getErrorCode returns 18 instead of the underlying code whenever AvailabilityUtil reports that
 * result as temporarily unavailable.
 */
package app.availability;

import android.content.Context;

public class AvailabilityChecker {
    public static final int SUCCESS = AvailabilityUtil.SUCCESS;
    private static final AvailabilityChecker INSTANCE = new AvailabilityChecker();

    AvailabilityChecker() {
    }

    public static AvailabilityChecker getInstance() {
        return INSTANCE;
    }

    public int getAvailabilityCode(Context context) {
        return AvailabilityUtil.getAvailabilityCode(context);
    }

    public int getErrorCode(Context context, int code) {
        int result = AvailabilityUtil.getErrorCode(context, code);
        return AvailabilityUtil.isTemporarilyUnavailable(context, result) ? 18 : result;
    }
}
