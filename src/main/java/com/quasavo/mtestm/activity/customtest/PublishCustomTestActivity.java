/*
 * Collects the settings for publishing a custom test and passes them to PublishCustomTestVM. The
 * view model pushes its current values into the form through showView. The publish button reads
 * every field back through setters before calling saveCustomTest, so the save sees the whole form.
 * On success the confirmation dialog's button sets RESULT_OK and closes the screen.
 */
package com.quasavo.mtestm.activity.customtest;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.viewinterface.customtest.IPublishCustomTestView;
import com.quasavo.mtestm.viewmodel.customtest.PublishCustomTestVM;

import java.util.Locale;

public class PublishCustomTestActivity extends BaseActivity<IPublishCustomTestView, PublishCustomTestVM>
        implements IPublishCustomTestView {
    final static String TAG = "PublishCustomTestActivity";

    EditText mEditTitle;
    EditText mEditDesc;
    TextView mTVQuestionsCount;
    TextView mTVFullScore;
    EditText mEditPassScore;
    EditText mEditDuration;
    CheckBox mCBRandomQuestions;
    CheckBox mCBGenerateVolumnB;
    CheckBox mCBPracticeMode;
    Button mBtnPublish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_custom_test);

        ButterKnife.bind(this);

        mEditTitle = (EditText) findViewById(R.id.edit_title);
        mEditDesc = (EditText) findViewById(R.id.edit_desc);
        mTVQuestionsCount = (TextView) findViewById(R.id.tv_questions_count);
        mTVFullScore = (TextView) findViewById(R.id.tv_max_score);
        mEditPassScore = (EditText) findViewById(R.id.edit_pass_score);
        mEditDuration = (EditText) findViewById(R.id.edit_duration);
        mCBRandomQuestions = (CheckBox) findViewById(R.id.checkbox_random_questions);
        mCBGenerateVolumnB = (CheckBox) findViewById(R.id.checkbox_generate_volumnb);
        mCBPracticeMode = (CheckBox) findViewById(R.id.checkbox_practice_mode);
        mBtnPublish = (Button) findViewById(R.id.btn_publish);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                0, getString(R.string.new_custom_test));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field that is empty or not a whole number counts as 0, which saveCustomTest
                // reports as invalid.
                int passScore = 0;
                int duration = 0;
                try {
                    // The text is parsed as written, so input such as "60.5" or " 60" throws, and
                    // the field stays 0.
                    passScore = Integer.parseInt(mEditPassScore.getText().toString());
                } catch (NumberFormatException e) {
                }
                try {
                    duration = Integer.parseInt(mEditDuration.getText().toString());
                } catch (NumberFormatException e) {
                }
                // Every setter runs before saveCustomTest, so the save works on the values shown
                // at the moment the button is pressed.
                getViewModel().setExamTitle(mEditTitle.getText().toString());
                getViewModel().setExamDesc(mEditDesc.getText().toString());
                getViewModel().setPassScore(passScore);
                getViewModel().setDuration(duration);
                getViewModel().setRandomQuestions(mCBRandomQuestions.isChecked());
                getViewModel().setGenerateVolumnB(mCBGenerateVolumnB.isChecked());
                // A checked box maps to the practice constant, an unchecked one to the test
                // constant; there is no third state.
                getViewModel().setAnswerMode(mCBPracticeMode.isChecked() ? MTOCustomTest.MTCustomTestAnswerMode_Practice : MTOCustomTest.MTCustomTestAnswerMode_Test);
                getViewModel().saveCustomTest();
            }
        });

        // Called after all views are found and the publish listener is attached, so a showView
        // triggered from here can fill every field.
        setModelView(this);
    }

    @Override
    public Class<PublishCustomTestVM> getViewModelClass() {
        return PublishCustomTestVM.class;
    }

    @Override
    public void showView() {
        // The keyboard is hidden before the fields are overwritten with the view model's values.
        hideKeyboard();
        mEditTitle.setText(getViewModel().examTitle());
        mEditDesc.setText(getViewModel().examDesc());
        mTVQuestionsCount.setText(String.valueOf(getViewModel().totalQuestionsCount()));
        // The full score is shown with no decimals using Locale.US formatting, which rounds half
        // up, so 97.5 appears as "98" and 97.4 as "97".
        mTVFullScore.setText(String.format(Locale.US, "%.0f", Float.valueOf(getViewModel().totalScore())));
        // Pass score and duration are shown as plain integers, so a 0 from an empty or rejected
        // entry reappears as "0".
        mEditPassScore.setText(String.valueOf(getViewModel().passScore()));
        mEditDuration.setText(String.valueOf(getViewModel().duration()));
        mCBRandomQuestions.setChecked(getViewModel().randomQuestions());
        mCBGenerateVolumnB.setChecked(getViewModel().generateVolumnB());
        // The checkbox is checked only when the mode equals the practice constant; any other value
        // leaves it unchecked.
        mCBPracticeMode.setChecked(getViewModel().answerMode() == MTOCustomTest.MTCustomTestAnswerMode_Practice);
    }

    @Override
    public void onSaveSuccess(String message) {
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The result is set before finish so the caller receives RESULT_OK, and this
                // happens only when the dialog's button is pressed.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
