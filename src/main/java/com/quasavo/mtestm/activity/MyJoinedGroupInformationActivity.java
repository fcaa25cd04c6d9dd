/*
 * Shows the details of one joined group and links out to its member list, notices, alias editor,
 * creator profile and, when Globals.isMTestMCN() is true, a complaint form. The group id from the
 * intent goes to the view model, which loads the group and calls showView to fill the fields.
 * Exiting goes through a confirmation dialog that calls exitGroup, and the view model's
 * exitSuccess then returns RESULT_OK to the caller. When the alias editor returns RESULT_OK, the
 * data is reloaded.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.viewinterface.IMyJoinedGroupInformationView;
import com.quasavo.mtestm.viewmodel.AddComplainViewModel;
import com.quasavo.mtestm.viewmodel.MyJoinedGroupInformationViewModel;

public class MyJoinedGroupInformationActivity extends BaseActivity<IMyJoinedGroupInformationView, MyJoinedGroupInformationViewModel>
    implements IMyJoinedGroupInformationView {


    @Override
    public Class<MyJoinedGroupInformationViewModel> getViewModelClass() {
        return MyJoinedGroupInformationViewModel.class;
    }

    TextView mTvGroupName;
    TextView mTvCreatorName;
    TextView mTvPublicId;
    TextView mTvMemberAlias;
    TextView mTvCount;
    TextView mTvBulletinCount;
    TextView mTvDesc;
    LinearLayout mLayoutMemberAlias;
    LinearLayout mLayoutGroupMember;
    LinearLayout mLayoutGroupBulletin;
    LinearLayout mLayoutGroupId;
    Button mBtnExitGroup;
    ImageView mOrgLogo;
    TextView mOrgName;

    String mGroupId;

    /**
     * Request code for the alias editor; onActivityResult reloads the group when it comes back
     * with RESULT_OK.
     */
    public static final int REQUEST_CODE = 1;
    public static final int REQUEST_CODE_EXIT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_joined_group_information);
        ButterKnife.bind(this);

        Intent it = getIntent();
        mGroupId = it.getStringExtra("group_id");
        // The group id reaches the view model before any listener or setModelView can ask it for
        // data.
        getViewModel().setGroupId(mGroupId);

        mTvGroupName = (TextView)findViewById(R.id.tv_group_name);
        mTvCreatorName = (TextView)findViewById(R.id.tv_group_creator_name);
        mTvPublicId = (TextView)findViewById(R.id.tv_group_id);
        mTvMemberAlias = (TextView)findViewById(R.id.tv_group_member_alias);
        mTvCount = (TextView)findViewById(R.id.tv_group_member);
        mTvBulletinCount = (TextView)findViewById(R.id.tv_group_bulletin);
        mTvDesc = (TextView)findViewById(R.id.tv_value_desc);

        mLayoutMemberAlias = (LinearLayout)findViewById(R.id.layout_my_member_alias);
        mBtnExitGroup = (Button)findViewById(R.id.btn_exit_group);
        mLayoutGroupMember = (LinearLayout)findViewById(R.id.layout_group_member);
        mLayoutGroupBulletin = (LinearLayout)findViewById(R.id.layout_group_bulletin);
        mLayoutGroupId = (LinearLayout)findViewById(R.id.layout_group_id);
        mOrgLogo = (ImageView) findViewById(R.id.iv_org_logo);
        mOrgName = (TextView)findViewById(R.id.tv_org_name);
        // Organisation widgets start hidden; showView reveals them only when the group has an
        // organisation id.
        mOrgLogo.setVisibility(View.GONE);
        mOrgName.setVisibility(View.GONE);

        // Only this branch gives a right touch area, which opens the complaint form. The other
        // layout passes 0 and gets no right button.
        if (Globals.isMTestMCN()) {
            createNavigationBar(R.layout.actionbar_my_joined_group_info_complain, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.group_information));
            setNavigationRightBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MTOGroup group = getViewModel().getGroup();
                    // The group is null until it has loaded, and tapping before then does nothing.
                    if (group == null)
                        return;
                    Intent it = new Intent();
                    it.setClass(MyJoinedGroupInformationActivity.this, AddComplainActivity.class);
                    it.putExtra("ARG_COMPLAIN_TYPE", AddComplainViewModel.COMPLAIN_TYPE_GROUP);
                    it.putExtra("ARG_COMPLAIN_GROUP_HANDLE", group.getInstanceHandle());
                    startActivity(it);
                }
            });
        }
        else {
            createNavigationBar(R.layout.actionbar_my_joined_group_info, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.group_information));
        }

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish without setResult gives the caller RESULT_CANCELED, so the group screen
                // stays open.
                finish();
            }
        });

        mTvCreatorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyJoinedGroupInformationActivity.this, UserHomeActivity.class);
                // The creator's profile is opened by the id the view model holds.
                intent.putExtra("ARG_USER_ID", getViewModel().getCreatorId());
                startActivity(intent);
            }
        });


        mLayoutMemberAlias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyJoinedGroupInformationActivity.this, UpdateGroupMemberAliasActivity.class);
                intent.putExtra("group_id", mGroupId);
                intent.putExtra("member_alias", getViewModel().getMemberAlias());
                // Started for a result so a saved alias triggers a reload.
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        // Returning false leaves the touch unconsumed, so the click listener still fires.
        mLayoutMemberAlias.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mBtnExitGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        mLayoutGroupMember.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mLayoutGroupMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyJoinedGroupInformationActivity.this, MyJoinedGroupMemberActivity.class);
                intent.putExtra("group_id", mGroupId);

                startActivity(intent);
            }
        });

        mLayoutGroupBulletin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        mLayoutGroupBulletin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyJoinedGroupInformationActivity.this, GroupNoticesActivity.class);
                intent.putExtra("ARG_GROUP_ID", mGroupId);
                // Notices open read-only from a joined group.
                intent.putExtra("ARG_CAN_EDIT", false);

                startActivity(intent);
            }
        });

        setModelView(this);
    }

    @Override
    public void showView() {
        mTvGroupName.setText(getViewModel().getGroupName());
        // Numbers are concatenated to a string. Passing an int to setText would be read as a
        // string resource id.
        mTvCount.setText("" + getViewModel().getGroupMemberCount());
        mTvBulletinCount.setText("" + getViewModel().getGroupNoticeCount());
        mTvMemberAlias.setText(getViewModel().getMemberAlias());
        // An empty description shows the description_not_set placeholder text.
        mTvDesc.setText(getViewModel().getGroupDesc().isEmpty() ? getString(R.string.description_not_set) : getViewModel().getGroupDesc());
        mTvPublicId.setText("" + getViewModel().getGroupPublicId());
        mTvCreatorName.setText(getViewModel().getCreatorName());

        // Organisation info appears only when its id is non-null and longer than zero characters;
        // otherwise it stays hidden.
        if (getViewModel().getmOrgId() != null && getViewModel().getmOrgId().length()>0) {
            mOrgLogo.setVisibility(View.VISIBLE);
            mOrgName.setVisibility(View.VISIBLE);
            // ImageLoader loads the logo from its URL into the image view.
            ImageLoader.getInstance().displayImage(getViewModel().getOrgLogoUrl(), mOrgLogo);
            mOrgName.setText(getViewModel().getOrgName());
        }
    }

    @Override
    public void exitSuccess() {
        // RESULT_OK here also makes the calling group screen finish through its onActivityResult.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The alias editor returns RESULT_OK once the alias is saved.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Reloading makes the view model refresh the fields with the new alias.
            getViewModel().reloadData();
        }
    }

    public void showDialog() {
        // Inflated with no parent; the dialog becomes its container through setView.
        View viewDialog = getLayoutInflater().inflate(R.layout.dialog_exit_group , null );
        final TextView cancelView = (TextView)viewDialog.findViewById(R.id.tv_cancel);
        final TextView okView = (TextView)viewDialog.findViewById(R.id.tv_ok);

        // The dialog is built on a context themed from the DialogTheme attribute, so it follows
        // the current theme.
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);  //set appearance
        dialog.setView(viewDialog);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the group is kept.
                dialog.dismiss();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before exitGroup runs, and exitSuccess closes the whole
                // screen.
                dialog.dismiss();
                getViewModel().exitGroup();
            }
        });
        // The dialog shows with the centered gravity and dialog_style animations set above.
        dialog.show();
    }
}
