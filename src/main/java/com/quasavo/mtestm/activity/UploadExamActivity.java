/*
 * Form for publishing an exam: title, version, share type, option type, random-question order,
 * description, keywords and update notes. The view model fills the form through showExam. Upload
 * first asks for confirmation, then copies every field into the view model and checks the
 * account's mobile status before calling uploadExam. A category can be picked in a separate
 * chooser activity; its result is stored in the view model and shown in the category row.
 * successMessage shows the server message, then returns RESULT_OK.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IUploadExamView;
import com.quasavo.mtestm.viewmodel.UploadExamViewModel;

import java.util.Locale;

public class UploadExamActivity extends BaseActivity<IUploadExamView, UploadExamViewModel> implements IUploadExamView {

    @Override
    public Class<UploadExamViewModel> getViewModelClass() {
        return UploadExamViewModel.class;
    }

    final static String TAG = "UploadExamActivity";
    View mLayoutCategory;
    View mLayoutRandomQuestions;
    TextView mTVCategoryTitle;
    ClearEditText mEditTitle;
    ClearEditText mEditVersion;
    Spinner mSpinnerShareType;
    EditText mEditDesc;
    TextView mTVExamInfo;
    TextView mTVTitleLenTip;
    TextView mTVDescLenTip;
    TextView mTVKeywordsLenTip;
    TextView mTVUpdatesLenTip;
    EditText mEditKeywords;
    EditText mEditUpdates;
    Spinner mSpinnerOptionType;
    Spinner mSpinnerRandomQuestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_exam);
        ButterKnife.bind(this);

        mEditTitle = (ClearEditText) findViewById(R.id.edit_title);
        mTVTitleLenTip = (TextView) findViewById(R.id.tv_title_len_tip);
        mEditVersion = (ClearEditText) findViewById(R.id.edit_version);
        mSpinnerShareType = (Spinner) findViewById(R.id.spinner_sharetype);
        mSpinnerOptionType = (Spinner) findViewById(R.id.spinner_optiontype);
        mSpinnerRandomQuestions = (Spinner) findViewById(R.id.spinner_random_questions);
        mEditDesc = (EditText) findViewById(R.id.edit_desc);
        mTVDescLenTip = (TextView) findViewById(R.id.tv_desc_len_tip);
        mEditKeywords = (EditText) findViewById(R.id.edit_keywords);
        mTVKeywordsLenTip = (TextView) findViewById(R.id.tv_keywords_len_tip);
        mEditUpdates = (EditText) findViewById(R.id.edit_updates);
        mTVUpdatesLenTip = (TextView) findViewById(R.id.tv_updates_len_tip);
        mTVExamInfo = (TextView) findViewById(R.id.tv_exam_info);
        mTVCategoryTitle = (TextView) findViewById(R.id.value_category_title);
        mLayoutCategory = (View) findViewById(R.id.layout_category);
        mLayoutRandomQuestions = (View) findViewById(R.id.layout_random_questions);

        // Opens the category chooser with an empty country code and the view model's current
        // category id; the answer comes back in onActivityResult under
        // REQUEST_CHOOSE_EXAM_CATEGORY.
        mLayoutCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UploadExamActivity.this, ChooseExamCategoryActivity.class);
                intent.putExtra("ARG_COUNTRY_CODE", "");
                intent.putExtra("ARG_CATEGORY_ID", getViewModel().getCategoryId());
                startActivityForResult(intent, REQUEST_CHOOSE_EXAM_CATEGORY);
            }
        });
        // The category row stays visible only on the MTestMCN build when the account has no
        // current company (null or empty id); it is hidden in every other case.
        if(Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if(companyId != null && companyId.length() > 0) {
                mLayoutCategory.setVisibility(View.GONE);
            }
        } else {
            mLayoutCategory.setVisibility(View.GONE);
        }

        mEditTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditTitle.setCursorVisible(true);
            }
        });
        // LengthFilter cuts input at 80 characters, so a longer paste is truncated rather than
        // rejected.
        final int titleMaxLength = 80;
        mEditTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(titleMaxLength)});
        mEditTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the count against the cap, for example "12/80". It is also updated when
                // showExam calls setText, because setText notifies text watchers. Locale.US keeps
                // the digits ASCII.
                int curLen = s.length();
                mTVTitleLenTip.setText(String.format(Locale.US, "%d/%d", curLen, titleMaxLength));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same pattern as the title: the description is capped at 500 characters and its counter
        // reads like "0/500".
        final int descMaxLen = 500;
        mEditDesc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(descMaxLen)});
        mEditDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int curLen = s.length();
                mTVDescLenTip.setText(String.format(Locale.US, "%d/%d", curLen, descMaxLen));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Keywords are capped at 200 characters, with a live "n/200" counter.
        final int keywordsMaxLen = 200;
        mEditKeywords.setFilters(new InputFilter[]{new InputFilter.LengthFilter(keywordsMaxLen)});
        mEditKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int curLen = s.length();
                mTVKeywordsLenTip.setText(String.format(Locale.US, "%d/%d", curLen, keywordsMaxLen));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Update notes are capped at 500 characters, with a live "n/500" counter.
        final int updatesMaxLen = 500;
        mEditUpdates.setFilters(new InputFilter[]{new InputFilter.LengthFilter(updatesMaxLen)});
        mEditUpdates.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int curLen = s.length();
                mTVUpdatesLenTip.setText(String.format(Locale.US, "%d/%d", curLen, updatesMaxLen));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createNavigationBar(R.layout.actionbar_upload_exam, R.id.navigation_titleview, R.id.navigation_cancel,
                R.id.navigation_upload,
                getString(R.string.publish_exam));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The upload happens only inside the listener passed to this confirmation dialog,
                // not on the button tap itself.
                alertMessage(getString(R.string.want_to_publish_exam),
                        getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Spinner position 0 means public and any other position means
                                // private, which mirrors showExam's isPrivate ? 1 : 0.
                                boolean isPrivate = false;
                                int privateSelectId = mSpinnerShareType.getSelectedItemPosition();
                                if (privateSelectId == 0) {
                                    isPrivate = false;
                                }
                                else {
                                    isPrivate = true;
                                }
                                // Every field is copied into the view model before the account
                                // checks, so the view model holds the latest input even when a
                                // check stops the upload.
                                getViewModel().setTitle(mEditTitle.getText().toString());
                                getViewModel().setVersion(mEditVersion.getText().toString());
                                getViewModel().setIsPrivate(isPrivate);
                                // The option type is stored as the raw spinner position, the same
                                // number showExam passes back to setSelection.
                                getViewModel().setOptionNoType(mSpinnerOptionType.getSelectedItemPosition());
                                // Position 0 means random questions are on, matching showExam's
                                // randomQuestions() ? 0 : 1. The value is sent even for level
                                // exams, where the row is hidden.
                                getViewModel().setRandomQuestions(mSpinnerRandomQuestions.getSelectedItemPosition() == 0);
                                getViewModel().setDescription(mEditDesc.getText().toString());
                                getViewModel().setKeywords(mEditKeywords.getText().toString());
                                getViewModel().setUpdates(mEditUpdates.getText().toString());


                                // On the MTestMCN build, an account with no current company must
                                // have a verified, unexpired mobile number. Otherwise an alert is
                                // shown and the method returns before uploadExam.
                                if(Globals.isMTestMCN()) {
                                    String companyId = Globals.account().getCurrentCompanyId();
                                    if(companyId == null || companyId.length() == 0) {
                                        if(Globals.account().mobileVerified() != true) {
                                            alertMobileVerifyMessage();
                                            return;
                                        } else if(Globals.account().mobileIsExpired()) {
                                            alertMobileExpiredMessage();
                                            return;
                                        }
                                    }
                                }

                                getViewModel().uploadExam();
                            }
                        });
            }
        });

        {
        // Each spinner gets its entries from an array resource. The entry order is what gives
        // positions their meaning in the upload listener and in showExam.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.share_type,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerShareType.setAdapter(adapter);
        }

        {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.option_no_type,
                    android.R.layout.simple_spinner_item
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerOptionType.setAdapter(adapter);
        }

        {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.random_questions,
                    android.R.layout.simple_spinner_item
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerRandomQuestions.setAdapter(adapter);
        }

        // Called after the spinners have adapters, so showExam's setSelection calls have entries
        // to select.
        setModelView(this);
    }

    @Override
    public void showExam(MTOExam exam) {
        // A null exam leaves the form unchanged.
        if (exam == null) {
            return;
        }
        hideKeyboard();

        mEditTitle.setText(exam.title());
        // An empty or null version defaults the field to "1.0".
        if (TextUtils.isEmpty(exam.version())) {
            mEditVersion.setText("1.0");
        } else {
            mEditVersion.setText(exam.version());
        }
        mEditTitle.setText(exam.title());
        // Maps model values to spinner positions, the reverse of the mapping the upload listener
        // reads back.
        mSpinnerShareType.setSelection(exam.isPrivate() ? 1 : 0);
        mSpinnerOptionType.setSelection(exam.optionNoType());
        mSpinnerRandomQuestions.setSelection(exam.randomQuestions() ? 0 : 1);
        // These setText calls also refresh the length counters through their text watchers.
        mEditDesc.setText(exam.desc());
        mEditKeywords.setText(exam.keywords());
        mEditUpdates.setText(exam.lastUpdates());

        {
            // Level exams list levels, questions and storage. Other exams list questions, maximum
            // score, duration and storage. Each line ends with a newline, so the text ends with
            // one.
            StringBuilder sbExamDesc = new StringBuilder();
            if (exam.isLevelExam()) {
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_number_of_levels), exam.levelsCount()));
                sbExamDesc.append("\n");
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_number_of_questions), exam.questionsCount()));
                sbExamDesc.append("\n");
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(exam.storage())));
                sbExamDesc.append("\n");
            } else {
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_number_of_questions), exam.questionsCount()));
                sbExamDesc.append("\n");
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_maximum_scores), String.valueOf(exam.maximumScore())));
                sbExamDesc.append("\n");
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_durations), MTODataConverter.localizedDuration(exam.duration())));
                sbExamDesc.append("\n");
                sbExamDesc.append(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(exam.storage())));
                sbExamDesc.append("\n");
            }
            mTVExamInfo.setText(sbExamDesc.toString());
       }

        // The category title comes from the view model, not from the exam, so a category picked
        // earlier survives a later showExam.
        mTVCategoryTitle.setText(getViewModel().getCategoryTitle());
        // The random-questions row is hidden for level exams and shown otherwise.
        if(exam.isLevelExam()) {
            mLayoutRandomQuestions.setVisibility(View.GONE);
        } else {
            mLayoutRandomQuestions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void successMessage(String message) {
        // RESULT_OK is set and the screen closed only after the user dismisses the message.
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    static final int REQUEST_CHOOSE_EXAM_CATEGORY = 1001;

    /**
     * Only a RESULT_OK answer to the category request is handled. getInt yields 0 if
     * ARG_CATEGORY_ID is absent. Storing the id in the view model means the next chooser launch
     * passes the new id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CHOOSE_EXAM_CATEGORY == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                int categoryId = bundle.getInt("ARG_CATEGORY_ID");
                String categoryTitle = bundle.getString("ARG_CATEGORY_TITLE");
                getViewModel().setCategoryId(categoryId);
                getViewModel().setCategoryTitle(categoryTitle);
                mTVCategoryTitle.setText(getViewModel().getCategoryTitle());
            }
        }
    }
}
