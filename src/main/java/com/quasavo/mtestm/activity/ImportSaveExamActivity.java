/*
 * Lets the user review and edit an imported exam, then preview it or store it as a new exam or as
 * an update of an existing one. The view model supplies the exam and calls back through showExam,
 * showErrorAndExit and successMessage. showExam fills the form and switches between the level-exam
 * layout and the regular layout. Preview saves the exam and opens it read-only. Save checks the
 * title and duration, pushes every field to the view model and asks where to store the exam; the
 * picker's answer comes back in onActivityResult, which picks add or overwrite. mLevelDefaultProp
 * is shared by the answer-mode spinner, the single level-duration box and the level screens, so
 * the box must be flushed with saveEditLevelDuration before the mode changes or the object is
 * handed on.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.levelexam.LEUpdateLevelsActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;
import com.quasavo.mtestm.model.ExamLevelDefaultProp;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewinterface.IImportSaveExamView;
import com.quasavo.mtestm.viewmodel.ImportSaveExamVM;

import java.util.Locale;

/**
 * Serves as both the host activity of ImportSaveExamVM and its view, since setModelView(this)
 * hands this instance to the view model as the IImportSaveExamView.
 */
public class ImportSaveExamActivity
        extends BaseActivity<IImportSaveExamView, ImportSaveExamVM>
        implements IImportSaveExamView {
    static final String TAG = "ImportSaveExamActivity";
    /**
     * The two request codes tell onActivityResult which ChooseFolderActivity launch returned: a
     * folder for a new exam, or an existing exam to update.
     */
    static final int REQUEST_CHOOSE_FOLDER = 1001;
    static final int REQUEST_CHOOSE_EXAM = 1002;

    EditText mEditTitle;
    TextView mTVTitleLenTip;
    EditText mEditDuration;
    EditText mEditDesc;
    TextView mTVDescLenTip;
    EditText mEditKeywords;
    TextView mTVKeywordsLenTip;

    Spinner mSpinnerOptionType;
    Spinner mSpinnerRandomQuestions;
    TextView mMaxScoreTextView;
    Spinner mSpinnerLevelAnswerMode;
    Spinner mSpinnerLevelRankMode;

    Button mButtonPreview;
    Button mButtonSave;

    View mMaxScoreLayout;
    View mDurationLayout;
    View mRandomQuestionsLayout;
    View mLevelSettingsLayout;
    TextView mTVLevelSettings;
    View mDefaultLevelSettingsLayout;
    View mLevelRankModeLayout;

    TextView mTVLevelDurationTitle;
    TextView mTVLevelDurationSuffix;
    EditText mEditLevelDuration;

    TextView mTVApplyDefaultProp;
    /**
     * Holds the default level settings. One duration box edits levelDuration when answerMode is 0
     * (shown in minutes) and questionDuration otherwise (shown in seconds).
     */
    ExamLevelDefaultProp mLevelDefaultProp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_save_exam);

        mEditTitle = findViewById(R.id.edit_title);
        mTVTitleLenTip = findViewById(R.id.tv_title_len_tip);
        mMaxScoreTextView = findViewById(R.id.maxscore_text_view);
        mEditDuration = findViewById(R.id.edit_duration);
        mSpinnerOptionType = findViewById(R.id.spinner_optiontype);
        mSpinnerRandomQuestions = findViewById(R.id.spinner_random_questions);
        mEditDesc = findViewById(R.id.edit_desc);
        mTVDescLenTip = findViewById(R.id.tv_desc_len_tip);
        mEditKeywords = findViewById(R.id.edit_keywords);
        mTVKeywordsLenTip = findViewById(R.id.tv_keywords_len_tip);

        mButtonPreview = findViewById(R.id.button_preview);
        mButtonSave = findViewById(R.id.button_save);

        mMaxScoreLayout = (LinearLayout) findViewById(R.id.layout_maxscore);
        mDurationLayout = (LinearLayout) findViewById(R.id.layout_duration);
        mRandomQuestionsLayout = (LinearLayout) findViewById(R.id.layout_random_questions);

        mLevelSettingsLayout = (LinearLayout) findViewById(R.id.layout_level_settings);
        mTVLevelSettings = findViewById(R.id.tv_level_settings);
        mDefaultLevelSettingsLayout = (LinearLayout) findViewById(R.id.layout_default_level_settings);

        mSpinnerLevelAnswerMode = findViewById(R.id.spinner_level_answer_mode);
        mTVLevelDurationTitle = findViewById(R.id.tv_level_duration_title);
        mTVLevelDurationSuffix = findViewById(R.id.tv_level_duration_suffix);
        mEditLevelDuration = findViewById(R.id.edit_level_duration);

        mLevelRankModeLayout = (LinearLayout) findViewById(R.id.layout_level_rank_mode);
        mSpinnerLevelRankMode = findViewById(R.id.spinner_level_rank_mode);

        mTVApplyDefaultProp = findViewById(R.id.tv_apply_defaultprop);

        // Created before any listener is attached and before setModelView, so the spinner
        // callbacks and showExam always find it set.
        mLevelDefaultProp = new ExamLevelDefaultProp();

        createNavigationBar(R.layout.actionbar_importmain,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.import_exam));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The length filter stops input at the maximum, and the watcher shows the live count. For
        // example, 12 characters show "12/N", where N is EXAM_TITLE_MAXLEN. Locale.US keeps the
        // digits ASCII.
        mEditTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.EXAM_TITLE_MAXLEN)});
        mEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                mTVTitleLenTip.setText(String.format(Locale.US, "%d/%d", length, Constants.EXAM_TITLE_MAXLEN));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Same cap-and-counter pattern as the title, using the description limit.
        mEditDesc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.EXAM_DESC_MAXLEN)});
        mEditDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                mTVDescLenTip.setText(String.format(Locale.US, "%d/%d", length, Constants.EXAM_DESC_MAXLEN));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Same cap-and-counter pattern again, using the keywords limit.
        mEditKeywords.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constants.EXAM_KEYWORDS_MAXLEN)});
        mEditKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                mTVKeywordsLenTip.setText(String.format(Locale.US, "%d/%d", length, Constants.EXAM_KEYWORDS_MAXLEN));
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // The spinner positions are used directly as values: the option-type position goes to
        // setOptionNoType, and position 0 of the random-questions spinner means random order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.option_no_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerOptionType.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.random_questions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRandomQuestions.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.level_answer_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerLevelAnswerMode.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.level_rank_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerLevelRankMode.setAdapter(adapter);

        // When the mode really changes, the box's current number is stored under the old mode
        // before answerMode is switched; the refresh then loads the new mode's value. For example,
        // in mode 0 with the box at "10", picking mode 1 sets levelDuration to 10, then shows
        // questionDuration. If the same position is picked again, only the refresh runs.
        mSpinnerLevelAnswerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mLevelDefaultProp.answerMode != position) {
                    saveEditLevelDuration();
                    mLevelDefaultProp.answerMode = position;
                }
                refreshLevelDefaultProp();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Only records the rank mode; no other view depends on it, so no refresh is needed.
        mSpinnerLevelRankMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mLevelDefaultProp.rankMode != position) {
                    mLevelDefaultProp.rankMode = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The box is flushed first so the level editor receives the duration as currently typed,
        // together with the imported exam's id.
        mLevelSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEditLevelDuration();
                Intent intent = new Intent();
                intent.setClass(ImportSaveExamActivity.this, LEUpdateLevelsActivity.class);
                intent.putExtra("ARG_EXAM_ID", getViewModel().getImportedExamId());
                intent.putExtra("ARG_LEVEL_DEFAULT_PROP", mLevelDefaultProp);
                startActivity(intent);
            }
        });

        // Flushes the box, then asks the view model to apply the defaults to every level of the
        // exam.
        mTVApplyDefaultProp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEditLevelDuration();
                getViewModel().applyExamAllLevelsProp(mLevelDefaultProp);
            }
        });

        // Registers this activity as the view model's view, after the listeners above are wired.
        setModelView(this);

        mButtonPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pushes the two spinner choices and saves the imported exam before building the
                // preview, which refers to the exam only by its id.
                getViewModel().setOptionNoType(mSpinnerOptionType.getSelectedItemPosition());
                getViewModel().setRandomQuestions(mSpinnerRandomQuestions.getSelectedItemPosition() == 0);
                getViewModel().saveImportedExam();

                // Sets up a view-only, non-test session that needs no saving, covers all questions
                // and has full score 0. The title comes straight from the box, because setTitle is
                // not called on this path.
                MTOExamAnswer answer = new MTOExamAnswer();
                answer.setExamId(getViewModel().getImportedExamId());
                answer.setIsTest(false);
                answer.setIsView(true);
                answer.setNeedSave(false);
                answer.setIsPartQuestions(false);
                answer.setBatchType(0);
                answer.setFullScore(0.0);
                answer.setTitle(mEditTitle.getText().toString());

                // Choice order in the preview follows the practice randomization preference.
                MTOSingleExamASInterface asif = new MTOSingleExamASInterface(Globals.examManager(), answer, null);
                asif.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());

                MTOAnswerSheetManager manager = new MTOAnswerSheetManager(asif);
                manager.setWeakReference(true);

                Intent intent = new Intent();
                intent.setClass(ImportSaveExamActivity.this, MTOSEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", manager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                intent.putExtra("ARG_Hidden_WrFaNoMa", true);
                startActivity(intent);
            }
        });

        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed title is used only for the empty check, so "   " is rejected.
                // setTitle later receives the untrimmed text.
                String title = mEditTitle.getText().toString().trim();
                if (title.length() == 0) {
                    alertMessage(getString(R.string.title_cannot_be_empty));
                    return;
                }

                // Level exams have no overall duration. Their box is flushed into
                // mLevelDefaultProp instead of being validated here.
                if (getViewModel().isLevelExam()) {
                    saveEditLevelDuration();
                } else {
                    String s = mEditDuration.getText().toString().trim();
                    // An empty box becomes "0", which the check below rejects. "45" passes, and
                    // setDuration receives 45.
                    int duration = Integer.valueOf(s == null || s.length()  == 0 ? "0" : s);
                    // Values below 1 are rejected, so any accepted duration is at least 1.
                    if (duration < 1) {
                        alertMessage(getString(R.string.duration_less_than_1_mins));
                        return;
                    }
                    getViewModel().setDuration(duration);
                }

                // Every field reaches the view model before the popup opens, so whichever store
                // path onActivityResult later takes uses these values. Nothing is stored until a
                // folder or exam is picked.
                getViewModel().setTitle(mEditTitle.getText().toString());
                getViewModel().setOptionNoType(mSpinnerOptionType.getSelectedItemPosition());
                getViewModel().setRandomQuestions(mSpinnerRandomQuestions.getSelectedItemPosition() == 0);
                getViewModel().setDescription(mEditDesc.getText().toString());
                getViewModel().setKeywords(mEditKeywords.getText().toString());

                PopupMenu popupMenu =  new PopupMenu(ImportSaveExamActivity.this, mButtonSave);
                popupMenu.getMenuInflater().inflate(R.menu.import_main_save_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // "Add new" opens the picker for folders only, with the intent to save.
                        // "Update" opens it for exams, limited to the user's own exams and
                        // including level exams.
                        if (menuItem.getItemId() == R.id.add_new_exam) {
                            Intent intent = new Intent();
                            intent.setClass(ImportSaveExamActivity.this, ChooseFolderActivity.class);
                            intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", true);
                            intent.putExtra("ARG_WOULD_SAVE", true);
                            startActivityForResult(intent, REQUEST_CHOOSE_FOLDER);
                            toastLongMessage(getString(R.string.choose_location_to_save_exam));

                        } else if (menuItem.getItemId() == R.id.update_exam) {
                            Intent intent = new Intent();
                            intent.setClass(ImportSaveExamActivity.this, ChooseFolderActivity.class);
                            intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", false);
                            intent.putExtra("ARG_MYEXAMS_ONLY", true);
                            intent.putExtra("ARG_INCLUDE_LEVEL_EXAM", true);
                            startActivityForResult(intent, REQUEST_CHOOSE_EXAM);
                            toastLongMessage(getString(R.string.choose_exam_to_upgrade));
                        }
                        // Returns true for every item, so each click counts as handled.
                        return true;
                    }
                });

                popupMenu.show();
            }
        });
    }

    @Override
    public Class<ImportSaveExamVM> getViewModelClass() {
        return ImportSaveExamVM.class;
    }

    /**
     * Reads the box, treating empty as 0, and stores the number in the field for the current
     * answerMode. It must run before answerMode changes; otherwise the typed value would be
     * written under the wrong mode or lost when the box is refreshed.
     */
    void saveEditLevelDuration() {
        String s = mEditLevelDuration.getText().toString().trim();
        int duration = Integer.valueOf(s == null || s.length()  == 0 ? "0" : s);
        if (mLevelDefaultProp.answerMode == 0) {
            mLevelDefaultProp.levelDuration = duration;
        } else {
            mLevelDefaultProp.questionDuration = duration;
        }
    }

    /**
     * Does the reverse of saveEditLevelDuration: it shows the field for the current mode with the
     * matching title and unit, minutes for mode 0 and seconds otherwise.
     */
    void refreshLevelDefaultProp() {
        if (mLevelDefaultProp.answerMode == 0) {
            mTVLevelDurationTitle.setText(getString(R.string.level_time_limit));
            mTVLevelDurationSuffix.setText(getString(R.string.mins));
            mEditLevelDuration.setText(String.format(Locale.US, "%d", mLevelDefaultProp.levelDuration));
        } else {
            mTVLevelDurationTitle.setText(getString(R.string.question_time_limit));
            mTVLevelDurationSuffix.setText(getString(R.string.secs));
            mEditLevelDuration.setText(String.format(Locale.US, "%d", mLevelDefaultProp.questionDuration));
        }
    }

    @Override
    public void showExam() {
        hideKeyboard();

        // With no imported exam, the method returns after hiding the keyboard and leaves the form
        // as it is.
        MTOExam exam = getViewModel().getImportedExam();
        if (exam == null) {
            return;
        }

        // Level exams show the level count and default-settings section and hide duration, maximum
        // score and random order; regular exams do the opposite.
        if (exam.isLevelExam()) {
            mLevelSettingsLayout.setVisibility(View.VISIBLE);
            mDefaultLevelSettingsLayout.setVisibility(View.VISIBLE);
            mDurationLayout.setVisibility(View.GONE);
            mMaxScoreLayout.setVisibility(View.GONE);
            mRandomQuestionsLayout.setVisibility(View.GONE);

            mTVLevelSettings.setText(String.format(Locale.US, "%d", exam.levelsCount()));

            // setSelection can trigger the answer-mode listener. The position already matches
            // answerMode, so only the refresh runs and no value is overwritten.
            mSpinnerLevelAnswerMode.setSelection(mLevelDefaultProp.answerMode);
            mSpinnerLevelRankMode.setSelection(mLevelDefaultProp.rankMode);

            refreshLevelDefaultProp();
        } else {
            mLevelSettingsLayout.setVisibility(View.GONE);
            mDefaultLevelSettingsLayout.setVisibility(View.GONE);
            mDurationLayout.setVisibility(View.VISIBLE);
            mMaxScoreLayout.setVisibility(View.VISIBLE);
            mRandomQuestionsLayout.setVisibility(View.VISIBLE);
        }

        mEditTitle.setText(exam.title());
        // exam.duration() is divided by 60 using integer division. For example, 5400 gives 90.
        // Anything under 60, including 0, gives 0, which becomes the default of 60.
        int duration = exam.duration() / 60;
        if (duration < 1) {
            duration = 60;
        }
        mEditDuration.setText(String.valueOf(duration));
        mMaxScoreTextView.setText(exam.realMaximumScore());
        mSpinnerOptionType.setSelection(exam.optionNoType());
        // Position 0 means random, matching the == 0 checks in the Preview and Save handlers.
        mSpinnerRandomQuestions.setSelection(exam.randomQuestions() ? 0 : 1);
        mEditDesc.setText(exam.desc());
        mEditKeywords.setText(exam.keywords());
    }

    @Override
    public void showErrorAndExit(String message) {
        // The activity closes once the dialog is dismissed, so the user cannot keep editing after
        // an error.
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }

    @Override
    public void successMessage(String message) {
        // Success also closes the activity after the user dismisses the message.
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A chosen folder stores the imported exam as a new exam in that folder.
        if (REQUEST_CHOOSE_FOLDER == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Folder folder = (Folder) data.getExtras().getSerializable("ARG_FOLDER");
                getViewModel().addImportedExam(folder.id());
            }

        } else if (REQUEST_CHOOSE_EXAM == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                Folder folder = (Folder) bundle.getSerializable("ARG_FOLDER");
                String oldExamId = (String) bundle.getSerializable("ARG_EXAMID");
                String oldExamTitle = (String) bundle.getSerializable("ARG_EXAMTITLE");

                // There are three branches. An exam the user has published, and one that cannot be
                // overwritten, both take the add path with the old exam's id. Only an exam that
                // can be overwritten is overwritten in place.
                if (getViewModel().isMyPublishExam(oldExamId)) {
                    getViewModel().addImportedExam(folder.id(), oldExamId);
                } else if (getViewModel().canOverwriteExam(oldExamId)) {
                    getViewModel().overwriteExam(folder.id(), oldExamId);
                } else {
                    getViewModel().addImportedExam(folder.id(), oldExamId);
                }
            }
        }
    }
}
