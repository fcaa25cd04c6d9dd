/*
 * Shows the members of a group with their scores on one homework question, and lets the user
 * search them, load more rows, export the list to Excel and open one member's answer sheet.
 * onCreate wires the list and its adapter, attaches this activity as the view model's view, and
 * builds the action bar. The view model reports back through the view-interface overrides:
 * showView and loadMoreCompleted replace the rows, loadThumbnailCompleted fills in avatars,
 * generateExcelSuccess shares the file and seeMemberReport opens an answer sheet. The
 * isLoadingMore flag is shared between paging and thumbnail updates so that list redraws are
 * skipped while a page is loading.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOGMHWAnswerQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupMemberHomeworkASInterface;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IHWQuestionMemberScoreView;
import com.quasavo.mtestm.viewmodel.HWQuestionMemberScoreVM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements its own view interface, so the view model's callbacks for this screen are handled
 * directly by this activity.
 */
public class HWQuestionMemberScoreActivity extends BaseActivity<IHWQuestionMemberScoreView, HWQuestionMemberScoreVM> implements IHWQuestionMemberScoreView {

  ListView mListView;
  MemberScoreAdapter mScoreAdapter;
  private PopMenu mPopMenu;
  /**
   * Set to true in onLoadMore. It goes back to false 200 ms after a page arrives, at once when a
   * page fails, or when a new search starts. While it is true, loadThumbnailCompleted does not
   * redraw the list.
   */
  private boolean isLoadingMore;

  ImageView mSearchImageView;

