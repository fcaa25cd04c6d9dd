// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs 0.9): a titled AppCompat AlertDialog
// with a custom view and positive/negative buttons, made by its Builder.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

public class MaterialDialog extends AlertDialog {
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final View mCustomView;

    private MaterialDialog(final Builder builder) {
        super(builder.mContext);
        if (builder.mTitle != null) {
            setTitle(builder.mTitle);
        }
        mCustomView = builder.mCustomView;
        if (mCustomView != null) {
            if (builder.mWrapInScrollView) {
                ScrollView scrollView = new ScrollView(builder.mContext);
                scrollView.addView(mCustomView);
                setView(scrollView);
            } else {
                setView(mCustomView);
            }
        }
        if (builder.mPositiveText != null) {
            // AlertDialog dismisses after the positive callback returns, with no autoDismiss
            // option to keep it open as the library's Builder has.
            setButton(BUTTON_POSITIVE, builder.mPositiveText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.mOnPositive != null) {
                        builder.mOnPositive.onClick(MaterialDialog.this, DialogAction.POSITIVE);
                    }
                }
            });
        }
        if (builder.mNegativeText != null) {
            // The negative button gets no callback here, since the Builder has no onNegative as
            // the library's does; a tap only closes the dialog.
            setButton(BUTTON_NEGATIVE, builder.mNegativeText, (OnClickListener) null);
        }
    }

    public View getCustomView() {
        return mCustomView;
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private View mCustomView;
        private boolean mWrapInScrollView;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private SingleButtonCallback mOnPositive;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            mTitle = mContext.getText(titleRes);
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            mCustomView = LayoutInflater.from(mContext).inflate(layoutRes, null);
            mWrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            mPositiveText = mContext.getText(positiveRes);
            return this;
        }

        public Builder negativeText(int negativeRes) {
            mNegativeText = mContext.getText(negativeRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            mOnPositive = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
