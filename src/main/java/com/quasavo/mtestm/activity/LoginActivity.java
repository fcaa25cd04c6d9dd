/*
 * Runs the login screen and passes user actions to LoginViewModel, which answers through the
 * ILoginView methods implemented here. Globals build checks choose the extra sign-in options:
 * WeChat authorization for the two CN variants, otherwise Facebook and Google buttons when their
 * helpers exist. Password and WeChat login stay blocked until the agreement checkbox is ticked.
 * After loginSuccess, the EECN and CN builds may show a company or account picker before
 * callLoginPostProcess, and callLoginPostProcessSuccess returns RESULT_OK to the caller. The
 * registration, mobile-linking, password-change and mobile-verification screens report back
 * through onActivityResult, which tells them apart by request code.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.model.UserCompany;
import com.quasavo.mtestm.util.AbstractFacebookLoginHelper;
import com.quasavo.mtestm.util.AbstractGoogleLoginHelper;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.GenericOnItemClickListener;
import com.quasavo.mtestm.view.LoginButton;
import com.quasavo.mtestm.view.SimpleSelectDialog;
import com.quasavo.mtestm.viewinterface.ILoginView;
import com.quasavo.mtestm.viewmodel.LoginViewModel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity<ILoginView, LoginViewModel> implements ILoginView{
	static final String TAG = "LoginActivity";

	/**
	 * Compared with the result code, not the request code, that the register screen returns; when
	 * they match, this screen finishes with RESULT_OK.
	 */
	public static final int RequestCode_TakeExam = 1;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the child screens
	 * apart only by these distinct values.
	 */
	static final int RequestCode_Register = 1001;
	static final int RequestCode_LinkMobile = 1002;

	static final int RequestCode_ChangePwd = 1003;
	static final int RequestCode_VerifyMobile = 1004;
	
	TextView mTVForgotPassword;
	TextView mTVRegister;
	
	TextView mLoginNote;
	CheckBox mCBReadNote;
	ClearEditText mETUserName;
	ClearEditText mETPassword;

	LoginButton mButtonLogin2;
	
	TextView mLeftBarArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		ButterKnife.bind(this);

		mETUserName = (ClearEditText) findViewById(R.id.edit_username);
		mETPassword = (ClearEditText) findViewById(R.id.edit_password);
		mButtonLogin2 = (LoginButton) findViewById(R.id.button_login2);
		mTVForgotPassword = (TextView) findViewById(R.id.label_forgot_password);
		mTVRegister = (TextView) findViewById(R.id.label_register);

		mLoginNote = (TextView) findViewById(R.id.label_login_note);
		mCBReadNote = (CheckBox) findViewById(R.id.cb_read_note);

		// In both CN variants the username field takes either an email address or a mobile number,
		// so only the hint changes.
		if(Globals.isMTestMCN() || Globals.isMTestMEECN()){
			mETUserName.setHint(getString(R.string.email_address_or_mobile_number));
		}

		if(Globals.isMTestMCN()){
			// api is only created in the CN variants, and the WeChat click handler that uses it is
			// only installed in those same variants.
			api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
		}
		else if(Globals.isMTestMEECN()){
			api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
		}
		if(!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
			if(Globals.facebookLoginHelper != null) {
				LinearLayout facebookLoginLayout = (LinearLayout) findViewById(R.id.facebook_login_layout);
				facebookLoginLayout.setVisibility(View.VISIBLE);
				// The Facebook token is cleared before the button is added, and again in
				// facebookLoginFail; on success the token and user id go to the view model.
				Globals.facebookLoginHelper.clearAccessToken(this);
				Globals.facebookLoginHelper.addLoginButton(this, facebookLoginLayout, new AbstractFacebookLoginHelper.FacebookLoginCallback() {
					@Override
					public void onSuccess(String accessToken, String userID) {
						getViewModel().facebookLogin(accessToken, userID);
					}
				});
			}
			if(Globals.googleLoginHelper != null) {
				LinearLayout googleLoginLayout = (LinearLayout) findViewById(R.id.google_login_layout);
				googleLoginLayout.setVisibility(View.VISIBLE);
				// onActivityCreate runs before addLoginButton; the sign-in result reaches the
				// helper through the forwarding in onActivityResult.
				Globals.googleLoginHelper.onActivityCreate(this);
				Globals.googleLoginHelper.addLoginButton(googleLoginLayout, new AbstractGoogleLoginHelper.GoogleLoginCallback() {
					@Override
					public void onSuccess(String idToken) {
						getViewModel().googleLogin(idToken);
					}

					// A failed Google sign-in is ignored here and no message is shown.
					@Override
					public void onFail(String message) {
					}
				});
			}
		}
		else{
			findViewById(R.id.weixin_login_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_weixin_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same agreement gate as the password login button.
					if (!mCBReadNote.isChecked()) {
						alertMessage(getString(R.string.need_agree_privacy_login));
					} else {
						MTestMApplication.getInstance().refreshLastSplashAdTime();

						SendAuth.Req req = new SendAuth.Req();
						// sendReq hands the authorization request to the WeChat SDK; the state
						// value is an opaque string that the protocol echoes back.
						req.scope = "snsapi_userinfo";
						req.state = "123";
						api.sendReq(req);
					}
				}
			});
		}

		// The EECN build shows the app name as its title and gets no back button, because the left
		// bar button below is skipped for it.
		if(Globals.isMTestMEECN()) {
			createNavigationBar(R.layout.actionbar_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_left_imageview, getString(R.string.eecn_app_name));
		}
		else {
			createNavigationBar(R.layout.actionbar_login, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_left_imageview, getString(R.string.login));
		}

		String agreeStr = getString(R.string.login_agree_note);
		agreeStr = agreeStr.replaceAll(getString(R.string.terms_of_use), "<a style=\"color:blue;text-decoration:none;\" href='terms_of_use'>" + getString(R.string.terms_of_use) + "</a>");
		agreeStr = agreeStr.replaceAll(getString(R.string.privacy_policy), "<a style=\"color:blue;text-decoration:none;\" href='privacy_policy'>" + getString(R.string.privacy_policy) + "</a>");

		mLoginNote.setText(Html.fromHtml(agreeStr + "", Html.FROM_HTML_MODE_LEGACY));
		// setMovementMethod makes the TextView keep its text as Spannable, so the cast below
		// depends on this call coming first.
		mLoginNote.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = mLoginNote.getText();
		int end = text.length();
		Spannable spannable_text = (Spannable) mLoginNote.getText();
		// Each URLSpan is swapped for a TextViewURLSpan over the same range. clearSpans drops the
		// originals, so a click opens an in-app screen instead of being handled as a URL. Example:
		// the href terms_of_use becomes TextViewURLSpan("terms_of_use").
		URLSpan[] spans = spannable_text.getSpans(0, end, URLSpan.class);
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
		spanBuilder.clearSpans();
		for(URLSpan span : spans){
			TextViewURLSpan textSpan = new TextViewURLSpan(span.getURL());
			spanBuilder.setSpan(textSpan, spannable_text.getSpanStart(span), spannable_text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mLoginNote.setText(spanBuilder);

		setModelView(this);

		if(!Globals.isMTestMEECN()) {
			// add back navigation bar button
			setNavigationLeftBarButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Move cursor to end
		CharSequence text_username = mETUserName.getText();
		// Selection only works on a Spannable, so the cursor is moved to the end of any prefilled
		// username only when the text is one.
		if (text_username instanceof Spannable) {
			Spannable span = (Spannable)text_username;
			Selection.setSelection(span, text_username.length());
		}

		mButtonLogin2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field values are copied into the view model right before login(); the
				// outcome comes back through loginSuccess or the other view callbacks.
				if(!mCBReadNote.isChecked()){
					alertMessage(getString(R.string.need_agree_privacy_login));
					return;
				}
				getViewModel().setUserName(mETUserName.getText().toString());
				getViewModel().setPassword(mETPassword.getText().toString());
				getViewModel().login();
			}
		});
		
		// Greys the inner label on press and turns it white on release; returning false leaves the
		// event unconsumed, so the click listener still fires.
		mButtonLogin2.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					TextView buttonTextView = (TextView) v.findViewById(R.id.textview);
					buttonTextView.setTextColor(Color.parseColor("#817F7F"));
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					TextView buttonTextView = (TextView) v.findViewById(R.id.textview);
					buttonTextView.setTextColor(Color.WHITE);
				}
				return false;
			}
		});


		mTVForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(LoginActivity.this, ResetPasswordActivity.class);
				startActivity(i);
			}
		});
		
		mTVRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both register screens use RequestCode_Register, so onActivityResult handles
				// their result the same way.
				if(Globals.isMTestMEECN()){
					Intent i = new Intent();
					i.setClass(LoginActivity.this, RegisterCompanyActivity.class);
					startActivityForResult(i, RequestCode_Register);
				}
				else{
					Intent i = new Intent();
					i.setClass(LoginActivity.this, RegisterActivity.class);
					startActivityForResult(i, RequestCode_Register);
				}
			}
		});
	}

	@Override
	public void facebookLoginFail() {
		Globals.facebookLoginHelper.clearAccessToken(this);
	}

	@Override
	public void googleLoginFail() {
		Globals.googleLoginHelper.signOut();
	}

	@Override
	public Class<LoginViewModel> getViewModelClass() {
		return LoginViewModel.class;
	}

	@Override
	public void showUserName(String userName) {
		mETUserName.setText(userName);
	}

	@Override
	public void loginSuccess() {
		// Also re-entered from onActivityResult once a WeChat account has been linked to a mobile
		// number.
		if(Globals.isMTestMEECN()){
			// Select company if there are multiple companies
			MTOUserCompany[] companies = Globals.account().getCompanies();
			if(companies != null && companies.length > 1){
				ArrayList<MTOUserCompany> userCompanies = new ArrayList<>();
				int position = 0;
				for(int i = 0; i < companies.length; ++i){
					if(companies[i].Id().compareTo(Globals.account().getCurrentCompanyId()) == 0){
						position = i;
					}
					userCompanies.add(companies[i]);
				}

				SimpleSelectDialog<MTOUserCompany> selectCompanyDlg = new SimpleSelectDialog<>(LoginActivity.this);
				selectCompanyDlg.setTitle(getString(R.string.change_company));
				selectCompanyDlg.setList(userCompanies);
				selectCompanyDlg.setPosition(position);
				selectCompanyDlg.setOkButton(new GenericOnItemClickListener<MTOUserCompany>() {
					@Override
					public void onItemClick(int position, MTOUserCompany item) {
						Globals.account().setCurrentCompanyId(item.Id());
						getViewModel().callLoginPostProcess();
					}
				});
				// Cancel finishes with RESULT_OK straight away, keeping the current company id and
				// skipping callLoginPostProcess.
				selectCompanyDlg.setCancelButton(new GenericOnItemClickListener<MTOUserCompany>() {
					@Override
					public void onItemClick(int position, MTOUserCompany item) {
						setResult(RESULT_OK, getIntent());
						finish();
					}
				});
				selectCompanyDlg.show();
			}
			else {
				getViewModel().callLoginPostProcess();
			}
		}
		else if(Globals.isMTestMCN()){
			MTOUserCompany[] companies = Globals.account().getCompanies();
			// CN shows a picker whenever any company exists: every company plus a trailing
			// personal-account row with an empty id, with the first row preselected. Example: two
			// companies give three rows, the last one personal.
			if(companies != null && companies.length > 0){
				ArrayList<UserCompany> userCompanies = new ArrayList<>();
				for(int i = 0; i < companies.length; ++i){
					UserCompany userCompany = new UserCompany(companies[i]);
					userCompanies.add(userCompany);
				}
				UserCompany userCompany = new UserCompany("", getString(R.string.personal_account));
				userCompanies.add(userCompany);

				SimpleSelectDialog<UserCompany> selectCompanyDlg = new SimpleSelectDialog<>(LoginActivity.this);
				selectCompanyDlg.setTitle(getString(R.string.select_account));
				selectCompanyDlg.setList(userCompanies);
				selectCompanyDlg.setPosition(0);
				selectCompanyDlg.setOkButton(new GenericOnItemClickListener<UserCompany>() {
					@Override
					public void onItemClick(int position, UserCompany item) {
						// The chosen id decides the host: a non-empty company id uses the first
						// host, and the empty personal id uses the second; post-processing then
						// runs.
						Globals.account().setCurrentCompanyId(item.Id());
						String companyId = Globals.account().getCurrentCompanyId();
						if(companyId != null && companyId.length() > 0){
							Globals.account().changeHostUrl("https://app.service-host.example:8005");
						}
						else{
							Globals.account().changeHostUrl("https://service-host.example:8001");
						}
						getViewModel().callLoginPostProcess();
					}
				});
				selectCompanyDlg.setCancelButton(new GenericOnItemClickListener<UserCompany>() {
					@Override
					public void onItemClick(int position, UserCompany item) {
						// Cancel acts like choosing the personal account: the id is set empty, so
						// the second host is always chosen.
						Globals.account().setCurrentCompanyId("");
						String companyId = Globals.account().getCurrentCompanyId();
						if(companyId != null && companyId.length() > 0){
							Globals.account().changeHostUrl("https://app.service-host.example:8005");
						}
						else{
							Globals.account().changeHostUrl("https://service-host.example:8001");
						}
						getViewModel().callLoginPostProcess();
					}
				});
				selectCompanyDlg.show();
			}
			else {
				getViewModel().callLoginPostProcess();
			}
		}
		else {
			getViewModel().callLoginPostProcess();
		}
	}

	@Override
	public void callLoginPostProcessSuccess() {
		// The launching intent is returned with RESULT_OK so the caller can continue now that the
		// user is logged in.
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onWeixinNotLinked(String weixinCode) {
		Intent i = new Intent();
		i.setClass(this, WeiXinLinkMobileActivity.class);
		// On RESULT_OK from the linking screen, onActivityResult calls loginSuccess to continue
		// the same flow.
		i.putExtra("ARG_WEIXIN_CODE", weixinCode);
		startActivityForResult(i, RequestCode_LinkMobile);
	}

	@Override
	public void callChangePwdActivity() {
		// The dialog's button opens ChangePwdActivity, whose result onActivityResult turns into
		// changePwdCompleted(true or false).
		alertMessage(getString(R.string.password_not_meet_complexity), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setClass(LoginActivity.this, ChangePwdActivity.class);
				startActivityForResult(i, RequestCode_ChangePwd);
			}
		});
	}

	@Override
	public void callVerifyMobileActivity() {
		// Cancel reports verifyMobileCompleted(false) directly, which is the same outcome as the
		// verify screen returning anything other than RESULT_OK.
		alertMessage("", getString(R.string.mobile_expired_explanation), getString(R.string.button_reverify_mobile), getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setClass(LoginActivity.this, VerifyMobileActivity.class);
				startActivityForResult(i, RequestCode_VerifyMobile);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getViewModel().verifyMobileCompleted(false);
			}
		});
	}
	
