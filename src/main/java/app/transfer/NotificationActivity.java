/*
 * Shows messages as system notifications that open an activity displaying the title, message and
 * style icon carried in the intent extras. showNotification posts these notifications grouped by
 * activity class, and buildNotification builds an ongoing minimum-priority notification from
 * string resources, with an optional action that sends an intent to a service. The activity's
 * onCreate fills a shared layout from the extras and hides the views it does not use.
 */
package app.transfer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import it.medieval.blueftp.MessageBox;
import it.medieval.blueftp.R;
import it.medieval.blueftp.SdkVersion;
import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.ThemeUtils;

import app.notification.NotificationHelper;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationActivity extends LocalizedZoomActivity implements View.OnClickListener
{
    // - public enums ------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Defines the icons and the notification colors used.<br>
     * <br>
     *
     */
    public enum NotifyStyle
    {
        // - public enums --------------------------------------------------------------------------------------------------------------------------------

        Error(R.drawable.mbox_error, R.drawable.notify_error, 0xFFD86344),
        Warn(R.drawable.mbox_warn, R.drawable.notify_warn, 0xFFE8B75A),
        Info(R.drawable.mbox_info, R.drawable.notify_info, 0xFF4D82B8),
        Safe(R.drawable.mbox_safe, R.drawable.notify_safe, 0xFF8FAD43),
        Help(R.drawable.mbox_help, R.drawable.notify_help, 0xFF808080);

        // - constructors --------------------------------------------------------------------------------------------------------------------------------

        private NotifyStyle(final int icon, final int smallIcon, final int color)
        {
            // Each style pairs an icon for the activity's menu button and dialog, a small icon for
            // the status bar, and an ARGB color passed to Notification.Builder.setColor.
            this.icon = icon;
            this.smallIcon = smallIcon;
            this.color = color;
        }

        // - properties ----------------------------------------------------------------------------------------------------------------------------------

        public final int getIcon()
        {
            return this.icon;
        }

        public final int getColor()
        {
            return this.color;
        }

        public final int getSmallIcon()
        {
            return this.smallIcon;
        }

        // - private fields ------------------------------------------------------------------------------------------------------------------------------

        private final int icon;
        private final int smallIcon;
        private final int color;
    }

    // - private static fields ---------------------------------------------------------------------------------------------------------------------------

    private static final AtomicInteger notificationIds = new AtomicInteger();

    // - public static methods ---------------------------------------------------------------------------------------------------------------------------

    public static final void showNotification(final Context ctx, final Class<? extends NotificationActivity> clazz, final CharSequence title, final CharSequence message, final NotifyStyle style, final int smallIcon)
    {
        // style must be non-null, since its icons and color are read unconditionally. On API 24
        // and up, each call takes the next counter value as its id, starting at 1, and also posts
        // a group summary under clazz.hashCode() so the notifications collapse beneath it. Before
        // that, every call reuses clazz.hashCode() and replaces the previous notification.
        if (ctx != null && clazz != null)
        {
            int id;
            if (SdkVersion.isAtLeastApi24())
            {
                // every request gets its own notification id
                id = notificationIds.incrementAndGet();

                // post a placeholder notification under the activity's id
                final String defaultMessage = ctx.getString(R.string.cfg_opp_not_title);
                final Notification dummyNotification = new Notification.Builder(ctx).setStyle(new Notification.BigTextStyle().bigText(defaultMessage)).setGroup(clazz.getCanonicalName()).setContentTitle(defaultMessage).setContentText(defaultMessage).setSmallIcon(smallIcon).setGroupSummary(true).setAutoCancel(true).build();

                NotificationHelper.notifyUser(ctx, clazz.hashCode(), dummyNotification);
            }
            else
                // notification will override other requests from the same activity
                id = clazz.hashCode();

            // intent that opens the activity with the message
            final Intent intent = new Intent(ctx, clazz);
            // NEW_TASK lets the activity be started from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra-title", title);
            intent.putExtra("extra-message", message);
            // The id is also the PendingIntent request code, so on API 24 and up each notification
            // keeps its own extras. With a shared id, FLAG_UPDATE_CURRENT overwrites the extras of
            // the earlier pending intent.
            intent.putExtra("extra-icon", style.getIcon());

            // create a new pending intent for notification
            final PendingIntent pIntent = PendingIntent.getActivity(ctx, id, intent, (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // create a new notification
            final Notification notification = new Notification.Builder(ctx).setContentIntent(pIntent).setStyle(new Notification.BigTextStyle().bigText(message)).setGroup(clazz.getCanonicalName()).setWhen(System.currentTimeMillis()).setSmallIcon(style.getSmallIcon()).setColor(style.getColor()).setContentText(message).setContentTitle(title).setTicker(title).setAutoCancel(true).build();

            // show the notification
            NotificationHelper.notifyUser(ctx, id, notification);
        }
    }

    /**
     * title and content are string resource ids, and image is a drawable decoded as the large
     * icon. On API 26 and up, the builder uses the helper's channel and the action's PendingIntent
     * targets a foreground service; FLAG_ONE_SHOT makes the action usable once, and without an
     * intent no action is added.
     */
    public static final Notification buildNotification(final Context ctx, int requestCode, final Intent intent, final int title, final int content, int icon, final int image)
    {
        final String titleText = ctx.getString(title);
        final String contentText = ctx.getString(content);

        final Notification.Builder builder = SdkVersion.isAtLeastApi26() ? new Notification.Builder(ctx, NotificationHelper.getChannelId(ctx)) : new Notification.Builder(ctx);
        builder.setOngoing(true).setSmallIcon(icon).setPriority((Notification.PRIORITY_MIN)).setGroup(ctx.getString(R.string.run_serv)).setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), image)).setContentTitle(titleText).setContentText(contentText);

        if (intent != null)
        {
            PendingIntent pIntent;
            if (SdkVersion.isAtLeastApi26())
                pIntent = PendingIntent.getForegroundService(ctx, requestCode, intent, (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            else
                pIntent = PendingIntent.getService(ctx, requestCode, intent, (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

            builder.addAction(R.drawable.action_xx, ctx.getString(R.string.common_btoff_ok), pIntent);
        }

        return builder.build();
    }

    // - public methods ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void onClick(final View view)
    {
        // The menu button opens an info dialog with the icon passed in the extras, or 0 when there
        // is no intent; button1 closes the activity.
        if (view != null)
            if (view.getId() == R.id.main_id_menu)
            {
                // get the icon resource passed with the intent
                final Intent intent = getIntent();
                final int icon = (intent != null ? intent.getIntExtra("extra-icon", 0) : 0);
                MessageBox.showDialog(this, R.string.cfg_opp_not_title, R.string.cfg_opp_not_summary, icon);
            }
            else if (view.getId() == R.id.bb_button1)
                finish();
    }

    // - Activity members --------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Settings and theme are applied before super.onCreate, so the saved theme is in place
        // when the layout is inflated.
        Settings2.applySettings(this);
        ThemeUtils.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifymex);
        ThemeUtils.setupActionBarHome(this);

        // get the bundle info
        final Intent intent = getIntent();
        if (intent != null)
        {
            final TextView title = findViewById(R.id.notify_title);
            final TextView message = findViewById(R.id.notify_message);

            // set only the important data
            title.setText(intent.getCharSequenceExtra("extra-title"));
            message.setText(intent.getCharSequenceExtra("extra-message"));

            // load zoom controls
            setupZoomControls(R.id.zoom_message, R.id.notify_message);

            // hide unused views
            final View line_1 = findViewById(R.id.notify_line1);
            final View check = findViewById(R.id.notify_check);
            final View line_2 = findViewById(R.id.notify_line2);

            // The layout is shared, so this activity hides the first divider and the check box;
            // notify_line2 is hidden only under the legacy theme.
            line_1.setVisibility(View.GONE);
            check.setVisibility(View.GONE);
            if (ThemeUtils.isLegacyTheme(this))
                line_2.setVisibility(View.GONE);

            // load "button1" and set the button as visible element
            final Button button1 = findViewById(R.id.bb_button1);
            final Button button2 = findViewById(R.id.bb_button2);
            button1.setText(android.R.string.ok);
            button1.setOnClickListener(this);

            button2.setVisibility(View.GONE);

            // configure ui buttons with reference icon
            final ImageButton menuButton = findViewById(R.id.main_id_menu);
            menuButton.setImageResource(intent.getIntExtra("extra-icon", 0));
            menuButton.setOnClickListener(this);
            menuButton.setColorFilter(0);
            menuButton.setVisibility(View.VISIBLE);
        }
    }
}
