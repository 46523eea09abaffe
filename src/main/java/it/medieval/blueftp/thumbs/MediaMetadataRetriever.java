/*
 * Reaches android.media.MediaMetadataRetriever only through reflection, calling it by name. The
 * class, its two mode fields and five methods are looked up once into static fields; each instance
 * then holds one target object and forwards every call to it. A failed lookup is swallowed and
 * leaves later references null, so callers must be ready to catch Throwable both from construction
 * and from every forwarded call.
 */
package it.medieval.blueftp.thumbs;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class MediaMetadataRetriever
{
    private static final String CLASS_NAME = "android.media.MediaMetadataRetriever";
    private static final String F_MODE_GET_METADATA_ONLY = "MODE_GET_METADATA_ONLY";
    private static final String F_MODE_CAPTURE_FRAME_ONLY = "MODE_CAPTURE_FRAME_ONLY";
    private static final String M_RELEASE = "release";
    private static final String M_SETMODE = "setMode";
    private static final String M_SETDATASOURCE = "setDataSource";
    private static final String M_CAPTUREFRAME = "captureFrame";
    private static final String M_EXTRACTALBUMART = "extractAlbumArt";

    private static Class<?> c_class;
    private static Field f_MODE_GET_METADATA_ONLY;
    private static Field f_MODE_CAPTURE_FRAME_ONLY;
    private static Method m_release;
    private static Method m_setMode;
    private static Method m_setDataSource;
    private static Method m_captureFrame;
    private static Method m_extractAlbumArt;
    private static boolean is_initiaized = false;

    /**
     * Mode values read from the target class at construction, meant to be passed to setMode.
     */
    public final int MODE_GET_METADATA_ONLY;
    public final int MODE_CAPTURE_FRAME_ONLY;

    private final Object hinst;

    /**
     * Runs the lookup if it has not succeeded yet, creates the target through its no-argument
     * constructor, then reads both mode constants from it.
     */
    public MediaMetadataRetriever() throws Throwable
    {
        if (!isInitialized())
            initialize();

        // Crea l'istanza
        hinst = c_class.newInstance();

        // Recupera le costanti
        MODE_GET_METADATA_ONLY = f_MODE_GET_METADATA_ONLY.getInt(hinst);
        MODE_CAPTURE_FRAME_ONLY = f_MODE_CAPTURE_FRAME_ONLY.getInt(hinst);
    }

    /**
     * Exceptions raised inside the target arrive wrapped by Method.invoke, which is why each
     * forwarder declares Throwable.
     */
    public final void release() throws Throwable
    {
        m_release.invoke(hinst);
    }

    public final void setMode(int mode) throws Throwable
    {
        m_setMode.invoke(hinst, mode);
    }

    public final void setDataSource(String path) throws Throwable
    {
        m_setDataSource.invoke(hinst, path);
    }

    public final Bitmap captureFrame() throws Throwable
    {
        return (Bitmap)m_captureFrame.invoke(hinst);
    }

    public final byte[] extractAlbumArt() throws Throwable
    {
        return (byte[])m_extractAlbumArt.invoke(hinst);
    }

    private static final synchronized boolean isInitialized()
    {
        return is_initiaized;
    }

    /**
     * is_initiaized is set only after all eight lookups succeed; any failure leaves it false, so
     * the next construction tries the lookup again.
     */
    private static final synchronized void initialize()
    {
        try
        {
            c_class = Class.forName(CLASS_NAME);
            f_MODE_GET_METADATA_ONLY = c_class.getField(F_MODE_GET_METADATA_ONLY);
            f_MODE_CAPTURE_FRAME_ONLY = c_class.getField(F_MODE_CAPTURE_FRAME_ONLY);
            m_release = c_class.getMethod(M_RELEASE);
            m_setMode = c_class.getMethod(M_SETMODE, Integer.TYPE);
            m_setDataSource = c_class.getMethod(M_SETDATASOURCE, String.class);
            m_captureFrame = c_class.getMethod(M_CAPTUREFRAME);
            m_extractAlbumArt = c_class.getMethod(M_EXTRACTALBUMART);
            is_initiaized = true;
        }
        catch (Throwable e)
        {
        }
    }
}