// WeChat Mobile Sign-in	
    private IWXAPI api;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The social helpers get every result, whatever the request code, but only in non-CN
		// builds, where they were set up; this happens before this class's own dispatch.
		if(!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
			if (Globals.googleLoginHelper != null) {
				Globals.googleLoginHelper.onActivityResult(requestCode, resultCode, data);
			}
			if (Globals.facebookLoginHelper != null) {
				Globals.facebookLoginHelper.onActivityResult(this, requestCode, resultCode, data);
			}
		}

		if(requestCode == RequestCode_Register && resultCode == RequestCode_TakeExam){
			setResult(RESULT_OK, getIntent());
			finish();
		}
		else if(requestCode == RequestCode_LinkMobile && resultCode == RESULT_OK){
			loginSuccess();
		}
		else if(requestCode == RequestCode_ChangePwd){
			if(resultCode == RESULT_OK) {
				getViewModel().changePwdCompleted(true);
			}
			else{
				getViewModel().changePwdCompleted(false);
			}
		}
		else if(requestCode == RequestCode_VerifyMobile){
			if(resultCode == RESULT_OK) {
				getViewModel().verifyMobileCompleted(true);
			}
			else{
				getViewModel().verifyMobileCompleted(false);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// EECN has no back button in the bar, and the system back key closes every activity
		// instead of returning to the previous screen.
		if(Globals.isMTestMEECN()){
			MTestMApplication.getInstance().closeAllActivities();
		}
		else{
			super.onBackPressed();
		}
	}

	/**
	 * Handles clicks on the agreement links. clickString holds the href key set when the note was
	 * built; any key other than the two handled ones does nothing.
	 */
	private class TextViewURLSpan extends ClickableSpan {
		private String clickString;

		public TextViewURLSpan(String clickString) {
			super();
			this.clickString = clickString;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Draws the links in the light_blue resource color without an underline.
			ds.setColor(getResources().getColor(R.color.light_blue));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			if(clickString.equals("terms_of_use")){
				Intent i = new Intent();
				i.setClass(LoginActivity.this, WebViewActivity.class);
				// The page URL is fetched from the view model at click time and shown in
				// WebViewActivity under the localized title.
				i.putExtra("ARG_SOURCE", getViewModel().getTermsOfUseUrl());
				i.putExtra("ARG_TITLE", getString(R.string.terms_of_use));
				startActivity(i);
			}
			else if(clickString.equals("privacy_policy")){
				Intent i = new Intent();
				i.setClass(LoginActivity.this, WebViewActivity.class);
				i.putExtra("ARG_SOURCE", getViewModel().getPrivacyPolicyUrl());
				i.putExtra("ARG_TITLE", getString(R.string.privacy_policy));
				startActivity(i);
			}
		}
	}
}
