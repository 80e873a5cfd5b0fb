// Stand-in for the Facebook SDK's native share dialog: it can be presented when an activity for its
// intent is installed, and present() starts that activity for a result with the link, name, caption
// and picture.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
    public static final String ACTION_SHARE_DIALOG = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final int REQUEST_CODE = 0xface;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);
        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
        private final int mRequestCode;

        PendingCall(int requestCode) {
            mRequestCode = requestCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity mActivity;
        private final Intent mIntent = new Intent(ACTION_SHARE_DIALOG);

        public ShareDialogBuilder(Activity activity) {
            mActivity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            mIntent.putExtra("link", link);
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            mIntent.putExtra("name", name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            mIntent.putExtra("caption", caption);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            mIntent.putExtra("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(mActivity, mIntent);
        }
    }

    private final Activity mActivity;
    private final Intent mIntent;

    private FacebookDialog(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    /**
     * The features are ignored and only an activity for the intent counts, whereas the SDK also
     * checks that the installed app supports each feature.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return context.getPackageManager().resolveActivity(new Intent(ACTION_SHARE_DIALOG), 0) != null;
    }

    public PendingCall present() {
        mActivity.startActivityForResult(mIntent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }
}
