/*
 * Shows a settings screen whose spinners and checkboxes mirror the practice, preview, theme and
 * sound preferences, and saves each change as soon as the user makes it. onCreate does all the
 * work in one pass. It looks up the widgets and reads each current value from the view model to
 * set the initial selection or check state. Only then does it attach listeners that pass the
 * user's choices to the matching view model setters. Spinners show either fixed number lists built
 * in code, where the selected item is the stored value, or string resources paired by position
 * with a parallel code array that holds the stored value. The theme is read and written through
 * MTOPrefs directly instead, and changing it restarts all activities.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.IBaseView;

/**
 * getViewModelClass names MTOAQSettingsVM as the view model type for BaseActivity. Every
 * preference read and write here except the theme goes through getViewModel.
 */
public class MTOAQSettingsActivity extends BaseActivity<IBaseView, MTOAQSettingsVM> implements IBaseView {
    @Override
    public Class<MTOAQSettingsVM> getViewModelClass() {
        return MTOAQSettingsVM.class;
    }

    Spinner mSpinnerThemeMode;

    Spinner mSpinnerBatchSize;
    Spinner mSpinnerARFWCount;

    CheckBox mCBSoundEffect;
    CheckBox mCBChoiceRandom;
    CheckBox mCBAutoPageDown;
    Spinner mSpinnerCorrectInterval;
    Spinner mSpinnerWrongInterval;
    /**
     * Rows that hold the two interval spinners. They are visible only while auto page down is on,
     * and are toggled both at startup and from the auto page down checkbox listener.
     */
    View mLayoutCorrectInterval;
    View mLayoutWrongInterval;

    Spinner mSpinnerShowAnswerButton;
    Spinner mSpinnerShowRest;

    Spinner mSpinnerShowAnswerIfWrong;
    Spinner mSpinnerPreviewShowAnswer;

    CheckBox mCBIncludeWrongLogs;

    static final String TAG = MTOAQSettingsActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they would find no
        // views.
        setContentView(R.layout.activity_aq_settings);

        ButterKnife.bind(this); // ButterKnife to set up View

        mCBSoundEffect = findViewById(R.id.checkbox_sound_effect);
        mCBChoiceRandom = findViewById(R.id.checkbox_choice_random);
        mCBAutoPageDown = findViewById(R.id.checkbox_auto_page_down);
        mSpinnerBatchSize = findViewById(R.id.spinner_batch_size);
        mSpinnerARFWCount = findViewById(R.id.spinner_arfw_count);
        mSpinnerShowAnswerButton = findViewById(R.id.spinner_show_answer_button);
        mSpinnerShowRest = findViewById(R.id.spinner_show_rest);
        mSpinnerShowAnswerIfWrong = findViewById(R.id.spinner_show_answer_if_wrong);
        mSpinnerPreviewShowAnswer = findViewById(R.id.spinner_preview_show_answer);
        mCBIncludeWrongLogs = findViewById(R.id.checkbox_include_wrong_logs);

        mSpinnerCorrectInterval = findViewById(R.id.spinner_correct_interval);
        mSpinnerWrongInterval = findViewById(R.id.spinner_wrong_interval);
        mLayoutCorrectInterval = findViewById(R.id.layout_correct_interval);
        mLayoutWrongInterval = findViewById(R.id.layout_wrong_interval);

        // The initial visibility comes from the stored auto page down flag, not from the checkbox,
        // because the checkbox is not checked until further down. The checkbox listener repeats
        // this same branch on each toggle.
        if (getViewModel().getPracticeAutoPageDown()) {
            mLayoutCorrectInterval.setVisibility(View.VISIBLE);
            mLayoutWrongInterval.setVisibility(View.VISIBLE);
        } else {
            mLayoutCorrectInterval.setVisibility(View.GONE);
            mLayoutWrongInterval.setVisibility(View.GONE);
        }

        mSpinnerThemeMode = findViewById(R.id.spinner_theme_mode);

