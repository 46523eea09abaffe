/*
 * Binder interface with two remote calls: starting a named work item and registering a callback.
 */
package app.workmanager;

import android.os.IInterface;

import app.dynamic.ObjectWrapper;

public interface WorkManagerService extends IInterface {
	boolean startWork(ObjectWrapper callback, String uniqueWorkName, String qry);

	void registerCallback(ObjectWrapper callback);
}
