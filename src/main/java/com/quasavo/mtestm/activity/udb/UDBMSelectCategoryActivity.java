/*
 * Shows a list of categories with question counts, each row indented by its level, with a checkbox
 * and, on rows with subcategories, a fold button. The view model sends categories through
 * showItems, which rebuilds the row maps and refreshes the adapter. Checkbox taps and fold clicks
 * go back to the view model by row position. Both the done button and back finish with RESULT_OK
 * and no result data, so the chosen categories are not carried in the result Intent.
 */
package com.quasavo.mtestm.activity.udb;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.model.UDBCategory;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.udb.IUDBMSelectCategoryView;
import com.quasavo.mtestm.viewmodel.udb.UDBMSelectCategoryViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UDBMSelectCategoryActivity extends BaseActivity<IUDBMSelectCategoryView, UDBMSelectCategoryViewModel> implements IUDBMSelectCategoryView {

    public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    public static final String ARG_CATEGORY_TITLE = "ARG_CATEGORY_TITLE";

    final String TAG = getClass().getSimpleName();

    ListView mMainView;
    /**
     * One map per row, filled by showItems with keys id, level, title, detail, selected, folded
     * and hassub; getView reads these keys directly.
     */
    ArrayList<HashMap<String, Object>> mItems;

    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_exam_category);
        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mItems = new ArrayList<>();

        // getView is overridden without calling the parent, so each row is bound by hand from
        // mItems.
        mAdapter = new SimpleAdapter(this, mItems, R.layout.listitem_udb_mselect_category,
                new String[]{"title", "detail", "selected" }, new int[]{R.id.tv_title, R.id.tv_detail, R.id.cb_selected}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every text, state and listener below is set again for each
                // position.
                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(UDBMSelectCategoryActivity.this);
                    convertView = inflater.inflate(R.layout.listitem_udb_mselect_category, null);
                }

                TextView titleView = (TextView)convertView.findViewById(R.id.tv_title);
                TextView detailView = (TextView)convertView.findViewById(R.id.tv_detail);
                CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.cb_selected);
                Button unfold = convertView.findViewById(R.id.tv_unfold_click);
                ImageView unfoldImage = convertView.findViewById(R.id.image_unfold);

                final int level = (int)(mItems.get(position).get("level"));

                titleView.setText((String)(mItems.get(position).get("title")));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)(titleView.getLayoutParams());
                // Indents by level: 25dp plus 15dp per level, so a level 2 row starts at 55dp.
                lp.leftMargin = Globals.dpToPx(25) + level * Globals.dpToPx(15);
                titleView.setLayoutParams(lp);
                detailView.setText((String)(mItems.get(position).get("detail")));
                checkBox.setChecked((Boolean)(mItems.get(position).get("selected")));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // setChecked runs before the new listener is set, so on a recycled row it
                        // can fire the previous row's listener. The isPressed check lets only user
                        // taps reach the view model.
                        if (buttonView.isPressed()) {
                            getViewModel().setSelected(position, isChecked);
                        }
                    }
                });

                final boolean hasSub = (Boolean)mItems.get(position).get("hassub");
                final boolean isFolded = (Boolean)mItems.get(position).get("folded");
                if (isFolded) {
                    unfoldImage.setImageResource(R.mipmap.icn_unfold_more);
                } else {
                    unfoldImage.setImageResource(R.mipmap.icn_unfold_less);
                }
                // The fold icon and button appear only on rows with subcategories; the icon shows
                // unfold-more when folded and unfold-less when open.
                unfoldImage.setVisibility(hasSub ? View.VISIBLE : View.GONE);
                unfold.setVisibility(hasSub ? View.VISIBLE : View.GONE);
                unfold.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUtil.d("TAG", "clicked");
                        // Sends the opposite of the fold state this row was bound with.
                        getViewModel().setFolded(position, !isFolded);
                    }
                });

                return convertView;
            }
        };

        mMainView.setAdapter(mAdapter);

        createNavigationBar(R.layout.actionbar_title_done, R.id.navigation_titleview,
                0, R.id.navigation_right_touch_area, getString(R.string.choose_category));

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with RESULT_OK and no data, as onBackPressed does.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        setModelView(this);
    }

    @Override
    public Class<UDBMSelectCategoryViewModel> getViewModelClass() {
        return UDBMSelectCategoryViewModel.class;
    }

    @Override
    public void showItems(UDBCategory[] categorys) {
        mItems.clear();
        // A null array leaves the list empty.
        for(int i = 0; categorys != null && i < categorys.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            int id = categorys[i].categoryId;
            String title = categorys[i].title;
            int questionCount = categorys[i].questionCount;
            String count = String.format(getString(R.string.n_questions), questionCount);
            // The title is replaced only for id 0; every other category keeps its own title.
            if (id == 0) {  // category 0 is shown with the "no category" title
                title = getString(R.string.category_null);
            }
            map.put("id", id);
            map.put("level", categorys[i].level);
            map.put("title", title);
            map.put("detail", count);
            map.put("selected", categorys[i].selected);
            map.put("folded", new Boolean(categorys[i].folded));
            map.put("hassub", new Boolean(categorys[i].hasSub));

            mItems.add(map);
        }

        // Redraws the list from the rebuilt maps.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
