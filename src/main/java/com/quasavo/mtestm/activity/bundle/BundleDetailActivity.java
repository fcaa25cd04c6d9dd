/*
 * Shows one bundle's details and lets the user act on it: open the author's page, buy the bundle,
 * open an exam, edit it, favorite it or share it. onCreate finds the views, hides the price and
 * VIP-free labels outside the CN build or when a company is set, wires the click handlers, and
 * calls setModelView(this) last. BundleDetailViewModel then fills the screen through showBundle
 * and showMoreMenu, and handlers read the current bundle back with getViewModel().getBundle().
 * Sharing depends on the build: the CN and EECN builds offer WeChat chat, Moments and mini program
 * through the api field, which only those builds create, and other builds offer Facebook and
 * copying the link. Every share link is a prefix from shareUrl followed by the bundle id.
 */
package com.quasavo.mtestm.activity.bundle;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ListViewForScrollView;
import com.quasavo.mtestm.activity.LoginActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.adapter.BundleExamAdapter;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.view.BundleThumbView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.bundle.IBundleDetailView;
import com.quasavo.mtestm.viewmodel.bundle.BundleDetailViewModel;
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
import java.util.List;

/**
 * Screen for a single bundle that acts as its own IBundleDetailView, so the view model pushes data
 * in through showBundle and showMoreMenu, and as the exam adapter's callback.
 */
