/*
 * Shows one custom test's details and answer history, and starts every action on them: taking the
 * test or practice, reopening or reviewing past answers, editing and clearing the history,
 * deleting the test and exporting it to PDF. The view model owns the data and calls back into this
 * activity through showCustomTest, expandDesc, expandAnswers and deleteSuccess, while click
 * handlers here ask it to act. Answer sessions are started by building an MTOSingleExamASInterface
 * around an MTOExamAnswer, wrapping it in an MTOAnswerSheetManager and passing that manager in an
 * Intent under "ARG_ASMANAGER". The editing flag for the history list is held in the view model
 * and mirrored in the adapter and in which edit controls are visible. Test protected mode, read
 * from MTOPrefs, hides the edit icon and blocks opening finished answers.
 */
package com.quasavo.mtestm.activity.customtest;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.BulidPDFActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.AnswerAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.customtest.ICustomTestDetailView;
import com.quasavo.mtestm.viewmodel.customtest.CustomTestDetailVM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the view the view model drives and as the adapter's callback target for deleting a
 * single history entry.
 */
public class CustomTestDetailActivity
    extends BaseActivity<ICustomTestDetailView,CustomTestDetailVM>
    implements ICustomTestDetailView, AnswerAdapter.MyContactsCallBack
{
    static final String TAG = "CustomTestDetailActivity";

    public static final int RequestCode_TakeExam = 1001;
    /**
     * Stays null when no global analytics helper is set, so nothing here may assume it exists.
     */
    private Object analysticsInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before binding and before every findViewById below, or the
        // lookups return null.
        setContentView(R.layout.activity_custom_test_detail);
        ButterKnife.bind(this);
        if (Globals.analyticsHelper != null)
            analysticsInstance = Globals.analyticsHelper.getInstance(this);

        mScrollView = (ScrollView)findViewById(R.id.scrollview);

        mTVTitle = (TextView)findViewById(R.id.tv_title);
        mTVQuestionsCount = (TextView)findViewById(R.id.tv_questions_count);
        mTVDuration = (TextView)findViewById(R.id.tv_duration);
        mTVFullScore = (TextView)findViewById(R.id.tv_full_score);
        mTVPassScore = (TextView)findViewById(R.id.tv_pass_score);
        mTVProgress = (TextView)findViewById(R.id.tv_progress);
        mTVTestTimes = (TextView)findViewById(R.id.tv_test_times);
        mLayoutStart = findViewById(R.id.layout_start);
        mButtonStart = (Button)findViewById(R.id.button_start);
        mLayoutScore = findViewById(R.id.layout_score);
        mTVScore = (TextView)findViewById(R.id.tv_score);

        mLayoutDesc = findViewById(R.id.layout_desc);
        mTVDesc = (TextView)findViewById(R.id.tv_desc);
        mTVExpandDesc = (TextView)findViewById(R.id.tv_expand_desc);

        mTVTouchAreaExpandAnswers = (TextView)findViewById(R.id.toucharea_expand_answers);
        mTVExpandAnswers = (TextView)findViewById(R.id.value_expand_answers);
        mIVEditAnswers = (ImageView)findViewById(R.id.imageview_edit_answers);
        mButtonEditAnswersDone = (Button)findViewById(R.id.button_edit_answers_done);
        mButtonEditAnswersClear = (Button)findViewById(R.id.button_edit_answers_clear);
        mLayoutAnswers = findViewById(R.id.layout_exam_answers);
        mLayoutAnswersHeader = findViewById(R.id.layout_exam_answers_header);
        mListViewAnswers = (ListViewForScrollView)findViewById(R.id.list_view_answers);

        // Builds the custom bar with the left and right touch areas used just below; the title
        // comes from a string resource.
        createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview,R.id.navigation_left_touch_area,R.id.navigation_right_touch_area,getString(R.string.custom_test_detail));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Held as a final local so the anonymous listener can use the right bar area as the
        // popup's anchor.
        final View mMoreBarArea=getNavigationRightBar();
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示弹出式菜单
                mPopMenu = new PopMenu(CustomTestDetailActivity.this);
                List<PopMenuItem> popMenuItemList = new ArrayList<PopMenuItem>();
                popMenuItemList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.delete)));
                popMenuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_buildpdf, getString(R.string.export_pdf)));
                // Sizes the popup in dp: width 180, height 20 plus 44 per item, so two items give
                // 20 + 88 = 108.
                int w= Globals.dpToPx(180);
                int h= Globals.dpToPx(20+popMenuItemList.size()*44);
                mPopMenu.setHeight(h).setWidth(w).showIcon
                        (true).dimBackground(true).needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(popMenuItemList).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Positions follow the order items were added above: 0 is delete and 1 is
                        // PDF export, so reordering the list means changing these checks.
                        if(position==0){
                            //delete
                            deleteCustomTest();
                        }
                        else if (position==1){
                            //export pdf
                            Intent intent=new Intent();
                            intent.setClass(CustomTestDetailActivity.this,BulidPDFActivity.class);
                            intent.putExtra("ARG_EXAM_ID",getViewModel().getExamId());
                            startActivity(intent);
                        }
                    }
                }).showAsDropDown(mMoreBarArea,-1*w+Globals.dpToPx(45),0);
            }
        });

        // Registers this activity as the view, after which the view model may call the view
        // methods.
        setModelView(this);
        mTVExpandDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               getViewModel().expandDesc();
            }
        });

        mTVTouchAreaExpandAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().expandAnswers();
            }
        });
        mIVEditAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnswerAdapter.setEditing(true);
                mButtonEditAnswersDone.setVisibility(View.VISIBLE);
                mButtonEditAnswersClear.setVisibility(View.VISIBLE);
                mIVEditAnswers.setVisibility(View.GONE);
                getViewModel().setIsEditingExamAnswers(true);
                mAnswerAdapter.notifyDataSetChanged();
            }
        });
        // In test protected mode the edit icon never appears on start; expandAnswers also keeps it
        // hidden while that mode is on.
        if (MTOPrefs.getTestProtected())
            mIVEditAnswers.setVisibility(View.GONE);
        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isTest = true;
                // answer mode 1 starts a practice instead of a test
                if (getViewModel().getAnswerMode() == MTOCustomTest.MTCustomTestAnswerMode_Practice)
                    isTest = false;
                // An answer returned for this exam and mode is reused; only when none comes back
                // is a fresh record built with the exam's id, title and full score.
                MTOExamAnswer examAnswer = Globals.examManager().localExamIsHandedIn(getViewModel().getExamId(), isTest);
                if (examAnswer == null) {
                    examAnswer = new MTOExamAnswer();
                    examAnswer.setExamId(getViewModel().getExamId());
                    examAnswer.setIsTest(isTest);
                    examAnswer.setIsView(false);
                    examAnswer.setNeedSave(true);
                    examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                    examAnswer.setFullScore(getViewModel().examFullScore());
                    examAnswer.setTitle(getViewModel().examTitle());
                }
                MTOSingleExamASInterface interface2 = new MTOSingleExamASInterface(Globals.examManager(), examAnswer, null);
                // Starting here always shuffles choice options, unlike reopening from history,
                // which follows the practice randomization preference.
                interface2.option().setParamRandomedChoiceOptions(true);
                interface2.option().setAutoAddWrongs(true);
                interface2.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());
                MTOAnswerSheetManager as_manager = new MTOAnswerSheetManager(interface2);
                as_manager.option().setCanGiveHint(false);
                // The session is limited to the exam's duration taken from the view model.
                as_manager.option().setLimitedDuration(getViewModel().examDuration());

                as_manager.setWeakReference(true);

                Intent intent = new Intent();
                intent.setClass(CustomTestDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", as_manager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                intent.putExtra("ARG_Hidden_WrFaNoMa",true);
                startActivity(intent);
            }
        });
        // Tapping the score area opens the report of the latest answer, subject to the checks in
        // openExamAnswerReport.
        mLayoutScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 gotoExamAnswerReport();
            }
        });
        // Leaving edit mode updates adapter, buttons and the view model flag together so
        // expandAnswers restores the same state later; the list must be redrawn to drop the row
        // edit controls.
        mButtonEditAnswersDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnswerAdapter.setEditing(false);
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
                mIVEditAnswers.setVisibility(View.VISIBLE);
                getViewModel().setIsEditingExamAnswers(false);
                mAnswerAdapter.notifyDataSetChanged();
            }
        });

        // Clearing goes through the view model first, then redraws the list and returns the
        // controls to the non-editing set.
        mButtonEditAnswersClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().clearExamAnswers();
                mAnswerAdapter.notifyDataSetChanged();
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
                mIVEditAnswers.setVisibility(View.VISIBLE);
                getViewModel().setIsEditingExamAnswers(false);
            }
        });

        // This same list is handed to the adapter; showCustomTest clears and refills it rather
        // than creating a new one.
        mItems = new ArrayList<>();
        mAnswerAdapter = new AnswerAdapter(mItems, CustomTestDetailActivity.this, this);
        mListViewAnswers.setAdapter(mAnswerAdapter);
        mListViewAnswers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to history entries through the view model; a null entry makes the
                // tap do nothing.
                MTOExamAnswer examAnswer = getViewModel().getHistoryAnswer(position);
                if(examAnswer == null) return;
                // in test protected mode only an unfinished test may be opened
                if(((!examAnswer.isView() && examAnswer.isTest() && !(examAnswer.isTest() && examAnswer.handedIn())) || !MTOPrefs.getTestProtected()))
                {
                    MTOSingleExamASInterface interface2 = new MTOSingleExamASInterface(Globals.examManager(), examAnswer, null);
                    // Choice shuffling here follows the practice randomization preference rather
                    // than being forced on.
                    interface2.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    interface2.option().setAutoAddWrongs(true);
                    interface2.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());
                    MTOAnswerSheetManager as_manager = new MTOAnswerSheetManager(interface2);
                    as_manager.option().setLimitedDuration(getViewModel().examDuration());
                    as_manager.option().setCanGiveHint(false);

                    // A handed-in answer that is not a view opens as a report; anything else
                    // reopens the answering screen to continue.
                    if (!examAnswer.isView() && examAnswer.handedIn()) {
                        // loadStruct, initPages and startAnswer run in order, each only if the
                        // previous returned 0; the first nonzero code stops the chain and its
                        // message is shown instead of opening the report.
                        int error = as_manager.loadStruct();
                        if (error == 0)
                            error = as_manager.initPages();
                        if (error == 0) {
                            error = as_manager.startAnswer();
                        }
                        if (error != 0) {
                            alertMessage(as_manager.getError());
                            return;
                        }
                        as_manager.setWeakReference(true);

                        Intent intent = new Intent();
                        intent.setClass(CustomTestDetailActivity.this, MTOAnswerReportActivity.class);
                        intent.putExtra("ARG_ASMANAGER", as_manager);
                        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                        startActivity(intent);
                    } else {
                        as_manager.setWeakReference(true);

                        Intent intent = new Intent();
                        intent.setClass(CustomTestDetailActivity.this, MTOSEAnswerQuestionActivity.class);
                        intent.putExtra("ARG_ASMANAGER", as_manager);
                        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                        intent.putExtra("ARG_Hidden_WrFaNoMa",true);
                        startActivity(intent);
                    }
                }
                else alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
            }
        });

        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Asks for confirmation with the exam title filled into the prompt; when the test has question
     * notes, a second confirmation about those notes must also be accepted before the view model
     * deletes. deleteSuccess then closes this screen.
     */
    void deleteCustomTest()
    {
        alertMessage(String.format(getString(R.string.want_to_delete_exam), getViewModel().examTitle()), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getViewModel().hasQuestionNotes()) {
                    alertMessage(getString(R.string.want_to_delete_exam_question_notes), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getViewModel().deleteCustomTest();
                        }
                    });
                }
                else
                    getViewModel().deleteCustomTest();
            }
        });
    }

    /**
     * Only delegates, so the score area and any other caller share one entry point.
     */
    void gotoExamAnswerReport()
    {
        openExamAnswerReport();
    }
    void openExamAnswerReport()
    {
        // Null or empty history returns silently; otherwise the last element of the array is the
        // one reviewed.
        MTOExamAnswer[] answers = Globals.examManager().localGetExamAnswers(getViewModel().getExamId());
        if(answers==null || answers.length==0)return;
        MTOExamAnswer examAnswer=answers[answers.length-1];
        // Review needs the view model to report a handed-in state; otherwise the user is told to
        // hand in first.
        if(getViewModel().getIsHandedIn())
        {
            {
                // Protected mode blocks the report entirely, whatever the chosen answer is.
                if (MTOPrefs.getTestProtected()) {
                    alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                } else {
                    MTOSingleExamASInterface interface2 = new MTOSingleExamASInterface(Globals.examManager(), examAnswer, null);
                    interface2.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                    interface2.option().setAutoAddWrongs(true);
                    interface2.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());
                    MTOAnswerSheetManager as_manager = new MTOAnswerSheetManager(interface2);

                    // If the chosen answer is a view or not handed in, nothing is opened and no
                    // message is shown.
                    if (!examAnswer.isView() && examAnswer.handedIn()) {    // View history report
                        // Same load, page set-up and start sequence as the history tap: any
                        // nonzero code aborts with the manager's error text.
                        int error = as_manager.loadStruct();
                        if (error == 0)
                            error = as_manager.initPages();
                        if (error == 0)
                            error = as_manager.startAnswer();
                        if (error != 0) {
                            alertMessage(as_manager.getError());
                            return;
                        }

                        as_manager.setWeakReference(true);
                        Intent intent = new Intent();
                        intent.setClass(CustomTestDetailActivity.this, MTOAnswerReportActivity.class);
                        intent.putExtra("ARG_ASMANAGER", as_manager);
                        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                        startActivity(intent);
                    }
                }
            }
        }
        else
        {
            alertMessage(getString(R.string.review_answer_history_after_handin));
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the left bar button and simply closes the screen.
        finish();
    }

    ScrollView mScrollView;

    TextView mTVTitle;
    TextView mTVQuestionsCount;
    TextView mTVDuration;
    TextView mTVFullScore;
    TextView mTVPassScore;
    TextView mTVTestTimes;
    /**
     * Shows the view model's progress value with one decimal and a percent sign.
     */
    TextView mTVProgress;

    Button mButtonStart;

    View mLayoutScore;
    /**
     * Its parent layout is shown only after at least one hand-in.
     */
    TextView mTVScore;

    View mLayoutDesc;
    TextView mTVDesc;
    /**
     * The answers toggle text carries the expand or collapse icon, while taps land on the separate
     * touch-area view.
     */
    TextView mTVExpandDesc,mTVExpandAnswers,mTVTouchAreaExpandAnswers;
    /**
     * The edit icon and the done and clear buttons are mutually exclusive: one set is visible
     * while the answers are expanded, none when collapsed.
     */
    ImageView mIVEditAnswers;
    Button mButtonEditAnswersDone,mButtonEditAnswersClear;

    View mLayoutAnswers;
    View mLayoutAnswersHeader;
    /**
     * One map per history entry, keyed id, date, handed_in, is_test, is_part, duration and score,
     * in the same order as the view model's history.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private AnswerAdapter mAnswerAdapter;
    private PopMenu mPopMenu;
    ListViewForScrollView mListViewAnswers;

    View mLayoutStart;

    @Override
    public Class<CustomTestDetailVM> getViewModelClass() {
        return CustomTestDetailVM.class;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showCustomTest(MTOCustomTest customTest,MTOExamAnswer[] examAnswers) {
        // A null test returns early and leaves every view showing its previous values.
        if (customTest == null) return;
        mTVTitle.setText(customTest.exam().title());
        mButtonStart.setText(getViewModel().getStartTitle());
        // Locale.US keeps digits and the decimal point fixed regardless of device language, e.g. a
        // progress of 37.24 shows as "37.2%" and a score of 8.5 as "8.50".
        mTVQuestionsCount.setText(String.format(Locale.US, "%d",customTest.exam().questionsCount()));
        mTVDuration.setText(MTODataConverter.localizedDuration(customTest.exam().duration()));
        mTVFullScore.setText(customTest.exam().realMaximumScore());
        mTVPassScore.setText(String.format(Locale.US, "%d", customTest.passScore()));
        mTVProgress.setText(String.format(Locale.US, "%.1f%%", getViewModel().getProgress()));
        mTVTestTimes.setText(String.format(Locale.US, "%d", getViewModel().getHandedInCount()));
        mTVScore.setText(String.format(Locale.US, "%.2f", getViewModel().getScore()));
        mTVDesc.setText(customTest.exam().desc());
        // The score area is hidden until the handed-in count reaches 1.
        if (getViewModel().getHandedInCount() > 0)
            mLayoutScore.setVisibility(View.VISIBLE);
        else
            mLayoutScore.setVisibility(View.GONE);

        // The list is emptied before refilling, so repeated reloads never duplicate rows.
        mItems.clear();
        if (examAnswers != null && examAnswers.length > 0) {
            mLayoutAnswersHeader.setVisibility(View.VISIBLE);
            ArrayList<String> answerIds = new ArrayList<>();
            for (MTOExamAnswer answer : examAnswers) {
                final HashMap<String, Object> row = new HashMap<>();
                row.put("id", answer.Id());
                row.put("date", MTODataConverter.localizedDateTimeShortFrom(answer.started()));
                row.put("handed_in", answer.handedIn());
                row.put("is_test", answer.isTest());
                row.put("is_part", answer.isPartQuestions());
                // Duration is shown only for handed-in answers; unfinished ones get an empty
                // string.
                if (answer.handedIn())
                    row.put("duration", MTODataConverter.localizedDuration(answer.duration()));
                else
                    row.put("duration", "");
                // Unfinished answers have no final score, so the correct count is read from the
                // exam manager and shown against the question total, e.g. 7 correct of 20
                // questions gives "7/20".
                if (!answer.handedIn()) {
                MTOInteger nrOfCorrect = new MTOInteger();
                MTOInteger nrOfWrong = new MTOInteger();
                MTOInteger nrOfUnanswered = new MTOInteger();
                MTOFloat score = new MTOFloat();
                Globals.examManager().localGetExamAnswerTotal(answer.Id(), nrOfCorrect, nrOfWrong, nrOfUnanswered, score);
                row.put("score", String.format(Locale.US, "%d/%d", nrOfCorrect.value, customTest.exam().questionsCount()));
                }
                else {
                    row.put("score", MTODataConverter.localizedScore(answer.score(), false));
                }
                mItems.add(row);
            }
            // The adapter's editing mode is restored from the view model flag so a reload keeps
            // the list in or out of edit mode.
            mAnswerAdapter.setEditing(getViewModel().getIsEditingExamAnswers());
            mAnswerAdapter.setDontDeleteLast(true);
            mAnswerAdapter.notifyDataSetChanged();
        } else
            mLayoutAnswersHeader.setVisibility(View.GONE);
    }

    @Override
    public void expandDesc(boolean expand) {
        // Swaps the toggle icon to collapse when expanding and back to expand when collapsing,
        // with the description shown or hidden to match.
        if(expand){
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse,0,0,0);
            mLayoutDesc.setVisibility(View.VISIBLE);
        }
        else{
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand,0,0,0);
            mLayoutDesc.setVisibility(View.GONE);
        }
    }

    @Override
    public void expandAnswers(boolean expand) {
        if(expand){
            mTVExpandAnswers.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse,0,0,0);
            mLayoutAnswers.setVisibility(View.VISIBLE);
            // Expanding restores whichever control set matches the editing flag: either the edit
            // icon (kept hidden in test protected mode), or the done and clear buttons.
            if (getViewModel().getIsEditingExamAnswers()) {
                mIVEditAnswers.setVisibility(View.GONE);
                mButtonEditAnswersDone.setVisibility(View.VISIBLE);
                mButtonEditAnswersClear.setVisibility(View.VISIBLE);

            } else {
                mIVEditAnswers.setVisibility(MTOPrefs.getTestProtected() ? View.GONE : View.VISIBLE);
                mButtonEditAnswersDone.setVisibility(View.GONE);
                mButtonEditAnswersClear.setVisibility(View.GONE);
            }
        }
        else {
            // Collapsing hides all three edit controls as well, whatever the editing flag holds.
            mTVExpandAnswers.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand,0,0,0);
            mLayoutAnswers.setVisibility(View.GONE);
            mIVEditAnswers.setVisibility(View.GONE);
            mButtonEditAnswersDone.setVisibility(View.GONE);
            mButtonEditAnswersClear.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate and each return from an
        // answering, report or PDF screen started here.
        getViewModel().reloadData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void deleteSuccess() {
        // Called by the view model once the test is deleted; closing avoids showing a test that no
        // longer exists.
        finish();
    }

    @Override
    public void deleteExamAnswer(String examAnswerId) {
        // Invoked from the adapter for a single row; the view model removes the entry and the list
        // is then redrawn.
        getViewModel().deleteExamAnswer(examAnswerId);
        mAnswerAdapter.notifyDataSetChanged();
    }
}
