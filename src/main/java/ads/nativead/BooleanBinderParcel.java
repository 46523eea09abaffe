/*
 * Holds a flag and a binder that cross process boundaries as a parcel. writeToParcel writes them
 * as fields 1 and 2 inside an object header. The CREATOR reads those same ids back into a new
 * instance.
 */
package ads.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.AbstractParcel;
import app.parcel.ParcelWriter;

/**
 * A boolean flag and a Binder.
 */
public final class BooleanBinderParcel extends AbstractParcel {
    /**
     * Parcel reads of this type go through this creator, which expects the field ids used in
     * writeToParcel.
     */
    public static final Parcelable.Creator<BooleanBinderParcel> CREATOR =
            new BooleanBinderCreator();

    private final boolean enabled;
    private final IBinder binder;

    BooleanBinderParcel(boolean enabled, IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The start offset from the header must be passed to finishObjectHeader after all fields
        // are written.
        int start = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, isEnabled());
        ParcelWriter.writeBinder(dest, 2, binder, false);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
