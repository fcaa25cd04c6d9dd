/*
 * Serves two flows on one screen: creating a new group and editing an existing one. The mode
 * depends on the "group_name" extra. An empty name means create, and any other value pre-fills the
 * form from the intent extras and sets isCreatedGroup to false. The complete button copies the
 * form into CreateGroupViewModel and calls createGroup or updateGroup. The view model answers
 * through onCreateSuccess, which swaps the form for a result panel, or onUpdateSuccess, which
 * confirms and closes. In the CN builds a created group's id can be copied or shared to a WeChat
 * chat as a web link.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.ICreateGroupView;
import com.quasavo.mtestm.viewmodel.CreateGroupViewModel;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;

public class CreateGroupActivity extends BaseActivity<ICreateGroupView, CreateGroupViewModel> implements ICreateGroupView  {
    static final String URL_SHARE = "https://app.example/share_group?public_id=";
    static final String URL_SHARE_CN = "https://app-cn.example/share_group?public_id=";
    static final String URL_SHARE_EECN = "https://app-cn.example/company_share_group?public_id=";

    /**
     * Picks the link prefix that the group id is appended to. The CN build uses the personal
     * prefix when there is no current company id (null or empty) and the company prefix otherwise.
     * The EECN build always uses the company prefix, and every other build uses the general one.
     * Example: CN build with company id "" gives URL_SHARE_CN.
     */
    private String shareUrl() {
        if(Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            return companyId == null || companyId.length() <= 0 ? URL_SHARE_CN : URL_SHARE_EECN;
        } else if(Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        } else {
            return URL_SHARE;
        }
    }

    public static final int RESULT_CODE = 1;

    @BindView(R.id.edit_group_name)
    EditText mGroupName;

    @BindView(R.id.edit_group_brief)
    EditText mGroupBrief;

    @BindView(R.id.spinner_join_group_type)
    Spinner mJoinType;

    @BindView(R.id.layout_create_group)
    LinearLayout mLayoutGroup;

    @BindView(R.id.layout_result)
    LinearLayout mLayoutResult;

    @BindView(R.id.button_share_group_id)
    Button mButtonShare;

    @BindView(R.id.button_complete)
    Button mButtonJoin;

    @BindView(R.id.group_name)
    TextView mTVGroupName;

    @BindView(R.id.group_brief)
    TextView mTVGroupBrief;

    @BindView(R.id.group_id)
    TextView mTVGroupId;

    @BindView(R.id.group_joining_way)
    TextView mTVGroupJoiningWay;

    @BindView(R.id.join_type_layout)
    View mJoinTypeLayout;

    /**
     * Form state. mTitle is the raw "group_name" extra that chooses the mode. mID, mName, mDesc,
     * mJoiningWay and mOrgId are filled only in edit mode. isCreatedGroup is true in create mode.
     */
    String mTitle;
    String mID, mName, mDesc, mOrgId;
    boolean isCreatedGroup;
    int mJoiningWay;

    @Override
    public Class<CreateGroupViewModel> getViewModelClass() {
        return CreateGroupViewModel.class;
    }
    private IWXAPI api;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group);
        ButterKnife.bind(this);
        // The WeChat API handle is created only in the CN and EECN builds. Those are also the only
        // builds where the share button stays visible.
        if(Globals.isMTestMCN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        }else if(Globals.isMTestMEECN()){
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        }
        Intent intent = getIntent();
        // Starts in create mode. The edit branch below clears this flag once the form has been
        // pre-filled.
        isCreatedGroup = true;
        mTitle = intent.getStringExtra("group_name");
        mGroupName = findViewById(R.id.edit_group_name);
        mGroupBrief = findViewById(R.id.edit_group_brief);
        mJoinType = findViewById(R.id.spinner_join_group_type);
        mButtonJoin = findViewById(R.id.button_complete);
        mLayoutGroup = findViewById(R.id.layout_create_group);
        mLayoutResult = findViewById(R.id.layout_result);
        mButtonShare = findViewById(R.id.button_share_group_id);
        mTVGroupName = findViewById(R.id.group_name);
        mTVGroupBrief = findViewById(R.id.group_brief);
        mTVGroupJoiningWay = findViewById(R.id.group_joining_way);
        mTVGroupId = findViewById(R.id.group_id);
        mJoinTypeLayout = findViewById(R.id.join_type_layout);

        ArrayAdapter<CharSequence> joinTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.join_group_type, android.R.layout.simple_spinner_item);
        joinTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mJoinType.setAdapter(joinTypeAdapter);

        // An empty "group_name" extra selects create mode with a generic title. Any other value is
        // shown as the title and treated as an existing group to edit.
        if(mTitle.equals("")) {
            // Navigation bar
            createNavigationBar(R.layout.actionbar_create_group, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                    0, getString(R.string.create_groups));
            setNavigationLeftBarButton(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }else{
            // Navigation bar
            createNavigationBar(R.layout.actionbar_create_group, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                    0, mTitle);
            setNavigationLeftBarButton(new View.OnClickListener() {
                public void onClick(View v) {
                    // In edit mode, the caller gets RESULT_OK only if an update has already
                    // succeeded, so it knows whether to refresh.
                    if (getViewModel().isUpdateSuccess())
                        setResult(Activity.RESULT_OK);
                    finish();
                }
            });

            mID = intent.getStringExtra("group_id");
            mName = intent.getStringExtra("group_name");
            mDesc = intent.getStringExtra("group_desc");
            // The joining way is used directly as the spinner position, so it must be a valid
            // index into R.array.join_group_type. It defaults to 0, the first entry.
            mJoiningWay = intent.getIntExtra("group_joining_way", 0);
            mOrgId = intent.getStringExtra("org_id");

            mGroupName.setText(mName);
            mGroupBrief.setText(mDesc);
            mJoinType.setSelection(mJoiningWay, true);
            // Moves the cursor to the end of the pre-filled name so the user can keep typing after
            // it.
            CharSequence text = mGroupName.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }
            isCreatedGroup = false;
        }

        mButtonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCreatedGroup) {
                    String name = mGroupName.getText().toString();
                    String descr = mGroupBrief.getText().toString();
                    // The join type is passed as the spinner's displayed text, not as its
                    // position.
                    String type = mJoinType.getSelectedItem().toString();
                    getViewModel().setGroupName(name);
                    getViewModel().setGroupBrief(descr);
                    getViewModel().setJoinType(type);
                    getViewModel().createGroup();
                }else{
                    getViewModel().setGroupName(mGroupName.getText().toString());
                    getViewModel().setJoinType(mJoinType.getSelectedItem().toString());
                    getViewModel().setGroupBrief(mGroupBrief.getText().toString());
                    // Only edit mode sends the group id, which the update needs to know which
                    // group to change.
                    getViewModel().setGroupId(mID);
                    getViewModel().updateGroup();
                }
            }
        });

        // Installs a second left-button handler covering both modes. A created group always
        // reports RESULT_OK; an edited group does so only after a successful update.
        setNavigationLeftBarButton(new View.OnClickListener() {
            public void onClick(View v) {
                if (isCreatedGroup || getViewModel().isUpdateSuccess())
                    setResult(Activity.RESULT_OK);
                finish();
            }
        });

        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog();
            }
        });

        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            mButtonShare.setVisibility(View.GONE);
        }
        setModelView(this);
    }

    /**
     * Builds a dialog with two actions, copy and WeChat share. Both read the group id from the
     * view model, so they are meant to be used after creation has succeeded.
     */
    public void shareDialog(){
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_share_group_id,
                (ViewGroup)findViewById(R.id.dialog));

        ImageView shareWeixin = view.findViewById(R.id.img_weixin);
        TextView shareWeixinText = view.findViewById(R.id.textview_weixin);
        ImageView shareCopy = view.findViewById(R.id.img_copy);
        TextView shareCopyText = view.findViewById(R.id.textview_copy);

        shareCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getApplication()
                        .getSystemService(Application.CLIPBOARD_SERVICE);

                // Copies the bare group id, not the share link.
                cm.setText(getViewModel().getGroupId());
                toastMessage(getString(R.string.copy_success));
            }
        });
        shareWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareForWechat();
            }
        });
        // Uses the theme's DialogTheme attribute, centres the window and applies the dialog_style
        // animation before showing it.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Swaps the form for the result panel. The name, join type and brief are read back from the
     * view model, which still holds the values set just before createGroup.
     */
    @Override
    public void onCreateSuccess(String id) {
        mTVGroupId.setText(String.format(getString(R.string.group_id_param), id));
        mTVGroupName.setText(getViewModel().getGroupName());
        mTVGroupJoiningWay.setText(getViewModel().getJoinType());
        mTVGroupBrief.setText(getViewModel().getGroupBrief());
        mLayoutGroup.setVisibility(View.GONE);
        mLayoutResult.setVisibility(View.VISIBLE);
    }
    public void shareForWechat(){
        WXWebpageObject webpage =new WXWebpageObject();
        // Link = prefix from shareUrl plus the group id.
        webpage.webpageUrl=  shareUrl() + getViewModel().getGroupId();
        WXMediaMessage msg=new WXMediaMessage(webpage);
        msg.title="邀请加入我的磨题帮群";
        msg.description="[群名]" + getViewModel().getGroupName() + "[群号]" + getViewModel().getGroupId();

        // The thumbnail bitmap is recycled inside bmpToByteArray once it has been encoded, so it
        // must not be used afterwards.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
        msg.thumbData = bmpToByteArray(thumb, true);
        SendMessageToWX.Req req =new SendMessageToWX.Req();
        req.transaction=buildTransaction("webpage");
        req.message=msg;
        // WXSceneSession sends to a chat, as opposed to a timeline or favourites.
        req.scene=SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
    /**
     * Builds a request tag from the type plus the current time in milliseconds. For example,
     * "webpage" at 123 ms gives "webpage123", and a null type gives just "123".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Implements the four IUiListener callbacks, all with empty bodies.
     */
    private class ShareListener implements IUiListener {

        @Override
        public void onCancel() {

        }

        @Override
        public void onComplete(Object response) {

        }

        @Override
        public void onError(UiError error) {

        }

        @Override
        public void onWarning(int code) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, even after a create or update has succeeded. Only
        // the navigation button and the update dialog report RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onUpdateSuccess() {
        // RESULT_OK is set and the screen closes only when the user presses the positive button.
        // Until then the activity stays open.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(getString(R.string.update_group_success));
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Ok), listener);
        dlg.show();
    }

    /**
     * Encodes the bitmap as PNG, a lossless format that ignores the quality value of 100. When
     * needRecycle is true the bitmap is freed, so the caller must not touch it afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        // The bytes are copied out before close. Closing a ByteArrayOutputStream releases nothing,
        // so any exception here is only printed.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
