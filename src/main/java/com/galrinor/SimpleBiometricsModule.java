/*
 * Gives JavaScript two promise-based calls under the module name SimpleBiometrics. canAuthenticate
 * reports whether strong biometrics can be used right now. requestBioAuth shows the system
 * biometric prompt and settles its promise from the prompt's callback. The prompt is built on the
 * UI thread against the current FragmentActivity, so requestBioAuth needs an activity in front.
 */
package com.galrinor;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

/**
 * Biometric check and prompt for JavaScript, through androidx.biometric.
 */
public class SimpleBiometricsModule extends ReactContextBaseJavaModule {
    public SimpleBiometricsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "SimpleBiometrics";
    }

    @ReactMethod
    public void canAuthenticate(Promise promise) {
        BiometricManager biometricManager = BiometricManager.from(getReactApplicationContext());
        // Only BIOMETRIC_SUCCESS resolves true. Every other status, such as no hardware or nothing
        // enrolled, resolves false rather than rejecting.
        promise.resolve(biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS);
    }

    /**
     * Resolves true once the user is recognised; rejects with the prompt's error code and message.
     */
    @ReactMethod
    public void requestBioAuth(final String title, final String subtitle, final Promise promise) {
        // BiometricPrompt needs a FragmentActivity, so the current activity is cast to one. The
        // case where there is no activity at all is answered just below.
        final FragmentActivity activity = (FragmentActivity) getCurrentActivity();
        if (activity == null) {
            promise.reject("E_NO_ACTIVITY", "There is no current activity");
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the activity's main executor. Success resolves true. An
                // error, including the user pressing the cancel button, rejects with the integer
                // code turned into text, so ERROR_LOCKOUT becomes its number as a string. A single
                // failed attempt is not handled, so the prompt stays open and the promise keeps
                // waiting.
                BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                promise.resolve(true);
                            }

                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                promise.reject(String.valueOf(errorCode), errString.toString());
                            }
                        });
                // The prompt allows no device credential, so a negative button text is required;
                // the platform's Cancel string fills it.
                prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setNegativeButtonText(activity.getString(android.R.string.cancel))
                        .build());
            }
        });
    }
}
