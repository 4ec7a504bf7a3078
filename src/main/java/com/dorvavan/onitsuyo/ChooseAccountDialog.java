/*
 * Shows a modal, untitled account-choice dialog that reports the user's pick to the AccountChoose
 * callback given at construction and then closes itself. Only the tv_google and tv_cancel views
 * get click handling, and touching outside the dialog does not close it.
 */
package com.dorvavan.onitsuyo;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ChooseAccountDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private TextView tvCancel;
    private AccountChoose accountChoose;
    private TextView tv_facebook, tv_google;

    public ChooseAccountDialog(Activity context, AccountChoose accountChoose) {
        super(context, R.style.custom_dialog);
        mActivity = context;
        this.accountChoose = accountChoose;
        init();
    }

    private void init() {
        // requestFeature must run before setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(mActivity, R.layout.dialog_choose_account, null);
        setCanceledOnTouchOutside(false);
        setContentView(view);
        tv_google = view.findViewById(R.id.tv_google);
        tvCancel = view.findViewById(R.id.tv_cancel);
        tv_google.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each handled click calls back first and then dismisses; clicks from other ids are
        // ignored.
        if (id == R.id.tv_google) {
            accountChoose.chooseGoogle();
            dismiss();
        } else if (id == R.id.tv_cancel) {
            accountChoose.cancel();
            dismiss();
        }
    }


    /**
     * Implemented by the caller to receive the choice.
     */
    public interface AccountChoose {
        void chooseFaceBook();

        void chooseGoogle();

        void cancel();
    }
}
