package app.support;

import android.content.Context;
import android.os.PowerManager;

import it.medieval.blueftp.Settings2;

/**
 * An helper class that encapsulates thread-safe public static wake lock acquire and release operations.
 *
 */
public final class WakeLockManager {
    /**
     * All state is static and guarded by the class lock; every method except acquireWakeUp is
     * synchronized.
     */
    private static PowerManager        powerManager;
    private static PowerManager.WakeLock wakeUpLock;
    private static PowerManager.WakeLock cpuLock;
    private static boolean               wakeUpEnabled;
    private static boolean               lockEnabled;
    private static int                   holdCount;


    /**
     * Creates the wake locks and reads the wake up/lock settings.
     */
    public static final synchronized void initialize(final Context ctx) {
        /** do nothing if this object is alredy initialized **/
        if (isReady()) return;

        // Any failure leaves the fields null, so isReady stays false and a later initialize call
        // tries again.
        try {
            /** get power manager reference **/
            final PowerManager manager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            /** get wake up lock **/
            final PowerManager.WakeLock _wu = manager.newWakeLock(/**
                            * SCREEN_BRIGHT_WAKE_LOCK Wake lock level: Wake lock that ensures that the screen
                            * and keyboard backlights are on at full brightness.
                            * ACQUIRE_CAUSES_WAKEUP Turn the screen on when the wake lock is acquired.
                            * ON_AFTER_RELEASE Turn on the screen when the wake lock is released. Has no effect
                            * if the wake lock is held when the screen is not off.
                            */
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            /** tag**/
                            "BlueFTP_WU");
            /** get wake lock **/
            final PowerManager.WakeLock _cpu = manager.newWakeLock(/**
                             * PARTIAL_WAKE_LOCK Wake lock level: Wake lock that ensures that the CPU is
                             * running.The screen and keyboard backlight will be allowed to go off.
                             */
                             PowerManager.PARTIAL_WAKE_LOCK,
                             /** tag**/
                             "BlueFTP_WL"
                    );
            /** set reference counting **/
            _cpu.setReferenceCounted(true);

            /** get wake up/lock settings **/
            Settings2.applySettings(ctx);
            final boolean _wuSet = Settings2.isWakeUpEnabled();
            final boolean _lock  = Settings2.isWakeLockEnabled();
            /** initialize resource **/
            holdCount  = 0;
            powerManager  = manager;
            wakeUpLock    = _wu;
            cpuLock       = _cpu;
            wakeUpEnabled = _wuSet;
            lockEnabled   = _lock;
        } catch (final Throwable t) {}
    }

    /**
     * Tells whether the power manager and both wake locks are available.
     */
    public static final synchronized boolean isReady() {
        return ((powerManager != null) && (wakeUpLock != null) && (cpuLock != null));
    }

    public static final synchronized boolean isLockEnabled() {
        return lockEnabled;
    }

    public static final synchronized boolean isWakeUpEnabled() {
        return wakeUpEnabled;
    }

    /**
     * The hold count grows even when the lock is disabled, so enabling it later can acquire once
     * per holder.
     */
    public static final synchronized boolean acquireLock() {
        ++holdCount;
        if (isLockEnabled()) {

            try {

                /** holds lock **/
                cpuLock.acquire();
                /** lock is acquired **/
                return true;
            } catch (final Throwable t) {

                /** acquire failed **/
                return false;
            }
        }
        /** no lock **/
        return false;
    }

    /**
     * Enables or disables the CPU lock, releasing or re-acquiring it for the current holders.
     */
    public static final synchronized void setLockEnabled(final boolean value) {
        if (value != lockEnabled) {

            // A reference-counted lock needs one release per acquire, so it is released until no
            // hold is left.
            if (lockEnabled) {
                /** Release current lock. */
                try {
                    while (cpuLock.isHeld()) {
                        cpuLock.release();
                    }
                } catch (final Throwable t) {}
            }

            // Checks the old value, which is still unchanged here, so re-acquiring happens only
            // when switching from disabled to enabled.
            if (!lockEnabled) {
                /** Re-acquire the lock once per holder. */
                try {
                    // With holdCount 3 the lock is acquired 3 times, matching three later
                    // releaseLock calls.
                    for (int t = 0; t < holdCount; ++t) {
                        cpuLock.acquire();
                    }
                } catch (final Throwable t) {}
            }
            lockEnabled = value;
        }
    }

    public static final synchronized void setWakeUpEnabled(final boolean value) {
        if (value != wakeUpEnabled) {
            wakeUpEnabled = value;
        }
    }

    /**
     * Releases the CPU lock once if the lock is enabled.
     */
    public static final synchronized boolean releaseLock() {
        // The count drops even when the lock is disabled, keeping it paired with acquireLock.
        --holdCount;
        if (isLockEnabled()) {

            try {

                /** holds lock **/
                cpuLock.release();
                /** lock is released **/
                return true;
            } catch (final Throwable t) {

                /** release failed **/
                return false;
            }
        }
        /** no lock was required to be released **/
        return false;
    }

    /**
     * Wakes up the screen for 10 seconds.
     */
    public static final void acquireWakeUp() {
        /** wake up screen for 10 seconds **/
        acquireWakeUpFor(/**
                        * 10 seconds
                        */
                        10000
                );
    }

    /**
     * Runs WakeUp lock if enabled.
     */
    public static final synchronized void acquireWakeUpFor(final long duration) {
        // The timed acquire releases itself after the duration, so no release call is needed.
        if (isWakeUpEnabled()) {

            try {

                /** acquires wake up **/
                wakeUpLock.acquire(duration);
            } catch (final Throwable t) {
                /** Ignore wake up error. */
            }
        }
    }
}
