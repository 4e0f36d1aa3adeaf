/*
 * Keeps the latest please-wait dialog in a static field so any caller can close it without holding
 * a reference; because it is not cancelable, the user cannot dismiss it and it closes only through
 * dismiss.
 */
package com.oblaro.electricitybillcalculator;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows one modal, not cancelable please-wait dialog at a time.
 */
public class ProgressDialogUtil {
    private static ProgressDialog mProgressDialog;

    public static void showProgressDialog(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void dismiss() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field makes a repeated dismiss call a no-op.
            mProgressDialog = null;
        }
    }
}
