package it.medieval.blueftp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import notifications.NotificationHelper;

public final class Permissions
{
    // Local classes & interfaces
    public interface PermissionCallback
    {
        public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] results);
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    public static final int[] checkPermissions (Context context, String... permissions)
    {
        // On legacy versions the package manager check is used because checkSelfPermission is not
        // available there.
        boolean legacy    = SdkVersion.isVersion(SdkVersion.VersionComparison.BEFORE);
        PackageManager pm = context.getPackageManager();
        String packageName= context.getPackageName();
        int[] results     = new int[permissions.length];
        
        for (int i = 0; i < permissions.length; i++)
        {
            try
            {
                // Looking up the permission first sorts names unknown to this platform into the
                // catch below, so a newer permission does not block older devices.
                pm.getPermissionInfo(permissions[i], 0);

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
    public static final boolean allGranted (int[] results, int expectedResult)
    {
        // An empty or null array counts as not granted, so an empty request never reports success
        // here.
        if (results != null && results.length > 0)
        {
            for (int res : results)
                if (res != expectedResult) return (false);
            return (true);
        }
        return (false);
    }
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
        
        // The rationale dialog appears only when a customizer is given and the system says some
        // permission needs explaining; cancel closes it without requesting, so no callback
        // follows.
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
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.setPositiveButton(R.string.common_ok, listener);
            // The customizer runs after the default buttons are set, so it may replace them.
            customizer.customize(builder);
            builder.show();
        }
        else
            activity.requestPermissions(permissions, requestCode);
    }
    private static final <T extends Context & PermissionCallback> boolean postPermissionResult (final T context, 
                                                                                                final int requestCode,
                                                                                                final String[] permissions,
                                                                                                final int[] grantResults)
    {
        // Posting rather than calling directly keeps the callback on the main thread and after
        // this method has returned, matching the delayed path used by real requests.
        return (new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public final void run()
            {
                int[] results = grantResults;
                
                // A null array means the caller has no results yet, so they are read from the
                // package manager when the runnable runs, not when it is posted.
                if (results == null)
                    results = checkPermissions(context, permissions);
                ((PermissionCallback) context).onRequestPermissionsResult(requestCode, permissions, results);
            }
        }));
    }
    @TargetApi(Build.VERSION_CODES.M)
    public static final <T extends Context & PermissionCallback> boolean requestPermissions (final T context, 
                                                                                             final int requestCode,
                                                                                             RationaleDialogCustomizer customizer,
                                                                                             final String... permissions)
    {
        // Before Marshmallow permissions are granted at install, so the callback is posted with
        // results read from the package manager instead of asking the user.
        if (SdkVersion.isMarshmallowOrLater() == false)
            return (postPermissionResult(context, requestCode, permissions, null));
        
        boolean normService = (context instanceof Service);
        
        // Services, and the EQUAL version case, check first so an already granted set skips the
        // notification or dialog entirely.
        if (normService || SdkVersion.isVersion(SdkVersion.VersionComparison.EQUAL))
        {
            int[] results = checkPermissions(context, permissions);

            if (allGranted(results, PackageManager.PERMISSION_GRANTED)) // All permissions already granted
                return (postPermissionResult(context, requestCode, permissions, results));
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
                    // and the callback is not called.
                    if (resultCode == requestCode && resultData != null)
                    {
                        int[] results     = resultData.getIntArray("{Permissions}.EXTRA_RESULTGRANTS");
                        String[] requests = resultData.getStringArray("{Permissions}.EXTRA_PERMISSIONS");
                    
                        ((PermissionCallback) context).onRequestPermissionsResult(resultCode, requests, results);
                    }
                }
            };
            String appName;
            
            try
            {
                // The service's own label names the notification; any failure, or a missing or
                // empty label, falls back to the app name.
                ComponentName name = new ComponentName(context, context.getClass());
                ServiceInfo info = context.getPackageManager().getServiceInfo(name, 0);
                
                appName = context.getResources().getString(info.labelRes);
            }
            catch (Throwable th) { appName = null; }
            
            if (appName == null || appName.isEmpty())
                appName = context.getResources().getString(R.string.app_name);
            
            Intent intent = new Intent(context, PermissionsActivity.class);
            // NEW_TASK is needed because the intent starts from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("{Permissions}.EXTRA_RECEIVER", receiver);
            intent.putExtra("{Permissions}.EXTRA_REQUESTCODE", requestCode);
            intent.putExtra("{Permissions}.EXTRA_PERMISSIONS", permissions);
                
            // FLAG_UPDATE_CURRENT with request code 0 means a later request replaces the extras of
            // a pending one, so only the newest receiver and permissions reach
            // PermissionsActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context)
                    .f(pendingIntent)
                    .o(System.currentTimeMillis())
                    .l(R.drawable.notify_perm)
                    .e(0xFFDE8D00)
                    .n(appName)
                    .h(context.getResources().getString(R.string.grant_permissions))
                    .g(appName)
                    .d(true)
                    .k(true)
                    .a();
                    
            // The request code doubles as the notification id, so repeating a code replaces its
            // notification instead of adding another.
            NotificationHelper.show(context, requestCode, notification);

        }
        else if (context instanceof Activity) // Normal activity dialog
            requestWithRationale((Activity) context, customizer, permissions, requestCode);
        
        return (false);
    }
    public static final <T extends Context & PermissionCallback> boolean requestPermissionsNoDialog (final T context, 
                                                                                                      final int requestCode,
                                                                                                      final String... permissions)
    {
        return (requestPermissions(context, requestCode, null, permissions));
    }
    @TargetApi(Build.VERSION_CODES.M)
    private static final boolean shouldShowRationale (Activity activity, String... permissions)
    {
        if (activity != null && permissions != null && permissions.length > 0)
        {
            // Null entries are skipped rather than passed to the system check.
            for (String permission : permissions)
                if (permission != null && activity.shouldShowRequestPermissionRationale(permission))
                    return (true);
        }
        return (false);
    }
}
