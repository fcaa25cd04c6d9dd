/*
 * Shows the detail screen for an exam stored on the device and launches every way of working
 * through it: a timed full test, sequential, random and custom practice, preview, and practice
 * limited to wrong, favorited, noted or mastered questions. The activity is the view for
 * LocalExamDetailViewModel. onResume asks the model to reload, the model calls back into the show
 * and expand methods to fill the screen, and reloadDataFinished then triggers ads or an in-app
 * review. Each practice or test entry builds or reuses an MTOExamAnswer record, wraps it in an
 * MTOSingleExamASInterface and an MTOAnswerSheetManager configured from MTOPrefs, and hands the
 * manager to the answer or report activity inside an Intent.
 */
package com.quasavo.mtestm.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.adapter.AnswerAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.listenerinterface.ExpressAdListener;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.util.AbstractInAppReviewHelper;
import com.quasavo.mtestm.view.ExamThumbView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.ILocalExamDetailView;
import com.quasavo.mtestm.viewmodel.AddComplainViewModel;
import com.quasavo.mtestm.viewmodel.LocalExamDetailViewModel;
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

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ILocalExamDetailView so the view model can push data and state changes into the
 * screen. It implements AnswerAdapter.MyContactsCallBack so rows of the answer history list can
 * request deletion through deleteExamAnswer. It implements RewardAdListener to receive the outcome
 * of the rewarded video started in askNoRewardPrevilidge.
 */
