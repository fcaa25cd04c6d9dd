/*
 * Builds the settings screen: onCreate looks up every control, fills each CheckBox and Spinner
 * from the SettingsViewModel getters, and only then attaches listeners that write each change back
 * through the matching setter, so restoring stored values into the checkboxes does not fire their
 * listeners. Row visibility depends on Globals.isMTestMCN(), on login state, on the paid flag in
 * MTOPrefs and on the auto-page-down and protected-mode settings. Protected mode can only be
 * switched on or off after a password dialog succeeds. Deleting and repairing actions pass through
 * a yes/no alert before reaching the view model, and the two ISettingsView callbacks at the end
 * refresh the cache note or close the task's activities.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.editexam.EditExamDraftsActivity;
import com.quasavo.mtestm.activity.useric.UserICMainActivity;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.ISettingsView;
import com.quasavo.mtestm.viewmodel.SettingsViewModel;

/**
 * Acts as its own ISettingsView: setModelView(this) in onCreate hands this instance to the base
 * class, and the overrides at the end of the class update the screen for that interface.
 */
public class SettingsActivity extends BaseActivity<ISettingsView, SettingsViewModel> implements ISettingsView {
    static final String TAG = "SettingsActivity";

    /**
     * View fields are all assigned by findViewById in onCreate, after setContentView. CheckBox and
     * Spinner fields mirror stored settings; the mLayout fields are clickable rows or groups whose
     * visibility onCreate adjusts.
     */
    CheckBox mCBSoundEffect;
    CheckBox mCBChoiceRandom;
    CheckBox mCBAutoPageDown;
    Spinner mSpinnerBatchSize;
    Spinner mSpinnerARFWCount;
    CheckBox mCBProtectedMode;
    Spinner mSpinnerShowAnswerButton;
    Spinner mSpinnerShowRest;
    Spinner mSpinnerShowAnswerIfWrong;
    Spinner mSpinnerPreviewShowAnswer;
    CheckBox mCBIncludeWrongLogs;
    CheckBox mCBShowGuessYouLike;
    CheckBox mCBAllowPersonAd;
    View mLayoutAllowPersonAd;
    View mLayoutChangeProtectedPassword;
    View mLayoutCorrectInterval;
    Spinner mSpinnerCorrectInterval;
    View mLayoutWrongInterval;
    Spinner mSpinnerWrongInterval;
    Spinner mSpinnerSaveInterval;
    View mLayoutStorage;
    View mLayoutClearLocalCache;
    TextView mTVClearLocalCacheNote;
    View mLayoutSyncWFNMQuestions;
    TextView mTVShowGuessYouLike;
    View mLayoutRecentExamDrafts;
    View mLayoutRepairLocalDB;
    Spinner mSpinnerThemeMode;
    View mLayoutSystemPermissionsManager;
    View mLayoutPrivacyPolicy;
    View mLayoutUserInfoCollection;
    View mLayoutInfoShare;
    View mLayoutClearLocalDB;

    /**
     * Returns the view model type, matching the second type argument given to BaseActivity.
     */
    @Override
    public Class<SettingsViewModel> getViewModelClass() {
        return SettingsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which otherwise find nothing in this
        // activity's content.
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);

