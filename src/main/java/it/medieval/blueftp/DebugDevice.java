/*
 * Sends a one-time report of device build properties to a remote HTTP endpoint on a background
 * thread. run reads a flag from private preferences, true by default, and stores false only when
 * the post did not throw, so a failed attempt is tried again on a later call.
 */
package it.medieval.blueftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class DebugDevice implements Runnable
{
	public static final void processDebug(Context context)
	{
		new Thread(new DebugDevice(context)).start();
	}
	
	public final void run()
	{
		final SharedPreferences db;
		
		db = this.context.getSharedPreferences(DebugDevice.DB_NAME, Context.MODE_PRIVATE);
		// The flag stays true until a post completes.
		if(db.getBoolean(DebugDevice.CONF, true)) {
			try {
				final SharedPreferences.Editor edit;

				edit = db.edit();
				edit.putBoolean(DebugDevice.CONF, !DebugDevice.sendDebug());
				edit.commit();
			} catch(Throwable e) {}
		}
	}

	//
	// private
	//
	
	private DebugDevice(Context context)
	{
		this.context = context;
	}
	
	private static final boolean sendDebug()
	{
		try {
			final HttpClient hc;
			final HttpPost hp;
			final List<NameValuePair> nameValuePairs;
			final String post_data;
			
			hc = new DefaultHttpClient();
			hp = new HttpPost(DebugDevice.WHERE);
			// The fields are joined by newlines, encoded as UTF-8 and Base64 without line
			// wrapping, and sent as the single form field "d".
			post_data = Base64.encodeToString(DebugDevice.preparePostData().toString().getBytes("UTF-8"), Base64.NO_WRAP);
			nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("d", post_data));
			hp.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// The response is not inspected; any execute that returns counts as success.
			hc.execute(hp);
			return true;
		} catch(Throwable e) {}
		return false;
	}
	
	private static final StringBuilder preparePostData()
	{
		final StringBuilder ret;
		
		ret = new StringBuilder();
		for(int i = 0; i < DebugDevice.FIELDS.length; i++) {
			if(i > 0)
				ret.append('\n');
			// Newlines inside a value become \r so newline stays the field separator; a null value
			// is sent as "(null)".
			ret.append(DebugDevice.FIELDS[i] != null ? DebugDevice.FIELDS[i].replace('\n', '\r') : "(null)");
		}
		return ret;
	}
	
	private final Context context;
	
	private static final String DB_NAME = "db_debug";
	private static final String CONF = "debug";
	private static final String WHERE = "http://reports.example/debug2.php";
	
	/**
	 * The order here is the line order of the report.
	 */
	private static final String[] FIELDS = {
		Build.BOARD,
		Build.BRAND,
		Build.DEVICE,
		Build.DISPLAY,
		Build.FINGERPRINT,
		Build.HOST,
		Build.ID,
		Build.MODEL,
		Build.PRODUCT,
		Build.TAGS,
		Build.TYPE,
		Build.USER,
		Build.VERSION.INCREMENTAL,
		Build.VERSION.RELEASE,
		Build.VERSION.SDK,
	};
}
