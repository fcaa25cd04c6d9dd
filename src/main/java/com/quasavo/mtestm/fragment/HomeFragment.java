/*
 * Builds and refreshes the app's home screen: a collapsing header with an image carousel, shortcut
 * tiles into exam screens, a recent-exams pager, a "guess you like" list, and statistics for local
 * exams, the question bank and custom tests. onCreateView binds every view and click listener,
 * registers the fragment as the view model's IHomeView through setModelView, and fills the
 * carousel with initBanner. onResume has the view model reload its data, then redraws the
 * wrong-question badge and the recent-exams pager, and rebuilds the carousel when the view model
 * reports changed data. The IHomeView methods showView and getPromotionSuccess take results from
 * the view model and write them into the views bound earlier. Several branches pick mourning
 * artwork and colours when Globals.isMTestMCN() and MTOPrefs.getIsMourningTime() are both true.
 */
package com.quasavo.mtestm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ExamsPromotionActivity;
import com.quasavo.mtestm.activity.FilterExamActivity;
import com.quasavo.mtestm.activity.GYLExamActivity;
import com.quasavo.mtestm.activity.HowToWebViewActivity;
import com.quasavo.mtestm.activity.ImportExamHomeActivity;
import com.quasavo.mtestm.activity.LocalExamActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.customtest.CustomTestHomeActivity;
import com.quasavo.mtestm.activity.editexam.EditExamActivity;
import com.quasavo.mtestm.activity.multiexams.MultiExamsDetailActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.adapter.RecentExamPageAdapter;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.ExamsPromotion;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.model.UserExam;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.viewinterface.IHomeView;
import com.quasavo.mtestm.viewmodel.FilterExamViewModel;
import com.quasavo.mtestm.viewmodel.HomeViewModel;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as its own IHomeView, as the carousel's click listener, and as a back handler whose
 * onBackPressed returns false in every case.
 */
public class HomeFragment extends BaseFragment<IHomeView, HomeViewModel> implements OnBannerListener, IHomeView, FragmentOnBackClickInterface {
    static final String TAG = "HomeFragment";

    /**
     * Image carousel in the collapsing header. It is assigned partway through onCreateView, after
     * the offset listener that reads its height has been registered; the listener only reads it
     * once offsets change, after onCreateView has returned.
     */
    Banner mBanner;
    AppBarLayout mAppBarLayout;
    TextView mActionBarTitleTV;
    /**
     * This field and mCollapsingToolbarLayout are looked up from the same id, so both hold the
     * same view. This one is only used to zero the scrim animation.
     */
    CollapsingToolbarLayout mToolbarLayout;
    CollapsingToolbarLayout mCollapsingToolbarLayout;

    ViewGroup mExpressADLayout;

    ViewPager mRecentExamsVP;

    View mEditExamLayout;
    View mImportExamLayout;

    ImageView mIVFilterWrongs;
    ImageView mIVFilterFavorites;
    ImageView mIVFilterNoted;
    ImageView mIVFilterAssembly;

    View mFilterWrongView;
    View mFilterFavoriteView;
    View mFilterNoteView;
    View mExamAssemblyView;
    View mLocalExamsLayout;
    TextView mLocalExamsInfoTV;
    /**
     * Badge attached to the wrong-question text view; onResume shows or hides it, and setBadge
     * fills it.
     */
    BadgeView mWrongBadgeView;

    View mUDBLayout;
    View mUDBSeparatorLayout;
    TextView mTVUDBTotal;
    TextView mTVUDBMyQuestions;
    TextView mTVUDBNotedQuestions;
    TextView mTVUDBMasteredQuestions;

    /**
     * Request code checked in onActivityResult. A successful result with this code passes the
     * returned search text on to LocalExamActivity.
     */
    static final int REQUEST_LOCAL_SEARCH = 2002;
    View mUDBMoreLayout;

    View mCTMoreLayout;
    TextView mTVCTTotal;
    TextView mTVCTMine;
    TextView mTVCTCompleted;
    TextView mTVCTPassed;

