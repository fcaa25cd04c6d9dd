/*
 * Shows the detail screen for a group the user manages. A view model delivers the group through
 * showGroup, and each row opens a follow-up screen for editing, members, notices, history or
 * publishing. Screens started with REQUEST_CODE or the member-alias code make the view model
 * reload the group when they return RESULT_OK, so changes made there appear here. Publishing is a
 * two-step chain: a picker returns its extras, and onActivityResult adds the group id and forwards
 * them to the final screen. On two flavors the group's public id can also be copied or sent to
 * WeChat as a web link.
 */
package com.quasavo.mtestm.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.multiexams.MultiExamsDetailActivity;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.util.ScreenUtil;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IMyCreatedGroupView;
import com.quasavo.mtestm.viewmodel.MyCreatedGroupViewModel;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity itself is the IMyCreatedGroupView and is handed to setModelView at the end of
 * onCreate. Group data such as the id, name and public id is read through getViewModel() rather
 * than kept in fields here.
 */
public class MyCreatedGroupActivity extends BaseActivity<IMyCreatedGroupView, MyCreatedGroupViewModel> implements IMyCreatedGroupView {

    @Override
    public Class<MyCreatedGroupViewModel> getViewModelClass() {
        return MyCreatedGroupViewModel.class;
    }

    /**
     * These view references are filled by findViewById in onCreate and are not valid before that
     * point.
     */
    TextView mOrgName;
    ImageView mOrgLogo;
    TextView mGroupName;
    TextView mGroupBrief;
    TextView mGroupMember;
    TextView mGroupNumber;
    Button mShareID;
    TextView mJoinType;
    TextView mHistory;
    TextView mShareHistory;
    TextView mPublishTask;
    TextView mResultRank;
    TextView mPublishTest;
    TextView mExitGroup;
    TextView mDissolveGroup;
    TextView mTVNoticeCount;
    View mTVJoinTip;
    View mJoinTypeLayout;
    View mJoinTypeDivider;

    /**
     * These result codes are for screens whose success should reload the group. REQUEST_CODE is
     * shared by several different screens, and onActivityResult treats them all the same way.
     */
    public final static int REQUEST_CODE = 1;
    public final static int REQUEST_CODE_MEMBER_ALIAS = 2;

    /**
     * These are share link prefixes, and the group's public id is appended directly to whichever
     * one shareUrl picks.
     */
    final static String URL_SHARE = "https://share.example/share_group?public_id=";
    final static String URL_SHARE_EECN = "https://share.example/company_share_group?public_id=";

