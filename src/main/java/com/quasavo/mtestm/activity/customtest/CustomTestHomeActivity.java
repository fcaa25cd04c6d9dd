/*
 * Shows the user's custom tests in a pull-to-refresh, load-more list backed by CustomTestHomeVM,
 * and starts the flows that create a new one. Refresh and load-more requests go to the view model,
 * which answers through showCustomTests and loadMoreCompleted; these fill the adapter and use
 * noMoreData to tell the load-more footer whether more pages remain. The right navigation button
 * opens a menu that either opens a second menu of creation sources or sets one of four sort modes.
 * Only the single-exam source is handled on return, by passing its result on to
 * ChooseQuestionScoreActivity.
 */
package com.quasavo.mtestm.activity.customtest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ChooseFolderActivity;
import com.quasavo.mtestm.activity.udb.UDBChooseQuestionScoreActivity;
import com.quasavo.mtestm.adapter.customtest.CustomTestAdapter;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.customtest.ICustomTestHomeView;
import com.quasavo.mtestm.viewmodel.customtest.CustomTestHomeVM;

import java.util.ArrayList;
import java.util.List;

public class CustomTestHomeActivity extends BaseActivity<ICustomTestHomeView, CustomTestHomeVM>
		implements ICustomTestHomeView, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Holds the runtime simple class name, so a subclass would report its own name.
	 */
	final String TAG = this.getClass().getSimpleName();
	SwipeRefreshLayout mSwipeRefreshLayout;
	ListView mMainView;
	private CustomTestAdapter mAdapterTest;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which chooser
     * returned; only the single-exam code is acted on there.
     */
    static final int REQUEST_CHOOSE_SINGLE_EXAM = 1001;
	static final int REQUEST_CHOOSE_MULTI_EXAM = 1002;
	static final int REQUEST_CHOOSE_FROM_UDB = 1003;
	private PopMenu mPopMenu;
    /**
     * Menu positions of the sort and add entries, reassigned each time the right-bar menu is built
     * so the click listener can map a position back to its action.
     */
    private int indexAddCustomTest;
	private int indexNameAsc;
	private int indexNameDesc;
	private int indexModifiedAsc;
	private int indexModifiedDesc;

	@Override
	public Class<CustomTestHomeVM> getViewModelClass() {
		return CustomTestHomeVM.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_exams);

		ButterKnife.bind(this);

		mMainView = (ListView) findViewById(R.id.list_view_main);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

		createActionBar();

		mAdapterTest = new CustomTestAdapter(this);

		mMainView.setAdapter(mAdapterTest);

		mSwipeRefreshLayout.setOnRefreshListener(this);

		mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The view model resolves the row; a null result, for example a position it cannot
				// match, leaves the click without effect.
				MTOCustomTest customTest = getViewModel().getCustomTest(position);

				if (customTest == null)
					return;

				Intent intent = new Intent(CustomTestHomeActivity.this, CustomTestDetailActivity.class);
				intent.putExtra("ARG_EXAM_ID", customTest.exam().Id());
				startActivity(intent);
			}
		});

		mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// only allow pull-to-refresh when the list is scrolled to the very top
				int topRowVerticalPosition = mMainView == null ?
						0 : mMainView.getChildCount() == 0 ?
						0 : mMainView.getChildAt(0).getTop();
				mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// Called after the adapter and both listeners are attached, so the load-more handling
		// starts on a fully wired list.
		loadMoreInit(mMainView, mSwipeRefreshLayout);

		// Registered last, after every view field and listener exists, so callbacks such as
		// showCustomTests find their views ready.
		setModelView(this);
	}

	@Override
	public void onRefresh() {
		getViewModel().onRefresh();
	}

	@Override
	public void onLoadMore() {
		getViewModel().loadMore();
	}

	public void createActionBar() {
		createNavigationBar(R.layout.actionbar_published_exam, R.id.navigation_titleview,
				R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.custom_tests));
		final View mMoreBarArea = getNavigationRightBar();

		setNavigationLeftBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setNavigationRightBarButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopMenu = new PopMenu(CustomTestHomeActivity.this);
				List<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();

                // Resetting to -1 first means an entry that is not added can never match a clicked
                // position, since positions start at 0.
                indexAddCustomTest = -1;
				indexNameAsc = -1;
				indexNameDesc = -1;
				indexModifiedAsc = -1;
				indexModifiedDesc = -1;
				int index = -1;

				// add a new custom test
				menuItems.add(new PopMenuItem(R.mipmap.icn_friends_add, getString(R.string.new_custom_test)));
				// Each pre-increment gives the entry just added its list position, so the five
				// entries get 0 through 4 in the order they are added.
				indexAddCustomTest = ++index;

				menuItems.add(new PopMenuItem(R.mipmap.icn_order_name_asc, getString(R.string.name)));
				indexNameAsc = ++index;

				menuItems.add(new PopMenuItem(R.mipmap.icn_order_name_desc, getString(R.string.name)));
				indexNameDesc = ++index;

				menuItems.add(new PopMenuItem(R.mipmap.icn_order_time_asc, getString(R.string.modified)));
				indexModifiedAsc = ++index;

				menuItems.add(new PopMenuItem(R.mipmap.icn_order_time_desc, getString(R.string.modified)));
				indexModifiedDesc = ++index;

				int width = Globals.dpToPx(180.0);
				// Height grows with the entry count: five entries give dpToPx(20 + 5 * 44), that
				// is 240 dp.
				int height = Globals.dpToPx(20 + menuItems.size() * 44);

				mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true)
						.setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(menuItems)
						.setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {

							@Override
							public void onMenuItemClick(int position) {
								if (position == indexAddCustomTest)
									newCustomTest();
								else if (position == indexNameAsc) {
									// Modes 0 to 3 go with the four entries in menu order: name
									// ascending, name descending, modified ascending, modified
									// descending.
									getViewModel().setOrderByMode(0);
								} else if (position == indexNameDesc) {
									getViewModel().setOrderByMode(1);
								} else if (position == indexModifiedAsc) {
									getViewModel().setOrderByMode(2);
								} else if (position == indexModifiedDesc) {
									getViewModel().setOrderByMode(3);
								}
							}
						})
						.showAsDropDown(mMoreBarArea, -1 * width + Globals.dpToPx(45.0), 0);

			}
		});
	}

	void newCustomTest() {
		PopMenu popmenu = new PopMenu(CustomTestHomeActivity.this);
		List<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();

		menuItems.add(new PopMenuItem(getString(R.string.choose_from_single_exam)));
		menuItems.add(new PopMenuItem(getString(R.string.choose_from_multiple_exams)));

		// The question-database entry appears only for a valid account, so without one the menu
		// has two entries and position 2 never occurs.
		if (Globals.account().isValid())
			menuItems.add(new PopMenuItem(getString(R.string.choose_from_my_question_db)));

		// Three entries give dpToPx(20 + 3 * 44) = 152 dp, two give 108 dp.
		int height = Globals.dpToPx(20 + menuItems.size() * 44);
		int width = Globals.dpToPx(240.0);

		if (!Globals.isMTestMCN())
			width = Globals.dpToPx(320.0);

		View moreBarArea = getNavigationRightBar();

		popmenu.setHeight(height).setWidth(width).showIcon(false).dimBackground(true).needAnimationStyle(true)
				.setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(menuItems)
				.setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {

					@Override
					public void onMenuItemClick(int position) {

						// Positions follow the order of the entries added above: single exam,
						// multiple exams, then question database.
						if (position == 0) {
                            Intent intent = new Intent();
                            intent.setClass(CustomTestHomeActivity.this, ChooseFolderActivity.class);
                            intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", false);
                            intent.putExtra("ARG_MYEXAMS_ONLY", false);
							intent.putExtra("ARG_MYEXAMS_AND_PUBLIC", false);
                            startActivityForResult(intent, REQUEST_CHOOSE_SINGLE_EXAM);
                        } else if (position == 1) {
                            Intent intent = new Intent();
                            intent.setClass(CustomTestHomeActivity.this, ChooseMultiExamQScoreActivity.class);
                            intent.putExtra("ARG_NEXT_TO_PUBLISH", true);
                            startActivityForResult(intent, REQUEST_CHOOSE_MULTI_EXAM);
                        } else if (position == 2) {
							Intent intent = new Intent();
							intent.setClass(CustomTestHomeActivity.this, UDBChooseQuestionScoreActivity.class);
							startActivityForResult(intent, REQUEST_CHOOSE_FROM_UDB);
						}
					}
				}).showAsDropDown(moreBarArea, -1 * width + Globals.dpToPx(45.0), 0);

	}


	@Override
	public void showCustomTests(ArrayList<MTOCustomTest> customTests) {
		// The refresh spinner is stopped before either branch, so it stops even when loading
		// fails.
		mSwipeRefreshLayout.setRefreshing(false);
		// A null list is how the view model signals failure here; an empty list still counts as
		// success and clears the adapter.
		if (customTests == null) {
			loadMoreShowFail();
		} else {
			mAdapterTest.setItems(customTests);
			// noMoreData decides whether the footer keeps offering another page: true passes
			// false, meaning nothing further to load.
			if (getViewModel().noMoreData()) {
				loadMoreShowSuccess(false);
			} else
				loadMoreShowSuccess(true);
		}
	}

	@Override
	public void loadMoreCompleted(ArrayList<MTOCustomTest> customTests, boolean succeded) {
		// Unlike showCustomTests, this path does not touch the refresh spinner.
		if (succeded == false)
			loadMoreShowFail();
		else {
			mAdapterTest.setItems(customTests);
			if (getViewModel().noMoreData()) {
				loadMoreShowSuccess(false);
			} else
				loadMoreShowSuccess(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only a successful single-exam choice moves on; its extras are copied whole into the
		// intent for ChooseQuestionScoreActivity, with ARG_NEXT_TO_PUBLISH added.
		if (requestCode == REQUEST_CHOOSE_SINGLE_EXAM && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            Intent intent = new Intent(CustomTestHomeActivity.this, ChooseQuestionScoreActivity.class);
            intent.putExtra("ARG_NEXT_TO_PUBLISH", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
	}
}
