/*
 * Shows one feedback thread: a header with the feedback's id and status, a list of its sessions,
 * and full-screen overlays for video and photo attachments. The activity sets up its views and
 * then binds itself to UserFeedbackSessionsVM, which loads the data and calls showFeedbackSessions
 * to fill it in. While the feedback is still being processed, the right bar item opens
 * AddFeedbackSessionActivity so the user can add a session. The back key closes an open overlay
 * before it leaves the screen.
 */
package com.quasavo.mtestm.activity.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.view.FullScreenPhotoView;
import com.quasavo.mtestm.view.FullScreenVideoView;

import java.util.ArrayList;

public class UserFeedbackSessionsActivity extends BaseActivity<UserFeedbackSessionsInterface, UserFeedbackSessionsVM> implements UserFeedbackSessionsInterface {

    View            mActionBarMain;
    TextView        mTVFeedbackId;
    TextView        mTVFeedbackStatus;
    ListView        mListView;
    UserFeedbackSessionAdapter  mAdapter;
    RelativeLayout  mRootView;
    TextView        mTVRightBarArea;

    /**
     * Both overlays are built once in onCreate on the root layout and reused for every attachment,
     * so only one of each exists.
     */
    private FullScreenVideoView mFullScreenVideoView;
    private FullScreenPhotoView mFullScreenPhotoView;

    @Override
    public Class<UserFeedbackSessionsVM> getViewModelClass() {
        return UserFeedbackSessionsVM.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window has no title because the layout brings its own action bar, whose left, title
        // and right items are found below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_feedback_sessions);

        setTranslucentStatusBar();

        mRootView = (RelativeLayout) findViewById(R.id.root_layout);

        mActionBarMain = findViewById(R.id.action_bar_main);
        final TextView leftNavButton = (TextView) mActionBarMain.findViewById(R.id.nav_left_touch_area_main);
        final TextView titleView = (TextView) mActionBarMain.findViewById(R.id.nav_titleview_main);
        mTVRightBarArea = (TextView) mActionBarMain.findViewById(R.id.nav_right_touch_area_main);

        titleView.setText(getString(R.string.feedback_detail));

        leftNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTVFeedbackId = (TextView) findViewById(R.id.tv_feedback_id);
        mTVFeedbackStatus = (TextView) findViewById(R.id.tv_status);

        mListView = (ListView) findViewById(R.id.list_view);
        // The adapter gets the folder where session attachments are kept; the view model creates
        // that folder if it is missing.
        mAdapter = new UserFeedbackSessionAdapter(this, getViewModel().getAttachmentRootFilePath());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The footer is inflated with no parent and added after the adapter, so the last session
        // can scroll above the bottom edge.
        View footer = getLayoutInflater().inflate(R.layout.footer_200dp, null);
        mListView.addFooterView(footer);

        // The overlays are added to the root RelativeLayout so that they can cover the whole
        // screen when shown.
        mFullScreenVideoView = new FullScreenVideoView(this, mRootView);
        mFullScreenPhotoView = new FullScreenPhotoView(this, mRootView);

        // This is kept last: once the view is bound, the view model's onBindView can call
        // showFeedbackSessions, which uses the text views and the adapter set up above.
        setModelView(this);
    }

    public void showFullscreenVideo(String fname) {
        mFullScreenVideoView.show(fname);
    }

    public void hideFullscreenVideo() {
        mFullScreenVideoView.hide();
    }

    public void showFullscreenPhoto(String fname) {
        mFullScreenPhotoView.show(fname);
    }

    public void hideFullscreenPhoto() {
        mFullScreenPhotoView.hide();
    }


    /**
     * The view model calls this on the UI thread after a load, and again on each rebind once it
     * holds sessions; the adapter's whole list is replaced each time.
     */
    @Override
    public void showFeedbackSessions(final MTOFeedback feedback, ArrayList<MTOFeedbackSession> sessions) {
        mTVFeedbackId.setText(feedback.feedbackId());

        String status;
        // status 1: feedback is still being processed
        if (feedback.status() == 1) {
            status = getString(R.string.status_processing);
            mTVFeedbackStatus.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.green, R.color.green));

            // The right bar item is given text and a click action only in this branch, so a closed
            // feedback offers no way to continue it.
            mTVRightBarArea.setText(getString(R.string.continue_feedback));
            mTVRightBarArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(UserFeedbackSessionsActivity.this, AddFeedbackSessionActivity.class);
                    intent.putExtra("ARG_SHOW_MY_FEEDBACKS", false);
                    // The feedback is passed by its instance handle, not by its id, so the next
                    // screen gets the same feedback object.
                    intent.putExtra("ARG_FEEDBACK_INSTANCE", feedback.getInstanceHandle());
                    startActivity(intent);
                }
            });
        }
        else {
            status = getString(R.string.status_closed);
            // Any status other than 1 is shown as closed and uses the light text color.
            mTVFeedbackStatus.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
        }
        mTVFeedbackStatus.setText(status);

        mAdapter.setItems(sessions);
    }

    /**
     * The video overlay is checked first, then the photo overlay, and only when neither is visible
     * does back finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (mFullScreenVideoView.getVisibility() == View.VISIBLE) {
            this.hideFullscreenVideo();
        }
        else if (mFullScreenPhotoView.getVisibility() == View.VISIBLE) {
            this.hideFullscreenPhoto();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
