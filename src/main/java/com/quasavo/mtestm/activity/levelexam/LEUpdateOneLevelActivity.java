/*
 * Lets the user edit one exam level's properties and then save or discard them. onCreate wires
 * each widget to an MTOExamLevel held by the view model. Spinner and text listeners write changes
 * straight into that object and mark the model modified, while showView, refreshLevelProp and
 * onExamLevelModified copy values back into the widgets. One duration field holds minutes of
 * whole-level time when answer mode is 0 and seconds per question otherwise, so its text is
 * committed through saveEditLevelDuration before the mode changes, before defaults are restored
 * and before the level is saved. Saving ends with RESULT_OK after a dialog, and cancelling ends
 * with RESULT_CANCELED.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.adapter.SectionAdapter;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.levelexam.ILEUpdateOneLevelView;
import com.quasavo.mtestm.viewmodel.levelexam.LEUpdateOneLevelViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class LEUpdateOneLevelActivity extends BaseActivity<ILEUpdateOneLevelView, LEUpdateOneLevelViewModel>
        implements ILEUpdateOneLevelView, SectionAdapter.MySectionCallBack {
    /**
     * Set once the navigation bar has been swapped to cancel/save, so onExamLevelModified rebuilds
     * the bar only on its first call.
     */
    boolean mExamLevelModified;
    /**
     * Level title with a 1-based number, reused when the navigation bar is rebuilt.
     */
    String mPageTitle;
    EditText mEditTitle;
    /**
     * Holds minutes when answer mode is 0 and seconds per question otherwise; refreshLevelProp
     * sets the matching labels.
     */
    EditText mEditLevelDuration;
    TextView mTVLevelDurationTitle;
    TextView mTVLevelDurationSuffix;
    TextView mTVLevelQuestions;
    ClearEditText mEditMaxWrongs;
    Spinner mSpinnerQuestionsRule;
    Spinner mSpinnerLevelAnswerMode;
    ListViewForScrollView mListView;
    /**
     * Row offering to restore default properties, shown only while a default exists and the level
     * differs from it.
     */
    View mRestoreDefaultPropLayout;
    TextView mTVRestoreDefaultProp;
    View mLevelRankModeLayout;
    Spinner mSpinnerLevelRankMode;
    SectionAdapter mAdapter;

    @Override
    public Class<LEUpdateOneLevelViewModel> getViewModelClass() {
        return LEUpdateOneLevelViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_le_update_level);
        ButterKnife.bind(this);

        mExamLevelModified = false;
        mEditTitle = (EditText)findViewById(R.id.edit_title);
        mTVLevelQuestions = (TextView)findViewById(R.id.tv_level_questions);
        mEditMaxWrongs = (ClearEditText)findViewById(R.id.edit_max_wrongs);
        mSpinnerQuestionsRule = (Spinner)findViewById(R.id.spinner_questions_rule);
        mListView = (ListViewForScrollView)findViewById(R.id.lv_sections);
        // The activity is both the context and the section callback, so section changes come back
        // through refreshView.
        mAdapter = new SectionAdapter(this, this);
        mListView.setAdapter(mAdapter);
        mSpinnerLevelAnswerMode = (Spinner)findViewById(R.id.spinner_level_answer_mode);
        mTVLevelDurationTitle = (TextView)findViewById(R.id.tv_level_duration_title);
        mTVLevelDurationSuffix = (TextView)findViewById(R.id.tv_level_duration_suffix);
        mEditLevelDuration = (EditText)findViewById(R.id.edit_level_duration);
        mLevelRankModeLayout = (LinearLayout)findViewById(R.id.layout_level_rank_mode);
        mSpinnerLevelRankMode = (Spinner)findViewById(R.id.spinner_level_rank_mode);
        mRestoreDefaultPropLayout = (LinearLayout)findViewById(R.id.layout_restore_defaultprop);
        mTVRestoreDefaultProp = (TextView)findViewById(R.id.tv_restore_defaultprop);

        setModelView(this);

        MTOExamLevel examLevel = getViewModel().getExamLevel();
        // no() is zero-based, so level 0 is titled with the number 1.
        mPageTitle = String.format(Locale.US, getString(R.string.level_no), examLevel.no()+1);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area, mPageTitle);
        // Before any change the left button still goes through onCancel, which finishes without
        // asking when nothing is modified.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.level_questions_rule,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerQuestionsRule.setAdapter(adapter);
        mSpinnerQuestionsRule.setSelection(examLevel.getSelectQuestionsRule());

        adapter = ArrayAdapter.createFromResource(this, R.array.level_answer_mode,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerLevelAnswerMode.setAdapter(adapter);
        mSpinnerLevelAnswerMode.setSelection(examLevel.answerMode());

        adapter = ArrayAdapter.createFromResource(this, R.array.level_rank_mode,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerLevelRankMode.setAdapter(adapter);
        mSpinnerLevelRankMode.setSelection(examLevel.rankMode());

        // Initial selections come from the level before the listeners are attached. Each listener
        // also compares against the stored value, so the callback a spinner fires for its current
        // selection does not count as a change.
        mSpinnerQuestionsRule.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a different index is passed on to the view model.
                if (getViewModel().getExamLevel().getSelectQuestionsRule() != i)
                    getViewModel().onSelectQuestionsRuleUpdated(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerLevelAnswerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MTOExamLevel examLevel = getViewModel().getExamLevel();
                if (examLevel.answerMode() != i) {
                    // Commits the field in the old mode's units first. With mode 0, a field value
                    // of 5 is stored as 300 seconds of level time; saving after the switch would
                    // store 5 as seconds per question instead.
                    saveEditLevelDuration();
                    examLevel.setAnswerMode(i);
                    getViewModel().setIsModified(true);
                }
                // Runs even when the mode is unchanged and rewrites the duration field in the
                // current mode's units. The duration watcher then sees an equal value and returns.
                refreshLevelProp();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpinnerLevelRankMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MTOExamLevel examLevel = getViewModel().getExamLevel();
                // Rank mode affects no other widget, so only the level and the modified flag are
                // updated.
                if (examLevel.rankMode() != i) {
                    examLevel.setRankMode(i);
                    getViewModel().setIsModified(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mTVRestoreDefaultProp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits the typed duration before the defaults are restored, then
                // refreshLevelProp refills the field from the restored values.
                saveEditLevelDuration();
                LEUpdateOneLevelViewModel model = getViewModel();
                model.restoreDefaultRule();
                refreshLevelProp();
            }
        });

        mEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Called on every edit, including showView's setText, with surrounding spaces
                // removed.
                getViewModel().onTitleUpdated(editable.toString().trim());
            }
        });
        mEditMaxWrongs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty or non-numeric text is ignored, so clearing the field leaves the previous
                // limit in the model.
                try {
                    int maxWrongs = Integer.parseInt(editable.toString().trim());
                    getViewModel().onMaxWrongsUpdated(maxWrongs);
                } catch (NumberFormatException e) {
                }
            }
        });

        mEditLevelDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String durationStr = editable.toString().trim();
                // An empty field counts as 0. Text out of int range is ignored.
                int levelDuration;
                try {
                    levelDuration = Integer.valueOf(durationStr.length() == 0 ? "0" : durationStr);
                } catch (NumberFormatException e) {
                    return;
                }

                // The early returns matter because refreshLevelProp's own setText writes the
                // stored value back into this field; without them every refresh would mark the
                // level modified.
                MTOExamLevel examLevel = getViewModel().getExamLevel();
                if (examLevel.answerMode() == 0) {
                    if (examLevel.levelDuration() / 60 == levelDuration)
                        return;
                } else {
                    if (examLevel.questionDuration() == levelDuration)
                        return;
                }

                // Writes the new value, re-checks the restore-default row, then flags the model
                // modified.
                saveEditLevelDuration();
                onLevelPropUpdated();
                getViewModel().setIsModified(true);
            }
        });
    }

    @Override
    public void isChange(boolean checked) {

    }

    @Override
    public void showView() {
        // setText on the title and max-wrongs fields fires their watchers, which push the same
        // values back to the view model.
        MTOExamLevel examLevel = getViewModel().getExamLevel();

        mEditTitle.setText(examLevel.levelTitle());
        mTVLevelQuestions.setText(String.format(Locale.US, getString(R.string.total_questions_selected_questions),
                examLevel.questionsCount(), examLevel.selectedQuestionsCount()));
        // Locale.US keeps ASCII digits, which the watcher's Integer.parseInt can read back.
        mEditMaxWrongs.setText(String.format(Locale.US, "%d", examLevel.getRuleMaxWrongs()));
        mSpinnerQuestionsRule.setSelection(examLevel.getSelectQuestionsRule());
        // The rule spinner is disabled while the level has no sections.
        if (examLevel.getSectionsCount() == 0)
            mSpinnerQuestionsRule.setEnabled(false);
        else
            mSpinnerQuestionsRule.setEnabled(true);
        mSpinnerLevelAnswerMode.setSelection(examLevel.answerMode());
        mSpinnerLevelRankMode.setSelection(examLevel.rankMode());
        refreshLevelProp();
    }

    @Override
    public void showSelectedQuestions(ArrayList<Section> sections) {
        // The section list is driven by the view model; edits in it return through refreshView.
        mAdapter.setItems(sections);
    }

    @Override
    public void onExamLevelModified() {
        // The total and selected question counts are refreshed on every call. Only the first call
        // replaces the back bar with cancel and save buttons.
        MTOExamLevel examLevel = getViewModel().getExamLevel();
        mTVLevelQuestions.setText(String.format(Locale.US, getString(R.string.total_questions_selected_questions),
                examLevel.questionsCount(), examLevel.selectedQuestionsCount()));

        if (!mExamLevelModified) {
            mExamLevelModified = true;
            createNavigationBar(R.layout.actionbar_cancel_save, R.id.navigation_titleview, R.id.navigation_cancel,
                    R.id.navigation_save, mPageTitle);
            setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancel();
                }
            });
            setNavigationRightBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Commits the duration field text into the level before the view model saves
                    // it.
                    saveEditLevelDuration();
                    getViewModel().saveExamLevel();
                }
            });
        }
    }

    /**
     * Called from both save-success dialogs, so the caller receives RESULT_OK only after a save.
     */
    public void doFinish() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void saveExamLevelSuccess(int reviewQuestionSize) {
        // A non-zero count of questions needing review picks a different message. In either case
        // the activity finishes when the dialog button is pressed.
        if (reviewQuestionSize != 0) {
            alertMessage(getString(R.string.saved_one_question_exam_need_review), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doFinish();
                }
            });
        } else {
            alertMessage(getString(R.string.saved_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doFinish();
                }
            });
        }
    }

    @Override
    public void refreshView(ArrayList<Section> sections) {
        // Callback from SectionAdapter: changed section selections go to the view model.
        getViewModel().onSelectedQuestionsUpdated(sections);
    }

    /**
     * Copies the duration field into the level in the current mode's units. Mode 0 multiplies
     * minutes by 60, so 3 becomes 180 seconds; other modes store the seconds per question as
     * typed. Text that cannot be parsed leaves the level untouched.
     */
    void saveEditLevelDuration() {
        String durationStr = mEditLevelDuration.getText().toString().trim();
        if (durationStr == null || durationStr.length() == 0)
            durationStr = "0";
        int levelDuration;
        try {
            levelDuration = Integer.valueOf(durationStr);
        } catch (NumberFormatException e) {
            return;
        }

        MTOExamLevel examLevel = getViewModel().getExamLevel();
        if (examLevel.answerMode() == 0) {
            // An unchanged field keeps seconds that are not a whole minute.
            if (examLevel.levelDuration() / 60 != levelDuration)
                examLevel.setLevelDuration(levelDuration * 60);
        } else {
            examLevel.setQuestionDuration(levelDuration);
        }
    }

    /**
     * Relabels and refills the duration field for the current answer mode, then updates the
     * restore-default row. The setText fires the duration watcher, which finds the value unchanged
     * and returns.
     */
    void refreshLevelProp() {
        MTOExamLevel examLevel = getViewModel().getExamLevel();
        if (examLevel.answerMode() == 0) {
            mTVLevelDurationTitle.setText(getString(R.string.level_time_limit));
            mTVLevelDurationSuffix.setText(getString(R.string.mins));
            // Integer division truncates, so 150 seconds shows as 2 minutes.
            mEditLevelDuration.setText(String.format(Locale.US, "%d", examLevel.levelDuration()/60));
        } else {
            mTVLevelDurationTitle.setText(getString(R.string.question_time_limit));
            mTVLevelDurationSuffix.setText(getString(R.string.secs));
            mEditLevelDuration.setText(String.format(Locale.US, "%d", examLevel.questionDuration()));
        }

        onLevelPropUpdated();
    }

    void onLevelPropUpdated() {
        LEUpdateOneLevelViewModel model = getViewModel();
        // The restore row is hidden when the view model has no default properties or when the
        // level already matches them, and it is shown otherwise.
        if (model.getDefaultProp() == null) {
            mRestoreDefaultPropLayout.setVisibility(View.GONE);
        } else if (model.isSameAsDefaultRule())
            mRestoreDefaultPropLayout.setVisibility(View.GONE);
        else
            mRestoreDefaultPropLayout.setVisibility(View.VISIBLE);
    }

    private void onCancel() {
        // Asks before discarding when the view model reports changes. In either case the result is
        // RESULT_CANCELED.
        if (getViewModel().getIsModified()) {
            alertMessage(getString(R.string.want_discard_changes), getString(R.string.yes),
                    getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same discard check as the navigation button.
        onCancel();
    }
}
