/*
 * Shows a tree of exam categories supplied by the view model and returns the chosen category's id
 * and title to the caller. The view model talks to this screen through the IChooseCategoryView
 * callbacks: showItems rebuilds the row maps and the action bar for one level, and selectItem ends
 * the activity with RESULT_OK. Row taps are forwarded to the view model by index. The back key and
 * the left action-bar label move up one level, or cancel the activity at the top level, where the
 * parent id is 0.
 */
package com.quasavo.mtestm.activity;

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
import com.quasavo.mtestm.common.MTOExamCategory;
import com.quasavo.mtestm.viewinterface.IChooseCategoryView;
import com.quasavo.mtestm.viewmodel.ChooseExamCategoryViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseExamCategoryActivity extends BaseActivity<IChooseCategoryView, ChooseExamCategoryViewModel> implements IChooseCategoryView{
    final String TAG = this.getClass().getSimpleName();

    /**
     * Each row map holds "title" (String) plus "hassub" and "selected" (Boolean). getView unboxes
     * both Booleans, so every row needs both keys or unboxing throws a NullPointerException.
     */
    ArrayList<HashMap<String,Object>>     mItems;
    private SimpleAdapter   mAdapter;

    ListView mMainView;


    public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    public static final String ARG_CATEGORY_TITLE = "ARG_CATEGORY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_exam_category);
        ButterKnife.bind(this);
        mMainView = (ListView)findViewById(R.id.list_view_main);
        // Registered before createActionBar, which already asks the view model for the parent
        // title and id.
        setModelView(this);

        createActionBar();

        mItems = new ArrayList<HashMap<String,Object>>();

        // The from/to mapping given here goes unused, because the overridden getView binds the
        // title and icon itself.
        mAdapter = new SimpleAdapter(ChooseExamCategoryActivity.this, mItems,
                R.layout.listitem_choose_category, new String[]{"title"}, new int[]{ R.id.value_category_title}){

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                if(view == null)
                {
                    LayoutInflater vi = LayoutInflater.from(ChooseExamCategoryActivity.this);
                    view = vi.inflate(R.layout.listitem_choose_category, null);
                }

                ImageView icon_category = (ImageView) view.findViewById(R.id.checkmark_category);
                TextView titleView = (TextView) view.findViewById(R.id.value_category_title);

                titleView.setText((String)mItems.get(position).get("title"));
                // Children take priority. A category with subcategories shows the enter arrow even
                // when it is the selected one. INVISIBLE rather than GONE keeps the icon's space,
                // so titles stay aligned.
                if((Boolean)mItems.get(position).get("hassub")){
                    icon_category.setVisibility(View.VISIBLE);
                    icon_category.setImageResource(R.mipmap.icn_global_enter);
                }else if((Boolean)mItems.get(position).get("selected")){
                    icon_category.setVisibility(View.VISIBLE);
                    icon_category.setImageResource(R.mipmap.icn_global_selected);
                }else{
                    icon_category.setVisibility(View.INVISIBLE);
                }

                return view;
            }

        };

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the array last passed to showItems, in the same order.
                getViewModel().didSelectItem(position);
            }
        });

    }

    /**
     * Runs again on every showItems, so the back label and its behaviour follow the level
     * currently shown.
     */
    public void createActionBar(){
        createCustomNavigationBar(R.layout.actionbar_choose_exam_category);
        ActionBar actionBar = actionBar();
        TextView leftTouchArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        TextView naviagationTitle = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview);
        ViewGroup.LayoutParams params = naviagationTitle.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The title is as wide as the screen minus 200 dp converted to pixels, which leaves room
        // for the left and cancel areas.
        params.width = size.x - Globals.dpToPx(200);
        naviagationTitle.setLayoutParams(params);
        naviagationTitle.setText(getString(R.string.choose_category));
        leftTouchArea.setVisibility(View.VISIBLE);
        leftTouchArea.setText(" " + getViewModel().getParentTitle());
        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A parent id of 0 marks the top level, where there is nothing left to go back to,
                // so the activity closes as cancelled.
                if(getViewModel().getParentId() == 0){
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }else {
                    getViewModel().backToParent();
                }
            }
        });

        TextView btn_cancel = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });

        actionBar.show();
    }

    @Override
    public void selectItem(int catergoryId, String categoryTitle) {

        // The launching intent itself is handed to setResult. Extras put into it afterwards still
        // reach the caller, because the same object is stored.
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        intent.putExtra(ARG_CATEGORY_ID, catergoryId);
        intent.putExtra(ARG_CATEGORY_TITLE, categoryTitle);
        finish();
    }

    @Override
    public Class<ChooseExamCategoryViewModel> getViewModelClass() {
        return ChooseExamCategoryViewModel.class;
    }

    @Override
    public void showItems(MTOExamCategory[] categorys) {

        createActionBar();

        mItems.clear();
        // A null array gives an empty list instead of an exception.
        for(int i=0; categorys!=null && i<categorys.length; i++){
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("hassub", new Boolean(categorys[i].hasSub()));
            map.put("title", categorys[i].title());
            // Marks the category whose id matches the view model's current category id, which
            // shows the checkmark in getView.
            if(categorys[i].Id() == getViewModel().getCategoryId()){
                map.put("selected", new Boolean(true));
            }else{
                map.put("selected", new Boolean(false));
            }

            mItems.add(map);
        }

        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {

        // Mirrors the left label: leave at the top level, otherwise go up one level.
        if(getViewModel().getParentId()==0)
        {
            super.onBackPressed();
        }else{
            getViewModel().backToParent();
        }

    }





}
