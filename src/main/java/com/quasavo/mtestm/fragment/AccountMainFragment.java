/*
 * Builds the account home screen: a header with the user's name or job title, avatar, VIP state
 * and an unread-notice badge, above a list of setting items whose clicks open other screens. The
 * item list arrives from the view model through the showItems callback of IAccountMainView. VIP
 * and badge state are read from MTOPrefs each time refreshVIPStatus runs, which happens once the
 * views are bound, on every resume and after a successful payment. The login and payment screens
 * are launched for a result, and onActivityResult tells them apart by request code before calling
 * back into the view model.
 */
package com.quasavo.mtestm.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.AboutActivity;
import com.quasavo.mtestm.activity.DownloadedExamActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.LoginActivity;
import com.quasavo.mtestm.activity.MyContactsActivity;
import com.quasavo.mtestm.activity.MyProfileActivity;
import com.quasavo.mtestm.activity.PayDetailsActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.PublishedExamActivity;
import com.quasavo.mtestm.activity.ServerFavoriteExamActivity;
import com.quasavo.mtestm.activity.SettingsActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.activity.UserNoticesActivity;
import com.quasavo.mtestm.activity.UserProceedsActivity;
import com.quasavo.mtestm.activity.UserStudyStatisticsActivity;
import com.quasavo.mtestm.activity.bundle.DownloadedBundleActivity;
import com.quasavo.mtestm.activity.bundle.FavoritedBundleActivity;
import com.quasavo.mtestm.activity.bundle.PublishedBundlesActivity;
import com.quasavo.mtestm.adapter.AccountMainAdapter;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.model.SettingItem;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.IAccountMainView;
import com.quasavo.mtestm.viewmodel.AccountMainViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * View-model plumbing comes from BaseFragment, typed by the view interface and the view model;
 * every getViewModel() call below relies on it.
 */
public class AccountMainFragment extends BaseFragment<IAccountMainView, AccountMainViewModel> implements IAccountMainView {

    /**
     * These views are assigned by findViewById in onCreateView and stay null until that method has
     * run.
     */
    ScrollView mMainContainer;
    View mActionBarView;
    ListViewForScrollView mMainView;
    TextView mNameTV;
    CircleImageView mThumbnailIV;
    View mHeaderLayout;
    ImageView mVipIV;
    TextView mVIPStatusTV;
    Button mPurchaseVIPBtn;
    View mUserInfoLayout;

    View mUserNoticeLayout;
    ImageView mUserNoticeBadgeIV;

    /**
     * Tells BaseFragment which view model type this fragment works with.
     */
    @Override
    public Class<AccountMainViewModel> getViewModelClass() {
        return AccountMainViewModel.class;
    }

    /**
     * Log tag taken from the runtime class name, so a subclass gets its own tag.
     */
    final String TAG = getClass().getSimpleName();

    private AccountMainAdapter mAdapter;
    /**
     * Badge drawn over mUserNoticeBadgeIV; it is built in onCreateView and updated only through
     * setBadge from refreshVIPStatus.
     */
    BadgeView mUserNoticeBadgeView;
    int payMethod = 1;

    /**
     * Takes no parameters, so the argument bundle is empty; the fragment reads all of its state
     * from the view model and MTOPrefs.
     */
    public static AccountMainFragment newInstance() {

        Bundle args = new Bundle();
        AccountMainFragment fragment = new AccountMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_main, container, false);

        // Views are still looked up by hand below, so the ButterKnife binding alone does not fill
        // these fields.
        ButterKnife.bind(this, view);

