/*
 * Presents a prompt about a remote Bluetooth device, with allow and deny buttons, and creates a
 * session object for it. onCreate reads the device address and a server id from the intent, asks
 * the subclass for a session and a message format, looks up the device's display name and fills
 * the message with the best name available. The back key is consumed, so the prompt closes only
 * through its buttons or subclass code.
 */
package app.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.ResourceUtils;

import it.medieval.blueftp.MessageBox;
import it.medieval.blueftp.R;
import it.medieval.blueftp.Settings2;
import it.medieval.blueftp.ThemeUtils;

import app.bluetooth2.BluetoothController;
import app.bluetooth2.BluetoothDevice;

public abstract class NotifyActivity<T extends SignalLock> extends LocalizedZoomActivity implements View.OnClickListener
{
    // - protected fields --------------------------------------------------------------------------------------------------------------------------------

    protected SignalLock session;

    protected ImageView icon;
    protected TextView title;
    protected CheckBox checkBox;
    /**
     * Registered for clicks in onCreate but never made visible by this class.
     */
    protected Button button2;

    // - public methods ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(final View view)
    {
        // Only the menu button is handled here. Clicks on button1, button2 and button3 also arrive
        // here and do nothing unless a subclass overrides this method.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.main_id_menu:
                    MessageBox.showDialog(this, R.string.cfg_opp_prompt_title, R.string.cfg_opp_prompt_summary, R.drawable.mbox_safe);
                    break;
            }
        }
    }

    // - Activity members --------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        Settings2.applySettings(this);
        ThemeUtils.applySavedTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifymex);
        ThemeUtils.setupActionBarHome(this);

        // load ui references
        icon = findViewById(R.id.notify_icon);
        title = findViewById(R.id.notify_title);
        checkBox = findViewById(R.id.notify_check);

        message = findViewById(R.id.notify_message);
        button3 = findViewById(R.id.bb_button3);
        button1 = findViewById(R.id.bb_button1);
        button2 = findViewById(R.id.bb_button2);
        menuButton = findViewById(R.id.main_id_menu);

        // configure ui buttons
        menuButton.setImageResource(R.drawable.mbox_safe);
        menuButton.setColorFilter(0);
        button1.setText(R.string.common_allow);
        button3.setText(R.string.common_deny);

        // enable the buttons
        button1.setVisibility(View.VISIBLE);
        button3.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);

        // register the click events
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        // get the bundle info
        final Intent intent = getIntent();
        if (intent != null)
        {
            deviceMac = intent.getStringExtra("device_mac");
            // A missing extra gives server id 0, and createSession is still called with that id.
            serverId = intent.getIntExtra("server_hid", 0);
            session = createSession(serverId);

            try
            {
                // Any lookup failure leaves deviceName null, and the message then falls back to
                // the address.
                device = BluetoothController.getHardware().getDevice(deviceMac);
                deviceName = device.getDisplayName(true);
            }
            catch (final Throwable ignored)
            {
                // nop
            }
        }

        // disable the check box when no device address is known
        if (TextUtils.isEmpty(deviceMac))
            checkBox.setEnabled(false);

        // The name is chosen in the order display name, address, then the common_unknown string.
        // It is HTML-encoded before String.format inserts it into the subclass's message, and
        // newlines become <br> so Html.fromHtml keeps the line breaks. A format or resource
        // failure leaves the message view unchanged.
        try
        {
            // show the message from derived class with some information
            String text = null;

            // name => device name
            if (text == null && !TextUtils.isEmpty(deviceName))
                text = deviceName;

            // name => mac address
            if (text == null && !TextUtils.isEmpty(deviceMac))
                text = deviceMac;

            // name => unknown
            if (text == null)
                text = ResourceUtils.getString2(R.string.common_unknown);

            // get the message and encode the name as html
            text = String.format(ResourceUtils.getString2(getMessageResId()), TextUtils.htmlEncode(text));

            // set the message as html (not raw)
            message.setText(Html.fromHtml(text.replaceAll("\n", "<br>")));
        }
        catch (final Throwable ignored)
        {
            // nop
        }

        // load zoom controls
        setupZoomControls(R.id.zoom_message, R.id.notify_message);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Returning true consumes the back key, so the prompt cannot be dismissed without using a
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    // - private fields ----------------------------------------------------------------------------------------------------------------------------------

    private String deviceMac;
    private String deviceName;
    private BluetoothDevice device;
    private int serverId;
    private TextView message;
    private ImageButton menuButton;
    private Button button1;
    private Button button3;

    // - protected abstract methods ----------------------------------------------------------------------------------------------------------------------

    protected abstract int getMessageResId();

    /**
     * Receives the server_hid extra, or 0 when it is absent.
     */
    protected abstract SignalLock createSession(final int id);
}
