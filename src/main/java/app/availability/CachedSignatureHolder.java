/*
 * Caches the bytes that subclasses compute behind a weak reference, so getBytes calls computeBytes
 * again only after the collector has cleared the previous array.
 */
package app.availability;

import java.lang.ref.WeakReference;

abstract class CachedSignatureHolder extends SignatureHolder {
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);
    private WeakReference<byte[]> bytesRef = EMPTY_REF;

    CachedSignatureHolder(byte[] payload) {
        super(payload);
    }

    @Override
    final byte[] getBytes() {
        // The lock stops two threads from both computing and then overwriting each other's
        // reference.
        synchronized (this) {
            byte[] value = bytesRef.get();
            if (value == null) {
                value = computeBytes();
                bytesRef = new WeakReference<>(value);
            }
            return value;
        }
    }

    protected abstract byte[] computeBytes();
}
