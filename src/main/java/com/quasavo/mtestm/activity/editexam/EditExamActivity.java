/*
 * Lets the user edit an exam's header fields (title, duration, option numbering, description,
 * whether it is scored, whether it has sections) above a list of its sections and questions.
 * Before every save, draft save or auto-save, willSave copies the form into the view model. The
 * view model answers through showExam, didPreview, didSave and didUnsave. A Handler timer
 * auto-saves a draft on a fixed interval between onStart and onStop. Adding or tapping a list item
 * opens EditExamQuestionActivity with the exam handle and a position, and a RESULT_OK reply
 * refreshes the full-score label and the list.
 */
package com.quasavo.mtestm.activity.editexam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.editexam.EditExamMainAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.viewinterface.editexam.IEditExamView;
import com.quasavo.mtestm.viewmodel.editexam.EditExamViewModel;

import java.util.Locale;

public class EditExamActivity extends BaseActivity<IEditExamView, EditExamViewModel>
        implements IEditExamView, EditExamMainAdapter.EditExamMainCallBack {

    static final String TAG = "EditExamActivity";
    /**
     * Intent extra key for the original exam id; EditExamDraftsActivity sets it only when a
     * draft's original id is above zero.
     */
    static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    EditText mEditTitle, mEditDuration;
    Spinner mSpinnerOptionType;
    EditText mEditDesc;
    Spinner mSpinnerExamHasScore;
    Spinner mSpinnerExamHasSection;
    TextView mTVAddSection;
    TextView mTVFullScore;
    TextView mTVSaveDraft;
    TextView mTVPreview;
    ListViewForScrollView mListView;
    EditExamMainAdapter mEditExamAdapter;
    /**
     * A null handler means no auto-save is scheduled; onStart creates it and onStop removes the
     * callback and sets it back to null.
     */
    private Handler mSaveDraftTimerHandler;
    private Runnable mSaveDraftRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no timer so the first onStart schedules one.
        mSaveDraftTimerHandler = null;
        setContentView(R.layout.activity_edit_exam);

        // Abnormal data ends the screen before any view is bound or the view model is attached.
        if (getViewModel().getIsDataAbnormal()) {
            toastMessage(MTestMApplication.sContext.getString(R.string.abnormal_data_encountered));
            finish();
            return;
        }

        mEditTitle = (EditText) findViewById(R.id.edit_title);
        mEditDuration = (EditText) findViewById(R.id.edit_duration);
        mSpinnerOptionType = (Spinner) findViewById(R.id.spinner_optiontype);
        mEditDesc = (EditText) findViewById(R.id.edit_desc);
        mSpinnerExamHasScore = (Spinner) findViewById(R.id.spinner_exam_has_score);
        mSpinnerExamHasSection = (Spinner) findViewById(R.id.spinner_exam_has_section);
        mTVAddSection = (TextView) findViewById(R.id.tv_add_section);
        mTVSaveDraft = (TextView) findViewById(R.id.tv_save_as_draft);
        mTVPreview = (TextView) findViewById(R.id.tv_preview);
        mTVFullScore = (TextView) findViewById(R.id.exam_full_score);
        mListView = (ListViewForScrollView) findViewById(R.id.list_view_edit_exam);

        createNavigationBar(R.layout.actionbar_edit_exam, R.id.navigation_titleview, R.id.navigation_cancel,
                R.id.navigation_update, getString(R.string.edit_exam));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unsave();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the current form text into the view model first, so edits typed since the
                // last sync are included in the save.
                willSave();
                getViewModel().save();
            }
        });

        // The spinner adapters must be in place before showExam calls setSelection on them.
        ArrayAdapter<CharSequence> adapterOptionType = ArrayAdapter.createFromResource(this,
                R.array.option_no_type, android.R.layout.simple_spinner_item);
        adapterOptionType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerOptionType.setAdapter(adapterOptionType);

        ArrayAdapter<CharSequence> adapterExamHasScore = ArrayAdapter.createFromResource(this,
                R.array.exam_has_score, android.R.layout.simple_spinner_item);
        adapterExamHasScore.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerExamHasScore.setAdapter(adapterExamHasScore);

        ArrayAdapter<CharSequence> adapterExamHasSection = ArrayAdapter.createFromResource(this,
                R.array.exam_has_sections, android.R.layout.simple_spinner_item);
        adapterExamHasSection.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerExamHasSection.setAdapter(adapterExamHasSection);

        mTVAddSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddSection();
            }
        });

        mTVSaveDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                willSave();
                // A manual draft save passes false; the auto-save timer passes true.
                getViewModel().saveDraft(false);
            }
        });

        mTVPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().willPreview();
            }
        });

        // Attaches this view to the view model only after every widget and listener exists, so
        // callbacks such as showExam can use them.
        setModelView(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference is multiplied by 60 to get seconds and later by 1000 to get milliseconds;
        // for example, 5 gives 300 s and a 300000 ms delay.
        int autoSaveDraftIntervalInSecond = MTOPrefs.getAutoSaveDraftInterval() * 60;
        // Schedules only when no handler exists, so a second onStart without an onStop does not
        // start a second timer.
        if (mSaveDraftTimerHandler == null) {
            mSaveDraftTimerHandler = new Handler();
            mSaveDraftRunnable = new Runnable() {
                @Override
                public void run() {
                    willSave();
                    if (getViewModel() != null)
                        getViewModel().saveDraft(true);
                    // Reposts itself, so auto-save repeats until onStop removes the pending
                    // callback.
                    mSaveDraftTimerHandler.postDelayed(this, autoSaveDraftIntervalInSecond * 1000);
                }
            };
            mSaveDraftTimerHandler.postDelayed(mSaveDraftRunnable, autoSaveDraftIntervalInSecond * 1000);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSaveDraftTimerHandler != null) {
            mSaveDraftTimerHandler.removeCallbacks(mSaveDraftRunnable);
            // Dropping the handler lets the next onStart rebuild the timer and re-read the
            // interval preference.
            mSaveDraftTimerHandler = null;
        }
    }

    /**
     * Copies the form into the view model. A duration that fails to parse (empty, non-numeric or
     * out of int range) is stored as 0.
     */
    void willSave() {
        getViewModel().setTitle(mEditTitle.getText().toString());
        int duration = 0;
        try {
            duration = Integer.parseInt(mEditDuration.getText().toString());
        } catch (Exception ignored) {
        }
        getViewModel().setDuration(duration);
        // Stores the spinner index as the option numbering type; showExam restores it with
        // setSelection on the same index.
        getViewModel().setOptionNoType(mSpinnerOptionType.getSelectedItemPosition());
        getViewModel().setDescription(mEditDesc.getText().toString());
    }

    /**
     * Shows a confirmation dialog; only the yes listener calls the view model's unsave, which in
     * turn leads to didUnsave.
     */
    public void unsave() {
        alertMessage(getString(R.string.unsave_edit_exam), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getViewModel().unsave();
            }
        });
    }

    /**
     * Recomputes the full-score label after a score, section or question change. It does nothing
     * until the view model has an exam.
     */
    void refreshData() {
        if (getViewModel().getExam() == null) {
            return;
        }
        final String fullScore;
        if (getViewModel().getExam().hasScore()) {
            // "%.0f" rounds to a whole number with HALF_UP, so a total of 87.5 shows as "88".
            // Unscored exams always show "100%".
            fullScore = String.format(Locale.US, "%.0f", getViewModel().getExam().totalScore());
        } else {
            fullScore = "100%";
        }
        mTVFullScore.setText(fullScore);
        // The adapter is null until showExam has run.
        if (mEditExamAdapter != null) {
            mEditExamAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the cancel button, so it never discards edits
        // silently.
        unsave();
    }

    @Override
    public Class<EditExamViewModel> getViewModelClass() {
        return EditExamViewModel.class;
    }

    @Override
    public void showExam(MTOEditExam exam) {
        if (exam == null) {
            return;
        }
        // Publishes the exam in the application-wide sExam field; didSave and didUnsave clear it.
        MTestMApplication.getInstance().sExam = exam;

        // Hide keyboard
        hideKeyboard();

        mEditTitle.setText(getViewModel().getTitle());
        mEditDuration.setText(String.valueOf(getViewModel().getDuration()));
        mSpinnerOptionType.setSelection(getViewModel().getOptionNoType());
        mEditDesc.setText(getViewModel().getDescription());

        final String fullScore;
        if (exam.hasScore()) {
            fullScore = String.format(Locale.US, "%.0f", exam.totalScore());
        } else {
            fullScore = "100%";
        }
        mTVFullScore.setText(fullScore);
        if (getViewModel().getHasSection()) {
            mTVAddSection.setVisibility(View.VISIBLE);
        } else {
            mTVAddSection.setVisibility(View.GONE);
        }

        // A new adapter is built each time showExam runs, bound to the exam passed in.
        mEditExamAdapter = new EditExamMainAdapter(this, exam, this);
        mListView.setAdapter(mEditExamAdapter);
        mEditExamAdapter.notifyDataSetChanged();

        // Index 0 means scored and 1 means unscored, matching pos == 0 in the listener. The
        // selection is set without animation and before the listener is attached.
        mSpinnerExamHasScore.setSelection(getViewModel().getHasScore() ? 0 : 1, false);
        mSpinnerExamHasScore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (getViewModel() != null) {
                    getViewModel().setHasScore(pos == 0);
                    // Changing the score mode changes how refreshData builds the full-score label.
                    refreshData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSpinnerExamHasSection.setSelection(getViewModel().getHasSection() ? 0 : 1, false);
        mSpinnerExamHasSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (getViewModel() != null) {
                    getViewModel().setHasSection(pos == 0);
                    refreshData();
                    // The add-section button is shown only while the exam has sections, in step
                    // with the initial state set above.
                    if (getViewModel().getHasSection()) {
                        mTVAddSection.setVisibility(View.VISIBLE);
                    } else {
                        mTVAddSection.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void didPreview(String examId) {
        // Builds a view-only answer record that is not a test, is not saved and has no batch, then
        // opens it on the answer sheet screen.
        MTOExamAnswer examAnswer = new MTOExamAnswer();
        examAnswer.setExamId(examId);
        examAnswer.setIsTest(false);
        examAnswer.setIsView(true);
        examAnswer.setNeedSave(false);
        examAnswer.setIsPartQuestions(false);
        examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
        examAnswer.setFullScore(getViewModel().fullScore());
        examAnswer.setTitle(getViewModel().getTitle());
        MTOSingleExamASInterface examASInterface = new MTOSingleExamASInterface(Globals.examManager(), examAnswer, null);
        // Choice options are shown in their stored order rather than randomized.
        examASInterface.option().setParamRandomedChoiceOptions(false);
        MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(examASInterface);
        asManager.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(this, MTOSEAnswerQuestionActivity.class);
        // The manager is passed as an intent extra, so it must be Serializable or Parcelable.
        intent.putExtra("ARG_ASMANAGER", asManager);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        intent.putExtra("ARG_Hidden_WrFaNoMa", true);

        startActivity(intent);
    }

    @Override
    public void didSave() {
        getViewModel().getExam().Id();
        // Clears the global exam set in showExam before the screen closes.
        MTestMApplication.getInstance().sExam = null;
        finish();
    }

    @Override
    public void didUnsave() {
        MTestMApplication.getInstance().sExam = null;
        finish();
    }

    /**
     * All launches of EditExamQuestionActivity share this request code; only this code together
     * with RESULT_OK triggers a refresh.
     */
    final static int REQUEST_EDIT_QUESTION = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_QUESTION && resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }

    @Override
    public void onClickSection(int questionPosition) {
        Intent intent = new Intent();
        intent.setClass(this, EditExamQuestionActivity.class);
        intent.putExtra("ARG_EXAM_HANDLE", getViewModel().getExamHandle());
        intent.putExtra("ARG_QUESTION_POSITION", questionPosition);

        startActivityForResult(intent, REQUEST_EDIT_QUESTION);
    }

    @Override
    public void onClickQuestion(int questionPosition) {
        Intent intent = new Intent();
        intent.setClass(this, EditExamQuestionActivity.class);
        intent.putExtra("ARG_EXAM_HANDLE", getViewModel().getExamHandle());
        intent.putExtra("ARG_QUESTION_POSITION", questionPosition);

        startActivityForResult(intent, REQUEST_EDIT_QUESTION);
    }

    public void onAddSection() {
        // The view model inserts the section and returns its position. The list is refreshed
        // before the editor opens, so the new item stays listed even if the editor returns without
        // RESULT_OK.
        int pos = getViewModel().addSection();
        refreshData();

        Intent intent = new Intent();
        intent.setClass(this, EditExamQuestionActivity.class);
        intent.putExtra("ARG_EXAM_HANDLE", getViewModel().getExamHandle());
        intent.putExtra("ARG_QUESTION_POSITION", pos);

        startActivityForResult(intent, REQUEST_EDIT_QUESTION);
    }

    @Override
    public void onAddQuestion() {
        // Same add-then-edit sequence as onAddSection, for a question added at the position the
        // view model returns.
        int pos = getViewModel().addQuestion();
        refreshData();

        Intent intent = new Intent();
        intent.setClass(this, EditExamQuestionActivity.class);
        intent.putExtra("ARG_EXAM_HANDLE", getViewModel().getExamHandle());
        intent.putExtra("ARG_QUESTION_POSITION", pos);

        startActivityForResult(intent, REQUEST_EDIT_QUESTION);
    }

    @Override
    public void onAddQuestionInSection(int sectionPosition) {
        // The new question goes into the given section, and the editor receives the position the
        // view model returns.
        int pos = getViewModel().addQuestionInSection(sectionPosition);
        refreshData();

        Intent intent = new Intent();
        intent.setClass(this, EditExamQuestionActivity.class);
        intent.putExtra("ARG_EXAM_HANDLE", getViewModel().getExamHandle());
        intent.putExtra("ARG_QUESTION_POSITION", pos);

        startActivityForResult(intent, REQUEST_EDIT_QUESTION);
    }
}
