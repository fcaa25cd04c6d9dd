/*
 * Shows a numbered list of entries, each with a title, purpose and scenario, and a tappable
 * content area that opens another screen chosen by the entry's "id" value. Rows come from the view
 * model: every onResume calls reloadData, and the rows reach showItems, which refills mItems and
 * refreshes the adapter. mItems is shared by the adapter, the custom getView and the click
 * handlers, and it is created in onCreate, which Android runs before onResume. Only the content
 * area of a row opens a screen; the list's own item-click handler checks bounds and reads the row
 * but starts nothing.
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
import com.quasavo.mtestm.activity.DownloadedExamActivity;
import com.quasavo.mtestm.activity.FilterExamActivity;
import com.quasavo.mtestm.activity.MyContactsActivity;
import com.quasavo.mtestm.activity.MyExamReviewsActivity;
import com.quasavo.mtestm.activity.MyGroupsMainActivity;
import com.quasavo.mtestm.activity.PayDetailsActivity;
import com.quasavo.mtestm.activity.PublishedExamActivity;
import com.quasavo.mtestm.activity.ServerFavoriteExamActivity;
import com.quasavo.mtestm.activity.ShareExamActivity;
import com.quasavo.mtestm.activity.bundle.DownloadedBundleActivity;
import com.quasavo.mtestm.activity.bundle.FavoritedBundleActivity;
import com.quasavo.mtestm.activity.bundle.PublishedBundlesActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.viewinterface.useric.IUserICUseProcessView;
import com.quasavo.mtestm.viewmodel.FilterExamViewModel;
import com.quasavo.mtestm.viewmodel.useric.UserICUseProcessVM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UserICUseProcessActivity extends
        BaseActivity<IUserICUseProcessView, UserICUseProcessVM> implements
        IUserICUseProcessView {

    /**
     * Log tag taken from the runtime class, so a subclass would report its own simple name.
     */
    final String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before ButterKnife.bind and findViewById, because both look up
        // views in the inflated layout.
        setContentView(R.layout.activity_useric_use_process);
        ButterKnife.bind(this);

        mMainView = (ListView)findViewById(R.id.list_view_main);

        // Passes this activity, which implements IUserICUseProcessView, to the base class before
        // any data is requested in onResume.
        setModelView(this);

        createNavigationBar(R.layout.actionbar_back_title,
            R.id.navigation_titleview,
            R.id.navigation_left_touch_area,
            0,
            "使用过程信息");
            // The left bar button closes this screen and returns to the previous one.
            setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    finish();
                }
            });

        // Created once and never replaced: SimpleAdapter keeps this list instance, so showItems
        // must clear and refill it in place for notifyDataSetChanged to show the new rows.
        mItems = new ArrayList<HashMap<String, Object>>();
        // The key-to-view mapping is given to the base adapter, but getView below binds all fields
        // itself; getCount still comes from mItems.
        mAdapter = new SimpleAdapter(
            this,
            mItems,
            R.layout.listitem_useric_use_process,
            new String[] { "title", "purpose", "scenario" },
            new int[] { R.id.tv_title, R.id.tv_purpose, R.id.tv_scenario } ) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View itemView;
                    // Reuses a recycled row when the ListView offers one and inflates a fresh one
                    // otherwise; every field below is set on each call because a recycled row
                    // still holds an earlier row's values.
                    if (convertView == null) {
                        itemView = LayoutInflater
                            .from(UserICUseProcessActivity.this)
                            .inflate(R.layout.listitem_useric_use_process,null);
                    }else{
                        itemView = convertView;
                    }

                    // Views are looked up on every bind because no holder is cached in the row's
                    // tag.
                    TextView tvTitle =
                        (TextView) itemView.findViewById(R.id.tv_title);
                    TextView tvPurpose =
                        (TextView) itemView.findViewById(R.id.tv_purpose);
                    TextView tvScenario =
                        (TextView) itemView.findViewById(R.id.tv_scenario);
                    View layout_content =
                        (View) itemView.findViewById(R.id.layout_content);
                    TextView tvContent =
                        (TextView) itemView.findViewById(R.id.tv_content);
                    TextView tvIcon =
                        (TextView) itemView.findViewById(R.id.tv_enter_icon);

                    // Numbers titles from 1: position 0 with title "Exams" shows "1.Exams";
                    // Locale.US keeps the digits ASCII whatever the device locale.
                    tvTitle.setText(String.format(Locale.US,
                        "%d.%s",
                        position+1,
                        (String)mItems.get(position).get("title")));
                    tvPurpose.setText((String)mItems.get(position).get("purpose"));
                    tvScenario.setText((String)mItems.get(position).get("scenario"));
                    // Fixed label and visible arrow for every row, reset each time so recycled
                    // rows look the same.
                    tvContent.setText("查看");
                    tvIcon.setVisibility(View.VISIBLE);

                    

                    // The listener is replaced on every bind and captures this row's final
                    // position; the "id" is read from mItems at tap time, not at bind time.
                    layout_content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // navigate
                            if((String)mItems.get(position).get("id") == "published_exams"){
                                // Each branch builds an explicit Intent for one target screen; an
                                // id that matches none of the branches opens nothing.
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,PublishedExamActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "favorited_exams"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,ServerFavoriteExamActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "downloaded_exams"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,DownloadedExamActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "published_bundles"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,PublishedBundlesActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "favorited_bundles"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,FavoritedBundleActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "downloaded_bundles"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,DownloadedBundleActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "wrong_questions"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,FilterExamActivity.class);
                                // Wrong, favorited and noted questions all open
                                // FilterExamActivity, told apart only by the ARG_FILTER extra.
                                intent.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_WRONG);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "favorited_questions"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,FilterExamActivity.class);
                                intent.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_FAVORITE);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "noted_questions"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,FilterExamActivity.class);
                                intent.putExtra(FilterExamViewModel.ARG_FILTER, FilterExamViewModel.FILTER_NOTE);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_question_db"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,UDBHomeActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_share_exams"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,ShareExamActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_share_exams"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,ShareExamActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_groups"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,MyGroupsMainActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_contacts"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,MyContactsActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_payments"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,PayDetailsActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }else if((String)mItems.get(position).get("id") == "my_exam_reviews"){
                                Intent intent = new Intent();
                                intent.setClass(UserICUseProcessActivity.this,MyExamReviewsActivity.class);
                                UserICUseProcessActivity.this.startActivity(intent);
                            }

                        }
                    });
                    return itemView;
                }
        };
        // The adapter is attached before any data arrives, so the list starts empty until
        // showItems runs.
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Returns early when the list is missing or the position lies past its end, e.g.
                // position 5 in a 5-row list.
                if (mItems == null) {
                    return;
                }
                if (arg2 >= mItems.size()) {
                    return;
                }
                HashMap<String, Object> item = mItems.get(arg2);

            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reloads on every resume, including the return from a screen opened by a row, so the list
        // reflects changes made there.
        getViewModel().reloadData();
    }

    @Override
    public Class<UserICUseProcessVM> getViewModelClass() {
        // Supplies the view-model class that the base class works with.
        return UserICUseProcessVM.class;
    }

    @Override
    public void showItems(ArrayList<HashMap<String, Object>> data) {
        // A null data argument leaves the list empty after this clear instead of failing.
        mItems.clear();
        for (int i = 0; data != null && i < data.size(); i++) {
            mItems.add(data.get(i));
        }
        // Must follow the refill so the ListView re-queries the count and rebinds the visible
        // rows.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows keyed by "id", "title", "purpose" and "scenario"; the same instance backs the adapter.
     */
    ArrayList<HashMap<String, Object>> mItems;
    ListView mMainView;
    private SimpleAdapter mAdapter;
}
