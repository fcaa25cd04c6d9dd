/*
 * Shows a list of titles supplied by the view model and opens a web page for the tapped one.
 * showItems rebuilds the "title" maps behind a SimpleAdapter. A tap reads the URL and title for
 * the same position from the view model and starts HowToWebViewActivity with them. Row order in
 * mItems must match the view model's order, because the rows come from one and the page data from
 * the other.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IHowToMainView;
import com.quasavo.mtestm.viewmodel.HowToMainViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class HowToMainActivity extends BaseActivity<IHowToMainView, HowToMainViewModel> implements IHowToMainView {
    final String	TAG = getClass().getSimpleName();
    ListView		mMainView;
    /**
     * Each map holds one "title" entry. The adapter keeps this same list object, so it is refilled
     * in place and then the adapter is notified.
     */
    ArrayList<HashMap<String, Object>>		mItems;
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howtomain);
        ButterKnife.bind(this);
        mMainView = (ListView)findViewById(R.id.list_view_main);
        createNavigationBar(R.layout.actionbar_importmain, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.make_exam));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mItems = new ArrayList<HashMap<String, Object>>();
        // Binds each map's "title" value to the R.id.value_title view of a row; other keys in the
        // map are not displayed.
        mAdapter = new SimpleAdapter(this,
                mItems,//数据来源
                R.layout.listitem_howto_main,
                new String[] {"title"},
                new int[] {R.id.value_title});
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String howtoID = (String)mItems.get(position).get("id");
                Intent intent = new Intent();
                intent.setClass(HowToMainActivity.this, HowToWebViewActivity.class);
                // The list position indexes the view model directly. Row 2 opens getURL(2) with
                // getTitle(2), so both lists must share one order.
                intent.putExtra(HowToWebViewActivity.ARG_SOURCE, getViewModel().getURL(position));
                intent.putExtra(HowToWebViewActivity.ARG_TITLE, getViewModel().getTitle(position));
                startActivity(intent);
            }
        });
        setModelView(this);
    }
    @Override
    public Class<HowToMainViewModel> getViewModelClass() {
        return HowToMainViewModel.class;
    }
    @Override
    public void showItems(ArrayList<String> how_to_mains) {
        // Cleared rather than reassigned, since mAdapter still points at this list.
        mItems.clear();
        DateFormat df = DateFormat.getDateInstance();
        // A null argument ends the loop at once, leaving the list empty before the adapter is
        // notified.
        for (int i = 0; how_to_mains != null && i < how_to_mains.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("title", how_to_mains.get(i));
            mItems.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