        mCBSoundEffect = findViewById(R.id.checkbox_sound_effect);
        mCBChoiceRandom = findViewById(R.id.checkbox_choice_random);
        mCBAutoPageDown = findViewById(R.id.checkbox_auto_page_down);
        mSpinnerBatchSize = findViewById(R.id.spinner_batch_size);
        mSpinnerARFWCount = findViewById(R.id.spinner_arfw_count);
        mCBProtectedMode = findViewById(R.id.checkbox_protected_mode);
        mSpinnerShowAnswerButton = findViewById(R.id.spinner_show_answer_button);
        mSpinnerShowRest = findViewById(R.id.spinner_show_rest);
        mSpinnerShowAnswerIfWrong = findViewById(R.id.spinner_show_answer_if_wrong);
        mSpinnerPreviewShowAnswer = findViewById(R.id.spinner_preview_show_answer);
        mCBIncludeWrongLogs = findViewById(R.id.checkbox_include_wrong_logs);
        mLayoutChangeProtectedPassword = findViewById(R.id.layout_change_protected_password);
        mSpinnerCorrectInterval = findViewById(R.id.spinner_correct_interval);
        mSpinnerWrongInterval = findViewById(R.id.spinner_wrong_interval);
        mLayoutCorrectInterval = findViewById(R.id.layout_correct_interval);
        mLayoutWrongInterval = findViewById(R.id.layout_wrong_interval);
        // The two interval rows are visible only while auto page down is on; the auto-page-down
        // checkbox listener applies the same rule whenever the box is toggled.
        if (getViewModel().getPracticeAutoPageDown()) {
            mLayoutCorrectInterval.setVisibility(View.VISIBLE);
            mLayoutWrongInterval.setVisibility(View.VISIBLE);
        } else {
            mLayoutCorrectInterval.setVisibility(View.GONE);
            mLayoutWrongInterval.setVisibility(View.GONE);
        }
        mSpinnerSaveInterval = findViewById(R.id.spinner_auto_save_draft);
        mLayoutStorage = findViewById(R.id.layout_storage);
        mLayoutClearLocalCache = findViewById(R.id.layout_clear_local_cache);
        mTVClearLocalCacheNote = findViewById(R.id.layout_clear_local_cache_note);
        mLayoutSyncWFNMQuestions = findViewById(R.id.layout_sync_wfnm_questions);
        mTVShowGuessYouLike = findViewById(R.id.tv_show_guess_you_like);
        mCBShowGuessYouLike = findViewById(R.id.checkbox_show_guess_you_like);
        mLayoutRecentExamDrafts = findViewById(R.id.layout_recent_edit_exam_drafts);
        mLayoutRepairLocalDB = findViewById(R.id.layout_repair_localdb);
        mLayoutAllowPersonAd = findViewById(R.id.layout_allow_person_ad);
        mCBAllowPersonAd = findViewById(R.id.checkbox_allow_person_ad);
        mSpinnerThemeMode = findViewById(R.id.spinner_theme_mode);
        mLayoutSystemPermissionsManager = findViewById(R.id.layout_system_permissions_manager);
        mLayoutPrivacyPolicy = findViewById(R.id.layout_privacy_policy);
        mLayoutUserInfoCollection = findViewById(R.id.layout_user_info_collection);
        mLayoutInfoShare = findViewById(R.id.layout_info_share);
        mLayoutClearLocalDB = findViewById(R.id.layout_clear_localdb);

        // When isMTestMCN() is false, these four rows are hidden. Their click listeners are still
        // attached below but cannot be tapped while the rows are GONE.
        if (!Globals.isMTestMCN()) {
            mLayoutSystemPermissionsManager.setVisibility(View.GONE);
            mLayoutUserInfoCollection.setVisibility(View.GONE);
            mLayoutInfoShare.setVisibility(View.GONE);
            mLayoutClearLocalDB.setVisibility(View.GONE);
        }

        mLayoutSystemPermissionsManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, CNSystemPermissionsActivity.class);
                startActivity(intent);
            }
        });
        mLayoutPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, WebViewActivity.class);
                // WebViewActivity receives the URL from the view model under ARG_SOURCE and the
                // screen title under ARG_TITLE; the info-share row below uses the same two keys
                // with a different URL and title.
                intent.putExtra("ARG_SOURCE", getViewModel().getPrivacyPolicyUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        });
        mLayoutUserInfoCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The collection screen opens only after refreshUserInfo reports back with no
                // error; a non-null MTOError is shown in an alert instead and no screen opens.
                refreshUserInfo(new OnRefreshUserInfoListener() {
                    @Override
                    public void onRefreshUserInfoReturned(MTOError error) {
                        if (error != null) {
                            alertMessage(error);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(SettingsActivity.this, UserICMainActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
        mLayoutInfoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, WebViewActivity.class);
                intent.putExtra("ARG_SOURCE", getViewModel().getInfoShareChecklistUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.info_share_checklist));
                startActivity(intent);
            }
        });

        // Uses the back-with-title action bar layout with the settings string as its title; the
        // left touch area is wired to finish() just below.
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.settings));
        setModelView(this);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The personalized-ad row ends up visible only when isMTestMCN() is true and the user is
        // either not logged in or logged in but not paid. For example, a logged-in paid user in
        // that build has it hidden, and a logged-out user in the other build has it hidden too.
        if (getViewModel().isLogin()) {
            if (Globals.isMTestMCN()) {
                if (MTOPrefs.getUserIsPaid()) {
                    mLayoutAllowPersonAd.setVisibility(View.GONE);
                }
            } else {
                mLayoutAllowPersonAd.setVisibility(View.GONE);
            }
            // Fills the save_n_storage format string with the cache size reported by the view
            // model; deleteLocalCacheSuccess repeats this after a deletion so the note shows the
            // new size.
            mTVClearLocalCacheNote.setText(String.format(getString(R.string.save_n_storage), getViewModel().getLocalCacheStorage()));
            mLayoutClearLocalCache.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = getString(R.string.confirm_delete_local_cache);
                    // deleteLocalCache runs only from the dialog callback, so nothing is deleted
                    // until the user confirms.
                    alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getViewModel().deleteLocalCache();
                        }
                    });
                }
            });
            mLayoutSyncWFNMQuestions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().syncWFNMQuestions();
                }
            });
        } else {
            // Logged-out users do not see the cache or sync rows, so no click listeners are
            // attached to them in this branch.
            mLayoutClearLocalCache.setVisibility(View.GONE);
            mLayoutSyncWFNMQuestions.setVisibility(View.GONE);
            if (!Globals.isMTestMCN()) {
                mLayoutAllowPersonAd.setVisibility(View.GONE);
            }
        }

        // These checkboxes are set before their listeners are attached further down, so restoring
        // the stored values does not call the setters back.
        mCBSoundEffect.setChecked(getViewModel().getSoundEffect());
        mCBChoiceRandom.setChecked(getViewModel().getPracticeChoiceRandomization());
        mCBAutoPageDown.setChecked(getViewModel().getPracticeAutoPageDown());
        mCBProtectedMode.setChecked(getViewModel().getTestProtected());
        // Without protected mode there is no password to change, so that row starts hidden; the
        // protected-mode listener shows or hides it as the mode changes.
        if (getViewModel().getTestProtected() == false)
            mLayoutChangeProtectedPassword.setVisibility(View.GONE);

        // Display labels come from R.array.theme_mode, while the stored values come from the
        // parallel R.array.theme_mode_values. Position i in one must match position i in the
        // other.
        ArrayAdapter<CharSequence> adapterTheme = ArrayAdapter.createFromResource(this, R.array.theme_mode, android.R.layout.simple_spinner_item);
        adapterTheme.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerThemeMode.setAdapter(adapterTheme);
        final String[] themeValues = getResources().getStringArray(R.array.theme_mode_values);
        String theme = MTOPrefs.getThemeMode();
        // Selects the entry whose value equals the stored theme mode. If nothing matches, the
        // spinner keeps its first entry.
        for (int i= 0; i < themeValues.length; i++) {
            if (theme.compareTo(themeValues[i]) == 0) {
                mSpinnerThemeMode.setSelection(i);
                break;
            }
        }
        mSpinnerThemeMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes and restarts only when the chosen value differs from the stored one. A
                // selection callback for the value that is already stored, such as the one a
                // Spinner reports after layout, does nothing, so the restart cannot repeat.
                if (themeValues != null) {
                    String val = themeValues[position];
                    if (val.compareTo(MTOPrefs.getThemeMode()) != 0) {
                        MTOPrefs.setThemeMode(val);
                        // Restarting every activity applies the new theme across the app,
                        // including this settings screen.
                        MTestMApplication.getInstance().restartAllActivities();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fixed choices for the practice batch size. If the stored size is not in this list, for
        // example 25, the loop finds no match and the spinner shows the first entry, 20.
        Integer[] batchSizes = {20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 150, 180, 200};
        ArrayAdapter<Integer> adapterBatchSize = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, batchSizes);
        adapterBatchSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerBatchSize.setAdapter(adapterBatchSize);
        mSpinnerBatchSize.setSelection(0);
        for (int i = 0; i < mSpinnerBatchSize.getCount(); i++) {
            if (getViewModel().getPracticeBatchSize() == ((Integer) mSpinnerBatchSize.getItemAtPosition(i)).intValue()) {
                mSpinnerBatchSize.setSelection(i);
                break;
            }
        }
        mSpinnerBatchSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Integer items, so the selected item is the batch size itself
                // and no lookup table is needed.
                Integer item = (Integer) parent.getItemAtPosition(position);
                getViewModel().setPracticeBatchSize(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> adapterShowAnswerBtn = ArrayAdapter.createFromResource(this, R.array.show_answer_button, android.R.layout.simple_spinner_item);
        adapterShowAnswerBtn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShowAnswerButton.setAdapter(adapterShowAnswerBtn);
        mSpinnerShowAnswerButton.setSelection(0);
        // R.array.show_answer_button holds labels and R.array.show_answer_button_code holds the
        // stored codes in the same order. The loop runs to the spinner's item count, so the code
        // array must be at least as long as the label array.
        final String[] sabValues = getResources().getStringArray(R.array.show_answer_button_code);
        for (int i = 0; i < mSpinnerShowAnswerButton.getCount(); i++) {
            if (getViewModel().getPracticeShowAnswerButton().equals(sabValues[i])) {
                mSpinnerShowAnswerButton.setSelection(i);
                break;
            }
        }
        mSpinnerShowAnswerButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen position to the code at the same index, so only codes, never
                // display labels, reach the view model.
                final String[] values = getResources().getStringArray(R.array.show_answer_button_code);
                getViewModel().setPracticeShowAnswerButton(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> adapterShowRest = ArrayAdapter.createFromResource(this, R.array.show_rest, android.R.layout.simple_spinner_item);
        adapterShowRest.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShowRest.setAdapter(adapterShowRest);
        mSpinnerShowRest.setSelection(0);
        // Same label-and-code pairing as the show-answer-button spinner: the stored code picks the
        // position, and the position picks the code to save.
        final String[] srValues = getResources().getStringArray(R.array.show_rest_code);
        for (int i = 0; i < mSpinnerShowRest.getCount(); i++) {
            if (getViewModel().getPracticeShowRest().equals(srValues[i])) {
                mSpinnerShowRest.setSelection(i);
                break;
            }
        }
        mSpinnerShowRest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String[] values = getResources().getStringArray(R.array.show_rest_code);
                getViewModel().setPracticeShowRest(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> adapterShowAnswerIfWrong = ArrayAdapter.createFromResource(this, R.array.show_answer_if_wrong, android.R.layout.simple_spinner_item);
        adapterShowAnswerIfWrong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShowAnswerIfWrong.setAdapter(adapterShowAnswerIfWrong);
        mSpinnerShowAnswerIfWrong.setSelection(0);
        // Same label-and-code pairing; if the stored code matches no entry, the first entry stays
        // selected.
        final String[] siwValues = getResources().getStringArray(R.array.show_answer_if_wrong_code);
        for (int i = 0; i < mSpinnerShowAnswerIfWrong.getCount(); i++) {
            if (getViewModel().getPracticeShowAnswerIfWrong().equals(siwValues[i])) {
                mSpinnerShowAnswerIfWrong.setSelection(i);
                break;
            }
        }
        mSpinnerShowAnswerIfWrong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String[] values = getResources().getStringArray(R.array.show_answer_if_wrong_code);
                getViewModel().setPracticeShowAnswerIfWrong(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ArrayAdapter<CharSequence> adapterPreviewShowAnswer = ArrayAdapter.createFromResource(this, R.array.preview_show_answer, android.R.layout.simple_spinner_item);
        adapterPreviewShowAnswer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPreviewShowAnswer.setAdapter(adapterPreviewShowAnswer);
        mSpinnerPreviewShowAnswer.setSelection(0);
        // Same label-and-code pairing, applied to the preview screen's show-answer choice.
        final String[] psaValues = getResources().getStringArray(R.array.preview_show_answer_code);
        for (int i = 0; i < mSpinnerPreviewShowAnswer.getCount(); i++) {
            if (getViewModel().getPreviewShowAnswer().equals(psaValues[i])) {
                mSpinnerPreviewShowAnswer.setSelection(i);
                break;
            }
        }
        mSpinnerPreviewShowAnswer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String[] values = getResources().getStringArray(R.array.preview_show_answer_code);
                getViewModel().setPreviewShowAnswer(values[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fixed count choices; a stored count outside this list, such as 9, leaves the first
        // entry, 2, selected.
        Integer[] aRfWakeCounts = {2, 3, 4, 5, 6, 7, 8, 100};
        ArrayAdapter<Integer> adapterARFWCount = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, aRfWakeCounts);
        adapterARFWCount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerARFWCount.setAdapter(adapterARFWCount);
        mSpinnerARFWCount.setSelection(0);
        for (int i = 0; i < mSpinnerARFWCount.getCount(); i++) {
            if (getViewModel().getARFWCount() == ((Integer) mSpinnerARFWCount.getItemAtPosition(i)).intValue()) {
                mSpinnerARFWCount.setSelection(i);
                break;
            }
        }
        mSpinnerARFWCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Integer item = (Integer) parent.getItemAtPosition(position);
                getViewModel().setARFWCount(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restored before the listener is attached, so the initial value is not written back.
        mCBIncludeWrongLogs.setChecked(getViewModel().getIncludeWrongLogs());
        mCBIncludeWrongLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setIncludeWrongLogs(isChecked);
            }
        });
        mCBSoundEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setSoundEffect(isChecked);
            }
        });
        mCBChoiceRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setPracticeChoiceRandomization(isChecked);
            }
        });
        // Saves first and then reads the value back to decide visibility, so the interval rows
        // follow the stored setting rather than the raw checkbox state.
        mCBAutoPageDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setPracticeAutoPageDown(isChecked);
                if (getViewModel().getPracticeAutoPageDown()) {
                    mLayoutCorrectInterval.setVisibility(View.VISIBLE);
                    mLayoutWrongInterval.setVisibility(View.VISIBLE);
                } else {
                    mLayoutCorrectInterval.setVisibility(View.GONE);
                    mLayoutWrongInterval.setVisibility(View.GONE);
                }
            }
        });
        // Every setChecked call inside this listener calls it again, with the new state. Each
        // password path updates the view model before calling setChecked, so that second call
        // finds the setting already matching and changes nothing that matters.
        mCBProtectedMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Entering protected mode requires confirming the password first
                    if (getViewModel().getTestProtected() == false) {
                        // Undoes the user's tick until the password is confirmed. The re-entrant
                        // call with isChecked false takes the not-protected branch below, which
                        // re-stores false and hides the change-password row.
                        mCBProtectedMode.setChecked(false);
                        // The confirmation message is formatted with the current protected
                        // password, so the user sees it before the check dialog opens.
                        String msg = String.format(getString(R.string.enter_into_protected_mode), getViewModel().getTestProtectedPassword());
                        alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The check dialog opens only if the user answers yes to the
                                // confirmation alert; cancelling it leaves protected mode off.
                                new MaterialDialog.Builder(SettingsActivity.this)
                                        .title(R.string.check_password)
                                        .customView(R.layout.dialog_check_password, true)
                                        .positiveText(R.string.ok)
                                        .negativeText(android.R.string.cancel)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // The password comes from the EditText inside the
                                                // dialog's custom view, dialog_check_password.
                                                EditText editPwd = dialog.getCustomView().findViewById(R.id.password);
                                                String pwd = editPwd.getText().toString();
                                                if (pwd.compareTo(getViewModel().getTestProtectedPassword()) == 0) {
                                                    // Setting the flag before setChecked(true) makes the
                                                    // re-entrant call see protected mode already on, so
                                                    // it opens no second dialog.
                                                    getViewModel().setTestProtected(true);
                                                    mCBProtectedMode.setChecked(true);
                                                    mLayoutChangeProtectedPassword.setVisibility(View.VISIBLE);
                                                } else {
                                                    // On a wrong password the checkbox stays unchecked
                                                    // and the stored setting stays off.
                                                    toastMessage(getString(R.string.wrong_password));
                                                }
                                            }
                                        })
                                        .build()
                                        .show();
                            }
                        });
                    }
                } else {
                    // Reached when the box is cleared while protection is already off, which
                    // includes the re-entrant call from the undo above. This branch just stores
                    // false again and hides the password row.
                    if (getViewModel().getTestProtected() == false) {
                        getViewModel().setTestProtected(false);
                        mLayoutChangeProtectedPassword.setVisibility(View.GONE);
                    } else {
                        // Leaving protected mode requires the password; keep it checked until verified
                        mCBProtectedMode.setChecked(true);
                        // The setChecked(true) above re-enters this listener with isChecked true.
                        // Because the setting is still protected, that pass skips the
                        // confirmation, so only this one dialog opens.
                        new MaterialDialog.Builder(SettingsActivity.this)
                                .title(R.string.check_password)
                                .customView(R.layout.dialog_check_password, true)
                                .positiveText(R.string.ok)
                                .negativeText(android.R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        EditText editPwd = dialog.getCustomView().findViewById(R.id.password);
                                        String pwd = editPwd.getText().toString();
                                        if (pwd.compareTo(getViewModel().getTestProtectedPassword()) == 0) {
                                            // Clearing the flag before setChecked(false) sends the
                                            // re-entrant call into the not-protected branch, which
                                            // only re-stores false and hides the row. Without this
                                            // order it would open the password dialog again.
                                            getViewModel().setTestProtected(false);
                                            mCBProtectedMode.setChecked(false);
                                            mLayoutChangeProtectedPassword.setVisibility(View.GONE);
                                        } else {
                                            // A wrong password leaves protection on and the box
                                            // checked; cancelling the dialog has the same effect.
                                            toastMessage(getString(R.string.wrong_password));
                                        }
                                    }
                                })
                                .build()
                                .show();
                    }
                }
            }
        });
        // The row is visible only while protected mode is on, so the password-change screen can
        // only be reached from that state.
        mLayoutChangeProtectedPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, ChangeProtectedPwdActivity.class);
                startActivity(intent);
            }
        });

        // Interval choices for a correct answer. Matching below uses exact float equality, so a
        // stored 0.5 selects index 1 because 0.5f is exactly representable, while a value not in
        // the list leaves 0.0 selected.
        Float[] correctIntervals = {0.0f, 0.5f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 15.0f, 60.0f, 600.0f};
        ArrayAdapter<Float> adapterCorrectInterval = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, correctIntervals);
        adapterCorrectInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCorrectInterval.setAdapter(adapterCorrectInterval);
        mSpinnerCorrectInterval.setSelection(0);
        for (int i = 0; i < mSpinnerCorrectInterval.getCount(); i++) {
            if (getViewModel().getPracticeCorrectInterval() == ((Float) mSpinnerCorrectInterval.getItemAtPosition(i)).floatValue()) {
                mSpinnerCorrectInterval.setSelection(i);
                break;
            }
        }
        mSpinnerCorrectInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Float items, so the selected item is stored directly as the
                // interval.
                Float item = (Float) parent.getItemAtPosition(position);
                getViewModel().setPracticeCorrectInterval(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Interval choices for a wrong answer start at 1.0, unlike the correct-answer list, which
        // starts at 0.0; the same exact-match rule applies.
        Float[] wrongIntervals = {1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f, 15.0f, 60.0f, 600.0f};
        ArrayAdapter<Float> adapterWrongInterval = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, wrongIntervals);
        adapterWrongInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerWrongInterval.setAdapter(adapterWrongInterval);
        mSpinnerWrongInterval.setSelection(0);
        for (int i = 0; i < mSpinnerWrongInterval.getCount(); i++) {
            if (getViewModel().getPracticeWrongInterval() == ((Float) mSpinnerWrongInterval.getItemAtPosition(i)).floatValue()) {
                mSpinnerWrongInterval.setSelection(i);
                break;
            }
        }
        mSpinnerWrongInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Float item = (Float) parent.getItemAtPosition(position);
                getViewModel().setPracticeWrongInterval(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Auto-save choices for exam drafts; a stored interval not in the list leaves 5 selected.
        Integer[] saveIntervals = {5, 10, 15, 20, 25, 30};
        ArrayAdapter<Integer> adapterSaveInterval = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, saveIntervals);
        adapterSaveInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSaveInterval.setAdapter(adapterSaveInterval);
        mSpinnerSaveInterval.setSelection(0);
        for (int i = 0; i < mSpinnerSaveInterval.getCount(); i++) {
            if (getViewModel().getAutoSaveDraftInterval() == ((Integer) mSpinnerSaveInterval.getItemAtPosition(i)).intValue()) {
                mSpinnerSaveInterval.setSelection(i);
                break;
            }
        }
        mSpinnerSaveInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Integer item = (Integer) parent.getItemAtPosition(position);
                getViewModel().setAutoSaveDraftInterval(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restored before the listener is attached, following the same order as the other
        // checkboxes.
        mCBShowGuessYouLike.setChecked(getViewModel().getShowGuessYouLike());
        mCBShowGuessYouLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setShowGuessYouLike(isChecked);
            }
        });

        mLayoutRecentExamDrafts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, EditExamDraftsActivity.class);
                startActivity(intent);
            }
        });

        // repairLocalDB runs only after the user confirms the yes/no alert.
        mLayoutRepairLocalDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getString(R.string.want_to_repair_localdb);
                alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getViewModel().repairLocalDB();
                    }
                });
            }
        });

        // This row is visible only when isMTestMCN() is true. After confirmation, clearLocalDB
        // runs, and clearDBSuccess then closes the activities.
        mLayoutClearLocalDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = getString(R.string.revoke_privacy_message);
                alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getViewModel().clearLocalDB();
                    }
                });
            }
        });

        // The box is restored here even when its row was hidden above; the listener writes only
        // when the user can see and toggle it.
        mCBAllowPersonAd.setChecked(getViewModel().getAllowPersonalizedAd());
        mCBAllowPersonAd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setAllowPersonalizedAd(isChecked);
            }
        });
    }

    /**
     * Recomputes the storage note from the view model after the cache is removed, using the same
     * format call as onCreate.
     */
    @Override
    public void deleteLocalCacheSuccess() {
        mTVClearLocalCacheNote.setText(String.format(getString(R.string.save_n_storage), getViewModel().getLocalCacheStorage()));
    }

    @Override
    public void clearDBSuccess() {
        // finishAffinity closes this activity and the activities below it in the current task that
        // share its affinity, so no screen is left showing the data that was cleared.
        finishAffinity();
    }
}
