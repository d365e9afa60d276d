// Stand-in for the payment gateway SDK's 3-D Secure result listener, written from the app's calls.
package ru.cloudpayments.sdk.three_ds;

public interface ThreeDSDialogListener {
    void onAuthorizationCompleted(String md, String paRes);

    void onAuthorizationFailed(String html);
}
