/*
 * Shows a checkable list of text items and hands the chosen indexes back to the screen that opened
 * it. The view model pushes titles and selected indexes into showItems. showItems rebuilds mItems,
 * the list backing the SimpleAdapter, and user checkbox taps go back to the view model through
 * setSelected. The done button and the back key both end with RESULT_OK and an
 * "ARG_SELECTED_INDEXES" extra read from the view model, so leaving either way confirms the
 * selection.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IMultiSelectItemView;
import com.quasavo.mtestm.viewmodel.MultiSelectItemViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiSelectItemActivity extends BaseActivity<IMultiSelectItemView, MultiSelectItemViewModel> implements IMultiSelectItemView {
    final String TAG = getClass().getSimpleName();

    ListView mMainView;

    /**
     * Each map holds "title" as a String and "selected" as a Boolean; getView casts both, so
     * storing other types here would throw ClassCastException.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    @Override
    public Class<MultiSelectItemViewModel> getViewModelClass() {
        return MultiSelectItemViewModel.class;
    }

    @Override
    public void showItems(String[] items, int[] selected) {
        mItems.clear();
        for (int i = 0; items != null && i < items.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            boolean isSelected = false;
            // Item i counts as selected if i appears anywhere in selected. For example, items
            // {"A","B","C"} with selected {2,5} mark only "C"; out-of-range or repeated indexes
            // add nothing, and a null array selects nothing.
            for (int j = 0; selected != null && j < selected.length; j++) {
                if (selected[j] == i) {
                    isSelected = true;
                    break;
                }
            }
            item.put("title", items[i]);
            item.put("selected", isSelected);
            mItems.add(item);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_exam_category);
        ButterKnife.bind(this);

        mMainView = (ListView)findViewById(R.id.list_view_main);
        // The list must exist before the adapter is built, since the adapter is handed this same
        // list and showItems later refills it in place.
        mItems = new ArrayList<>();
        mAdapter = new SimpleAdapter(this, mItems, R.layout.listitem_multiselect_item,
                new String[] {"title", "selected" }, new int[] { R.id.tv_title, R.id.cb_selected }) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (null == convertView) {
                    convertView = LayoutInflater.from(MultiSelectItemActivity.this).inflate(R.layout.listitem_multiselect_item, null);
                }
                TextView tv_title = convertView.findViewById(R.id.tv_title);
                CheckBox cb_selected = convertView.findViewById(R.id.cb_selected);
                tv_title.setText((String)mItems.get(position).get("title"));
                cb_selected.setChecked((boolean)mItems.get(position).get("selected"));
                // setChecked above runs before this listener is replaced, so on a recycled row it
                // can fire the previous row's listener. The isPressed check drops such
                // programmatic changes and forwards only real taps, with this row's position.
                cb_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (compoundButton.isPressed()) {
                            getViewModel().setSelected(position, isChecked);
                        }
                    }
                });
                return convertView;
            }
        };
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        createNavigationBar(R.layout.actionbar_title_done, R.id.navigation_titleview, 0, R.id.navigation_right_touch_area,
                getString(R.string.choose_difficulty));
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("ARG_SELECTED_INDEXES", getViewModel().getSelectedIndexes());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Attached last, so a showItems call coming from the view model finds mItems and mAdapter
        // already built.
        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing is not delivered to the caller.
        intent.putExtra("ARG_SELECTED_INDEXES", getViewModel().getSelectedIndexes());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
