/*
 * Shows the user's local exams and folders as a list and lets them open, expand, delete, publish,
 * share, search, sort and rename entries. LocalExamViewModel pushes rows through showItems, which
 * flattens them into mItems for a custom SimpleAdapter. Each row also asks the view model, by the
 * same position, for its expanded state and which actions are enabled, so mItems and the view
 * model's item order must match. The action bar is rebuilt on every showItems call, switching
 * between a search bar and a folder navigation bar by search mode. onResume reloads the data, so
 * the list refreshes after returning from other screens.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFolder;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.ExamThumbView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.ILocalExamView;
import com.quasavo.mtestm.viewmodel.LocalExamViewModel;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the view for LocalExamViewModel: the view model calls back into showItems and
 * hideKeyboard, while every user action here is forwarded to the view model rather than changing
 * mItems directly.
 */
public class LocalExamActivity extends BaseActivity<ILocalExamView, LocalExamViewModel> implements ILocalExamView {
    final String TAG = getClass().getSimpleName();

    ListView mMainView;
    ClearEditText mSearchView;
    ExamThumbView mExamThumbView;

    TextView mLeftBarArea;
    TextView mMoreBarArea;
    ImageView mSearchImageView;
    private PopMenu mPopMenu;
    /**
     * One map per visible row, keyed "is_folder", "id", "title" and "date", plus "author",
     * "count", "status" and "is_levelexam" for exams only; cleared and refilled in showItems.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;
    /**
     * Positions of each entry in the pop menu, recomputed every time the menu opens because the
     * rename entry exists only below the root; at the root indexChangeFolderName is -1, so it
     * never matches a tapped position.
     */
    private int indexNewFolder, indexChangeFolderName,
            indexBulkSelect, indexSortNameAsc, indexSortNameDesc,
            indexSortAuthor, indexSortModifiedAsc, indexSortModifiedDesc;
    /**
     * Created in onCreate only for the two China-flavored builds; the WeChat share methods that
     * use it are reached only from the branch of shareExam taken for those builds.
     */
    private IWXAPI api;
    /**
     * Share link bases; each share appends the exam's server id, and the Facebook and copy paths
     * also add a lang parameter.
     */
    static final String URL_SHARE = "https://exam-share.example/share_exam?exam_id=";
    static final String URL_SHARE_CN = "https://exam-share-cn.example/share_exam?exam_id=";
    static final String URL_SHARE_EECN = "https://exam-share-cn.example/company_share_exam?exam_id=";
    private String mExamDesc;
    TextView mTextview;
    /**
     * Request code for LocalSearchActivity, matched in onActivityResult to pick up the search text
     * it returns.
     */
    static final int REQUEST_LOCAL_SEARCH = 2002;
    /**
     * Last submitted search text. It is written back into the search field each time the action
     * bar is rebuilt, so a query survives list refreshes.
     */
    String mSearchTemp;
    /**
     * Holds the share dialog view for the China-flavored branch of shareExam.
     */
    View dialog;

