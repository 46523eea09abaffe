/*
 * Drives android.media.MediaMetadataRetriever entirely through reflection, so the class and its
 * members are resolved at run time. The first construction looks up the class, its mode constants
 * and its methods into static fields that every instance shares. Each instance then creates its
 * own retriever and reads the two mode constants from it. Where the class lacks captureFrame or
 * extractAlbumArt, the lookups use getFrameAtTime or getEmbeddedPicture instead.
 */
package app.media;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ReflectiveFrameGrabber {
    private static boolean initialized;
    private static Field captureModeField;
    private static Field metadataOnlyField;
    private static Class<?> metadataClass;
    private static Method setModeMethod;
    private static Method captureFrameMethod;
    private static Method albumArtMethod;
    private static Method releaseMethod;
    private static Method setDataSourceMethod;

    private final Object retriever;
    public final int captureFrameMode;
    public final int metadataOnlyMode;

    public ReflectiveFrameGrabber() throws IllegalAccessException, InstantiationException {
        // initMethods sets initialized only after every required lookup succeeds, so a failed
        // lookup is tried again by the next construction.
        if (!isInitialized()) {
            initMethods();
        }
        // If initMethods could not load the class, metadataClass is null and construction fails
        // here with a NullPointerException.
        retriever = metadataClass.newInstance();
        // -1 marks a mode constant that was not found.
        metadataOnlyMode = metadataOnlyField != null ? metadataOnlyField.getInt(retriever) : -1;
        captureFrameMode = captureModeField != null ? captureModeField.getInt(retriever) : -1;
    }

    public final void release() throws IllegalAccessException, InvocationTargetException {
        releaseMethod.invoke(retriever);
    }

    public final Bitmap captureFrame() throws IllegalAccessException, InvocationTargetException {
        return (Bitmap) captureFrameMethod.invoke(retriever);
    }

    public final byte[] extractAlbumArt() throws IllegalAccessException, InvocationTargetException {
        return (byte[]) albumArtMethod.invoke(retriever);
    }

    public final void setMode(int mode) throws IllegalAccessException, InvocationTargetException {
        // When setMode was not found, the call does nothing.
        if (setModeMethod != null) {
            setModeMethod.invoke(retriever, mode);
        }
    }

    public final void setDataSource(String path) throws IllegalAccessException, InvocationTargetException {
        setDataSourceMethod.invoke(retriever, path);
    }

    private static final synchronized void initMethods() {
        try {
            metadataClass = Class.forName("android.media.MediaMetadataRetriever");
            try {
                captureModeField = metadataClass.getField("MODE_CAPTURE_FRAME_ONLY");
                metadataOnlyField = metadataClass.getField("MODE_GET_METADATA_ONLY");
                setModeMethod = metadataClass.getMethod("setMode", int.class);
            } catch (Exception ignored) {
                captureModeField = null;
                metadataOnlyField = null;
                setModeMethod = null;
            }
            try {
                captureFrameMethod = metadataClass.getMethod("captureFrame");
            } catch (NoSuchMethodException ignored) {
                // If getFrameAtTime is missing too, the exception reaches the outer catch and
                // initialization stays incomplete.
                captureFrameMethod = metadataClass.getMethod("getFrameAtTime");
            }
            try {
                albumArtMethod = metadataClass.getMethod("extractAlbumArt");
            } catch (NoSuchMethodException ignored) {
                albumArtMethod = metadataClass.getMethod("getEmbeddedPicture");
            }
            releaseMethod = metadataClass.getMethod("release");
            setDataSourceMethod = metadataClass.getMethod("setDataSource", String.class);
            // Any failure before this line leaves initialized false, while fields assigned before
            // the failure keep their values.
            initialized = true;
        } catch (Throwable ignored) {
        }
    }

    private static final synchronized boolean isInitialized() { return initialized; }
}
