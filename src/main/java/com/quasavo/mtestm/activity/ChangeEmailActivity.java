/*
 * Lets the user either link an email address to the account or change the linked one, depending on
 * the isLink extra. A value of 0 means link; any other value, or no extra at all (the default is
 * 1), means change. The button copies the password and email fields into the view model and then
 * calls changeEmail. On success the view model calls changeSuccess, which shows a message
 * containing the email and closes the screen once the dialog button is pressed.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IChangeEmailView;
import com.quasavo.mtestm.viewmodel.ChangeEmailViewModel;

/**
 * 更改邮箱页面
 */
public class ChangeEmailActivity extends BaseActivity<IChangeEmailView, ChangeEmailViewModel> implements IChangeEmailView {
    String title;
    View mPasswordLayout;
    ClearEditText mPassword;
    ClearEditText mEmailAddress;
    Button mChangeEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        Intent intent = getIntent();
        intent.getIntExtra("isLink", 1);
        ButterKnife.bind(this);
        mPasswordLayout = findViewById(R.id.password_layout);
        mPassword = (ClearEditText) findViewById(R.id.edit_password);
        // The password field is still read on submit even when it is hidden, so in that case the
        // view model receives whatever text the field holds.
        if (Globals.account().pwdIsEmpty()) // 密码为空，则隐藏输入密码框
            mPasswordLayout.setVisibility(View.GONE);
        mEmailAddress = (ClearEditText) findViewById(R.id.edit_email_address);
        mChangeEmail = (Button) findViewById(R.id.button_change);
        if (intent.getIntExtra("isLink", 1) == 0) { // 关联Email
            title = getString(R.string.link_to_email);
            mChangeEmail.setText(R.string.link_immediately);
        } else { // 更新Email
            title = getString(R.string.change_email_address);
            mChangeEmail.setText(R.string.change_immediately);
        }

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0, title);

        setModelView(this);

        mChangeEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both setters run before changeEmail so the view model works with the values
                // currently typed, not earlier ones.
                getViewModel().setPassword(mPassword.getText().toString());
                getViewModel().setEmail(mEmailAddress.getText().toString());
                getViewModel().changeEmail();
            }
        });
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public Class<ChangeEmailViewModel> getViewModelClass() {
        return ChangeEmailViewModel.class;
    }

    @Override
    public void changeSuccess() {
        // link_email_success is used as a format string, and its placeholder is filled with the
        // email the view model holds. The dialog's listener finishes the activity, so the screen
        // closes only after the user acknowledges the message.
        alertMessage(String.format(getString(R.string.link_email_success), getViewModel().getEmail()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }

}
