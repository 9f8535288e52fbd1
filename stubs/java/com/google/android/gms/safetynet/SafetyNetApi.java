/*
 * Stand-in for play-services-safetynet's reCAPTCHA service, which needs Google Play services on a
 * device: the answer that SafetyNetClient gives.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
