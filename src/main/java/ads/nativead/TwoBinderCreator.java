/*
 * Rebuilds a TwoBinderParcel from tagged parcel fields, read until the object's end offset. Field
 * 1 is the flag, field 2 the session binder and field 3 the connection binder, matching
 * TwoBinderParcel.writeToParcel. Absent fields leave false or null, and unknown ids are skipped.
 */
package ads.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class TwoBinderCreator implements Parcelable.Creator {
	
	@Override
	public final Object createFromParcel(Parcel in) {
		int end = ParcelReader.beginObject(in);
		IBinder sessionBinder = null, connectionBinder = null;
		boolean enabled = false;
		while (in.dataPosition() < end) {
			int header = ParcelReader.readFieldHeader(in);
			switch (ParcelReader.getFieldId(header)) {
				// Skipping unknown ids keeps the read in step when a parcel carries extra fields.
				default: ParcelReader.skipField(in, header); break;
				case 1: enabled = ParcelReader.readBoolean(in, header); break;
				case 2: sessionBinder = ParcelReader.readBinder(in, header); break;
				case 3: connectionBinder = ParcelReader.readBinder(in, header); break;
			}
		}
		// Hands the end offset back to the reader once all fields are consumed.
		ParcelReader.finishObject(in, end);
		return new TwoBinderParcel(enabled, sessionBinder, connectionBinder);
	}
	
	@Override
	public final Object[] newArray(int size) {
		return new TwoBinderParcel[size];
	}
}
