/*
 * A form for editing an existing exam's title, duration, option numbering type, random question
 * order, share type, description and update notes. The view model loads the exam and calls
 * showExam, which fills the fields, enables only what the view model allows, and switches between
 * the level-exam and normal layouts. The update button copies each field into the view model's
 * setters and calls updateExam, and successMessage closes the screen after its alert. Question
 * editing returns a result that triggers reloadData, while level settings open without a result.
 * The activity registers as EditExamListener in onCreate, unregisters in onDestroy, and passes
 * saved-exam events on to the view model.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.editexam.EditExamActivity;
import com.quasavo.mtestm.activity.levelexam.LEUpdateLevelsActivity;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.listenerinterface.EditExamListener;
import com.quasavo.mtestm.viewinterface.IUpdateExamView;
import com.quasavo.mtestm.viewmodel.UpdateExamViewModel;

import java.util.Locale;

public class UpdateExamActivity extends BaseActivity<IUpdateExamView, UpdateExamViewModel> implements IUpdateExamView, EditExamListener {
    static final String TAG = "UpdateExamActivity";
    /**
     * Request code that onActivityResult matches to know the question editor has returned.
     */
    static final int    REQUEST_UPDATE_QUESTIONS = 1001;

    EditText                  mEditTitle;
    TextView            mTVTitleLenTip;
    EditText               mEditDuration;
    Spinner           mSpinnerOptionType;
    Spinner     mSpinnerRandomQuestions;
    EditText                   mEditDesc;
    TextView             mTVDescLenTip;
    EditText                mEditUpdates;
    TextView          mTVUpdatesLenTip;
    Spinner mSpinnerShareType;
    View mLayoutShareType;

    View mLayoutDuration;
    View mLayoutRandomQuestions;
    View mLayoutLevelsSettings;
    TextView    mTVLevelsCount;

    View                                                mLayoutUpdateQuestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_exam);
        ButterKnife.bind(this);
        mEditTitle = (EditText) findViewById(R.id.edit_title);
        mTVTitleLenTip = (TextView) findViewById(R.id.tv_title_len_tip);
        mEditDuration = (EditText) findViewById(R.id.edit_duration);
        mSpinnerOptionType = (Spinner) findViewById(R.id.spinner_optiontype);
        mSpinnerRandomQuestions = (Spinner) findViewById(R.id.spinner_random_questions);
        mEditDesc = (EditText) findViewById(R.id.edit_desc);
        mTVDescLenTip = (TextView) findViewById(R.id.tv_desc_len_tip);
        mEditUpdates = (EditText) findViewById(R.id.edit_updates);
        mTVUpdatesLenTip = (TextView) findViewById(R.id.tv_updates_len_tip);
        mSpinnerShareType = (Spinner) findViewById(R.id.spinner_sharetype);
        mLayoutShareType = findViewById(R.id.sharetype_layout);

        //region levels exam
        mLayoutRandomQuestions = findViewById(R.id.random_questions_layout);
        mLayoutDuration = findViewById(R.id.duration_layout);
        mLayoutLevelsSettings = findViewById(R.id.levels_settings_layout);
        mTVLevelsCount = (TextView) findViewById(R.id.tv_levels_count);
        // Level settings start with startActivity and no request code, so returning from them does
        // not reload the exam or the levels count.
        mLayoutLevelsSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pushActivity = new Intent();
                pushActivity.setClass(UpdateExamActivity.this, LEUpdateLevelsActivity.class);
                pushActivity.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                startActivity(pushActivity);
            }
        });
        //endregion

        mEditTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
        // The counter is updated on every change, including the setText in showExam. The
        // LengthFilter above caps it at 80/80.
        mEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                mTVTitleLenTip.setText(String.format(Locale.US, "%d/%d", len, 80));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // The description and the update notes share a 500-character cap, enforced by the filter
        // and shown in their counters.
        mEditDesc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        mEditDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                mTVDescLenTip.setText(String.format(Locale.US, "%d/%d", len, 500));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        mEditUpdates.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        mEditUpdates.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                mTVUpdatesLenTip.setText(String.format(Locale.US, "%d/%d", len, 500));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        mLayoutUpdateQuestions = findViewById(R.id.update_questions_layout);
        // Question editing starts for a result, so that an OK return reloads the exam through
        // onActivityResult.
        Button button = (Button) findViewById(R.id.button_update_questions);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pushActivity = new Intent();
                pushActivity.setClass(UpdateExamActivity.this, EditExamActivity.class);
                pushActivity.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                startActivityForResult(pushActivity, REQUEST_UPDATE_QUESTIONS);
            }
        });

        // Builds the bar from a layout with a title view, a cancel button on the left and an
        // update button on the right.
        createNavigationBar(R.layout.actionbar_update_exam, R.id.navigation_titleview, R.id.navigation_cancel, R.id.navigation_update, getString(R.string.update_exam));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateExamActivity.this.finish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is stored first, so when the duration fails to parse the view model
                // already holds the new title but updateExam is never called.
                getViewModel().setTitle(mEditTitle.getText().toString());
                // Empty duration sends 0. Any other text must parse as an int; text that does not,
                // for example a value above 2147483647, leaves the exam unsaved.
                if (TextUtils.isEmpty(mEditDuration.getText().toString()))
                    getViewModel().setDuration(0);
                else {
                    try {
                        getViewModel().setDuration(Integer.valueOf(mEditDuration.getText().toString()));
                    } catch (NumberFormatException e) {
                        return ;
                    }
                }
                // Spinner position 0 means public and any other position means private, the
                // inverse of the selection showExam makes from isPrivate.
                boolean isPrivate = (mSpinnerShareType.getSelectedItemPosition() != 0);
                getViewModel().setOptionNoType(mSpinnerOptionType.getSelectedItemPosition());
                getViewModel().setIsPrivate(isPrivate);
                // Position 0 means random order, matching showExam, which selects 0 when
                // randomQuestions is true.
                getViewModel().setRandomQuestions(mSpinnerRandomQuestions.getSelectedItemPosition() == 0);
                getViewModel().setDescription(mEditDesc.getText().toString());
                getViewModel().setUpdates(mEditUpdates.getText().toString());
                // The mobile checks apply only on the CN build, with an empty current company id,
                // for exams whose title is locked. An unverified number is checked before an
                // expired one, and either one stops before updateExam.
                if (Globals.isMTestMCN() && Globals.account().getCurrentCompanyId().length() <= 0 && !getViewModel().canEditTitle()) {    //mcn和个人账号！！！
                    if (!Globals.account().mobileVerified()) {
                        alertMobileVerifyMessage();
                        return ;
                    } else if (Globals.account().mobileIsExpired()) {
                        alertMobileExpiredMessage();
                        return ;
                    }
                }
                getViewModel().updateExam();
            }
        });

        // The share-type row starts hidden and is shown only when showExam finds canEditShareType.
        // Nothing here hides it again.
        mLayoutShareType.setVisibility(View.GONE);
        ArrayAdapter<CharSequence> adapter_shareType = ArrayAdapter.createFromResource(UpdateExamActivity.this, R.array.share_type, android.R.layout.simple_spinner_item);
        adapter_shareType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShareType.setAdapter(adapter_shareType);

        ArrayAdapter<CharSequence> adapter_optionType = ArrayAdapter.createFromResource(UpdateExamActivity.this, R.array.option_no_type, android.R.layout.simple_spinner_item);
        adapter_optionType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerOptionType.setAdapter(adapter_optionType);

        ArrayAdapter<CharSequence> adapter_randomQuestions = ArrayAdapter.createFromResource(UpdateExamActivity.this, R.array.random_questions, android.R.layout.simple_spinner_item);
        adapter_randomQuestions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerRandomQuestions.setAdapter(adapter_randomQuestions);

        // Called once all views and spinner adapters are in place, so any showExam that follows
        // finds them ready.
        setModelView(this);
        MainListener.getInstance().registEditExamListener(this);
    }

    //region EditExamListener
    @Override
    public void onEditExamSaved(String id, String name) {
        // Saved-exam events from the shared listener registry go straight to the view model.
        getViewModel().onEditExamSaved(id, name);
    }
    //endregion

    @Override
    public Class<UpdateExamViewModel> getViewModelClass() {
        return UpdateExamViewModel.class;
    }

    //region IUpdateExamView
    @Override
    public void showExam(MTOExam exam) {
        // A null exam leaves the form as it is.
        if (exam == null) return ;
        hideKeyboard();
        mEditTitle.setText(exam.title());
        // The duration is shown as duration()/60 with integer division, so 150 shows as "2".
        mEditDuration.setText(String.valueOf(exam.duration()/60));
        mSpinnerOptionType.setSelection(exam.optionNoType());

        mSpinnerRandomQuestions.setSelection((exam.randomQuestions()? 0 : 1));
        mEditDesc.setText(exam.desc());
        mEditUpdates.setText(exam.lastUpdates());
        // Each control's enabled state comes from its own view model check, so locked fields still
        // show their values.
        mEditTitle.setEnabled(getViewModel().canEditTitle());
        mEditDuration.setEnabled(getViewModel().canEditDuration());
        mSpinnerOptionType.setEnabled(getViewModel().canEditOptionNoType());
        mSpinnerRandomQuestions.setEnabled(getViewModel().canEditRandomQuestions());

        mSpinnerShareType.setSelection((exam.isPrivate()? 1 : 0));
        if (getViewModel().canEditShareType()) {
            mLayoutShareType.setVisibility(View.VISIBLE);
        }
        // Level exams hide duration, random order and question editing, and show the level
        // settings with their count. Other exams get the opposite set.
        if (getViewModel().isLevelExam()) {
            mLayoutDuration.setVisibility(View.GONE);
            mLayoutRandomQuestions.setVisibility(View.GONE);
            mLayoutLevelsSettings.setVisibility(View.VISIBLE);
            mLayoutUpdateQuestions.setVisibility(View.GONE);
            mTVLevelsCount.setText(String.format(Locale.US, "%d", getViewModel().getExamLevelsCount()));
        } else {
            mLayoutDuration.setVisibility(View.VISIBLE);
            mLayoutRandomQuestions.setVisibility(View.VISIBLE);
            mLayoutLevelsSettings.setVisibility(View.GONE);
            mLayoutUpdateQuestions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void successMessage(String message) {
        // finish runs from the alert's click listener, so the screen closes only after the user
        // dismisses the message.
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the question editor reloads the exam; other request or result
        // codes change nothing.
        if (requestCode == REQUEST_UPDATE_QUESTIONS && resultCode == RESULT_OK) {
            getViewModel().reloadData();
            return ;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate, so the listener registry stops
        // calling this activity after it is destroyed.
        MainListener.getInstance().unRegistEditExamListener(this);
    }
}
