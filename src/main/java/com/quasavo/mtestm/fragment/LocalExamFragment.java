/*
 * Shows the local exam library as a list of folders and exams, and hosts the actions a user runs
 * on them: open, delete, publish, share, filter, search, import and sort. The view model owns the
 * data and navigation state and pushes rows back through showItems, which also rebuilds the action
 * bar for the current mode each time. Rows are flattened into maps in mItems, and the
 * SimpleAdapter subclass binds them while asking the view model about each position's permissions
 * and expanded state. Sharing builds either a global dialog (relay, share helper, copy link) or a
 * dialog of WeChat options, depending on which build flavour Globals reports.
 */
package com.quasavo.mtestm.fragment;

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
import android.text.Spannable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ChooseSDFileActivity;
import com.quasavo.mtestm.activity.FilterExamActivity;
import com.quasavo.mtestm.activity.HowToMainActivity;
import com.quasavo.mtestm.activity.ImportWiFiActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.LocalExamBSelectActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.LocalSearchActivity;
import com.quasavo.mtestm.activity.SendExamActivity;
import com.quasavo.mtestm.activity.UploadExamActivity;
import com.quasavo.mtestm.activity.editexam.EditExamActivity;
import com.quasavo.mtestm.activity.multiexams.MultiExamsDetailActivity;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFolder;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.ExamThumbView;
import com.quasavo.mtestm.viewinterface.ILocalExamView;
import com.quasavo.mtestm.viewmodel.FilterExamViewModel;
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
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as both the view the view model calls back into and the back-press handler, so navigation
 * inside folders and search mode is consumed here before the activity sees it.
 */
