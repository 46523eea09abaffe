/*
 * Represents an expected signing certificate as a CertificateDataStub whose identity is the hash
 * of a 25-byte array given at construction, while subclasses supply the bytes to compare through
 * getBytes. equals first compares that hash with the other object's getCertificateHash, then
 * unwraps the other object's bytes and compares them element by element. A differing hash
 * therefore rejects a match before any byte array is fetched or unwrapped.
 */
package app.availability;

import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import support.CertificateData;
import support.CertificateDataStub;
import support.Preconditions;
import wrapper.ObjectHandle;
import wrapper.ObjectWrapper;

abstract class SignatureHolder extends CertificateDataStub {
    private final int hash;

    protected SignatureHolder(byte[] data) {
        // An array of any other length fails this check; a null array throws NullPointerException
        // when its length is read.
        Preconditions.checkArgument(data.length == 25);
        hash = Arrays.hashCode(data);
    }

    protected static byte[] getAsciiBytes(String text) {
        try {
            // ISO-8859-1 maps each char below 256 to one byte, and every Java runtime must support
            // it, so the catch below is not expected to run.
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    abstract byte[] getBytes();

    @Override
    public final boolean equals(Object other) {
        if (other != null) {
            if (!(other instanceof CertificateData)) {
                return false;
            }
            try {
                if (false) {
                    throw new RemoteException();
                }
                CertificateData signature = (CertificateData) other;
                if (signature.getCertificateHash() != hash) {
                    return false;
                }
                ObjectHandle remote = signature.getWrappedBytes();
                if (remote == null) {
                    return false;
                }
                return Arrays.equals(getBytes(), (byte[]) ObjectWrapper.unwrap(remote));
            } catch (RemoteException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final int getCertificateHash() {
        return hash;
    }

    @Override
    public final ObjectHandle getWrappedBytes() {
        return ObjectWrapper.wrap(getBytes());
    }
}
