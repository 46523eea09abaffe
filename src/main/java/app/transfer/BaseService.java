/*
 * Runs a Bluetooth transfer service whose subclasses supply the transfer thread, the foreground
 * notification, the service UUID and the request code. onCreate registers with
 * BluetoothController. When Bluetooth is on and the UUID is not yet registered with the SDP
 * manager, it asks for the service permissions, and onRequestPermissionsResult then starts the
 * thread. Bluetooth state events cancel or restart the transfer, and onStartCommand handles
 * force-stop and restart commands and moves the service in or out of the foreground. Static
 * helpers start, stop and restart services, tell registered listeners when any subclass starts or
 * stops, and queue toasts through a delayed main-thread handler.
 */
package app.transfer;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import app.support.LocaleManager;
import app.support.PermissionDeniedException;
import app.support.AppSettings;
import app.support.ResourceUtils;
import app.transfer.NotificationActivity.NotifyStyle;

import it.medieval.blueftp.MessageBox;
import it.medieval.blueftp.Permissions;
import it.medieval.blueftp.R;
import it.medieval.blueftp.SdkVersion;
import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.WPanel;

import app.notification.NotificationHelper;

import app.bluetooth2.BluetoothController;
import app.bluetooth2.BluetoothService;
import app.bluetooth2.DiscoveryListener;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseService extends Service implements Permissions.PermissionCallback, DiscoveryListener
{
    // - protected fields --------------------------------------------------------------------------------------------------------------------------------

    protected BluetoothService bluetooth;
    /**
     * Set only by startTransfer, which first checks that it is null, and cleared by
     * stopTransferThread; the start paths all test for null, so one thread at a time belongs to a
     * service instance.
     */
    protected TransferThread transferThread;

    // - public abstract methods -------------------------------------------------------------------------------------------------------------------------

    public abstract void showTextStatus(final String message, final NotifyStyle style, final Throwable error);

    public abstract void showStatusMessage(final int message, final NotifyStyle style, final Throwable error);

    // - public methods ----------------------------------------------------------------------------------------------------------------------------------

    public final void showTextNotification(final String message, final NotifyStyle style)
    {
        showTextStatus(message, style, null);
    }

    public final void showNotification(final int message, final NotifyStyle style)
    {
        showStatusMessage(message, style, null);
    }

    /**
     * Queues a toast on the main looper about 250 ms later, and does nothing before onCreate
     * creates notifyHandler. The array order must match the casts in MessageHandler.handleMessage:
     * context, title, message, icon.
     */
    public final void postNotification(final Context ctx, final CharSequence title, final CharSequence message, final int icon)
    {
        if (notifyHandler != null)
            notifyHandler.post(new Object[]
            {
                    ctx, title, message, icon
            });
    }

    /**
     * Does nothing before onCreate creates the scanner, or for a null path; the null MIME type
     * lets the scanner infer the type from the file name.
     */
    public final void scanMediaFile(final String path)
    {
        if (mediaScanner != null && path != null)
            mediaScanner.scanFile(path, null);
    }

    // - public static classes ---------------------------------------------------------------------------------------------------------------------------

    public interface ServiceListener
    {
        /**
         * Called with the service class and true after that class is created, and with false after
         * it is destroyed, for each listener registered for that class.
         */
        public void onServiceStateChanged(final Class<? extends BaseService> clazz, final boolean running);
    }

    // - protected static classes ------------------------------------------------------------------------------------------------------------------------

    protected static final class ListenerEntry
    {
        // - constructors --------------------------------------------------------------------------------------------------------------------------------

        public ListenerEntry(final Class<? extends BaseService> clazz, final ServiceListener listener)
        {
            this.serviceClass = clazz;
            this.listener = listener;
        }

        // - properties ----------------------------------------------------------------------------------------------------------------------------------

        public final Class<? extends BaseService> serviceClass;
        public final ServiceListener listener;

        // - util methods --------------------------------------------------------------------------------------------------------------------------------

        @Override
        public final boolean equals(final Object other)
        {
            // Two entries are equal when both the service class and the listener are equal. This
            // lets addListener reject a repeated pair and lets removeListener find an entry
            // through a fresh copy; both fields must be non-null, which those callers check.
            if (this != other)
            {
                if (other == null || ListenerEntry.class != other.getClass())
                    return false;

                final ListenerEntry entry = (ListenerEntry) other;
                return (this.serviceClass.equals(entry.serviceClass) && this.listener.equals(entry.listener));
            }
            return true;
        }

        @Override
        public final int hashCode()
        {
            // Hashes the same two fields that equals compares, so equal entries hash alike.
            return Objects.hash(serviceClass, listener);
        }
    }

    // - private static classes ---------------------------------------------------------------------------------------------------------------------------

    private static final class MessageHandler extends Handler
    {
        // - constructors --------------------------------------------------------------------------------------------------------------------------------

        public MessageHandler(final int what)
        {
            // Bound to the main looper, so toasts are shown on the UI thread whatever thread posts
            // them.
            super(Looper.getMainLooper());
            this.what = what;
        }

        // - util methods --------------------------------------------------------------------------------------------------------------------------------

        private final void sendDelayed(int what, final Object obj)
        {
            final Message msg = Message.obtain(this);
            msg.what = what;
            msg.obj = obj;

            // Every toast waits 250 ms; requests posted one after another keep their order.
            this.sendMessageDelayed(msg, 250);
        }

        public final void post(final Object[] args)
        {
            sendDelayed(this.what, args);
        }

        @Override
        public final void handleMessage(final Message msg)
        {
            // Messages with another what value are ignored, and a wrong argument type or a failing
            // toast is swallowed here instead of propagating into the looper.
            if (msg != null && msg.what == what)
            {
                if (msg.obj instanceof Object[])
                {
                    try
                    {
                        // args: context, title, message, icon
                        final Object[] args = (Object[]) msg.obj;
                        MessageBox.showToastText((Context) args[0], (CharSequence) args[1], (CharSequence) args[2], (Integer) args[3]);
                    }
                    catch (final Throwable ignored)
                    {
                        // nop
                    }
                }
            }
        }

        // - private fields ------------------------------------------------------------------------------------------------------------------------------

        private final int what;
    }

    // - private fields ----------------------------------------------------------------------------------------------------------------------------------

    private final AtomicBoolean running;
    /**
     * Null means no foreground state has been recorded; onStartCommand compares against it and
     * onDestroy resets it to null.
     */
    private final AtomicReference<Boolean> foregroundState;
    /**
     * Static and shared by every subclass. All access synchronizes on the list itself, and
     * notifications pick entries by service class.
     */
    private static final ArrayList<ListenerEntry> listeners = new ArrayList<>();
    private LocaleManager localeManager;
    private MediaScannerConnection mediaScanner;
    private MessageHandler notifyHandler;

    // - constructors ------------------------------------------------------------------------------------------------------------------------------------

    protected BaseService(final AtomicBoolean running, final AtomicReference<Boolean> foregroundState)
    {
        // The subclass hands in the objects that hold the running flag and the foreground state,
        // so any code sharing them can read them. onCreate and onDestroy write running;
        // onStartCommand and onDestroy write the foreground state.
        this.running = running;
        this.foregroundState = foregroundState;
    }

    // - util methods ------------------------------------------------------------------------------------------------------------------------------------

    private final void requestServicePermissions()
    {
        // request the permissions; the transfer starts in onRequestPermissionsResult
        Permissions.requestPermissions(this, getRequestCode(), Permissions.SERVICE_PERMISSIONS);
    }

    /**
     * Cancels through a local copy, then clears the field so a later Bluetooth state 2 event or
     * restart command can start a fresh thread.
     */
    private final void stopTransferThread()
    {
        final TransferThread thread = transferThread;
        if (thread != null)
        {
            thread.cancel();
            transferThread = null;
        }
    }

    /**
     * Calls each listener registered for exactly this class while holding the list lock; a
     * listener that throws does not stop the others, and a null class notifies no one.
     */
    private static void notifyServiceListeners(final Class<? extends BaseService> clazz, final boolean running)
    {
        if (clazz != null)
        {
            synchronized (listeners)
            {
                for (final ListenerEntry entry : listeners)
                {
                    if (clazz.equals(entry.serviceClass))
                        try
                        {
                            entry.listener.onServiceStateChanged(clazz, running);
                        }
                        catch (final Throwable ignored)
                        {
                            // nop
                        }
                }
            }
        }
    }

    private final void unregisterBluetooth()
    {
        try
        {
            BluetoothController.unregister(this);
        }
        catch (final Throwable ignored)
        {
            // nop
        }
    }

    /**
     * Does nothing while a thread exists. If creation or start throws, the opp_tp_start error is
     * shown, the field is cleared and the service stops itself.
     */
    private final void startTransfer()
    {
        if (transferThread == null)
            try
            {
                transferThread = createTransferThread();
                transferThread.start();
            }
            catch (final Throwable t)
            {
                showStatusMessage(R.string.opp_tp_start, NotifyStyle.Error, t);
                transferThread = null;

                // show error and shutdown service
                stopSelf();
            }
    }

    /**
     * Always returns true, so in guards that chain it after other conditions with && it only adds
     * the side effect of requesting scan mode 3. A failure to set the mode is ignored.
     */
    private final boolean setBluetoothMode()
    {
        try
        {
            // change the mode
            bluetooth.setScanMode(3);
        }
        catch (final Throwable ignored)
        {
            // nop
        }
        return true;
    }

    /**
     * Registers this object with BluetoothController and keeps the hardware handle. A thrown error
     * is shown and gives false; otherwise the result is whether the controller reports Bluetooth
     * enabled, so onCreate also stops the service when Bluetooth is off at start.
     */
    private final boolean initBluetooth()
    {
        try
        {
            BluetoothController.register(this);
            this.bluetooth = BluetoothController.getHardware();
        }
        catch (final Throwable t)
        {
            showStatusMessage(R.string.opp_bt_init, NotifyStyle.Error, t);
            return false;
        }
        return BluetoothController.isEnabled();
    }

    /**
     * Any exception, including the one from a null bluetooth field before initBluetooth succeeds,
     * counts as disabled.
     */
    private final boolean isBluetoothEnabled()
    {
        boolean enabled;
        try
        {
            // check if bluetooth is already on
            enabled = this.bluetooth.isEnabled();
        }
        catch (final Throwable ignored)
        {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Builds an intent for the given class that onStartCommand recognises by CATEGORY_ALTERNATIVE
     * plus the force-stop action, and answers with stopSelf.
     */
    protected final Intent forceStopIntent(final Class<?> clazz)
    {
        final Intent intent = new Intent(this, clazz);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setAction("it.medieval.service.ACTION_FORCESTOP");
        return intent;
    }

    /**
     * Used as the foreground notification when onStartCommand receives a true foreground extra.
     */
    protected abstract Notification createNotification();

    /**
     * Called by startTransfer only while transferThread is null; the returned thread is started at
     * once and later stopped through TransferThread.cancel.
     */
    protected abstract TransferThread createTransferThread() throws IllegalAccessException;

    /**
     * Serves as the permission request code, the toast handler's message what, the id for
     * cancelNotification and the low bits of the foreground notification id.
     */
    protected abstract short getRequestCode();

    /**
     * onCreate stops the service when the SDP manager already reports this UUID as registered.
     */
    protected abstract UUID getServiceUuid();

    private void cancelNotification()
    {
        try
        {
            NotificationHelper.cancel(this, getRequestCode());
        }
        catch (final Throwable ignored)
        {
            // nop
        }
    }

    // - public static methods ---------------------------------------------------------------------------------------------------------------------------

    protected static boolean addListener(final Class<? extends BaseService> clazz, final ServiceListener listener)
    {
        // Returns true only when the pair was not registered yet. A null class or listener, or a
        // duplicate pair, gives false and leaves the list unchanged.
        if (clazz != null && listener != null)
            synchronized (listeners)
            {
                final ListenerEntry entry = new ListenerEntry(clazz, listener);
                if (!listeners.contains(entry))
                    return listeners.add(entry);
            }

        return false;
    }

    /**
     * Removes the entry equal to this pair; returns false for null arguments or when no such pair
     * is registered.
     */
    protected static boolean removeListener(final Class<? extends BaseService> clazz, final ServiceListener listener)
    {
        if (clazz != null && listener != null)
            synchronized (listeners)
            {
                return listeners.remove(new ListenerEntry(clazz, listener));
            }

        return false;
    }

    /**
     * Sends the restart command that onStartCommand recognises. It answers by cancelling the
     * notification when all service permissions are granted, and by asking for permissions again
     * if no transfer runs. Returns true when startService yields a component; null arguments or a
     * thrown error give false.
     */
    protected static final boolean restartService(final Context ctx, final Class<?> clazz)
    {
        boolean result = false;

        if (ctx != null && clazz != null)
        {
            final Intent intent = new Intent(ctx, clazz);
            intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            intent.setAction("it.medieval.service.ACTION_RESTART");

            try
            {
                // force service to be started
                result = (ctx.startService(intent) != null);
            }
            catch (final Throwable ignored)
            {
                // nop
            }
        }
        return result;
    }

    /**
     * Chooses the foreground mode from the policy. OFF clears the request when the SdkVersion
     * BEFORE check holds; NEVER refuses any foreground request and returns false without starting;
     * ALWAYS forces it; AUTOMATIC keeps the caller's choice. For example, AUTOMATIC with
     * foreground true puts true in the extra and, on API 26 and up, uses startForegroundService.
     */
    protected static final boolean startServiceCompat(final Context ctx, final Class<?> clazz, boolean foreground, final ForegroundPolicy policy)
    {
        boolean result = false;
        if (ctx != null && clazz != null)
        {
            final Intent intent = new Intent(ctx, clazz);
            if ((policy == ForegroundPolicy.OFF) && SdkVersion.isAtLeastApi26(SdkVersion.SdkComparison.BEFORE))
                foreground = false;

            if ((policy == ForegroundPolicy.NEVER) && foreground)
                return false;

            final boolean startForeground = ((policy == ForegroundPolicy.ALWAYS) || foreground);
            intent.putExtra("it.medieval.service.EXTRA_FOREGROUND", startForeground);

            try
            {
                final ComponentName cm;
                if (startForeground && SdkVersion.isAtLeastApi26())
                    cm = ctx.startForegroundService(intent);
                else
                    cm = ctx.startService(intent);

                // True only when the started component is exactly this class in ctx's package; a
                // null result or a thrown error gives false.
                result = (new ComponentName(ctx, clazz)).equals(cm);
            }
            catch (final Throwable ignored)
            {
                // nop
            }
        }
        return result;
    }

    /**
     * Returns the result of stopService; null arguments or a thrown error give false.
     */
    protected static final boolean stopServiceCompat(final Context ctx, final Class<?> clazz)
    {
        boolean result = false;
        if (ctx != null && clazz != null)
        {
            final Intent intent = new Intent(ctx, clazz);
            try
            {
                result = ctx.stopService(intent);
            }
            catch (final Throwable ignored)
            {
                // nop
            }
        }
        return result;
    }

    // - over-ridden methods -----------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onStateChanged(final int state, final int previous)
    {
        // bluetooth turned on: request the permissions to start the transfer
        if ((this.transferThread == null) && (state == 2) && this.setBluetoothMode())
            requestServicePermissions();

        // State 0 with a running transfer warns the user and cancels the thread. The service
        // itself keeps running, so a later state 2 event can start a new transfer through the
        // permission request.
        if ((state == 0) && (this.transferThread != null))
        {
            // notify the user
            showNotification(R.string.opp_bt_stop, NotifyStyle.Warn);

            // stop transfers
            stopTransferThread();
        }
    }

    /**
     * Any scan mode other than 3 is set back to 3, keeping the mode pinned while the service
     * listens.
     */
    @Override
    public final void onScanModeChanged(final int mode, final int previous)
    {
        if (mode != 3)
            this.setBluetoothMode();
    }

    @Override
    public final void onLocalNameChanged(final String name)
    {
    }

    // - Service members ---------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected final void attachBaseContext(final Context base)
    {
        // configure the locale
        localeManager = new LocaleManager(base);

        // configure the locale context
        super.attachBaseContext(LocaleManager.wrapContext(base));
    }

    /**
     * The running flag is set and listeners are told before any setup, so they hear true even when
     * setup ends in stopSelf; onDestroy reports false afterwards.
     */
    @Override
    public void onCreate()
    {
        running.set(true);
        notifyServiceListeners(getClass(), true);

        super.onCreate();
        ResourceUtils.init(this);
        Settings2.applySettings(this);
        WPanel.requestUpdate(this);

        try
        {
            // Creation or connection failures are ignored; if construction failed, the field stays
            // null and scanMediaFile does nothing.
            mediaScanner = new MediaScannerConnection(this, null);
            mediaScanner.connect();
        }
        catch (final Throwable ignored)
        {
        }
        // Uses the request code as the message what that handleMessage checks.
        notifyHandler = new MessageHandler(getRequestCode());

        // init bluetooth status on start
        if (initBluetooth())
        {
            // If the SDP manager already reports this UUID as registered, the service stops
            // instead of listening for Bluetooth changes.
            if (this.bluetooth.getSdpManager().isRegistered(getServiceUuid(), false))
            {
                this.stopSelf();
            }
            else
            {
                // ... listen for changes on bluetooth
                this.bluetooth.addDiscoveryListener(this);

                // activate the transfer if the bluetooth is already on
                if ((this.transferThread == null) && (isBluetoothEnabled()) && this.setBluetoothMode())
                    requestServicePermissions();
            }
        }
        else
        {
            // finish execution
            this.stopSelf();
        }
    }

    /**
     * Force-stop and restart commands return early without touching the foreground state. For
     * other intents, the foreground extra is compared by reference with the saved state; autoboxed
     * values are the shared Boolean.TRUE and FALSE, so equal values compare equal. An intent
     * without the extra, or a null intent, saves null without changing the foreground mode.
     */
    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        Boolean foreground = null;

        if (intent != null)
        {
            // check for commands
            if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE))
            {
                if ("it.medieval.service.ACTION_FORCESTOP".equals(intent.getAction()))
                {
                    // stop execution
                    this.stopSelf();
                    return super.onStartCommand(intent, flags, startId);
                }
                else if ("it.medieval.service.ACTION_RESTART".equals(intent.getAction()))
                {
                    // restart execution
                    if (Permissions.allGranted(Permissions.checkPermissions(this, Permissions.SERVICE_PERMISSIONS), PackageManager.PERMISSION_GRANTED))
                        cancelNotification();

                    if ((this.transferThread == null) && (isBluetoothEnabled()) && this.setBluetoothMode())
                        requestServicePermissions();
                    return super.onStartCommand(intent, flags, startId);
                }
            }

            // check to update foreground status
            if (intent.hasExtra("it.medieval.service.EXTRA_FOREGROUND"))
                foreground = intent.getBooleanExtra("it.medieval.service.EXTRA_FOREGROUND", false);
        }

        if (foreground != foregroundState.get())
        {
            try
            {
                // With request code 5, for example, the foreground notification id is 0xabba0005.
                if (Boolean.TRUE == foreground)
                    startForeground(0xabba0000 | getRequestCode(), createNotification());

                if (Boolean.FALSE == foreground)
                    stopForeground(true);
            }
            catch (final Throwable ignored)
            {
                // nop
            }
        }

        foregroundState.set(foreground);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final IBinder onBind(final Intent intent)
    {
        // Returning null means clients cannot bind, so the service runs only through start
        // commands.
        return null;
    }

    @Override
    public final boolean onUnbind(final Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public final void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale with the manager created in attachBaseContext, which runs before
        // any configuration change can reach the service.
        localeManager.applyLocale(this, null);
    }

    @Override
    public final void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);
    }

    @Override
    public final void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public final void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Tears down the notification, the foreground mode, the Bluetooth listener, the transfer
     * thread, the widget, the media scanner and the controller registration, in that order. Most
     * steps catch their own errors so that later steps still run, and listeners hear false only
     * after super.onDestroy.
     */
    @Override
    public final void onDestroy()
    {
        cancelNotification();

        if (Boolean.TRUE == foregroundState.get())
            try
            {
                stopForeground(true);
            }
            catch (final Throwable ignored)
            {
                // nop
            }
        foregroundState.set(null);

        // unregister bluetooth changes
        try
        {
            if (this.bluetooth != null)
                this.bluetooth.removeDiscoveryListener(this);
        }
        catch (final Throwable ignored)
        {
            // nop
        }

        // stop transfer thread ASAP
        stopTransferThread();

        // refresh the widget
        WPanel.requestUpdate(this);

        // close media scanner
        try
        {
            // A scanner left null by a failed onCreate throws here, and the error is ignored.
            mediaScanner.disconnect();
        }
        catch (final Throwable ignored)
        {
            // nop
        }

        unregisterBluetooth();

        // close all
        super.onDestroy();

        running.set(false);
        notifyServiceListeners(getClass(), false);
    }

    // - Permissions Members -----------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The hook runs whenever the result's hasFlag is true, before the request code check and
        // independent of it.
        final AppSettings result = new AppSettings(requestCode, permissions, grantResults);

        if (result.hasFlag())
            onPermissionsGranted();

        if (result.matchesRequest(getRequestCode()))
            try
            {
                // When all permissions are granted, the transfer starts only if none runs and
                // Bluetooth is still on. A denial becomes a PermissionDeniedException so it shares
                // the catch below, which shows the opp_tp_start error and stops the service.
                if (result.areGrantedAll(Permissions.SERVICE_PERMISSIONS))
                {
                    // start the receiver/sender
                    if ((this.transferThread == null) && (isBluetoothEnabled()) && this.setBluetoothMode())
                        startTransfer();
                }
                else
                    throw new PermissionDeniedException(permissions, grantResults);
            }
            catch (final Throwable t)
            {
                showStatusMessage(R.string.opp_tp_start, NotifyStyle.Error, t);

                // show error and shutdown service
                stopSelf();
            }
    }

    /**
     * Empty hook called from onRequestPermissionsResult when the result's hasFlag is true; it is
     * not final, so subclasses can override it.
     */
    public void onPermissionsGranted()
    {
    }
}
