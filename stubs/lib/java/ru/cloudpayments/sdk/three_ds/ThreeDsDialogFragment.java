// Stand-in for the payment gateway SDK's 3-D Secure dialog, written from the app's calls: instead of the
// bank's page a plain confirm/cancel dialog; the result goes to the activity if it is a ThreeDSDialogListener.
package ru.cloudpayments.sdk.three_ds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Base64;

public class ThreeDsDialogFragment extends DialogFragment {

    public static ThreeDsDialogFragment newInstance(String acsUrl, String md, String paReq) {
        Bundle args = new Bundle();
        args.putString("acsUrl", acsUrl);
        args.putString("md", md);
        args.putString("paReq", paReq);
        ThreeDsDialogFragment f = new ThreeDsDialogFragment();
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String md = args.getString("md");
        String paReq = args.getString("paReq");
        ThreeDSDialogListener l = getActivity() instanceof ThreeDSDialogListener ? (ThreeDSDialogListener) getActivity() : null;
        return new AlertDialog.Builder(getActivity())
                .setTitle("3-D Secure")
                .setMessage("Подтвердите операцию (" + args.getString("acsUrl") + ")")
                .setPositiveButton("Подтвердить", (d, w) -> {
                    // PaRes: the request, Base64-encoded once more
                    if (l != null) l.onAuthorizationCompleted(md, Base64.encodeToString(paReq.getBytes(), Base64.NO_WRAP));
                })
                .setNegativeButton("Отмена", (d, w) -> {
                    if (l != null) l.onAuthorizationFailed("Отменено");
                })
                .create();
    }
}