public class BundleDetailActivity extends BaseActivity<IBundleDetailView, BundleDetailViewModel>
        implements IBundleDetailView, BundleExamAdapter.BundleExamAdapterCallBack {

    final static String TAG = "BundleDetailActivity";

    static final int REQUEST_CHOOSE_BUNDLE_CATEGORY = 1001;

    /**
     * Share link prefixes that end in "bundle_id=", so the bundle id is appended directly;
     * shareUrl chooses one per build and company state.
     */
    static final String URL_SHARE = "https://share.example/share_bundle?bundle_id=";
    static final String URL_SHARE_CN = "https://share-cn.example/share_bundle?bundle_id=";
    static final String URL_SHARE_EECN = "https://share-cn.example/company_share_bundle?bundle_id=";

    /**
     * WeChat API handle, created in onCreate only for the CN and EECN builds and null in other
     * builds; the WeChat share methods are reached from shareBundle only in those same builds.
     */
    private IWXAPI api;

    ScrollView mScrollView;

    ImageView mIVLogo;
    TextView mTVTitle;
    TextView mTVAuthor;
    ImageView mIVPrivate;
    Button mBtnPrice;
    TextView mTVReviewing;
    TextView mTVCreated;
    TextView mTVIsVIPFree;

    TextView mTVBundleDesc;
    TextView mTVBundleReviewReason;
    TextView mTVFavoritedCount;
    TextView mTVDownloadedCount;

    //exam
    ListViewForScrollView mListViewExams;
    /**
     * Gets a fresh exam list on each showBundle call; list positions match bundle.getExam indexes,
     * and the item click handler relies on that.
     */
    BundleExamAdapter mAdapter;

    // bundle thumb
    BundleThumbView mBundleThumbView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_detail);
        ButterKnife.bind(this);
        // Both builds register with the same WeChat app id from Constants, and any other build
        // keeps api null.
        if (Globals.isMTestMCN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        } else if(Globals.isMTestMEECN()) {
            api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
        }
        mScrollView = findViewById(R.id.scrollview);
        mIVLogo = findViewById(R.id.iv_bundle_logo);
        mTVTitle = findViewById(R.id.tv_title);
        mTVTitle.setSelected(true);
        mTVAuthor = findViewById(R.id.tv_author);
        mIVPrivate = findViewById(R.id.image_private);
        mBtnPrice = findViewById(R.id.button_price);
        mTVReviewing = findViewById(R.id.tv_reviewing);
        mTVCreated = findViewById(R.id.tv_created);
        mTVIsVIPFree = findViewById(R.id.tv_vip_free);
        mTVBundleDesc = findViewById(R.id.tv_bundle_desc);
        mTVBundleReviewReason = findViewById(R.id.tv_bundle_reject_reason);
        mTVFavoritedCount = findViewById(R.id.value_favorite_count);
        mTVDownloadedCount = findViewById(R.id.value_download_count);
        mListViewExams = findViewById(R.id.list_view_exams);
        mBundleThumbView = findViewById(R.id.bundle_thumb_view);

        // The author id is read from the view model at tap time, so it matches the bundle shown at
        // that moment.
        mTVAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(BundleDetailActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", getViewModel().getAuthorId());
                startActivity(intent);
            }
        });

        // The price button and VIP-free label stay visible only in the CN build with no current
        // company, for example a CN account whose company id is "" or null; a non-empty id, or any
        // non-CN build, hides both.
        if (Globals.isMTestMCN()) {
            String companyId = Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                mBtnPrice.setVisibility(View.GONE);
                mTVIsVIPFree.setVisibility(View.GONE);
            }
        } else {
            mBtnPrice.setVisibility(View.GONE);
            mTVIsVIPFree.setVisibility(View.GONE);
        }
        // Tapping the price opens the purchase screen only when a bundle is loaded and can't be
        // downloaded yet; a bundle that is loaded or already downloadable makes the tap do
        // nothing.
        mBtnPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTOBundle bundle = getViewModel().getBundle();
                if (bundle == null) {
                    return;
                }
                if (bundle.canDownload()) {
                    return;
                }
                // purchase
                purchaseBundle();
            }
        });

        mAdapter = new BundleExamAdapter(this, this);
        mListViewExams.setAdapter(mAdapter);
        // The clicked row position is used as the exam index in the bundle, which works because
        // showBundle copies the exams into the adapter in index order.
        mListViewExams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                MTOBundle bundle = getViewModel().getBundle();
                if (bundle == null) {
                    return;
                }
                MTOBundleExam bundleExam = bundle.getExam(position);
                if (bundleExam == null) {
                    return;
                }
                // Only a paid exam in a bundle that can't be downloaded asks the user to buy
                // first; a free exam, or any exam in a downloadable bundle, opens
                // ServerExamDetailActivity with its server id.
                if (bundle.getExamIsFree(position) == false) {
                    // non-free exam, check if bundle is already purchased
                    if (bundle.canDownload() == false) {
                        // need purchase bundle first
                        String message = getString(R.string.purchase_bundle_before_enter);
                        alertMessage(message, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                purchaseBundle();
                            }
                        });
                        return;
                    }
                }

                Intent intent = new Intent();
                intent.setClass(BundleDetailActivity.this, ServerExamDetailActivity.class);
                intent.putExtra("ARG_SERVER_ID", bundleExam.serverId());
                startActivity(intent);
            }
        });

        // Starts the scroll view at the top, above the exam list that is sized to sit inside it.
        mScrollView.smoothScrollTo(0, 0);
        this.createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.bundle_detail));
        this.setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BundleDetailActivity.this.finish();
            }
        });
        // The more button stays hidden until showMoreMenu gets at least one share or favorite
        // option.
        this.getNavigationRightBar().setVisibility(View.INVISIBLE);

        // Runs after every view field and mAdapter are assigned, so a callback into showBundle or
        // showMoreMenu from here finds them set.
        setModelView(this);
    }

    /**
     * Expects a loaded bundle, because getBundle() is dereferenced directly; both callers check
     * for null first.
     */
    private void purchaseBundle() {
        Intent intent = new Intent();
        intent.setClass(BundleDetailActivity.this, PayBundleActivity.class);
        intent.putExtra("ARG_BUNDLE_HANDLE", getViewModel().getBundle().getInstanceHandle());
        startActivity(intent);
    }

    @Override
    public Class<BundleDetailViewModel> getViewModelClass() {
        return BundleDetailViewModel.class;
    }

    /**
     * canEdit isn't part of the hide test, so a call with only canEdit true hides the more button
     * and the edit entry can't be reached.
     */
    @Override
    public void showMoreMenu(final boolean canEdit, final boolean canShare, final boolean canAddFavorite, final boolean canUndoFavorite) {
        if (!canShare && !canAddFavorite && !canUndoFavorite) {
            // hide more menu
            getNavigationRightBar().setVisibility(View.INVISIBLE);
            return;
        }
        getNavigationRightBar().setVisibility(View.VISIBLE);

        // Each tap builds a new PopMenu from the flags captured here, so a later showMoreMenu call
        // replaces the handler and the menu follows the latest flags.
        final View anchor = getNavigationRightBar();
        this.setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopMenu = new PopMenu(BundleDetailActivity.this);
                List<PopMenuItem> menuItemList = new ArrayList<PopMenuItem>();
                // The index fields are reset to -1 and then set in the order the items are added;
                // for example, with only canShare and canUndoFavorite, share is 0 and undo is 1,
                // and the -1 indexes never equal a clicked position.
                int itemIndex = 0;
                indexEdit = -1;
                indexShare = -1;
                indexAddFavorite = -1;
                indexUndoFavorite = -1;
                if (canEdit) {
                    menuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.edit_exam)));
                    indexEdit = itemIndex++;
                }
                if (canShare) {
                    menuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_share, getString(R.string.share_exam)));
                    indexShare = itemIndex++;
                }
                if (canAddFavorite) {
                    menuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_addfav, getString(R.string.add_favorite)));
                    indexAddFavorite = itemIndex++;
                }
                if (canUndoFavorite) {
                    menuItemList.add(new PopMenuItem(R.mipmap.icn_detailmore_undofav, getString(R.string.undo_favorite)));
                    indexUndoFavorite = itemIndex++;
                }
                // The popup is 180dp wide and 20dp plus 44dp per item high, so three items give
                // 152dp.
                int popW = Globals.dpToPx(180);
                int popH = Globals.dpToPx(20 + 44 * menuItemList.size());

                // The x offset of -180dp + 45dp moves the popup left of the anchor, so its right
                // edge ends 45dp past the anchor's left edge.
                mPopMenu.setHeight(popH).setWidth(popW).showIcon(true)
                        .dimBackground(true).needAnimationStyle(true).setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menuItemList)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // Any menu choice first needs a valid account; without one, the
                                // login screen opens and the chosen action is dropped.
                                if (Globals.account().isValid() == false) {
                                    // jump to login first
                                    Intent intent = new Intent();
                                    intent.setClass(BundleDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    return;
                                }
                                if (position == indexEdit) {
                                    // edit exam
                                    MTOBundle bundle = getViewModel().getBundle();
                                    if (bundle == null) {
                                        return;
                                    }
                                    Intent intent = new Intent();
                                    intent.setClass(BundleDetailActivity.this, AddBundleActivity.class);
                                    intent.putExtra("ARG_BUNDLE_HANDLE", bundle.getInstanceHandle());
                                    startActivity(intent);
                                } else if (position == indexShare) {
                                    // share exam
                                    shareBundle();
                                } else if (position == indexAddFavorite) {
                                    // favorite
                                    getViewModel().addFavorite();
                                } else if (position == indexUndoFavorite) {
                                    // undo favorite
                                    getViewModel().addFavorite();
                                }
                            }
                        }).showAsDropDown(anchor, -1 * popW + Globals.dpToPx(45), 0);
            }
        });

    }

    /**
     * A null bundle leaves the screen as it was; otherwise each field is overwritten, and dates
     * use the default locale's date format.
     */
    @Override
    public void showBundle(MTOBundle bundle, String authorName) {
        if (bundle == null) {
            return;
        }
        DateFormat fmt = DateFormat.getDateInstance();

        // The thumb view gets its fields set directly and then invalidate() redraws it;
        // shareForMiniApp later renders it as the mini program thumbnail.
        mBundleThumbView.authorName = bundle.author();
        mBundleThumbView.title = bundle.title();
        mBundleThumbView.authorCertDesc = bundle.authorCertDesc();
        mBundleThumbView.modified = fmt.format(bundle.created());
        mBundleThumbView.examsCount = bundle.getExamsCount();
        mBundleThumbView.desc = bundle.desc();
        mBundleThumbView.invalidate();

        // A bundle with no logo URL keeps whatever image the logo view already holds.
        if (!TextUtils.isEmpty(bundle.logoUrl())) {
            ImageLoader.getInstance().displayImage(bundle.logoUrl(), mIVLogo);
        }
        mTVTitle.setText(bundle.title());
        mTVAuthor.setText(authorName);

        if (bundle.isPrivate()) {
            mIVPrivate.setVisibility(View.VISIBLE);
        } else {
            mIVPrivate.setVisibility(View.GONE);
        }

        // Shows the price title first and replaces it with the purchased text when the bundle was
        // bought.
        mBtnPrice.setText(bundle.priceTitle());
        if (bundle.purchased()) {
            mBtnPrice.setText(getString(R.string.purchased));
        }
        // The status label is always visible but starts empty; while editing it reads reviewing,
        // or rejected when status is 3; when not editing, any status other than 0 shows suspended.
        mTVReviewing.setVisibility(View.VISIBLE);
        mTVReviewing.setText("");
        if (bundle.isEditing()) {
            mTVReviewing.setText(getString(R.string.reviewing));
            if (bundle.status() == 3) {
                mTVReviewing.setText(getString(R.string.bundle_status_rejected));
            }
        } else {
            if (bundle.status() != 0) {
                // rejected or suspended
                mTVReviewing.setText(getString(R.string.status_suspended));
            }
        }

        mTVCreated.setText(fmt.format(bundle.created()));
        // VIP-free is shown only for a priced bundle (tier above 0), and only in the CN build with
        // no current company, the one case where onCreate leaves the label visible.
        if (Globals.isMTestMCN() && TextUtils.isEmpty(Globals.account().getCurrentCompanyId())
                && bundle.priceTierId() > 0 && bundle.isVipFree()) {
            // free for vip
            mTVIsVIPFree.setVisibility(View.VISIBLE);
        } else {
            mTVIsVIPFree.setVisibility(View.GONE);
        }

        // The review reason is shown only for status 3 with a non-empty reason, so a reason on any
        // other status stays hidden.
        mTVBundleDesc.setText(bundle.desc());
        // rejected reason
        if (bundle.status() == 3 && !TextUtils.isEmpty(bundle.reviewReason())) {
            mTVBundleReviewReason.setText(bundle.reviewReason());
            mTVBundleReviewReason.setVisibility(View.VISIBLE);
        } else {
            mTVBundleReviewReason.setVisibility(View.GONE);
        }
        // Download and favorite counts are formatted by MTODataConverter.localizedCount and not
        // shown as raw numbers.
        mTVDownloadedCount.setText(MTODataConverter.localizedCount(bundle.downloaded()));
        mTVFavoritedCount.setText(MTODataConverter.localizedCount(bundle.favorited()));
        //exam list
        ArrayList<MTOBundleExam> items = new ArrayList<>();
        // Copies exams in index order from 0 to getExamsCount() - 1, adding each result of getExam
        // as it is, so list positions line up with bundle indexes.
        for (int i = 0; i < bundle.getExamsCount(); ++i) {
            MTOBundleExam exam = bundle.getExam(i);
            items.add(exam);
        }
        mAdapter.setItems(items);
    }

    @Override
    public int getBundlePriceTierId() {
        // Passes through to the view model, which holds the bundle's price tier.
        return getViewModel().getBundlePriceTierId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes only to the superclass; this class does no handling of its own, including for
        // REQUEST_CHOOSE_BUNDLE_CATEGORY.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //分享
    private class ShareListener implements IUiListener {
        /**
         * Every callback in this listener is empty, so a share result that reaches it changes
         * nothing on screen.
         */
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
        public void onWarning(int errCode) {
        }
    }

    /**
     * Shows a centered dialog themed from the DialogTheme attribute; CN and EECN builds get WeChat
     * chat, Moments and mini program targets, and all other builds get Facebook and copy link.
     */
    public void shareBundle() {
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            final View dialogView = getLayoutInflater().inflate(R.layout.share_bundle_dialog, (ViewGroup) findViewById(R.id.dialog));
            ImageView imgWeixin = dialogView.findViewById(R.id.img_weixin);
            ImageView imgPengyouquan = dialogView.findViewById(R.id.img_pengyouquan);
            ImageView imgMiniApp = dialogView.findViewById(R.id.img_miniapp);
            TextView tvWeixin = dialogView.findViewById(R.id.textview_weixin);
            TextView tvPengyouquan = dialogView.findViewById(R.id.textview_pengyouquan);
            TextView tvMiniapp = dialogView.findViewById(R.id.textview_miniapp);

            final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialog_style);

            imgWeixin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForWechat();
                }
            });

            imgPengyouquan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForMoments();
                }
            });

            imgMiniApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForMiniApp();
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        } else {
            final View dialogView = getLayoutInflater().inflate(R.layout.share_bundle_global_dialog, (ViewGroup) findViewById(R.id.dialog));
            ImageView imgFacebook = dialogView.findViewById(R.id.img_facebook);
            ImageView imgCopy = dialogView.findViewById(R.id.img_copy);
            TextView tvFacebook = dialogView.findViewById(R.id.textview_facebook);
            TextView tvCopy = dialogView.findViewById(R.id.textview_copy);

            final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(R.style.dialog_style);
            imgFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareForFacebook();
                }
            });

            imgCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCopyUrl();
                }
            });
            dialog.setView(dialogView);
            dialog.show();
        }
    }

    /**
     * CN build with a current company, or the EECN build, uses the EECN prefix; CN build without a
     * company uses the CN prefix; any other build uses the global prefix.
     */
    private String shareUrl() {
        if (Globals.isMTestMCN()) {
            String companyId =  Globals.account().getCurrentCompanyId();
            if (companyId != null && companyId.length() > 0) {
                return URL_SHARE_EECN;
            }
            return URL_SHARE_CN;
        } else if (Globals.isMTestMEECN()) {
            return URL_SHARE_EECN;
        }
        return URL_SHARE;
    }

    public void shareForWechat() {
        // The logo loads asynchronously, so the message is built in the listener; a failed load
        // calls onLoadingComplete with a null bitmap so the share still goes out without a
        // thumbnail.
        final MTOBundle bundle = getViewModel().getBundle();
        ImageLoader.getInstance().loadImage(bundle.logoUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onLoadingComplete(imageUri, view, null);
            }

            // The share is sent from here, without a thumbnail when the logo failed to load. If
            // the load is cancelled, nothing goes to WeChat and the user gets no message.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                WXWebpageObject webpage = new WXWebpageObject();
                // The link is the chosen prefix plus the bundle id, with no language parameter,
                // unlike the Facebook and copy links.
                webpage.webpageUrl = shareUrl() + bundle.Id();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = bundle.title();
                msg.description = bundle.desc();
                Bitmap thumb = loadedImage;
                // The thumbnail is squeezed toward 32 KB, re-encoded as JPEG at falling quality
                // while it is larger.
                if (thumb != null) {
                    msg.thumbData = bmpToByteArray(thumb, 32 * 1024);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is "webpage" followed by the current millisecond clock, which
                // keeps requests sent at different milliseconds apart.
                req.transaction = buildTransaction("webpage");// transaction字段用于唯一标识一个请求
                req.message = msg;
                // WXSceneSession sends to a chat; shareForMoments differs only in using
                // WXSceneTimeline.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                //调用api接口发送数据到微信
                api.sendReq(req);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Same flow as shareForWechat, including the no-thumbnail fallback when the logo fails, but it
     * posts to Moments.
     */
    public void shareForMoments() {
        final MTOBundle bundle = getViewModel().getBundle();
        ImageLoader.getInstance().loadImage(bundle.logoUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onLoadingComplete(imageUri, view, null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = shareUrl() + bundle.Id();
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = bundle.title();
                msg.description = bundle.desc();
                Bitmap thumb = loadedImage;
                if (thumb != null) {
                    msg.thumbData = bmpToByteArray(thumb, 32 * 1024);
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");// transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                //调用api接口发送数据到微信
                api.sendReq(req);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Sends a mini program card that opens the bundle page with the bundle id in its path, and
     * keeps webpageUrl as the plain link for clients that can't open mini programs.
     */
    public void shareForMiniApp() {
        MTOBundle bundle = getViewModel().getBundle();

        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = shareUrl() + bundle.Id();          // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";     // 小程序原始id
        miniProgramObj.path = "/pages/pages/Bundle/bundle_detail?bundleId=" + bundle.Id();
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = bundle.title();                    // 小程序消息title
        msg.description = bundle.desc();               // 小程序消息desc

        // The thumbnail is the thumb view drawn to a bitmap, encoded as full-quality PNG with no
        // size cap and then recycled, so that bitmap must not be used again.
        msg.thumbData = bmpToByteArray(mBundleThumbView.convertViewToBitmap(), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);               // 发送到微信
    }

    /**
     * Quietly does nothing when no Facebook share helper is set; otherwise it shares the link with
     * "&lang=" and the current language appended.
     */
    public void shareForFacebook() {
        final MTOBundle bundle = getViewModel().getBundle();
        if (Globals.facebookShareHelper == null) {
            return;
        }
        String url = shareUrl() + bundle.Id();
        url += "&lang=" + MTOError.getCurrentLanguage();
        Globals.facebookShareHelper.shareUrl(this, url);
    }

    /**
     * Puts the same language-tagged link as the Facebook share on the clipboard as plain text
     * labeled "url", then shows a success toast.
     */
    public void shareCopyUrl() {
        final MTOBundle bundle = getViewModel().getBundle();
        String url = shareUrl() + bundle.Id();
        url += "&lang=" + MTOError.getCurrentLanguage();
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText("url", url);
        cm.setPrimaryClip(cd);
        toastMessage(getString(R.string.success));
    }

    /**
     * A null type gives only the millisecond count; any other type is put in front of it, as in
     * "webpage" plus the millis.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // re-encode as JPEG with falling quality until the data fits maxSize bytes
    public static byte[] bmpToByteArray(final Bitmap bmp, final int maxSize) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        int options = 100;
        // Each pass checks the size of the last encoding and resets the stream before writing the
        // next one, so only the latest attempt is returned.
        while (output.toByteArray().length > maxSize && options != 10) {
            output.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, options, output);
            options -= 10;
        }
        return output.toByteArray();
    }

    /**
     * Encodes as full-quality PNG with no size limit; with needRecycle true the bitmap is recycled
     * after encoding, and an error while closing the stream is printed and the bytes are still
     * returned.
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

    // Popup menu item
    private PopMenu mPopMenu;
    /**
     * Positions of the menu items in the open popup, reset on every tap of the more button; -1
     * means the item isn't in the menu.
     */
    private int indexEdit;
    private int indexShare;
    private int indexAddFavorite;
    private int indexUndoFavorite;
}
