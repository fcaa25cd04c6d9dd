/*
 * Form for writing a group notice: a title, a body, and a flag to pin it to the top. Publish
 * copies the three fields into CreateGroupNoticeViewModel and calls createGroupNotice;
 * onCreateSuccess then closes the screen. Both the back key and the navigation button go through
 * closeMe. It leaves at once if the form is empty and asks before discarding anything typed.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.ICreateGroupNoticeView;
import com.quasavo.mtestm.viewmodel.CreateGroupNoticeViewModel;

public class CreateGroupNoticeActivity extends BaseActivity<ICreateGroupNoticeView, CreateGroupNoticeViewModel> implements ICreateGroupNoticeView  {
    @BindView(R.id.edit_bulletin_title)
    EditText mETTitle;

    @BindView(R.id.edit_bulletin_content)
    EditText mETBody;

    @BindView(R.id.checkbox_top_bulletin)
    CheckBox mCBIsTop;

    @BindView(R.id.button_publish)
    Button mButtonPublish;

    @Override
    public Class<CreateGroupNoticeViewModel> getViewModelClass() {
        return CreateGroupNoticeViewModel.class;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group_notice);
        ButterKnife.bind(this);
        getIntent();
        mETTitle = findViewById(R.id.edit_bulletin_title);
        mETBody = findViewById(R.id.edit_bulletin_content);
        mCBIsTop = findViewById(R.id.checkbox_top_bulletin);
        mButtonPublish = findViewById(R.id.button_publish);

            // Navigation bar
            createNavigationBar(R.layout.actionbar_create_group, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                    0, getString(R.string.new_group_notice));
            setNavigationLeftBarButton(new View.OnClickListener() {
                public void onClick(View v) {
                    closeMe();
                }
            });



        // Every field is pushed to the view model at tap time, so the request uses what is on
        // screen.
        mButtonPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().setTitle(mETTitle.getText().toString());
                getViewModel().setBody(mETBody.getText().toString());
                getViewModel().setIsTop(mCBIsTop.isChecked());
                getViewModel().createGroupNotice();
            }
        });



        setModelView(this);
    }

    @Override
    public void onCreateSuccess() {
       // Closes without setting a result code.
       finish();
    }

    @Override
    public void onBackPressed() {
        closeMe();
    }
    /**
     * Fills the view model first so that isEmpty judges the current text and checkbox rather than
     * stale values. Empty input finishes immediately. Otherwise a discard prompt appears, and only
     * the passed listener finishes the activity; the other button leaves the draft open.
     */
    public void closeMe(){
        getViewModel().setTitle(mETTitle.getText().toString());
        getViewModel().setBody(mETBody.getText().toString());
        getViewModel().setIsTop(mCBIsTop.isChecked());
        if(getViewModel().isEmpty()){
            finish();
            return;
        }
        alertMessage(getString(R.string.want_to_discard_notice), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

}