public class LocalExamDetailActivity extends BaseActivity<ILocalExamDetailView, LocalExamDetailViewModel>
        implements ILocalExamDetailView, AnswerAdapter.MyContactsCallBack, RewardAdListener {

    static final String TAG = "LocalExamDetailActivity";
    static final String URL_SHARE = "https://globalquiz.example/share_exam?exam_id=";
    static final String URL_SHARE_CN = "https://cnquiz.example/share_exam?exam_id=";
    static final String URL_SHARE_EECN = "https://cnquiz.example/company_share_exam?exam_id=";
    /**
     * Picks the base link that every share method extends with the exam's server id. When
     * Globals.isMTestMCN() holds, the company link is used only if the account has a non-empty
     * current company id, otherwise URL_SHARE_CN. When isMTestMEECN() holds, the company link is
     * always used. Every other case falls back to URL_SHARE. The check order matters: isMTestMCN
     * is tested first, so the company-id test never runs when only isMTestMEECN holds.
     */
    private String shareUrl() {
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                return URL_SHARE_EECN;
            } else {
                return URL_SHARE_CN;
            }
        } else if (Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        } else {
            return URL_SHARE;
        }
    }

    /**
     * Created in onCreate only when isMTestMCN or isMTestMEECN holds and null otherwise. The three
     * WeChat share methods dereference it without a check; shareExam only wires them up under that
     * same condition.
     */
    private IWXAPI api;

    /**
     * Obtained only when Globals.analyticsHelper exists at creation time. Every logging call below
     * checks the helper for null first, so this value is passed on only when the helper is
     * present.
     */
    private Object analysticsInstance;

    private LayoutInflater mInflater;

    public void adjustGridViewColumns() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int itemWidth = Globals.dpToPx(70);
        int itemPadding = Globals.dpToPx(0);
        int columns = screenWidth / itemWidth;
        if (columns > 7) {
            columns = 7;
        }
        int padding = screenWidth - itemWidth * columns;
        columns += 1;
        padding /= columns;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustGridViewColumns();
    }
    /**
     * Builds a one-line summary of the two ids the view model holds. For example, exam id 42 and
     * server id "abc" give "examId:42, serverId: abc". A null server id appears as the text "null"
     * through string concatenation.
     */
    public String getStatusString() {
        return "examId:" + getViewModel().getExamId() + ", serverId: " + getViewModel().getServerId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated and bound before any findViewById call below; every listener
        // registered afterwards relies on those view fields being set.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_exam_detail);
        ButterKnife.bind(this);
        // Only these variants get a WeChat API instance. shareExam checks the same two flags
        // before offering the WeChat, Moments and mini-program buttons.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        }
        if (Globals.analyticsHelper != null) {
            analysticsInstance = Globals.analyticsHelper.getInstance(this);
        }

        // Cleared so that the first onResume after creation always passes the two-second check
        // there and triggers a reload.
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
        mTVMaximumScores = findViewById(R.id.value_maximum_scores);
        mTVDuration = findViewById(R.id.value_duration);
        mTVStorage = findViewById(R.id.value_storage);
        mTVIPRegion = findViewById(R.id.value_ip_region);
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
        mTVTouchAreaExpandAnswers = findViewById(R.id.toucharea_expand_answers);
        mTVExpandAnswers = findViewById(R.id.value_expand_answers);
        mIVEditAnswers = findViewById(R.id.imageview_edit_answers);
        mButtonEditAnswersDone = findViewById(R.id.button_edit_answers_done);
        mButtonEditAnswersClear = findViewById(R.id.button_edit_answers_clear);
        mLayoutAnswers = findViewById(R.id.layout_exam_answers);
        mListViewAnswers = findViewById(R.id.list_view_answers);
        mLayoutAnswersHeader = findViewById(R.id.layout_exam_answers_header);

        mSeparatorBundle = findViewById(R.id.separator_bundle);
        mLayoutBundle = findViewById(R.id.layout_bundle);
        mTVBundleTitle = findViewById(R.id.tv_bundle_title);
        mTVBundleDesc = findViewById(R.id.tv_bundle_desc);
        mIVBundleLogo = findViewById(R.id.iv_bundle_logo);

        mLayoutWrongsCount = findViewById(R.id.layout_wrongs_count);
        mTVWrongsCount = findViewById(R.id.tv_wrongs_count);
        mLayoutFavoritesCount = findViewById(R.id.layout_favorites_count);
        mTVFavoritesCount = findViewById(R.id.tv_favorites_count);

        mLayoutNotesCount = findViewById(R.id.layout_notes_count);
        mTVNotesCount = findViewById(R.id.tv_notes_count);
        mLayoutMasteredCount = findViewById(R.id.layout_mastered_count);
        mTVMasteredCount = findViewById(R.id.tv_mastered_count);

        mLayoutSeqPractice = findViewById(R.id.layout_exam_practice_seq);
        mLayoutRandomPractice = findViewById(R.id.layout_exam_practice_random);
        mLayoutCustomPractice = findViewById(R.id.layout_exam_custom_practice);
        mLayoutSeqPreview = findViewById(R.id.layout_exam_preview_seq);

        // Only asks the view model to load the bundle, passing the bundle id and its editing flag.
        // Navigation to the bundle screen happens later in getBundleSuccess, once the model has
        // the MTOBundle.
        mLayoutBundle.setOnClickListener((View v) -> {
            getViewModel().getBundle(getViewModel().getExamBundleId(), getViewModel().getExamBundleIsEditing());
        });


        mTVStatistics = findViewById(R.id.value_statistics);
        mExamThumbView = findViewById(R.id.exam_thumb_view);
        adjustGridViewColumns();

        // Opens a practice limited to the questions marked wrong. The guard order is: an exam with
        // no questions, then test-protected mode, then an empty wrong list; each case shows its
        // own message and stops. Unlike sequential practice, this tile does not require
        // allowAccess. When access is denied, it builds a view-only record instead.
        mLayoutWrongsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }

                // Question numbers of the wrongly answered questions. The array is passed as the
                // third argument of MTOSingleExamASInterface, which limits the sheet to these
                // questions; a null or empty array never gets that far.
                int wrongNoes[] = getViewModel().getWrongNoes();
                if (wrongNoes == null || wrongNoes.length == 0) {
                    alertMessage(getString(R.string.no_questions_wrong_in_exam));
                    return;
                }
                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "practice_wrongs");
                MTOExamAnswer da;
                // With access, an existing record for this exam and the Wrong batch type is looked
                // up through localExamIsHandedIn and reused. Only when none comes back is a new
                // savable record created. Its full score is 0.0 because it covers part of the
                // exam.
                if (getViewModel().allowAccess()) {
                    da = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(),
                            false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Wrong);
                    if (da == null) {
                        da = new MTOExamAnswer();
                        da.setExamId(getViewModel().getExamId());
                        da.setIsTest(false);
                        da.setIsView(false);
                        da.setIsPartQuestions(true);
                        da.setNeedSave(true);
                        da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Wrong);
                        da.setFullScore(0.0);
                        da.setTitle(getViewModel().getExam().titleAndVersion());
                    }
                } else {
                    // Without access, a fresh record is always built with isView true and needSave
                    // false. The batch can then be looked at but nothing is written back, and no
                    // earlier record is reused.
                    da = new MTOExamAnswer();
                    da.setExamId(getViewModel().getExamId());
                    da.setIsTest(false);
                    da.setIsView(true);
                    da.setIsPartQuestions(true);
                    da.setNeedSave(false);
                    da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Wrong);
                    da.setFullScore(0.0);
                    da.setTitle(getViewModel().getExam().titleAndVersion());
                }
                // Every sheet this screen opens uses the same three interface options: choice
                // randomization from the practice preference, automatic adding of wrong answers,
                // and the continuous-correct count from MTOPrefs narrowed to a short.
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, wrongNoes);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                // Batch practice never offers hints. The correct answer is hidden only when the
                // record is a practice and the practice preference equals "m", ignoring case; any
                // other value leaves answers shown.
                aem.option().setCanGiveHint(false);
                if (da.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                // The manager is flagged with setWeakReference(true) and then travels as the
                // ARG_ASMANAGER extra. The companion extra ARG_ASMANAGER_IS_WEAK_REFERENCE is put
                // as false. Every launch in this class uses this same pair.
                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });
        // Favorited-question practice. It mirrors the wrongs tile step for step, differing only in
        // the question list from getFavoritedNoes, the Favorite batch type, the empty-list message
        // and the analytics label.
        mLayoutFavoritesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }
                int qn[] = getViewModel().getFavoritedNoes();
                if (qn == null || qn.length == 0) {
                    alertMessage(getString(R.string.no_questions_favorited_in_exam));
                    return;
                }
                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "practice_favorites");
                MTOExamAnswer da;
                if (getViewModel().allowAccess()) {
                    // Same reuse-or-create rule as the wrongs tile, keyed on the Favorite batch
                    // type, so favorites progress is kept apart from the other batches.
                    da = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(),
                            false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Favorite);
                    if (da == null) {
                        da = new MTOExamAnswer();
                        da.setExamId(getViewModel().getExamId());
                        da.setIsTest(false);
                        da.setIsView(false);
                        da.setIsPartQuestions(true);
                        da.setNeedSave(true);
                        da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Favorite);
                        da.setFullScore(0.0);
                        da.setTitle(getViewModel().getExam().titleAndVersion());
                    }
                } else {
                    da = new MTOExamAnswer();
                    da.setExamId(getViewModel().getExamId());
                    da.setIsTest(false);
                    da.setIsView(true);
                    da.setIsPartQuestions(true);
                    da.setNeedSave(false);
                    da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Favorite);
                    da.setFullScore(0.0);
                    da.setTitle(getViewModel().getExam().titleAndVersion());
                }
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, qn);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                aem.option().setCanGiveHint(false);
                if (da.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });
        // Noted-question session. It uses the same setup as the other batch tiles, with
        // getNotedNoes, the Note batch type and the "view_notes" analytics label; the record is
        // still a non-view practice when access is allowed.
        mLayoutNotesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }
                int qn[] = getViewModel().getNotedNoes();
                if (qn == null || qn.length == 0) {
                    alertMessage(getString(R.string.no_questions_noted_in_exam));
                    return;
                }
                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "view_notes");
                MTOExamAnswer da;
                if (getViewModel().allowAccess()) {
                    da = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(),
                            false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Note);
                    if (da == null) {
                        da = new MTOExamAnswer();
                        da.setExamId(getViewModel().getExamId());
                        da.setIsTest(false);
                        da.setIsView(false);
                        da.setIsPartQuestions(true);
                        da.setNeedSave(true);
                        da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Note);
                        da.setFullScore(0.0);
                        da.setTitle(getViewModel().getExam().titleAndVersion());
                    }
                } else {
                    da = new MTOExamAnswer();
                    da.setExamId(getViewModel().getExamId());
                    da.setIsTest(false);
                    da.setIsView(true);
                    da.setIsPartQuestions(true);
                    da.setNeedSave(false);
                    da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Note);
                    da.setFullScore(0.0);
                    da.setTitle(getViewModel().getExam().titleAndVersion());
                }
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, qn);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                aem.option().setCanGiveHint(false);
                if (da.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });
        // Mastered-question practice. It follows the same pattern with getMasteredNoes and the
        // Mastered batch type.
        mLayoutMasteredCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }
                int qn[] = getViewModel().getMasteredNoes();
                if (qn == null || qn.length == 0) {
                    alertMessage(getString(R.string.no_mastered_questions_in_exam));
                    return;
                }
                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "practice_masters");
                MTOExamAnswer da;
                if (getViewModel().allowAccess()) {
                    da = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(),
                            false, false, true, MTOExamAnswer.MTExamAnswerBatchType_Mastered);
                    if (da == null) {
                        da = new MTOExamAnswer();
                        da.setExamId(getViewModel().getExamId());
                        da.setIsTest(false);
                        da.setIsView(false);
                        da.setIsPartQuestions(true);
                        da.setNeedSave(true);
                        da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Mastered);
                        da.setFullScore(0.0);
                        da.setTitle(getViewModel().getExam().titleAndVersion());
                    }
                } else {
                    da = new MTOExamAnswer();
                    da.setExamId(getViewModel().getExamId());
                    da.setIsTest(false);
                    da.setIsView(true);
                    da.setIsPartQuestions(true);
                    da.setNeedSave(false);
                    da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_Mastered);
                    da.setFullScore(0.0);
                    da.setTitle(getViewModel().getExam().titleAndVersion());
                }
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, qn);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                aem.option().setCanGiveHint(false);
                if (da.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });


        // Sequential practice over the whole exam. Unlike the batch tiles, it requires allowAccess
        // and stops with a message otherwise. The access check comes before the test-protected
        // check, so a denied exam reports access first.
        mLayoutSeqPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (!getViewModel().allowAccess()) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }
                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "practice_all");
                // The two-argument lookup with false searches for an existing practice record; the
                // start-test button calls the same method with true. A new record covers the whole
                // exam, so its full score is the exam's maximum score rather than 0.0.
                MTOExamAnswer da = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(), false);
                if (da == null) {
                    da = new MTOExamAnswer();
                    da.setExamId(getViewModel().getExamId());
                    da.setIsTest(false);
                    da.setIsView(false);
                    da.setNeedSave(true);
                    da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                    da.setFullScore(getViewModel().getExam().maximumScore());
                    da.setTitle(getViewModel().getExam().titleAndVersion());
                }
                // A null question list means the sheet uses every question of the exam, unlike the
                // batch tiles that pass an explicit number array.
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, null);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                // Hints are allowed here, and only here among the new-session entries. The list
                // click handler applies the same rule: hints only for full practice.
                aem.option().setCanGiveHint(true);
                if (da.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);

            }
        });
        // Random practice draws its questions from getRandomPracticeNoes. An empty result is
        // reported as "all mastered", so the model leaves mastered questions out of the draw.
        mLayoutRandomPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (!getViewModel().allowAccess()) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }
                int qn[] = getViewModel().getRandomPracticeNoes();
                if (qn == null || qn.length == 0) {
                    alertMessage(getString(R.string.all_mastered_no_questions_practice));
                    return;
                }
                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "practice_random");
                // Earlier batch practice answers are deleted first. A new record is then always
                // built, never looked up, with needSave false and part-questions true. Each random
                // run therefore stands alone.
                Globals.examManager().localDeleteBatchPracticeExamAnswers();
                MTOExamAnswer da = new MTOExamAnswer();
                da.setExamId(getViewModel().getExamId());
                da.setIsTest(false);
                da.setIsView(false);
                da.setNeedSave(false);
                da.setIsPartQuestions(true);
                da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                da.setFullScore(0.0);
                da.setTitle(getViewModel().getExam().titleAndVersion());
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, qn);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                aem.option().setCanGiveHint(false);
                if (da.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });
        // Custom practice performs the same three checks as the other whole-exam entries, then
        // hands off to doCustomPractice. Question choice happens in the next screen.
        mLayoutCustomPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (!getViewModel().allowAccess()) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }

                doCustomPractice();
            }
        });

        // Preview of all questions. It needs access and is blocked in test-protected mode like
        // practice.
        mLayoutSeqPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (!getViewModel().allowAccess()) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                    return;
                }

                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "view_all");
                // The lookup uses the five-argument form with batch type 0, and a new record has
                // isView true, needSave true and the full maximum score. No hint option is set
                // here. Answer visibility follows the separate preview preference instead of the
                // practice one.
                MTOExamAnswer da = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(),
                        true, false, false, 0);
                if (da == null) {
                    da = new MTOExamAnswer();
                    da.setExamId(getViewModel().getExamId());
                    da.setIsTest(false);
                    da.setIsView(true);
                    da.setIsPartQuestions(false);
                    da.setNeedSave(true);
                    da.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                    da.setFullScore(getViewModel().getExam().maximumScore());
                    da.setTitle(getViewModel().getExam().titleAndVersion());
                }
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), da, null);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                if (MTOPrefs.getPreviewShowAnswer().equalsIgnoreCase("m")) {
                    aem.option().setIsCorrectAnswerHidden(true);
                }

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Tapping the author name opens that user's home screen, keyed by the author id held by
        // the view model.
        mTVAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, UserHomeActivity.class);
                anIntent.putExtra("ARG_USER_ID", getViewModel().getAuthorId());
                startActivity(anIntent);
            }
        });

        // Builds the custom action bar. The left touch area closes this screen; the right one
        // stays hidden until showMoreMenu decides there is something to offer.
        createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.detail));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Registers this activity as the model's view. getViewModel calls made later in onCreate,
        // such as the server id check for the ranking row, come after this registration.
        setModelView(this);

        getNavigationRightBar().setVisibility(View.INVISIBLE);

        // Rating row opens the reviews screen with the server id and author id. showExam hides
        // this row for local exams, so it is only reachable for exams that came from the server.
        mLayoutRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, ExamReviewActivity.class);
                anIntent.putExtra("ARG_SERVER_ID", getViewModel().getServerId());
                anIntent.putExtra("ARG_AUTHOR_ID", getViewModel().getAuthorId());
                startActivity(anIntent);
            }
        });

        // The section label and its arrow both call the same model method. The model then calls
        // back expandInfo(boolean), which does the actual showing and hiding.
        mTVLabelInfo.setOnClickListener((View v) -> {
            getViewModel().expandInfo();
        });
        mTVExpandInfo.setOnClickListener((View v) -> {
            getViewModel().expandInfo();
        });
        mTVLabelDesc.setOnClickListener((View v) -> {
            getViewModel().expandDesc();
        });
        mTVExpandDesc.setOnClickListener((View v) -> {
            getViewModel().expandDesc();
        });
        mTVLabelKeywords.setOnClickListener((View v) -> {
            getViewModel().expandKeywords();
        });
        mTVExpandKeyowrds.setOnClickListener((View v) -> {
            getViewModel().expandKeywords();
        });
        mTVLabelUpdates.setOnClickListener((View v) -> {
            getViewModel().expandLastUpdates();
        });
        mTVExpandUpdates.setOnClickListener((View v) -> {
            getViewModel().expandLastUpdates();
        });
        // Only the touch area toggles the answer history; the arrow text view itself gets no
        // listener, unlike the other sections.
        mTVTouchAreaExpandAnswers.setOnClickListener((View v) -> {
            getViewModel().expandAnswers();
        });
        // Starts or resumes a timed full test. Unlike every practice entry, this has no
        // test-protected check, so tests stay available in protected mode. An existing unfinished
        // test record found by localExamIsHandedIn(examId, true) is reused. Otherwise a new
        // savable test record with the exam's maximum score is created.
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getViewModel().noQuestions()) {
                    alertMessage(getString(R.string.no_question_in_exam));
                    return;
                }
                if (!getViewModel().allowAccess()) {
                    alertMessage(getString(R.string.cannot_access_the_exam));
                    return;
                }

                if (Globals.analyticsHelper != null) Globals.analyticsHelper.logExamPractice(analysticsInstance, "test_all");
                MTOExamAnswer mea = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(), true);
                if (mea == null) {
                    mea = new MTOExamAnswer();
                    mea.setExamId(getViewModel().getExamId());
                    mea.setIsTest(true);
                    mea.setIsView(false);
                    mea.setNeedSave(true);
                    mea.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                    mea.setFullScore(getViewModel().getExam().maximumScore());
                    mea.setTitle(getViewModel().getExam().titleAndVersion());
                }
                MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), mea, null);
                eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                eai.option().setAutoAddWrongs(true);
                eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                // Tests never give hints. The time limit comes from the exam's duration and is
                // applied only on this path and for full tests reopened from the history list.
                aem.option().setCanGiveHint(false);
                aem.option().setLimitedDuration(getViewModel().getExam().duration());

                aem.setWeakReference(true);
                Intent anIntent = new Intent();
                anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                anIntent.putExtra("ARG_ASMANAGER", aem);
                anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(anIntent);
            }
        });
        // Entering edit mode switches the adapter, swaps the pencil icon for the Done and Clear
        // buttons, and records the state in the model. expandAnswers and showExamAnswers can then
        // restore it after a reload or a collapse and expand.
        mIVEditAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter2.setEditing(true);
                mButtonEditAnswersDone.setVisibility(View.VISIBLE);
                mButtonEditAnswersClear.setVisibility(View.VISIBLE);
                mIVEditAnswers.setVisibility(View.GONE);
                getViewModel().setIsEditingExamAnswers(true);
                mAdapter2.notifyDataSetChanged();
            }
        });
        // In test-protected mode the pencil starts hidden; expandAnswers applies the same rule
        // whenever the section is reopened outside edit mode.
        if (MTOPrefs.getTestProtected()) {
            mIVEditAnswers.setVisibility(View.GONE);
        }
        mButtonEditAnswersDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter2.setEditing(false);
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
                mIVEditAnswers.setVisibility(View.VISIBLE);
                getViewModel().setIsEditingExamAnswers(false);
                mAdapter2.notifyDataSetChanged();
            }
        });
        // Clearing asks the model to remove the exam answers, refreshes the list and leaves edit
        // mode. Unlike Done, it does not call setEditing(false) on the adapter.
        mButtonEditAnswersClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().clearExamAnswers();
                mAdapter2.notifyDataSetChanged();
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
                mIVEditAnswers.setVisibility(View.VISIBLE);
                getViewModel().setIsEditingExamAnswers(false);
            }
        });
        // mItems is the list handed to AnswerAdapter. showExamAnswers refills this same list in
        // place and never assigns a new one to the field.
        mItems = new ArrayList<>();
        mAdapter2 = new AnswerAdapter(mItems, this, this);
        mListViewAnswers.setAdapter(mAdapter2);
        mListViewAnswers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is mapped back to a record by the model; a null record ends the
                // click silently.
                MTOExamAnswer currentAnswer = getViewModel().getHistoryAnswer(position);
                if (currentAnswer == null) return;
                // In test-protected mode only unfinished tests may be opened
                if ((!currentAnswer.isView() && currentAnswer.isTest() && !currentAnswer.handedIn())
                        || !MTOPrefs.getTestProtected()) {
                    // Same interface options as the new-session entries. Which manager options
                    // apply depends on the record's own flags, checked one by one below.
                    MTOSingleExamASInterface eai = new MTOSingleExamASInterface(Globals.examManager(), currentAnswer, null);
                    eai.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    eai.option().setAutoAddWrongs(true);
                    eai.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

                    MTOAnswerSheetManager aem = new MTOAnswerSheetManager(eai);
                    // Hints only for a full-exam practice. Partial batches and tests never get
                    // them, matching the entries that create those records.
                    if (currentAnswer.isPractice() && !currentAnswer.isPartQuestions()) {
                        aem.option().setCanGiveHint(true);
                    }

                    // The duration limit is applied only to full-exam tests. A partial test record
                    // resumes without a time limit.
                    if (currentAnswer.isTest() && !currentAnswer.isPartQuestions()) {
                        aem.option().setLimitedDuration(getViewModel().getExam().duration());
                    }
                    // Answers are hidden only for a practice that is not yet handed in and only
                    // when the practice preference equals "m". A handed-in practice always shows
                    // them.
                    if (currentAnswer.isPractice() && !currentAnswer.handedIn() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                        aem.option().setIsCorrectAnswerHidden(true);
                    }

                    // View records and anything not handed in reopen in the answer screen to
                    // continue. Handed-in records go to the report screen instead.
                    if (currentAnswer.isView() || !currentAnswer.handedIn()) {
                        aem.setWeakReference(true);
                        Intent anIntent = new Intent();
                        anIntent.setClass(LocalExamDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                        anIntent.putExtra("ARG_ASMANAGER", aem);
                        anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                        startActivity(anIntent);
                    } else {
                        // The report needs a fully prepared manager: loadStruct, then initPages,
                        // then startAnswer. Each runs only if the previous returned 0. For
                        // example, if loadStruct returns a nonzero code, the other two are skipped
                        // and aem.getError() is shown instead of opening the report.
                        int errorCode = aem.loadStruct();
                        if (errorCode == 0) {
                            errorCode = aem.initPages();
                        }
                        if (errorCode == 0) {
                            errorCode = aem.startAnswer();
                        }
                        if (errorCode != 0) {
                            alertMessage(aem.getError());
                            return;
                        }

                        aem.setWeakReference(true);
                        Intent anIntent = new Intent();
                        anIntent.setClass(LocalExamDetailActivity.this, MTOAnswerReportActivity.class);
                        anIntent.putExtra("ARG_ASMANAGER", aem);
                        anIntent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                        startActivity(anIntent);
                    }
                } else {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                }
            }
        });
        // Scrolls back to the top once the content and list are attached.
        mScrollView.smoothScrollTo(0, 0);

        mLayoutRanking = findViewById(R.id.layout_ranking);
        mLayoutRankingSeparator = findViewById(R.id.layout_ranking_separator);
        // The ranking screen is keyed by server id, so exams without one hide both the ranking row
        // and its separator. The click listener below is still attached, but the hidden row cannot
        // receive taps.
        if (StringUtils.isEmpty(getViewModel().getServerId())) {
            mLayoutRanking.setVisibility(View.GONE);
            mLayoutRankingSeparator.setVisibility(View.GONE);
        }
        mLayoutRanking.setOnClickListener((View view) -> {
            // Ranking needs the same access as practice.
            if (!getViewModel().allowAccess()) {
                alertMessage(getString(R.string.cannot_access_the_exam));
                return;
            }
            Intent anIntent = new Intent();
            anIntent.setClass(this, ExamRankActivity.class);
            anIntent.putExtra("ARG_SERVER_ID", getViewModel().getServerId());
            startActivity(anIntent);
        });

        // Warns once at creation if the model reports that the stored question count does not
        // match.
        if (getViewModel().questionsCountIsWrong()) {
            alertMessage(getString(R.string.incomplete_questions_info));
        }

        // Container for the express ad placed later by showAds; onDestroy asks the ad helper to
        // tear it down.
        mExpressADLayout = findViewById(R.id.layout_express_ad);
        MTOExam exam = getViewModel().getExam();
        // Logs whether the exam is local and private, only when an exam is loaded and the
        // analytics helper exists.
        if (exam != null && Globals.analyticsHelper != null) {
            Globals.analyticsHelper.logExamSource(analysticsInstance, exam.isLocal(), exam.isPrivate());
        }
    }

    /**
     * Request code for the VIP purchase screen. onActivityResult only forwards to the superclass,
     * so the result is not handled here.
     */
    static final int REQUEST_PAY = 1004;

    private class ShareListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWarning(int i) {

        }
    }

    /**
     * Called by the model after the bundle tile's getBundle call succeeds. The bundle is not put
     * into the Intent directly; it is flagged with setWeakReference(true), and only its instance
     * handle travels along with the bundle id and editing flag.
     */
    @Override
    public void getBundleSuccess(MTOBundle bundle) {
        Intent anIntent = new Intent();
        anIntent.setClass(LocalExamDetailActivity.this, BundleDetailActivity.class);
        anIntent.putExtra("ARG_BUNDLE_ID", getViewModel().getExamBundleId());
        anIntent.putExtra("ARG_BUNDLE_IS_EDITING", getViewModel().getExamBundleIsEditing());
        bundle.setWeakReference(true);
        anIntent.putExtra("ARG_BUNDLE_HANDLE", bundle.getInstanceHandle());
        startActivity(anIntent);
    }

    @Override
    public Class<LocalExamDetailViewModel> getViewModelClass() {
        return LocalExamDetailViewModel.class;
    }

    /**
     * Called only when the exam belongs to a bundle; the section and its separator stay as the
     * layout defines them otherwise. The logo is loaded through ImageLoader only when the URL is
     * non-empty, so an empty URL leaves the image view as it was.
     */
    @Override
    public void showExamBundle() {
        mLayoutBundle.setVisibility(View.VISIBLE);
        mSeparatorBundle.setVisibility(View.VISIBLE);
        mTVBundleTitle.setText(getViewModel().getExamBundleTitle());
        mTVBundleDesc.setText(getViewModel().getExamBundleDesc());
        if (!TextUtils.isEmpty(getViewModel().getExamBundleLogoUrl())) {
            ImageLoader.getInstance().displayImage(getViewModel().getExamBundleLogoUrl(), mIVBundleLogo);
        }
    }

    /**
     * Builds the overflow menu from six permission flags. If all are false, the right bar stays
     * invisible and no listener is installed. Otherwise a listener is installed that rebuilds the
     * menu from the captured flags each time it opens.
     */
    @Override
    public void showMoreMenu(boolean canEdit, boolean canShare, boolean canAddFavorite, boolean canUndoFavorite, boolean canBuildPdf, boolean canComplain) {
        if (!canEdit && !canShare && !canAddFavorite && !canUndoFavorite && !canBuildPdf && !canComplain) {
            getNavigationRightBar().setVisibility(View.INVISIBLE);
        } else {
            getNavigationRightBar().setVisibility(View.VISIBLE);
            View mMoreBarArea = getNavigationRightBar();
            setNavigationRightBarButton(new View.OnClickListener() {
                public void onClick(View view) {
                    mPopMenu = new PopMenu(LocalExamDetailActivity.this);
                    List<PopMenuItem> menus = new ArrayList<>();
                    PopMenuItem tmiTemp;
                    // All index fields are reset to -1 on each open and then assigned in insertion
                    // order. With canShare, canAddFavorite and canBuildPdf true and the rest
                    // false, share becomes 0, add favorite 1, Excel 2 and PDF 3, while edit, undo
                    // favorite and complain stay -1 and match no tapped item.
                    int index = 0;
                    indexEdit = -1;
                    indexShare = -1;
                    indexAddFavorite = -1;
                    indexUndoFavorite = -1;
                    indexBuildExcel = -1;
                    indexBuildPdf = -1;
                    indexComplain = -1;
                    if (canEdit) {
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.edit_exam));
                        menus.add(tmiTemp);
                        indexEdit = index++;
                    }
                    if (canShare) {
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_share, getString(R.string.share_exam));
                        menus.add(tmiTemp);
                        indexShare = index++;
                    }
                    if (canAddFavorite) {
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_addfav, getString(R.string.add_favorite));
                        menus.add(tmiTemp);
                        indexAddFavorite = index++;
                    }
                    if (canUndoFavorite) {
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_undofav, getString(R.string.undo_favorite));
                        menus.add(tmiTemp);
                        indexUndoFavorite = index++;
                    }
                    // One flag adds two entries: Excel export first, then PDF. Both indices
                    // advance together.
                    if (canBuildPdf) {
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_buildexcel, getString(R.string.export_excel));
                        menus.add(tmiTemp);
                        indexBuildExcel = index++;
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_buildpdf, getString(R.string.export_pdf));
                        menus.add(tmiTemp);
                        indexBuildPdf = index++;
                    }
                    if (canComplain) {
                        tmiTemp = new PopMenuItem(R.mipmap.icn_detailmore_complain, getString(R.string.complain));
                        menus.add(tmiTemp);
                        indexComplain = index++;
                    }

                    // The popup is 180 dp wide and 20 dp plus 44 dp per entry tall; four entries
                    // give 196 dp. The drop-down offset is minus the width plus 45 dp, which is
                    // -135 dp horizontally, so the menu opens leftward from the right bar.
                    int width = Globals.dpToPx(180);
                    int height = Globals.dpToPx(20 + menus.size() * 44);

                    mPopMenu.setHeight(height).setWidth(width)
                            .showIcon(true).dimBackground(true).needAnimationStyle(true)
                            .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                            .addMenuList(menus).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int menuId) {
                                    // The tapped id is compared against the indices assigned
                                    // above. Editing is also blocked in test-protected mode, even
                                    // though the entry is shown.
                                    if (menuId == indexEdit) {
                                        if (MTOPrefs.getTestProtected()) {
                                            alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                                            return;
                                        }
                                        Intent anIntent = new Intent();
                                        anIntent.setClass(LocalExamDetailActivity.this, UpdateExamActivity.class);
                                        anIntent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                                        startActivity(anIntent);
                                    } else if (menuId == indexShare) {
                                        shareExam();
                                    } else if (menuId == indexAddFavorite) {
                                        getViewModel().addFavorite();
                                    } else if (menuId == indexUndoFavorite) {
                                        getViewModel().addFavorite();
                                    } else if (menuId == indexBuildExcel) {
                                        getViewModel().exportExam();
                                    } else if (menuId == indexBuildPdf) {
                                        Intent anIntent = new Intent();
                                        anIntent.setClass(LocalExamDetailActivity.this, BulidPDFActivity.class);
                                        anIntent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                                        startActivity(anIntent);
                                    } else if (menuId == indexComplain) {
                                        Intent anIntent = new Intent();
                                        anIntent.setClass(LocalExamDetailActivity.this, AddComplainActivity.class);
                                        anIntent.putExtra("ARG_COMPLAIN_TYPE", AddComplainViewModel.COMPLAIN_TYPE_EXAM);
                                        anIntent.putExtra("ARG_COMPLAIN_EXAM_HANDLE", getViewModel().getExam().getInstanceHandle());
                                        startActivity(anIntent);
                                    }
                                }
                            }).showAsDropDown(mMoreBarArea, -width + Globals.dpToPx(45), 0);
                }
            });
        }
    }

    /**
     * Holds the icon and title views of one grid cell. GridAdapter stores the holder as the cell's
     * tag so recycled cells skip the findViewById lookups.
     */
    public static class ViewHolder {
        public ImageView actionImageView;
        public TextView actionTitleView;
    }

    /**
     * Supplies exactly four fixed action cells: sequential practice, random practice, custom
     * practice and sequential preview, chosen by position. Position 3 and any higher value fall
     * into the final branch. getItem returns null and getItemId returns 0 because the cells carry
     * no data.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 4;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.griditem_localexam_action, null);
                holder.actionImageView = (ImageView)convertView.findViewById(R.id.action_image);
                holder.actionTitleView = (TextView)convertView.findViewById(R.id.action_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            if (position == 0) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_practice_seq);
                holder.actionTitleView.setText(getString(R.string.action_practice_sequential));
            } else if (position == 1) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_practice_random);
                holder.actionTitleView.setText(getString(R.string.action_practice_random));
            } else if (position == 2) {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_custom_practice);
                holder.actionTitleView.setText(getString(R.string.action_custom_practice));
            } else {
                holder.actionImageView.setImageResource(R.mipmap.icn_exam_preview_seq);
                holder.actionTitleView.setText(getString(R.string.action_preview_sequential));
            }
            return convertView;
        }
    }


    /**
     * Opens the question picker for this exam with search enabled and the custom practice-and-test
     * flag set. The three access checks are done by the caller beforehand.
     */
    private void doCustomPractice() {
        Intent anIntent = new Intent();
        anIntent.setClass(LocalExamDetailActivity.this, ChooseQuestionActivity.class);
        anIntent.putExtra("ARG_EXAMID", getViewModel().getExamId());
        anIntent.putExtra("ARG_SEARCH_QUESTION_ENABLED", true);
        anIntent.putExtra("ARG_IS_CUSTOM_PRACTICE_AND_TEST", true);
        startActivity(anIntent);
    }

    /**
     * Offers three choices for the reward dialog. The positive button plays a rewarded video, with
     * this activity as the listener, so success lands in onADRewardSuccess and failure in
     * onADRewardFailed. The negative button opens the VIP purchase, and the neutral button only
     * closes the dialog.
     */
    public void askNoRewardPrevilidge() {
        String Message = getString(R.string.messsage_reward_ads);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                purchaseVIP();
            }
        };
        DialogInterface.OnClickListener videoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toastMessage(getString(R.string.loading_reward_ads));
                Globals.adPresentHelper.PresentRewardAd(LocalExamDetailActivity.this, 5, LocalExamDetailActivity.this);
            }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        final AlertDialog alertDialog = builder.create();
        alertDialog.setMessage(Message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_play_video), videoListener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_purchase_vip), payListener);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel), cancelListener);
        alertDialog.show();
    }

    /**
     * Starts the purchase screen with REQUEST_PAY.
     */
    public void purchaseVIP() {
        Intent anIntent = new Intent();
        anIntent.setClass(LocalExamDetailActivity.this, PayVIPUserActivity.class);
        startActivityForResult(anIntent, REQUEST_PAY);
    }

    /**
     * Shares only exams the user may access. Two dialog layouts exist: one offering sending within
     * the app, WeChat chat, Moments and a mini program, used when isMTestMCN or isMTestMEECN
     * holds; the other offering sending within the app, a Facebook link and copying the link, used
     * otherwise.
     */
    public void shareExam() {
        if (!getViewModel().allowAccess()) {
            alertMessage(getString(R.string.cannot_access_the_exam));
            return;
        }
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            View view2 = getLayoutInflater().inflate(R.layout.share_dialog,
                    (ViewGroup) findViewById(R.id.dialog));

            ImageView imgMTB = (ImageView) view2.findViewById(R.id.img_mtb);
            ImageView imgWeixin = (ImageView) view2.findViewById(R.id.img_weixin);
            ImageView imgPengyouquan = (ImageView) view2.findViewById(R.id.img_pengyouquan);
            ImageView imgMiniApp = (ImageView) view2.findViewById(R.id.img_miniapp);
            TextView textMTB = (TextView) view2.findViewById(R.id.textview_mtb);
            TextView textWeixin = (TextView) view2.findViewById(R.id.textview_weixin);
            TextView textPengyouquan = (TextView) view2.findViewById(R.id.textview_pengyouquan);
            TextView textMiniApp = (TextView) view2.findViewById(R.id.textview_miniapp);
            final AlertDialog dialog;
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
            dialog = builder.create();
            // Window gravity and animation are set on the created dialog before show; the content
            // view is attached with setView just before showing.
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setWindowAnimations(R.style.dialog_style);

            // Sending within the app passes the model's server-side exam object to
            // SendExamActivity. The dialog is not dismissed by any button here.
            imgMTB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent anIntent = new Intent();
                    anIntent.setClass(LocalExamDetailActivity.this, SendExamActivity.class);
                    anIntent.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam());
                    startActivity(anIntent);
                }

            });
            imgWeixin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForWechat();
                }
            });
            imgPengyouquan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForMoments();
                }
            });
            imgMiniApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForMiniApp();
                }
            });
            dialog.setView(view2);
            dialog.show();
        } else {
            View view2 = getLayoutInflater().inflate(R.layout.share_global_dialog,
                    (ViewGroup) findViewById(R.id.dialog));

            ImageView imgMTB = (ImageView) view2.findViewById(R.id.img_mtb);
            ImageView imgFacebook = (ImageView) view2.findViewById(R.id.img_facebook);
            ImageView imgCopy = (ImageView) view2.findViewById(R.id.img_copy);
            TextView textMTB = (TextView) view2.findViewById(R.id.textview_mtb);
            TextView textFacebook = (TextView) view2.findViewById(R.id.textview_facebook);
            TextView textCopy = (TextView) view2.findViewById(R.id.textview_copy);
            final AlertDialog dialog;
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
            dialog = builder.create();
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setWindowAnimations(R.style.dialog_style);

            imgMTB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent anIntent = new Intent();
                    anIntent.setClass(LocalExamDetailActivity.this, SendExamActivity.class);
                    anIntent.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam());
                    startActivity(anIntent);
                }
            });
            imgFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForFacebook();
                }
            });
            imgCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCopyUrl();
                }
            });
            dialog.setView(view2);
            dialog.show();
        }
    }
    /**
     * Shares a web link into a WeChat chat. The link is shareUrl() plus the server id. The
     * description is mExamDesc, which stays null until showExam has run. The thumbnail is the
     * app's share icon, decoded fresh and recycled after encoding to PNG bytes.
     */
    public void shareForWechat() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl() + getViewModel().getServerId();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam().title;
        msg.description = mExamDesc;

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);

        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
    /**
     * Identical to shareForWechat except for the scene, which posts to the WeChat timeline rather
     * than a chat.
     */
    public void shareForMoments() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl() + getViewModel().getServerId();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam().title;
        msg.description = mExamDesc;

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);

        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
    /**
     * Shares the exam as a WeChat mini program card in a chat. The mini program path carries the
     * server id as its examId query. The thumbnail is rendered from mExamThumbView, whose fields
     * showExam fills; the bitmap is recycled after encoding.
     */
    public void shareForMiniApp() {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = shareUrl() + getViewModel().getServerId();
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";
        miniProgramObj.path = "/pages/pages/index?examId=" +  getViewModel().getServerId();
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = getViewModel().serverExam().title;
        msg.description = mExamDesc;

        Bitmap thumb = mExamThumbView.convertViewToBitmap();

        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Does nothing when no Facebook share helper is installed. The link gets the current language
     * appended, for example base + "123" + "&lang=" + language code.
     */
    public void shareForFacebook() {
        if (Globals.facebookShareHelper == null) return;
        String link = shareUrl() + getViewModel().getServerId() + "&lang=" + MTOError.getCurrentLanguage();
        Globals.facebookShareHelper.shareUrl(this, link);
    }
    /**
     * Copies the same language-tagged link as the Facebook share to the clipboard under the label
     * "url", then confirms with a toast.
     */
    public void shareCopyUrl() {
        String link = shareUrl() + getViewModel().getServerId() + "&lang=" + MTOError.getCurrentLanguage();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("url", link));
        toastMessage(getString(R.string.success));
    }


    /**
     * Tags each WeChat request with the type followed by the current time in milliseconds, such as
     * "webpage" followed by the millisecond count. A null type yields the bare number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes the bitmap as PNG; the quality of 100 does not matter for the lossless PNG format.
     * When needRecycle is true, the bitmap is recycled right after compressing, so callers must
     * not draw it afterwards. Closing a ByteArrayOutputStream has no effect, so the catch block
     * never changes the result.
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
     * View references assigned in onCreate. Show and expand callbacks from the model use them, so
     * those callbacks rely on onCreate having run.
     */
    View mLayoutRating, mLayoutCount, mLayoutInfo, mLayoutDesc, mLayoutKeywordsHeader, mLayoutUpdatesHeader, mLayoutAnswers, mLayoutAnswersHeader;
    View mLayoutWrongsCount, mLayoutFavoritesCount, mLayoutNotesCount, mLayoutMasteredCount;
    View mLayoutSeqPractice, mLayoutRandomPractice, mLayoutCustomPractice, mLayoutSeqPreview;
    View mLayoutBundle;
    Button mButtonStart, mButtonEditAnswersDone, mButtonEditAnswersClear;
    TextView mLabelRating, mTVTitle, mTVAuthor, mTVVersion, mTVLatestVersion, mTVModified, mTVIPRegion, mTVPrivate, mTVDesc, mTVKeywords, mTVUpdates;
    TextView mTVQuestionsCount, mTVMaximumScores, mTVDuration, mTVStorage, mTVStatistics, mTVExpandAnswers, mTVTouchAreaExpandAnswers, mTVExpandInfo, mTVExpandDesc, mTVExpandKeyowrds, mTVExpandUpdates;
    TextView mTVDownloadCount, mTVFavoriteCount;
    TextView mTVWrongsCount, mTVFavoritesCount, mTVNotesCount, mTVMasteredCount;
    TextView mTVBundleTitle, mTVBundleDesc;
    View mLayoutRanking, mLayoutRankingSeparator, mTVLabelInfo, mTVLabelDesc, mTVLabelKeywords, mTVLabelUpdates;
    View mSeparatorBundle;
    ImageView mIVBundleLogo, mIVEditAnswers;
    ViewGroup mExpressADLayout;

    private PopMenu mPopMenu;
    /**
     * Positions of each entry in the last-built overflow menu, or -1 when the entry is absent;
     * rebuilt every time the menu opens.
     */
    private int indexEdit, indexShare, indexAddFavorite, indexUndoFavorite, indexBuildExcel, indexBuildPdf, indexComplain;

    ScrollView mScrollView;
    RatingBar mRBRating;

    ExamThumbView mExamThumbView;
    /**
     * Exam description kept by showExam for the WeChat share messages.
     */
    private String mExamDesc;

    private AnswerAdapter mAdapter2;
    ListViewForScrollView mListViewAnswers;
    ArrayList<HashMap<String, Object>> mItems;

    /**
     * Time of the last resume that actually reloaded data; onResume compares against it to skip
     * rapid repeat reloads.
     */
    private Date lastResumeDate;


    @Override
    public void showExam(MTOExam exam, String authorname, int authorIsSenior) {
        // A null exam leaves every field as it was.
        if (exam == null) return;

        mTVTitle.setText(exam.title());
        mTVAuthor.setText(authorname);
        mTVVersion.setText(exam.version());
        DateFormat df = DateFormat.getDateInstance();
        mTVModified.setText(df.format(exam.modified()));

        // Each line formats a localized resource pattern with Locale.US, so numbers use ASCII
        // digits whatever the device language.
        mTVQuestionsCount.setText(String.format(Locale.US, getString(R.string.info_number_of_questions), exam.questionsCount()));
        mTVMaximumScores.setText(String.format(Locale.US, getString(R.string.info_maximum_scores),  exam.realMaximumScore()));
        mTVDuration.setText(String.format(Locale.US, getString(R.string.info_durations), MTODataConverter.localizedDuration(exam.duration())));
        mTVStorage.setText(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(exam.storage())));

        if (TextUtils.isEmpty(exam.ipRegion())) {
            mTVIPRegion.setVisibility(View.GONE);
        } else {
            mTVIPRegion.setVisibility(View.VISIBLE);
            mTVIPRegion.setText(String.format(Locale.US, getString(R.string.published_from_region_s), exam.ipRegion()));
        }

        mTVDesc.setText(exam.desc());
        mExamDesc = exam.desc();

        // Each counter turns the light text color at zero. A nonzero wrongs count turns red, while
        // favorites, notes and mastered turn blue.
        mTVWrongsCount.setText(String.format(Locale.US, "%d", getViewModel().getWrongsCount()));
        if (getViewModel().getWrongsCount() == 0) {
            mTVWrongsCount.setTextColor(getAttrColor(R.attr.mt_text_light));
        } else {
            mTVWrongsCount.setTextColor(getAttrColor(R.attr.light_red));
        }
        mTVFavoritesCount.setText(String.format(Locale.US, "%d", getViewModel().getFavoritesCount()));
        if (getViewModel().getFavoritesCount() == 0) {
            mTVFavoritesCount.setTextColor(getAttrColor(R.attr.mt_text_light));
        } else {
            mTVFavoritesCount.setTextColor(getAttrColor(R.attr.light_blue));
        }
        mTVNotesCount.setText(String.format(Locale.US, "%d", getViewModel().getNotesCount()));
        if (getViewModel().getNotesCount() == 0) {
            mTVNotesCount.setTextColor(getAttrColor(R.attr.mt_text_light));
        } else {
            mTVNotesCount.setTextColor(getAttrColor(R.attr.light_blue));
        }
        mTVMasteredCount.setText(String.format(Locale.US, "%d", getViewModel().getMasteredCount()));
        if (getViewModel().getMasteredCount() == 0) {
            mTVMasteredCount.setTextColor(getAttrColor(R.attr.mt_text_light));
        } else {
            mTVMasteredCount.setTextColor(getAttrColor(R.attr.light_blue));
        }

        // Copies the exam header into the thumbnail view and invalidates it so the next draw shows
        // the new values. shareForMiniApp later renders this view into the share thumbnail.
        mExamThumbView.authorName = exam.authorName("");
        mExamThumbView.title = exam.title();
        mExamThumbView.version = exam.version();
        mExamThumbView.modified = df.format(exam.modified());
        mExamThumbView.questionsCount = exam.questionsCount();
        mExamThumbView.desc = exam.desc();
        mExamThumbView.invalidate();


        mTVKeywords.setText(exam.keywords());
        mTVUpdates.setText(exam.lastUpdates());

        // The publication status is shown only for exams that came from the server; local exams
        // show an empty label.
        if (!exam.isLocal()) {
            mTVPrivate.setText(MTODataConverter.localizedExamStatus(getViewModel().examStatus(), exam.isPrivate()));
        } else {
            mTVPrivate.setText("");
        }

        if (exam.isLocal()) {
            mLayoutRating.setVisibility(View.GONE);
        } else {
            mLayoutRating.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the history rows in place in the list the adapter was built with. The header row
     * appears only when there is at least one answer, and then the adapter's editing state is
     * resynced with the model's.
     */
    @Override
    public void showExamAnswers(ArrayList<HashMap<String, Object>> answerList) {
        mItems.clear();
        mItems.addAll(answerList);
        // Homework exams make the adapter keep its last row undeletable.
        if (getViewModel().examIsHomework()) {
            mAdapter2.setDontDeleteLast(true);
        }
        if (answerList != null && answerList.size() > 0) {
            mLayoutAnswersHeader.setVisibility(View.VISIBLE);
            mAdapter2.setEditing(getViewModel().getIsEditingExamAnswers());
        } else {
            mLayoutAnswersHeader.setVisibility(View.GONE);
        }
        mAdapter2.notifyDataSetChanged();
    }

    /**
     * Called back by the model after a section toggle. Visible shows the collapse arrow and the
     * section body; hidden shows the expand arrow and removes the body from layout with GONE.
     */
    @Override
    public void expandInfo(boolean visible) {
        if (visible) {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutInfo.setVisibility(View.VISIBLE);
        } else {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void expandDesc(boolean visible) {
        if (visible) {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutDesc.setVisibility(View.VISIBLE);
        } else {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the whole keywords header. expandKeywords only toggles the keyword text
     * beneath it.
     */
    @Override
    public void showKeywords(boolean visible) {
        mLayoutKeywordsHeader.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    @Override
    public void expandKeywords(boolean visible) {
        if (visible) {
            mTVExpandKeyowrds.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mTVKeywords.setVisibility(View.VISIBLE);
        } else {
            mTVExpandKeyowrds.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mTVKeywords.setVisibility(View.GONE);
        }
    }
    /**
     * Same split as keywords: this toggles the header, and expandLastUpdates toggles the text.
     */
    @Override
    public void showLastUpdates(boolean visible) {
        mLayoutUpdatesHeader.setVisibility(visible?View.VISIBLE:View.GONE);
    }
    @Override
    public void expandLastUpdates(boolean visible) {
        if (visible) {
            mTVExpandUpdates.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mTVUpdates.setVisibility(View.VISIBLE);
        } else {
            mTVExpandUpdates.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mTVUpdates.setVisibility(View.GONE);
        }
    }
    /**
     * The edit controls follow the section. When expanded in edit mode, Done and Clear are shown
     * and the pencil is hidden. When expanded outside edit mode, only the pencil is shown, unless
     * test-protected mode is on. When collapsed, all three are hidden.
     */
    @Override
    public void expandAnswers(boolean visible) {
        if (visible) {
            mTVExpandAnswers.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutAnswers.setVisibility(View.VISIBLE);
            if (getViewModel().getIsEditingExamAnswers()) {
                mIVEditAnswers.setVisibility(View.GONE);
                mButtonEditAnswersDone.setVisibility(View.VISIBLE);
                mButtonEditAnswersClear.setVisibility(View.VISIBLE);
            } else {
                mIVEditAnswers.setVisibility(MTOPrefs.getTestProtected() ? View.GONE : View.VISIBLE);
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
            }
        } else {
            mTVExpandAnswers.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutAnswers.setVisibility(View.GONE);
            mIVEditAnswers.setVisibility(View.GONE);
            mButtonEditAnswersDone.setVisibility(View.GONE);
            mButtonEditAnswersClear.setVisibility(View.GONE);
        }
    }
    @Override
    public void expandActions(boolean visible) {

    }

    /**
     * Makes the counts row visible and shows both numbers through the localized count formatter.
     */
    @Override
    public void showCount(int favorites, int downloads) {
        mLayoutCount.setVisibility(View.VISIBLE);
        mTVDownloadCount.setText(MTODataConverter.localizedCount(downloads));
        mTVFavoriteCount.setText(MTODataConverter.localizedCount(favorites));
    }

    /**
     * The label reads the average with two decimals over the review count; 4.5 from 12 reviews
     * gives "4.50 / 12". A count of 0 replaces it with the no-reviews text, while the bar still
     * shows the given value.
     */
    @Override
    public void showAverageRating(float value, int count) {
        mRBRating.setRating(value);
        String ratingString = String.format(Locale.US, "%.2f / %d", value, count);
        if (count == 0)
            ratingString = getString(R.string.no_reviews);
        mLabelRating.setText(ratingString);
    }

    @Override
    public void showLatestVersion(MTOExam exam) {
        // An empty latest id means there is no newer version: the label is blanked and disabled.
        if (TextUtils.isEmpty(getViewModel().latestServerId())) {
            mTVLatestVersion.setText("");
            mTVLatestVersion.setEnabled(false);
            return;
        }
        // A matching server id means this exam is already the latest. Otherwise the label becomes
        // a link to the server detail of the latest id. Its listener is replaced on every call, so
        // it always uses the model's current latest id.
        if (exam.serverId().compareTo(getViewModel().latestServerId()) == 0) {
            mTVLatestVersion.setText("");
            mTVLatestVersion.setEnabled(false);
        } else {
            mTVLatestVersion.setText(getString(R.string.latest_version_arrow));
            mTVLatestVersion.setEnabled(true);
            mTVLatestVersion.setOnClickListener((View view) -> {
                Intent anIntent = new Intent();
                anIntent.setClass(this, ServerExamDetailActivity.class);
                anIntent.putExtra("ARG_SERVER_ID", getViewModel().latestServerId());
                startActivity(anIntent);
            });
        }
    }

    @Override
    public void showStatistic(String statistic) {
        mTVStatistics.setText(statistic);
    }
    /**
     * Both model completions run showAds, so one reload followed by a log upload can run it twice.
     */
    @Override
    public void reloadDataFinished() {
        showAds();
    }
    @Override
    public void uploadQuestionLogsFinished() {
        showAds();
    }
    /**
     * Shows an express ad only when the ad helper exists, the user has not paid and it is not
     * currently a free-ad time. Closing that ad opens the remove-ads dialog. Outside the
     * isMTestMCN variant, an in-app review prompt is tried first whenever the model allows it.
     */
    void showAds() {
        boolean enableRecommend = false;
        if (Globals.isMTestMCN()) {
            if (Globals.adPresentHelper != null && !MTOPrefs.getUserIsPaid() && !Globals.isFreeAdTime()) {
                enableRecommend = true;
            }
            if (enableRecommend && mExpressADLayout != null) {
                Globals.adPresentHelper.PresentExpressAd(this, 0, mExpressADLayout, new ExpressAdListener() {
                    @Override
                    public void onExpressADClosed() {
                        showRemoveAllAdsDialog();
                    }
                });
            }
        } else {
            if (Globals.inAppReviewHelper != null && getViewModel().canShowInAppReview()) {
                // The review counter and timestamp are written before launch, so a prompt counts
                // as shown even if it fails; the completion callback ignores the result.
                MTOPrefs.setShowInAppReviewCount(MTOPrefs.getShowInAppReviewCount() + 1);
                MTOPrefs.setLastShowInAppReviewTime((new Date()).getTime());
                Globals.inAppReviewHelper.launchInAppReview(this, new AbstractInAppReviewHelper.InAppReviewHelperCallback() {
                    @Override
                    public void onInAppReviewCompleted(boolean successful) {
                    }
                });
            }

            if (Globals.adPresentHelper != null && !MTOPrefs.getUserIsPaid() && !Globals.isFreeAdTime()) {
                enableRecommend = true;
            }
            if (enableRecommend && mExpressADLayout != null) {
                Globals.adPresentHelper.PresentExpressAd(this, 0, mExpressADLayout, new ExpressAdListener() {
                    @Override
                    public void onExpressADClosed() {
                        showRemoveAllAdsDialog();
                    }
                });
            }
        }
    }

    @Override
    public void onResume()  {
        super.onResume();
        Date now = new Date();
        // Skips reloading when the previous reloading resume was under 2000 ms ago. For example, a
        // reload at 10000 ms and a resume at 11500 ms give a 1500 ms difference, so no reload
        // happens and lastResumeDate is not advanced. The window is measured from the last real
        // reload.
        if (lastResumeDate != null && (now.getTime() - lastResumeDate.getTime() < 2 * 1000)) {
            return;
        }
        lastResumeDate = now;
        getViewModel().reloadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by the answer list adapter for a row's delete action. The model removes the record,
     * and the list is refreshed immediately.
     */
    @Override
    public void deleteExamAnswer(String answerId) {
        getViewModel().deleteExamAnswer(answerId);
        mAdapter2.notifyDataSetChanged();
    }

    /**
     * Shares the exported file through the app's FileProvider, whose authority is the package name
     * plus ".provider". A path ending in ".xls" is typed as Excel, and anything else as zip. Read
     * permission is granted on the URI, and the chooser starts only if some app can handle the
     * send.
     */
    @Override
    public void exportExamSuccess(String filePath) {
        File exportedFile = new File(filePath);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", exportedFile));
        share.setType(filePath.endsWith(".xls")?MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"):MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (share.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivity(share);
        }
    }
    @Override
    public void onADRewardLoaded() {

    }
    /**
     * Once the rewarded video completes, the model stores the reward time.
     */
    @Override
    public void onADRewardSuccess() {
        getViewModel().saveRewardTime();
    }
    @Override
    public void onADRewardFailed() {
        alertMessage(getString(R.string.message_load_reward_ads_fail));
    }

    @Override
    public void onADRewardClose() {

    }

    @Override
    public void onDestroy() {
        // The express ad is released through the ad helper when it exists, after the superclass
        // teardown.
        super.onDestroy();
        if (Globals.adPresentHelper != null) {
            Globals.adPresentHelper.destroyExpressAd();
        }
    }
}
