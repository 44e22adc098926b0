/*
 * Declares the hooks BFLoginManager reports to; the Context given to its constructor must
 * implement it. Login success delivers the token, device id and parsed cameras, while other
 * account operations report only success or failure.
 */
package co.lordaren.butterfleye;

import java.util.ArrayList;

interface BFLoginCallback {
    void onLoginSuccess(String token, String deviceId, ArrayList<BFCamera> cameras);
    void onLoginFail();
    void onSignupSuccess();
    void onSignupFail();
    void onEmailAuthenticationSuccess();
    void onEmailAuthenticationFail();
    void onTokenAuthenticationSuccess();
    void onTokenAuthenticationFail();
    void onChangePasswordResultReceived(boolean success);
    void onSendResetSuccess();
    void onSendResetFail();
    void onResetSuccess();
    void onResetFail();
    void onChangeNameResultReceived(boolean success);
    void onChangeEmailResultReceived(boolean success);
}