  ClearEditText mSearchView;


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_member_score);
    ButterKnife.bind(this);

    mListView = findViewById(R.id.list_view_main);
    mScoreAdapter = new MemberScoreAdapter(this, new MyCallBack() {
    });
    mListView.setAdapter(mScoreAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupMember item = mScoreAdapter.getItem(position);
        // Only members who handed in can be opened. A tap on any other row does nothing.
        if (item.isHandedIn) {
          getViewModel().seeMemberAnswer(item);
        }
      }
    });

    //上拉加载更多
    loadMoreInit(mListView);
    setModelView(this);
    isLoadingMore = false;
    createActionBar();
  }

  /**
   * Builds one of two bars, chosen by the view model's search mode. It is called again on every
   * mode switch, so it rebuilds the bar and sets up its listeners each time.
   */
  public void createActionBar() {
    ActionBar bar = actionBar();
    bar.setElevation(0);

    if (getViewModel().searchMode()) {
      // The custom view may be missing, or may still be the scores bar from normal mode. A missing
      // cancel button shows the second case, and both cases load the search layout.
      if (bar.getCustomView() == null) {
        createCustomNavigationBar(R.layout.actionbar_searches);
      }

      TextView cancel = (TextView) bar.getCustomView().findViewById(R.id.navigation_cancel);
      if (cancel == null) {
        createCustomNavigationBar(R.layout.actionbar_searches);
      }
      ((TextView) bar.getCustomView().findViewById(R.id.navigation_cancel)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Focus is cleared and the keyboard hidden before the bar is rebuilt, so the keyboard
          // does not stay open over the normal bar.
          if (mSearchView != null) {
            mSearchView.clearFocus();
          }
          hideKeyboard();
          getViewModel().setSearchMode(false);
          createActionBar();
        }
      });

      mSearchView = (ClearEditText) bar.getCustomView().findViewById(R.id.custom_search_view);
      mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Hardware Enter arrives as IME_ACTION_UNSPECIFIED, so both actions start the search,
          // Enter on key down only, so it searches once.
          if (actionId == EditorInfo.IME_ACTION_SEARCH ||
              (actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
              (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
            getViewModel().setSearchText(mSearchView.getText().toString());
            // A new search clears the paging flag, so thumbnail results for the new rows redraw
            // the list even if a load-more was still pending.
            isLoadingMore = false;
            getViewModel().onRefresh();
            hideKeyboard();

            return true;
          }
          return false;
        }
      });

      String currentSearch = getViewModel().searchText();
      // When a search is already set, its text is restored without opening the keyboard. An empty
      // search takes focus and opens the keyboard instead.
      if (!TextUtils.isEmpty(currentSearch)) {
        mSearchView.setText(currentSearch);
        hideKeyboard();
        mSearchView.clearFocus();

        // Move cursor to end pos.
        CharSequence text = mSearchView.getText();
        if (text instanceof Spannable) {
          Spannable spanText = (Spannable) text;
          Selection.setSelection(spanText, text.length());
        }
      } else {
        mSearchView.setFocusable(true);
        mSearchView.setFocusableInTouchMode(true);
        mSearchView.requestFocus();

        showKeyboard(mSearchView);
      }

    } else {
      // The question number is shown counting from one, so a getQuestionNo() of 0 appears as
      // question 1.
      String title = String.format(Locale.US, getString(R.string.question_no_n), getViewModel().getQuestionNo() + 1);
      createNavigationBar(R.layout.actionbar_homeworkscores, R.id.navigation_titleview,
                          R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, title);
      // The right bar area is the anchor for the drop-down menu below.
      final View mMoreBarArea = getNavigationRightBar();
      mSearchImageView = (ImageView) bar.getCustomView().findViewById(R.id.navigation_search_imageview);
      mSearchImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          getViewModel().setSearchMode(true);
          createActionBar();
        }
      });
      setNavigationLeftBarButton(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
      setNavigationRightBarButton(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mPopMenu = new PopMenu(HWQuestionMemberScoreActivity.this);
          List<PopMenuItem> popMenuItems = new ArrayList<>();
          popMenuItems.add(new PopMenuItem(R.mipmap.icn_export_excel, HWQuestionMemberScoreActivity.this.getString(R.string.generate_excel)));
          // Height is 20 dp of padding plus 44 dp per item, so the single item gives 64 dp. With a
          // width of 180 dp, the x offset of 45 − 180 = −135 dp makes the menu extend to the left
          // of the anchor.
          int width = Globals.dpToPx(180);
          int height = Globals.dpToPx(20 + popMenuItems.size() * 44);
          mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true)
              .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
              .addMenuList(popMenuItems).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
              // Position 0 is the only entry, the Excel export.
              if (position == 0) {
                getViewModel().generateExcel();
              }
            }
          }).showAsDropDown(mMoreBarArea, Globals.dpToPx(45) - width, 0);
        }
      });

      bar.show();
    }
  }

  @Override
  public void generateExcelSuccess(String filePath) {
    Intent openIntent = new Intent(Intent.ACTION_SEND);
    File file = new File(filePath);
    if (file.exists()) {
      Uri uri = FileProvider.getUriForFile(
          getApplicationContext(),
          getApplicationContext().getPackageName() + ".provider",
          file);
      openIntent.putExtra(Intent.EXTRA_STREAM, uri);
      openIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"));
      // Lets the receiving app read the content URI it is given.
      openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (openIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
        startActivity(openIntent);
      }
    }
  }

  @Override
  public Class<HWQuestionMemberScoreVM> getViewModelClass() {
    return HWQuestionMemberScoreVM.class;
  }

  @Override
  public void loadThumbnailCompleted(int index, String url) {
    mScoreAdapter.getItem(index).userThumbnail = url;
    if (!isLoadingMore) {
      mScoreAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void showView(ArrayList<GroupMember> models) {
    mScoreAdapter.setItems(models);
  }

  @Override
  public void loadMoreCompleted(ArrayList<GroupMember> model) {
    // A null list means the page failed. The footer shows the failure and paging is allowed again.
    if (model == null) {
      loadMoreShowFail();
      isLoadingMore = false;
      return;
    }

    // setItems replaces the rows rather than appending them, so this list is everything the screen
    // will show.
    mScoreAdapter.setItems(model);

    if (getViewModel().noMoreData()) {
      loadMoreShowSuccess(false);
    } else {
      loadMoreShowSuccess(true);
    }
    mScoreAdapter.notifyDataSetChanged();
    // The flag is cleared with a delay, so thumbnail callbacks that arrive just after the page
    // still skip their own redraw.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        isLoadingMore = false;
      }
    }, 200L);
  }

  @Override
  public void onLoadMore() {
    super.onLoadMore();
    // The flag is set before the request, so callbacks that come during the load already see it.
    isLoadingMore = true;
    getViewModel().loadMore();
  }

  @Override
  public void seeMemberReport(String userId, String examId) {
    MTOGroupHomework homework = getViewModel().getHomework();
    if (homework == null) {
      return;
    }

    MTOExam exam = Globals.examManager().localGetExam(examId);
    if (exam == null) {
      return;
    }

    MTOExamAnswer result = Globals.examManager().localGetMTGroupMemberAnswer(homework.Id(), userId);
    if (result == null) {
      return;
    }
    result.setTitle(exam.title());
    result.setFullScore(exam.maximumScore());

    MTOGroupMemberHomeworkASInterface asInterface = new MTOGroupMemberHomeworkASInterface(Globals.examManager(),
                                                                                          result,
                                                                                          homework,
                                                                                          userId);
    MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(asInterface);
    asManager.option().setAllowAnswerMM(true);
    // Each step runs only if the one before returned 0. Any other code shows the manager's error
    // and stops before the sheet is opened.
    int errorCode = asManager.loadStruct();
    if (errorCode == 0) {
      errorCode = asManager.initPages();
    }
    if (errorCode == 0) {
      final MTOInteger itemIndex = new MTOInteger();
      // The item key is the zero-based question number written in decimal, so question index 3
      // looks up "3" in section 0. If the key is not found, the sheet opens on the page initPages
      // chose.
      String key = String.format(Locale.US, "%d", getViewModel().getQuestionNo());
      if (asManager.getItemIndexByKey(0, key, itemIndex)) {
        asManager.gotoPageAtItemIndex(itemIndex.value);
      }
    }

    if (errorCode != 0) {
      alertMessage(asManager.getError());
      return;
    }

    asManager.setWeakReference(true);
    Intent intent = new Intent();
    intent.setClass(HWQuestionMemberScoreActivity.this,
                    MTOGMHWAnswerQuestionActivity.class);
    intent.putExtra("ARG_ASMANAGER", asManager);
    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
    startActivity(intent);
  }

  /**
   * Declares no methods; the adapter only holds an instance of it.
   */
  public interface MyCallBack {

  }

  /**
   * Each row shows a rank taken from its position, the member's name, a score or an unanswered
   * label, and an avatar loaded asynchronously.
   */
  public class MemberScoreAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    MyCallBack myCallBack;

    ArrayList<GroupMember> mItems;

    public MemberScoreAdapter(Context context, MyCallBack callback) {
      mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
      mContext = context;
      myCallBack = callback;
    }

    /**
     * Keeps the list it is given rather than a copy. A null list makes getCount return 0.
     */
    public void setItems(ArrayList<GroupMember> mItems) {
      this.mItems = mItems;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      if (mItems == null) {
        return 0;
      }
      return mItems.size();
    }

    @Override
    public GroupMember getItem(int position) {
      return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View layoutView = null;
      ViewHolder holder;
      // A new row is inflated only when there is no view to recycle. Its child views are cached in
      // a ViewHolder kept in the row's tag.
      if (convertView == null) {
        holder = new ViewHolder();
        layoutView = mInflater.inflate(R.layout.listitem_member_exam_answer, parent, false);
        holder.loadingView = layoutView.findViewById(R.id.loading_thumbnail);
        holder.thumbnailView =
            (CircleImageView) layoutView.findViewById(R.id.thumbnail);
        holder.mRanking = (TextView) layoutView.findViewById(R.id.tv_ranking);
        holder.mName = (TextView) layoutView.findViewById(R.id.value_name);
        holder.mScore = (TextView) layoutView.findViewById(R.id.tv_score);
        layoutView.setTag(holder);
      } else {
        layoutView = convertView;
        holder = (ViewHolder) layoutView.getTag();
      }
      // The rank comes from list order, so the third row shows 3 whatever the member's score.
      holder.mRanking.setText(position + 1 + "");
      holder.mName.setText(mItems.get(position).name);
      if (mItems.get(position).isUnanswered) {
        holder.mScore.setText(getString(R.string.question_unanswered));
      } else {
        holder.mScore.setText(String.format(Locale.US, getString(R.string.n_points), mItems.get(position).score));
      }

      // Members without a thumbnail pass an empty URL. The listener below falls back to the
      // default avatar when a load fails, is cancelled or returns no bitmap.
      String url = "";
      if (mItems.get(position).hasThumbnail) {
        url = Globals.contactManager().getThumbnailURL(mItems.get(position).id);
      }
      // The views are captured in finals because the row may be recycled before the load finishes.
      final CircleImageView thumbnailIV = holder.thumbnailView;
      final View loadingView = holder.loadingView;
      ImageLoader.getInstance().displayImage(url, thumbnailIV, new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
          loadingView.setVisibility(View.VISIBLE);
          thumbnailIV.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
          thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
          thumbnailIV.setVisibility(View.VISIBLE);
          loadingView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
          // Only a null bitmap needs the default avatar here. Otherwise the loader has already put
          // the image in the view.
          if (bitmap == null) {
            thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
          }
          thumbnailIV.setVisibility(View.VISIBLE);
          loadingView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
          thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
          thumbnailIV.setVisibility(View.VISIBLE);
          loadingView.setVisibility(View.INVISIBLE);
        }
      });
      return layoutView;
    }
  }

  /**
   * Static so that it holds no reference to the activity. It caches each row's child views, set
   * once when the row is inflated.
   */
  static class ViewHolder {
    CircleImageView thumbnailView;
    TextView mRanking;
    TextView mName;
    TextView mScore;
    View loadingView;
  }
}
