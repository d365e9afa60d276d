// Stand-in for the payment gateway SDK's card API, written from the app's calls (only its constructor is used).
package ru.cloudpayments.sdk.cp_card.api;

import android.content.Context;

public class CPCardApi {
    public CPCardApi(Context context) {
    }
}