        // Navigation bar
        Globals.isMTestMCN();
        // Builds the title bar with a back touch area and the localized settings title.
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.settings));
        // Set view model view
        setModelView(this);
        // Set listener for navigation back button
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen; each preference change has already gone to the view
                // model when it was made.
                finish();
            }
        });

        // Check login
        getViewModel().isLogin();

        // Setting preference values
        mCBSoundEffect.setChecked(getViewModel().getSoundEffect());
        mCBChoiceRandom.setChecked(getViewModel().getPracticeChoiceRandomization());
        mCBAutoPageDown.setChecked(getViewModel().getPracticeAutoPageDown());

        // Theme mode
        ArrayAdapter<CharSequence> adapterThemeMode = ArrayAdapter.createFromResource(this, R.array.theme_mode, android.R.layout.simple_spinner_item);
        adapterThemeMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerThemeMode.setAdapter(adapterThemeMode);
        // themeValues is parallel to the theme_mode display array: spinner position i stands for
        // themeValues[i]. The loop selects the position whose value equals the stored theme. If
        // nothing matches, the spinner keeps position 0, which the new adapter selects by default.
        final String[] themeValues = getResources().getStringArray(R.array.theme_mode_values);
        String defThemeValue = MTOPrefs.getThemeMode();
        for (int i=0; i<themeValues.length; i++){
            if(defThemeValue.compareTo(themeValues[i]) == 0) {
                mSpinnerThemeMode.setSelection(i);
                break;
            }
        }
        mSpinnerThemeMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (null != themeValues) {
                    String theme = themeValues[position];
                    // Only a value that differs from the stored one is saved and triggers the
                    // restart. A spinner can report its current selection once after layout, and
                    // without this comparison that report could restart all activities every time
                    // the screen opens.
                    if (theme.compareTo(MTOPrefs.getThemeMode()) != 0) {
                        MTOPrefs.setThemeMode(theme);

                        MTestMApplication.getInstance().restartAllActivities();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Practice batch size
        Integer[] integerArray1 = {20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 150, 180, 200};
        // The spinner items are the batch sizes themselves. The loop below compares the stored
        // size with each boxed item through the int cast. A stored size that is not in the list,
        // say 25, leaves position 0, which is 20, selected.
        ArrayAdapter<Integer> adapter1 = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_spinner_item, integerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerBatchSize.setAdapter(adapter1);
        mSpinnerBatchSize.setSelection(0);
        for(int i=0; i<mSpinnerBatchSize.getCount(); i++) {
            if (getViewModel().getPracticeBatchSize() == (int) mSpinnerBatchSize.getItemAtPosition(i))
            {
                mSpinnerBatchSize.setSelection(i);
                break;
            }
        }
        mSpinnerBatchSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                // The picked item is already an Integer, so it is passed to the view model
                // unchanged.
                Integer value = (Integer)parent.getItemAtPosition(i);
                getViewModel().setPracticeBatchSize(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Practice show answer button
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.show_answer_button, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShowAnswerButton.setAdapter(adapter2);
        mSpinnerShowAnswerButton.setSelection(0);
        // button_codes must list the stored codes in the same order as show_answer_button, and
        // must have at least as many entries, because the loop indexes it by spinner position up
        // to getCount. Matching uses equals on the view model's value, so an unknown code keeps
        // position 0.
        String[] button_codes = getResources().getStringArray(R.array.show_answer_button_code);
        for(int i=0; i<mSpinnerShowAnswerButton.getCount(); i++) {
            if(getViewModel().getPracticeShowAnswerButton().equals(button_codes[i])) {
                mSpinnerShowAnswerButton.setSelection(i);
                break;
            }
        }
        mSpinnerShowAnswerButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                String[] button_codes = getResources().getStringArray(R.array.show_answer_button_code);
                // Display position i is stored as button_codes[i], the code at the same index as
                // the label the user picked.
                getViewModel().setPracticeShowAnswerButton(button_codes[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // practice show rest
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.show_rest, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShowRest.setAdapter(adapter3);
        mSpinnerShowRest.setSelection(0);
        // Same pairing as the answer button spinner: show_rest_code must follow the order and
        // length of show_rest, and an unmatched stored code leaves position 0 selected.
        String[] rest_codes = getResources().getStringArray(R.array.show_rest_code);
        for(int i=0; i<mSpinnerShowRest.getCount(); i++) {
            if(getViewModel().getPracticeShowRest().equals(rest_codes[i])) {
                mSpinnerShowRest.setSelection(i);
                break;
            }
        }
        mSpinnerShowRest.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                String[] rest_codes = getResources().getStringArray(R.array.show_rest_code);
                // Saves the code at the picked position, not the visible label text.
                getViewModel().setPracticeShowRest(rest_codes[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Practice show answer if wrong
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, R.array.show_answer_if_wrong, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerShowAnswerIfWrong.setAdapter(adapter4);
        mSpinnerShowAnswerIfWrong.setSelection(0);
        // show_answer_if_wrong_code is indexed by spinner position, so it must line up one to one
        // with the show_answer_if_wrong labels. If no code equals the stored value, the first
        // entry stays selected.
        String[] show_answer_if_wrong_codes = getResources().getStringArray(R.array.show_answer_if_wrong_code);
        for(int i=0; i<mSpinnerShowAnswerIfWrong.getCount(); i++) {
            if(getViewModel().getPracticeShowAnswerIfWrong().equals(show_answer_if_wrong_codes[i])) {
                mSpinnerShowAnswerIfWrong.setSelection(i);
                break;
            }
        }
        mSpinnerShowAnswerIfWrong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                String[] show_answer_if_wrong_codes = getResources().getStringArray(R.array.show_answer_if_wrong_code);
                // Writes the code that matches the picked label's position to the view model.
                getViewModel().setPracticeShowAnswerIfWrong(show_answer_if_wrong_codes[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Preview question show answer setting
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(this, R.array.preview_show_answer, android.R.layout.simple_spinner_item);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerPreviewShowAnswer.setAdapter(adapter5);
        mSpinnerPreviewShowAnswer.setSelection(0);
        // preview_show_answer_code pairs by index with the preview_show_answer labels. The loop
        // stops at the first equal code, and with no match position 0 remains.
        String[] preview_show_answer_codes = getResources().getStringArray(R.array.preview_show_answer_code);
        for(int i=0; i<mSpinnerPreviewShowAnswer.getCount(); i++) {
            if(getViewModel().getPreviewShowAnswer().equals(preview_show_answer_codes[i])) {
                mSpinnerPreviewShowAnswer.setSelection(i);
                break;
            }
        }
        mSpinnerPreviewShowAnswer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                String[] preview_show_answer_codes = getResources().getStringArray(R.array.preview_show_answer_code);
                // The preview setting is stored as the code at the chosen index.
                getViewModel().setPreviewShowAnswer(preview_show_answer_codes[i]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // ARFW count
        Integer[] integerArray2 = {2, 3, 4, 5, 6, 7, 8, 100};
        // The ARFW count uses the same lookup as the batch size: the item is the value, compared
        // through the int cast. A stored count not in the list, say 9, leaves the first entry
        // selected.
        ArrayAdapter<Integer> adapter6 = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_spinner_item, integerArray2);
        adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerARFWCount.setAdapter(adapter6);
        mSpinnerARFWCount.setSelection(0); // 2
        for(int i=0; i<mSpinnerARFWCount.getCount(); i++) {
            if (getViewModel().getARFWCount() == (int) mSpinnerARFWCount.getItemAtPosition(i))
            {
                mSpinnerARFWCount.setSelection(i);
                break;
            }
        }
        mSpinnerARFWCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                Integer value = (Integer)parent.getItemAtPosition(i);
                // Passes the chosen Integer straight to the view model's ARFW count setter.
                getViewModel().setARFWCount(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Saving logs for wrong question
        mCBIncludeWrongLogs.setChecked(getViewModel().getIncludeWrongLogs());

        mCBIncludeWrongLogs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setIncludeWrongLogs(b);
            }
        });

        // Sound effect
        mCBSoundEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle is saved at once; nothing is batched until the screen closes.
                getViewModel().setSoundEffect(b);
            }
        });

        // Randomize choices
        mCBChoiceRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Saves the new choice randomization state directly from the checkbox value b.
                getViewModel().setPracticeChoiceRandomization(b);
            }
        });

        // Auto page down
        mCBAutoPageDown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Saves first, then reads the flag back from the view model to pick the
                // visibility, so the interval rows follow the stored value rather than the raw
                // checkbox state b.
                getViewModel().setPracticeAutoPageDown(b);
                if (getViewModel().getPracticeAutoPageDown()) {
                    mLayoutCorrectInterval.setVisibility(View.VISIBLE);
                    mLayoutWrongInterval.setVisibility(View.VISIBLE);
                } else {
                    mLayoutCorrectInterval.setVisibility(View.GONE);
                    mLayoutWrongInterval.setVisibility(View.GONE);
                }
            }
        });

        // Answer auto page down interval for correct/wrong answers
        Float[] correctInterval = {0.0f, 0.5f, 1.0f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 15f, 60f, 600f};
        // The spinner items are the correct-answer intervals themselves, and the list starts at
        // 0.0 and 0.5.
        ArrayAdapter<Float> adapter7 = new ArrayAdapter<Float>(this,
                android.R.layout.simple_spinner_item, correctInterval);
        adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCorrectInterval.setAdapter(adapter7);
        mSpinnerCorrectInterval.setSelection(0);
        for(int i=0; i<mSpinnerCorrectInterval.getCount(); i++) {
            // This is exact float equality after unboxing. A stored 0.5f matches the 0.5f entry
            // exactly, but a value not in the list, such as 2.5f, leaves position 0, which is 0.0,
            // selected.
            if (getViewModel().getPracticeCorrectInterval() == (float)mSpinnerCorrectInterval.getItemAtPosition(i))
            {
                mSpinnerCorrectInterval.setSelection(i);
                break;
            }
        }
        mSpinnerCorrectInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                // The item is a Float from correctInterval and is saved without conversion.
                Float value = (Float) parent.getItemAtPosition(i);
                getViewModel().setPracticeCorrectInterval(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The wrong-answer list starts at 1.0 and has no 0.0 or 0.5 entry. A stored 0.5f therefore
        // finds no match in the loop below, and the spinner shows position 0, which is 1.0.
        Float[] wrongInterval = {1.0f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 15f, 60f, 600f};
        ArrayAdapter<Float> adapter8 = new ArrayAdapter<Float>(this,
                android.R.layout.simple_spinner_item, wrongInterval);
        adapter8.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerWrongInterval.setAdapter(adapter8);
        mSpinnerWrongInterval.setSelection(0);
        for(int i=0; i<mSpinnerWrongInterval.getCount(); i++) {
            // The same exact float comparison as for the correct interval, run against the shorter
            // wrongInterval list.
            if (getViewModel().getPracticeWrongInterval() == (float)mSpinnerWrongInterval.getItemAtPosition(i))
            {
                mSpinnerWrongInterval.setSelection(i);
                break;
            }
        }
        mSpinnerWrongInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int i, long l) {
                // Forwards the picked Float to the view model unchanged.
                Float value = (Float)parent.getItemAtPosition(i);
                getViewModel().setPracticeWrongInterval(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

}
