/*
 * Shows the detail page of a locally stored level exam and lets the user start or resume the next
 * level, practise wrong, favorited or noted questions, reopen past level answers, and share or
 * export the exam. The view model drives the screen: onResume asks it to reload, and it calls back
 * through the ILELocalExamDetailView methods (showExam, showExamAnswers, showMoreMenu, the expand
 * and show methods) to fill the views. Each answering screen receives an MTOAnswerSheetManager
 * built from an answer, an answer-sheet interface and options. Level runs are started for a
 * result, so a "take again" reply can relaunch takeExam for the level it names. The grid's fixed
 * cell order must match the position branches in onCreate, and the menu index fields filled in
 * showMoreMenu must match the positions its click listener compares.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ExamReviewActivity;
import com.quasavo.mtestm.activity.GridViewForScrollView;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.SendExamActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.UpdateExamActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOLevelExamASInterface;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.view.ArcProgressView;
import com.quasavo.mtestm.view.ExamThumbView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.levelexam.ILELocalExamDetailView;
import com.quasavo.mtestm.viewmodel.levelexam.LELocalExamDetailViewModel;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the view for LELocalExamDetailViewModel through BaseActivity. It also receives
 * LEAnswerAdapter callbacks, used to delete a stored level answer from the list, and
 * RewardAdListener callbacks, used after the reward-ad prompt in askNoRewardPrevilidge. Most user
 * actions first ask the view model whether access is allowed. When it is not, they show
 * R.string.cannot_access_the_exam and stop.
 */
public class LELocalExamDetailActivity extends BaseActivity<ILELocalExamDetailView, LELocalExamDetailViewModel> implements ILELocalExamDetailView, LEAnswerAdapter.LEAnswerAdapterCallBack, RewardAdListener {

    static final String TAG = "LELocalExamDetail";

    /**
     * The three share bases all end with an exam_id parameter. The callers append the server id
     * straight after it, and the Facebook and copy paths then add "&lang=".
     */
    static final String URL_SHARE = "https://exams-global.example/share_le_exam?exam_id=";
    static final String URL_SHARE_CN = "https://exams-cn.example/share_le_exam?exam_id=";
    static final String URL_SHARE_EECN = "https://exams-cn.example/company_share_le_exam?exam_id=";
    /**
     * Description of the exam last passed to showExam. The three WX share methods use it as the
     * message description, and it stays null until showExam has run with a non-null exam.
     */
    private String mExamDesc;

    /**
     * Action name added to the IntentFilter built at the end of onCreate, next to
     * "Action_Take_Again".
     */
    public static final String Action_Total_Rank = "Action_Total_Rank";

    /**
     * Picks the share base from the build flavour. A CN build uses the company URL when the
     * account has a current company id that is non-null and non-empty, and otherwise the CN URL.
     * An EECN build always uses the company URL, and every other build uses the global one. For
     * example, a CN build with company id "42" returns URL_SHARE_EECN, while the same build with
     * an empty id returns URL_SHARE_CN.
     */
    private String shareUrl() {
        if(Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if(companyId != null && companyId.length() >0) {
                return URL_SHARE_EECN;
            }else {
                return URL_SHARE_CN;
            }
        } else if(Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        } else {
            return URL_SHARE;
        }
    }

    /**
     * Holds the icon and title views of one grid cell. The holder is stored in the cell's tag so
     * that a recycled cell can skip findViewById.
     */
    public static class ViewHolder {
        public ImageView actionImageView;
        public TextView actionTitleView;
    }

    /**
     * Supplies exactly four action cells: preview levels, wrong questions, favorites and notes, in
     * that order. getItem and getItemId return placeholders, so the click listener in onCreate
     * tells the cells apart by position alone. Adding, removing or reordering a cell here needs
     * the same change in that listener.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            View view = convertView;
            // A null convertView means a new cell must be inflated and its holder attached.
            // Otherwise the holder is read back from the recycled view's tag. mInflater is
            // assigned later in onCreate, but getView is first called during layout, after
            // onCreate has finished.
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.griditem_localexam_action, null);
                holder.actionImageView = (ImageView) view
                        .findViewById(R.id.action_image);
                holder.actionTitleView = (TextView) view.findViewById(R.id.action_title);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The icon and title are set on every call, not only on inflation, because a recycled
            // view may have shown another position. Every position other than 0, 1 and 2 falls
            // into the notes branch.
            if(position == 0) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_preview_seq);
                holder.actionTitleView.setText(LELocalExamDetailActivity.this.getString(R.string.action_preview_sequential));
            } else if(position == 1) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_my_wrongs);
                holder.actionTitleView.setText(LELocalExamDetailActivity.this.getString(R.string.action_my_wrongs));
            } else if(position == 2) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_my_favorite);
                holder.actionTitleView.setText(LELocalExamDetailActivity.this.getString(R.string.action_my_favorites));
            } else {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_my_notes);
                holder.actionTitleView.setText(LELocalExamDetailActivity.this.getString(R.string.action_my_notes));
            }

            return view;
        }
    }

    /**
     * Request codes that onActivityResult compares. Both lead to the same "take again" handling.
     */
    public static final int REQUEST_ANSWER_QUESTION = 11;
    public static final int REQUEST_ANSWER_REPORT = 12;

    public LELocalExamDetailActivity() {
    }

    ScrollView mScrollView;

    TextView mTVTitle;
    TextView mTVAuthor;
    TextView mTVPrivate;
    TextView mTVVersion;
    TextView mTVLatestVersion;
    TextView mTVModified;

    View mLayoutCount;
    View mTVLabelInfo;
    View mLayoutInfo;
    TextView mTVQuestionsCount;
    TextView mTVStorage;
    TextView mTVExpandInfo;
    View mLayoutDesc;
    View mTVLabelDesc;
    TextView mTVDesc;
    TextView mTVExpandDesc;

    View mLayoutKeywordsHeader;
    View mTVLabelKeywords;
    TextView mTVKeywords;
    TextView mTVExpandKeyowrds;

    View mLayoutUpdatesHeader;
    View mTVLabelUpdates;
    TextView mTVUpdates;
    TextView mTVExpandUpdates;

    View mLayoutRating;
    TextView mLabelRating;
    RatingBar mRBRating;
    TextView mTVDownloadCount;
    TextView mTVFavoriteCount;
    TextView mTVStatistics;

    View mActionPreview;
    View mActionWrong;
    View mActionFavorite;
    View mActionPractice;


    Button mButtonStart;
    TextView mTVPassAllLevels;
    GridViewForScrollView mGridView;
    GridAdapter mGridAdapter;

    TextView mTVTouchAreaExpandAnswers;
    TextView mTVExpandAnswers;
    ImageView mIVEditAnswers;
    Button mButtonEditAnswersDone;
    Button mButtonEditAnswersClear;
    View mLayoutAnswers;
    private LEAnswerAdapter mAdapter2;
    int mAnswerModeType;

    View mSeparatorBundle;
    View mLayoutBundle;
    TextView mTVBundleTitle;
    TextView mTVBundleDesc;
    ImageView mIVBundleLogo;

    View mLayoutLevelNo;
    TextView mTVLevelNo;
    TextView mTVLevelsCount;
    ArcProgressView mArcProgressView;

    View mLayoutTotalRank;
    TextView mTVTotalRank;
    TextView mTVTotalRankSuffix;

    ListViewForScrollView mListViewAnswers;
    /**
     * Backing list for mAdapter2, whose rows are maps read by key. The item click reads the "id"
     * entry as the level answer handle. showExamAnswers refills this same list object instead of
     * replacing the field.
     */
    ArrayList<HashMap<String, Object>> mItems;

    ExamThumbView mExamThumbView;

    private LayoutInflater mInflater;

