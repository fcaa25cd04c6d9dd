/*
 * Shows one organization's logo, name, membership status and contact details, and lets the user
 * accept or decline its invitation, or leave it once joined. showOrg fills the views and, from the
 * status, decides which buttons appear and whether the second button quits or rejects, keeping
 * that choice in mJoinedOrg. Each action first opens a confirmation dialog; only its OK button
 * calls the view model, and the view model's success callbacks close the screen.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOOrg;
import com.quasavo.mtestm.viewinterface.IOrgDetailView;
import com.quasavo.mtestm.viewmodel.OrgDetailViewModel;

public class OrgDetailActivity extends BaseActivity<IOrgDetailView, OrgDetailViewModel> implements IOrgDetailView {
    @Override
    public Class<OrgDetailViewModel> getViewModelClass() {
        return OrgDetailViewModel.class;
    }

    ImageView mOrgLogo;
    TextView mOrgName;
    TextView mOrgStatus;
    TextView mOrgContactName;
    TextView mOrgContactTelno;
    TextView mJoinOrg;
    TextView mRejectOrg;
    /**
     * Boxed flag read by the second button's listener; onCreate sets it to false before that
     * listener exists, so unboxing it there does not meet null.
     */
    Boolean mJoinedOrg;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_detail);
        ButterKnife.bind(this);
        mJoinedOrg = false;
        mOrgLogo = (ImageView)findViewById(R.id.iv_org_logo);
        mOrgName = (TextView)findViewById(R.id.tv_org_name);
        mOrgStatus = (TextView)findViewById(R.id.tv_org_status);
        mOrgContactName = (TextView)findViewById(R.id.tv_contact_name);
        mOrgContactTelno = (TextView)findViewById(R.id.tv_contact_telno);
        mJoinOrg = (TextView)findViewById(R.id.tv_join_org);
        // Both action buttons start hidden and stay so until showOrg knows the status.
        mJoinOrg.setVisibility(View.GONE);
        mRejectOrg = (TextView)findViewById(R.id.tv_reject_join_org);
        mRejectOrg.setVisibility(View.GONE);

        mJoinOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinOrg();
            }
        });

        mRejectOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button quits when already joined and rejects the invitation otherwise.
                if (mJoinedOrg) {
                    quitOrg();
                } else {
                    rejectOrg();
                }
            }
        });


        createNavigationBar(R.layout.actionbar_org_detail, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, "机构信息");
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registered last, after all views and listeners are in place, so a showOrg callback finds
        // them ready.
        setModelView(this);
    }

    @Override
    public void showOrg(MTOOrg org) {
        mOrgLogo.setVisibility(View.VISIBLE);
        // The logo view is made visible and the shared ImageLoader loads the organization's logo
        // URL into it.
        ImageLoader.getInstance().displayImage(org.logoUrl(), mOrgLogo);
        mOrgName.setText(org.name());
        String statusString = "";
        // Status 0 leaves only the second button visible, relabeled to quit; any other status
        // shows both buttons as an invitation.
        if (org.status() == 0) {    //已加入
            mJoinedOrg = true;
            mJoinOrg.setVisibility(View.GONE);
            mRejectOrg.setVisibility(View.VISIBLE);
            mRejectOrg.setText("退出");
            statusString = "你已加入";
        } else {
            mJoinedOrg = false;
            mJoinOrg.setVisibility(View.VISIBLE);
            mRejectOrg.setVisibility(View.VISIBLE);
            statusString = "邀请你加入";
        }
        mOrgStatus.setText(statusString);
        mOrgContactName.setText(org.contactName());
        mOrgContactTelno.setText(org.contactTelno());
    }

    @Override
    public void joinOrgSuccess() {
        // All three success callbacks only finish the activity, returning to the previous screen.
        finish();
    }
    @Override
    public void rejectOrgSuccess() {
        finish();
    }
    @Override
    public void quitOrgSuccess() {
        finish();
    }

    /**
     * Cancel dismisses the dialog; OK only calls the view model and does not dismiss it, and the
     * screen closes when joinOrgSuccess calls finish.
     */
    public void joinOrg() {
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView titleTextView = (TextView)view.findViewById(R.id.tv_title);
        TextView cancelTextView = (TextView)view.findViewById(R.id.tv_cancel);
        TextView okTextView = (TextView)view.findViewById(R.id.tv_ok);

        titleTextView.setText("如果你同意加入，那么你所创建的群都将会出现该机构的名称和Logo，你确认要加入吗？");

        // The dialog is themed with the style that the DialogTheme attribute resolves to in the
        // current theme, and shown centered with the dialog_style animations.
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);

        dialog.setView(view);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().joinOrg();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as joinOrg with a reject prompt; OK asks the view model to decline, and
     * rejectOrgSuccess closes the screen.
     */
    public void rejectOrg() {
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView titleTextView = (TextView)view.findViewById(R.id.tv_title);
        TextView cancelTextView = (TextView)view.findViewById(R.id.tv_cancel);
        TextView okTextView = (TextView)view.findViewById(R.id.tv_ok);

        titleTextView.setText("你确认拒绝此机构的加入邀请吗？");

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);

        dialog.setView(view);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().rejectOrg();
            }
        });
        dialog.show();
    }
    /**
     * Same dialog with a quit prompt; OK asks the view model to leave the organization, and
     * quitOrgSuccess closes the screen.
     */
    public void quitOrg() {
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView titleTextView = (TextView)view.findViewById(R.id.tv_title);
        TextView cancelTextView = (TextView)view.findViewById(R.id.tv_cancel);
        TextView okTextView = (TextView)view.findViewById(R.id.tv_ok);

        titleTextView.setText("你确认要退出此机构吗？");

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);

        dialog.setView(view);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().quitOrg();
            }
        });
        dialog.show();
    }
}