    /**
     * Picks the share base by build flavor and company. The CN build uses the company base when a
     * non-empty current company id exists and the plain CN base otherwise. The EECN build always
     * uses the company base, and every other build uses the global base. For example, a CN user
     * with no company id gets URL_SHARE_CN.
     */
    private String shareUrl() {
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                return URL_SHARE_EECN;
            }
            return URL_SHARE_CN;
        }
        else if (Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        }

        return URL_SHARE;
    }

    /**
     * Supplies the view model class to BaseActivity, which getViewModel calls below depend on.
     */
    @Override
    public Class<LocalExamViewModel> getViewModelClass() {
        return LocalExamViewModel.class;
    }

    /**
     * Order matters here: the list and thumbnail views are looked up before the view model is
     * attached, and the adapter and listeners are set up before the action bar. The action bar is
     * created last, after mSearchTemp is seeded, so a search-mode bar opens holding the view
     * model's current query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_exam);
        ButterKnife.bind(this);
        if(Globals.isMTestMCN()) {
            api = WXAPIFactory.createWXAPI(this, com.quasavo.mtestm.Constants.getWeChatAPI());
        } else if(Globals.isMTestMEECN()) {
            api = WXAPIFactory.createWXAPI(this, com.quasavo.mtestm.Constants.getWeChatAPI());
        }
        mExamThumbView = findViewById(R.id.exam_thumb_view);
        mMainView = findViewById(R.id.list_view_main);
        setModelView(this);

        // Stays null until createActionBar builds the search-mode bar; the cancel handler checks
        // for null before using it.
        mSearchView = null;

        mItems = new ArrayList<HashMap<String, Object>>();
        // getView is overridden and never calls super, so the from/to key mapping is not what
        // fills the rows; every field is bound by hand below from mItems and the view model.
        mAdapter = new SimpleAdapter(this,
                mItems,
                R.layout.listitem_local_exam,
                new String[] { "title", "status", "count", "date", "author" },
                new int[] { R.id.value_title, R.id.value_status, R.id.value_count, R.id.value_date, R.id.value_author }) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the ListView passes one and inflates a new row only
                // when it does not.
                if (convertView == null) {
                    convertView = LayoutInflater.from(LocalExamActivity.this).inflate(R.layout.listitem_local_exam, null);
                }

                ImageView mIconFolder = (ImageView) convertView.findViewById(R.id.icon_folder);
                TextView mValueTitle = (TextView) convertView.findViewById(R.id.value_title);
                TextView mValueDate = (TextView) convertView.findViewById(R.id.value_date);
                TextView mValueStatus = (TextView) convertView.findViewById(R.id.value_status);
                TextView mValueAuthor = (TextView) convertView.findViewById(R.id.value_author);
                TextView mValueCount = (TextView) convertView.findViewById(R.id.value_count);
                TextView mValueExpand = (TextView) convertView.findViewById(R.id.value_expand);
                View mLocalExamAction = (View) convertView.findViewById(R.id.local_exam_action);
                TextView mExpandTouchArea1 = (TextView) convertView.findViewById(R.id.expand_touch_area_1);
                TextView mExpandTouchArea2 = (TextView) convertView.findViewById(R.id.expand_touch_area_2);
                Button mButtonDelete = (Button) convertView.findViewById(R.id.button_delete);
                Button mButtonUpload = (Button) convertView.findViewById(R.id.button_upload);
                Button mButtonShare = (Button) convertView.findViewById(R.id.button_share);

                // The casts rely on showItems having stored a String title and date and a Boolean
                // "is_folder" for every row.
                mValueTitle.setText((String)mItems.get(position).get("title"));
                mValueDate.setText((String)mItems.get(position).get("date"));
                // Because rows are recycled, both branches set visibility and bold explicitly, so
                // an exam row reusing a folder's view does not keep hidden fields or a bold title.
                if ((Boolean)(mItems.get(position).get("is_folder"))) {
                    mIconFolder.setImageResource(R.mipmap.icn_papers_folder);
                    mValueAuthor.setVisibility(View.INVISIBLE);
                    mValueCount.setVisibility(View.INVISIBLE);
                    mValueStatus.setVisibility(View.INVISIBLE);
                    mValueTitle.getPaint().setFakeBoldText(true);
                } else {
                    mIconFolder.setImageResource(getAttrResourceId(R.attr.icn_papers_paper));
                    mValueTitle.getPaint().setFakeBoldText(false);
                    mValueAuthor.setVisibility(View.VISIBLE);
                    mValueCount.setVisibility(View.VISIBLE);
                    mValueStatus.setVisibility(View.VISIBLE);
                    mValueAuthor.setText((String)mItems.get(position).get("author"));
                    mValueCount.setText((String)mItems.get(position).get("count"));
                    // Uploaded takes precedence over refreshed; when the view model reports
                    // neither, the status view is hidden entirely.
                    if (getViewModel().isUploaded(position)) {
                        mValueStatus.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_uploaded, 0, 0, 0);
                    } else if (getViewModel().isRefreshed(position)) {
                        mValueStatus.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_refresh, 0, 0, 0);
                    } else {
                        mValueStatus.setVisibility(View.INVISIBLE);
                    }
                }

                // Action availability is asked from the view model on every bind rather than
                // stored in mItems, so it follows the view model's current state.
                mButtonDelete.setEnabled(getViewModel().canDeleteItem(position));
                mButtonUpload.setEnabled(getViewModel().canPublishItem(position));
                mButtonShare.setEnabled(getViewModel().canShareItem(position));

                // Only the row whose position equals the view model's expanded index shows its
                // action panel and collapse icon; every other row shows the expand icon with the
                // panel removed from layout.
                if (position == getViewModel().getExpandedItemIndex()) {
                    mValueExpand.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
                    mLocalExamAction.setVisibility(View.VISIBLE);
                } else {
                    mValueExpand.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
                    mLocalExamAction.setVisibility(View.GONE);
                }

                // Both touch areas hand this row's position to the view model as the expanded row,
                // then redraw the whole list so every row re-reads the expanded index.
                mExpandTouchArea1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        getViewModel().setExpandedItemIndex(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                mExpandTouchArea2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        getViewModel().setExpandedItemIndex(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // A folder gets one confirmation showing how many exams it holds and its name. An
                // exam gets one confirmation, and a local exam that has question notes gets a
                // second confirmation before deleteExam runs. Answering no at either step deletes
                // nothing.
                mButtonDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final MTOFolderItem item = getViewModel().getItem(position);
                        if (item == null) return;

                        if (item.getIsFolder()) {
                            int count = getViewModel().getExamCount(position);
                            final String str = String.format(getString(R.string.want_to_delete_folder),
                                                        count, item.getExamFolder().name());
                            alertMessage(str, getString(R.string.yes), getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            getViewModel().deleteFolder(item.getExamFolder().Id());
                                        }
                                    });
                        } else {
                            final String str = String.format(getString(R.string.want_to_delete_exam),
                                    item.getExam().title());
                            alertMessage(str, getString(R.string.yes), getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // delete exam
                                            if (item.getExam().isLocal() &&
                                                    getViewModel().hasQuestionNotes(item.getExam().Id()))
                                            {
                                                String str = getString(R.string.want_to_delete_exam_question_notes);
                                                alertMessage(str, getString(R.string.yes), getString(R.string.no),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                getViewModel().deleteExam(item.getExam().Id());
                                                            }
                                                        });
                                            } else {
                                                getViewModel().deleteExam(item.getExam().Id());
                                            }
                                        }
                                    });
                        }
                        getViewModel().setExpandedItemIndex(position);
                    }
                });

                // Publishing is re-checked at click time. In the EECN build the current company
                // must exist and the user must be its admin, otherwise a message is shown and
                // nothing opens. Any other build goes straight to UploadExamActivity with the exam
                // id.
                mButtonUpload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MTOFolderItem item = getViewModel().getItem(position);
                        if (item == null) return;

                        if (getViewModel().canPublishItem(position)) {
                            if (Globals.isMTestMEECN()) {
                                MTOUserCompany company = Globals.account().getCurrentCompany();
                                if (company == null || !company.isAdmin()) {
                                    alertMessage(getString(R.string.only_admin_public_exam));
                                    return;
                                }
                            }

                            Intent intent = new Intent();
                            intent.setClass(LocalExamActivity.this, UploadExamActivity.class);
                            intent.putExtra("ARG_EXAM_ID", item.getExam().Id());
                            startActivity(intent);
                        }
                        getViewModel().setExpandedItemIndex(position);
                    }
                });

                // Opens the share dialog only when the view model allows sharing this row; unlike
                // delete and upload, it leaves the expanded row unchanged here.
                mButtonShare.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MTOFolderItem item = getViewModel().getItem(position);
                        if (item == null) return;

                        if (getViewModel().canShareItem(position)) {
                            shareExam(item,position);
                        }
                    }
                });

                return convertView;
            }
        };
        // Tapping a row outside its touch areas opens the entry: a folder is passed to
        // selectFolder by id and title, and an exam goes to the detail screen by id.
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String ID = (String)mItems.get(position).get("id");
                if ((Boolean)(mItems.get(position).get("is_folder"))) {
                    String folderId = (String)mItems.get(position).get("id");
                    String folderName = (String)mItems.get(position).get("title");
                    getViewModel().selectFolder(folderId, folderName);
                } else {
                    gotoLocalExamDetail(ID);
                }
            }
        });

        setModelView(this);

        // Seeds the search text from the view model so createActionBar can restore it into the
        // search field.
        mSearchTemp = getViewModel().queryString();
        createActionBar();
    }

    /**
     * Builds one of two share dialogs by flavor. Global builds offer the in-app send screen,
     * Facebook and copying the link. The CN and EECN builds offer the send screen, WeChat chat,
     * Moments and a mini program card. For the latter, mExamThumbView is filled from the server
     * exam and invalidated before the dialog opens, so shareForMiniApp later renders a cover image
     * of this exam.
     */
    public void shareExam(MTOFolderItem item, int position)
    {
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            View shareView = getLayoutInflater().inflate(R.layout.share_global_dialog, (ViewGroup) findViewById(R.id.dialog));
            ImageView imgMtb = shareView.findViewById(R.id.img_mtb);
            ImageView imgFacebook = shareView.findViewById(R.id.img_facebook);
            ImageView imgCopy = shareView.findViewById(R.id.img_copy);
            TextView txtMtb = shareView.findViewById(R.id.textview_mtb);
            TextView txtFacebook = shareView.findViewById(R.id.textview_facebook);
            TextView txtCopy = shareView.findViewById(R.id.textview_copy);

            // The dialog is themed through the DialogTheme attribute, then its window is centered
            // and given the shared dialog animation.
            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).
                    create();
            Window window = alertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialog_style);

            //mtb
            imgMtb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LocalExamActivity.this, SendExamActivity.class);
                    // The send screen receives the exam converted to a ServerExam, and the row is
                    // passed to setExpandedItemIndex as in the other row actions.
                    intent.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam(item.getExam()));
                    startActivity(intent);
                    getViewModel().setExpandedItemIndex(position);
                }
            });

            //Facebook
            imgFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    shareForFacebook(item);
                }
            });

            //Copy
            imgCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCopyUrl(item);
                }
            });

            alertDialog.setView(shareView);
            alertDialog.show();
        }
        else {
            // Kept in the dialog field instead of a local; it is inflated without a parent and
            // attached through setView below.
            dialog = getLayoutInflater().inflate(R.layout.share_dialog, null);
            ImageView imgMtb = dialog.findViewById(R.id.img_mtb);
            ImageView imgWx = dialog.findViewById(R.id.img_weixin);
            ImageView imgPyq = dialog.findViewById(R.id.img_pengyouquan);
            ImageView imgMiniApp = dialog.findViewById(R.id.img_miniapp);
            TextView txtMtb = dialog.findViewById(R.id.textview_mtb);
            TextView txtWx = dialog.findViewById(R.id.textview_weixin);
            TextView txtPyq = dialog.findViewById(R.id.textview_pengyouquan);
            TextView txtMiniApp = dialog.findViewById(R.id.textview_miniapp);
            // Default-locale, date-only format, matching the dates shown in the list rows.
            DateFormat df=DateFormat.getDateInstance();
            ServerExam serverExam = getViewModel().serverExam(item.getExam());
            mExamThumbView.authorName = serverExam.authorName;
            mExamThumbView.title = serverExam.title;
            mExamThumbView.version = serverExam.version;
            mExamThumbView.modified = df.format(serverExam.modified);
            mExamThumbView.questionsCount = serverExam.questionsCount;
            mExamThumbView.desc = serverExam.desc;
            mExamThumbView.invalidate();

            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).
                    create();
            Window window = alertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialog_style);

            //mtb
            imgMtb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LocalExamActivity.this, SendExamActivity.class);
                    intent.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam(item.getExam()));
                    startActivity(intent);
                    getViewModel().setExpandedItemIndex(position);
                }
            });

            //微信
            imgWx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForWechat(item);
                }

            });

            imgPyq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForMoments(item);
                }
            });
            //微信小程序
            imgMiniApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForMiniApp(item);
                }
            });

            alertDialog.setView(dialog);
            alertDialog.show();
        }
    }
    /**
     * Sends a web page card to a WeChat chat (session scene). The link is shareUrl plus the exam's
     * server id, and the title comes from the server exam while the description comes from the
     * local exam. The thumbnail is the bundled icon, PNG-encoded and then recycled by
     * bmpToByteArray.
     */
    public void shareForWechat(MTOFolderItem item) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl()
                                     + getViewModel().serverExam(item.getExam()).serverId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam(item.getExam()).title;
        msg.description = item.getExam().desc();
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
        msg.thumbData = bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
    /**
     * Same card as shareForWechat; only the scene differs, posting to the Moments timeline instead
     * of a chat.
     */
    public void shareForMoments(MTOFolderItem item) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl()
                                     + getViewModel().serverExam(item.getExam()).serverId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam(item.getExam()).title;
        msg.description = item.getExam().desc();
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }
    /**
     * Sends a mini program card to a chat. The exam is identified by its server id, both in the
     * fallback web link and in the page path's examId parameter. The cover is a bitmap rendered
     * from mExamThumbView, so it depends on shareExam having filled that view for the same exam
     * first.
     */
    public void shareForMiniApp(MTOFolderItem item) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        ServerExam serverExam = getViewModel().serverExam(item.getExam());
        miniProgramObj.webpageUrl = shareUrl()
                + serverExam.serverId; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_MINIPROGRAM_ID";     // 小程序原始id
        miniProgramObj.path = "/pages/pages/index?examId="
                          + getViewModel().serverExam(item.getExam()).serverId;            //小程序页面路径；对于低版本，忽略此 path
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = serverExam.title;                    // 小程序消息title
        msg.description = item.getExam().desc();               // 小程序消息desc

        Bitmap thumb = mExamThumbView.convertViewToBitmap();
        msg.thumbData = bmpToByteArray(thumb, true);                      // 小程序消息封面图片

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
    /**
     * Returns without feedback when no Facebook helper is configured; otherwise shares the exam
     * link with a lang parameter taken from MTOError's current language.
     */
    public void shareForFacebook(MTOFolderItem item) {
        if (Globals.facebookShareHelper == null){
            return;
        }
        String url = shareUrl()
                             + getViewModel().serverExam(item.getExam()).serverId
                             + "&lang="+ MTOError.getCurrentLanguage();
        Globals.facebookShareHelper.shareUrl(this, url);
    }
    /**
     * Builds the same link as shareForFacebook and places it on the clipboard as plain text
     * labeled "url", then shows a success toast.
     */
    public void shareCopyUrl(MTOFolderItem item) {

        String url = shareUrl()
                             + getViewModel().serverExam(item.getExam()).serverId
                             + "&lang="+ MTOError.getCurrentLanguage();

        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("url",url);
        cmb.setPrimaryClip(clipData);
        toastMessage(getString(R.string.success));

    }
    /**
     * Appends the current millisecond time to the type, for example "webpage" at time 12345 gives
     * "webpage12345"; a null type yields the digits alone. Two requests in the same millisecond
     * get the same string.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Implements each IUiListener callback with an empty body, so completion, errors, cancel and
     * warnings all produce no action.
     */
    private class ShareListener implements IUiListener {

        @Override
        public void onComplete(Object object) {
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWarning(int code) {

        }
    }
    /**
     * Encodes the bitmap as PNG; the quality argument of 100 does not matter for PNG, which is
     * lossless. With needRecycle true the bitmap is recycled after encoding, so callers must not
     * draw it again; every caller here passes a bitmap made only for this share. Closing a
     * ByteArrayOutputStream has no effect, and its bytes are already copied into result.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Rebuilds the action bar first, since search mode may have changed along with the items. It
     * then replaces every row map. A null array leaves the list empty. The question count is
     * formatted with Locale.US so its digits are plain ASCII in any locale.
     */
    @Override
    public void showItems(MTOFolderItem[] exams) {
        createActionBar();

        mItems.clear();
        DateFormat df=DateFormat.getDateInstance();

        for (int i = 0; exams != null && i < exams.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            MTOFolderItem item = exams[i];
            map.put("is_folder", new Boolean(item.getIsFolder()));
            if (item.getIsFolder()) {
                MTOExamFolder folder = exams[i].getExamFolder();
                map.put("id", folder.Id());
                map.put("title", folder.name());
                map.put("date", df.format(folder.modified()));
            } else {
                MTOExam exam = exams[i].getExam();
                map.put("id", exam.Id());
                map.put("is_levelexam", exam.isLevelExam());
                map.put("title", exam.titleAndVersion());
                map.put("date", df.format(exam.modified()));
                map.put("author", exam.author());
                map.put("count", String.format(Locale.US, "%d", exam.questionsCount()) );
                map.put("status", new Integer(exam.status()));
            }
            mItems.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reloads on every resume, so changes made in upload, bulk select, detail or search screens
     * show up without an explicit result.
     */
    @Override
    public void onResume() {
        super.onResume();

        getViewModel().reloadData();
    }

    /**
     * Back acts in priority order: it first leaves search mode, then closes the screen only at the
     * root folder, and otherwise climbs one folder.
     */
    @Override
    public void onBackPressed() {
        if (getViewModel().searchMode()) {
            getViewModel().setSearchMode(false);
            return;
        }

        if (getViewModel().isRoot()) {
            super.onBackPressed();
            return;
        }

        getViewModel().backToParent();
    }

    /**
     * The soft keyboard is hidden through the focused view's window token, so with nothing focused
     * the method does nothing.
     */
    @Override
    public void hideKeyboard() {
        if(getCurrentFocus() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * In search mode, the existing custom bar is reused when it is already the search layout, and
     * its cancel button and search key are rewired on every call. Outside search mode, the folder
     * navigation layout is inflated afresh each time, with the title, back label, search entry and
     * more menu reset from the view model.
     */
    public void createActionBar() {
        ActionBar actionBar = actionBar();
        actionBar.setElevation(0);
        if (getViewModel().searchMode()) {
            // Two cases need the search layout inflated: no custom view at all, or a custom view
            // that is the navigation layout, detected by the missing cancel button. cancel is
            // looked up again afterwards because the first lookup may have been null.
            if (actionBar.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }

            TextView cancel = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            if (cancel == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }

            cancel = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mSearchView != null) {
                        mSearchView.clearFocus();
                    }
                    hideKeyboard();

                    getViewModel().setSearchMode(false);
                }
            });

            // The search field and its listener are replaced on each rebuild, so mSearchView
            // always points at the field currently in the bar.
            mSearchView = (ClearEditText)actionBar.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // A hardware Enter key reports IME_ACTION_UNSPECIFIED, so it triggers the
                    // search too, on key down only, so it searches once.
                    if (i == EditorInfo.IME_ACTION_SEARCH || (i == EditorInfo.IME_ACTION_UNSPECIFIED &&
                            (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                        getViewModel().didSearch(mSearchView.getText().toString());
                        mSearchTemp = mSearchView.getText().toString();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });
            // With saved text, the field is refilled without focus or keyboard and the caret moves
            // to the end. With no saved text, the field takes focus and opens the keyboard so the
            // user can type at once.
            if (!TextUtils.isEmpty(mSearchTemp)) {
                mSearchView.setText(mSearchTemp);
                hideKeyboard();
                mSearchView.clearFocus();
                Editable etext = mSearchView.getText();
                Selection.setSelection(etext, etext.length());
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            // Navigation mode replaces any search bar; mSearchView keeps pointing at the old field
            // until the next search-mode rebuild.
            createCustomNavigationBar(R.layout.actionbar_local_exam_sub);
            mLeftBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
            mMoreBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
            mSearchImageView = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);

            TextView mSearchArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_search_area);
            // Search from the navigation bar happens in LocalSearchActivity; its text returns
            // through onActivityResult with REQUEST_LOCAL_SEARCH.
            mSearchArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(LocalExamActivity.this, LocalSearchActivity.class);
                    startActivityForResult(intent, REQUEST_LOCAL_SEARCH);
                }
            });

            Folder folder = getViewModel().currentFolder();
            Folder parentFolder = getViewModel().parentFolder();
            TextView mTitleView = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);
            // The title is the current folder's name below the root and the fixed "local exams"
            // string at the root.
            if (!getViewModel().isRoot()) {
                mTitleView.setText(folder.name());
            }else {
                mTitleView.setText(getString(R.string.local_exams));
            }

            // The back label is set only when a parent exists; at the root the layout's own text
            // remains.
            if (parentFolder != null) {
                mLeftBarArea.setText(parentFolder.name());
            }

            // The left area mirrors back navigation without the search-mode check: at the root it
            // closes the screen, otherwise it climbs one folder.
            mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getViewModel().isRoot()) {
                        finish();
                    } else {
                        getViewModel().backToParent();
                    }
                }
            });

            // The menu and its index fields are rebuilt on each tap, so the positions always match
            // the entries for the current folder.
            mMoreBarArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPopMenu = new PopMenu(LocalExamActivity.this);
                    List<PopMenuItem> popMenuItems = new ArrayList<>();
                    // The rename index is set provisionally here and replaced below; only outside
                    // the root does it get a real slot.
                    int index = 0;
                    if (getViewModel().isRoot()) {
                        indexChangeFolderName = -1;
                    } else {
                        indexChangeFolderName = index;
                    }
                    // Entry order is new folder, rename (below the root only), bulk select, then
                    // five sort entries. At the root bulk select is index 1; inside a folder
                    // rename is 1 and bulk select is 2.
                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_papers_newfolder, getString(R.string.new_folder)));
                    indexNewFolder = index;
                    ++index;

                    if (!getViewModel().isRoot()) {
                        popMenuItems.add(new PopMenuItem(R.mipmap.icn_papers_changefolder, getString(R.string.change_folder_name)));
                        indexChangeFolderName = index;
                        ++index;
                    }

                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_papers_bulkselect, getString(R.string.bulk_select)));
                    indexBulkSelect = index;
                    ++index;
                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_order_name_asc, getString(R.string.name)));
                    indexSortNameAsc = index;
                    ++index;
                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_order_name_desc, getString(R.string.name)));
                    indexSortNameDesc = index;
                    ++index;
                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_order_time_asc, getString(R.string.modified)));
                    indexSortModifiedAsc = index;
                    ++index;
                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_order_time_desc, getString(R.string.modified)));
                    indexSortModifiedDesc = index;
                    ++index;
                    popMenuItems.add(new PopMenuItem(R.mipmap.icn_order_author, getString(R.string.author)));
                    indexSortAuthor = index;
                    ++index;

                    // Height allows 44 dp per entry plus 20 dp. The root's 7 entries give 20 + 44
                    // * 7 = 328 dp, and a folder's 8 entries give 372 dp. The width is 180 dp in
                    // the CN build and 220 dp in every other build.
                    int width = 0;
                    if (Globals.isMTestMCN()) {
                        width = Globals.dpToPx(180);
                    } else {
                        width = Globals.dpToPx(220);
                    }
                    int height = Globals.dpToPx(20 + 44 * popMenuItems.size());
                    mPopMenu.setHeight(height)
                            .setWidth(width)
                            .showIcon(true)
                            .dimBackground(true)
                            .needAnimationStyle(true)
                            .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                            .addMenuList(popMenuItems)
                            .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int position) {
                                    // The click position is compared against each index in turn;
                                    // no index shares a value, and a -1 index never matches.
                                    if (position == indexNewFolder) {
                                        View dialog = getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
                                        final ClearEditText editText = (ClearEditText)dialog.findViewById(R.id.folder_name);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LocalExamActivity.this, getAttrResourceId(R.attr.DialogTheme)));
                                        builder.setTitle(R.string.create_folder);
                                        builder.setView(dialog);
                                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String folderName = editText.getText().toString();
                                                // A name of only spaces is rejected by the trim
                                                // check, but an accepted name is passed to
                                                // createFolder untrimmed.
                                                if (folderName.trim().length() == 0) {
                                                    toastMessage(getString(R.string.folder_name_is_empty));
                                                    return;
                                                }
                                                getViewModel().createFolder(folderName);
                                            }
                                        });
                                        builder.show();
                                    } else if (position == indexChangeFolderName) {
                                        changeFolderName();
                                    } else if (position == indexBulkSelect) {
                                        // Bulk select opens for the current folder with the
                                        // current sort order, so it lists the same entries in the
                                        // same order.
                                        Intent intent = new Intent();
                                        intent.setClass(LocalExamActivity.this, LocalExamBSelectActivity.class);
                                        intent.putExtra("ARG_FOLDER", getViewModel().currentFolder());
                                        intent.putExtra("ARG_ORDER_BY", getViewModel().orderBy());
                                        startActivity(intent);
                                    } else if (position == indexSortNameAsc) {
                                        // Sort codes passed to setOrderBy: 0 name ascending, 1
                                        // name descending, 2 modified ascending, 3 modified
                                        // descending, 4 author.
                                        getViewModel().setOrderBy(0);
                                    } else if (position == indexSortNameDesc) {
                                        getViewModel().setOrderBy(1);
                                    } else if (position == indexSortModifiedAsc) {
                                        getViewModel().setOrderBy(2);
                                    } else if (position == indexSortModifiedDesc) {
                                        getViewModel().setOrderBy(3);
                                    } else if (position == indexSortAuthor) {
                                        getViewModel().setOrderBy(4);
                                    }
                                }
                            })
                            .showAsDropDown(mMoreBarArea, - width + Globals.dpToPx(45), 0);
                }
            });
            actionBar.show();
        }
    }

    /**
     * Opens a custom rename dialog prefilled with the current folder's name. The keyboard's Done
     * action and the OK button apply the same check. An empty name shows a toast and keeps the
     * dialog open, while any other name, spaces included, goes to changeFolderName and closes the
     * dialog.
     */
    public void changeFolderName() {
        View dialog = getLayoutInflater().inflate(R.layout.dialog_input_folder_name, null);
        final ClearEditText mETFolderName = (ClearEditText) dialog.findViewById(R.id.edit_title);
        mETFolderName.setText(getViewModel().currentFolder().name());

        final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        TextView mCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView mOk = (TextView) dialog.findViewById(R.id.tv_ok);

        mETFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String str = mETFolderName.getText().toString();
                    if (TextUtils.isEmpty(str)){
                        Toast.makeText(LocalExamActivity.this,
                                       getString(R.string.please_enter_folder_name),
                                       Toast.LENGTH_SHORT).show();
                    } else {
                        getViewModel().changeFolderName(str);
                        alertDialog.dismiss();
                    }
                }

                // Returning false even after handling Done lets the editor's default Done handling
                // run as well.
                return false;
            }
        });

        Window window = alertDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        alertDialog.setView(dialog);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = mETFolderName.getText().toString();
                if (TextUtils.isEmpty(str)){
                    Toast.makeText(LocalExamActivity.this,
                                   getString(R.string.please_enter_folder_name),
                                   Toast.LENGTH_SHORT).show();
                } else {
                    getViewModel().changeFolderName(str);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Only an OK result from local search counts. The returned text is stored in mSearchTemp
     * before didSearch, so the rebuilt search bar shows it; data is read without a null check, so
     * that activity must return extras holding SEARCH_TEXT.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQUEST_LOCAL_SEARCH) && (resultCode == Activity.RESULT_OK)) {
            mSearchTemp = data.getExtras().getString("SEARCH_TEXT");
            getViewModel().didSearch(mSearchTemp);
        }
    }

    /**
     * Only delegates to the base class; no share or dialog state is released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
