/*
 * Wraps FingerprintManager for one scan at a time: isAvailable gates startListening, which starts
 * an authentication and routes each system outcome to the FingerprintCallback. A match goes to
 * onAuthenticated, while errors, help hints and unrecognised fingers all go to onError. The
 * CancellationSignal of the latest start is kept so stopListening can end that scan.
 */
package app.settings;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens for a finger on the sensor while a lock screen is shown (Android 6 and later) and tells
 * the callback when an enrolled finger is recognised.
 */
@SuppressWarnings("deprecation")
public class FingerprintHelper {

    public interface FingerprintCallback {
        void onAuthenticated();

        void onError(String cause);
    }

    private final FingerprintManager fingerprintManager;
    private final FingerprintCallback callback;
    /**
     * Set by each startListening that passes the availability check and cleared by stopListening;
     * it cancels only the scan of the latest start.
     */
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(FingerprintManager fingerprintManager, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    /**
     * True when the device has a sensor and at least one enrolled finger.
     */
    public boolean isAvailable() {
        // A null manager counts as unavailable, so the later calls are never made on null.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * cryptoObject may be null.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // With no sensor or no enrolled finger, no scan starts and no callback fires, so the
        // caller gets neither success nor error.
        if (!isAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        callback.onAuthenticated();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // An error ends the scan; the system's message text is passed on as the
                        // cause.
                        callback.onError(String.valueOf(errString));
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        // Help hints are recoverable and the scan goes on, yet they reach the
                        // callback through onError too.
                        callback.onError(String.valueOf(helpString));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger was read but not matched; the scan keeps listening, so onError
                        // may fire several times before a success.
                        callback.onError("not recognised");
                    }
                }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
