/*
 * Shows the details of one exam stored on the server and lets the user open or download it, review
 * it, share it, favorite it, export it or complain about it. The activity is the view for
 * ServerExamDetailViewModel. onCreate binds the views and attaches click handlers that call the
 * view model, and the view model fills the screen through the IServerExamDetailView callbacks
 * here, such as showExam, showBundle, showCount and showMoreMenu. Downloading spans several
 * callbacks: allowDownloadExamComplete checks the bundle purchase and the monthly quota,
 * downloadSuccess opens a folder chooser, and onActivityResult passes the chosen folder to
 * saveExam, which ends in saveSuccess. Sharing picks a dialog by app variant, builds links from
 * shareUrl plus the exam's server id, and uses mExamDesc from showExam as the message text.
 */
package com.quasavo.mtestm.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.bundle.BundleDetailActivity;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.ExamThumbView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IServerExamDetailView;
import com.quasavo.mtestm.viewmodel.AddComplainViewModel;
import com.quasavo.mtestm.viewmodel.ServerExamDetailViewModel;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ServerExamDetailActivity extends BaseActivity<IServerExamDetailView, ServerExamDetailViewModel>
    implements IServerExamDetailView {
  static final String TAG = "ServerExamDetailActivity";

  /**
   * Request code for the folder chooser that downloadSuccess starts; onActivityResult acts only on
   * results carrying this code.
   */
  static final int REQUEST_CHOOSE_FOLDER = 1001;

  /**
   * Description of the exam that showExam last displayed, used as the description of every WeChat
   * share message; it stays null until showExam runs with a non-null exam.
   */
  private String mExamDesc;
  /**
   * WeChat API handle, created in onCreate only for the two CN variants. Within this class it is
   * used only by the share options in the dialog that shareExam builds for those same variants, so
   * it has been created whenever those options run.
   */
  private IWXAPI api;
  /**
   * Declared here but never assigned or read by any method in this class.
   */
  private SimpleAdapter mAdapter;
  ArrayList<HashMap<String, Object>> mItems;
  /**
   * Each share prefix ends with the exam id query parameter, so callers append the server id
   * directly, and optionally a language parameter.
   */
  static final String URL_SHARE = "https://exam-share.example/share_exam?exam_id=";
  static final String URL_SHARE_CN = "https://exam-share-cn.example/share_exam?exam_id=";
  static final String URL_SHARE_EECN = "https://exam-share-cn.example/company_share_exam?exam_id=";
  /**
   * Picks the link prefix by app variant and company. In the CN variant, a company id such as "C1"
   * selects the company prefix, while a null or empty id selects URL_SHARE_CN. The EECN variant
   * always uses the company prefix, and every other variant uses URL_SHARE.
   */
  private String shareUrl() {
    if (Globals.isMTestMCN()) {
      String companyCode = Globals.account().getCurrentCompanyId();
      if (companyCode != null && companyCode.length() > 0) {
        return ServerExamDetailActivity.URL_SHARE_EECN;
      } else {
        return ServerExamDetailActivity.URL_SHARE_CN;
      }
    } else if (Globals.isMTestMEECN()) {
      return ServerExamDetailActivity.URL_SHARE_EECN;
    } else {
      return ServerExamDetailActivity.URL_SHARE;
    }
  }

  /**
   * These fields are bound by ButterKnife.bind in onCreate and then assigned again by findViewById
   * with the same ids.
   */
  @BindView(R.id.scrollview_exam_detail)
  ScrollView mScrollView;
  @BindView(R.id.exam_thumb_view)
  ExamThumbView mExamThumbView;
  @BindView(R.id.value_title)
  TextView mTVTitle;
  @BindView(R.id.value_category)
  TextView mTVCategory;
  @BindView(R.id.value_author)
  TextView mTVAuthor;

  @BindView(R.id.value_private)
  TextView mTVPrivate;

  @BindView(R.id.value_version)
  TextView mTVVersion;

  @BindView(R.id.value_latest_version)
  TextView mTVLatestVersion;

  @BindView(R.id.value_modified)
  TextView mTVModified;
  @BindView(R.id.layout_count)
  View mLayoutCount;
  @BindView(R.id.value_expired)
  TextView mTVExpired;

  /**
   * The label and the arrow text view of each collapsible section (info, description, updates)
   * both toggle that section through the view model.
   */
  @BindView(R.id.label_info)
  View  mTVLabelInfo;
  @BindView(R.id.layout_info)
  View mLayoutInfo;
  @BindView(R.id.value_info)
  TextView mTVInfo;
  @BindView(R.id.value_expand_info)
  TextView mTVExpandInfo;

  @BindView(R.id.layout_desc)
  View mLayoutDesc;
  @BindView(R.id.label_desc)
  View mTVLabelDesc;
  @BindView(R.id.value_desc)
  TextView mTVDesc;
  @BindView(R.id.value_expand_desc)
  TextView mTVExpandDesc;


  @BindView(R.id.layout_updates_header)
  View mLayoutUpdatesHeader;
  @BindView(R.id.label_updates)
  View mTVLabelUpdates;
  @BindView(R.id.value_updates)
  TextView mTVUpdates;
  @BindView(R.id.value_expand_updates)
  TextView mTVExpandUpdates;

  @BindView(R.id.layout_rating)
  View mLayoutRating;
  @BindView(R.id.label_rating)
  TextView mLabelRating;
  @BindView(R.id.value_rating)
  RatingBar mRBRating;

  @BindView(R.id.value_favorite_count)
  TextView mTVFavoriteCount;
  @BindView(R.id.value_download_count)
  TextView mTVDownloadCount;
  @BindView(R.id.button_download)
  Button mButtonDownload;

  /**
   * Bundle card; it is hidden in onCreate and shown only once showBundle is called.
   */
  @BindView(R.id.layout_bundle)
  View mLayoutBundle;
  @BindView(R.id.iv_bundle_logo)
  ImageView mIVBundleLogo;
  @BindView(R.id.tv_bundle_title)
  TextView mTVBundleTitle;
  @BindView(R.id.image_bundle_private)
  ImageView mIVBundlePrivate;
  @BindView(R.id.button_bundle_price)
  Button mBtnBundlePrice;
  @BindView(R.id.tv_bundle_created)
  TextView mTVBundleCreated;
  @BindView(R.id.tv_bundle_vip_free)
  TextView mTVBundleIsVIPFree;
  @BindView(R.id.tv_bundle_favorite_count)
  TextView mTVBundleFavoritedCount;
  @BindView(R.id.tv_bundle_download_count)
  TextView mTVBundleDownloadedCount;

  /**
   * Row that opens the question preview; showExam hides it once a local copy of the exam exists.
   */
  @BindView(R.id.layout_preview_questions)
  View mLayoutPreviewQuestions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // setContentView must come before ButterKnife.bind and every findViewById, otherwise there is
    // no layout to look views up in.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_server_exam_detail);
    ButterKnife.bind(this);
    // Only the CN and EECN variants get a WeChat handle; the global variant leaves api null and
    // its share dialog offers no WeChat options.
    if (Globals.isMTestMCN()) {
      api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
    } else if (Globals.isMTestMEECN()) {
      api = WXAPIFactory.createWXAPI(this, Constants.getWeChatAPI());
    }

    mScrollView = findViewById(R.id.scrollview_exam_detail);
    mExamThumbView = findViewById(R.id.exam_thumb_view);
    mTVTitle = findViewById(R.id.value_title);
    mTVCategory = findViewById(R.id.value_category);
    mTVAuthor = findViewById(R.id.value_author);

    mTVPrivate = findViewById(R.id.value_private);

    mTVVersion = findViewById(R.id.value_version);
    mTVLatestVersion = findViewById(R.id.value_latest_version);

    mTVModified = findViewById(R.id.value_modified);
    mLayoutCount = findViewById(R.id.layout_count);
    mTVExpired = findViewById(R.id.value_expired);

    mTVLabelInfo = findViewById(R.id.label_info);
    mLayoutInfo = findViewById(R.id.layout_info);
    mTVInfo = findViewById(R.id.value_info);
    mTVExpandInfo = findViewById(R.id.value_expand_info);

    mLayoutDesc = findViewById(R.id.layout_desc);
    mTVLabelDesc = findViewById(R.id.label_desc);
    mTVDesc = findViewById(R.id.value_desc);
    mTVExpandDesc = findViewById(R.id.value_expand_desc);

    mLayoutUpdatesHeader = findViewById(R.id.layout_updates_header);
    mTVLabelUpdates = findViewById(R.id.label_updates);
    mTVUpdates = findViewById(R.id.value_updates);
    mTVExpandUpdates = findViewById(R.id.value_expand_updates);

    mLayoutRating = findViewById(R.id.layout_rating);
    mLabelRating = findViewById(R.id.label_rating);
    mRBRating = findViewById(R.id.value_rating);

    mTVFavoriteCount = findViewById(R.id.value_favorite_count);
    mTVDownloadCount = findViewById(R.id.value_download_count);
    mButtonDownload = findViewById(R.id.button_download);

    mLayoutBundle = findViewById(R.id.layout_bundle);
    // The bundle card starts hidden so that exams without a bundle never show it; showBundle makes
    // it visible.
    mLayoutBundle.setVisibility(View.GONE);

    mIVBundleLogo = findViewById(R.id.iv_bundle_logo);
    mTVBundleTitle = findViewById(R.id.tv_bundle_title);
    mIVBundlePrivate = findViewById(R.id.image_bundle_private);
    mBtnBundlePrice = findViewById(R.id.button_bundle_price);

    mTVBundleCreated = findViewById(R.id.tv_bundle_created);
    mTVBundleIsVIPFree = findViewById(R.id.tv_bundle_vip_free);

    // 企业账号或非国内版时隐藏 付费绑定按钮和 VIP free 文字
    if (Globals.isMTestMCN()) {
      String companyCode = Globals.account().getCurrentCompanyId();
      // Only a non-empty company id hides these in the CN variant; a null company id leaves them
      // visible. Every other variant hides them regardless of account.
      if (companyCode != null && companyCode.length() > 0) {
        mBtnBundlePrice.setVisibility(View.GONE);
        mTVBundleIsVIPFree.setVisibility(View.GONE);
      }
    } else {
      mBtnBundlePrice.setVisibility(View.GONE);
      mTVBundleIsVIPFree.setVisibility(View.GONE);
    }

    mTVBundleFavoritedCount = findViewById(R.id.tv_bundle_favorite_count);
    mTVBundleDownloadedCount = findViewById(R.id.tv_bundle_download_count);
    mLayoutPreviewQuestions = findViewById(R.id.layout_preview_questions);
    // Preview and reviews are addressed by the server id, not the local exam id, so they work
    // before the exam is downloaded.
    mLayoutPreviewQuestions.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(ServerExamDetailActivity.this, PreviewServerQuestionsActivity.class);
        intent.putExtra("ARG_SERVER_ID", getViewModel().getServerId());
        startActivity(intent);
      }
    });

    // Tapping the author name opens that user's home page, keyed by the author id from the view
    // model.
    mTVAuthor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(ServerExamDetailActivity.this, UserHomeActivity.class);
        intent.putExtra("ARG_USER_ID", getViewModel().getAuthorId());
        startActivity(intent);
      }
    });

    createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview,
        R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.detail));

    setNavigationLeftBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ServerExamDetailActivity.this.finish();
      }
    });

    // Called after every view is looked up and the listeners are attached, so the screen is fully
    // wired before this activity is handed over as the view.
    setModelView(this);

    // The right-hand "more" button stays hidden until showMoreMenu reports at least one allowed
    // action.
    getNavigationRightBar().setVisibility(View.INVISIBLE);

    // The view model decides the new expanded state; the visible change happens in
    // expandInfo(boolean), and likewise in expandDesc and expandLastUpdates for the other
    // sections.
    mTVLabelInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().expandInfo();
      }
    });

    mTVExpandInfo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().expandInfo();
      }
    });

    mTVLabelDesc.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().expandDesc();
      }
    });

    mTVExpandDesc.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().expandDesc();
      }
    });


    mTVLabelUpdates.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().expandLastUpdates();
      }
    });

    mTVExpandUpdates.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().expandLastUpdates();
      }
    });

    mButtonDownload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored while the view model is reloading, so a tap cannot act on half-loaded
        // state.
        if (getViewModel().isReloading()) {
          return;
        }
        // If a local copy exists, the button acts as "open" and goes to the local exam detail
        // instead of downloading.
        if (getViewModel().localFound()) {
          gotoLocalExamDetail(getViewModel().getExamId());
        } else {
          // The CN variant requires a valid login first. It then requires a verified mobile number
          // unless the user has a company id or is the exam's author. For example, a personal
          // account downloading someone else's exam without a verified number is shown the verify
          // alert and nothing is downloaded. Other variants go straight to downloadExam.
          if (Globals.isMTestMCN()) {
            if (!Globals.account().isValid()) {
              alertNotLoginMessage();
              return;
            }
            if (Globals.account().getCurrentCompanyId().length() <= 0 && getViewModel().getAuthorId().compareTo(Globals.account().userId()) != 0 && !Globals.account().mobileVerified()) {
              alertMobileVerifyMessage();
              return;
            }
          }
          getViewModel().downloadExam();
        }
      }
    });

    mLayoutRating.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(ServerExamDetailActivity.this, ExamReviewActivity.class);
        intent.putExtra("ARG_SERVER_ID", getViewModel().getServerId());
        intent.putExtra("ARG_AUTHOR_ID", getViewModel().getAuthorId());
        startActivity(intent);
      }
    });

    // Tapping the bundle card first fetches the bundle through the view model; navigation happens
    // in getBundleSuccess once that fetch returns.
    mLayoutBundle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getViewModel().getBundle(getViewModel().getExamBundleId(), getViewModel().getExamBundleIsEditing());
      }
    });
  }

  @Override
  public void getBundleSuccess(MTOBundle mtoBundle) {
    Intent intent = new Intent();
    intent.setClass(this, BundleDetailActivity.class);
    intent.putExtra("ARG_BUNDLE_ID", getViewModel().getExamBundleId());
    intent.putExtra("ARG_BUNDLE_IS_EDITING", getViewModel().getExamBundleIsEditing());
    mtoBundle.setWeakReference(true);
    intent.putExtra("ARG_BUNDLE_HANDLE", mtoBundle.getInstanceHandle());
    startActivity(intent);
  }

  @Override
  public void allowDownloadExamComplete(boolean allow, long vipMaxFreeDownloadQuestionCount, long monthDownloadQuestionCount) {
    MTOBundle mtoBundle = getViewModel().getExamBundle();
    if (mtoBundle != null && ! mtoBundle.canDownload()) {
      alertMessage(getString(R.string.purchase_bundle_before_download), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent();
          intent.setClass(ServerExamDetailActivity.this, BundleDetailActivity.class);
          intent.putExtra("ARG_BUNDLE_ID", getViewModel().getExamBundleId());
          intent.putExtra("ARG_BUNDLE_IS_EDITING", getViewModel().getExamBundleIsEditing());
          startActivity(intent);
        }
      });
      return;
    }
    // When the quota refuses the download, the dialog offers the VIP purchase screen and passes a
    // reason string as ARG_REASON.
    if (!allow) {
      alertMessage("", getString(R.string.download_exceed_questions_messsage), getString(R.string.purchase_vipuser), getString(R.string.cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent();
          intent.setClass(ServerExamDetailActivity.this, PayVIPUserActivity.class);
          intent.putExtra("ARG_REASON", "本月下载题目额度");
          startActivity(intent);
        }
      });
    } else {
      // A confirmation showing both counts appears only when the month count differs from the VIP
      // maximum and is below 1000. For example, a maximum of 500 and a month count of 120 show the
      // dialog. Counts that are equal, or a month count of 1000 or more, download at once.
      if (monthDownloadQuestionCount != vipMaxFreeDownloadQuestionCount && monthDownloadQuestionCount < 1000) {
        alertMessage("", String.format(Locale.US, getString(R.string.download_remain_questions_message), vipMaxFreeDownloadQuestionCount, monthDownloadQuestionCount), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            doDownloadExam();
          }
        });
      } else {
        doDownloadExam();
      }
    }
  }

  /**
   * Single entry point for the final download, used both by the confirmation dialog and by the
   * direct path.
   */
  private void doDownloadExam() {
    getViewModel().doDownloadExam();
  }

  @Override
  public Class<ServerExamDetailViewModel> getViewModelClass() {
    return ServerExamDetailViewModel.class;
  }

  /**
   * Menu state rebuilt on each tap of the more button; an index of -1 means that action is absent
   * from the current menu.
   */
  private PopMenu mPopMenu;
  private int indexShare;
  private int indexAddFavorite;
  private int indexUndoFavorite;
  private int indexBuildExcel;
  private int indexBuildPdf;
  private int indexComplain;

  @Override
  public void showMoreMenu(boolean unused, boolean canShare, boolean canAddFavorite, boolean canUndoFavorite, boolean canBuildPdf, boolean canComplain) {
    if (!canShare && !canAddFavorite && ! canUndoFavorite && !canBuildPdf && !canComplain) {
      getNavigationRightBar().setVisibility(View.INVISIBLE);
      return;
    }
    getNavigationRightBar().setVisibility(View.VISIBLE);

    final View mMoreBarArea = getNavigationRightBar();
    setNavigationRightBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mPopMenu = new PopMenu(ServerExamDetailActivity.this);

        List<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();
        // Positions are handed out in the order items are added. For example, with only
        // canAddFavorite and canBuildPdf true, add favorite is 0, Excel is 1, PDF is 2, and the
        // rest stay -1. Because a clicked position is never -1, absent actions can never match.
        int nItemIndex = 0;
        indexShare = -1;
        indexAddFavorite = -1;
        indexUndoFavorite = -1;
        indexBuildExcel = -1;
        indexBuildPdf = -1;
        indexComplain = -1;
        if (canShare) {
          menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_share, getString(R.string.share_exam)));
          indexShare = nItemIndex++;
        }
        if (canAddFavorite) {
          menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_addfav, getString(R.string.add_favorite)));
          indexAddFavorite = nItemIndex++;
        }
        if (canUndoFavorite) {
          menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_undofav, getString(R.string.undo_favorite)));
          indexUndoFavorite = nItemIndex++;
        }
        // One flag controls both export entries, so Excel and PDF always appear together.
        if (canBuildPdf) {
          menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_buildexcel, getString(R.string.export_excel)));
          indexBuildExcel = nItemIndex++;
          menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_buildpdf, getString(R.string.export_pdf)));
          indexBuildPdf = nItemIndex++;
        }
        if (canComplain) {
          menuItems.add(new PopMenuItem(R.mipmap.icn_detailmore_complain, getString(R.string.complain)));
          indexComplain = nItemIndex++;
        }
        // The menu is 180dp wide and 44dp tall per item plus 20dp; three items give a 152dp
        // height.
        final int width = Globals.dpToPx(180.0);
        final int height = Globals.dpToPx(menuItems.size()*44 + 20);

        mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true)
            .setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(menuItems)
            .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
              @Override
              public void onMenuItemClick(int position) {
                // Complaints are handled before the login check, so they work without an account.
                // Every other action sends a logged-out user to LoginActivity instead.
                if (position == indexComplain) {
                  Intent intent = new Intent();
                  intent.setClass(ServerExamDetailActivity.this, AddComplainActivity.class);
                  intent.putExtra("ARG_COMPLAIN_TYPE", AddComplainViewModel.COMPLAIN_TYPE_EXAM);
                  intent.putExtra("ARG_COMPLAIN_EXAM_HANDLE",  getViewModel().getExam().getInstanceHandle());
                  startActivity(intent);
                  return;
                }

                if (!Globals.account().isValid()) {
                  Intent intent = new Intent();
                  intent.setClass(ServerExamDetailActivity.this, LoginActivity.class);
                  startActivity(intent);
                  return;
                }
                if (position == indexShare) {
                  shareExam();
                }
                else if (position == indexAddFavorite) {
                  getViewModel().addFavorite();
                } else if (position == indexUndoFavorite) {
                  getViewModel().addFavorite();
                } else if (position == indexBuildExcel) {
                  getViewModel().exportExam();
                } else if (position == indexBuildPdf) {
                  Intent intent = new Intent();
                  intent.setClass(ServerExamDetailActivity.this, BulidPDFActivity.class);
                  intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                  startActivity(intent);
                }
              }
            }).showAsDropDown(mMoreBarArea, -1 * width + Globals.dpToPx(45.0), 0);
      }
    });
  }

  /**
   * The CN variants get a dialog with in-app send, WeChat chat, Moments and mini-program options.
   * All other variants get in-app send, Facebook and copy-link options. Both dialogs send the exam
   * to SendExamActivity as a ServerExam extra for in-app sending.
   */
  public void shareExam() {
    if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
      LayoutInflater inflater = getLayoutInflater();  // 加载布局资源
      View dialogView = inflater.inflate(R.layout.share_dialog, (ViewGroup) findViewById(R.id.dialog));

      ImageView imgMtb = (ImageView) dialogView.findViewById(R.id.img_mtb);
      ImageView imgWeixin = (ImageView) dialogView.findViewById(R.id.img_weixin);
      ImageView imgPengyouquan = (ImageView) dialogView.findViewById(R.id.img_pengyouquan);
      ImageView imgMiniapp = (ImageView) dialogView.findViewById(R.id.img_miniapp);
      TextView textMtb = (TextView)dialogView. findViewById(R.id.textview_mtb);
      TextView textWeixin = (TextView)dialogView.findViewById(R.id.textview_weixin);
      TextView textPengyouquan = (TextView) dialogView.findViewById(R.id.textview_pengyouquan);
      TextView textMiniapp = (TextView) dialogView.findViewById(R.id.textview_miniapp);
      // The dialog is themed through the DialogTheme attribute. Gravity and animation are set on
      // its window before the content view is attached and the dialog is shown.
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
          getAttrResourceId(R.attr.DialogTheme)));
      final AlertDialog dialog = builder.create();
      Window window = dialog.getWindow();
      window.setGravity(Gravity.CENTER);
      window.setWindowAnimations(R.style.dialog_style);
      imgMtb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          intent.setClass(ServerExamDetailActivity.this, SendExamActivity.class);
          intent.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam());
          startActivity(intent);
        }
      });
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
      imgMiniapp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shareForMiniApp();
        }
      });
      dialog.setView(dialogView);
      dialog.show();
      return;
    } else {
      LayoutInflater inflater = getLayoutInflater();  // 加载布局资源
      View dialogView = inflater.inflate(R.layout.share_global_dialog, (ViewGroup) findViewById(R.id.dialog));

      ImageView imgMtb = (ImageView) dialogView.findViewById(R.id.img_mtb);
      ImageView imgFacebook = (ImageView) dialogView.findViewById(R.id.img_facebook);
      ImageView imgCopy = (ImageView) dialogView.findViewById(R.id.img_copy);
      TextView textMtb = (TextView)dialogView. findViewById(R.id.textview_mtb);
      TextView textFacebook = (TextView)dialogView.findViewById(R.id.textview_facebook);
      TextView textCopy = (TextView) dialogView.findViewById(R.id.textview_copy);
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
          getAttrResourceId(R.attr.DialogTheme)));
      final AlertDialog dialog = builder.create();
      Window window = dialog.getWindow();
      window.setGravity(Gravity.CENTER);
      window.setWindowAnimations(R.style.dialog_style);
      imgMtb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          intent.setClass(ServerExamDetailActivity.this, SendExamActivity.class);
          intent.putExtra("ARG_SERVER_EXAM", getViewModel().serverExam());
          startActivity(intent);
        }
      });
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
      return;
    }
  }

  /**
   * Sends a web-page card to a WeChat chat. The link is the variant prefix plus the server id,
   * with the exam title as the title and mExamDesc as the text. The thumbnail is the bundled share
   * icon, encoded as PNG and then recycled.
   */
  public void shareForWechat() {
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = shareUrl() + getViewModel().serverExam().serverId;
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = getViewModel().serverExam().title;
    msg.description = mExamDesc;
    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
    msg.thumbData = bmpToByteArray(bmp, true);
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage");
    req.message = msg;
    req.scene = SendMessageToWX.Req.WXSceneSession;
    api.sendReq(req);
  }

  /**
   * Same message as shareForWechat, but posted to the Moments timeline scene instead of a chat.
   */
  public void shareForMoments() {
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = shareUrl() + getViewModel().serverExam().serverId;
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = getViewModel().serverExam().title;
    msg.description = mExamDesc;
    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.wx_share_icon);
    msg.thumbData = bmpToByteArray(bmp, true);

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage");
    req.message = msg;
    req.scene = SendMessageToWX.Req.WXSceneTimeline;
    api.sendReq(req);
  }

  /**
   * Shares a mini-program card to a chat. The path carries the server id as examId, and webpageUrl
   * holds the ordinary share link. The thumbnail is rendered from mExamThumbView, which showExam
   * filled with this exam's data.
   */
  public void shareForMiniApp() {

    WXMiniProgramObject mpObj = new WXMiniProgramObject();
    mpObj.webpageUrl = shareUrl() + getViewModel().getServerId();
    mpObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
    mpObj.userName = "YOUR_MINIPROGRAM_ID";
    mpObj.path = "/pages/pages/index?examId=" + getViewModel().getServerId();
    WXMediaMessage msg = new WXMediaMessage(mpObj);
    msg.title = getViewModel().serverExam().title;
    msg.description = mExamDesc;
    msg.thumbData = bmpToByteArray(mExamThumbView.convertViewToBitmap(), true);

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage");
    req.message = msg;
    req.scene = SendMessageToWX.Req.WXSceneSession;
    api.sendReq(req);
  }

  /**
   * Does nothing when no Facebook share helper is set. The link adds a lang parameter after the
   * id, taken from MTOError.getCurrentLanguage().
   */
  public void shareForFacebook(){
    if (Globals.facebookShareHelper == null) {
      return;
    }
    String urlToShare = shareUrl() + getViewModel().getServerId() +  "&lang=" + MTOError.getCurrentLanguage();
    Globals.facebookShareHelper.shareUrl(this, urlToShare);
  }

  /**
   * Puts the same language-tagged link used by the Facebook share on the clipboard under the label
   * "url", then shows a success toast.
   */
  public void shareCopyUrl() {
    String urlToShare =  shareUrl() + getViewModel().getServerId() +  "&lang=" + MTOError.getCurrentLanguage();
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText("url", urlToShare);
    clipboard.setPrimaryClip(clip);
    toastMessage(getString(R.string.success));
  }

  /**
   * Builds a transaction id from the type followed by the current milliseconds, for example
   * "webpage" plus the millisecond digits; a null type gives the digits alone.
   */
  private String buildTransaction(final String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }

  /**
   * Encodes the bitmap as PNG, for which the quality value of 100 has no effect because PNG is
   * lossless. When needRecycle is true the bitmap is recycled after encoding, so the caller must
   * not use it afterwards. A failure to close the stream is only printed, and the bytes are still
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

  @Override
  public void showExam(ServerExam serverExam, String userName) {
    if (serverExam == null) {
      return;
    }
    mTVCategory.setText(serverExam.categoryTitle);
    mTVTitle.setText(serverExam.title);
    mTVAuthor.setText(userName);

    mTVVersion.setText(serverExam.version);
    // Default-locale, date-only format, reused below for the thumbnail's modified text.
    DateFormat dateFormat = DateFormat.getDateInstance();
    mTVModified.setText(dateFormat.format(serverExam.modified));

    StringBuilder examInfo = new StringBuilder();

    if (serverExam.isLevelExam) {
      //# of levels：xxx
      examInfo.append(String.format(Locale.US, getString(R.string.info_number_of_levels), serverExam.levelsCount));
      examInfo.append("\n");
      examInfo.append(String.format(Locale.US, getString(R.string.info_number_of_questions), serverExam.questionsCount));
      examInfo.append("\n");
      examInfo.append(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(serverExam.storage)));
    } else {
      //# of questions：xxx
      examInfo.append(String.format(Locale.US, getString(R.string.info_number_of_questions), serverExam.questionsCount));
      //# of maximum_scores：xxx
      examInfo.append("\n");
      examInfo.append(String.format(Locale.US, getString(R.string.info_maximum_scores), serverExam.realMaximumScore));
      //# of durations：xxx
      examInfo.append("\n");
      examInfo.append(String.format(Locale.US, getString(R.string.info_durations), MTODataConverter.localizedDuration(serverExam.duration)));
      examInfo.append("\n");
      examInfo.append(String.format(Locale.US, getString(R.string.info_storage), MTODataConverter.localizedStorageFrom(serverExam.storage)));
    }
    if (!TextUtils.isEmpty(serverExam.ipRegion)) {
      examInfo.append("\n");
      examInfo.append(String.format(Locale.US, getString(R.string.published_from_region_s), serverExam.ipRegion));
    }

    mTVInfo.setText(examInfo.toString());
    mTVDesc.setText(serverExam.desc);
    // Cached so the share methods can send the description without going back to the view model.
    mExamDesc = serverExam.desc;
    mTVUpdates.setText(serverExam.lastUpdates);

    // The thumbnail fields are set directly and invalidate() makes the view redraw with them.
    // shareForMiniApp later renders this same view into a bitmap.
    mExamThumbView.authorName = serverExam.authorName;
    mExamThumbView.title = serverExam.title;
    mExamThumbView.version = serverExam.version;
    mExamThumbView.modified = dateFormat.format(serverExam.modified);
    mExamThumbView.questionsCount = serverExam.questionsCount;
    mExamThumbView.desc = serverExam.desc;
    mExamThumbView.invalidate();

    // The status or privacy label is shown only for server exams; local ones get an empty label.
    if (!serverExam.isLocal) {
      mTVPrivate.setText(MTODataConverter.localizedExamStatus(serverExam.status, serverExam.isPrivate));
    } else {
      mTVPrivate.setText("");
    }

    // Once a local copy exists, the button reads "open" and the preview row is hidden. The else
    // branch only sets the label and never makes the row visible again.
    if (getViewModel().localFound()) {
      mButtonDownload.setText(getString(R.string.open));
      mLayoutPreviewQuestions.setVisibility(View.GONE);
    } else {
      mButtonDownload.setText(getString(R.string.download));
    }

    // A status of 0 shows no expiry text. An expired exam shows the expired text in red; otherwise
    // the remaining time until expiry is shown.
    if (serverExam.status == 0) {
      mTVExpired.setText("");
    } else if (serverExam.isExpired) {
      mTVExpired.setText(getString(R.string.expired));
      mTVExpired.setTextColor(Globals.getColor(R.color.red));
    } else {
      mTVExpired.setText(MTODataConverter.localizedTimeIntervalTo(serverExam.expired));
    }
  }

  @Override
  public void showBundle(MTOBundle mtoBundle) {
    mLayoutBundle.setVisibility(View.VISIBLE);
    if (mtoBundle == null) {
      return;
    }
    if (!TextUtils.isEmpty(mtoBundle.logoUrl())) {
      ImageLoader imageLoader = ImageLoader.getInstance();
      imageLoader.displayImage(mtoBundle.logoUrl(), mIVBundleLogo);
    }
    mTVBundleTitle.setText(mtoBundle.title());
    if (mtoBundle.isPrivate()) {
      mIVBundlePrivate.setVisibility(View.VISIBLE);
    } else {
      mIVBundlePrivate.setVisibility(View.GONE);
    }
    mBtnBundlePrice.setText(mtoBundle.priceTitle());
    if (mtoBundle.purchased()) {
      mBtnBundlePrice.setText(getString(R.string.purchased));
    }

    DateFormat dateFormat = DateFormat.getDateInstance();
    mTVBundleCreated.setText(dateFormat.format(mtoBundle.created()));
    if (mtoBundle.priceTierId() > 0 && mtoBundle.isVipFree()) {
      mTVBundleIsVIPFree.setVisibility(View.VISIBLE);
    } else {
      mTVBundleIsVIPFree.setVisibility(View.GONE);
    }
    mTVBundleDownloadedCount.setText(MTODataConverter.localizedCount(mtoBundle.downloaded()));
    mTVBundleFavoritedCount.setText(MTODataConverter.localizedCount(mtoBundle.favorited()));
  }

  @Override
  public void expandInfo(boolean expand) {
    if (expand) {
      mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
      mLayoutInfo.setVisibility(View.VISIBLE);
    } else {
      mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
      mLayoutInfo.setVisibility(View.GONE);
    }

  }

  @Override
  public void expandDesc(boolean expand) {
    if (expand) {
      mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
      mLayoutDesc.setVisibility(View.VISIBLE);
    } else {
      mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
      mLayoutDesc.setVisibility(View.GONE);
    }
  }

  @Override
  public void showLastUpdates(boolean show) {
    int visibility = show ? View.VISIBLE : View.GONE;
    mLayoutUpdatesHeader.setVisibility(visibility);
  }

  @Override
  public void expandLastUpdates(boolean expand) {
    if (expand) {
      mTVExpandUpdates.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
      mTVUpdates.setVisibility(View.VISIBLE);
    } else {
      mTVExpandUpdates.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
      mTVUpdates.setVisibility(View.GONE);
    }
  }

  @Override
  public void showCount(int wantedCount, int usedCount) {
    mLayoutCount.setVisibility(View.VISIBLE);
    mTVDownloadCount.setText(MTODataConverter.localizedCount(usedCount));
    mTVFavoriteCount.setText(MTODataConverter.localizedCount(wantedCount));
  }

  @Override
  public void showAverageRating(float averageRating, int ratingCount) {
    mRBRating.setRating(averageRating);
    String labelRating = String.format(Locale.US,"%.2f / %d", averageRating, ratingCount);
    if (ratingCount == 0) {
      labelRating = getString(R.string.no_reviews);
    }
    mLabelRating.setText(labelRating);
  }

  @Override
  public void showLatestVersion(ServerExam serverExam) {
    if (TextUtils.isEmpty(getViewModel().latestServerId())) {
      mTVLatestVersion.setText("");
    } else if (serverExam.serverId.compareTo(getViewModel().latestServerId())==0) {
      mTVLatestVersion.setText("");
    } else {
      mTVLatestVersion.setText(getString(R.string.latest_version_arrow));
      mTVLatestVersion.setEnabled(true);
      mTVLatestVersion.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          intent.setClass(ServerExamDetailActivity.this, ServerExamDetailActivity.class);
          intent.putExtra("ARG_SERVER_ID", getViewModel().latestServerId());
          startActivity(intent);
        }
      });
    }
  }

  @Override
  public void downloadSuccess() {
    if (getViewModel().getHomework() != null) {
      saveSuccess();
      return;
    }
    Intent intent = new Intent();
    intent.setClass(this, ChooseFolderActivity.class);
    intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", true);
    intent.putExtra("ARG_WOULD_SAVE", true);
    startActivityForResult(intent, REQUEST_CHOOSE_FOLDER);
    toastMessage(String.format(getString(R.string.downloaded_choose_location_to_save_exam), getViewModel().getExamTitle()));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (REQUEST_CHOOSE_FOLDER == requestCode) {
      if (resultCode == RESULT_OK) {
        Bundle bundle = data.getExtras();
        Folder folder = (Folder) bundle.getSerializable("ARG_FOLDER");
        getViewModel().saveExam(folder.id());
      }
    }
  }

  @Override
  public void saveSuccess() {
    mButtonDownload.setText(getString(R.string.open));
    toastLongMessage(getString(R.string.success));
  }

  @Override
  public void exportExamSuccess(String fileName) {
    File file = new File(fileName);
    Intent intent = new Intent(Intent.ACTION_SEND);
    Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
    intent.putExtra(Intent.EXTRA_STREAM, apkUri);
    if(fileName.endsWith(".xls")) {
      intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"));
    } else {
      intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"));
    }
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
      startActivity(intent);
    }
  }

  /**
   * Logs each outcome of a share UI callback at debug level, under the literal tag "TAG" rather
   * than this class's TAG constant.
   */
  private class ShareListener implements IUiListener {

    @Override
    public void onComplete(Object o) {
      LogUtil.d("TAG", "onComplete");
    }

    @Override
    public void onError(UiError uiError) {
      LogUtil.d("TAG", "onError");
    }

    @Override
    public void onCancel() {
      LogUtil.d("TAG", "onCancel");
    }

    @Override
    public void onWarning(int i) {
      LogUtil.d("TAG", "onWarning");
    }

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

  }

}
