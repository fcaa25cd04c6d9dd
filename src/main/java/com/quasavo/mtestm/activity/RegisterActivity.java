/*
 * Runs a sign-up screen with two modes, email or phone, switched by a pair of segment buttons that
 * show one input layout and hide the other. The register button copies the fields of the active
 * mode into the RegisterViewModel and calls register(). It does this only when the consent
 * checkbox is ticked. The agreement note is built from HTML so that its two link phrases become
 * in-app spans that open WebViewActivity. The IRegisterView callbacks close the screen, pass a
 * result back, or start the code countdown, and onActivityResult forwards a result from a child
 * screen.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import com.quasavo.mtestm.viewinterface.IRegisterView;
import com.quasavo.mtestm.viewmodel.RegisterViewModel;

public class RegisterActivity extends BaseActivity<IRegisterView, RegisterViewModel> implements IRegisterView {
	@SuppressWarnings("unused")
	static final String TAG = "RegisterActivity";
	ClearEditText mETName;
	ClearEditText mETEmailAddress;
	ClearEditText mETPassword;
	ClearEditText mETConfirmPassword;
	Button mButtonRegister;
	TextView mRegisterNote;

	Button mRegisterEmail;
	Button mRegisterPhone;

	LinearLayout mLinearLayoutEmail;
	LinearLayout mLinearLayoutPhone;
	TextView mTVCountTime;
	ClearEditText mPhoneNumber;
	EditText mVerificationCode;
	ClearEditText mETPhonePassword;
	ClearEditText mETPhoneConfirmPassword;
	ClearEditText mETPhoneName;

	/**
	 * Countdown shown in mTVCountTime. sendSuccess starts it and onDestroy cancels it.
	 */
	TimeCount time;
	LinearLayout mLayoutMode;
	View mRegisterCompanyView;

	CheckBox mCBReadNote;

	/**
	 * Kept in step with the view model's register type by the two segment buttons, and read by the
	 * register button to choose which fields to send.
	 */
	int mRegisterType = 0;/*0 为email注册，1为phone注册*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ButterKnife.bind(this);
		mETName = ((ClearEditText) findViewById(R.id.edit_name));
		mETEmailAddress = ((ClearEditText) findViewById(R.id.edit_email_address));
		mETPassword = ((ClearEditText) findViewById(R.id.edit_password));
		mETConfirmPassword = ((ClearEditText) findViewById(R.id.edit_confirm_password));
		mButtonRegister = ((Button) findViewById(R.id.button_register));
		mRegisterNote = ((TextView) findViewById(R.id.label_register_note));
		mRegisterEmail = ((Button) findViewById(R.id.button_email));
		mRegisterPhone = ((Button) findViewById(R.id.button_phone));
		mLinearLayoutEmail = ((LinearLayout) findViewById(R.id.linearLayout_email));
		mLinearLayoutPhone = ((LinearLayout) findViewById(R.id.linearLayout_phone));
		mTVCountTime = ((TextView) findViewById(R.id.tv_count_down));
		mPhoneNumber = ((ClearEditText) findViewById(R.id.edit_phone_number));
		mVerificationCode = ((EditText) findViewById(R.id.edit_verification_code));
		mETPhonePassword = ((ClearEditText) findViewById(R.id.edit_phone_password));
		mETPhoneConfirmPassword = ((ClearEditText) findViewById(R.id.edit_phone_confirm_password));
		mETPhoneName = ((ClearEditText) findViewById(R.id.edit_name2));
		// The total is 59 * 1000 + 400 = 59,400 ms with a 1,000 ms step, and mTVCountTime is given
		// as the view to drive.
		time = new TimeCount(59 * 1000 + 400, 1000, mTVCountTime, getApplicationContext());

		mLayoutMode = ((LinearLayout) findViewById(R.id.layout_mode));
		mRegisterCompanyView = findViewById(R.id.tv_register_company);
		mCBReadNote = ((CheckBox) findViewById(R.id.cb_read_note));
		// The mode switch is shown only when one of the two Globals checks is true. INVISIBLE
		// rather than GONE keeps its space in the layout.
		if(!Globals.isMTestMCN()&&!Globals.isMTestMEECN()){
			mLayoutMode.setVisibility(View.INVISIBLE);
		}

		String notes = getString(R.string.register_agree_note);
		// replaceAll treats the translated phrase as a regular expression and wraps every match in
		// an anchor. Its href keys 'terms_of_use' and 'privacy_policy' are the strings
		// TextViewURLSpan.onClick compares against.
		notes = notes.replaceAll(getString(R.string.terms_of_use), "<a style=\"color:blue;text-decoration:none;\" href='terms_of_use'>"+getString(R.string.terms_of_use)+"</a>");
		notes = notes.replaceAll(getString(R.string.privacy_policy), "<a style=\"color:blue;text-decoration:none;\" href='privacy_policy'>"+getString(R.string.privacy_policy)+"</a>");
		mRegisterNote.setText(Html.fromHtml(notes+"", Html.FROM_HTML_MODE_LEGACY));
		mRegisterNote.setMovementMethod(LinkMovementMethod.getInstance());// 让超链接起作用
		// Rebuilds the text so that each HTML URLSpan is swapped for a TextViewURLSpan over the
		// same range. Clicks then run the in-app handler instead of opening the href as a URL.
		CharSequence htmltext = mRegisterNote.getText();  
        int end = htmltext.length();  
        // The cast holds because the movement method set above makes the TextView keep its text as
        // Spannable. Span positions are read from this original text.
        Spannable sp = (Spannable) mRegisterNote.getText();  
        URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);  
        SpannableStringBuilder style = new SpannableStringBuilder(htmltext);  
        // Removes every span copied from htmltext, so only the link ranges re-added below carry
        // spans.
        style.clearSpans();// should clear old spans  
        for (URLSpan url : urls) {  
            TextViewURLSpan myURLSpan = new TextViewURLSpan(url.getURL());  
            style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        }  
        mRegisterNote.setText(style);

		mETName.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mETName.setCursorVisible(true);
			}
		});
		createNavigationBar(R.layout.actionbar_back_title,
				R.id.navigation_titleview,
				R.id.navigation_left_touch_area,
				0,
				getString(R.string.register));
		setModelView(this);
		setNavigationLeftBarButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Nothing reaches the view model unless the consent box is checked. Otherwise a dialog
		// asks the user to agree first.
		mButtonRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mCBReadNote.isChecked()){
					// Only the active mode's fields are sent. The phone branch also sends the
					// number, because the view model may not have it if the countdown text was
					// never tapped.
					if(mRegisterType == 0) {
						getViewModel().setName(mETName.getText().toString());
						getViewModel().setEmailAddress(mETEmailAddress.getText().toString());
						getViewModel().setPassword(mETPassword.getText().toString());
						getViewModel().setConfirmPassword(mETConfirmPassword.getText().toString());
					}else{
						getViewModel().setPhoneName(mETPhoneName.getText().toString());
						getViewModel().setPhoneCode(mVerificationCode.getText().toString());
						getViewModel().setPhonePassword(mETPhonePassword.getText().toString());
						getViewModel().setPhoneConfirmPassword(mETPhoneConfirmPassword.getText().toString());
						getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
					}
					getViewModel().register();
				}else{
					alertMessage(getString(R.string.need_agree_privacy_register));
				}

			}
		});

		// Shows the email layout and swaps the button colours and backgrounds. It sets the type
		// both here and in the view model so that both agree on mode 0.
		mRegisterEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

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

		// Mirror of the email button for mode 1: shows the phone layout and swaps the segment
		// styling.
		mRegisterPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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

		// Tapping the countdown text requests a verification code. The number is pushed first so
		// that getCode() runs with what is currently typed.
		mTVCountTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getViewModel().setPhoneNumber(mPhoneNumber.getText().toString());
				getViewModel().getCode();
			}
		});
	}
	@Override
	public Class<RegisterViewModel> getViewModelClass() {
		return RegisterViewModel.class;
	}
	@Override
	public void registerEmailSuccess() {
		alertMessage(
				String.format(getString(R.string.register_success),
						getViewModel().emailAddress()),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
	}
	@Override
	public void registerPhoneSuccess() {
		setResult(1001,getIntent());
        finish();
	}

	@Override
	public void sendSuccess() {
		time.start();
	}

	/**
	 * Click handler that replaces each HTML link. Its clickString is the href key taken from the
	 * anchor.
	 */
	private class TextViewURLSpan extends ClickableSpan {  

		private String clickString;  

		public TextViewURLSpan(String clickString) {  
			this.clickString = clickString;  
		}  

		@Override  
		public void updateDrawState(TextPaint ds) {  
			// Draws links in light_blue with no underline, whatever colour the anchor's style
			// attribute gave.
			ds.setColor(getResources().getColor(R.color.light_blue));  
			ds.setUnderlineText(false); //去掉下划线  
		}  

		@Override  
		public void onClick(View widget) {  
			// Each known key opens WebViewActivity with the view model's URL as ARG_SOURCE and the
			// phrase as ARG_TITLE. Any other key does nothing.
			if(clickString.equals("terms_of_use")){
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this,WebViewActivity.class);
				intent.putExtra("ARG_SOURCE",getViewModel().getTermsOfUseUrl());
				intent.putExtra("ARG_TITLE",getString(R.string.terms_of_use));
				startActivity(intent);
			}else if(clickString.equals("privacy_policy")){
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this,WebViewActivity.class);
				intent.putExtra("ARG_SOURCE",getViewModel().getPrivacyPolicyUrl());
				intent.putExtra("ARG_TITLE",getString(R.string.privacy_policy));
				startActivity(intent);
			}

		}  
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only when Globals.isMTestMCN() is true.
		if (!Globals.isMTestMCN())
			return;
		switch (requestCode) {
			case 1001:
				// A child launched with request 1001 that returns 1 makes this screen pass 1001 up
				// to its own caller and close.
				if (resultCode == 1) {
					setResult(1001,getIntent());
					finish();
				}
				break;
			default:
				break;

		}
	}
	
	@Override
	public void onDestroy(){
		// Cancels the countdown that was given mTVCountTime before the activity is torn down.
		time.cancel();
		super.onDestroy();
		if (!Globals.isMTestMCN()) {
			Globals.isMTestMEECN();
		}
	}
}