    /**
     * Picks the link prefix by flavor and company. When isMTestMCN is true, a current company id
     * that is null or "" gives the plain prefix, and a value such as "c42" gives the company
     * prefix. Otherwise isMTestMEECN gets the company prefix and any other flavor gets the plain
     * one.
     */
    private String shareUrl() {
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId == null || !(companyId.length() > 0)) {
                return URL_SHARE;
            }
            else {
                return URL_SHARE_EECN;
            }
        }
        else if (Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        }

        return URL_SHARE;
    }

    String mGroupID;
    /**
     * This WeChat handle is created in onCreate only on the two flavors that also keep the share
     * button visible. shareForWechat uses it without a null check, so it depends on that pairing.
     */
    private IWXAPI api;
    TextView mMemberAlias;
    View mMemberAliasLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_created_group);

        // ButterKnife binding runs here, but every view below is still looked up explicitly with
        // findViewById.
        ButterKnife.bind(this);

        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        }

        mJoinType = (TextView)findViewById(R.id.tv_value_join_type);
        mGroupNumber = (TextView)findViewById(R.id.tv_group_number);
        mShareID = (Button)findViewById(R.id.button_share_group_id);
        mGroupName = (TextView)findViewById(R.id.tv_value_name);
        mGroupBrief = (TextView)findViewById(R.id.tv_value_brief);
        mGroupMember = (TextView)findViewById(R.id.tv_value_group_member);
        mResultRank = (TextView)findViewById(R.id.tv_value_result_rank);
        mHistory = (TextView)findViewById(R.id.tv_value_history);
        mPublishTask = (TextView)findViewById(R.id.tv_publish_task);
        mShareHistory = (TextView)findViewById(R.id.tv_value_share);
        mPublishTest = (TextView)findViewById(R.id.tv_publish_test);
        mDissolveGroup = (TextView)findViewById(R.id.tv_dissolve_group);
        mExitGroup = (TextView)findViewById(R.id.tv_exit_group);
        mOrgLogo = (ImageView)findViewById(R.id.iv_org_logo);
        mOrgName = (TextView)findViewById(R.id.tv_org_name);
        mJoinTypeDivider = (View)findViewById(R.id.tv_join_type_divider);
        mJoinTypeLayout = (View)findViewById(R.id.tv_join_type_layout);
        mTVJoinTip = (View)findViewById(R.id.tv_join_tip);
        mTVNoticeCount = (TextView)findViewById(R.id.tv_value_bulletin);
        mMemberAliasLayout = (View)findViewById(R.id.tv_member_alias_layout);
        mMemberAlias = (TextView)findViewById(R.id.tv_member_alias);

        // The organisation logo and name start hidden. showGroup reveals them only when the group
        // has a non-empty orgId.
        mOrgLogo.setVisibility(View.GONE);
        mOrgName.setVisibility(View.GONE);

        // The share-id button is kept only on the same two flavors for which api is created.
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            mShareID.setVisibility(View.GONE);
        }

        // The name, brief and joining-way rows all open the same edit screen through
        // updateGroupInformation.
        mGroupName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateGroupInformation();
            }
        });

        mGroupBrief.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateGroupInformation();
            }
        });

        mJoinType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateGroupInformation();
            }
        });

        // Passes the current admin name so the alias screen can prefill it. Its RESULT_OK return
        // is handled by the REQUEST_CODE_MEMBER_ALIAS branch.
        mMemberAliasLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this, UpdateGroupMemberAliasActivity.class);
                intent.putExtra("group_id", getViewModel().getId());
                intent.putExtra("member_alias", getViewModel().getAdminName());
                MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CODE_MEMBER_ALIAS);
            }
        });

        // The member screen receives the current count as well as the id. It returns under
        // REQUEST_CODE, so RESULT_OK reloads this screen and notifies group listeners.
        mGroupMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this, MyCreatedGroupMemberActivity.class);
                intent.putExtra("group_id", getViewModel().getId());
                intent.putExtra("group_count", getViewModel().getMemberCount());
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        // ARG_CAN_EDIT set to true opens the notice list in editable mode for this managed group.
        mTVNoticeCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this, GroupNoticesActivity.class);
                intent.putExtra("ARG_GROUP_ID", getViewModel().getId());
                intent.putExtra("ARG_CAN_EDIT", true);
                MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CODE);
            }
        });

        mShareID.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });

        mPublishTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // On the isMTestMCN flavor, an account with no current company id must have a
                // verified, unexpired mobile number before publishing. The two checks run in that
                // order, and a failure shows its alert and ends the click. Company accounts and
                // other flavors go straight to the menu.
                if (Globals.isMTestMCN()) {
                    String companyId = Globals.account().getCurrentCompanyId();
                    if (companyId == null || companyId.length() <= 0) {
                        if (!Globals.account().mobileVerified()) {
                            alertMobileVerifyMessage();
                            return;
                        }

                        if (Globals.account().mobileIsExpired()) {
                            alertMobileExpiredMessage();
                            return;
                        }
                    }
                }

                PopMenu popMenu = new PopMenu(MyCreatedGroupActivity.this);
                List<PopMenuItem> menuList = new ArrayList<PopMenuItem>();
                PopMenuItem item1 = new PopMenuItem(getString(R.string.choose_from_single_exam));
                menuList.add(item1);
                PopMenuItem item2 = new PopMenuItem(getString(R.string.choose_from_multiple_exams));
                menuList.add(item2);

                // The menu height is 44 dp per item plus 20 dp, converted to pixels. With the two
                // items above this is dpToPx(2*44+20), which is dpToPx(108).
                int height = Globals.dpToPx(menuList.size()*44+20);
                ScreenUtil.getInstance(MyCreatedGroupActivity.this).getScreenWidth();

                popMenu.setHeight(height)
                        .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .showIcon(false)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menuList)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {

                            @Override
                            public void onMenuItemClick(int position) {
                                // Position 0 picks a single exam through the folder picker, and
                                // the flow continues in onActivityResult under
                                // REQUEST_CHOOSE_HOMEWORK. Position 1 opens the multi-exam screen
                                // directly with the group id and returns under REQUEST_CODE.
                                if (position == 0) {
                                    Intent intent = new Intent();
                                    intent.setClass(MyCreatedGroupActivity.this,ChooseFolderActivity.class);
                                    intent.putExtra("ARG_MYEXAMS_AND_PUBLIC", true);
                                    startActivityForResult(intent, REQUEST_CHOOSE_HOMEWORK);
                                }
                                else if (position == 1){
                                    Intent intent = new Intent();
                                    intent.setClass(MyCreatedGroupActivity.this, MultiExamsDetailActivity.class);
                                    intent.putExtra("ARG_IS_SETSCORE", true);
                                    intent.putExtra("ARG_GROUP_ID", getViewModel().getId());
                                    MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CODE);
                                }
                            }
                        })
                        .showAsDropDown(mPublishTask);

            }
        });

        // This screen is started with startActivity, not for a result, so returning from the
        // ranking screen does not reload the group.
        mResultRank.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this, MemberExamAnswerActivity.class);
                intent.putExtra("group_id", getViewModel().getId());
                intent.putExtra("group_name", getViewModel().getGroupName());
                startActivity(intent);
            }
        });

        mHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this, HomeworkHistoryActivity.class);
                intent.putExtra("group_id", getViewModel().getId());
                intent.putExtra("group_name", getViewModel().getGroupName());
                MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CODE);
            }
        });

        mShareHistory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this, ShareExamHistoryActivity.class);
                intent.putExtra("group_id", getViewModel().getId());
                intent.putExtra("group_name", getViewModel().getGroupName());
                MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CODE);
            }
        });

        mPublishTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This is the same mobile-number check as in the publish-task menu.
                if (Globals.isMTestMCN()) {
                    String companyId = Globals.account().getCurrentCompanyId();
                    if (companyId == null || companyId.length() <= 0) {
                        if (!Globals.account().mobileVerified()) {
                            alertMobileVerifyMessage();
                            return;
                        }

                        if (Globals.account().mobileIsExpired()) {
                            alertMobileExpiredMessage();
                            return;
                        }
                    }
                }

                // The folder picker is asked for server exams, including level exams. Its result
                // is handled under REQUEST_CHOOSE_EXAM, which forwards the picked extras to
                // PublishExamActivity.
                Intent intent = new Intent();
                intent.setClass(MyCreatedGroupActivity.this,ChooseFolderActivity.class);
                intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", false);
                intent.putExtra("ARG_SERVER_EXAMS", true);
                intent.putExtra("ARG_INCLUDE_LEVEL_EXAM", true);
                MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CHOOSE_EXAM);
            }
        });

        mDissolveGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissGroup();
            }
        });

        mExitGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitGroup();
            }
        });


        // This runs once in onCreate, so the bar shows whatever group name the view model holds at
        // that moment.
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getViewModel().getGroupName());

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The view is registered last, after every lookup, so a later showGroup callback finds all
        // fields assigned.
        setModelView(this);
    }

    /**
     * These request codes are for the two picker steps. They differ from REQUEST_CODE (1) and
     * REQUEST_CODE_MEMBER_ALIAS (2), which lets onActivityResult tell the flows apart.
     */
    final static int REQUEST_CHOOSE_HOMEWORK = 1001;
    final static int REQUEST_CHOOSE_EXAM = 1002;

    /**
     * Builds a dialog offering two ways to pass on the group's public id: copying it to the
     * clipboard or sending it to WeChat. A new dialog is inflated on every click.
     */
    public void shareDialog() {

        View v = (View)getLayoutInflater().inflate(R.layout.layout_share_group_id, (ViewGroup)findViewById(R.id.dialog));
        ImageView imgWeixin = (ImageView)v.findViewById(R.id.img_weixin);
        TextView tvWeixin = (TextView)v.findViewById(R.id.textview_weixin);
        ImageView imgCopy = (ImageView)v.findViewById(R.id.img_copy);
        TextView tvCopy = (TextView)v.findViewById(R.id.textview_copy);
        imgCopy.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Uses the older text-only setText, hence the deprecation suppression. The copied
                // text is the bare public id, not the share link.
                ClipboardManager cm = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

                // 将文本内容放到系统剪贴板里。
                cm.setText(getViewModel().getPublicId());
                toastMessage(getString(R.string.copy_success));

            }
        });

        imgWeixin.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                shareForWechat();
            }
        });

        // The dialog is themed from the DialogTheme attribute and centred. The same build is
        // repeated in dismissGroup and exitGroup.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();

        window.setGravity(Gravity.CENTER);

        window.setWindowAnimations(R.style.dialog_style);
        dialog.setView(v);
        dialog.show();

    }

    /**
     * Fills every row from the group the view model delivers. Counts are turned into text with ""+
     * because TextView.setText with an int would be read as a string resource id.
     */
    @Override
    public void showGroup(GroupMain group) {

        mGroupNumber.setVisibility(View.VISIBLE);
        // Locale.US keeps number formatting in the group_id_param pattern the same whatever the
        // device locale is.
        mGroupNumber.setText(String.format(Locale.US,getString(R.string.group_id_param),group.mGroupPublicId));
        mGroupName.setText(group.mGroupName);
        // An empty description shows a placeholder string instead of a blank row.
        mGroupBrief.setText(group.mDesc.isEmpty()?getString(R.string.description_not_set):group.mDesc);
        mJoinType.setText(group.joiningWay);
        mGroupMember.setText(""+group.mMemberCount);
        mResultRank.setText(""+group.mJoinedMemberCount);
        mHistory.setText(""+group.mHomeworkCount);
        mShareHistory.setText(""+group.sharesCount);
        mMemberAlias.setText(group.adminName);
        mTVNoticeCount.setText("" + group.noticesCount);

        // The organisation views are only turned on here and never back off. They therefore stay
        // visible if a later reload returns a group without an orgId.
        if (group.orgId != null && group.orgId.length() > 0) {
            mOrgLogo.setVisibility(View.VISIBLE);
            mOrgName.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage(group.orgLogoUrl, mOrgLogo);
            mOrgName.setText(group.orgName);
        }


        // When isAdmin is true the exit row is shown and the dissolve row hidden, and when it is
        // false the reverse. Exactly one of the two actions is offered at a time.
        if (group.isAdmin) {
            mExitGroup.setVisibility(View.VISIBLE);
            mDissolveGroup.setVisibility(View.GONE);
        }
        else {
            mExitGroup.setVisibility(View.GONE);
            mDissolveGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports RESULT_OK to the screen that started this one and posts the groups-updated callback.
     * Only after both does it close the activity.
     */
    @Override
    public void dismissGroupSuccess() {
        this.setResult(RESULT_OK);
        MainListener.getInstance().postGroupsUpdatedCallback();
        finish();
    }

    /**
     * Asks for confirmation before dissolving the group. OK only calls the view model's
     * dismissGroup and does not dismiss the dialog, so the screen closes once dismissGroupSuccess
     * runs.
     */
    public void dismissGroup() {

        View v = (View)getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView tvTitle = (TextView)v.findViewById(R.id.tv_title);
        TextView tvCancel = (TextView)v.findViewById(R.id.tv_cancel);
        TextView tvOK = (TextView)v.findViewById(R.id.tv_ok);

        tvTitle.setText(getString(R.string.dismiss_group_tip));

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();

        window.setGravity(Gravity.CENTER);

        window.setWindowAnimations(R.style.dialog_style);
        dialog.setView(v);

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getViewModel().dismissGroup();
            }
        });

        dialog.show();
    }

    /**
     * Uses the same confirmation layout as dismissGroup with a leave-group title. OK calls the
     * view model's exitGroup and likewise does not dismiss the dialog itself.
     */
    public void exitGroup() {

        View v = (View)getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView tvTitle = (TextView)v.findViewById(R.id.tv_title);
        TextView tvCancel = (TextView)v.findViewById(R.id.tv_cancel);
        TextView tvOK = (TextView)v.findViewById(R.id.tv_ok);

        tvTitle.setText(getString(R.string.want_to_leave_this_group));

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();

        window.setGravity(Gravity.CENTER);

        window.setWindowAnimations(R.style.dialog_style);
        dialog.setView(v);

        tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getViewModel().exitGroup();
            }
        });

        dialog.show();
    }

    @Override
    public void setActionbarTitle(String title) {
        setTitle(title);
    }

    /**
     * Opens CreateGroupActivity prefilled with the current name, id, description and joining way.
     * RESULT_OK under REQUEST_CODE then reloads this screen.
     */
    public void updateGroupInformation() {

        Intent intent = new Intent();
        intent.putExtra("group_name", getViewModel().getGroupName());
        intent.putExtra("group_id", getViewModel().getId());
        intent.putExtra("group_desc", getViewModel().getDesc());
        intent.putExtra("group_joining_way", getViewModel().getJoiningWay());

        // A null org id leaves the extra out entirely rather than storing a null value.
        String orgId = getViewModel().getOrgId();
        if (orgId != null) {
            intent.putExtra("org_id", orgId);
        }

        intent.setClass(MyCreatedGroupActivity.this, CreateGroupActivity.class);
        MyCreatedGroupActivity.this.startActivityForResult(intent, REQUEST_CODE);
    }

    // 分享到微信
    public void shareForWechat() {

        // 初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        // 填写网页的url
        webpage.webpageUrl = shareUrl()+getViewModel().getPublicId();

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The title is fixed text, and the description joins the group name and public id. The
        // link itself is shareUrl plus the public id.
        msg.title = "邀请加入我的磨题帮群";
        msg.description = "[群名]" + getViewModel().getGroupName()  + "[群号]" + getViewModel().getPublicId();

        // The thumbnail is the bundled share icon compressed to PNG bytes. Passing true recycles
        // the decoded bitmap, since it is used only here.
        msg.thumbData = bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "webpage" followed by the current time in milliseconds.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession targets a chat conversation rather than a timeline post.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);

    }

    /**
     * Compresses a bitmap to PNG bytes, and PNG ignores the quality value of 100. With needRecycle
     * true the caller must not use the bitmap afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are taken before the stream is closed. Closing a ByteArrayOutputStream has no
        // effect, so the catch only satisfies the checked exception.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A null type yields just the millisecond timestamp, and otherwise the type is prefixed. For
     * example, "webpage" at 12345 ms gives "webpage12345". Two calls in the same millisecond
     * return the same string.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private class ShareListener implements IUiListener {

        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError arg0) {
        }

        @Override
        public void onWarning(int arg0) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE covers the edit, member, notice, multi-exam, history and share screens and
        // both final publishing screens. On RESULT_OK other screens are told that groups changed,
        // and the group is fetched again.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                MainListener.getInstance().postGroupsUpdatedCallback();
                getViewModel().showGroup();
            }
        }
        else if (requestCode == REQUEST_CHOOSE_HOMEWORK) {
            if (resultCode == RESULT_OK) {

                // The picker's extras are reused as the question screen's arguments, with the
                // group id and filter flags added. Of the three include flags, only favorites-only
                // is set to true.
                Bundle bundle = data.getExtras();
                bundle.putString("ARG_GROUP_ID", getViewModel().getId());
                bundle.putBoolean("ARG_NEXT_TO_MODIFY_SCORE", true);
                bundle.putBoolean("ARG_INCLUDE_UNMASTERED_ONLY", false);
                bundle.putBoolean("ARG_INCLUDE_WRONGS_ONLY", false);
                bundle.putBoolean("ARG_INCLUDE_FAVORITES_ONLY", true);

                Intent intent = new Intent(this, ChooseQuestionActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
        else if (requestCode == REQUEST_CHOOSE_EXAM) {
            if (resultCode == RESULT_OK) {

                // Only the group id is added before the picked exam's extras go to
                // PublishExamActivity. That screen's RESULT_OK comes back under REQUEST_CODE.
                Bundle bundle = data.getExtras();
                bundle.putString("ARG_GROUP_ID", getViewModel().getId());
                Intent intent = new Intent(this, PublishExamActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
        else if (requestCode == REQUEST_CODE_MEMBER_ALIAS && resultCode == RESULT_OK) {
            // Alias changes reload the group but, unlike the REQUEST_CODE branch, post no
            // groups-updated callback.
            getViewModel().showGroup();
        }
    }
}
