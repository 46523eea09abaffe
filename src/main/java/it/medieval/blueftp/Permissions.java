/*
 * Checks and requests Android runtime permissions, and reports each outcome to a
 * PermissionCallback, both for activities and for contexts that cannot show the platform's
 * permission dialog. Static groups bundle permission names by feature and SDK level, flatten joins
 * them, and checkPermissions maps each name to a grant result, counting names the platform does
 * not know as granted. The private requestPermissions picks the route: below the API 23 check it
 * posts the current results to the main thread, activities ask the platform directly (optionally
 * after a rationale dialog), and other contexts post a notification whose tap opens
 * PermissionsActivity, which answers through a ResultReceiver. The request methods return true
 * only when the outcome was posted at once.
 */
package it.medieval.blueftp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import app.notification.NotificationHelper;

import java.util.ArrayList;

public final class Permissions
{
    // Local classes & interfaces
    public interface PermissionCallback
    {
        /**
         * Receives the outcome of a request; results line up index by index with permissions. On
         * the notification route, requestCode also carries flag bits above the low 16.
         */
        public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] results);
    }
    public interface RationaleDialogCustomizer
    {
        /**
         * Called after the Cancel and OK buttons are set, so it can add a title and message or
         * replace either button before the dialog is shown.
         */
        public void customize (AlertDialog.Builder builder);
    }
    
    // Permission groups. A name unknown to the running platform counts as granted (checkPermissions),
    // so the Bluetooth and notification groups are needed only from API 31 and 33.
    public static final String[] PERMISSIONS_FS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ? new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO }
            : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public static final String[] PERMISSIONS_BT = { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE };
    public static final String[] PERMISSIONS_SN = { Manifest.permission.POST_NOTIFICATIONS };
    // Device discovery: the scan permission from API 31, the location before
    public static final String[] SEARCH_PERMISSIONS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
            : new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    // What the FTP and OPP servers need: storage, Bluetooth and their notifications
    public static final String[] SERVICE_PERMISSIONS = flatten(PERMISSIONS_FS, PERMISSIONS_BT, PERMISSIONS_SN);
    
    /**
     * Joins the groups in order into one array, skipping a null varargs array and null groups;
     * duplicates are kept, so a name found in two groups appears twice.
     */
    public static final String[] flatten (String[]... groups)
    {
        ArrayList<String> all = new ArrayList<String>();
        if (groups != null)
            for (String[] group : groups)
                if (group != null)
                    for (String permission : group) all.add(permission);
        return (all.toArray(new String[all.size()]));
    }
    /**
     * Returns the names whose result is not PERMISSION_GRANTED, in input order, or an empty array
     * when permissions is null; unknown names never show up because checkPermissions reports them
     * as granted.
     */
    public static final String[] filterMissing (Context context, String[] permissions)
    {
        ArrayList<String> missing = new ArrayList<String>();
        if (permissions != null)
        {
            int[] results = checkPermissions(context, permissions);
            for (int i = 0; i < permissions.length; i++)
                if (results[i] != PackageManager.PERMISSION_GRANTED) missing.add(permissions[i]);
        }
        return (missing.toArray(new String[missing.size()]));
    }
    public static final boolean anyMissing (Context context, String[] permissions)
    {
        return (filterMissing(context, permissions).length > 0);
    }
    /**
     * False for null results or an index past the end, so a result array shorter than the request
     * array reads as not granted.
     */
    public static final boolean isGrantedAt (int[] results, int index)
    {
        return (results != null && index < results.length && results[index] == PackageManager.PERMISSION_GRANTED);
    }
    @TargetApi(Build.VERSION_CODES.R)
    public static final boolean hasAllFilesAccess ()
    {
        return (Environment.isExternalStorageManager());
    }
    
    /**
     * Returns one result per name, at the same index; context and permissions must be non-null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static final int[] checkPermissions (Context context, String... permissions)
    {
        boolean legacy    = SdkVersion.isAtLeastApi23(SdkVersion.SdkComparison.BEFORE);
        PackageManager pm = context.getPackageManager();
        String packageName= context.getPackageName();
        int[] results     = new int[permissions.length];
        
        for (int i = 0; i < permissions.length; i++)
        {
            try
            {
                // Only used to learn whether the platform defines this name: it throws
                // NameNotFoundException otherwise, which jumps to the catch below and skips the
                // check.
                pm.getPermissionInfo(permissions[i], 0);

                // The legacy route asks the package manager about this package by name; the other
                // asks the context about itself.
                if (legacy)
                    results[i] = pm.checkPermission(permissions[i], packageName);
                else
                    results[i] = context.checkSelfPermission(permissions[i]);
            }
            // Permission unknown on this platform: treated as granted
            catch (PackageManager.NameNotFoundException ex) { results[i] = PackageManager.PERMISSION_GRANTED; }
        }
        
        return (results);
    }
    /**
     * An empty or null array gives false, so asking for nothing never counts as "all granted".
     * Example: {GRANTED, GRANTED} gives true, while {GRANTED, DENIED} stops at index 1 and gives
     * false.
     */
    public static final boolean allGranted (int[] results, int expectedResult)
    {
        if (results != null && results.length > 0)
        {
            for (int res : results)
                if (res != expectedResult) return (false);
            return (true);
        }
        return (false);
    }
    /**
     * True as soon as one entry equals expectedResult; false for null or empty input.
     */
    public static final boolean containsResult (int[] results, int expectedResult)
    {
        if (results != null)
        {
            for (int res : results)
                if (res == expectedResult) return (true);
        }
        return (false);
    }
    @TargetApi(Build.VERSION_CODES.M)
    static final void requestWithRationale (final Activity activity, RationaleDialogCustomizer customizer,
                                            final String[] permissions, final int requestCode)
    {
        if (activity == null) return;
        
        // The rationale dialog needs both a customizer and at least one permission the platform
        // says deserves an explanation; otherwise the system dialog is requested straight away.
        if (customizer != null && shouldShowRationale(activity, permissions))
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick (DialogInterface dlg, int which)
                {
                    activity.requestPermissions(permissions, requestCode);
                }
            };
            
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Cancel has no listener, so dismissing the dialog makes no request and no result
            // reaches any callback.
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.setPositiveButton(R.string.common_ok, listener);
            customizer.customize(builder);
            builder.show();
        }
        else
            activity.requestPermissions(permissions, requestCode);
    }
    /**
     * Always posts to the main looper, even from the main thread, so the callback runs after the
     * requesting method has returned. Returns what Handler.post returns.
     */
    private static final boolean postPermissionResult (final Context context,
                                                       final PermissionCallback callback,
                                                       final int requestCode,
                                                       final String[] permissions,
                                                       final int[] grantResults)
    {
        return (new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public final void run()
            {
                int[] results = grantResults;
                
                // A null grantResults means no check was made yet; the permissions are checked at
                // the time the runnable runs.
                if (results == null)
                    results = checkPermissions(context, permissions);
                callback.onRequestPermissionsResult(requestCode, permissions, results);
            }
        }));
    }
    /**
     * For a context that is also its own callback, such as an activity implementing
     * PermissionCallback.
     */
    public static final <T extends Context & PermissionCallback> boolean requestPermissions (final T context, 
                                                                                             final int requestCode,
                                                                                             RationaleDialogCustomizer customizer,
                                                                                             final String... permissions)
    {
        return (requestPermissions(context, context, requestCode, customizer, permissions));
    }
    public static final boolean requestPermissions (final Context context,
                                                    final PermissionCallback callback,
                                                    final int requestCode,
                                                    final String... permissions)
    {
        return (requestPermissions(context, callback, requestCode, null, permissions));
    }
    @TargetApi(Build.VERSION_CODES.M)
    private static final boolean requestPermissions (final Context context,
                                                     final PermissionCallback callback,
                                                     final int requestCode,
                                                     RationaleDialogCustomizer customizer,
                                                     final String... permissions)
    {
        // Below the API 23 check there is nothing to request; the callback gets the current state
        // through checkPermissions.
        if (SdkVersion.isAtLeastApi23() == false)
            return (postPermissionResult(context, callback, requestCode, permissions, null));
        
        // Services and the other contexts that are no activity (such as the widget's) go through
        // the notification
        boolean normService = !(context instanceof Activity);
        
        // The pre-check runs for non-activity contexts and for the exact API 23 case; other
        // activities always go through the request, even when everything is already granted.
        if (normService || SdkVersion.isAtLeastApi23(SdkVersion.SdkComparison.EQUAL))
        {
            int[] results = checkPermissions(context, permissions);

            // allGranted is false on an empty array, so an empty request still takes the
            // notification or dialog route below.
            if (allGranted(results, PackageManager.PERMISSION_GRANTED)) // All permissions already granted
                return (postPermissionResult(context, callback, requestCode, permissions, results));
        }
        if (normService == true) // Services can't request directly: a notification opens PermissionsActivity
        {
            ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper()))
            {
                @Override
                protected final void onReceiveResult (int resultCode, Bundle resultData)
                {
                    super.onReceiveResult(resultCode, resultData);

                    // Results whose code differs from this request, or with no data, are dropped
                    // and the callback is not called. The bits above the low 16 carry the flags
                    // PermissionsActivity sets, which the callback reads.
                    if ((resultCode & 0xFFFF) == requestCode && resultData != null)
                    {
                        int[] results     = resultData.getIntArray("{Permissions}.EXTRA_RESULTGRANTS");
                        String[] requests = resultData.getStringArray("{Permissions}.EXTRA_PERMISSIONS");
                    
                        // resultCode is passed on whole, with its high flag bits, rather than the
                        // bare requestCode.
                        callback.onRequestPermissionsResult(resultCode, requests, results);
                    }
                }
            };
            String appName;
            
            try
            {
                // Looks up the manifest entry for the context's own class as a service; for a
                // context that is no registered service this throws and appName falls back below.
                ComponentName name = new ComponentName(context, context.getClass());
                ServiceInfo info = context.getPackageManager().getServiceInfo(name, 0);
                
                // labelRes is zero when the service has no label of its own, and the lookup then
                // throws, which the catch below turns into null.
                appName = context.getResources().getString(info.labelRes);
            }
            catch (Throwable th) { appName = null; }
            
            if (appName == null || appName.isEmpty())
                appName = context.getResources().getString(R.string.app_name);
            
            Intent intent = new Intent(context, PermissionsActivity.class);
            // Needed because the start may come from outside an activity, which has no task to
            // start into.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The receiver and the request travel as extras so that PermissionsActivity can hand
            // the grants back to this process under the same request code.
            intent.putExtra("{Permissions}.EXTRA_RECEIVER", receiver);
            intent.putExtra("{Permissions}.EXTRA_REQUESTCODE", requestCode);
            intent.putExtra("{Permissions}.EXTRA_PERMISSIONS", permissions);
                
            // The request code keys the pending intent, so FLAG_UPDATE_CURRENT replaces the extras
            // only of a pending request with the same code, and each code's receiver and
            // permissions reach PermissionsActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Tapping opens PermissionsActivity and, through setAutoCancel, removes the
            // notification; setOnlyAlertOnce keeps a repeated post from alerting again.
            Notification notification = new Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.notify_perm)
                    .setColor(0xFFDE8D00)
                    .setTicker(appName)
                    .setContentText(context.getResources().getString(R.string.grant_permissions))
                    .setContentTitle(appName)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build();
                    
            // The request code is passed along with the notification, tying the notification to
            // the same request as the pending intent.
            NotificationHelper.show(context, requestCode, notification);

        }
        else if (context instanceof Activity) // Normal activity dialog
            requestWithRationale((Activity) context, customizer, permissions, requestCode);
        
        // False here means the result will arrive later through the callback, or not at all if the
        // user ignores the notification or cancels the dialog.
        return (false);
    }
    public static final <T extends Context & PermissionCallback> boolean requestPermissions (final T context, 
                                                                                             final int requestCode,
                                                                                             final String... permissions)
    {
        return (requestPermissions(context, context, requestCode, null, permissions));
    }
    /**
     * Flattens the groups and requests them as one batch, so the callback gets a single result
     * array covering every group in order.
     */
    public static final <T extends Context & PermissionCallback> boolean requestPermissionGroups (final T context, 
                                                                                                  final int requestCode,
                                                                                                  final String[]... groups)
    {
        return (requestPermissions(context, context, requestCode, null, flatten(groups)));
    }
    @TargetApi(Build.VERSION_CODES.M)
    private static final boolean shouldShowRationale (Activity activity, String... permissions)
    {
        // Null names are skipped; an empty or null list, or a null activity, means no rationale.
        if (activity != null && permissions != null && permissions.length > 0)
        {
            for (String permission : permissions)
                if (permission != null && activity.shouldShowRequestPermissionRationale(permission))
                    return (true);
        }
        return (false);
    }
}