    View mGYLLayout;
    View mGYLMoreLayout;
    ListView mGYLListView;
    /**
     * Reads from mGYLItems by reference. showView clears and refills that list in place and then
     * notifies the adapter, so the list must stay the same instance for the rows to update.
     */
    private SimpleAdapter mAdapterGYLExam;
    /**
     * Each row map holds the keys id, title, author, favorited and downloaded. Only the last four
     * are bound to views; id is read back when a row is tapped.
     */
    ArrayList<HashMap<String, Object>> mGYLItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Class<HomeViewModel> getViewModelClass() {
        return HomeViewModel.class;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Sets the host action bar's elevation to zero, so the bar sits flush with the collapsing
        // header.
        createBar();
        mAppBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        mActionBarTitleTV = (TextView) rootView.findViewById(R.id.actionbar_title);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        mToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        // A zero duration makes the content scrim colour switch at once as the header collapses,
        // with no fade.
        mToolbarLayout.setScrimAnimationDuration(0L);
        mExpressADLayout = (ViewGroup) rootView.findViewById(R.id.layout_express_ad);
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Show the app name in the action bar once the banner is half collapsed
                if (verticalOffset <= -mBanner.getHeight()/2) {
                    // The threshold is half the banner height. With a 600 px banner it is -300: an
                    // offset of -320 shows the app name and hides the banner, and -200 clears the
                    // title and shows the banner again. isMTestMCN is checked before isMTestMEECN,
                    // so the CN name wins if both are true.
                    if (Globals.isMTestMCN()) {
                        mActionBarTitleTV.setText(getString(R.string.cn_app_name));
                    } else if (Globals.isMTestMEECN()) {
                        mActionBarTitleTV.setText(getString(R.string.eecn_app_name));
                    } else {
                        mActionBarTitleTV.setText(getString(R.string.app_name));
                    }
                    // INVISIBLE keeps the banner's space in the layout, so the header height does
                    // not jump while collapsing.
                    mBanner.setVisibility(View.INVISIBLE);
                } else {
                    mActionBarTitleTV.setText("");
                    mBanner.setVisibility(View.VISIBLE);
                }
            }
        });

        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Sizes the header to a 750:420 ratio of the screen width. A 1080 px wide display gives
        // 1080*420/750 = 604, because integer division drops the .8. Multiplying before dividing
        // keeps that precision.
        int height = width * 420 / 750;
        mAppBarLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        //init slide image
        mBanner = (Banner) rootView.findViewById(R.id.banner);
        mBanner.setBannerStyle(BannerConfig.CIRCLE_INDICATOR);
        // initBanner passes either URL strings or Integer resource ids, and GlideLoader hands both
        // kinds straight to Glide.
        mBanner.setImageLoader(new GlideLoader());
        mBanner.setBannerAnimation(Transformer.Default);
        // Slides advance every 3000 ms while auto-play is on, with a centred circle indicator.
        mBanner.setDelayTime(3000);
        mBanner.isAutoPlay(true);
        mBanner.setIndicatorGravity(BannerConfig.CENTER);
        //end init slide image

        mRecentExamsVP = (ViewPager) rootView.findViewById(R.id.vp_recent_exams);

        // The edit, import, local-exam and assembly tiles each open their activity with no extras.
        mEditExamLayout = rootView.findViewById(R.id.layout_edit_exam);
        mEditExamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), EditExamActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });
        mImportExamLayout = rootView.findViewById(R.id.layout_import_exam);
        mImportExamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ImportExamHomeActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });

        mLocalExamsLayout = rootView.findViewById(R.id.layout_local_exams);
        mLocalExamsInfoTV = (TextView)rootView.findViewById(R.id.tv_local_exams_info);
        mFilterWrongView = rootView.findViewById(R.id.filter_wrong);
        mFilterFavoriteView = rootView.findViewById(R.id.filter_favorite);
        mFilterNoteView = rootView.findViewById(R.id.filter_note);
        mExamAssemblyView = rootView.findViewById(R.id.exam_assembly);

        mIVFilterWrongs = (ImageView)rootView.findViewById(R.id.iv_wrongs);
        mIVFilterFavorites = (ImageView)rootView.findViewById(R.id.iv_favorites);
        mIVFilterNoted = (ImageView)rootView.findViewById(R.id.iv_noted);
        mIVFilterAssembly = (ImageView)rootView.findViewById(R.id.iv_assembly);

        mLocalExamsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), LocalExamActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });
        mExamAssemblyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MultiExamsDetailActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });
        // The three filter tiles open the same FilterExamActivity and differ only in the
        // ARG_FILTER extra: FILTER_WRONG, FILTER_FAVORITE or FILTER_NOTE.
        mFilterWrongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FilterExamActivity.class);
                intent.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_WRONG);
                HomeFragment.this.startActivity(intent);
            }
        });
        mFilterFavoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FilterExamActivity.class);
                intent.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_FAVORITE);
                HomeFragment.this.startActivity(intent);
            }
        });
        mFilterNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FilterExamActivity.class);
                intent.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_NOTE);
                HomeFragment.this.startActivity(intent);
            }
        });

        TextView wrongBadgeTV = (TextView) rootView.findViewById(R.id.wrong_badge_view);
        // Wraps the existing text view rather than adding a new one, so the badge appears where
        // the layout placed wrong_badge_view.
        mWrongBadgeView = new BadgeView(getActivity(), wrongBadgeTV);

        mGYLListView = (ListView) rootView.findViewById(R.id.lv_guess_you_like);
        mGYLLayout = rootView.findViewById(R.id.layout_guess_you_like);
        mGYLMoreLayout = rootView.findViewById(R.id.layout_guess_you_like_more);
        // Same lookup as a few lines above, so the field ends up holding the same ListView.
        mGYLListView = (ListView) rootView.findViewById(R.id.lv_guess_you_like);
        mGYLItems = new ArrayList<>();
        // Keys and view ids pair up by position: title to value_title, author to value_author,
        // favorited to value_favorite_count, and downloaded to value_download_count.
        mAdapterGYLExam = new SimpleAdapter(this.getActivity(), mGYLItems, R.layout.listitem_gyl_exam,
                new String[]{"title", "author", "favorited", "downloaded"},
                new int[]{R.id.value_title, R.id.value_author, R.id.value_favorite_count, R.id.value_download_count});
        mGYLListView.setAdapter(mAdapterGYLExam);
        mGYLListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions that no item backs, so the get below cannot go out of range.
                if (position >= mGYLItems.size()) {
                    return;
                }
                // The server id stored under "id" by showView goes to the detail screen as
                // ARG_SERVER_ID.
                String serverId = (String) mGYLItems.get(position).get("id");
                Intent intent = new Intent();
                intent.setClass(getActivity(), ServerExamDetailActivity.class);
                intent.putExtra("ARG_SERVER_ID", serverId);
                HomeFragment.this.startActivity(intent);
            }
        });
        mGYLMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), GYLExamActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });

        mUDBLayout = rootView.findViewById(R.id.layout_udb_statistics);
        mUDBSeparatorLayout = rootView.findViewById(R.id.layout_udb_statistics_separator);
        mUDBMoreLayout = rootView.findViewById(R.id.layout_udb_statistics_more);
        mTVUDBTotal = (TextView)rootView.findViewById(R.id.tv_udb_total);
        mTVUDBMyQuestions = (TextView)rootView.findViewById(R.id.tv_udb_my_questions);
        mTVUDBNotedQuestions = (TextView)rootView.findViewById(R.id.tv_udb_noted_questions);
        mTVUDBMasteredQuestions = (TextView)rootView.findViewById(R.id.tv_udb_mastered_questions);
        mUDBMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test-protected mode blocks the question bank screen before any user-info refresh
                // is started.
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }

                //launch UDB Home Activity
                MainActivity mainActivity = (MainActivity)getActivity();
                // Refreshes user info first, and opens UDBHomeActivity only when the callback
                // reports no error. Any MTOError is shown and navigation stops. The cast requires
                // this fragment to be hosted by MainActivity.
                mainActivity.refreshUserInfo(new BaseActivity.OnRefreshUserInfoListener() {
                    @Override
                    public void onRefreshUserInfoReturned(MTOError mtoError) {
                        if (mtoError != null) {
                            alertMessage(mtoError);
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), UDBHomeActivity.class);
                        HomeFragment.this.startActivity(intent);
                    }
                });
            }
        });

        mCTMoreLayout = rootView.findViewById(R.id.layout_custom_test_statistics_more);
        mTVCTTotal = (TextView)rootView.findViewById(R.id.tv_custom_tests_total);
        mTVCTMine = (TextView)rootView.findViewById(R.id.tv_my_custom_tests);
        mTVCTCompleted = (TextView)rootView.findViewById(R.id.tv_custom_tests_completed);
        mTVCTPassed = (TextView)rootView.findViewById(R.id.tv_custom_tests_passed);
        mCTMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), CustomTestHomeActivity.class);
                HomeFragment.this.startActivity(intent);
            }
        });

        // Registers this fragment as the view model's IHomeView. Every view and listener is
        // already bound at this point, and initBanner runs last because it needs mBanner
        // configured and mCollapsingToolbarLayout found.
        setModelView(this);
        initBanner();
        return rootView;
    }

    void showAds() {
        Globals.isMTestMCN();
    }

    /**
     * When enabled, the header scrolls away with the content down to its collapsed height, using
     * SCROLL plus EXIT_UNTIL_COLLAPSED. When disabled, all flags are cleared, so the header stays
     * fully expanded. The params object must be set back on the view for the change to take
     * effect.
     */
    public void setCollapseEnabled(boolean enabled) {
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) mCollapsingToolbarLayout.getLayoutParams();

        if (enabled) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        } else {
            params.setScrollFlags(0);
        }
        mCollapsingToolbarLayout.setLayoutParams(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Uses the view model's remote banner URLs and titles when at least one URL exists. Otherwise
     * it shows a single local default image. Called from onCreateView, and again from onResume
     * whenever dataUpdated reports new data.
     */
    private void initBanner() {
        ArrayList<String> bannerImageUrls = getViewModel().getBannerImageUrls();
        if (bannerImageUrls != null && bannerImageUrls.size() != 0) {
            ArrayList<String> bannerTitles = getViewModel().getBannerTitles();
            mBanner.setBannerTitles(bannerTitles);
            mBanner.setImages(bannerImageUrls).setOnBannerListener(this).start();
        } else {
            // Default choice: in a CN build, a non-empty current company id selects the eecn
            // artwork and none selects the cn artwork, each with a mourning variant. An EECN build
            // uses eecn. Otherwise a current language of "ja" (in any case) picks the Japanese
            // banner, and anything else picks the generic one.
            ArrayList<Integer> bannerImageResIDs = new ArrayList<>();
            ArrayList<String> bannerTitles = new ArrayList<>();
            if (Globals.isMTestMCN()) {
                String companyID = Globals.account().getCurrentCompanyId();
                if (companyID != null && companyID.length() > 0) {
                    if (MTOPrefs.getIsMourningTime()) {
                        bannerImageResIDs.add(R.mipmap.banner_home_default_eecn_mourn);
                    } else {
                        bannerImageResIDs.add(((BaseActivity) getActivity()).getAttrResourceId(R.attr.banner_home_default_eecn));
                    }
                } else {
                    if (MTOPrefs.getIsMourningTime()) {
                        bannerImageResIDs.add(R.mipmap.banner_home_default_cn_mourn);
                    } else {
                        bannerImageResIDs.add(((BaseActivity) getActivity()).getAttrResourceId(R.attr.banner_home_default_cn));
                    }
                }
            } else if (Globals.isMTestMEECN()) {
                bannerImageResIDs.add(((BaseActivity) getActivity()).getAttrResourceId(R.attr.banner_home_default_eecn));
            } else if (MTOError.getCurrentLanguage().compareToIgnoreCase("ja") == 0) {
                bannerImageResIDs.add(((BaseActivity) getActivity()).getAttrResourceId(R.attr.banner_home_default_ja));
            } else {
                bannerImageResIDs.add(((BaseActivity) getActivity()).getAttrResourceId(R.attr.banner_home_default));
            }
            // One empty title keeps the titles list the same length as the single default image.
            bannerTitles.add("");
            mBanner.setBannerTitles(bannerTitles);
            mBanner.setImages(bannerImageResIDs).setOnBannerListener(this).start();
        }

        // The theme colour is applied first, and the gray mourning colour then overrides it, so
        // these two calls must stay in this order.
        mCollapsingToolbarLayout.setContentScrimColor(((BaseActivity)getActivity()).getAttrColor(R.attr.navigation_background_color));
        if (Globals.isMTestMCN() && MTOPrefs.getIsMourningTime()) {
            mCollapsingToolbarLayout.setContentScrimColor(Color.GRAY);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d("TAG", "HomeFragment onResume");
        // Reload runs first, so that dataUpdated, wrongQuestionCount and getRecentExams below all
        // read fresh values.
        getViewModel().reloadData();
        if (getViewModel().dataUpdated()) {
            initBanner();
        }
        // Counts of zero or less hide the badge; positive counts are formatted by setBadge, which
        // caps the display at 999.
        int count = getViewModel().wrongQuestionCount();
        if (count > 0) {
            mWrongBadgeView.setVisibility(View.VISIBLE);
            setBadge(mWrongBadgeView, count);
        } else {
            mWrongBadgeView.setVisibility(View.GONE);
        }

        // At most 5 recent exams, with a new adapter built on every resume. The click callback
        // ignores queryRemote, always opens the local exam detail, and does nothing once the
        // fragment has no activity.
        ArrayList<UserExam> recentExams = getViewModel().getRecentExams(5);
        mRecentExamsVP.setAdapter(new RecentExamPageAdapter(getActivity(), recentExams, new RecentExamPageAdapter.RecentExamPageCallBack() {
            @Override
            public void onClickRecentExam(String examId, boolean queryRemote) {
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity == null) {
                    return;
                }
                activity.gotoLocalExamDetail(examId);
            }
        }));
        // A null or empty result hides the pager entirely, so no blank page is shown.
        if (recentExams == null || recentExams.size() == 0) {
            mRecentExamsVP.setVisibility(View.GONE);
        } else {
            mRecentExamsVP.setVisibility(View.VISIBLE);
        }

        // The question-bank section is made visible on every resume and then hidden for CN builds
        // with a current company id. Because the reset runs each time, a change of company shows
        // up on the next resume.
        mUDBLayout.setVisibility(View.VISIBLE);
        mUDBSeparatorLayout.setVisibility(View.VISIBLE);
        if (Globals.isMTestMCN()) {
            String companyID = Globals.account().getCurrentCompanyId();
            if (companyID != null && companyID.length() > 0) {
                mUDBLayout.setVisibility(View.GONE);
                mUDBSeparatorLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a RESULT_OK result carrying REQUEST_LOCAL_SEARCH. The text returned under
        // SEARCH_TEXT is forwarded as ARG_SEARCH_TEXT.
        if (requestCode == REQUEST_LOCAL_SEARCH && resultCode == Activity.RESULT_OK) {
            String searchText = data.getExtras().getString("SEARCH_TEXT");
            Intent intent = new Intent();
            intent.setClass(getActivity(), LocalExamActivity.class);
            intent.putExtra("ARG_SEARCH_TEXT", searchText);
            HomeFragment.this.startActivity(intent);
        }
    }

    @Override
    public void OnBannerClick(int position) {
        // Clicks do nothing when the view model has no web URLs or when the position lies past the
        // end of the URL list.
        ArrayList<String> bannerUrls = getViewModel().getBannerWebUrls();
        ArrayList<String> bannerTitles = getViewModel().getBannerTitles();
        if (bannerUrls == null || bannerUrls.size() == 0) {
            return;
        }
        if (position >= bannerUrls.size()) {
            return;
        }
        // Dispatches on the URL prefix. "http" also matches https and opens the in-app web view,
        // titled with the title at the same index. "motibang" links are dispatched by substring.
        // Any other prefix does nothing.
        if (bannerUrls.get(position).startsWith("http")) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), HowToWebViewActivity.class);
            intent.putExtra("ARG_SOURCE", bannerUrls.get(position));
            intent.putExtra("ARG_TITLE", bannerTitles.get(position));
            startActivity(intent);
        } else if (bannerUrls.get(position).startsWith("motibang")) {
            // Substrings are tested in order: share_exam, then pay_vip_user, then exams_promotion.
            // A motibang link matching none of them brings up the upgrade prompt instead.
            if (bannerUrls.get(position).contains("share_exam")) {
                Uri uri = Uri.parse(bannerUrls.get(position));
                if (uri != null) {
                    String serverId = uri.getQueryParameter("server_id");
                    if (serverId != null) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ServerExamDetailActivity.class);
                        intent.putExtra("ARG_SERVER_ID", serverId);
                        startActivity(intent);
                    }
                }
            } else if (bannerUrls.get(position).contains("pay_vip_user")) {
                Uri uri = Uri.parse(bannerUrls.get(position));
                if (uri != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PayVIPUserActivity.class);
                    startActivity(intent);
                }
            } else if (bannerUrls.get(position).contains("exams_promotion")) {
                Uri uri = Uri.parse(bannerUrls.get(position));
                if (uri != null) {
                    String promotionID = uri.getQueryParameter("id");
                    if (promotionID != null) {
                        // Nothing is opened here; this only asks the view model to load the
                        // promotion with the given id. A link without an id parameter is ignored.
                        getViewModel().getExamsPromotion(promotionID);
                    }
                }
            } else {
                ((BaseActivity)getActivity()).alertUpgradeAppMessage();
            }

        }
    }

    //
    // IHomeView implement
    @Override
    public void getPromotionSuccess(ExamsPromotion promotion, ArrayList<PublicExam> promotionExams) {
        // The promotion and its exam list travel as Intent extras, so both must be Serializable or
        // Parcelable.
        Intent intent = new Intent();
        intent.setClass(getActivity(), ExamsPromotionActivity.class);
        intent.putExtra("ARG_PROMOTION", promotion);
        intent.putExtra("ARG_PROMOTION_EXAMS", promotionExams);
        startActivity(intent);
    }

    @Override
    public void showView(ArrayList<PublicExam> guessYouLikeExams) {
        //Guess you like
        if (guessYouLikeExams == null || guessYouLikeExams.size() == 0 || !MTOPrefs.getShowGuessYouLike()) {
            // The section is hidden when there are no suggestions or when the user has turned off
            // the guess-you-like preference in MTOPrefs.
            mGYLLayout.setVisibility(View.GONE);
        } else {
            mGYLLayout.setVisibility(View.VISIBLE);
            // The More link appears only with more than 5 suggestions, because the table below
            // shows at most 5. For example, 8 exams give 5 rows plus More, while exactly 5 give 5
            // rows and no More.
            if (guessYouLikeExams.size() > 5) {
                mGYLMoreLayout.setVisibility(View.VISIBLE);
            } else {
                mGYLMoreLayout.setVisibility(View.GONE);
            }
        }

        //LocalExams Statistics
        MTOInteger examsTotal = new MTOInteger();
        // These holders act as out-parameters: the view model sets their value fields, which are
        // read right after the call.
        MTOInteger examsCount = new MTOInteger();
        MTOLong examsCapacity = new MTOLong();
        getViewModel().getLocalExamStatistics(examsTotal, examsCount, examsCapacity);
        // Locale.US keeps the counts in ASCII digits whatever the device locale. The storage size
        // is formatted separately by MTODataConverter.
        mLocalExamsInfoTV.setText(String.format(Locale.US, getString(R.string.local_exams_info), examsTotal.value, examsCount.value, MTODataConverter.localizedStorageFrom(examsCapacity.value)));

        //GYL Table
        mGYLItems.clear();
        // The null check in the loop condition leaves the table empty for a null list. Titles read
        // "title vversion", so "Algebra" with version 3 becomes "Algebra v3".
        for (int i=0; guessYouLikeExams != null && i<guessYouLikeExams.size() && i<5; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("id", guessYouLikeExams.get(i).serverId);
            item.put("title", String.format("%s v%s",guessYouLikeExams.get(i).title, guessYouLikeExams.get(i).version));
            item.put("author", getViewModel().examAuthor(guessYouLikeExams.get(i)));
            item.put("favorited", getViewModel().examFavorited(guessYouLikeExams.get(i)));
            item.put("downloaded", getViewModel().examDownloaded(guessYouLikeExams.get(i)));
            mGYLItems.add(item);
        }
        // Must follow the refill, or the ListView keeps drawing the rows from before mGYLItems was
        // cleared.
        mAdapterGYLExam.notifyDataSetChanged();

        //Students & Teachers Question Bank Statistics
        MTOInteger totalUserQuestions = new MTOInteger();
        MTOLong latestUpdateTS = new MTOLong();
        MTOInteger myQuestions = new MTOInteger();
        MTOInteger favoritedQuestions = new MTOInteger();
        MTOInteger masteredQuestions = new MTOInteger();
        MTOInteger myFavoritedQuestions = new MTOInteger();
        MTOInteger totalFavoritedQuestions = new MTOInteger();
        // The labels are updated only when the call returns 0; any other result leaves the
        // previous text on screen. Only four of the values it fills are shown.
        if (getViewModel().getUDBLocalStatistics(totalUserQuestions, latestUpdateTS, myQuestions, favoritedQuestions, masteredQuestions, myFavoritedQuestions, totalFavoritedQuestions) == 0) {
            mTVUDBTotal.setText(String.valueOf(totalUserQuestions.value));
            mTVUDBMyQuestions.setText(String.valueOf(myQuestions.value));
            mTVUDBNotedQuestions.setText(String.valueOf(favoritedQuestions.value));
            mTVUDBMasteredQuestions.setText(String.valueOf(masteredQuestions.value));
        }

        //Custom Test Statistics
        MTOInteger ctTotal = new MTOInteger();
        MTOInteger ctMine = new MTOInteger();
        MTOInteger ctCompleted = new MTOInteger();
        MTOInteger ctPassed = new MTOInteger();
        // Same rule as above: custom test counts are written only when the call returns 0.
        if (getViewModel().getCustomTestStatistics(ctTotal, ctMine, ctCompleted, ctPassed) == 0) {
            mTVCTTotal.setText(String.valueOf(ctTotal.value));
            mTVCTMine.setText(String.valueOf(ctMine.value));
            mTVCTCompleted.setText(String.valueOf(ctCompleted.value));
            mTVCTPassed.setText(String.valueOf(ctPassed.value));
        }

        // Tile icons use the fixed mourning artwork in CN mourning time, and otherwise resolve the
        // themed icons through BaseActivity attributes. The host activity must therefore be a
        // BaseActivity.
        if (Globals.isMTestMCN() && MTOPrefs.getIsMourningTime()) {
            mIVFilterWrongs.setImageResource(R.mipmap.icn_home_wrongs_mourn);
            mIVFilterFavorites.setImageResource(R.mipmap.icn_home_favorites_mourn);
            mIVFilterNoted.setImageResource(R.mipmap.icn_home_noted_mourn);
            mIVFilterAssembly.setImageResource(R.mipmap.icn_home_assembly_mourn);
        } else {
            mIVFilterWrongs.setImageResource(((BaseActivity) getActivity()).getAttrResourceId(R.attr.icn_home_wrongs));
            mIVFilterFavorites.setImageResource(((BaseActivity) getActivity()).getAttrResourceId(R.attr.icn_home_favorites));
            mIVFilterNoted.setImageResource(((BaseActivity) getActivity()).getAttrResourceId(R.attr.icn_home_noted));
            mIVFilterAssembly.setImageResource(((BaseActivity) getActivity()).getAttrResourceId(R.attr.icn_home_assembly));
        }

        showAds();
    }


    //
    // Banner image loader using Glide
    private class GlideLoader extends ImageLoader {

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Glide.with(context.getApplicationContext()).load(path).into(imageView);
        }
    }

    /**
     * Requires MainActivity as host; when it has no action bar, the elevation change is skipped.
     */
    public void createBar() {
        ActionBar actionBar = ((MainActivity)getActivity()).actionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }
    }

    /**
     * A count of 0 hides the badge; above 999 it shows "...". For example, 1000 gives "..." and
     * 999 gives "999". The background colour uses the fixed mourning colour in CN mourning time,
     * and otherwise the theme attribute.
     */
    private void setBadge(BadgeView badgeView, int count) {
        if (count == 0) {
            badgeView.hide();
        } else {
            if (count > 999) {
                badgeView.setText("...");
            } else {
                badgeView.setText(""+count);
            }
            badgeView.setTextColor(((BaseActivity)getActivity()).getAttrColor(R.attr.white));
            if(Globals.isMTestMCN() && MTOPrefs.getIsMourningTime()) {
                badgeView.setBadgeBackgroundColor(((BaseActivity) getActivity()).getColor(R.color.badge_background_mourn));
            } else {
                badgeView.setBadgeBackgroundColor(((BaseActivity) getActivity()).getAttrColor(R.attr.badge_background));
            }
            badgeView.setTextSize(14);
            badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
            badgeView.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false unconditionally, so this fragment adds no back handling of its own.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
