/*
 * Shows the device rows from UserICDeviceViewModel as a numbered list with purpose, scenario,
 * collection count and a content text; rows carry no navigation. onCreate creates mItems and the
 * adapter that reads it, and onResume triggers reloadData on the view model. showItems refills
 * mItems in place and notifies the adapter, so it needs onCreate to have run first.
 */
package com.quasavo.mtestm.activity.useric;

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
import com.quasavo.mtestm.viewinterface.useric.IUserICDeviceView;
import com.quasavo.mtestm.viewmodel.useric.UserICDeviceViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UserICDeviceActivity extends BaseActivity<IUserICDeviceView, UserICDeviceViewModel> implements IUserICDeviceView {
    final String TAG = getClass().getSimpleName();

    ListView mMainView;

    /**
     * Shared with mAdapter; rows need String values for title, purpose, scenario and content and
     * an Integer for collect_count.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useric_device);

        ButterKnife.bind(this);
        mMainView = (ListView) findViewById(R.id.list_view_main);

        setModelView(this);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, "设备信息");
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //--------------------------------Setup List view----------------------------------------------------
        mItems = new ArrayList<HashMap<String, Object>>();

        // getView is overridden without super, so it binds all five fields itself rather than
        // through the three-key from/to mapping.
        mAdapter = new SimpleAdapter(UserICDeviceActivity.this, mItems, R.layout.listitem_useric_device
                , new String[]{"title", "purpose", "scenario"}
                , new int[]{R.id.tv_title, R.id.tv_purpose, R.id.tv_scenario}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Inflates only when no recycled row is offered. Since every row sets the same
                // views below, a reused row keeps no stale text.
                if (convertView == null) {
                    convertView = LayoutInflater.from(UserICDeviceActivity.this).inflate(R.layout.listitem_useric_device, null);
                }

                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                TextView tvPurpose = (TextView) convertView.findViewById(R.id.tv_purpose);
                TextView tvScenario = (TextView) convertView.findViewById(R.id.tv_scenario);

                TextView tvCollectInfo = (TextView) convertView.findViewById(R.id.tv_collect_info);
                TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);

                // Row position 2 with title "B" shows "3.B".
                tvTitle.setText(String.format(Locale.US, "%d.%s", position + 1, mItems.get(position).get("title")));
                tvPurpose.setText((String) mItems.get(position).get("purpose"));
                tvScenario.setText((String) mItems.get(position).get("scenario"));

                // Unboxing cast: a missing or non-Integer collect_count throws here.
                int collectCount = (int) mItems.get(position).get("collect_count");

                tvCollectInfo.setText(String.format(Locale.US,"收集%d条", collectCount));

                // Unlike the basic list, this content text comes straight from the row's content
                // value instead of being chosen from the count.
                tvContent.setText((String) mItems.get(position).get("content"));


                return convertView;
            }
        };
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns early for a null list or a position past its end.
                if (mItems == null || position >= mItems.size())
                    return;


                HashMap<String, Object> item = mItems.get(position);
            }
        });



    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and again on each return to the foreground, so the list is rebuilt
        // whenever the screen is shown again.
        getViewModel().reloadData();
    }

    //----------------------------------------------------------------------------------
    //                                  Base Methods
    //----------------------------------------------------------------------------------
    @Override
    public Class<UserICDeviceViewModel> getViewModelClass() {
        return UserICDeviceViewModel.class;
    }


    @Override
    public void showItems(ArrayList<HashMap<String, Object>> items) {
        // Refills the adapter's own list; a null argument clears it to an empty list.
        mItems.clear();

        for (int i = 0; items != null && i < items.size(); ++i) {
            mItems.add(items.get(i));
        }

        // Without this call the ListView would keep drawing the old rows.
        mAdapter.notifyDataSetChanged();
    }
}
