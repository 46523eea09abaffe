/*
 * Rebuilds a BooleanBinderParcel from a parcel. It reads tagged fields until the object's end
 * offset is reached. Field 1 is the flag and field 2 is the binder, which match the ids written by
 * BooleanBinderParcel.writeToParcel. Any other id is skipped.
 */
package ads.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class BooleanBinderCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        // The end offset bounds the loop below, so reading stops at this object's fields.
        int end = ParcelReader.beginObject(in);
        // These defaults stand when a field is absent. A parcel with no field 1 yields false, and
        // one with no field 2 yields a null binder.
        boolean enabled = false;
        IBinder binder = null;
        while (in.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(in);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    // Unknown ids are skipped rather than rejected, so a parcel with extra fields
                    // still reads.
                    ParcelReader.skipField(in, header);
                }
                else {
                    binder = ParcelReader.readBinder(in, header);
                }
            }
            else {
                enabled = ParcelReader.readBoolean(in, header);
            }
        }
        // Hands the end offset back to the reader once every field has been consumed.
        ParcelReader.finishObject(in, end);
        return new BooleanBinderParcel(enabled, binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BooleanBinderParcel[size];
    }
}
