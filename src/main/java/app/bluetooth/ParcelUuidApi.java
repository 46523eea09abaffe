/*
 * Wraps android.os.ParcelUuid through reflection. The constructor resolves the class, its UUID
 * constructor, getUuid and fromString, and the static CREATOR object with its createFromParcel
 * method. newParcelUuid and getUuid convert between java.util.UUID and ParcelUuid objects held as
 * Object. The shared instance follows an init/release life cycle: init builds it once, release
 * drops it, and a later init builds a fresh one.
 */
package app.bluetooth;

import android.content.Context;
import android.os.Parcel;

import app.bluetooth2.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

final class ParcelUuidApi {

    /**
     * Single shared instance; null before init and after release.
     */
    private static ParcelUuidApi instance = null;


    final Class<?> parcelUuidClass;


    private final Constructor<?> uuidConstructor;

    private final Method getUuidMethod;

    private final Method fromStringMethod;


    /**
     * Value of the static CREATOR field, read with get(null) because the field belongs to the
     * class rather than to an object.
     */
    private final Object instanceCreator;

    /**
     * The runtime class of that CREATOR value, so createFromParcel is looked up on the concrete
     * class rather than on a declared interface.
     */
    private final Class<?> creatorClass;

    private final Method createFromParcelMethod;



    public static final synchronized void init(final Context appCtx) throws Exception {
        if (instance == null) instance = new ParcelUuidApi();
    }

    /**
     * Only clears the reference, so the next init has to repeat every lookup.
     */
    public static final synchronized void release(final Context appCtx) {
        if (instance != null) instance = null;
    }


    public static final synchronized boolean isInitialized() {
        return instance != null;
    }


    public static final synchronized ParcelUuidApi getInstance() {
        return instance;
    }



    /**
     * Four lookup stages each rethrow any Throwable as an Exception that names the stage and
     * carries the cause's text. The final fields are assigned at the end, so any failure leaves
     * instance null.
     */
    private ParcelUuidApi() throws Exception {
        //load ParcelUUID class
        final Class<?> tmpUuidClass;
        try {
            tmpUuidClass = Class.forName("android.os.ParcelUuid");
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->os_parceluuid->constructor) Can't correctly " +
                                "load the ParcelUUID class.\n\n" +
                                "Reason:\n" + x.toString());
        }

        //load constructor and methods of ParcelUUID
        Constructor<?> tmpUuidConstructor;

        Method tmpGetUuidMethod, tmpFromStringMethod;
        try {
            tmpUuidConstructor = ReflectionUtil.findConstructor(tmpUuidClass, true, UUID.class);
            tmpGetUuidMethod = ReflectionUtil.findMethod(tmpUuidClass, true, "getUuid");
            tmpFromStringMethod = ReflectionUtil.findMethod(tmpUuidClass, true, "fromString", String.class);
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->os_parceluuid->constructor) Can't correctly " +
                                "load the ParcelUUID methods.\n\n" +
                                "Reason:\n" + x.toString());
        }

        //load creator objects and methods of ParcelUUID
        final Object tmpInstanceCreator;
        final Class<?> tmpCreatorClass;
        try {
            // A null CREATOR value would make getClass throw a NullPointerException, which the
            // catch below reports as a failure of this stage.
            tmpInstanceCreator = ReflectionUtil.findField(tmpUuidClass, true, "CREATOR").get(null);
            tmpCreatorClass = tmpInstanceCreator.getClass();
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->os_parceluuid->constructor) Can't correctly " +
                                "load the ParcelUUID CREATOR instance and class.\n\n" +
                                "Reason:\n" + x.toString());
        }

        Method tmpCreateFromParcelMethod;
        try {
            tmpCreateFromParcelMethod = ReflectionUtil.findMethod(tmpCreatorClass, true, "createFromParcel", Parcel.class);
        } catch (final Throwable x) {
            throw new Exception("bt_api->version2->os_parceluuid->constructor) Can't correctly " +
                                "load the ParcelUUID CREATOR methods.\n\n" +
                                "Reason:\n" + x.toString());
        }


        //assign
        parcelUuidClass = tmpUuidClass;

        uuidConstructor = tmpUuidConstructor;

        getUuidMethod = tmpGetUuidMethod;
        fromStringMethod = tmpFromStringMethod;

        instanceCreator = tmpInstanceCreator;
        creatorClass = tmpCreatorClass;
        createFromParcelMethod = tmpCreateFromParcelMethod;
    }



    /**
     * Wraps a UUID in a new ParcelUuid. An exception from ParcelUuid's constructor is unwrapped
     * and rethrown, while reflection errors such as IllegalAccessException propagate as they are.
     */
    public final Object newParcelUuid(final UUID uuid) throws Throwable {
        try {
            return uuidConstructor.newInstance(uuid);
        } catch (InvocationTargetException x) {
            throw ReflectionUtil.unwrapException(x);
        }
    }

    /**
     * The reflective result is cast to UUID. Passing an object that is not a ParcelUuid makes
     * invoke throw IllegalArgumentException, which is not caught here.
     */
    public final UUID getUuid(final Object parcelUuid) throws Throwable {
        try {
            return (UUID)getUuidMethod.invoke(parcelUuid);
        } catch (final InvocationTargetException x) {
            throw ReflectionUtil.unwrapException(x);
        }
    }
}