public class LocalExamFragment extends BaseFragment<ILocalExamView, LocalExamViewModel>
        implements ILocalExamView, FragmentOnBackClickInterface
{
    final String TAG = getClass().getSimpleName();
    private String mExamDesc;
    ScrollView mScrollView;
    TextView mLeftBarArea;
    TextView mMoreBarArea;
    ImageView mSearchImageView;
    ListView mMainView;
    View mLayoutExamFilter;
    View mFilterRecent;
    View mFilterWrong;
    View mFilterFavorite;
    View mFilterNote;
    View mExamAssemblyView;

    View dialog;

    BadgeView mWrongBadgeView;

    ExamThumbView mExamThumbView;

    String mSearchTemp;
    /**
     * One map per visible row, with keys is_folder, id, title and date for every row, plus author,
     * count and status for exams only; it is the adapter's backing list, so it is cleared and
     * refilled in place rather than replaced.
     */
    ArrayList<HashMap<String, Object> > mItems;
    private SimpleAdapter mAdapter;
    /**
     * Null until the action bar is built in search mode; the cancel handler checks for null
     * because it can run before a search box has been found.
     */
    ClearEditText mSearchView;


    TextView mTextview;
    /**
     * Created only for the two builds that show the WeChat share dialog, which are also the only
     * callers of the WeChat share methods, so those methods can assume it is set.
     */
    private IWXAPI api;

    static final int REQUEST_CREATE_EXAM = 2001;
    static final int REQUEST_LOCAL_SEARCH = 2002;

    static final String URL_SHARE = "https://exams-global.example/share_exam?exam_id=";
    static final String URL_SHARE_CN = "https://exams-cn.example/share_exam?exam_id=";
    static final String URL_SHARE_EECN = "https://exams-cn.example/company_share_exam?exam_id=";

    /**
     * Picks the share base address by build and account. A CN build with a current company id such
     * as "c1" uses the company address, while the same build with a null or empty id uses the
     * plain CN address. An EECN build always uses the company address, and every other build uses
     * the global address. Callers append the server exam id, and for global links a language
     * parameter.
     */
    private String shareUrl() {
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                return URL_SHARE_EECN;
            } else {
                return URL_SHARE_CN;
            }
        } else if (Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        }
        return URL_SHARE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Class<LocalExamViewModel> getViewModelClass() {
        return LocalExamViewModel.class;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated before ButterKnife binds it; the explicit findViewById calls
        // below fill the fields used by this class.
        View view = inflater.inflate(R.layout.fragment_local_exam, container, false);

        if (Globals.isMTestMCN()) {
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            api = WXAPIFactory.createWXAPI (getActivity(), Constants.getWeChatAPI());
        } else if (Globals.isMTestMEECN()) {
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            api = WXAPIFactory.createWXAPI (getActivity(), Constants.getWeChatAPI());
        }

        ButterKnife.bind(this, view);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);
        mExamThumbView = (ExamThumbView) view.findViewById(R.id.exam_thumb_view);
        // The list sits inside a ScrollView, so the ListViewForScrollView subclass is used for it,
        // while the field keeps the plain ListView type.
        mMainView = (ListViewForScrollView)view.findViewById(R.id.list_view_main);

        // This strip holds the four filters and the assembly entry; createActionBar shows it only
        // at the root folder and outside search mode.
        mLayoutExamFilter = view.findViewById(R.id.layout_exam_filter);
        mFilterRecent = view.findViewById(R.id.filter_recent);
        mFilterWrong = view.findViewById(R.id.filter_wrong);
        mFilterFavorite = view.findViewById(R.id.filter_favorite);
        mFilterNote = view.findViewById(R.id.filter_note);
        mExamAssemblyView = view.findViewById(R.id.exam_assembly);

        mExamAssemblyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(getActivity(), MultiExamsDetailActivity.class);
                startActivity(it);
            }
        });

        // Each filter tile opens the same filter screen and differs only in the
        // FilterExamViewModel constant passed under ARG_FILTER.
        mFilterRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(getActivity(), FilterExamActivity.class);
                it.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_RECENT);
                startActivity(it);
            }
        });

        mFilterWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(getActivity(), FilterExamActivity.class);
                it.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_WRONG);
                startActivity(it);
            }
        });

        mFilterFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(getActivity(), FilterExamActivity.class);
                it.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_FAVORITE);
                startActivity(it);
            }
        });

        mFilterNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(getActivity(), FilterExamActivity.class);
                it.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_NOTE);
                startActivity(it);
            }
        });

        TextView wrongBadge = (TextView)view.findViewById(R.id.wrong_badge_view);
        // The badge wraps the TextView already in the layout; onResume sets its count and
        // visibility.
        mWrongBadgeView = new BadgeView(getActivity(), wrongBadge);


        // Registers this fragment with the view model before any list state exists; showItems can
        // then be called back into the adapter and mItems that the next lines create.
        setModelView(this);
        mSearchView = null;
        mItems = new ArrayList<>();
        // The from and to arrays are passed for the base adapter, but getView below is overridden
        // and sets every field itself, so these mappings are not what fills the rows.
        mAdapter = new SimpleAdapter(getActivity(), mItems, R.layout.listitem_local_exam,
                new String[] {"title", "status", "count", "date", "author"},
                new int[]{R.id.value_title, R.id.value_status, R.id.value_count,
                        R.id.value_date, R.id.value_author}){

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                View view1;
                // Recycles the row view when the list offers one; because of that, every branch
                // below must reset visibility, bold text and icons, or a folder row could keep an
                // exam row's state.
                if(convertView == null){
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    view1 = inflater.inflate(R.layout.listitem_local_exam, null);
                }
                else {
                    view1 = convertView;
                }

                ImageView icon_folder = (ImageView) view1.findViewById(R.id.icon_folder);
                TextView title = (TextView) view1.findViewById(R.id.value_title);
                TextView date = (TextView) view1.findViewById(R.id.value_date);
                TextView status = (TextView) view1.findViewById(R.id.value_status);
                TextView author = (TextView)view1.findViewById(R.id.value_author);
                TextView count = (TextView)view1.findViewById(R.id.value_count);
                TextView expand = (TextView)view1.findViewById(R.id.value_expand);
                View action = view1.findViewById(R.id.local_exam_action);
                TextView expand_area_1 = (TextView)view1.findViewById(R.id.expand_touch_area_1);
                TextView expand_area_2 = (TextView)view1.findViewById(R.id.expand_touch_area_2);

                Button deleteButton = (Button)view1.findViewById(R.id.button_delete);
                Button uploadButton = (Button)view1.findViewById(R.id.button_upload);
                Button shareButton = (Button)view1.findViewById(R.id.button_share);

                title.setText((String)mItems.get(position).get("title"));
                date.setText((String)mItems.get(position).get("date"));
                // Every map carries is_folder, since showItems writes it for each row before
                // anything else, so this cast does not meet a missing key.
                if ((Boolean)mItems.get(position).get("is_folder"))
                {
                    icon_folder.setImageResource(R.mipmap.icn_papers_folder);

                    author.setVisibility(View.INVISIBLE);
                    count.setVisibility(View.INVISIBLE);
                    status.setVisibility(View.INVISIBLE);

                    title.getPaint().setFakeBoldText(true);
                }
                else
                {
                    icon_folder.setImageResource(((BaseActivity) getActivity()).getAttrResourceId(R.attr.icn_papers_paper));
                    title.getPaint().setFakeBoldText(false);

                    author.setVisibility(View.VISIBLE);
                    count.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);
                    author.setText((String) mItems.get(position).get("author"));
                    count.setText((String) mItems.get(position).get("count"));
                    // An uploaded exam shows the upload icon even when it is also refreshed,
                    // because that check comes first; an exam that is neither hides the status
                    // view.
                    if (getViewModel().isUploaded(position))
                    {
                        status.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_uploaded, 0, 0, 0);
                    }
                    else if (getViewModel().isRefreshed(position))
                    {
                        status.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_refresh, 0, 0, 0);
                    }
                    else
                    {
                        status.setVisibility(View.INVISIBLE);
                    }
                }

                // Button enablement is asked of the view model per position on each bind, so it
                // follows the current data rather than the map contents.
                deleteButton.setEnabled(getViewModel().canDeleteItem(position));
                uploadButton.setEnabled(getViewModel().canPublishItem(position));
                shareButton.setEnabled(getViewModel().canShareItem(position));

                // Only the one row matching the view model's expanded index shows its action
                // strip; notifyDataSetChanged after changing that index redraws all rows so the
                // previously expanded one collapses.
                if (position == getViewModel().getExpandedItemIndex())
                {
                    expand.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
                    action.setVisibility(View.VISIBLE);
                }
                else
                {
                    expand.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
                    action.setVisibility(View.GONE);
                }

                // Listeners are attached again on every bind so each captures the position of the
                // row it is now showing, not the one a recycled view showed before.
                expand_area_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewModel().setExpandedItemIndex(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                expand_area_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewModel().setExpandedItemIndex(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the item from the view model, not from mItems, and stops when the
                        // position no longer maps to an item.
                        final MTOFolderItem item = getViewModel().getItem(position);
                        if (item == null)
                            return;

                        if (item.getIsFolder()) {
                            int count = getViewModel().getExamCount(position);
                            // The folder prompt is formatted with the number of exams the view
                            // model counts for that folder and the folder's name, so the user sees
                            // how much the delete covers.
                            String format = String.format(getString(R.string.want_to_delete_folder), count, item.getExamFolder().name());
                            ((MainActivity)getActivity()).alertMessage(format, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getViewModel().deleteFolder(item.getExamFolder().Id());
                                }
                            });
                        }
                        else {
                            String format = String.format(getString(R.string.want_to_delete_exam), item.getExam().title());

                            ((MainActivity)getActivity()).alertMessage(format, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getViewModel().deleteExam(item.getExam().Id());
                                }
                            });
                        }
                        // This runs as soon as the prompt is shown, not after the user answers
                        // yes.
                        getViewModel().setExpandedItemIndex(position);
                    }
                });

                uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MTOFolderItem item = getViewModel().getItem(position);
                        if (item == null)
                            return;

                        // Permission is checked again at click time even though the button's
                        // enabled state was set at bind time.
                        if (getViewModel().canPublishItem(position)) {
                            // In the EECN build only an admin of the current company may publish;
                            // with no current company or a non-admin one, the user gets a message
                            // and no upload screen opens.
                            if (Globals.isMTestMEECN()) {
                                MTOUserCompany company = Globals.account().getCurrentCompany();
                                if (company == null || company.isAdmin() == false) {
                                    alertMessage(getString(R.string.only_admin_public_exam));
                                    return;
                                }
                            }

                            Intent it;
                            it = new Intent();

                            it.setClass(getActivity(), UploadExamActivity.class);
                            it.putExtra("ARG_EXAM_ID", item.getExam().Id());
                            getActivity().startActivity(it);
                        }
                        getViewModel().setExpandedItemIndex(position);
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MTOFolderItem item = getViewModel().getItem(position);
                        if (item == null)
                            return;

                        if (getViewModel().canShareItem(position) == false)
                            return;

                        shareExam(item, position);
                    }
                });
                return view1;
            }
        };
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id key holds the folder id for folder rows and the exam id for exam rows, so
                // the same value is read twice under two names.
                String examId = (String) mItems.get(position).get("id");
                if ((Boolean)mItems.get(position).get("is_folder")) {
                    String folderId = (String) mItems.get(position).get("id");
                    String folderTitle = (String)mItems.get(position).get("title");
                    // Opening a folder is left to the view model, which then reloads and calls
                    // showItems for the folder's contents.
                    getViewModel().selectFolder(folderId, folderTitle);
                } else {
                    Intent it;
                    it = new Intent();
                    it.setClass(getActivity(), LocalExamDetailActivity.class);
                    it.putExtra("ARG_EXAM_ID", examId);
                    getActivity().startActivity(it);
                }
            }
        });

        mScrollView.smoothScrollTo(0, 0);

        return view;
    }

    /**
     * Builds and shows one of two share dialogs for an exam row. Builds that are neither CN nor
     * EECN get a dialog with relay, share-helper and copy-link options and return early; the CN
     * and EECN builds get relay, WeChat chat, WeChat timeline and mini program options.
     */
    public void shareExam(final MTOFolderItem item, final int position){
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            LayoutInflater factory = getLayoutInflater();
            // The global dialog is inflated with the activity's dialog view as its parent.
            View shareView = factory.inflate (R.layout.share_global_dialog, (ViewGroup) getActivity().findViewById (R.id.dialog));

            ImageView img_mtb = (ImageView)shareView.findViewById(R.id.img_mtb);
            ImageView img_facebook = (ImageView)shareView.findViewById(R.id.img_facebook);
            ImageView img_copy = (ImageView)shareView.findViewById(R.id.img_copy);
            TextView textview_mtb = (TextView)shareView.findViewById(R.id.textview_mtb);
            TextView textview_facebook = (TextView)shareView.findViewById(R.id.textview_facebook);
            TextView textview_copy = (TextView)shareView.findViewById(R.id.textview_copy);

            // The dialog is themed through a ContextThemeWrapper built from the activity's
            // DialogTheme attribute, and its window is centred and given the dialog_style
            // animation.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), ((BaseActivity)getActivity()).getAttrResourceId(R.attr.DialogTheme)));
            AlertDialog ad = builder.create();
            Window window1 = ad.getWindow();
            window1.setGravity(Gravity.CENTER);
            window1.setWindowAnimations(R.style.dialog_style);

            img_mtb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it;
                    it = new Intent();
                    it.setClass(getActivity(), SendExamActivity.class);
                    // The relay option passes a ServerExam built by the view model from the local
                    // exam to the send screen.
                    it.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam(item.getExam()));
                    getActivity().startActivity(it);

                    getViewModel().setExpandedItemIndex(position);
                }
            });

            img_facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForFacebook(item);
                }
            });

            img_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCopyUrl(item);
                }
            });

            ad.setView(shareView);

            ad.show();
            return;
        }

        LayoutInflater factory = getActivity().getLayoutInflater();
        dialog = factory.inflate(R.layout.share_dialog, null);

        ImageView img_mtb = (ImageView)dialog.findViewById(R.id.img_mtb);
        ImageView img_weixin = (ImageView)dialog.findViewById(R.id.img_weixin);
        ImageView img_pengyouquan = (ImageView)dialog.findViewById(R.id.img_pengyouquan);
        ImageView img_miniapp = (ImageView)dialog.findViewById(R.id.img_miniapp);
        TextView textview_mtb = (TextView)dialog.findViewById(R.id.textview_mtb);
        TextView textview_weixin = (TextView)dialog.findViewById(R.id.textview_weixin);
        TextView textview_pengyouquan = (TextView)dialog.findViewById(R.id.textview_pengyouquan);
        TextView textview_miniapp = (TextView)dialog.findViewById(R.id.textview_miniapp);


        // The default-locale date format gives the modified date its text form for the thumbnail
        // view.
        DateFormat format = DateFormat.getDateInstance();
        ServerExam exam = getViewModel().serverExam(item.getExam());
        // Filling mExamThumbView here is what shareForMiniApp later renders into the preview
        // image, so the mini program option depends on this block having run for the same item.
        mExamThumbView.authorName = exam.authorName;
        mExamThumbView.title = exam.title;
        mExamThumbView.version = exam.version;
        mExamThumbView.modified = format.format(exam.modified);
        mExamThumbView.questionsCount = exam.questionsCount;
        mExamThumbView.desc = exam.desc;
        mExamThumbView.invalidate();


        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), ((BaseActivity)getActivity()).getAttrResourceId(R.attr.DialogTheme)));
        AlertDialog ad = builder.create();
        Window window1 = ad.getWindow();
        window1.setGravity(Gravity.CENTER);
        window1.setWindowAnimations(R.style.dialog_style);

        img_mtb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it;
                    it = new Intent();
                    it.setClass(getActivity(), SendExamActivity.class);
                    it.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam(item.getExam()));
                    getActivity().startActivity(it);

                    getViewModel().setExpandedItemIndex(position);
                }
        });

        img_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareForWechat(item);
            }
        });

        img_pengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareForMoments(item);
            }
        });

        img_miniapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareForMiniApp(item);
            }
        });

        ad.setView(dialog);

        ad.show();
    }

    /**
     * Shares a web link to the exam into a WeChat chat: the page address is the share base plus
     * the exam's server id, the title comes from the server copy of the exam, the description
     * comes from the local exam, and the thumbnail is the bundled share icon.
     */
    public void shareForWechat(final MTOFolderItem item){
        WXWebpageObject webpage = new WXWebpageObject();

        webpage.webpageUrl = shareUrl() + getViewModel().serverExam(item.getExam()).serverId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam(item.getExam()).title;
        msg.description = item.getExam().desc();

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
        // The decoded icon is recycled inside bmpToByteArray once compressed, so it is used only
        // for these bytes.
        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX. Req();
        req.transaction = buildTransaction ("webpage");
        req.message = msg;
        req.scene = SendMessageToWX. Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Same message as shareForWechat, differing only in the scene: this one posts to the WeChat
     * timeline instead of a chat.
     */
    public void shareForMoments(final MTOFolderItem item){
        WXWebpageObject webpage = new WXWebpageObject();

        webpage.webpageUrl = shareUrl() + getViewModel().serverExam(item.getExam()).serverId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getViewModel().serverExam(item.getExam()).title;
        msg.description = item.getExam().desc();

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX. Req();
        req.transaction = buildTransaction ("webpage");
        req.message = msg;
        req.scene = SendMessageToWX. Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Sends a mini program card whose path carries the server exam id as examId; webpageUrl is set
     * to the same share link as the web shares, and the release type is selected.
     */
    public void shareForMiniApp(final MTOFolderItem item){
        WXMiniProgramObject webpage = new WXMiniProgramObject();

        ServerExam exam = getViewModel().serverExam(item.getExam());
        webpage.webpageUrl = shareUrl() + exam.serverId;
        webpage.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        webpage.userName = "YOUR_MINIPROGRAM_ID";     // 小程序原始id
        webpage.path = "/pages/pages/index?examId=" + getViewModel().serverExam(item.getExam()).serverId;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = exam.title;
        msg.description = exam.desc;

        // The preview is rendered from mExamThumbView, whose fields shareExam filled just before
        // showing this dialog.
        Bitmap thumb = mExamThumbView.convertViewToBitmap();
        msg.thumbData = bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX. Req();
        req.transaction = buildTransaction ("webpage");
        req.message = msg;
        req.scene = SendMessageToWX. Req.WXSceneSession;
        api.sendReq(req);
    }


    private class ShareListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWarning(int stCode) {
        }
    }

    /**
     * Returns without doing anything when Globals has no share helper; otherwise the link carries
     * the current language, for example base + "42" + "&lang=en" for server id 42 and language
     * "en".
     */
    public void shareForFacebook(final MTOFolderItem item){
        if (Globals.facebookShareHelper == null)
            return;

        String lang = MTOError.getCurrentLanguage();
        String url = shareUrl() + getViewModel().serverExam(item.getExam()).serverId + "&lang=" + lang;

        Globals.facebookShareHelper.shareUrl(getActivity(), url);
    }

    /**
     * Builds the same language-tagged link as shareForFacebook and puts it on the system clipboard
     * as plain text labelled url, then confirms with a toast.
     */
    public void shareCopyUrl(final MTOFolderItem item){
        String lang = MTOError.getCurrentLanguage();
        String url = shareUrl() + getViewModel().serverExam(item.getExam()).serverId + "&lang=" + lang;

        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData myClip;
        myClip = ClipData.newPlainText("url", url);
        myClipboard.setPrimaryClip(myClip);

        toastMessage(getString(R.string.success));
    }


    /**
     * Gives each WeChat request a transaction string from the type plus the current millisecond
     * clock; for type "webpage" at clock 12345 it returns "webpage12345", and for a null type just
     * "12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Encodes the bitmap as PNG into a byte array; PNG is lossless, so the quality value 100 has
     * no effect. When needRecycle is true the bitmap is recycled right after compressing, so
     * callers must not draw it again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream releases nothing, and the bytes were already copied
            // out before this step.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rebuilds the action bar for the current mode and is called from showItems on every refresh.
     * Search mode installs the search bar and returns early; otherwise the bar uses the root
     * layout or the subfolder layout, and both get the search entry and the more menu.
     */
    public void createActionBar() {
        MainActivity actvitiy = (MainActivity)getActivity();

        ActionBar actionBar = actvitiy.actionBar();
        actionBar.setElevation(0);

        if (getViewModel().searchMode()) {
            mLayoutExamFilter.setVisibility(View.GONE);

            // The search layout is created when there is no custom view, and again when the
            // existing custom view lacks the cancel control, which means a different layout is
            // installed; the lookup is then repeated on the fresh view.
            if (actionBar.getCustomView() == null)
                actvitiy.createCustomNavigationBar(R.layout.actionbar_searches);

            TextView cancelArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            if (cancelArea == null)
                actvitiy.createCustomNavigationBar(R.layout.actionbar_searches);

            cancelArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            cancelArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchView != null)
                        mSearchView.clearFocus();
                    hideKeyboard();
                    getViewModel().setSearchMode(false);
                }
            });

            mSearchView = (ClearEditText)actionBar.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                    // Both the keyboard's search action and IME_NULL, which a hardware Enter key
                    // sends, run the search; the query is kept in mSearchTemp so the next rebuild
                    // of the bar can show it.
                    if (keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_NULL) {
                        getViewModel().didSearch(mSearchView.getText().toString());
                        mSearchTemp = mSearchView.getText().toString();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            // A kept query is written back into the new search box without focus or keyboard, with
            // the cursor moved to its end, and is then cleared so later rebuilds open an empty,
            // focused box with the keyboard up.
            if (!TextUtils.isEmpty(mSearchTemp)) {
                mSearchView.setText(mSearchTemp);
                hideKeyboard();
                mSearchView.clearFocus();

                Editable etext = mSearchView.getText();
                if (etext instanceof Spannable) {
                    Spannable spanText = (Spannable) etext;
                    Selection.setSelection(spanText, etext.length());
                }
                mSearchTemp = "";
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();

                showKeyboard(mSearchView);
            }
            return;
        }

        if (getViewModel().isRoot()) {
            actvitiy.createCustomNavigationBar(R.layout.actionbar_local_exam);
        } else {
            actvitiy.createCustomNavigationBar(R.layout.actionbar_local_exam_sub);
        }

        mLeftBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mMoreBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
        mSearchImageView = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);

        // The search area opens a separate search screen for a result; onActivityResult turns its
        // returned text into a search here.
        TextView searchTextView = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_search_area);
        searchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                it = new Intent();
                it.setClass(getActivity(), LocalSearchActivity.class);
                startActivityForResult(it, REQUEST_LOCAL_SEARCH);
            }
        });

        // Inside a subfolder the filter strip is hidden, the title is the folder name, and the
        // left area goes back to the parent; that area gets no label or listener when parentFolder
        // is null.
        if (getViewModel().isRoot() == false) {
            mLayoutExamFilter.setVisibility(View.GONE);
            Folder currentFolder = getViewModel().currentFolder();
            Folder parentFolder = getViewModel().parentFolder();

            TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);
            title.setText(currentFolder.name());

            if (parentFolder != null) {
                mLeftBarArea.setText(parentFolder.name());
                mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewModel().backToParent();
                    }
                });
            }
        } else {
            // At the root the filter strip is shown and the left area opens the import and create
            // menu instead.
            mLayoutExamFilter.setVisibility(View.VISIBLE);
            TextView title = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);
            title.setText(getString(R.string.local_exams));
            mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popup = new PopupMenu(getActivity(), mLeftBarArea);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.local_exam_import_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.how_to_make_exam) {
                                Intent it;
                                it = new Intent();
                                it.setClass(getActivity(), HowToMainActivity.class);
                                startActivity(it);
                            } else if (item.getItemId() == R.id.usb) {
                                Intent it;
                                it = new Intent();
                                it.setClass(getActivity(), ChooseSDFileActivity.class);
                                startActivity(it);
                            } else if (item.getItemId() == R.id.wifi) {
                                Intent it;
                                it = new Intent();
                                it.setClass(getActivity(), ImportWiFiActivity.class);
                                startActivity(it);
                            } else if (item.getItemId() == R.id.create_exam) {
                                Intent it;
                                it = new Intent();
                                it.setClass(getActivity(), EditExamActivity.class);
                                startActivity(it);
                            }
                            return true;
                        }
                    });
                    // PopupMenu keeps its MenuPopupHelper in a private field mPopup, read here by
                    // reflection so icons are forced to show; if the field is missing or
                    // inaccessible, the error is printed and the menu shows without forced icons.
                    try {
                        Field field = popup.getClass().getDeclaredField ("mPopup");
                        field.setAccessible( true );
                        // 获取mPopup
                        MenuPopupHelper mHelper = (MenuPopupHelper) field.get (popup);
                        // 关键的一步，如果使用了setForceShowIcon显示图标
                        mHelper.setForceShowIcon( true );
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    popup.show();
                }
            });
        }

    // The more menu is attached in both root and subfolder layouts, so it sits outside the branch
    // above.
    mMoreBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), mMoreBarArea);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.local_exam_more_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_create_folder) {
                            LayoutInflater factory = getActivity().getLayoutInflater();
                            final View v = factory.inflate(R.layout.dialog_create_folder, null);

                            final ClearEditText editText = (ClearEditText)v.findViewById(R.id.folder_name);

                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), ((BaseActivity)getActivity()).getAttrResourceId(R.attr.DialogTheme)));
                            builder.setTitle(R.string.create_folder);
                            builder.setView(v);
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String title = editText.getText().toString();
                                    // A name that is blank after trimming only raises a toast; the
                                    // dialog still closes, since positive buttons dismiss the
                                    // AlertDialog after their listener runs.
                                    if (title.trim().length() == 0) {
                                        toastMessage(getString(R.string.folder_name_is_empty));
                                        return;
                                    }

                                    getViewModel().createFolder(title);
                                }
                            });
                            builder.show();

                        } else if (item.getItemId() == R.id.menu_bulk_select) {
                            Intent it;
                            it = new Intent();
                            it.setClass(getActivity(), LocalExamBSelectActivity.class);
                            // The bulk select screen gets the current folder and sort order so it
                            // lists the same items in the same order as this list.
                            it.putExtra("ARG_FOLDER", getViewModel().currentFolder());
                            it.putExtra("ARG_ORDER_BY", getViewModel().orderBy());
                            startActivity(it);
                        } else if (item.getItemId() == R.id.menu_order_name_asc) {
                            // Sort orders are passed as plain codes: 0 name ascending, 1 name
                            // descending, 2 time ascending, 3 time descending.
                            getViewModel().setOrderBy(0);
                        } else if (item.getItemId() == R.id.menu_order_name_desc) {
                            getViewModel().setOrderBy(1);
                        } else if (item.getItemId() == R.id.menu_order_time_asc) {
                            getViewModel().setOrderBy(2);
                        } else if (item.getItemId() == R.id.menu_order_time_desc) {
                            getViewModel().setOrderBy(3);
                        }

                        return true;
                    }
                });
                try {
                    Field field = popup.getClass().getDeclaredField ("mPopup");
                    field.setAccessible( true );
                    // 获取mPopup
                    MenuPopupHelper mHelper = (MenuPopupHelper) field.get (popup);
                    // 关键的一步，如果使用了setForceShowIcon显示图标
                    mHelper.setForceShowIcon( true );
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                popup.show();
            }
        });


        actionBar.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called by the view model with the items to show; a null array leaves the list empty. The
     * action bar is rebuilt first, so a change of folder or search mode also updates the bar.
     */
    @Override
    public void showItems(MTOFolderItem[] items) {
        createActionBar();

        mItems.clear();

        // Dates use the default-locale date format, and the question count uses Locale.US so 25
        // always renders as the ASCII digits "25" whatever the device language.
        DateFormat dateFormat = DateFormat.getDateInstance();
        for (int i=0; items != null && i<items.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            MTOFolderItem item = items[i];
            map.put("is_folder", new Boolean(item.getIsFolder()));
            if (item.getIsFolder()) {
                MTOExamFolder folder = items[i].getExamFolder();

                map.put("id", folder.Id());
                map.put("title", folder.name());
                map.put("date", dateFormat.format(folder.modified()));
            } else {
                MTOExam exam = items[i].getExam();
                map.put("id", exam.Id());
                map.put("title", exam.titleAndVersion());
                map.put("date", dateFormat.format(exam.modified()));
                map.put("author", exam.author());
                map.put("count", String.format(Locale.US, "%d", exam.questionsCount()));
                // The status is stored for completeness, but getView reads upload and refresh
                // state from the view model, not from this entry.
                map.put("status", new Integer(exam.status()));
            }

            mItems.add(map);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A count of 0 hides the badge, 1 to 999 are shown as digits (42 shows "42"), and anything
     * above 999, such as 1000, shows "..." so the text fits the small centred badge.
     */
    public void setBadge(BadgeView badgeView, int count) {
        if (count == 0) {
            badgeView.hide();
        } else {
            if (count > 999) {
                badgeView.setText("...");
            } else {
                badgeView.setText(count+"");
            }
            badgeView.setTextColor(((BaseActivity)getActivity()).getAttrColor(R.attr.white));
            badgeView.setTextSize(11);
            badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
            badgeView.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is reloaded each time the fragment returns to the front, so edits, imports and
        // deletes made on other screens appear in the list.
        getViewModel().reloadData();


        int wrongCount = getViewModel().wrongQuestionCount();
        // A count of zero or less removes the badge from layout; a positive count makes it visible
        // and lets setBadge format the number.
        if (wrongCount > 0)
        {
            mWrongBadgeView.setVisibility(View.VISIBLE);
            setBadge(mWrongBadgeView, wrongCount);
        }
        else
            mWrongBadgeView.setVisibility(View.GONE);
    }

    /**
     * Returns true when the press was handled here: it first leaves search mode, then climbs one
     * folder level; only at the root outside search does it return false so the activity handles
     * the press.
     */
    @Override
    public boolean onBackPressed() {
        if (getViewModel().searchMode()) {
            getViewModel().setSearchMode(false);
            return true;
        }

        if (getViewModel().isRoot())
            return false;

        getViewModel().backToParent();
        return true;
    }

    @Override
    public void hideKeyboard() {
        // The soft keyboard is hidden by window token, so with no focused view there is nothing to
        // take a token from and the method returns.
        if (getActivity().getCurrentFocus() == null)
            return;

        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful search screen result is stored in mSearchTemp and searched at once, which
        // lets the search bar show that text when createActionBar next runs in search mode.
        if (requestCode == REQUEST_LOCAL_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                mSearchTemp = data.getExtras().getString("SEARCH_TEXT");
                getViewModel().didSearch(mSearchTemp);
            }
        }
    }
}
