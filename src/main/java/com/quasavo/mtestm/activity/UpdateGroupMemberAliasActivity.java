/*
 * Edits one group member's alias, starting from the "member_alias" and "group_id" intent extras.
 * The right navigation button copies the group id and the field's current text into the view model
 * and asks it to update. The view model answers through updateSuccess, which returns RESULT_OK and
 * closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IUpdateGroupMemberAliasView;
import com.quasavo.mtestm.viewmodel.UpdateGroupMemberAliasViewModel;

public class UpdateGroupMemberAliasActivity extends BaseActivity<IUpdateGroupMemberAliasView, UpdateGroupMemberAliasViewModel> implements IUpdateGroupMemberAliasView {

    @Override
    public Class<UpdateGroupMemberAliasViewModel> getViewModelClass() {
        return UpdateGroupMemberAliasViewModel.class;
    }

    ClearEditText mETMemberAlias;
    public static final int RESULT_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_group_member_alias);
        ButterKnife.bind(this);

        final Intent intent = getIntent();
        String group_member_alias = intent.getStringExtra("member_alias");
        // Declared final so the right-button listener can capture it; it is read again on every
        // tap.
        final String mGroupId = intent.getStringExtra("group_id");

        mETMemberAlias = (ClearEditText) findViewById(R.id.tv_member_alias);
        mETMemberAlias.setText(group_member_alias);
        CharSequence text = mETMemberAlias.getText();
        // Moves the cursor to the end of the prefilled alias, so typing appends to it; if the text
        // is not Spannable, the cursor stays where setText left it.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
        createNavigationBar(R.layout.actionbar_update_group_member_alias, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.group_information));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are pushed on every tap before updateData, so the request uses
                // whatever the field holds at that moment.
                getViewModel().setGroupId(mGroupId);
                getViewModel().setMemberAlias(mETMemberAlias.getText().toString());
                getViewModel().updateData();
            }
        });

        // Registers this activity as the view the model reports to, which is how updateSuccess
        // gets called.
        setModelView(this);
    }

    @Override
    public void updateSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
