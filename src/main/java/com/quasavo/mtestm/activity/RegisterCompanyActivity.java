/*
 * Shows a company sign-up screen with two modes, email and phone, and hands the entered values to
 * RegisterCompanyViewModel. A pair of segment buttons switches which form layout is visible and
 * records the mode both in mRegisterType and in the view model. The register button reads only the
 * current mode's fields, pushes them into the view model and then calls register(). The consent
 * note is rebuilt from a string resource into two clickable spans that open WebViewActivity with a
 * URL from the view model. Success and code-sent callbacks arrive through IRegisterCompanyView and
 * either close the screen or start the timer that onDestroy cancels.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.util.TimeCount;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IRegisterCompanyView;
import com.quasavo.mtestm.viewmodel.RegisterCompanyViewModel;

public class RegisterCompanyActivity extends BaseActivity<IRegisterCompanyView, RegisterCompanyViewModel>
        implements IRegisterCompanyView {

    static final String TAG = "RegisterActivity";

    ClearEditText mETName;
    ClearEditText mETEmailAddress;
    ClearEditText mETPassword;
    ClearEditText mETConfirmPassword;
    ClearEditText mETCompanyName;
    ClearEditText mETMemberLimit;
    Button mButtonRegister;
    TextView mRegisterNote, mRegisterNote2;
    Button mRegisterEmail;
    Button mRegisterPhone;
    TextView mTVCountTime;
    EditText mVerificationCode;
    ClearEditText mPhoneNumber;
    LinearLayout mLinearLayoutEmail, mLinearLayoutPhone;
    ClearEditText mETPhonePassword;
    ClearEditText mETPhoneConfirmPassword;
    ClearEditText mETPhoneName, mETPhoneCompanyName,mETPhoneMemberLimit;
    /**
     * Current form mode: 0 for the email layout, 1 for the phone layout. It starts at 0 and only
     * the two segment buttons change it.
     */
    int mRegisterType = 0;
    CheckBox mCBReadNote;
    /**
     * Created in onCreate, started by sendSuccess and cancelled in onDestroy.
     */
    TimeCount time;
    LinearLayout mLayoutMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_company);
        ButterKnife.bind(this);
        mETName =  findViewById(R.id.edit_name);
        mETEmailAddress =  findViewById(R.id.edit_email_address);
        mETPassword =  findViewById(R.id.edit_password);
        mETConfirmPassword =  findViewById(R.id.edit_confirm_password);
        mButtonRegister =  findViewById(R.id.button_register);
        mRegisterNote =  findViewById(R.id.label_register_note);
        mRegisterNote2 = findViewById(R.id.label_register_note_2);
        mRegisterEmail =  findViewById(R.id.button_email);
        mRegisterPhone =  findViewById(R.id.button_phone);
        mLinearLayoutEmail =  findViewById(R.id.linearLayout_email);
        mLinearLayoutPhone =  findViewById(R.id.linearLayout_phone);
        mTVCountTime =  findViewById(R.id.tv_count_down);
        mPhoneNumber =  findViewById(R.id.edit_phone_number);
        mVerificationCode =  findViewById(R.id.edit_verification_code);
        mETPhonePassword =  findViewById(R.id.edit_phone_password);
        mETPhoneConfirmPassword =  findViewById(R.id.edit_phone_confirm_password);
        mETPhoneName = findViewById(R.id.edit_name2);
        mETCompanyName =  findViewById(R.id.edit_company_name);
        mETPhoneCompanyName =  findViewById(R.id.edit_company_name2);
        mETMemberLimit =  findViewById(R.id.edit_member_limit);
        mETPhoneMemberLimit =  findViewById(R.id.edit_member_limit2);
        mCBReadNote =  findViewById(R.id.cb_read_note);
        // Bound to mTVCountTime, which is also the view that requests a verification code when
        // tapped.
        time = new TimeCount(59400, 1000, mTVCountTime, getApplicationContext());
        mLayoutMode =  findViewById(R.id.layout_mode);

        // The mode selector is hidden unless either Globals check is true. INVISIBLE still keeps
        // its space, unlike GONE. With the selector hidden, mRegisterType stays 0, so only the
        // email form is ever submitted.
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            mLayoutMode.setVisibility(View.INVISIBLE);
        }

        String noteText = getString(R.string.register_agree_note);
        // Each localized link title inside the agreement text is wrapped in an anchor whose href
        // is a fixed key, terms_of_use or privacy_policy. TextViewURLSpan.onClick later matches on
        // exactly these two keys.
        noteText = noteText.replaceAll(getString(R.string.terms_of_use), "<a style=\"color:blue;text-decoration:none;\" href='terms_of_use'>" + getString(R.string.terms_of_use) + "</a>");
        noteText = noteText.replaceAll(getString(R.string.privacy_policy), "<a style=\"color:blue;text-decoration:none;\" href='privacy_policy'>" + getString(R.string.privacy_policy) + "</a>");
        mRegisterNote.setText(Html.fromHtml("" + noteText, Html.FROM_HTML_MODE_LEGACY));
        mRegisterNote.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml has turned the anchors into URLSpans. The steps below copy the text, drop
        // every span and place a TextViewURLSpan over each former link range, so a tap runs in-app
        // code instead of treating the key as a URI.
        CharSequence text = mRegisterNote.getText();
        int ends = text.length();
        // The cast relies on the TextView keeping its text as Spannable, which setting
        // LinkMovementMethod on it arranges.
        Spannable sp = (Spannable) mRegisterNote.getText();
        URLSpan[] urls = sp.getSpans(0, ends, URLSpan.class);
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        // clearSpans also drops the styling spans that fromHtml created. Link color and underline
        // therefore come only from TextViewURLSpan.updateDrawState.
        style.clearSpans();
        for (URLSpan url : urls) {
            TextViewURLSpan myURLSpan = new TextViewURLSpan(url.getURL());
            style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mRegisterNote.setText(style);
        mRegisterNote2.setText(getString(R.string.company_register_tip));

        // Makes the name field's cursor visible once the field is tapped.
        mETName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mETName.setCursorVisible(true);
            }
        });

        createNavigationBar( R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.register));
        setModelView(this);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing reaches the view model until the consent box is checked; without it, a
                // tap only shows the alert.
                if (!mCBReadNote.isChecked()) {
                    alertMessage(getString(R.string.need_agree_privacy_register));
                    return;
                }

                // Only the visible form's fields are copied. Company name and member limit use the
                // same setters in both modes: they are read from mETCompanyName and mETMemberLimit
                // in email mode, and from the "2" fields in phone mode.
                if(mRegisterType == 0){
                    getViewModel().setName(mETName.getText().toString());
                    getViewModel().setEmailAddress(mETEmailAddress.getText().toString());
                    getViewModel().setPassword(mETPassword.getText().toString());
                    getViewModel().setConfirmPassword(mETConfirmPassword.getText().toString());
                    getViewModel().setCompanyName(mETCompanyName.getText().toString());
                    getViewModel().setMemberLimit(mETMemberLimit.getText().toString());
                }else{
                    getViewModel().setPhoneName(mETPhoneName.getText().toString());
                    getViewModel().setPhoneCode(mVerificationCode.getText().toString());
                    getViewModel().setPhonePassword(mETPhonePassword.getText().toString());
                    getViewModel().setPhoneConfirmPassword(mETPhoneConfirmPassword.getText().toString());
                    getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
                    getViewModel().setCompanyName(mETPhoneCompanyName.getText().toString());
                    getViewModel().setMemberLimit(mETPhoneMemberLimit.getText().toString());
                }
                // Validation and the request itself are left to the view model. A result comes
                // back through registerEmailSuccess or registerPhoneSuccess.
                getViewModel().register();
            }
        });

        // Shows the email form and styles the email segment as selected. mRegisterType and the
        // view model's type are set together, so the register button and the view model agree on
        // the mode.
        mRegisterEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLinearLayoutEmail.setVisibility(View.VISIBLE);
                mLinearLayoutPhone.setVisibility(View.GONE);
                mRegisterEmail.setTextColor(getAttrColor(R.attr.white));
                mRegisterEmail.setBackgroundResource(R.drawable.seg_left_full);
                mRegisterPhone.setTextColor(getAttrColor(R.attr.navigation_background_color));
                mRegisterPhone.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
                mRegisterType = 0;
                getViewModel().setRegisterType(0);
            }
        });

        // Mirror of the email branch: shows the phone form, swaps the segment styling and sets
        // both mode values to 1.
        mRegisterPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLinearLayoutEmail.setVisibility(View.GONE);
                mLinearLayoutPhone.setVisibility(View.VISIBLE);
                mRegisterEmail.setTextColor(getAttrColor(R.attr.navigation_background_color));
                mRegisterEmail.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
                mRegisterPhone.setTextColor(getAttrColor(R.attr.white));
                mRegisterPhone.setBackgroundResource(R.drawable.seg_right_full);
                mRegisterType = 1;
                getViewModel().setRegisterType(1);
            }
        });

        // Pushes the number typed right now before getCode, so the view model does not use a
        // number stored by an earlier tap. sendSuccess starts the timer.
        mTVCountTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //点击获取验证码
                getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
                getViewModel().getCode();
            }
        });
    }

    @Override
    public Class<RegisterCompanyViewModel> getViewModelClass() {
        return RegisterCompanyViewModel.class;
    }

    @Override
    public void registerEmailSuccess() {
        alertMessage(String.format(getString(R.string.register_success), getViewModel().emailAddress()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void registerPhoneSuccess() {
        setResult(1001, getIntent());
        finish();
    }

    @Override
    public void sendSuccess() {
        time.start();
    }

    /**
     * Click target for the two agreement links. clickString holds the href key that was set when
     * the note text was built.
     */
    private class TextViewURLSpan extends ClickableSpan {
        private String clickString;

        public TextViewURLSpan(String string) {
            this.clickString = string;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.light_blue));     //设置超链接的颜色
            ds.setUnderlineText(false);      //设置超链接是否需要下划线
        }

        @Override
        public void onClick(View widget) {
            if(clickString.equals("terms_of_use")) {
                Intent intent = new Intent();
                intent.setClass(RegisterCompanyActivity.this, WebViewActivity.class);
                intent.putExtra("ARG_SOURCE", getViewModel().getTermsOfUseUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.terms_of_use));
                startActivity(intent);
            } else if(clickString.equals("privacy_policy")) {
                Intent intent = new Intent();
                intent.setClass(RegisterCompanyActivity.this, WebViewActivity.class);
                intent.putExtra("ARG_SOURCE", getViewModel().getPrivacyPolicyUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Stops the timer started by sendSuccess. The null check covers a destroy that happens
        // before onCreate reached the timer's creation.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
        if (!Globals.isMTestMCN()) {
            Globals.isMTestMEECN();
        }
    }

}