    /**
     * Obtained from Globals.analyticsHelper only when that helper exists. It is passed back to
     * logExamPractice when a practice grid cell is opened.
     */
    private Object analysticsInstance;
    /**
     * Time of the last reload started from onResume. Null until the first resume, so the first
     * resume always reloads.
     */
    private Date lastResumeDate;


    /**
     * Share UI listener whose four callbacks all have empty bodies, so any share result or error
     * is ignored.
     */
    private class ShareListener implements IUiListener
    {
        @Override
        public void onCancel()
        {
        }

        @Override
        public void onComplete(Object response)
        {
        }

        @Override
        public void onError(UiError e)
        {
        }

        @Override
        public void onWarning(int code) {
        }
    }

    /**
     * Created in onCreate only for the CN and EECN builds. The WX share methods call api.sendReq,
     * and they are reached only from the CN/EECN branch of shareExam.
     */
    private IWXAPI api;
    /**
     * Request code for the VIP purchase screen started by purchaseVIP.
     */
    static final int REQUEST_PAY = 1004;

    /**
     * Fits up to four columns of 70 dp into the screen width and spreads the leftover width
     * evenly. The leftover goes into numColumns + 1 gaps, one on each side of each column.
     * Example: a 1080 px screen with 70 dp = 210 px gives 1080 / 210 = 5 columns, capped to 4. The
     * leftover is 1080 - 840 = 240 px, and 240 / 5 = 48.
     */
    public void adjustGridViewColumns() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int columnWidth = Globals.dpToPx(70);
        int padding = Globals.dpToPx(0);
        columnWidth = columnWidth + padding;
        int numColumnsMax = 4;
        int numColumns = screenWidth / columnWidth;
        if(numColumns > numColumnsMax) {
            numColumns = numColumnsMax;
        }
        // The division is integer division, so the quotient is already whole before 0.5 is added.
        // Rounding the result therefore yields the quotient plus one. In the example, 48 + 0.5
        // rounds to 49 px.
        int horizontalSpacing = (int)Math.round((screenWidth - columnWidth * numColumns) / (numColumns + 1) + 0.5);
        mGridView.setNumColumns(numColumns);
        mGridView.setHorizontalSpacing(horizontalSpacing);
    }

    /**
     * Recomputes the grid columns after a rotation or size change that the activity handles
     * itself, so the column count follows the new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustGridViewColumns();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_le_local_exam_detail);

        ButterKnife.bind(this);

        // The WX API object is created only in the CN and EECN builds. In other builds api stays
        // null, and the sharing UI for those builds never offers the WX targets.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        }

        if (Globals.analyticsHelper != null) {
            analysticsInstance = Globals.analyticsHelper.getInstance(this);
        }
        lastResumeDate = null;

        mScrollView = findViewById(R.id.scrollview_exam_detail);
        mTVTitle = findViewById(R.id.value_title);
        mTVAuthor = findViewById(R.id.value_author);
        mTVPrivate = findViewById(R.id.value_private);
        mTVVersion = findViewById(R.id.value_version);
        mTVLatestVersion = findViewById(R.id.value_latest_version);
        mTVModified = findViewById(R.id.value_modified);
        mLayoutCount = findViewById(R.id.layout_count);
        mTVLabelInfo = findViewById(R.id.label_info);
        mLayoutInfo = findViewById(R.id.layout_info);
        mTVQuestionsCount = findViewById(R.id.value_questions_count);
        mTVStorage = findViewById(R.id.value_storage);
        mTVExpandInfo = findViewById(R.id.value_expand_info);
        mLayoutDesc = findViewById(R.id.layout_desc);
        mTVLabelDesc = findViewById(R.id.label_desc);
        mTVDesc = findViewById(R.id.value_desc);
        mTVExpandDesc = findViewById(R.id.value_expand_desc);

        mLayoutKeywordsHeader = findViewById(R.id.layout_keywords_header);
        mTVLabelKeywords = findViewById(R.id.label_keywords);
        mTVKeywords = findViewById(R.id.value_keywords);
        mTVExpandKeyowrds = findViewById(R.id.value_expand_keywords);

        mLayoutUpdatesHeader = findViewById(R.id.layout_updates_header);
        mTVLabelUpdates = findViewById(R.id.label_updates);
        mTVUpdates = findViewById(R.id.value_updates);
        mTVExpandUpdates = findViewById(R.id.value_expand_updates);

        mLayoutRating = findViewById(R.id.layout_rating);
        mLabelRating = findViewById(R.id.label_rating);
        mRBRating = findViewById(R.id.value_rating);

        mTVFavoriteCount = findViewById(R.id.value_favorite_count);
        mTVDownloadCount = findViewById(R.id.value_download_count);

        mButtonStart = findViewById(R.id.button_start);
        mTVPassAllLevels = findViewById(R.id.tv_pass_all_levels);

        mTVTouchAreaExpandAnswers = findViewById(R.id.toucharea_expand_answers);
        mTVExpandAnswers = findViewById(R.id.value_expand_answers);
        mIVEditAnswers = findViewById(R.id.imageview_edit_answers);
        mButtonEditAnswersDone = findViewById(R.id.button_edit_answers_done);
        mButtonEditAnswersClear = findViewById(R.id.button_edit_answers_clear);
        mLayoutAnswers = findViewById(R.id.layout_exam_answers);
        mListViewAnswers = findViewById(R.id.list_view_answers);
        mSeparatorBundle = findViewById(R.id.separator_bundle);
        mLayoutBundle = findViewById(R.id.layout_bundle);
        mTVBundleTitle = findViewById(R.id.tv_bundle_title);
        mTVBundleDesc = findViewById(R.id.tv_bundle_desc);
        mIVBundleLogo = findViewById(R.id.iv_bundle_logo);

        mLayoutLevelNo = findViewById(R.id.layout_level_no);
        mTVLevelNo = findViewById(R.id.tv_level_no);
        mTVLevelsCount = findViewById(R.id.tv_levels_count);
        mArcProgressView = findViewById(R.id.arc_progress_view);

        mLayoutTotalRank = findViewById(R.id.layout_total_rank);
        mTVTotalRank = findViewById(R.id.tv_total_rank);
        mTVTotalRankSuffix = findViewById(R.id.tv_total_rank_suffix);

        // Tapping the level counter opens the list of passed levels for this exam id, but only
        // when the view model allows access.
        mLayoutLevelNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(LELocalExamDetailActivity.this.getViewModel().allowAccess() == false) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(LELocalExamDetailActivity.this, LEPassedLevelsActivity.class);
                intent.putExtra("ARG_EXAM_ID", LELocalExamDetailActivity.this.getViewModel().getExamId());
                startActivity(intent);
            }
        });

        // The total rank screen is keyed by the server id, not the local exam id, because rank
        // data belongs to the published exam. refreshTotalRank hides this layout for purely local
        // exams.
        mLayoutTotalRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(LELocalExamDetailActivity.this.getViewModel().allowAccess() == false) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(LELocalExamDetailActivity.this, LEExamRankActivity.class);
                intent.putExtra("ARG_SERVER_ID", LELocalExamDetailActivity.this.getViewModel().getServerId());
                startActivity(intent);
            }
        });

        // Asks the view model to fetch the exam's bundle. On success it calls back
        // getBundleSuccess, which opens the bundle detail screen.
        mLayoutBundle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LELocalExamDetailActivity.this.getViewModel().getBundle(LELocalExamDetailActivity.this.getViewModel().getExamBundleId(), LELocalExamDetailActivity.this.getViewModel().getExamBundleIsEditing());
            }
        });

        mTVStatistics = findViewById(R.id.value_statistics);

        mExamThumbView = findViewById(R.id.exam_thumb_view);

        mGridView = findViewById(R.id.gridView);
        mGridAdapter = new GridAdapter();
        mGridView.setAdapter(mGridAdapter);
        // A transparent selector removes the default highlight behind a pressed grid cell.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        adjustGridViewColumns();

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These guards apply to every cell before the position is checked. An exam with no
                // questions shows a message and stops, and so does test-protected mode. Only the
                // preview cell also checks allowAccess here. The other cells check it later, to
                // decide between a saved answer and a view-only one.
                if(LELocalExamDetailActivity.this.getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }

                if(MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }

                if(position == 0) {
                    if(LELocalExamDetailActivity.this.getViewModel().allowAccess() == false) {
                        alertMessage(getString(R.string.cannot_access_the_exam));
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, LEViewLevelsActivity.class);
                    intent.putExtra("ARG_EXAM_ID", LELocalExamDetailActivity.this.getViewModel().getExamId());
                    startActivity(intent);
                } else if(position == 1) {
                    // The wrong-question cell practises only the question numbers the view model
                    // reports as wrong. A null or empty array shows a message instead of opening
                    // an empty sheet.
                    int[] wrongNoes = LELocalExamDetailActivity.this.getViewModel().getWrongNoes();
                    if(wrongNoes == null || wrongNoes.length == 0) {
                        alertMessage(getString(R.string.no_questions_wrong_in_exam));
                        return;
                    }

                    if(Globals.analyticsHelper != null) {
                        Globals.analyticsHelper.logExamPractice(analysticsInstance, "le_practice_wrongs");
                    }

                    // With access, the code first looks for an existing wrong-batch answer for
                    // this exam through localExamIsHandedIn, so earlier progress can be continued.
                    // When none is found, it builds a new one that is saved: isView false and
                    // needSave true.
                    MTOExamAnswer answer;
                    if(LELocalExamDetailActivity.this.getViewModel().allowAccess()) {
                        answer = Globals.examManager().localExamIsHandedIn(LELocalExamDetailActivity.this.getViewModel().getExamId(),
                                false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Wrong);

                        if(answer == null) {
                            answer = new MTOExamAnswer();
                            answer.setExamId(LELocalExamDetailActivity.this.getViewModel().getExamId());
                            answer.setIsTest(false);
                            answer.setIsView(false);
                            answer.setIsPartQuestions(true);
                            answer.setNeedSave(true);
                            answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Wrong);
                            answer.setFullScore(0);
                            answer.setTitle(LELocalExamDetailActivity.this.getViewModel().getExam().titleAndVersion());
                        }
                    } else {
                        // Without access, the answer is view-only and never saved: isView true and
                        // needSave false. The same question set can then be browsed without
                        // recording progress.
                        answer = new MTOExamAnswer();
                        answer.setExamId(LELocalExamDetailActivity.this.getViewModel().getExamId());
                        answer.setIsTest(false);
                        answer.setIsView(true);
                        answer.setIsPartQuestions(true);
                        answer.setNeedSave(false);
                        answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Wrong);
                        answer.setFullScore(0);
                        answer.setTitle(LELocalExamDetailActivity.this.getViewModel().getExam().titleAndVersion());
                    }

                    // The answer-sheet interface is limited to the selected question numbers.
                    // Choice shuffling follows the practice preference, wrongly answered questions
                    // are added to the wrong list, and the streak count comes from the ARW
                    // preference.
                    MTOSingleExamASInterface asInterface = new MTOSingleExamASInterface(Globals.examManager(), answer, wrongNoes);
                    asInterface.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    asInterface.option().setAutoAddWrongs(true);
                    asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                    // Hints are turned off for practice sheets. The manager is handed to the
                    // answering screen inside the intent.
                    final MTOAnswerSheetManager managerLocal = new MTOAnswerSheetManager(asInterface);
                    managerLocal.option().setCanGiveHint(false);
                    managerLocal.setWeakReference(true);

                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                    intent.putExtra("ARG_ASMANAGER", managerLocal);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

                    startActivity(intent);
                } else if(position == 2) {
                    // Same flow as the wrong-question cell, but over the favorited question
                    // numbers and with the favorite batch type. Any change to one branch usually
                    // needs the matching change in the other two.
                    int[] favoritedNoes = LELocalExamDetailActivity.this.getViewModel().getFavoritedNoes();
                    if(favoritedNoes == null || favoritedNoes.length == 0) {
                        alertMessage(getString(R.string.no_questions_favorited_in_exam));
                        return;
                    }

                    if(Globals.analyticsHelper != null) {
                        Globals.analyticsHelper.logExamPractice(analysticsInstance, "le_practice_favorites");
                    }

                    MTOExamAnswer answer;
                    if(LELocalExamDetailActivity.this.getViewModel().allowAccess()) {
                        answer = Globals.examManager().localExamIsHandedIn(LELocalExamDetailActivity.this.getViewModel().getExamId(),
                                false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Favorite);

                        if(answer == null) {
                            answer = new MTOExamAnswer();
                            answer.setExamId(LELocalExamDetailActivity.this.getViewModel().getExamId());
                            answer.setIsTest(false);
                            answer.setIsView(false);
                            answer.setIsPartQuestions(true);
                            answer.setNeedSave(true);
                            answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Favorite);
                            answer.setFullScore(0);
                            answer.setTitle(LELocalExamDetailActivity.this.getViewModel().getExam().titleAndVersion());
                        }
                    } else {
                        answer = new MTOExamAnswer();
                        answer.setExamId(LELocalExamDetailActivity.this.getViewModel().getExamId());
                        answer.setIsTest(false);
                        answer.setIsView(true);
                        answer.setIsPartQuestions(true);
                        answer.setNeedSave(false);
                        answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Favorite);
                        answer.setFullScore(0);
                        answer.setTitle(LELocalExamDetailActivity.this.getViewModel().getExam().titleAndVersion());
                    }

                    MTOSingleExamASInterface asInterface = new MTOSingleExamASInterface(Globals.examManager(), answer, favoritedNoes);
                    asInterface.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    asInterface.option().setAutoAddWrongs(true);
                    asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                    final MTOAnswerSheetManager managerLocal = new MTOAnswerSheetManager(asInterface);
                    managerLocal.option().setCanGiveHint(false);
                    managerLocal.setWeakReference(true);

                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                    intent.putExtra("ARG_ASMANAGER", managerLocal);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

                    startActivity(intent);
                } else if(position == 3) {
                    // Same flow again, over questions that have notes, using the note batch type.
                    int[] notedNoes = LELocalExamDetailActivity.this.getViewModel().getNotedNoes();
                    if(notedNoes == null || notedNoes.length == 0) {
                        alertMessage(getString(R.string.no_questions_noted_in_exam));
                        return;
                    }

                    if(Globals.analyticsHelper != null) {
                        Globals.analyticsHelper.logExamPractice(analysticsInstance, "le_practice_notes");
                    }

                    MTOExamAnswer answer;
                    if(LELocalExamDetailActivity.this.getViewModel().allowAccess()) {
                        answer = Globals.examManager().localExamIsHandedIn(LELocalExamDetailActivity.this.getViewModel().getExamId(),
                                false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Note);

                        if(answer == null) {
                            answer = new MTOExamAnswer();
                            answer.setExamId(LELocalExamDetailActivity.this.getViewModel().getExamId());
                            answer.setIsTest(false);
                            answer.setIsView(false);
                            answer.setIsPartQuestions(true);
                            answer.setNeedSave(true);
                            answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Note);
                            answer.setFullScore(0);
                            answer.setTitle(LELocalExamDetailActivity.this.getViewModel().getExam().titleAndVersion());
                        }
                    } else {
                        answer = new MTOExamAnswer();
                        answer.setExamId(LELocalExamDetailActivity.this.getViewModel().getExamId());
                        answer.setIsTest(false);
                        answer.setIsView(true);
                        answer.setIsPartQuestions(true);
                        answer.setNeedSave(false);
                        answer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Note);
                        answer.setFullScore(0);
                        answer.setTitle(LELocalExamDetailActivity.this.getViewModel().getExam().titleAndVersion());
                    }

                    MTOSingleExamASInterface asInterface = new MTOSingleExamASInterface(Globals.examManager(), answer, notedNoes);
                    asInterface.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    asInterface.option().setAutoAddWrongs(true);
                    asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                    final MTOAnswerSheetManager managerLocal = new MTOAnswerSheetManager(asInterface);
                    managerLocal.option().setCanGiveHint(false);
                    managerLocal.setWeakReference(true);

                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                    intent.putExtra("ARG_ASMANAGER", managerLocal);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

                    startActivity(intent);
                }
            }
        });

        // GridAdapter.getView uses this inflater to build each grid cell.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTVAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LELocalExamDetailActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", getViewModel().getAuthorId());
                startActivity(intent);
            }
        });

        createNavigationBar(R.layout.actionbar_local_exam_detail,
                R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area,
                this.getString(R.string.detail));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LELocalExamDetailActivity.this.finish();
            }
        });
        // Called after the navigation bar is built, so callbacks that come back from the view
        // model can already find the right bar that showMoreMenu changes.
        this.setModelView(this);

        // The "more" button stays hidden until showMoreMenu reports at least one available action.
        getNavigationRightBar().setVisibility(View.INVISIBLE);

        mLayoutRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LELocalExamDetailActivity.this, ExamReviewActivity.class);
                intent.putExtra("ARG_SERVER_ID", getViewModel().getServerId());
                intent.putExtra("ARG_AUTHOR_ID", getViewModel().getAuthorId());
                startActivity(intent);
            }
        });

        // The label and the arrow of each section both call the same view model toggle. The view
        // model answers through the matching expand method of this class, which swaps the icon and
        // shows or hides the section.
        mTVLabelInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandInfo();
            }
        });

        mTVExpandInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandInfo();
            }
        });

        mTVLabelDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandDesc();
            }
        });

        mTVExpandDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandDesc();
            }
        });

        mTVLabelKeywords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandKeywords();
            }
        });

        mTVExpandKeyowrds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandKeywords();
            }
        });

        mTVLabelUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandLastUpdates();
            }
        });

        mTVExpandUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandLastUpdates();
            }
        });

        mTVTouchAreaExpandAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandAnswers();
            }
        });

        // The next level to take is maxLevelNo() + 1. For example, with levels 0 to 2 passed,
        // maxLevelNo() is 2 and level 3 is started. takeExam ignores a level number at or past
        // levelsCount.
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(LELocalExamDetailActivity.this.getViewModel().allowAccess() == false) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }

                int level = LELocalExamDetailActivity.this.getViewModel().maxLevelNo() + 1;
                takeExam(level);
            }
        });

        // Edit mode is set by a static call on LEAnswerAdapter, not on mAdapter2, and
        // notifyDataSetChanged then redraws the rows. Done and Clear are shown while the edit icon
        // is hidden. The Done listener below undoes exactly these steps.
        mIVEditAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LEAnswerAdapter.setEditing(true);
                mButtonEditAnswersDone.setVisibility(View.VISIBLE);
                mButtonEditAnswersClear.setVisibility(View.VISIBLE);
                mIVEditAnswers.setVisibility(View.GONE);

                mAdapter2.notifyDataSetChanged();
            }
        });

        mButtonEditAnswersDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LEAnswerAdapter.setEditing(false);
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
                mIVEditAnswers.setVisibility(View.VISIBLE);

                mAdapter2.notifyDataSetChanged();
            }
        });

        // Clear asks the view model to remove the stored answers, leaves edit mode and restores
        // the edit icon. The list is refreshed when the view model sends new items through
        // showExamAnswers.
        mButtonEditAnswersClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LELocalExamDetailActivity.this.getViewModel().clearExamAnswers();
                LEAnswerAdapter.setEditing(false);
                mAdapter2.notifyDataSetChanged();

                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
                mIVEditAnswers.setVisibility(View.VISIBLE);
            }
        });

        mItems = new ArrayList<>();

        mAdapter2 = new LEAnswerAdapter(mItems, this, this);
        mListViewAnswers.setAdapter(mAdapter2);

        mListViewAnswers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(LELocalExamDetailActivity.this.getViewModel().allowAccess() == false) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }

                // Each row's "id" entry is a level answer handle. The level answer, the exam
                // answer and the exam level are all looked up from it. If any of them is missing,
                // the tap is ignored without a message.
                String lhandle = (String)mItems.get(position).get("id");
                MTOExamLevelAnswer answer = Globals.examManager().localGetExamLevelAnswer(lhandle);
                if(answer == null) {
                    return;
                }

                MTOExamAnswer examAnswer = Globals.examManager().localGetExamAnswer(lhandle);
                if(examAnswer == null) {
                    return;
                }

                int levelNo = answer.levelNo();
                MTOExamLevel examLevel = Globals.examManager().localGetExamLevel(LELocalExamDetailActivity.this.getViewModel().getExamId(), levelNo);
                if(examLevel == null) {
                    return;
                }

                // A level answer that has been handed in opens the report screen. One that has not
                // been handed in reopens the question screen so it can be continued.
                if(answer.handedIn() != null) {
                    // Handed-in answers open the report
                    MTOLevelExamASInterface asInterface = new MTOLevelExamASInterface(Globals.examManager(), examAnswer, examLevel);
                    asInterface.option().setParamRandomedChoiceOptions(true);
                    asInterface.option().setAutoAddWrongs(true);
                    asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                    final MTOAnswerSheetManager managerLocal = new MTOAnswerSheetManager(asInterface);
                    // A level duration of 0 falls back to a default of 18000. Levels in answer
                    // mode 1 also get a per-question limit, with a default of 3600 when it is 0,
                    // and run in practice mode 1.
                    managerLocal.option().setLimitedDuration(examLevel.levelDuration());
                    if(managerLocal.option().limitedDuration() == 0) {
                        managerLocal.option().setLimitedDuration(18000);
                    }
                    if(examLevel.answerMode() == 1) {
                        managerLocal.option().setQuestionLimitedDuration(examLevel.questionDuration());
                        if(managerLocal.option().questionLimitedDuration() == 0) {
                            managerLocal.option().setQuestionLimitedDuration(3600);
                        }
                        managerLocal.option().setPracticeMode(1);
                        // The wrong-answer limit is one more than the level's rule. For example, a
                        // rule of 2 allowed wrongs gives a limit of 3.
                        managerLocal.option().setPracticeLimitedWrongs(examLevel.getRuleMaxWrongs() + 1);
                    }
                    managerLocal.option().setCanGiveHint(false);

                    // The report needs the sheet structure and pages prepared before launch.
                    // initPages runs only if loadStruct returned 0, and any non-zero code shows
                    // the manager's error instead of opening the report.
                    int errCode = managerLocal.loadStruct();
                    if(errCode == 0) {
                        errCode = managerLocal.initPages();
                    }
                    if(errCode != 0) {
                        alertMessage(managerLocal.getError());
                        return;
                    }

                    managerLocal.setWeakReference(true);

                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, MTOLEAnswerReportActivity.class);
                    intent.putExtra("ARG_ASMANAGER", managerLocal);
                    intent.putExtra("ARG_EXAM_LEVEL_ANSWER_HANDLE", answer.getInstanceHandle());
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

                    LELocalExamDetailActivity.this.startActivityForResult(intent, REQUEST_ANSWER_REPORT);
                } else {
                    // A level that is not handed in is reopened as a test, except in answer mode
                    // 1, where isTest is false. This is the same rule that takeExam applies when
                    // it starts a level.
                    examAnswer.setIsTest(true);
                    if(examLevel.answerMode() == 1) {
                        examAnswer.setIsTest(false);
                    }

                    MTOLevelExamASInterface asInterface = new MTOLevelExamASInterface(Globals.examManager(), examAnswer, examLevel);
                    asInterface.option().setParamRandomedChoiceOptions(true);
                    asInterface.option().setAutoAddWrongs(true);
                    asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                    final MTOAnswerSheetManager managerLocal = new MTOAnswerSheetManager(asInterface);
                    managerLocal.option().setLimitedDuration(examLevel.levelDuration());
                    if(managerLocal.option().limitedDuration() == 0) {
                        managerLocal.option().setLimitedDuration(18000);
                    }
                    if(examLevel.answerMode() == 1) {
                        managerLocal.option().setQuestionLimitedDuration(examLevel.questionDuration());
                        if(managerLocal.option().questionLimitedDuration() == 0) {
                            managerLocal.option().setQuestionLimitedDuration(3600);
                        }
                        managerLocal.option().setPracticeMode(1);
                        managerLocal.option().setPracticeLimitedWrongs(examLevel.getRuleMaxWrongs() + 1);
                    }
                    managerLocal.option().setCanGiveHint(false);
                    managerLocal.setWeakReference(true);

                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, MTOLEAnswerQuestionActivity.class);
                    intent.putExtra("ARG_ASMANAGER", managerLocal);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

                    LELocalExamDetailActivity.this.startActivityForResult(intent, REQUEST_ANSWER_QUESTION);
                }
            }
        });

        // Scrolls to the top so the page opens at the title and not at a restored position.
        mScrollView.smoothScrollTo(0, 0);

        // Warns once at creation when the view model finds that the stored question count does not
        // match.
        if(getViewModel().questionsCountIsWrong()) {
            alertMessage(getString(R.string.incomplete_questions_info));
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Action_Take_Again");
        intentFilter.addAction(Action_Total_Rank);
    }


    /**
     * Starts level levelNo, numbered from 0. It returns silently when the number is at or past
     * levelsCount or when the view model has no such level. Both the start button and the "take
     * again" result of onActivityResult come through here.
     */
    protected void takeExam(int levelNo) {
        if(levelNo >= this.getViewModel().levelsCount()) {
            return;
        }

        MTOExamLevel examLevel = this.getViewModel().getExamLevel(levelNo);
        if(examLevel == null) {
            return;
        }

        boolean isTest = true;
        if(examLevel.answerMode() == 1) {
            isTest = false;
        }

        // Resume an unfinished answer for this level if one exists
        MTOLong handle = new MTOLong();
        // The manager fills the handle with an unfinished answer for this exam, level and test
        // flag when one exists. A value of 0 means there is none.
        Globals.examManager().localGetUnhandedInExamLevelAnswer(this.getViewModel().getExamId(), levelNo, isTest, handle);

        MTOExamAnswer examAnswer;
        // A non-zero handle wraps the stored answer so it can be continued, and only its batch,
        // full score and title are reset. Otherwise a fresh answer is created that will be saved
        // (needSave true), with isTest following the answer mode.
        if(handle.value != 0) {
            examAnswer = new MTOExamAnswer(handle.value);
            examAnswer.setIsPartQuestions(false);
            examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
            examAnswer.setFullScore(0);
            examAnswer.setTitle(this.getViewModel().getExamTitle());
        } else {
            examAnswer = new MTOExamAnswer();
            examAnswer.setExamId(this.getViewModel().getExamId());
            examAnswer.setIsTest(isTest);
            examAnswer.setIsView(false);
            examAnswer.setNeedSave(true);
            examAnswer.setIsPartQuestions(false);
            examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
            examAnswer.setFullScore(0);
            examAnswer.setTitle(this.getViewModel().getExamTitle());
        }

        // Level runs always shuffle choice options, unlike grid practice, which follows the
        // preference. The time limits and answer mode 1 settings match those in the answer-list
        // click handler.
        MTOLevelExamASInterface asInterface = new MTOLevelExamASInterface(Globals.examManager(), examAnswer, examLevel);
        asInterface.option().setParamRandomedChoiceOptions(true);
        asInterface.option().setAutoAddWrongs(true);
        asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

        final MTOAnswerSheetManager managerLocal = new MTOAnswerSheetManager(asInterface);
        managerLocal.option().setLimitedDuration(examLevel.levelDuration());
        if (managerLocal.option().limitedDuration() == 0) {
            managerLocal.option().setLimitedDuration(18000);
        }
        if (examLevel.answerMode() == 1) {
            managerLocal.option().setQuestionLimitedDuration(examLevel.questionDuration());
            if (managerLocal.option().questionLimitedDuration() == 0) {
                managerLocal.option().setQuestionLimitedDuration(3600);
            }
            managerLocal.option().setPracticeMode(1);
            managerLocal.option().setPracticeLimitedWrongs(examLevel.getRuleMaxWrongs() + 1);
        }
        managerLocal.option().setCanGiveHint(false);
        managerLocal.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(LELocalExamDetailActivity.this, MTOLEAnswerQuestionActivity.class);
        intent.putExtra("ARG_ASMANAGER", managerLocal);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

        // Started for a result, so a "take again" reply from the question screen comes back to
        // onActivityResult.
        LELocalExamDetailActivity.this.startActivityForResult(intent, REQUEST_ANSWER_QUESTION);

    }

    /**
     * Called by the view model after the bundle fetch started by the bundle row. The bundle is
     * marked as a weak reference, and only its instance handle is passed, together with the id and
     * editing flag.
     */
    @Override
    public void getBundleSuccess(MTOBundle mtoBundle) {
        Intent intent = new Intent();
        intent.setClass(this, BundleDetailActivity.class);
        intent.putExtra("ARG_BUNDLE_ID", this.getViewModel().getExamBundleId());
        intent.putExtra("ARG_BUNDLE_IS_EDITING", this.getViewModel().getExamBundleIsEditing());
        mtoBundle.setWeakReference(true);
        intent.putExtra("ARG_BUNDLE_HANDLE", mtoBundle.getInstanceHandle());

        startActivity(intent);
    }

    @Override
    public Class<LELocalExamDetailViewModel> getViewModelClass() {
        return LELocalExamDetailViewModel.class;
    }

    /**
     * Shows the bundle row and its separator with the bundle title and description. The logo is
     * loaded only when its URL is non-empty, so a bundle without a logo keeps the layout's default
     * image.
     */
    @Override
    public void showExamBundle() {
        mLayoutBundle.setVisibility(View.VISIBLE);
        mSeparatorBundle.setVisibility(View.VISIBLE);
        mTVBundleTitle.setText(this.getViewModel().getExamBundleTitle());
        mTVBundleDesc.setText(this.getViewModel().getExamBundleDesc());
        if(TextUtils.isEmpty(this.getViewModel().getExamBundleLogoUrl()) == false) {
            ImageLoader.getInstance().displayImage(this.getViewModel().getExamBundleLogoUrl(), mIVBundleLogo);
        }
    }

    /**
     * The "more" button is shown only if at least one action is allowed. Its click builds a fresh
     * PopMenu containing only the allowed items, in a fixed order, and writes the position of each
     * item into the index fields for the click listener to compare.
     */
    @Override
    public void showMoreMenu(boolean canEdit, boolean canShare,
                             boolean canAddFavorite, boolean canUndoFavorite, boolean canBuildPdf, boolean canBuildExcel) {
        if(canEdit || canShare ||
                canAddFavorite || canUndoFavorite || canBuildPdf || canBuildExcel) {
            getNavigationRightBar().setVisibility(View.VISIBLE);
            View mMoreBarArea = getNavigationRightBar();

            setNavigationRightBarButton(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LELocalExamDetailActivity.this.mPopMenu = new PopMenu(LELocalExamDetailActivity.this);

                    List<PopMenuItem> menuItems = new ArrayList<>();
                    int index = 0;

                    // Every index is reset to -1 on each open, because the allowed set may have
                    // changed. A menu position is never negative, so an action that was left out
                    // can never be matched.
                    indexEdit = -1;
                    indexShare = -1;
                    indexAddFavorite = -1;
                    indexUndoFavorite = -1;
                    indexBuildExcel = -1;
                    indexBuildPdf = -1;
                    if (canEdit) {
                        menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, LELocalExamDetailActivity.this.getString(R.string.edit_exam)));
                        // Edit is always the first item when it is present, so its index is 0.
                        indexEdit = 0;
                        index++;
                    }
                    if (canShare) {
                        menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_share, LELocalExamDetailActivity.this.getString(R.string.share_exam)));
                        indexShare = index;
                        index++;
                    }
                    if (canAddFavorite) {
                        menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_addfav, LELocalExamDetailActivity.this.getString(R.string.add_favorite)));
                        indexAddFavorite = index;
                        index++;
                    }
                    if (canUndoFavorite) {
                        menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_undofav, LELocalExamDetailActivity.this.getString(R.string.undo_favorite)));
                        indexUndoFavorite = index;
                        index++;
                    }
                    if (canBuildPdf) {
                        menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_buildpdf, LELocalExamDetailActivity.this.getString(R.string.export_pdf)));
                        indexBuildPdf = index;
                        index++;
                    }
                    if (canBuildExcel) {
                        menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_buildexcel, LELocalExamDetailActivity.this.getString(R.string.export_excel)));
                        indexBuildExcel = index;
                        index++;
                    }

                    // The menu height grows with the item count: 20 dp plus 44 dp per item. For
                    // example, share and export PDF give 20 + 2 * 44 = 108 dp.
                    int width = Globals.dpToPx(180);
                    int height = Globals.dpToPx(20 + index * 44);

                    LELocalExamDetailActivity.this.mPopMenu.setHeight(height)
                            .setWidth(width)
                            .showIcon(true)
                            .dimBackground(true)
                            .needAnimationStyle(true)
                            .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                            .addMenuList(menuItems)
                            .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int position) {

                                    // Positions are matched against the indexes filled above. Edit
                                    // is still refused in test-protected mode, even though the
                                    // item is shown.
                                    if (position == indexEdit) {
                                        if(MTOPrefs.getTestProtected()) {
                                            alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                                            return;
                                        }

                                        Intent intent = new Intent();
                                        intent.setClass(LELocalExamDetailActivity.this, UpdateExamActivity.class);
                                        intent.putExtra("ARG_EXAM_ID", LELocalExamDetailActivity.this.getViewModel().getExamId());
                                        startActivity(intent);
                                    } else if (position == indexAddFavorite) {
                                        LELocalExamDetailActivity.this.getViewModel().addFavorite();
                                    } else if (position == indexUndoFavorite) {
                                        LELocalExamDetailActivity.this.getViewModel().addFavorite();
                                    } else if (position == indexBuildExcel) {
                                        LELocalExamDetailActivity.this.getViewModel().exportExam();
                                    } else if (position == indexBuildPdf) {
                                        Intent intent = new Intent();
                                        intent.setClass(LELocalExamDetailActivity.this, LEBuildPDFActivity.class);
                                        // The PDF screen receives the exam id and the number of
                                        // available levels, so it can tell which levels may be
                                        // exported.
                                        intent.putExtra("ARG_EXAM_ID", LELocalExamDetailActivity.this.getViewModel().getExamId());
                                        intent.putExtra("ARG_AVAILABLE_LEVELS_COUNT", LELocalExamDetailActivity.this.getViewModel().getAvailableLevelsCount());
                                        startActivity(intent);
                                    } else if (position == indexShare) {
                                        LELocalExamDetailActivity.this.shareExam();
                                    }
                                }
                            }).showAsDropDown(mMoreBarArea, 0 - width + Globals.dpToPx(45), 0);
                }
            });
        } else {
            getNavigationRightBar().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The menu and the action positions it was built with. The click listener reads the positions
     * when a menu item is tapped.
     */
    private PopMenu mPopMenu;
    private int indexEdit;
    private int indexShare;
    private int indexAddFavorite;
    private int indexUndoFavorite;
    private int indexBuildExcel;
    private int indexBuildPdf;

    /**
     * Offers three choices. The positive button plays a reward ad, the negative button opens the
     * VIP purchase screen, and the neutral button only closes the dialog. The outcome of the ad
     * arrives through the RewardAdListener methods of this class.
     */
    public void askNoRewardPrevilidge() {
        String message = getString(R.string.messsage_reward_ads);

        DialogInterface.OnClickListener button1Listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener button2Listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LELocalExamDetailActivity.this.purchaseVIP();
            }
        };

        DialogInterface.OnClickListener button3Listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LELocalExamDetailActivity.this.toastMessage(getString(R.string.loading_reward_ads));
                // The activity is passed as the reward listener, so onADRewardSuccess or
                // onADRewardFailed is called back here.
                Globals.adPresentHelper.PresentRewardAd(LELocalExamDetailActivity.this, 5, LELocalExamDetailActivity.this);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, this.getAttrResourceId(R.attr.DialogTheme))).create();
        dialog.setMessage(message);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_play_video), button3Listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_purchase_vip), button2Listener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), button1Listener);

        dialog.show();
    }

    /**
     * Started for a result with REQUEST_PAY.
     */
    public void purchaseVIP() {
        Intent intent = new Intent();
        intent.setClass(LELocalExamDetailActivity.this, PayVIPUserActivity.class);
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    public void expandActions(boolean isExpanded) {
    }

    /**
     * Refuses to share without access, then shows a dialog with the targets of the build. CN and
     * EECN builds offer in-app sending, WX chat, WX moments and the WX mini program. Other builds
     * offer in-app sending, Facebook and copying the link.
     */
    public void shareExam() {
        if(getViewModel().allowAccess() == false) {
            alertMessage(getString(R.string.cannot_access_the_exam));
            return;
        }

        if(Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            View theView = getLayoutInflater().inflate(R.layout.share_dialog, (ViewGroup) findViewById(R.id.dialog));

            ImageView mtbIcon = theView.findViewById(R.id.img_mtb);
            ImageView weixinIcon = theView.findViewById(R.id.img_weixin);
            ImageView pengyouquanIcon = theView.findViewById(R.id.img_pengyouquan);
            ImageView imgMiniApp = theView.findViewById(R.id.img_miniapp);

            TextView mtbText = theView.findViewById(R.id.textview_mtb);
            TextView weixinText = theView.findViewById(R.id.textview_weixin);
            TextView pengyouquanText = theView.findViewById(R.id.textview_pengyouquan);
            TextView tvMiniApp = theView.findViewById(R.id.textview_miniapp);

            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, this.getAttrResourceId(R.attr.DialogTheme))).create();
            Window window = alertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialog_style);

            // In-app sending hands the server-side exam object from the view model to
            // SendExamActivity.
            mtbIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, SendExamActivity.class);
                    intent.putExtra("ARG_SERVER_EXAM", LELocalExamDetailActivity.this.getViewModel().serverExam());
                    startActivity(intent);
                }
            });

            weixinIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareForWechat();
                }
            });

            pengyouquanIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareForMoments();
                }
            });

            imgMiniApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareForMiniApp();
                }
            });

            alertDialog.setView(theView);
            alertDialog.show();
        }
        else {
            View shareView = getLayoutInflater().inflate(R.layout.share_global_dialog, (ViewGroup) findViewById(R.id.dialog));

            ImageView mtbIcon = shareView.findViewById(R.id.img_mtb);
            ImageView facebookIcon = shareView.findViewById(R.id.img_facebook);
            ImageView copyIcon = shareView.findViewById(R.id.img_copy);

            TextView mtbText = shareView.findViewById(R.id.textview_mtb);
            TextView facebookText = shareView.findViewById(R.id.textview_facebook);
            TextView copyText = shareView.findViewById(R.id.textview_copy);


            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, this.getAttrResourceId(R.attr.DialogTheme))).create();
            Window window = alertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialog_style);

            mtbIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, SendExamActivity.class);
                    intent.putExtra("ARG_SERVER_EXAM", LELocalExamDetailActivity.this.getViewModel().serverExam());
                    startActivity(intent);
                }
            });

            facebookIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareForFacebook();
                }
            });

            copyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareCopyUrl();
                }
            });

            alertDialog.setView(shareView);
            alertDialog.show();
        }
    }


    /**
     * Sends a web page card to a WX chat (session scene). The link is the share base plus the
     * server id, the title is the server exam's title, the description comes from mExamDesc, and
     * the thumbnail is decoded from a bundled image.
     */
    public void shareForWechat() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl() + getViewModel().getServerId();

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam().title;

        msg.description = mExamDesc;

        Bitmap thumbBmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.wx_share_icon);
        // Passing true recycles the decoded thumbnail once it has been compressed, because only
        // the bytes are kept in the message.
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Same card as shareForWechat, but posted to the timeline scene instead of a chat.
     */
    public void shareForMoments() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl() + getViewModel().getServerId();

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam().title;

        msg.description = mExamDesc;

        Bitmap thumbBmp = BitmapFactory.decodeResource(this.getResources(), R.mipmap.wx_share_icon);
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Shares as a mini program card. The page path carries the same server id as the fallback web
     * link.
     */
    public void shareForMiniApp() {
        WXMiniProgramObject miniobj = new WXMiniProgramObject();
        miniobj.webpageUrl = shareUrl() + getViewModel().getServerId();
        miniobj.miniprogramType = 0;
        miniobj.userName = "YOUR_MINIPROGRAM_ID";
        miniobj.path = "/pages/pages/index?examId=" + getViewModel().getServerId();

        WXMediaMessage msg = new WXMediaMessage(miniobj);
        msg.title = getViewModel().serverExam().title;

        msg.description = mExamDesc;

        // The thumbnail is rendered from mExamThumbView, whose fields showExam fills. The card
        // shows those values only after showExam has run.
        msg.thumbData = bmpToByteArray(mExamThumbView.convertViewToBitmap(), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Does nothing when no Facebook share helper is set. The link adds the current language as a
     * "lang" parameter.
     */
    public void shareForFacebook() {
        if(Globals.facebookShareHelper == null) {
            return;
        }

        String url = shareUrl() + getViewModel().getServerId() + "&lang=" + MTOError.getCurrentLanguage();
        Globals.facebookShareHelper.shareUrl(this, url);
    }

    /**
     * Copies the same language-tagged link that Facebook sharing uses to the clipboard, labelled
     * "url", and confirms with a toast.
     */
    public void shareCopyUrl() {
        String url = shareUrl() + getViewModel().getServerId() + "&lang=" + MTOError.getCurrentLanguage();
        ClipboardManager cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("url", url));
        toastMessage(getString(R.string.success));
    }

    /**
     * Makes a transaction id from the type and the current time in milliseconds, such as "webpage"
     * followed by the millisecond count. With a null type, only the time is used.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes the bitmap as PNG, so the quality value of 100 has no effect. When needRecycle is
     * true, the bitmap is recycled after compressing and must not be used again. The bytes are
     * read out before the stream is closed, and a failure while closing is only printed.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Fills the header, info and description views and the thumbnail fields from the exam. It also
     * updates the level progress and then the total rank. A null exam leaves every view as it was.
     */
    @Override
    public void showExam(MTOExam mtoExam, String authorName, int status) {
        if(mtoExam == null) return;

        mTVTitle.setText(mtoExam.title());
        mTVAuthor.setText(authorName);
        mTVVersion.setText(mtoExam.version());

        // The modified date uses the device's default date format. The same formatted text is
        // copied to the thumbnail view.
        DateFormat sdf = DateFormat.getDateInstance();
        mTVModified.setText(sdf.format(mtoExam.modified()));

        // Locale.US keeps the digits in the question count and storage strings Western, whatever
        // the device language.
        mTVQuestionsCount.setText(String.format(Locale.US, getString(R.string.info_number_of_questions), mtoExam.questionsCount()));
        mTVStorage.setText(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(mtoExam.storage())));

        mTVDesc.setText(mtoExam.desc());

        mExamDesc = mtoExam.desc();
        mExamThumbView.authorName = mtoExam.authorName("");
        mExamThumbView.title = mtoExam.title();
        mExamThumbView.version = mtoExam.version();
        mExamThumbView.modified = sdf.format(mtoExam.modified());
        mExamThumbView.questionsCount = mtoExam.questionsCount();
        mExamThumbView.desc = mtoExam.desc();
        mExamThumbView.invalidate();

        mTVKeywords.setText(mtoExam.keywords());
        mTVUpdates.setText(mtoExam.lastUpdates());

        // The publish status is shown only for exams that exist on the server. Purely local exams
        // show an empty status and have no rating row.
        if(mtoExam.isLocal() == false) {
            mTVPrivate.setText(MTODataConverter.localizedExamStatus(getViewModel().examStatus(), mtoExam.isPrivate()));
        } else {
            mTVPrivate.setText("");
        }

        if(mtoExam.isLocal()) {
            mLayoutRating.setVisibility(View.GONE);
        } else {
            mLayoutRating.setVisibility(View.VISIBLE);
        }

        // Shows the next level out of the total. For example, maxLevelNo() 3 and levelsCount() 10
        // show "4" and "/10", and the arc progress is 4 / 10 = 0.4.
        mTVLevelNo.setText(String.format(Locale.US, "%d", getViewModel().maxLevelNo() + 1));
        mTVLevelsCount.setText(String.format(Locale.US, "/%d", getViewModel().levelsCount()));

        float percent = (float) (getViewModel().maxLevelNo() + 1) / getViewModel().levelsCount();
        mArcProgressView.setProgress(percent).invalidate();

        // When the next level number equals the level count, every level is passed. The "all
        // passed" text then replaces the start button. For example, with 10 levels and
        // maxLevelNo() 9, 10 == 10.
        if(getViewModel().maxLevelNo() + 1 == getViewModel().levelsCount()) {
            mTVPassAllLevels.setVisibility(View.VISIBLE);
            mButtonStart.setVisibility(View.GONE);
        } else {
            mTVPassAllLevels.setVisibility(View.GONE);
            mButtonStart.setVisibility(View.VISIBLE);
        }

        refreshTotalRank();
    }

    /**
     * Replaces the rows by clearing and refilling the same list that was given to mAdapter2, and
     * then tells the adapter to redraw.
     */
    @Override
    public void showExamAnswers(ArrayList<HashMap<String, Object>> itemList) {
        mItems.clear();
        mItems.addAll(itemList);

        mAdapter2.notifyDataSetChanged();
    }

    /**
     * Swaps the arrow to collapse or expand and shows or hides the info block. The desc, keywords
     * and updates methods below follow the same pattern.
     */
    @Override
    public void expandInfo(boolean isExpanded) {
        if(isExpanded) {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutInfo.setVisibility(View.VISIBLE);
        } else {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void expandDesc(boolean isExpanded) {
        if(isExpanded) {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutDesc.setVisibility(View.VISIBLE);
        } else {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the whole keywords header when the exam has none, so the label and its expand arrow
     * cannot be tapped.
     */
    @Override
    public void showKeywords(boolean hasKeywords) {

        int vis;
        if(hasKeywords) {
            vis = View.VISIBLE;
        } else {
            vis = View.GONE;
        }

        mLayoutKeywordsHeader.setVisibility(vis);
    }

    @Override
    public void expandKeywords(boolean isExpanded) {
        if(isExpanded) {
            mTVExpandKeyowrds.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mTVKeywords.setVisibility(View.VISIBLE);
        } else {
            mTVExpandKeyowrds.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mTVKeywords.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the updates header when there are no last-update notes.
     */
    @Override
    public void showLastUpdates(boolean hasLastUpdates) {
        int vis;
        if(hasLastUpdates) {
            vis = View.VISIBLE;
        } else {
            vis = View.GONE;
        }

        mLayoutUpdatesHeader.setVisibility(vis);
    }

    @Override
    public void expandLastUpdates(boolean isExpanded) {
        if(isExpanded) {
            mTVExpandUpdates.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mTVUpdates.setVisibility(View.VISIBLE);
        } else {
            mTVExpandUpdates.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mTVUpdates.setVisibility(View.GONE);
        }
    }

    /**
     * Expanding shows the answer list and the edit icon. In both states Done and Clear start
     * hidden, so the list never opens with the edit buttons showing.
     */
    @Override
    public void expandAnswers(boolean isExpanded) {
        if(isExpanded) {
            mTVExpandAnswers.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutAnswers.setVisibility(View.VISIBLE);
            mIVEditAnswers.setVisibility(View.VISIBLE);

            mButtonEditAnswersDone.setVisibility(View.GONE);
            mButtonEditAnswersClear.setVisibility(View.GONE);

        } else {
            mTVExpandAnswers.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutAnswers.setVisibility(View.GONE);
            mIVEditAnswers.setVisibility(View.GONE);

            mButtonEditAnswersDone.setVisibility(View.GONE);
            mButtonEditAnswersClear.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the counts row and formats both numbers with MTODataConverter.localizedCount.
     */
    @Override
    public void showCount(int favoritedCount, int downloadedCount) {
        mLayoutCount.setVisibility(View.VISIBLE);
        mTVDownloadCount.setText(MTODataConverter.localizedCount(downloadedCount));
        mTVFavoriteCount.setText(MTODataConverter.localizedCount(favoritedCount));
    }

    /**
     * The label shows the average to two decimals and the number of ratings, for example 4.5 and
     * 12 give "4.50 / 12". With zero ratings, the "no reviews" text replaces it.
     */
    @Override
    public void showAverageRating(float rating, int ratingCount) {
        mRBRating.setRating(rating);

        String label = String.format(Locale.US, "%.2f / %d", rating, ratingCount);
        if(ratingCount == 0) {
            label = getString(R.string.no_reviews);
        }
        mLabelRating.setText(label);
    }

    /**
     * The link to the latest version is active only when the view model knows a latest server id
     * and it differs from this exam's server id. An empty latest id, or an equal one, clears and
     * disables the link.
     */
    @Override
    public void showLatestVersion(MTOExam mtoExam) {
        if(TextUtils.isEmpty(this.getViewModel().latestServerId())) {
            mTVLatestVersion.setText("");
            mTVLatestVersion.setEnabled(false);
            return;
        }
        int compareResult = mtoExam.serverId().compareTo(this.getViewModel().latestServerId());
        if(compareResult == 0) {
            mTVLatestVersion.setText("");
            mTVLatestVersion.setEnabled(false);
        } else {
            mTVLatestVersion.setText(getString(R.string.latest_version_arrow));
            mTVLatestVersion.setEnabled(true);
            mTVLatestVersion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(LELocalExamDetailActivity.this, ServerExamDetailActivity.class);
                    intent.putExtra("ARG_SERVER_ID", getViewModel().latestServerId());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void showStatistic(String statisticInfo) {
        mTVStatistics.setText(statisticInfo);
    }

    @Override
    public void reloadDataFinished() {
        this.showAds();
    }

    @Override
    public void uploadQuestionLogsFinished() {
        this.showAds();
    }

    /**
     * Reloads at most once per two seconds of resumes. For example, a resume 1500 ms after the
     * last reload is skipped, and one at 2000 ms or later reloads and records the new time.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reload at most once every two seconds
        Date now = new Date();
        if(lastResumeDate == null || (now.getTime() - lastResumeDate.getTime()) >= 2000) {
            lastResumeDate = now;
            this.getViewModel().reloadData();
        }
    }

    void showAds() {
    }

    /**
     * For both request codes, only RESULT_OK with an "Action_Take_Again" extra does anything. In
     * that case the level from "level_no", or 0 when it is absent, is started again through
     * takeExam.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_ANSWER_QUESTION) {
            if(resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if(extras.containsKey("Action_Take_Again")) {
                    int levelNo = extras.getInt("level_no", 0);
                    this.takeExam(levelNo);
                }
            }
        } else if(requestCode == REQUEST_ANSWER_REPORT) {
            if(resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if(extras.containsKey("Action_Take_Again")) {
                    int levelNo = extras.getInt("level_no", 0);
                    this.takeExam(levelNo);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onADRewardClose() {

    }

    @Override
    public void onADRewardLoaded() {

    }

    /**
     * A watched reward ad is recorded by having the view model save the reward time.
     */
    @Override
    public void onADRewardSuccess() {
        this.getViewModel().saveRewardTime();
    }

    /**
     * Tells the user that the reward ad could not be loaded.
     */
    @Override
    public void onADRewardFailed() {
        alertMessage(getString(R.string.message_load_reward_ads_fail));
    }

    /**
     * Adapter callback from a delete in edit mode. The view model removes the level answer, and
     * the list is redrawn.
     */
    @Override
    public void deleteLEAnswer(String lanswerId) {
        this.getViewModel().deleteLevelExamAnswer(lanswerId);
        mAdapter2.notifyDataSetChanged();
    }

    /**
     * Shares the exported file through a FileProvider URI whose authority is the package name
     * followed by ".provider". Read permission is granted to the receiving app. A path ending in
     * ".xls" is sent with the xls MIME type, and any other path with the zip type. Nothing is
     * started when no app can handle the intent.
     */
    @Override
    public void exportExamSuccess(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);

        Uri fileProviderUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, fileProviderUri);

        if(path.endsWith(".xls")) {
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"));
        } else {
            intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Local exams hide the rank but keep its space (INVISIBLE). For other exams, rank 0 shows
     * "---", ranks 1 to 500 show the number, and anything higher shows "500" followed by the
     * rank_away suffix, for example 732 shows "500" plus the suffix.
     */
    public void refreshTotalRank() {
        if(this.getViewModel().getExamIsLocal()) {
            mLayoutTotalRank.setVisibility(View.INVISIBLE);
        } else {
            mLayoutTotalRank.setVisibility(View.VISIBLE);
            mTVTotalRankSuffix.setVisibility(View.GONE);
            int rank = this.getViewModel().totalRank();
            if(rank == 0) {
                mTVTotalRank.setText("---");
            } else if(rank <= 500) {
                mTVTotalRank.setText(String.format(Locale.US, "%d", rank));
            } else {
                mTVTotalRankSuffix.setVisibility(View.VISIBLE);
                mTVTotalRankSuffix.setText(getString(R.string.rank_away));
                mTVTotalRank.setText("500");
            }
        }
    }

}