        // Sizes the status-bar spacer to the system status bar height so the custom header starts
        // below it.
        LinearLayout lly = (LinearLayout)view.findViewById(R.id.status_bar);
        lly.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Globals.getStatusBarHeight(getActivity())));

        mActionBarView = view.findViewById(R.id.action_bar);
        mMainContainer = (ScrollView)view.findViewById(R.id.sv_main_container);
        mMainView = (ListViewForScrollView)view.findViewById(R.id.list_view_main);
        mNameTV = (TextView) view.findViewById(R.id.value_name);
        mThumbnailIV = (CircleImageView) view.findViewById(R.id.value_thumbnail);

        mHeaderLayout = view.findViewById(R.id.header_layout);
        mVipIV = (ImageView)view.findViewById(R.id.iv_vipimage);
        mVIPStatusTV = (TextView)view.findViewById(R.id.tv_vipstatus);
        mPurchaseVIPBtn = (Button)view.findViewById(R.id.btn_purchase_vip);

        mUserInfoLayout = view.findViewById(R.id.layout_userinfo);

        mUserNoticeLayout = view.findViewById(R.id.user_notice_layout);
        mUserNoticeBadgeIV = (ImageView)view.findViewById(R.id.user_notice_badge);

        // The notice row opens the notices screen without waiting for a result; the badge is
        // refreshed on the next resume.
        mUserNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserNoticesActivity.class);
                startActivity(intent);
            }
        });

        createBar();

        // The badge must exist before refreshVIPStatus runs further down, because setBadge calls
        // methods on it with no null check.
        MainActivity activity = (MainActivity) getActivity();
        mUserNoticeBadgeView = new BadgeView(activity, mUserNoticeBadgeIV);

        // The adapter starts empty; showItems fills it when the view model delivers the setting
        // items.
        mAdapter = new AccountMainAdapter(getActivity());

        // The avatar and the user info block both open the user's home page with the current
        // account id as ARG_USER_ID.
        mThumbnailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", getViewModel().accountId());
                startActivity(intent);
            }
        });

        refreshVIPStatus();

        mUserInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", getViewModel().accountId());
                startActivity(intent);
            }
        });

        mPurchaseVIPBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), PayVIPUserActivity.class);
                intent.putExtra("ARG_REASON", "账户首页");
                // Started for a result with REQUEST_PAY so that a successful purchase refreshes
                // the VIP header in onActivityResult.
                startActivityForResult(intent, REQUEST_PAY);
            }
        });

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // item ids are the setting item types
                int type = (int)mAdapter.getItemId(i);
                if (type == 1) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    // On RESULT_OK for RequestCode_Login, onActivityResult calls login on the view
                    // model.
                    startActivityForResult(intent, RequestCode_Login);

                } else if (type == 9) {
                    // Type 9 asks for confirmation before logging out, using the dialog helper on
                    // the hosting MainActivity.
                    MainActivity activity = (MainActivity)getActivity();
                    activity.alertMessage(getString(R.string.want_to_log_out), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Question logs are uploaded first, and logout is reached only through
                            // the success callback, so pending logs go up before the session ends.
                            getViewModel().uploadQuestionLogs(new AccountMainViewModel.OnUploadQuestionLogsListener() {
                                @Override
                                public void onUploadQuestionLogsSuccess() {
                                    getViewModel().logout();
                                    // Only when Globals.isMTestMEECN() holds is the login screen
                                    // opened straight after logout, built with the application
                                    // context.
                                    if (Globals.isMTestMEECN()) {
                                        Intent intent = new Intent();
                                        intent.setClass(MTestMApplication.sContext, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    });

                } else if (type == 15) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProceedsActivity.class);
                    startActivity(intent);

                } else if (type == 5) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PublishedExamActivity.class);
                    startActivity(intent);

                } else if (type == 11) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DownloadedExamActivity.class);
                    startActivity(intent);

                } else if (type == 6) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ServerFavoriteExamActivity.class);
                    startActivity(intent);

                } else if (type == 12) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PublishedBundlesActivity.class);
                    startActivity(intent);

                } else if (type == 14) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DownloadedBundleActivity.class);
                    startActivity(intent);

                } else if (type == 13) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), FavoritedBundleActivity.class);
                    startActivity(intent);

                } else if (type == 7) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyContactsActivity.class);
                    startActivity(intent);

                } else if (type == 8) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyProfileActivity.class);
                    startActivity(intent);

                } else if (type == 3) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), AboutActivity.class);
                    startActivity(intent);

                } else if (type == 2) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SettingsActivity.class);
                    startActivity(intent);

                } else if (type == 10) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PayDetailsActivity.class);
                    startActivity(intent);
                } else if (type == 16) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserStudyStatisticsActivity.class);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    public void createBar() {
    }

    /**
     * A count of 0 hides the badge, counts above 999 show "..." and any other value shows the
     * number itself: 42 gives "42", 1000 gives "...". Text color, size and centered position are
     * set again each time the badge is shown.
     */
    public void setBadge(BadgeView badgeView, int badgeNum) {
        if (badgeNum == 0) {
            badgeView.hide();

        } else {
            if (badgeNum > 999) {
                badgeView.setText("...");
            } else {
                badgeView.setText("" + badgeNum);
            }
            badgeView.setTextColor(Color.WHITE);
            badgeView.setTextSize(12);
            badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
            badgeView.show();
        }
    }

    /**
     * Reads every value from MTOPrefs, so it can run again at any time to match stored state. Paid
     * users get the VIP image, and when VIP purchase is enabled they also see the days left; the
     * button appears only below 30 days and only for individual VIPs, as "renew". Unpaid users get
     * the no-VIP image and a "purchase" button when purchase is enabled. For example, 12 days left
     * as an individual VIP shows the renew button, while 45 days left hides it.
     */
    public void refreshVIPStatus() {
        setBadge(mUserNoticeBadgeView, MTOPrefs.getUnreadNoticeCount());

        if (MTOPrefs.getUserIsPaid()) {
            mVipIV.setImageResource(R.mipmap.img_vip);

            if (MTOPrefs.getPayVIPUserEnabled()) {
                int daysLeft = MTOPrefs.getUserVipDaysLeft();
                if (daysLeft < 30) {
                    // Locale.US keeps the day count in Western digits whatever the device locale.
                    mVIPStatusTV.setText(String.format(java.util.Locale.US, getString(R.string.expire_days_left), daysLeft));
                    if (MTOPrefs.getUserIsIndividualVip()) {
                        mPurchaseVIPBtn.setText(getString(R.string.renew_vipuser));
                        mPurchaseVIPBtn.setVisibility(View.VISIBLE);
                    } else {
                        // hide the button if user is not eligible to buy individual vip.
                        mPurchaseVIPBtn.setVisibility(View.GONE);
                    }

                } else {
                    // At 30 days or more the days-left text is still shown, but no renewal is
                    // offered.
                    mVIPStatusTV.setText(String.format(java.util.Locale.US, getString(R.string.expire_days_left), daysLeft));
                    mPurchaseVIPBtn.setVisibility(View.GONE);
                }

            } else {
                // Paid but with VIP purchase disabled, the status text is cleared and the button
                // is hidden.
                mVIPStatusTV.setText("");
                mPurchaseVIPBtn.setVisibility(View.GONE);
            }

        } else {
            mVipIV.setImageResource(R.mipmap.img_vip_none);
            mVIPStatusTV.setText("");

            if (MTOPrefs.getPayVIPUserEnabled()) {
                mPurchaseVIPBtn.setText(getString(R.string.purchase_vipuser));
                mPurchaseVIPBtn.setVisibility(View.VISIBLE);
            } else {
                mPurchaseVIPBtn.setVisibility(View.GONE);
            }
        }

        // This check runs last, so in the MTestMCN build an account with a non-empty current
        // company id always has the purchase button hidden, overriding every branch above.
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                mPurchaseVIPBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the host activity's action bar with no elevation and a custom navigation layout
     * taken from actionbar_account.
     */
    public void createBarDesperated() {
        MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = activity.actionBar();
        actionBar.setElevation(0.0f);
        actionBar.show();
        activity.createCustomNavigationBar(R.layout.actionbar_account);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment as the view model's view only after the views exist, since view
        // callbacks such as showItems touch them.
        setModelView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each call replaces the items and rebuilds the scroll container's layout params. An expired
     * session hides the header and notice row and removes the top margin; otherwise a 112dp top
     * margin leaves room for the header above the list.
     */
    @Override
    public void showItems(ArrayList<SettingItem> items) {
        createBar();
        mAdapter.setItems(items);
        if (getViewModel().sessionExpired()) {
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.topMargin = Globals.dpToPx(0);
            mMainContainer.setLayoutParams(rllp);

            mHeaderLayout.setVisibility(View.GONE);
            mUserNoticeLayout.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.topMargin = Globals.dpToPx(112);
            mMainContainer.setLayoutParams(rllp);

            mHeaderLayout.setVisibility(View.VISIBLE);
            // The account name is set first and may be replaced below by a job title.
            mNameTV.setText(getViewModel().accountName());

            mUserNoticeLayout.setVisibility(View.VISIBLE);

            // In the MTestMCN build, when a current company is set and found, the name line shows
            // the job instead: department and job name joined by a space, or the job name alone
            // when the department is empty. For example, "Sales" and "Manager" give "Sales
            // Manager".
            if (Globals.isMTestMCN()) {
                String companyId = Globals.account().getCurrentCompanyId();
                if (companyId != null && companyId.length() > 0) {
                    MTOUserCompany c = Globals.account().getCurrentCompany();
                    if (c != null) {
                        String job = "";
                        if (c.jobDepartment().length() > 0) {
                            job = c.jobDepartment() + " " + c.jobName();
                        } else {
                            job = c.jobName();
                        }

                        mNameTV.setText(job);
                    }
                }
            }

            // A null path keeps the default avatar; otherwise the default is set first and then
            // the local file at that path is loaded through a file URI.
            String icon = getViewModel().accountThumbnail();
            if (icon == null) {
                mThumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
            } else {
                mThumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                mThumbnailIV.setImageURI(Uri.fromFile(new File(icon)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first one, so list and header changes made on other
        // screens appear when the user returns here.
        getViewModel().showView();

        // Re-reads the notice count and VIP state from MTOPrefs, which other screens may have
        // changed.
        refreshVIPStatus();
    }

    /**
     * The two request codes must differ, because onActivityResult chooses the follow-up action by
     * request code alone.
     */
    static final int RequestCode_Login = 1;
    static final int REQUEST_PAY = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK, and any other request code, are ignored.
        if (requestCode == RequestCode_Login && resultCode == Activity.RESULT_OK) {
            getViewModel().login();

        } else if (requestCode == REQUEST_PAY && resultCode == Activity.RESULT_OK) {
            // After a purchase, the header is refreshed from the stored VIP state and the view
            // model is told that the account profile changed.
            refreshVIPStatus();
            getViewModel().onAccountProfileChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
