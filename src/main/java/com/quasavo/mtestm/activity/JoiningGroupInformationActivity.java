/*
 * Shows the details of the GroupMain passed in the "group" intent extra and lets the user ask to
 * join it through JoiningGroupInformationViewModel. onCreate fills the organisation, name and
 * description views and shows the verification-message field only for joining way 1. It also wires
 * the join button, which copies the group id, joining way and typed message into the view model
 * before calling joinGroup. The view model answers through joinSuccess or
 * updateMTGroupMemberAlias; the second opens a dialog that returns a confirmed alias to the view
 * model. Back, the navigation button and the success dialog each set RESULT_CODE before finishing.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IJoiningGroupInformationView;
import com.quasavo.mtestm.viewmodel.JoiningGroupInformationViewModel;

/**
 * 加入小组信息
 */

public class JoiningGroupInformationActivity extends BaseActivity<IJoiningGroupInformationView, JoiningGroupInformationViewModel>
        implements IJoiningGroupInformationView {

    /**
     * This value is passed to setResult on every exit this page handles. It equals
     * Activity.RESULT_FIRST_USER, so callers see neither RESULT_OK nor RESULT_CANCELED.
     */
    public static final int RESULT_CODE = 1;

    TextView mGroupName;
    TextView mGroupDesc;
    EditText mVerificationMessage;
    LinearLayout mLayoutVC;
    Button mJoin;
    TextView mOrgName;
    ImageView mOrgLogo;

    GroupMain groupMain;
    /**
     * Copied from groupMain.mJoiningWay. Values 0, 1 and 2 are handled; any other value leaves the
     * verification layout as inflated and makes the join button do nothing.
     */
    int mJoiningWay;

    @Override
    public Class<JoiningGroupInformationViewModel> getViewModelClass() {
        return JoiningGroupInformationViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_for_joining);
        ButterKnife.bind(this);

        // The caller must supply a non-null GroupMain under "group", because it is dereferenced
        // below without a check.
        groupMain = (GroupMain) getIntent().getSerializableExtra("group");

        mGroupName = (TextView) findViewById(R.id.tv_value_group_name);
        mGroupDesc = (TextView) findViewById(R.id.tv_value_desc);
        mVerificationMessage = (EditText) findViewById(R.id.tv_value_verification_message);
        mLayoutVC = (LinearLayout) findViewById(R.id.layout_verification_message);
        mJoin = (Button) findViewById(R.id.btn_join);
        mOrgName = (TextView)findViewById(R.id.tv_org_name);
        mOrgLogo = (ImageView)findViewById(R.id.iv_org_logo);

        // The organisation row appears only when orgId is non-null and non-empty. Otherwise both
        // the name and the logo are removed from the layout with GONE.
        if (groupMain.orgId != null && groupMain.orgId.length() > 0) {
            mOrgName.setText(groupMain.orgName);
            ImageLoader.getInstance().displayImage(groupMain.orgLogoUrl, mOrgLogo);
        } else {
            mOrgName.setVisibility(View.GONE);
            mOrgLogo.setVisibility(View.GONE);
        }

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0, getString(R.string.group_information));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE);
                finish();
            }
        });

        mGroupName.setText(groupMain.mGroupName);
        // mDesc must not be null, since isEmpty is called on it. An empty description shows the
        // description_not_set string instead.
        mGroupDesc.setText(groupMain.mDesc.isEmpty()
                ? getString(R.string.description_not_set)
                : groupMain.mDesc);

        mJoiningWay = groupMain.mJoiningWay;
        if ( mJoiningWay == 0) {
            mLayoutVC.setVisibility(View.GONE);
        } else if ( mJoiningWay == 1) {
            mLayoutVC.setVisibility(View.VISIBLE);
        } else if ( mJoiningWay == 2) {
            mLayoutVC.setVisibility(View.GONE);
        }

        //加入小组
        mJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ways 0 and 1 send the same request, and the message text is read even for way 0,
                // where its field is hidden. The setters must run before joinGroup so the view
                // model has the current values. Way 2 sends nothing and only shows a toast.
                if(mJoiningWay == 0) {
                    mLayoutVC.setVisibility(View.GONE);
                    getViewModel().setGroupId(groupMain.mGroupId);
                    getViewModel().setJoiningWay(mJoiningWay);
                    getViewModel().setVerificationMessage(mVerificationMessage.getText().toString());
                    getViewModel().joinGroup();
                } else if(mJoiningWay == 1) {
                    mLayoutVC.setVisibility(View.VISIBLE);
                    getViewModel().setGroupId(groupMain.mGroupId);
                    getViewModel().setJoiningWay(mJoiningWay);
                    getViewModel().setVerificationMessage(mVerificationMessage.getText().toString());
                    getViewModel().joinGroup();
                } else if(mJoiningWay == 2) {
                    toastMessage(getString(R.string.deny_member_request));
                }
            }
        });

        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CODE);
        this.finish();
    }

    @Override
    public void joinSuccess(final String message) {
        // The page finishes only after the user presses OK, so the message is shown first. The
        // result is set just before finishing.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CODE);
                finish();
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Ok), clickListener);
        alertDialog.show();
    }

    @Override
    public void updateMTGroupMemberAlias(String groupMemberAlias) {
        LayoutInflater inflater = this.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_update_group_member_alias, null);
        final ClearEditText mETMemberAlias = (ClearEditText)contentView.findViewById(R.id.edit_group_member_alias);
        // Setting the selection to the text length puts the cursor after the last character of the
        // current alias. The instanceof check guards the cast, since getText is typed here as
        // CharSequence.
        mETMemberAlias.setText(groupMemberAlias);
        CharSequence text = mETMemberAlias.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }

        final TextView mTVCancel = (TextView)contentView.findViewById(R.id.tv_cancel);
        final TextView mTVOk = (TextView)contentView.findViewById(R.id.tv_ok);

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        // The window is given centre gravity and the dialog_style animations before show is
        // called.
        Window window = alertDialog.getWindow();
        // 设置显示动画
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        alertDialog.setView(contentView);
        mTVCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        mTVOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String memberAlias = mETMemberAlias.getText().toString();
                // Only an exactly empty alias is refused: a toast appears and the dialog stays
                // open. A whitespace-only alias passes this check. A non-empty alias goes to the
                // view model, and the dialog closes.
                if (memberAlias.equals("")) {
                    toastMessage(getString(R.string.null_member_alias));
                } else {
                    getViewModel().updateMTGroupMemberAlias(memberAlias);
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show();
    }
}
