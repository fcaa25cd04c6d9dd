/*
 * Shows a list of rows from UserICBasicViewModel, each with a numbered title, a purpose, a
 * scenario and a collection count, and lets rows with a positive count open MyProfileActivity.
 * onCreate builds the backing list mItems and an adapter over it. onResume then asks the view
 * model to reloadData. showItems, the IUserICBasicView callback, refills mItems in place and tells
 * the adapter to redraw, so it relies on mItems and mAdapter, which are assigned only in onCreate.
 */
package com.quasavo.mtestm.activity.useric;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.MyProfileActivity;
import com.quasavo.mtestm.viewinterface.useric.IUserICBasicView;
import com.quasavo.mtestm.viewmodel.useric.UserICBasicViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UserICBasicActivity extends BaseActivity<IUserICBasicView, UserICBasicViewModel> implements IUserICBasicView {
    final String TAG = getClass().getSimpleName();

    ListView mMainView;

    /**
     * Backing list shared with mAdapter, which is why showItems edits it in place and keeps the
     * same reference. Each map needs String values under title, purpose and scenario and an
     * Integer under collect_count.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useric_basic);

        ButterKnife.bind(this);
        mMainView = (ListView) findViewById(R.id.list_view_main);

        // Hands this activity, as its IUserICBasicView, to the base class before any data is
        // loaded in onResume.
        setModelView(this);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, "基本信息");
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //--------------------------------Setup List view----------------------------------------------------
        mItems = new ArrayList<HashMap<String, Object>>();

        // The from/to key mappings are given, but getView below is overridden without calling
        // super, so it alone fills each row, including views the mappings do not name.
        mAdapter = new SimpleAdapter(UserICBasicActivity.this, mItems, R.layout.listitem_useric_basic
                , new String[]{"title", "purpose", "scenario"}
                , new int[]{R.id.tv_title, R.id.tv_purpose, R.id.tv_scenario}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses a recycled row when the list offers one and inflates the row layout only
                // otherwise.
                if (convertView == null) {
                    convertView = LayoutInflater.from(UserICBasicActivity.this).inflate(R.layout.listitem_useric_basic, null);
                }

                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                TextView tvPurpose = (TextView) convertView.findViewById(R.id.tv_purpose);
                TextView tvScenario = (TextView) convertView.findViewById(R.id.tv_scenario);

                TextView tvCollectInfo = (TextView) convertView.findViewById(R.id.tv_collect_info);
                View layoutContent = convertView.findViewById(R.id.layout_content);
                TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                TextView tvEnterIcon = (TextView) convertView.findViewById(R.id.tv_enter_icon);


                // Numbers rows from one: position 0 with title "A" shows "1.A". Locale.US keeps
                // the digits ASCII.
                tvTitle.setText(String.format(Locale.US, "%d.%s", position + 1, mItems.get(position).get("title")));
                tvPurpose.setText((String) mItems.get(position).get("purpose"));
                tvScenario.setText((String) mItems.get(position).get("scenario"));

                // The cast unboxes an Integer, so a row without collect_count throws
                // NullPointerException and a non-Integer value throws ClassCastException.
                int collectCount = (int) mItems.get(position).get("collect_count");
                tvCollectInfo.setText(String.format(Locale.US,"收集%d条", collectCount));

                // Both branches set the text, the arrow visibility and the click listener, because
                // a recycled row would otherwise keep the previous row's state. For example, a
                // count-0 row drawn into a view that last showed count 2 must drop its listener.
                if(collectCount > 0) {
                    tvContent.setText("查看");
                    tvEnterIcon.setVisibility(View.VISIBLE);

                    layoutContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The intent carries no extras, so every row with collected data opens
                            // the same profile screen.
                            Intent intent = new Intent();
                            intent.setClass(UserICBasicActivity.this, MyProfileActivity.class);
                            startActivity(intent);
                        }
                    });

                }
                else {
                    tvContent.setText("/");
                    tvEnterIcon.setVisibility(View.GONE);
                    layoutContent.setOnClickListener(null);
                }


                return convertView;
            }
        };
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItems == null || position >= mItems.size())
                    return;


                HashMap<String, Object> item = mItems.get(position);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every return to the foreground, so counts refresh after coming back from the
        // profile screen.
        getViewModel().reloadData();
    }

    //----------------------------------------------------------------------------------
    //                                  Base Methods
    //----------------------------------------------------------------------------------
    @Override
    public Class<UserICBasicViewModel> getViewModelClass() {
        return UserICBasicViewModel.class;
    }


    @Override
    public void showItems(ArrayList<HashMap<String, Object>> items) {
        // Clears and copies instead of reassigning, since the adapter holds this list; a null
        // argument leaves the list empty.
        mItems.clear();

        for (int i = 0; items != null && i < items.size(); ++i) {
            mItems.add(items.get(i));
        }

        mAdapter.notifyDataSetChanged();
    }
}
