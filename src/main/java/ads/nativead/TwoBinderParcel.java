/*
 * Holds a flag, a session binder and a raw connection binder for parceling. The first binder is
 * wrapped as a SessionBinder on construction and turned back into a binder with asBinder when
 * written as field 2. A null binder stays null in both directions.
 */
package ads.nativead;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.AbstractParcel;
import app.parcel.ParcelWriter;
import ads.internal.SessionBinder;
import ads.internal.SessionBinderStubs;

/**
 * A boolean flag and two Binders.
 */
@Deprecated
public final class TwoBinderParcel extends AbstractParcel {
    /**
     * Parcel reads of this type go through this creator, which reads fields 1 to 3.
     */
    public static final Parcelable.Creator<TwoBinderParcel> CREATOR =
            new TwoBinderCreator();

    private final boolean enabled;
    private final SessionBinder sessionBinder;
    private final IBinder connectionBinder;

    TwoBinderParcel(boolean enabled, IBinder binder1, IBinder binder2) {
        this.enabled = enabled;
        // Only non-null binders are wrapped, so a parcel without field 2 produces a null
        // sessionBinder.
        this.sessionBinder = binder1 != null ? SessionBinderStubs.asSessionBinder(binder1) : null;
        this.connectionBinder = binder2;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, this.enabled);
        // Unwraps the session binder for writing. A null wrapper writes a null binder, which the
        // creator reads back as null.
        ParcelWriter.writeBinder(dest, 2, this.sessionBinder == null ? null : this.sessionBinder.asBinder(), false);
        ParcelWriter.writeBinder(dest, 3, this.connectionBinder, false);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
