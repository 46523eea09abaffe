/*
 * Lists the two accepted signature holders; SignatureVerifier treats index 0 separately.
 */
package app.availability;

final class KnownSignatures {
    static final SignatureHolder[] ALL_SIGNATURES = {SignatureConstants.PRIMARY_SIGNATURE, SignatureConstants.SECONDARY_SIGNATURE};
}
