/*
 * Lets the user browse a tree of question categories one level at a time and pick one, returning
 * its id and title to the launching screen. Row taps are handed to the view model's didSelectItem.
 * The view model answers through the view-interface callbacks: showItems fills the list for a
 * level, and selectItem ends the screen with a choice. backToParent moves up a level, and parent
 * id 0 marks the top level, where back leaves the screen. The edit button opens the category
 * editor, and categories are reloaded when it returns.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.viewinterface.udb.IUDBChooseCategoryView;
import com.quasavo.mtestm.viewmodel.udb.UDBChooseCategoryViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UDBChooseCategoryActivity extends BaseActivity<IUDBChooseCategoryView, UDBChooseCategoryViewModel> implements IUDBChooseCategoryView {

	public static final int REQUEST_EDIT_CATEGORY = 1003;
	public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
	public static final String ARG_CATEGORY_TITLE = "ARG_CATEGORY_TITLE";

	final String TAG = this.getClass().getSimpleName();

	private SimpleAdapter mAdapter;
	/**
	 * Backing rows for the adapter, each map holding "title", "hassub" and "selected". showItems
	 * clears and refills this same list in place, because the adapter was built around this list
	 * object.
	 */
	ArrayList<HashMap<String, Object>> mItems;
	ListView mMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_exam_category);
		ButterKnife.bind(this);
		mMainView = (ListView) findViewById(R.id.list_view_main);
		setModelView(this);
		createActionBar();
		mItems = new ArrayList<HashMap<String, Object>>();
		// The "title" mapping given to SimpleAdapter is overridden by getView below, which binds
		// both the title and the icon itself without calling the base implementation.
		mAdapter = new SimpleAdapter(this, mItems,
				R.layout.listitem_choose_category,
				new String[]{"title"},
				new int[]{R.id.value_category_title}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = null;
				// A recycled row is reused when offered; otherwise a new row is inflated without a
				// parent.
				if (convertView == null) {
					v = LayoutInflater.from(UDBChooseCategoryActivity.this).inflate(R.layout.listitem_choose_category, null);
				} else {
					v = convertView;
				}

				ImageView ivCheckmark = (ImageView) v.findViewById(R.id.checkmark_category);
				TextView tvTitle = (TextView) v.findViewById(R.id.value_category_title);
				// Both "hassub" and "selected" are cast and unboxed directly, so every map must
				// carry them; showItems always puts both.
				int index = position;
				tvTitle.setText((String) mItems.get(index).get("title"));
				// Categories with subcategories show an arrow; otherwise the current selection gets a checkmark
				if ((Boolean) mItems.get(index).get("hassub")) {
					ivCheckmark.setVisibility(View.VISIBLE);
					ivCheckmark.setImageResource(R.mipmap.icn_global_enter);
				} else if ((Boolean) mItems.get(index).get("selected")) {
					ivCheckmark.setVisibility(View.VISIBLE);
					ivCheckmark.setImageResource(R.mipmap.icn_global_selected);
				} else {
					ivCheckmark.setVisibility(View.INVISIBLE);
				}

				return v;
			}
		};
		mMainView.setAdapter(mAdapter);
		mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The position indexes the array last passed to showItems, because rows are added
				// in that array's order.
				getViewModel().didSelectItem(i);
			}
		});
	}

	public void createActionBar() {
	    createCustomNavigationBar(R.layout.actionbar_choose_question_category);
		ActionBar actionBar = actionBar();
		TextView leftBarButton = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
		TextView centerTitle = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);
		View leftBarButtonParent = leftBarButton;
		View centerTitleParent = centerTitle;

		ViewGroup.LayoutParams params = centerTitleParent.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// The title width is the screen width less 200 dp converted by Globals.dpToPx. For
		// example, if dpToPx(200) gives 600 px, a 1080 px wide screen gets a 480 px title.
		params.width = width - Globals.dpToPx(200);
		centerTitleParent.setLayoutParams(params);
		centerTitle.setText(getString(R.string.choose_category));

		leftBarButtonParent.setVisibility(View.VISIBLE);

        // The back label names the level above, so it changes as the user moves through the tree.
        leftBarButton.setText(" " + getViewModel().getParentTitle());
        leftBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only at the top level does this button close the screen, with result code 0
				// (RESULT_CANCELED) and the launching intent. Deeper down it moves one level up
				// instead.
				if (getViewModel().getParentId() == 0) {
					UDBChooseCategoryActivity.this.setResult(0, getIntent());
					UDBChooseCategoryActivity.this.finish();
				}
				else {
					getViewModel().backToParent();
				}
			}
		});
		TextView vEdit = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_edit);
		vEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UDBChooseCategoryActivity.this, UDBEditCategoryActivity.class);
				// The editor is asked to hide its delete option and is started for a result, so
				// onActivityResult can reload the list.
				intent.putExtra("ARG_HIDE_DELETE_CATEGORY", true);
				startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
			}
		});

		actionBar.show();
    }

	@Override
	public void selectItem(int categoryId, String title) {
		// Hands the chosen category back through the launching intent with RESULT_OK; callers read
		// ARG_CATEGORY_ID and ARG_CATEGORY_TITLE from it.
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		intent.putExtra(ARG_CATEGORY_ID, categoryId);
		intent.putExtra(ARG_CATEGORY_TITLE, title);
		finish();
	}

	@Override
	public Class<UDBChooseCategoryViewModel> getViewModelClass() {
		return UDBChooseCategoryViewModel.class;
	}

	@Override
	public void showItems(MTOUDBQuestionCategory[] items) {
		// The action bar is rebuilt first so the back label and its click behaviour match the
		// level being shown.
		createActionBar();
		mItems.clear();
		// A null array leaves the list empty. A row is marked selected when its id equals the view
		// model's current category id.
		for (int i = 0; items != null && i < items.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			MTOUDBQuestionCategory category = items[i];
			item.put("hassub", new Boolean(category.hasSub()));
			item.put("title", category.title());
			if (category.Id() == getViewModel().getCategoryId()) {
				item.put("selected", new Boolean(true));
			} else {
				item.put("selected", new Boolean(false));
			}
			mItems.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// System back follows the same rule as the on-screen back button: leave at the top level,
		// otherwise go up one level.
		if (getViewModel().getParentId() == 0) {
			super.onBackPressed();
		} else {
			getViewModel().backToParent();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Categories are reloaded whatever result code the editor returns.
		if (REQUEST_EDIT_CATEGORY == requestCode) {
			getViewModel().loadCategories();
		}
	}
}
