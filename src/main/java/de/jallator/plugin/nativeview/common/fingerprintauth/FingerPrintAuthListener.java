/*
 * Callbacks that a fingerprint-backed operation reports to: errors, cancellation, and the success
 * flag and text of an encryption or decryption.
 */
package de.jallator.plugin.nativeview.common.fingerprintauth;

public interface FingerPrintAuthListener {
    /**
     * Called when an error occured
     */
    void onError(String error);

    void onCancel();

    void onEncrypt(boolean success, String encrypted);

    void onDecrypt(boolean success, String decrypted);
}
