/*
 * Lists the system permissions the app may request. Each row shows a title, a detail line and
 * whether the permission is granted. The list is backed by mItems, which the adapter, the row
 * binder and the click handler all read. showItems refills that list in place and notifies the
 * adapter. onResume asks the view model to reload, so fresh rows arrive through showItems each
 * time the screen returns. Tapping a row opens CNSystemPermissionDetailActivity and passes the
 * row's name, short title, question, answer and allowed values as string extras.
 */
package com.quasavo.mtestm.activity;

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
import com.quasavo.mtestm.viewinterface.ICNSystemPermissionsView;
import com.quasavo.mtestm.viewmodel.CNSystemPermissionsViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class CNSystemPermissionsActivity extends BaseActivity<ICNSystemPermissionsView, CNSystemPermissionsViewModel> implements ICNSystemPermissionsView {
    final String TAG = getClass().getSimpleName();
    //UI
    TextView mTVTip;
    ListView mMainView;

    /**
     * Rows are maps keyed by title, detail, allowed, name, short_title, question and answer. The
     * adapter is given this same list instance, so it must be changed in place rather than
     * replaced.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cn_system_permissions);

        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mTVTip = (TextView) findViewById(R.id.tv_tip);
        mTVTip.setText("为了向您提供更好的用户体验，磨题帮在特定场景可能需要向您申请以下手机系统权限");

        setModelView(this);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0,
                getString(R.string.system_permissions));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //*************** Init list ****************************************************************
        mItems = new ArrayList<HashMap<String, Object>>();
        //------------ SimpleAdapter implementation ------------
        mAdapter = new SimpleAdapter(this,
                mItems, R.layout.listitem_cn_system_permission,
                new String[] {"title", "detail", "allowed"},
                new int[] {R.id.tv_title,R.id.tv_detail, R.id.tv_allowed}
        ) {
            // Binds each row by hand instead of through SimpleAdapter's from/to mapping, so the
            // allowed column can set both its text and its color. A recycled convertView is
            // reused, and a new row is inflated only when none is passed in.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CNSystemPermissionsActivity.this).inflate(R.layout.listitem_cn_system_permission, null);
                }

                TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                TextView tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
                TextView tvAllowed = (TextView) convertView.findViewById(R.id.tv_allowed);

                tvTitle.setText((String) mItems.get(position).get("title"));
                tvDetail.setText((String) mItems.get(position).get("detail"));

                // The allowed value must equal the exact string True, with matching case, to show
                // the granted label in the light text color. Any other string, such as False or
                // true, shows the set label in dark blue.
                if(((String) mItems.get(position).get("allowed")).compareTo("True") == 0) {
                    tvAllowed.setText("已允许");
                    tvAllowed.setTextColor(getAttrColor(R.attr.mt_text_light));
                }else{
                    tvAllowed.setText("设置");
                    tvAllowed.setTextColor(getAttrColor(R.attr.dark_blue));
                }

                return convertView;
            }   //END getView
        };
        mMainView.setAdapter(mAdapter);

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores clicks whose position lies past the current list. For example, when
                // showItems has just left 3 items, positions 0 to 2 open details and position 3 is
                // ignored.
                if(mItems == null || position >= mItems.size()){
                    return;
                }
                HashMap<String, Object> item = mItems.get(position);
                Intent intent=new Intent();
                intent.setClass(CNSystemPermissionsActivity.this, CNSystemPermissionDetailActivity.class);
                intent.putExtra("ARG_PERMISSION_NAME", (String)item.get("name"));
                intent.putExtra("ARG_PERMISSION_SHORT_TITLE", (String)item.get("short_title"));
                intent.putExtra("ARG_PERMISSION_QUESTION", (String)item.get("question"));
                intent.putExtra("ARG_PERMISSION_ANSWER", (String)item.get("answer"));
                intent.putExtra("ARG_PERMISSION_ALLOWED", (String)item.get("allowed"));

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getViewModel().reloadData();
    }

    @Override
    public Class<CNSystemPermissionsViewModel> getViewModelClass() {
        return CNSystemPermissionsViewModel.class;
    }

    /**
     * ICNSystemPermissionsView
     */
    @Override
    public void showItems(ArrayList<HashMap<String, Object>> items) {
        // Copies the items one by one into the existing list so the adapter keeps its reference. A
        // null items argument simply empties the list.
        mItems.clear();
        for(int i = 0; items !=null && i < items.size(); i++){
            mItems.add(items.get(i));
        }

        mAdapter.notifyDataSetChanged();
    }
}
