/*
 * Shows the user's contact groups in a list and lets the user open, create, rename or delete them,
 * while the view model does the data work. onCreate wires the navigation bar, the list adapter and
 * the create dialog, then calls setModelView(this) so the view model can push groups back through
 * showGroups into the adapter. The adapter's callbacks (onDelete, onRename, getGroupMemberCount,
 * getEditMode) forward to the view model, so the edit flag lives only there and rows read it when
 * redrawn. onResume reloads only when the view model reports that the groups changed.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

public class MyGroupsActivity extends BaseActivity<IMyContactGroupsView, MyGroupsViewModel>
        implements IMyContactGroupsView, MyGroupsAdapter.MyGroupsCallBack {
    /**
     * Taken from the runtime class, so a subclass would log under its own name.
     */
    final String TAG = getClass().getSimpleName();

    ListView mMainView;
    Button mEditButton;
    TextView mCreateGroup;
    Button mAddButton;

    /**
     * Created in onCreate; showGroups, the edit toggle and the item click handler all assume it is
     * already set.
     */
    private MyGroupsAdapter mAdapter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the view model flags a change, so a plain return to this screen keeps
        // the list it already has.
        if (getViewModel().isGroupsChanged()) {
            getViewModel().reloadData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_groups);
        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mCreateGroup = findViewById(R.id.textview_creategroup);

        createNavigationBar(
                R.layout.actionbar_my_groups,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.edit_group,
                getString(R.string.my_groups));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag held by the view model; notifyDataSetChanged is needed so visible
                // rows are rebuilt and re-read getEditMode, otherwise they keep their old look
                // until the next data change.
                getViewModel().setEditMode(!getViewModel().editMode());
                mAdapter.notifyDataSetChanged();
            }
        });

        // Built before setModelView so that a showGroups call arriving once the view is attached
        // finds a non-null adapter.
        mAdapter = new MyGroupsAdapter(this, this);
        setModelView(this);
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MTOUserGroup group = mAdapter.getItem(position);
                // The id is the only thing passed on, under "ARG_GROUP_ID", and the members screen
                // must read it under that same key.
                String groupId = group.groupId();
                Log.d(TAG, "clicked " + groupId);
                Intent intent = new Intent();
                intent.setClass(MyGroupsActivity.this, GroupMembersActivity.class);
                intent.putExtra("ARG_GROUP_ID", groupId);
                startActivity(intent);
            }
        });

        mCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater factory = getLayoutInflater();
                // A fresh dialog view is inflated on each tap, so text typed into an earlier
                // dialog is not carried over.
                final View dialogRootView = factory.inflate(R.layout.dialog_create_group, (ViewGroup) findViewById(R.id.create_layout));
                final ClearEditText editText = dialogRootView.findViewById(R.id.group_name);

                // The dialog theme is resolved from the DialogTheme attribute, so it follows
                // whichever app theme is active.
                AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(MyGroupsActivity.this,
                        getAttrResourceId(R.attr.DialogTheme)));
                dialog.setTitle(R.string.create_group);
                dialog.setView(dialogRootView);
                // An empty listener is enough: AlertDialog buttons dismiss the dialog after their
                // listener runs.
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String groupName = editText.getText().toString();
                        // Whitespace-only input such as "   " trims to length 0 and is refused
                        // with a toast; a name that passes is sent untrimmed, so " Team " keeps
                        // its spaces.
                        if (groupName.trim().length() == 0) {
                            toastMessage(getString(R.string.group_name_is_empty));
                            return;
                        }
                        getViewModel().createGroup(groupName);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public Class<MyGroupsViewModel> getViewModelClass() {
        return MyGroupsViewModel.class;
    }

    @Override
    public void showGroups(ArrayList<MTOUserGroup> items) {
        mAdapter.setItems(items);
    }

    @Override
    public void onDelete(MTOUserGroup userGroup) {
        // Deletes at once by group id; no confirmation is asked here.
        getViewModel().deleteGroup(userGroup.groupId());
    }

    @Override
    public void onRename(final MTOUserGroup userGroup) {
        LayoutInflater factory = getLayoutInflater();
        final View dialogRootView = factory.inflate(R.layout.dialog_rename_group, (ViewGroup) findViewById(R.id.dialog));
        final ClearEditText editText = dialogRootView.findViewById(R.id.group_name);

        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(MyGroupsActivity.this,
                getAttrResourceId(R.attr.DialogTheme)));
        dialog.setTitle(R.string.rename_group);
        // The four 20s add spacing around the dialog view, which the create dialog leaves at its
        // default.
        dialog.setView(dialogRootView, 20, 20,20, 20);
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String groupName = editText.getText().toString();
                // Same empty-name rule as the create dialog; the group to rename is the final
                // userGroup captured when the dialog was opened.
                if (groupName.trim().length() == 0) {
                    toastMessage(getString(R.string.group_name_is_empty));
                    return;
                }
                getViewModel().renameGroupName(userGroup.groupId(), groupName);
            }
        });
        dialog.show();
    }

    @Override
    public int getGroupMemberCount(String groupId) {
        // Answered straight from the view model, so counts are only as current as its data.
        return getViewModel().getGroupMemberCount(groupId);
    }

    @Override
    public boolean getEditMode() {
        // The view model holds the only copy of the edit flag; this getter and the toggle in
        // onCreate both go through it.
        return getViewModel().editMode();
    }
}
