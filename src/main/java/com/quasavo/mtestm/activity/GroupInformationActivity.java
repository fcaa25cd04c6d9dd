/*
 * Shows the group information screen: it inflates the layout, binds views, builds a titled
 * navigation bar whose left button closes the activity, and only then registers itself with its
 * view model.
 */
package com.quasavo.mtestm.activity;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.viewinterface.IGroupInformationView;
import com.quasavo.mtestm.viewmodel.GroupInformationViewModel;

public class GroupInformationActivity extends BaseActivity<IGroupInformationView, GroupInformationViewModel> implements IGroupInformationView {

    @Override
    public Class<GroupInformationViewModel> getViewModelClass() {
        return GroupInformationViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_information);
        ButterKnife.bind(this);
        createNavigationBar(R.layout.actionbar_group_information, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.group_information));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setModelView(this);
    }
}
