/*
 * Checks whether a package's single signing certificate matches one of the known signature
 * holders. matchSignature wraps the certificate bytes in a SignatureBytes and relies on
 * SignatureHolder.equals for the comparison. isPackageAllowed passes either every known holder or
 * only the first. getInstance builds one shared verifier lazily, calling
 * SignatureConstants.initialize first.
 */
package app.availability;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import javax.annotation.Nullable;

import support.Preconditions;

public class SignatureVerifier {
    @Nullable
    private static SignatureVerifier instance;
    private final Context appContext;

    public SignatureVerifier(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    public static SignatureVerifier getInstance(Context ctx) {
        Preconditions.checkNotNull(ctx);
        synchronized (SignatureVerifier.class) {
            if (instance == null) {
                SignatureConstants.initialize(ctx);
                instance = new SignatureVerifier(ctx);
            }
        }
        return instance;
    }

    @Nullable
    final static SignatureHolder matchSignature(PackageInfo packageInfo, SignatureHolder... holders) {
        Signature[] signatures = packageInfo.signatures;
        // A package with no signatures or with more than one signer never matches.
        if (signatures == null || signatures.length != 1) {
            return null;
        }
        SignatureBytes bytes = new SignatureBytes(packageInfo.signatures[0].toByteArray());
        for (int i = 0; i < holders.length; i++) {
            if (holders[i].equals(bytes)) {
                return holders[i];
            }
        }
        return null;
    }

    public final static boolean isPackageAllowed(PackageInfo packageInfo, boolean requireAllowlisted) {
        if (packageInfo == null) {
            return false;
        }
        if (packageInfo.signatures == null) {
            return false;
        }
        // With requireAllowlisted true, any known signature is accepted; with false, only the
        // first one is.
        return (requireAllowlisted ? matchSignature(packageInfo, KnownSignatures.ALL_SIGNATURES) : matchSignature(packageInfo, KnownSignatures.ALL_SIGNATURES[0])) != null;
    }
}
