/*
 * Runs the account profile screen, where the user edits a display name and a status line, changes
 * or deletes an avatar, and sees storage, monthly download, VIP, company, linked email, phone and
 * WeiXin details. Which rows appear depends on the build checks in Globals and on the account's
 * company list. onCreate binds the views, sets visibility, wires each click handler and registers
 * this activity with setModelView. The IMyProfileView callbacks then redraw parts of the screen
 * when the view model finishes work. Saving goes through the view model, and the screen closes
 * only in updateProfileCompleted. Avatar images come from the picker or the camera, go through a
 * square UCrop step and are handed to the view model as a Bitmap.
 */
package com.quasavo.mtestm.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.model.UserCompany;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.view.GenericOnItemClickListener;
import com.quasavo.mtestm.view.SimpleSelectDialog;
import com.quasavo.mtestm.viewinterface.IMyProfileView;
import com.quasavo.mtestm.viewmodel.MyProfileViewModel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MyProfileActivity extends BaseActivity<IMyProfileView, MyProfileViewModel> implements IMyProfileView{
    @Override
    public void callDailyRequestSuccess() {
        MainListener.getInstance().postLoginLogoutCallback();
        showProfile();
        refreshVIPStatus();
    }

    @Override
    public Class<MyProfileViewModel> getViewModelClass() {
        return MyProfileViewModel.class;
    }


    View mIconLayout;
    CircleImageView mThumbnail;
    EditText mETName;
    EditText mETWhatsUp;
    TextView mTVUsedStorage;
    TextView mTVQuotaStorage;
    TextView mTVMonthQuestionsDownloaded;
    TextView mTVMonthQuestionsQuota;
    TextView mTVChangePassword;
    TextView mTVEmail;
    TextView mTVPhoneNumber;
    LinearLayout mModifyPhoneNumber;
    RelativeLayout mLayoutMobile;
    RelativeLayout mLayoutEmailLink;
    TextView mTVLinkWeiXin;
    LinearLayout mLayoutEmail;
    LinearLayout mLayoutPhoneNumber;
    View mLayoutVIPDetail;
    View mLayoutVIPDetailDivider;
    LinearLayout mLayoutMonthDownloads;
    View mChangeAccountDivider;
    View mChangeAccountLayout;
    View mWeiXinAccountLayout;
    View mLayoutHideExamRank;
    View mLayoutJobName;
    View mLayoutCompanyDivider;
    View mLayoutCompanyLayout;
    TextView mTVCompanyName;
    TextView mTVCompanyDetail;
    TextView mTVCompanySelect;
    TextView mTVJobName;
    TextView mTVVipUser;
    Button mRenewVIPUser;
    TextView mTVVipDaysLeft;
    TextView mTVFaceVerify;
    View mIDVerifyLayout;
    View mFaceVerifyLayout;
    View mLinkWeiXinLayout;
    View mDeactivateAccountLayout;
    CheckBox mCBHideExamRank;
    /**
     * These request codes each pick one branch of onActivityResult, alongside UCrop.REQUEST_CROP.
     * Any new code must stay distinct from all of them, or its result will be routed to the wrong
     * handler.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_CHOOSE_PHOTO = 2;
    static final int REQUEST_PAY = 1001;
    static final int REQUEST_IDVERIFY = 1002;
    static final int RequestCode_Change = 3;

    static final String TAG = "MyProfileActivity";
    /**
     * Created only in the two builds that keep the WeiXin row. In every other build it stays null
     * and its layout is hidden.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        ButterKnife.bind(this);
        mETName = findViewById(R.id.edit_name);
        mETWhatsUp = findViewById(R.id.edit_whatsup);
        mIconLayout = findViewById(R.id.icon_layout);
        mThumbnail = findViewById(R.id.value_thumbnail);
        mChangeAccountDivider = findViewById(R.id.layout_change_account_divider);
        mChangeAccountLayout = findViewById(R.id.tv_change_account);
        mTVChangePassword = findViewById(R.id.change_password);
        mTVUsedStorage = findViewById(R.id.value_storage_used);
        mTVQuotaStorage = findViewById(R.id.value_storage_quota);
        mDeactivateAccountLayout = findViewById(R.id.deactivate_account);
        mTVEmail = findViewById(R.id.value_email);
        mLayoutEmail = findViewById(R.id.layout_modify_email);
        mTVPhoneNumber = findViewById(R.id.value_phone_number);
        mModifyPhoneNumber = findViewById(R.id.layout_modify_phonenum);
        mLayoutPhoneNumber = findViewById(R.id.layout_phone_number);
        mLayoutEmailLink = findViewById(R.id.layout_email);
        mLayoutMobile = findViewById(R.id.layout_mobile);
        mTVVipUser = findViewById(R.id.tv_vipuser);
        mLayoutVIPDetail = findViewById(R.id.layout_vip_detail);
        mLayoutVIPDetailDivider = findViewById(R.id.layout_vip_detail_divider);
        mTVVipDaysLeft = findViewById(R.id.tv_vip_daysleft);
        mRenewVIPUser = findViewById(R.id.button_renew);
        mLayoutCompanyDivider = findViewById(R.id.layout_company_divider);
        mLayoutCompanyLayout =  findViewById(R.id.layout_company);
        mTVCompanyName = findViewById(R.id.tv_company_name);
        mTVCompanyDetail = findViewById(R.id.tv_company_detail);
        mTVCompanySelect = findViewById(R.id.tv_company_select);
        mLayoutMonthDownloads = findViewById(R.id.layout_month_downloads);
        mTVMonthQuestionsDownloaded = findViewById(R.id.value_month_questions_downloads);
        mTVMonthQuestionsQuota = findViewById(R.id.value_month_questions_quota);
        mWeiXinAccountLayout = findViewById(R.id.layout_weixin_account);
        mLinkWeiXinLayout =  findViewById(R.id.layout_link_weixin);
        mTVLinkWeiXin = findViewById(R.id.value_link_weixin);
        mIDVerifyLayout = findViewById(R.id.layout_id_verify);
        mFaceVerifyLayout = findViewById(R.id.layout_face_verify);
        mTVFaceVerify = findViewById(R.id.value_face_verify);
        mLayoutHideExamRank = findViewById(R.id.layout_hide_exam_rank);
        mCBHideExamRank = findViewById(R.id.checkbox_hide_exam_rank);
        mLayoutJobName = findViewById(R.id.layout_job_name);
        mTVJobName = findViewById(R.id.tv_job_name);
        // Both checked builds get a WeiXin API handle. The first of them also hides the ID-verify
        // row. Other builds hide both the WeiXin section and the ID-verify row.
        if (Globals.isMTestMCN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
            mIDVerifyLayout.setVisibility(View.GONE);
        } else if (Globals.isMTestMEECN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        } else {
            mWeiXinAccountLayout.setVisibility(View.GONE);
            mIDVerifyLayout.setVisibility(View.GONE);
        }
        // The company picker text is hidden unless the account has at least two companies. With a
        // null array or a single company there is nothing to choose between.
        if (Globals.isMTestMEECN()) {
            MTOUserCompany companies[] = Globals.account().getCompanies();
            if (companies != null) {
                if (companies.length <= 1) {
                    mTVCompanySelect.setVisibility(View.GONE);
                }
            } else {
                mTVCompanySelect.setVisibility(View.GONE);
            }
            // In this build the exam-rank, VIP and monthly-download rows are always hidden.
            // refreshVIPStatus runs later in onCreate and sets the VIP detail rows again from the
            // prefs and the current company id.
            mLayoutHideExamRank.setVisibility(View.GONE);
            mLayoutVIPDetail.setVisibility(View.GONE);
            mLayoutVIPDetailDivider.setVisibility(View.GONE);
            mLayoutMonthDownloads.setVisibility(View.GONE);
            // The company row opens the company info screen only when at least one company exists.
            // With none, the row has no click handler.
            if (companies != null && companies.length >= 1) {
                mLayoutCompanyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MyProfileActivity.this, CompanyInfoActivity.class);
                        startActivity(intent);
                    }
                });
            }
        } else {
            MTOUserCompany companies[] = Globals.account().getCompanies();
            if (companies != null) {
                if (companies.length <= 1) {
                    mTVCompanySelect.setVisibility(View.GONE);
                }
            } else {
                mTVCompanySelect.setVisibility(View.GONE);
            }
            // Any company membership hides the exam-rank option and shows the account-switch
            // entry. Accounts with no companies get neither the switch row nor its divider.
            if (companies != null && companies.length > 0) {
                mLayoutHideExamRank.setVisibility(View.GONE);
                mChangeAccountDivider.setVisibility(View.VISIBLE);
                mChangeAccountLayout.setVisibility(View.VISIBLE);
                mChangeAccountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list holds one entry per company and then a personal-account entry
                        // with an empty id. selectNum starts at companies.length, which is the
                        // index of that personal entry. Example: with two companies and an empty
                        // current id, neither compareTo matches, so selectNum stays 2 and the
                        // personal entry is preselected.
                        ArrayList<UserCompany> companyList = new ArrayList<>();
                        int selectNum = companies.length;
                        for(int i = 0; i < companies.length; i++) {
                            companyList.add(new UserCompany(companies[i]));
                            if (Globals.account().getCurrentCompanyId().compareTo(companies[i].Id()) == 0) {
                                selectNum = i;
                            }
                        }
                        companyList.add(new UserCompany("", getString(R.string.personal_account)));
                        SimpleSelectDialog<UserCompany> userCompanySimpleSelectDialog = new SimpleSelectDialog<>(MyProfileActivity.this);
                        userCompanySimpleSelectDialog.setTitle(getString(R.string.select_account))
                                .setList(companyList)
                                .setPosition(selectNum)
                                .setOkButton(new GenericOnItemClickListener<UserCompany>() {
                                    @Override
                                    public void onItemClick(int index, final UserCompany item) {
                                        // Question logs are uploaded first, while the old company
                                        // id and host are still in effect. The account only
                                        // switches inside the success callback, so an upload that
                                        // never reports success leaves the current company
                                        // unchanged.
                                        getViewModel().uploadQuestionLogs(new MyProfileViewModel.OnUploadQuestionLogsListener() {
                                            @Override
                                            public void onUploadQuestionLogsSuccess() {
                                                Globals.account().setCurrentCompanyId(item.Id());
                                                String companyId = Globals.account().getCurrentCompanyId();
                                                // The host follows the new id. A non-empty id
                                                // selects the company host, and the empty id of the
                                                // personal entry selects the personal host.
                                                // callDailyRequest(true) then reloads the account,
                                                // and callDailyRequestSuccess redraws the screen.
                                                if (companyId != null && companyId.length() > 0) {
                                                    Globals.account().changeHostUrl("https://app.quizhost.example:8005");
                                                } else {
                                                    Globals.account().changeHostUrl("https://quizhost.example:8001");
                                                }
                                                getViewModel().callDailyRequest(true);
                                            }
                                        });
                                    }
                                }).setCancelButton(new GenericOnItemClickListener<UserCompany>() {
                                    @Override
                                    public void onItemClick(int index, UserCompany company) {
                                    }
                                }).show();
                    }
                });
            } else {
                mChangeAccountDivider.setVisibility(View.GONE);
                mChangeAccountLayout.setVisibility(View.GONE);
            }
            // A non-empty current company id shows the company row and hides the monthly-download
            // row. An empty id means a personal account, so the company row and its divider are
            // hidden.
            if (Globals.account().getCurrentCompanyId().length() > 0) {
                mLayoutCompanyDivider.setVisibility(View.VISIBLE);
                mLayoutCompanyLayout.setVisibility(View.VISIBLE);
                mLayoutMonthDownloads.setVisibility(View.GONE);
            } else {
                mLayoutCompanyDivider.setVisibility(View.GONE);
                mLayoutCompanyLayout.setVisibility(View.GONE);
            }
            if (companies != null && companies.length >= 1) {
                mLayoutCompanyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(MyProfileActivity.this, CompanyInfoActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        // Runs after all the build-specific hiding above, so the VIP visibility it sets is what
        // the screen starts with.
        refreshVIPStatus();
        // Builds that are neither of the two checked ones have no phone row and no
        // monthly-download counts.
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            mLayoutPhoneNumber.setVisibility(View.GONE);
            mLayoutMonthDownloads.setVisibility(View.GONE);
        }
        // The same button opens the payment screen whether its label reads renew or purchase. A
        // successful result (REQUEST_PAY) refreshes the VIP row.
        mRenewVIPUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent paymentIntent = new Intent();
                paymentIntent.setClass(MyProfileActivity.this, PayVIPUserActivity.class);
                paymentIntent.putExtra("ARG_REASON", "个人信息");
                startActivityForResult(paymentIntent, REQUEST_PAY);
            }
        });
        mLayoutMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the phone text still shows the link prompt string, meaning no
                // number is linked yet. An account with no password, no email and no verified
                // mobile goes straight to linking. An account that has an email or a verified
                // mobile but no password is stopped with the set-password alert.
                if (mTVPhoneNumber.getText().toString().equals(getString(R.string.link_plus_next))) {
                    if (Globals.account().pwdIsEmpty() && Globals.account().emailIsEmpty() && !Globals.account().mobileVerified()) {
                    } else if (Globals.account().pwdIsEmpty()) {
                        alertMessage(getString(R.string.set_password_first));
                        return;
                    }
                    Intent intent = new Intent(MyProfileActivity.this, ChangeMobileActivity.class);
                    intent.putExtra("isLink", 0);
                    startActivityForResult(intent, RequestCode_Change);
                }
            }
        });
        // Follows the same password rule as the mobile row. This screen is opened with
        // startActivity rather than for a result, so returning from it does not reach the
        // reloadData branch in onActivityResult.
        mLayoutEmailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTVEmail.getText().toString().equals(getString(R.string.link_plus_next))) {
                    if (Globals.account().pwdIsEmpty() && Globals.account().emailIsEmpty() && !Globals.account().mobileVerified()) {
                    } else if (Globals.account().pwdIsEmpty()) {
                        alertMessage(getString(R.string.set_password_first));
                        return;
                    }
                    Intent intent = new Intent(MyProfileActivity.this, ChangeEmailActivity.class);
                    intent.putExtra("isLink", 0);
                    startActivity(intent);
                }
            }
        });
        // The modify rows open the change screens without the isLink extra. The phone change
        // screen is opened for RequestCode_Change, so a successful result reloads the view model
        // data.
        mLayoutEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, ChangeEmailActivity.class);
                startActivity(intent);
            }
        });
        mModifyPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, ChangeMobileActivity.class);
                startActivityForResult(intent, RequestCode_Change);
            }
        });
        // Tapping the name field makes its cursor visible.
        mETName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mETName.setCursorVisible(true);
            }
        });
        createNavigationBar(R.layout.actionbar_my_profile, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.my_profile));
        // The navigation back button saves instead of closing directly. The activity finishes only
        // when updateProfileCompleted is called.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        setModelView(this);
        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(MyProfileActivity.this, mIconLayout);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.change_thumbnail_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Picking from photos uses an ACTION_GET_CONTENT chooser limited to
                        // images. Its result arrives as REQUEST_CHOOSE_PHOTO and is sent on to the
                        // crop step.
                        if (item.getItemId() == R.id.choose_from_photos) {
                            MTestMApplication.getInstance().refreshLastSplashAdTime();
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
                        } else if (item.getItemId() == R.id.take_photo) {
                            // The permission reason text is filled in only for the first checked
                            // build. Every other build passes an empty reason.
                            String reason = "";
                            if (Globals.isMTestMCN()) {
                                reason = "访问相机，以便获取头像图片";
                            }
                            requestPermission(reason, Manifest.permission.CAMERA, true, new RequestPermissionCallBack() {
                                @Override
                                public void requestPermissionCompleted(boolean allowed) {
                                    if (allowed) {
                                        MTestMApplication.getInstance().refreshLastSplashAdTime();
                                        // The camera writes to a fixed file in the Globals cache
                                        // root. onActivityResult rebuilds this exact path to find
                                        // the photo, so the two names must match. The FileProvider
                                        // authority is the package name plus ".provider", which
                                        // has to match the provider declared for the app.
                                        File cacheRoot = new File(Globals.getCacheRootPath());
                                        File coverFilePath = new File(cacheRoot, "_camera_output.jpg");
                                        Uri photoUri = null;
                                        photoUri = FileProvider.getUriForFile(MyProfileActivity.this, getApplicationContext().getPackageName() + ".provider", coverFilePath);
                                        Intent dispatchTakePictureIntent = new Intent();
                                        dispatchTakePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        dispatchTakePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                        dispatchTakePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                        startActivityForResult(dispatchTakePictureIntent, REQUEST_TAKE_PHOTO);
                                    }
                                }
                            });
                        } else if (item.getItemId() == R.id.delete_photo) {
                            // Deletion is left to the view model, which reports back through
                            // deleteThumbnailCompleted to restore the default avatar.
                            getViewModel().deleteThumbnail();
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        mTVChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password changes need a way to recover the account. With no password, no email
                // and an unverified mobile, the user is told to link one first: mobile or email in
                // the first checked build, email elsewhere.
                if (Globals.account().pwdIsEmpty() && Globals.account().emailIsEmpty() && !Globals.account().mobileVerified()) {
                    if (Globals.isMTestMCN()) {
                        alertMessage(getString(R.string.link_mobile_or_email_first));
                    } else {
                        alertMessage(getString(R.string.link_email_first));
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MyProfileActivity.this, ChangePwdActivity.class);
                    startActivity(intent);
                }
            }
        });
        mDeactivateAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyProfileActivity.this, DeactivateAccountActivity.class);
                startActivity(intent);
            }
        });
        mLinkWeiXinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A linked account asks for confirmation before unlinkWeiXin, and
                // unlinkWeiXinSuccess then restores the link prompt. An unlinked account sends an
                // auth request with the user-info scope through api. That handle exists only in
                // the builds where this row stays visible.
                if (Globals.account().linkedWeixin()) {
                    String message = getString(R.string.unlink_weixin_message);
                    alertMessage(getString(R.string.weixin_account), message, getString(R.string.ok), getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getViewModel().unlinkWeiXin();
                                }
                            });
                } else {
                    MTestMApplication.getInstance().refreshLastSplashAdTime();
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "123";
                    api.sendReq(req);
                }
            }
        });
        // Face and ID verification is wired only in the first checked build. A verified account
        // opens the detail screen. An unverified one opens verification for REQUEST_IDVERIFY, and
        // a successful result redraws the status text.
        if (Globals.isMTestMCN()) {
            refreshIDVerify();
            mFaceVerifyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Globals.account().idVerified()) {
                        Intent intent = new Intent();
                        intent.setClass(MyProfileActivity.this, UserIDVerifyDetailActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(MyProfileActivity.this, UserIDVerifyActivity.class);
                        startActivityForResult(intent, REQUEST_IDVERIFY);
                    }
                }
            });
        }
    }

    /**
     * Copies the two edited fields into the view model, then asks it to push the profile. The back
     * button and the navigation button both end here, and closing waits for
     * updateProfileCompleted.
     */
    void saveProfile()
    {
        getViewModel().setName(mETName.getText().toString());
        getViewModel().setWhatsUp(mETWhatsUp.getText().toString());
        getViewModel().updateProfile();
    }

    /**
     * Sets the VIP row from the stored prefs. A paid user with VIP purchasing enabled sees the
     * remaining days, and the renew button only for an individual VIP. An unpaid user loses the
     * VIP label and, if purchasing is enabled, gets the purchase prompt. When purchasing is
     * disabled, the row is hidden. A non-empty company id hides the row in every case.
     */
    public void refreshVIPStatus() {
        if (Globals.isMTestMCN()) {
            mLayoutVIPDetail.setVisibility(View.VISIBLE);
            mLayoutVIPDetailDivider.setVisibility(View.VISIBLE);
            if (MTOPrefs.getUserIsPaid()) {
                if (MTOPrefs.getPayVIPUserEnabled()) {
                    int userVipDaysLeft = MTOPrefs.getUserVipDaysLeft();
                    // Formatting with Locale.US keeps the day count in ASCII digits. For example,
                    // 30 days left fills the resource's placeholder with "30".
                    mTVVipDaysLeft.setText(String.format(Locale.US, getString(R.string.vipuser_days_left), userVipDaysLeft));
                    if (MTOPrefs.getUserIsIndividualVip()) {
                        mRenewVIPUser.setVisibility(View.VISIBLE);
                        mRenewVIPUser.setText(getString(R.string.renew_vipuser));
                    } else {
                        mRenewVIPUser.setVisibility(View.GONE);
                    }
                } else {
                    mLayoutVIPDetail.setVisibility(View.GONE);
                    mLayoutVIPDetailDivider.setVisibility(View.GONE);
                }
            } else {
                mTVVipUser.setVisibility(View.GONE);
                if (MTOPrefs.getPayVIPUserEnabled()) {
                    mTVVipDaysLeft.setText(getString(R.string.vip_user));
                    mRenewVIPUser.setText(getString(R.string.purchase_vipuser));
                } else {
                    mLayoutVIPDetail.setVisibility(View.GONE);
                    mLayoutVIPDetailDivider.setVisibility(View.GONE);
                }
            }
            if (Globals.account().getCurrentCompanyId().length() > 0) {
                mLayoutVIPDetail.setVisibility(View.GONE);
                mLayoutVIPDetailDivider.setVisibility(View.GONE);
            }
        } else {
            mLayoutVIPDetail.setVisibility(View.VISIBLE);
            mLayoutVIPDetailDivider.setVisibility(View.VISIBLE);
            if (MTOPrefs.getUserIsPaid()) {
                if (MTOPrefs.getPayVIPUserEnabled()) {
                    int userVipDaysLeft = MTOPrefs.getUserVipDaysLeft();
                    mTVVipDaysLeft.setText(String.format(Locale.US, getString(R.string.vipuser_days_left), userVipDaysLeft));
                    if (MTOPrefs.getUserIsIndividualVip()) {
                        mRenewVIPUser.setVisibility(View.VISIBLE);
                        mRenewVIPUser.setText(getString(R.string.renew_vipuser));
                    } else {
                        mRenewVIPUser.setVisibility(View.GONE);
                    }
                } else {
                    mLayoutVIPDetail.setVisibility(View.GONE);
                    mLayoutVIPDetailDivider.setVisibility(View.GONE);
                }
            } else {
                mTVVipUser.setVisibility(View.GONE);
                if (MTOPrefs.getPayVIPUserEnabled()) {
                    mTVVipDaysLeft.setText(getString(R.string.vip_user));
                    mRenewVIPUser.setText(getString(R.string.purchase_vipuser));
                } else {
                    mLayoutVIPDetail.setVisibility(View.GONE);
                    mLayoutVIPDetailDivider.setVisibility(View.GONE);
                }
            }
            if (Globals.account().getCurrentCompanyId().length() > 0) {
                mLayoutVIPDetail.setVisibility(View.GONE);
                mLayoutVIPDetailDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows verified or unverified text, with a trailing space, from the account's idVerified
     * flag.
     */
    public void refreshIDVerify() {
        String status;
        if (Globals.account().idVerified()) {
            status = getString(R.string.id_verified);
        } else {
            status = getString(R.string.id_unverified);
        }
        mTVFaceVerify.setText(status + " ");
    }

    /**
     * The back key does not call super. It only saves, and the activity closes once
     * updateProfileCompleted arrives.
     */
    @Override
    public void onBackPressed() {
        saveProfile();
    }

    /**
     * Redraws the screen from the view model and Globals.account. It is called as a view callback
     * and from callDailyRequestSuccess, so every branch sets visibility both ways where a value
     * can change between calls.
     */
    @Override
    public void showProfile() {
        if (Globals.account().pwdIsEmpty()) {
            mTVChangePassword.setText(getString(R.string.set_password));
        } else {
            mTVChangePassword.setText(getString(R.string.change_password));
        }
        mETName.setText(getViewModel().name());
        mETWhatsUp.setText(getViewModel().whatsUp());
        // The email and phone rows are filled only when a linked value exists. The isLinkEmail and
        // isLinkPhone checks further down then decide the final visibility of the modify rows.
        if (getViewModel().LinkEmailAddress().length() > 0) {
            mTVEmail.setText(getViewModel().LinkEmailAddress());
            mLayoutEmail.setVisibility(View.VISIBLE);
        }
        if (getViewModel().LinkPhone().length() > 0) {
            String phoneNumber = getViewModel().LinkPhone();
            mTVPhoneNumber.setText(getViewModel().LinkPhone());
            mModifyPhoneNumber.setVisibility(View.VISIBLE);
        }

        String localImagePath = getViewModel().iconFilePath();
        // A null path means no local avatar, so the bundled default image is shown.
        if (localImagePath == null) {
            mThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
        } else {
            mThumbnail.setImageURI(Uri.fromFile(new File(localImagePath)));
        }
        mTVUsedStorage.setText(MTODataConverter.localizedStorageFrom(getViewModel().usedStorage()));
        mTVQuotaStorage.setText(MTODataConverter.localizedStorageFrom(getViewModel().quotaStorage()));
        // The monthly counts are formatted with %d under Locale.US, so 120 shows as "120" whatever
        // the device language.
        mTVMonthQuestionsDownloaded.setText(String.format(Locale.US, "%d", getViewModel().monthDownloadQuestions()));
        mTVMonthQuestionsQuota.setText(String.format(Locale.US, "%d", getViewModel().monthQuotaQuestions()));
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            if (!getViewModel().isLinkPhone()) {
                mModifyPhoneNumber.setVisibility(View.GONE);
            } else {
                mModifyPhoneNumber.setVisibility(View.VISIBLE);
                mTVPhoneNumber.setText(getViewModel().LinkPhone());
                // Clears all four compound drawables, so a linked number shows without an icon.
                // The email row below does the same.
                mTVPhoneNumber.setCompoundDrawables(null, null, null, null);
            }
        }
        if (!getViewModel().isLinkEmail()) {
            mLayoutEmail.setVisibility(View.GONE);
        } else {
            mLayoutEmail.setVisibility(View.VISIBLE);
            mTVEmail.setText(getViewModel().LinkEmailAddress());
            mTVEmail.setCompoundDrawables(null, null, null, null);
        }
        // The box is seeded before its listener is attached, so the first render does not send
        // setHideExamRank. On later calls the listener from the earlier call is still attached, so
        // seeding a changed value does send it.
        mCBHideExamRank.setChecked(getViewModel().hideExamRank());
        mCBHideExamRank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setHideExamRank(isChecked);
            }
        });
        // Company details combine the role text with the VIP days string, separated by a space. In
        // this build they are shown whenever a current company exists. In the first checked build
        // they are shown only when the company id is non-empty.
        if (Globals.isMTestMEECN()) {
            MTOUserCompany company = Globals.account().getCurrentCompany();
            if (company != null) {
                mTVCompanyName.setText(company.name());
                String role = "";
                if (company.isAdmin()) {
                    role = getString(R.string.user_role_admin);
                } else {
                    role = getString(R.string.user_role_normal);
                }
                int userVipDaysLeft = MTOPrefs.getUserVipDaysLeft();
                String vipStr = String.format(Locale.US, getString(R.string.vipuser_days_left), userVipDaysLeft);
                mTVCompanyDetail.setText(role + " " + vipStr);
            }
        } else if (Globals.isMTestMCN()) {
            if (Globals.account().getCurrentCompanyId().length() > 0) {
                MTOUserCompany company = Globals.account().getCurrentCompany();
                if (company != null) {
                    mTVCompanyName.setText(company.name());
                    String role = "";
                    if (company.isAdmin()) {
                        role = getString(R.string.user_role_admin);
                    } else {
                        role = getString(R.string.user_role_normal);
                    }
                    int userVipDaysLeft = MTOPrefs.getUserVipDaysLeft();
                    String vipStr = String.format(Locale.US, getString(R.string.vipuser_days_left), userVipDaysLeft);
                    mTVCompanyDetail.setText(role + " " + vipStr);
                }
            }
            if (Globals.account().getCurrentCompanyId().length() > 0) {
                mLayoutCompanyDivider.setVisibility(View.VISIBLE);
                mLayoutCompanyLayout.setVisibility(View.VISIBLE);
                mLayoutHideExamRank.setVisibility(View.GONE);
                mLayoutJobName.setVisibility(View.VISIBLE);
                MTOUserCompany company = Globals.account().getCurrentCompany();
                if (company != null) {
                    String jobName = "";
                    // The job line puts the department before the job name when a department is
                    // set, so "Sales" and "Manager" show as "Sales Manager". With an empty
                    // department, only the job name is shown.
                    if (company.jobDepartment().length() > 0) {
                        jobName = company.jobDepartment() + " " + company.jobName();
                    } else {
                        jobName = company.jobName();
                    }
                    mTVJobName.setText(jobName);
                }
            } else {
                mLayoutCompanyDivider.setVisibility(View.GONE);
                mLayoutCompanyLayout.setVisibility(View.GONE);
                mLayoutHideExamRank.setVisibility(View.VISIBLE);
                mLayoutJobName.setVisibility(View.GONE);
            }
            // A linked account shows its WeiXin nickname, and an unlinked one shows the link
            // prompt. Both texts get two trailing spaces, matching the success callbacks below.
            if (Globals.account().linkedWeixin()) {
                String nickname = Globals.account().wxNickname();
                mTVLinkWeiXin.setText(nickname + "  ");
            } else {
                mTVLinkWeiXin.setText(getString(R.string.link_weixin) + "  ");
            }
        }
        if (Globals.isMTestMCN()) {
            mIDVerifyLayout.setVisibility(View.GONE);
        } else {
            mIDVerifyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHideExamRankSuccess() {
        // Re-syncs the box to the view model's stored value after the change is confirmed.
        mCBHideExamRank.setChecked(getViewModel().hideExamRank());
    }

    @Override
    public void changeThumbnailCompleted(Bitmap localImage) {
        mThumbnail.setImageBitmap(localImage);
    }

    @Override
    public void deleteThumbnailCompleted() {
        mThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
    }

    @Override
    public void updateProfileCompleted() {
        finish();
    }

    @Override
    public void linkWeiXinSuccess() {
        String nickname = Globals.account().wxNickname();
        mTVLinkWeiXin.setText(nickname + "  ");
    }

    @Override
    public void unlinkWeiXinSuccess() {
        mTVLinkWeiXin.setText(getString(R.string.link_weixin) + "  ");
    }

    /**
     * Results arrive in two hops. A picked image or a camera photo is sent to startCrop. The crop
     * result is decoded to a Bitmap and passed to changeThumbnail, which reports back through
     * changeThumbnailCompleted. Cancelled results and results without data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri albumUir = data.getData();
            if (albumUir != null) {
                startCrop(albumUir);
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri == null) {
                return;
            }
            // If decoding the cropped file throws IOException, the trace is printed and the avatar
            // stays unchanged.
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                if (bitmap != null) {
                    getViewModel().changeThumbnail(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            File cacheRoot = new File(Globals.getCacheRootPath());
            File coverFilePath = new File(cacheRoot, "_camera_output.jpg");
            // Without the camera file there is nothing to crop, so the result is dropped.
            if (!coverFilePath.exists()) {
                return;
            }
            Uri uri = Uri.fromFile(coverFilePath);
            if (uri == null) {
                return;
            }
            startCrop(uri);
        } else if (requestCode == RequestCode_Change && resultCode == RESULT_OK) {
            getViewModel().reloadData();
        } else if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            refreshVIPStatus();
        } else if (requestCode == REQUEST_IDVERIFY && resultCode == RESULT_OK) {
            refreshIDVerify();
        }
    }

    /**
     * The crop is saved at JPEG quality 70 with the bottom controls shown. Free-style cropping is
     * off, so the crop box keeps the ratio set in startCrop.
     */
    private UCrop.Options getCropOptions() {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(70);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);
        return options;
    }

    /**
     * The crop output goes to a fixed file in the app cache directory, and each crop overwrites
     * it. The 1:1 ratio and the 1024 by 1024 cap bound the size of the Bitmap decoded in
     * onActivityResult.
     */
    private void startCrop(Uri srcUri) {
        UCrop uCrop = UCrop.of(srcUri, Uri.fromFile(new File(getCacheDir(), "crop_userthumbnail.jpg")));
        uCrop.withAspectRatio(1, 1);
        uCrop.withMaxResultSize(1024, 1024);
        uCrop.withOptions(getCropOptions());
        uCrop.start(this);
    }
}
