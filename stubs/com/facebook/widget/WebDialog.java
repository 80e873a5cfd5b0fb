// Stand-in for the Facebook SDK's web dialog: show() keeps the parameters it was given in
// SHOWN_PARAMETERS and completes its listener with a new request id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static Bundle SHOWN_PARAMETERS;
    private static int sRequestCount = 0;

    private final Bundle mParameters;
    private final OnCompleteListener mListener;

    private WebDialog(Bundle parameters, OnCompleteListener listener) {
        mParameters = parameters;
        mListener = listener;
    }

    public static class RequestsDialogBuilder {
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            mParameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mParameters, mListener);
        }
    }

    public void show() {
        SHOWN_PARAMETERS = mParameters;
        Bundle values = new Bundle();
        values.putString("request", String.valueOf(++sRequestCount));
        if (mListener != null) {
            // The listener is called inside show(), before it returns and with no dialog on
            // screen; the SDK calls it only when the user closes the dialog.
            mListener.onComplete(values, null);
        }
    }
}
