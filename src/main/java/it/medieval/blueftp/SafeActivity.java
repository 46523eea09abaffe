/*
 * Base activity whose back-press and context-menu handlers call the platform versions but swallow
 * any Throwable they throw, so failures there never reach the caller.
 */
package it.medieval.blueftp;

import android.app.Activity;
import android.view.View;

public abstract class SafeActivity extends Activity {
	
	//***********************************************
	// Public methods
	//***********************************************
	
	@Override
	public void onBackPressed() {
    	try {
    		super.onBackPressed();
    	} catch (final Throwable ex) { }
    }
	
	@Override
	public void openContextMenu(final View v) {
    	try {
    		super.openContextMenu(v);
    	} catch (final Throwable ex) { }
    }
}
