/*
 * Collects free-text feedback and sends it through the view model, closing the screen after a
 * success alert. The back button asks before discarding any typed text, and the send button trims
 * the text before handing it to the view model.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.ISendFeedbackView;
import com.quasavo.mtestm.viewmodel.SendFeedbackViewModel;

public class SendFeedbackActivity extends BaseActivity<ISendFeedbackView, SendFeedbackViewModel> implements ISendFeedbackView {
	
	static final String TAG = "SendFeedbackActivity";
	
	EditText mFeedback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);
		ButterKnife.bind(this);
		
		mFeedback = (EditText) findViewById(R.id.edit_feedback);
		// Shows the cursor once the box is tapped.
		mFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFeedback.setCursorVisible(true);
			}
		});
		
		createNavigationBar(R.layout.actionbar_send_feedback, R.id.navigation_titleview, R.id.navigation_left_touch_area,
				R.id.navigation_right_touch_area, getString(R.string.feedback));
		
		setNavigationLeftBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the untrimmed text, so even whitespace asks for confirmation; only the
				// yes button closes the screen.
				if (!TextUtils.isEmpty(mFeedback.getText().toString())) {
					alertMessage(getString(R.string.want_to_discard_feedback), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	finish();
					    }
					});
				} else {
					finish();
				}
			}
		});
		setNavigationRightBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is set on the view model first, so sendFeedback uses the
				// current contents.
				getViewModel().setFeedback(mFeedback.getText().toString().trim());
				getViewModel().sendFeedback();
			}
		});
		
		setModelView(this);
	}
	
	@Override
	public Class<SendFeedbackViewModel> getViewModelClass() {
		return SendFeedbackViewModel.class;
	}
	
	@Override
	public void sendFeedbackSuccess() {
		// Closes only after the user dismisses the success alert.
		alertMessage(getString(R.string.send_feedback_success), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	finish();
		    }
		});
	}
	
}
