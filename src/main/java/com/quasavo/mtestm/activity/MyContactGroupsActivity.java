/*
 * Lists the user's contact groups and lets the user open, create, rename or delete them. The view
 * model supplies the groups through showGroups into MyGroupsAdapter. The adapter calls back
 * through MyGroupsCallBack for deletion, renaming, member counts and the edit-mode flag, and this
 * activity answers each one from the view model. The right navigation button flips the view
 * model's edit mode and redraws the list. On resume the groups reload only when the view model
 * reports that they changed.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.MyGroupsAdapter;
import com.quasavo.mtestm.common.MTOUserGroup;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IMyContactGroupsView;
import com.quasavo.mtestm.viewmodel.MyGroupsViewModel;

import java.util.ArrayList;

// 通讯录里的讨论组界面
public class MyContactGroupsActivity extends BaseActivity<IMyContactGroupsView, MyGroupsViewModel> implements IMyContactGroupsView, MyGroupsAdapter.MyGroupsCallBack {
    final String TAG = getClass().getSimpleName();
    ListView mMainView;

    TextView mCreateGroup;

    Button mAddButton;

    Button mEditButton;

    private MyGroupsAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contact_groups);
        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mCreateGroup = findViewById(R.id.textview_creategroup);

        createNavigationBar(R.layout.actionbar_my_groups, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.edit_group, getString(R.string.my_groups));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is kept only in the view model. notifyDataSetChanged makes the adapter
                // redraw, and the adapter can read the flag back through getEditMode.
                getViewModel().setEditMode(!getViewModel().editMode());
                mAdapter.notifyDataSetChanged();
            }
        });

        // The activity is both the adapter's context and its callback. The adapter is built before
        // setModelView so that a showGroups call arriving through the view model has an adapter to
        // fill.
        mAdapter = new MyGroupsAdapter(this, this);
        setModelView(this);

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the member list of the tapped group, passing its id as "ARG_GROUP_ID".
                String groupId = mAdapter.getItem(position).groupId();
                Intent intent = new Intent();
                intent.setClass(MyContactGroupsActivity.this, GroupMembersActivity.class);
                intent.putExtra("ARG_GROUP_ID", groupId);
                startActivity(intent);
            }
        });
        mCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getLayoutInflater();
                final View layout = inflater.inflate(R.layout.dialog_create_group,
                        (ViewGroup) findViewById(R.id.create_layout));
                final ClearEditText editText = layout.findViewById(R.id.group_name);
                // The dialog is themed with the resource resolved from the DialogTheme attribute,
                // so it follows the activity's current theme.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MyContactGroupsActivity.this, getAttrResourceId(R.attr.DialogTheme)));
                builder.setTitle(R.string.create_group);
                builder.setView(layout);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String groupName = editText.getText().toString();
                        // A name made only of whitespace, such as "   ", is refused with a toast.
                        // Otherwise the untrimmed text goes to createGroup, so leading and
                        // trailing spaces are kept. The dialog closes either way, because an
                        // AlertDialog positive button dismisses it.
                        if (groupName.trim().length() == 0) {
                            toastMessage(getString(R.string.group_name_is_empty));
                            return;
                        } else {
                            getViewModel().createGroup(groupName);
                        }
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading is skipped unless the view model reports a change, so coming back to this
        // screen does not refetch the groups each time.
        if (getViewModel().isGroupsChanged()) {
            getViewModel().reloadData();
        }
    }

    @Override
    public Class<MyGroupsViewModel> getViewModelClass() {
        return MyGroupsViewModel.class;
    }

    @Override
    public void showGroups(ArrayList<MTOUserGroup> groups) {
        mAdapter.setItems(groups);
    }

    @Override
    public void onDelete(MTOUserGroup item) {
        // Only the group id is passed to the view model. The adapter is left as it is here, so the
        // row changes only through a later showGroups call.
        getViewModel().deleteGroup(item.groupId());
    }

    @Override
    public void onRename(final MTOUserGroup userGroup) {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_rename_group, (ViewGroup) findViewById(R.id.dialog));
        final ClearEditText editText = dialogView.findViewById(R.id.group_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        builder.setTitle(R.string.rename_group);
        // The four numbers are pixel spacing around the name field on the left, top, right and
        // bottom.
        builder.setView(dialogView, 20, 20, 20, 20);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupName = editText.getText().toString();
                // This uses the same whitespace rule as creation. userGroup is final so this
                // listener can still read its id when the button is pressed later.
                if (groupName.trim().length() == 0) {
                    toastMessage(getString(R.string.group_name_is_empty));
                } else {
                    getViewModel().renameGroupName(userGroup.groupId(), groupName);
                }
            }
        });
        builder.show();
    }

    @Override
    public int getGroupMemberCount(String groupId) {
        // The adapter asks per group id, and the count comes straight from the view model.
        return getViewModel().getGroupMemberCount(groupId);
    }

    @Override
    public boolean getEditMode() {
        return getViewModel().editMode();
    }
}
