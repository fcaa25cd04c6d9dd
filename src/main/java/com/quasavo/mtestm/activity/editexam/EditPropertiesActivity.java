/*
 * Shows an editable list of properties. The view model supplies the list through showProperties,
 * which fills the adapter, and the adapter reports each edit through propertyValueChanged back to
 * the view model. When the screen is left by the back button or the navigation bar, doFinish
 * places the view model's current properties in the result intent under "ARG_PROPERTIES" with
 * RESULT_OK.
 */
package com.quasavo.mtestm.activity.editexam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.adapter.editexam.EditPropertyAdapter;
import com.quasavo.mtestm.model.MTOProperty;
import com.quasavo.mtestm.viewinterface.editexam.IEditPropertiesView;
import com.quasavo.mtestm.viewmodel.editexam.EditPropertiesViewModel;

import java.util.ArrayList;

public class EditPropertiesActivity extends BaseActivity<IEditPropertiesView, EditPropertiesViewModel> implements IEditPropertiesView, EditPropertyAdapter.EditPropertyAdapterCallBack {
    static final String TAG = "EditPropertiesActivity";

    ListView mListView;

    EditPropertyAdapter mAdapter;

    // Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_properties);
        ButterKnife.bind(this);

        mListView = (ListView) findViewById(R.id.list_view_main);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area, getString(R.string.properties));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result has to be filled in before finish() closes the activity.
                doFinish();
                finish();
            }
        });

        // The activity serves as both the context and the callback for value changes.
        mAdapter = new EditPropertyAdapter(this, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Row clicks do nothing, because edits arrive through the adapter callback instead.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The adapter is created first, so any showProperties call that reaches this view finds
        // mAdapter set.
        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        // Fills the result before super closes the activity.
        doFinish();
        super.onBackPressed();
    }

    /**
     * Reuses the launching intent as the result data and adds the properties to it.
     */
    void doFinish() {
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        intent.putExtra("ARG_PROPERTIES", getViewModel().getProperties());
    }

    @Override
    public Class<EditPropertiesViewModel> getViewModelClass() {
        return EditPropertiesViewModel.class;
    }

    // IEditPropertiesView

    @Override
    public void showProperties(ArrayList<MTOProperty> items) {
        // The keyboard is hidden before the list is replaced.
        hideKeyboard();
        mAdapter.setItems(items);
    }

    // EditPropertyAdapterCallBack
    @Override
    public void propertyValueChanged(String propertyName, String value) {
        // Each edited value goes straight to the view model, keyed by property name.
        getViewModel().setPropertyValue(propertyName, value);
    }
}
