/*
 * Shows a detail page for one system permission in three parts: why it is requested, how to change
 * it in the phone's settings, and how personal information is protected. setModelView is called
 * before the navigation bar is built, because the bar's title is read from
 * getViewModel().getPermissionShortTitle(). On each onResume the view model is asked to reload. It
 * answers through showItem, which fills the why part from the item and the other two parts with
 * fixed Chinese text. The set-permission link opens the platform's app details screen for this
 * package.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.ICNSystemPermissionDetailView;
import com.quasavo.mtestm.viewmodel.CNSystemPermissionDetailVM;

import java.util.HashMap;

public class CNSystemPermissionDetailActivity extends BaseActivity<ICNSystemPermissionDetailView, CNSystemPermissionDetailVM> implements ICNSystemPermissionDetailView {
    final String TAG = getClass().getSimpleName();

    //Why
    TextView mTVWhyTitle;
    TextView mTVWhyDetail;

    //How to
    TextView mTVHowTitle;
    TextView mTVHowDetail;
    TextView mTVSetPermission;

    //How to secure
    TextView mTVHowSecureTitle;
    TextView mTVHowSecureDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cn_permission_detail);

        ButterKnife.bind(this);

        mTVWhyTitle = (TextView) findViewById(R.id.tv_why_title);
        mTVWhyDetail = (TextView) findViewById(R.id.tv_why_detail);

        mTVHowTitle = (TextView) findViewById(R.id.tv_how_title);
        mTVHowDetail = (TextView) findViewById(R.id.tv_how_detail);
        mTVSetPermission = (TextView) findViewById(R.id.tv_set_permission);

        mTVHowSecureTitle = (TextView) findViewById(R.id.tv_how_secure_title);
        mTVHowSecureDetail = (TextView) findViewById(R.id.tv_how_secure_detail);

        setModelView(this);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0,
                getViewModel().getPermissionShortTitle());

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTVSetPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getAppDetailSettingIntent();
                startActivity(intent);
            }
        });
    }

    /**
     * Builds an intent for the platform's application details settings screen. The data URI has
     * the scheme package and this app's package name, which selects this app's page.
     * FLAG_ACTIVITY_NEW_TASK starts that screen in its own task.
     */
    private Intent getAppDetailSettingIntent(){
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that coming back from the settings screen refreshes the
        // page with the current permission state.
        getViewModel().reloadData();
    }

    @Override
    public Class<CNSystemPermissionDetailVM> getViewModelClass() {
        return CNSystemPermissionDetailVM.class;
    }

    /**
     * ICNSystemPermissionDetailView
     */

    @Override
    public void showItem(HashMap<String, Object> item) {
        // Only the why part comes from the item. The question and answer keys must hold Strings
        // for these casts to succeed.
        mTVWhyTitle.setText((String)item.get("question"));
        mTVWhyDetail.setText((String)item.get("answer"));

        mTVHowTitle.setText("如何设置权限，能否停止授权？");
        mTVHowDetail.setText("如要开启或关闭授予，请按以下步骤操作：\n1.打开手机设置\n2.在应用和服务（根据手机品牌不同，也可能被成为应用设置、应用管理、应用与权限等）找到本应用\n3.点击进入权限（根据手机品牌不同，也可能被称为应用权限等），查看或修改权限设置");
        mTVSetPermission.setText("去设置 ");

        mTVHowSecureTitle.setText("如何保证我的信息安全？");
        mTVHowSecureDetail.setText("我们会采取符合业界标准、合理可行的安全防护措施保护您的个人信息安全，防止个人信息遭到未经授权访问、公开披露、使用、修改、损坏或丢失。");
    }
}
