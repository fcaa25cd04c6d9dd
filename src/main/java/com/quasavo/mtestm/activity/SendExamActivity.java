/*
 * Shows a summary of one server exam and sends it, with an optional message, to contacts chosen on
 * a separate screen. The view model supplies the exam through showExam and keeps the recipient ids
 * and names. The add button passes the current ids to ChooseContactsActivity so they start
 * preselected. onActivityResult stores the returned ids and names back in the view model and
 * refreshes the recipients line. The send button copies the message text into the view model
 * before asking it to send, and sendSuccess shows a toast and closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.viewinterface.ISendExamView;
import com.quasavo.mtestm.viewmodel.SendExamViewModel;

import java.util.Locale;

public class SendExamActivity extends BaseActivity<ISendExamView, SendExamViewModel> implements ISendExamView {

    static final String TAG = "SendExamActivity";

    /**
     * Request code that ties the contact picker's result back to onActivityResult.
     */
    static final int REQUEST_CHOOSE_RECIPIENTS = 1001;

    ScrollView mScrollView;
    TextView mTVTitle;
    TextView mTVQuestionsCount;
    TextView mTVMaximumScores;
    TextView mTVDuration;
    TextView mTVStorage;
    TextView mTVNotes;
    TextView mTVFrom;
    TextView mTVRecipients;
    EditText mETMessage;

    ImageView mButtonAddRecipients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_exam);
        ButterKnife.bind(this);

        mScrollView = findViewById(R.id.scrollview_exam_detail);
        mTVTitle = (TextView) findViewById(R.id.value_title);
        mTVQuestionsCount = (TextView) findViewById(R.id.value_questions_count);
        mTVMaximumScores = (TextView) findViewById(R.id.value_maximum_scores);
        mTVDuration = (TextView) findViewById(R.id.value_duration);
        mTVStorage = (TextView) findViewById(R.id.value_storage);
        mTVNotes = (TextView) findViewById(R.id.value_notes);
        mTVFrom = (TextView) findViewById(R.id.value_from);
        mTVRecipients = (TextView) findViewById(R.id.value_recipients);
        mETMessage = (EditText) findViewById(R.id.edit_message);
        mButtonAddRecipients = findViewById(R.id.button_add);

        // Shows the cursor once the message box is tapped.
        mETMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mETMessage.setCursorVisible(true);
            }
        });

        // The send button acts as the right navigation button wired below.
        createNavigationBar(R.layout.actionbar_send_exam, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                R.id.navigation_send, getString(R.string.exam));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is read only at send time, so setMessage must come before sendExam.
                getViewModel().setMessage(mETMessage.getText().toString());
                getViewModel().sendExam();
            }
        });

        mButtonAddRecipients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SendExamActivity.this, ChooseContactsActivity.class);
                // Current recipients go in under the same key the picker uses for its result.
                intent.putExtra("ARG_SELECTED_CONTACTIDS", getViewModel().recipientIds());
                startActivityForResult(intent, REQUEST_CHOOSE_RECIPIENTS);
            }
        });

        setModelView(this);
    }

    @Override
    public Class<SendExamViewModel> getViewModelClass() {
        return SendExamViewModel.class;
    }

    @Override
    public void showExam(ServerExam serverExam, String fromUserName) {
        // A null exam leaves every field as it was.
        if (serverExam == null) return;

        mTVTitle.setText(serverExam.title);

        // Each line fills a string resource format with Locale.US, so numbers use ASCII digits;
        // duration and storage are converted to localized text first.
        mTVQuestionsCount.setText(String.format(Locale.US, getString(R.string.info_number_of_questions), serverExam.questionsCount));
        mTVMaximumScores.setText(String.format(Locale.US, getString(R.string.info_maximum_scores), serverExam.realMaximumScore));
        mTVDuration.setText(String.format(Locale.US, getString(R.string.info_durations), MTODataConverter.localizedDuration(serverExam.duration)));
        mTVStorage.setText(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(serverExam.storage)));
        // Private and public exams show different sharing notes.
        if (serverExam.isPrivate) {
            mTVNotes.setText(getString(R.string.share_private_notes));
        } else {
            mTVNotes.setText(getString(R.string.share_public_notes));
        }

        mTVFrom.setText(fromUserName);
        // Recipient names come from the view model, not from the exam.
        mTVRecipients.setText(String.format(Locale.US, getString(R.string.recipients_detail), getViewModel().recipientNames()));
    }

    @Override
    public void sendSuccess() {
        toastMessage(getString(R.string.share_exam_success));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result of this request is handled; a cancelled picker leaves the
        // recipients unchanged.
        if (REQUEST_CHOOSE_RECIPIENTS == requestCode && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String[] contactIds = bundle.getStringArray("ARG_SELECTED_CONTACTIDS");
            String names = bundle.getString("ARG_SELECTED_CONTACTNAMES");
            getViewModel().setRecipientIds(contactIds);
            getViewModel().setRecipientNames(names);

            // Refreshes the recipients line, because showExam is not called again here.
            mTVRecipients.setText(String.format(Locale.US, getString(R.string.recipients_detail), getViewModel().recipientNames()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
