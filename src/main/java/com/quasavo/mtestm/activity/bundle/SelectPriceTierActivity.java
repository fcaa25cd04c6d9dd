/*
 * Shows price tiers in a single-choice list, with a checkmark on every tier whose id equals the
 * view model's current price tier id. Tapping a row passes its position to
 * SelectPriceTierViewModel.didSelectItem. When the view model answers through selectItem, the
 * activity finishes with RESULT_OK, the tier id and the tier title. The back arrow and cancel
 * button instead finish with RESULT_CANCELED and the unchanged launching intent.
 */
package com.quasavo.mtestm.activity.bundle;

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
import com.quasavo.mtestm.common.MTOPriceTier;
import com.quasavo.mtestm.viewinterface.ISelectPriceTierView;
import com.quasavo.mtestm.viewmodel.bundle.SelectPriceTierViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPriceTierActivity extends BaseActivity<ISelectPriceTierView, SelectPriceTierViewModel>
        implements ISelectPriceTierView {
    final String TAG = this.getClass().getSimpleName();

    ListView mMainView;

    /**
     * Public so callers can read the chosen tier from the result intent.
     */
    public static final String ARG_PRICE_TIER_ID = "ARG_PRICE_TIER_ID";
    public static final String ARG_PRICE_TIER_TITLE = "ARG_PRICE_TIER_TITLE";

    /**
     * Each map holds "title" as a String and "selected" as a Boolean; the custom getView reads
     * both for every row.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_exam_category);

        ButterKnife.bind(this);

        mMainView = (ListView)findViewById(R.id.list_view_main);

        setModelView(this);

        createActionBar();

        mItems = new ArrayList<HashMap<String, Object>>();
        // getView is overridden and binds the row itself, setting the text and the checkmark from
        // the map.
        mAdapter = new SimpleAdapter(this, mItems, R.layout.listitem_choose_category,
                new String[] { "title" }, new int[] {R.id.value_category_title}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(SelectPriceTierActivity.this).inflate(R.layout.listitem_choose_category, null);
                }
                ImageView checkmark = convertView.findViewById(R.id.checkmark_category);

                TextView titleView = (TextView) convertView.findViewById(R.id.value_category_title);
                titleView.setText((String)mItems.get(position).get("title"));
                // The cast unboxes directly, so every map must contain "selected"; showItems
                // always puts it.
                if ((Boolean) mItems.get(position).get("selected")) {
                    checkmark.setVisibility(View.VISIBLE);
                    checkmark.setImageResource(R.mipmap.icn_global_selected);
                } else {
                    checkmark.setVisibility(View.INVISIBLE);
                }

                return convertView;
            }
        };
        mMainView.setAdapter(mAdapter);

        // Only the position is passed on; the result comes later through selectItem.
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getViewModel().didSelectItem(position);
            }
        });
    }

    public void createActionBar() {
        createCustomNavigationBar(
                R.layout.actionbar_choose_exam_category);

        final ActionBar actionBar = actionBar();

        TextView mLeftBarArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        TextView titleview = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_titleview);
        ViewGroup.LayoutParams params = titleview.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // point.x is the display width in pixels, and the title gets that width minus dpToPx(200);
        // if dpToPx(200) is 600 on a 1080 px display, the title is 480 px wide.
        params.width = point.x-Globals.dpToPx(200);
        titleview.setLayoutParams(params);
        titleview.setText(getString(R.string.choose_category));

        mLeftBarArea.setVisibility(View.VISIBLE);
        mLeftBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the back arrow and cancel return RESULT_CANCELED with the unchanged
                // launching intent.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        TextView mCancelBtn = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        actionBar.show();
    }

    @Override
    public void selectItem(int priceTierId, String title) {
        // Reuses the launching intent as the result and adds the id and title under the public
        // keys.
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        intent.putExtra(ARG_PRICE_TIER_ID, priceTierId);
        intent.putExtra(ARG_PRICE_TIER_TITLE, title);
        finish();
    }

    @Override
    public Class<SelectPriceTierViewModel> getViewModelClass() {
        return SelectPriceTierViewModel.class;
    }

    @Override
    public void showItems(MTOPriceTier[] priceTiers) {
        // Rebuilds and shows the action bar whenever items arrive, attaching fresh click
        // listeners.
        createActionBar();

        mItems.clear();

        // A null array leaves the list empty, because the null check is part of the loop
        // condition.
        for (int i=0; priceTiers != null && i<priceTiers.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            MTOPriceTier priceTier = priceTiers[i];
            map.put("title", priceTier.title());
            // Compares the tier id with the view model's current id; each matching tier is
            // checked, so duplicate ids would show more than one checkmark.
            if (priceTier.tierId() == getViewModel().getPriceTierId()) {
                map.put("selected", new Boolean(true));
            } else {
                map.put("selected", new Boolean(false));
            }

            mItems.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes without setting a result, so the caller receives
        // RESULT_CANCELED.
        super.onBackPressed();
    }
}
