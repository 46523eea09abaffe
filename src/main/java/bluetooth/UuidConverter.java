/*
 * Reflection bridge to the platform ParcelUuid class, used to wrap a UUID in a ParcelUuid and to
 * read the UUID back. The constructor resolves the class, its members, the static CREATOR and the
 * creator's createFromParcel in four stages, each with its own error message. A single instance is
 * managed through init, getInstance, isInitialized and release. After release, the next init
 * builds a fresh instance.
 */
package bluetooth;

import android.content.Context;
import android.os.Parcel;

import app.bluetooth2.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

final class UuidConverter {

    private static UuidConverter instance;
    private final Constructor<?> constructor;
    /**
     * Package-private so other classes in this package can use the loaded class object.
     */
    final Class<?> parcelUuidClass;
    private final Method getUuidMethod;
    private final Method fromStringMethod;
    private final Object creator;
    private final Class<?> creatorClass;
    private final Method createFromParcelMethod;

    private UuidConverter() throws Exception {
        try {
            this.parcelUuidClass = Class.forName("android.os.ParcelUuid");
        } catch (Throwable e) {
            throw new Exception("bt_api->version3->os_parceluuid->constructor) Can't correctly load the ParcelUUID class.\n\nReason:\n" + e.toString());
        }
        try {
            this.constructor = ReflectionUtil.findConstructor(this.parcelUuidClass, true, UUID.class);
            this.getUuidMethod = ReflectionUtil.findMethod(this.parcelUuidClass, true, "getUuid");
            this.fromStringMethod = ReflectionUtil.findMethod(this.parcelUuidClass, true, "fromString", String.class);
        } catch (Throwable e) {
            throw new Exception("bt_api->version3->os_parceluuid->constructor) Can't correctly load the ParcelUUID methods.\n\nReason:\n" + e.toString());
        }
        try {
            // Passing null reads CREATOR as a static field.
            this.creator = ReflectionUtil.findField(this.parcelUuidClass, true, "CREATOR").get(null);
            // Uses the creator's runtime class, so createFromParcel is found on the concrete class
            // rather than on the declared type.
            this.creatorClass = this.creator.getClass();
        } catch (Throwable e) {
            throw new Exception("bt_api->version3->os_parceluuid->constructor) Can't correctly load the ParcelUUID CREATOR instance and class.\n\nReason:\n" + e.toString());
        }
        try {
            this.createFromParcelMethod = ReflectionUtil.findMethod(this.creatorClass, true, "createFromParcel", Parcel.class);
        } catch (Throwable e) {
            throw new Exception("bt_api->version3->os_parceluuid->constructor) Can't correctly load the ParcelUUID CREATOR methods.\n\nReason:\n" + e.toString());
        }
    }

    /**
     * The context argument is not used. Clearing the field makes isInitialized false and
     * getInstance null until init runs again.
     */
    public static final synchronized void release(Context context) {
        synchronized (UuidConverter.class) {
            if (instance != null) {
                instance = null;
            }
        }
    }

    public static final synchronized UuidConverter getInstance() {
        UuidConverter uuidConverter;
        synchronized (UuidConverter.class) {
            uuidConverter = instance;
        }
        return uuidConverter;
    }

    public static final synchronized void init(Context context) throws Exception {
        synchronized (UuidConverter.class) {
            if (instance == null) {
                instance = new UuidConverter();
            }
        }
    }

    public static final synchronized boolean isInitialized() {
        boolean initialized;
        synchronized (UuidConverter.class) {
            initialized = instance != null;
        }
        return initialized;
    }

    /**
     * An exception thrown inside the ParcelUuid constructor is unwrapped and thrown as is. Other
     * reflective errors reach the caller unchanged.
     */
    public final Object newParcelUuid(UUID uuid) throws Throwable {
        try {
            return this.constructor.newInstance(uuid);
        } catch (InvocationTargetException ite) {
            throw ReflectionUtil.unwrapException(ite);
        }
    }

    public final UUID getUuid(Object parcelUuidInstance) throws Throwable {
        try {
            // A null argument makes invoke throw NullPointerException, because getUuid is an
            // instance method.
            return (UUID) this.getUuidMethod.invoke(parcelUuidInstance, new Object[0]);
        } catch (InvocationTargetException ite) {
            throw ReflectionUtil.unwrapException(ite);
        }
    }
}
