/*
 * Shows an explanatory tip above a list of title/detail rows from UserICMainViewModel and opens a
 * sub-screen when a row is tapped. onCreate sets up the tip, the navigation bar, mItems and its
 * adapter. onResume calls reloadData, and showItems copies the returned rows into mItems and
 * redraws. Tapping a row reads its id and starts UserICBasicActivity, UserICDeviceActivity or
 * UserICUseProcessActivity.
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
import com.quasavo.mtestm.viewinterface.useric.IUserICMainView;
import com.quasavo.mtestm.viewmodel.useric.UserICMainViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class UserICMainActivity extends BaseActivity<IUserICMainView, UserICMainViewModel> implements IUserICMainView {
    final String TAG = getClass().getSimpleName();

    ListView mMainView;
    TextView mTVTip;
    /**
     * Adapter's backing list; rows need a String title and detail, plus an id used for tap
     * routing.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useric_main);

        ButterKnife.bind(this);
        mMainView = (ListView) findViewById(R.id.list_view_main);
        mTVTip = (TextView) findViewById(R.id.tv_tip);
        // The tip text is fixed in code and does not depend on the view model.
        mTVTip.setText("磨题帮将全力保护您的个人信息安全，并保障您在个人信息处理过程中的相关权益。为了向您提供磨题帮的基本功能和附加功能，我们需要收集您在使用服务时通过您主动授权/提供等方式产生的个人信息。以下我们将逐一说明情况，方便您查阅。");
        setModelView(this);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, "个人信息收集清单");
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //--------------------------------Setup List view----------------------------------------------------
        mItems = new ArrayList<HashMap<String, Object>>();

        // The overridden getView binds title and detail itself without calling super. Unlike the
        // sub-screens, these rows carry no numbering.
        mAdapter = new SimpleAdapter(UserICMainActivity.this, mItems, R.layout.listitem_useric_main
                , new String[]{"title", "detail"}
                , new int[]{R.id.tv_title, R.id.tv_detail}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused; since both fields are set on each call, no earlier
                // row's text survives.
                if (convertView == null) {
                    convertView = LayoutInflater.from(UserICMainActivity.this).inflate(R.layout.listitem_useric_main, null);
                }

                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                TextView tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);



                // A non-String title or detail throws ClassCastException here.
                tvTitle.setText((String) mItems.get(position).get("title"));
                tvDetail.setText((String) mItems.get(position).get("detail"));


                return convertView;
            }
        };
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps when the list is null or the position is past the end of mItems.
                if (mItems == null || position >= mItems.size())
                    return;


                // Routes by the row's id value: basic_info, device_info and use_process each open
                // their own screen with an empty intent, and any other id does nothing.
                HashMap<String, Object> item = mItems.get(position);

                // Item Click

                if(item.get("id")=="basic_info"){

                    Intent intent=new Intent();

                    intent.setClass(UserICMainActivity.this, UserICBasicActivity.class);

                    startActivity(intent);

                }else if(item.get("id")=="device_info"){

                    Intent intent=new Intent();

                    intent.setClass(UserICMainActivity.this, UserICDeviceActivity.class);

                    startActivity(intent);

                }
                else if(item.get("id")=="use_process"){

                    Intent intent=new Intent();

                    intent.setClass(UserICMainActivity.this, UserICUseProcessActivity.class);

                    startActivity(intent);

                }

            }
        });



    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on each resume, so the list is fetched again after returning from any
        // sub-screen.
        getViewModel().reloadData();
    }

    //----------------------------------------------------------------------------------
    //                                  Base Methods
    //----------------------------------------------------------------------------------
    @Override
    public Class<UserICMainViewModel> getViewModelClass() {
        return UserICMainViewModel.class;
    }


    @Override
    public void showItems(ArrayList<HashMap<String, Object>> items) {
        // Replaces the contents in place because the adapter keeps this exact list; null input
        // leaves it empty.
        mItems.clear();

        for (int i = 0; items != null && i < items.size(); ++i) {
            mItems.add(items.get(i));
        }

        mAdapter.notifyDataSetChanged();
    }
}
