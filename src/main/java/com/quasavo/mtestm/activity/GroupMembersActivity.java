/*
 * Shows the members of one user group as a list with a letter side bar, and lets the user mark
 * members and delete them, add members, or open a member's home screen. onCreate looks up the
 * views and wires the click listeners, builds the adapter, and then calls setModelView(this).
 * showContacts and loadThumbnailCompleted are the view entry points that fill and refresh the
 * adapter. The adapter asks this activity, through MyContactsCallBack, for names, thumbnail
 * presence and selection state, and each answer comes from the view model, so selection is kept
 * there and not in the adapter. The title is rendered as name and count, for example "Team(5)".
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.MyContactsAdapter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.common.MTOUserGroup;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.util.PinyinParser;
import com.quasavo.mtestm.view.SideBar;
import com.quasavo.mtestm.viewinterface.IGroupMembersView;
import com.quasavo.mtestm.viewmodel.GroupMembersViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class GroupMembersActivity extends BaseActivity<IGroupMembersView, GroupMembersViewModel> implements IGroupMembersView, MyContactsAdapter.MyContactsCallBack {
    final String TAG = getClass().getSimpleName();

    TextView mEditBarArea;
    TextView mAddBarArea;
    TextView mLeftBarArea;
    TextView mGroupName;

    private MyContactsAdapter mAdapter;
    RelativeLayout mLayout;
    TextView mTextviewSelectAll;
    TextView mTextviewCancelAll;
    TextView mTextviewCancel;
    TextView mTextviewDelete;
    TextView mTextviewDialog;
    Button mDeleteButton;
    Button mEditButton;
    Button mAddButton;
    ListView mMainView;
    private SideBar sideBar;
    private PinyinParser characterParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);
        ButterKnife.bind(this);

        mEditButton = findViewById(R.id.button_edit);
        mAddButton = findViewById(R.id.button_add);
        mDeleteButton = findViewById(R.id.button_delete);
        mTextviewSelectAll = findViewById(R.id.textview_selectall);
        mTextviewCancelAll = findViewById(R.id.textview_selectallcancel);
        mTextviewCancel = findViewById(R.id.textview_cancel);
        mTextviewDelete = findViewById(R.id.textview_delete);
        mLayout = findViewById(R.id.relativeLayout_edit);
        sideBar = findViewById(R.id.sidrbar);
        characterParser = PinyinParser.getInstance();
        mTextviewDialog = findViewById(R.id.dialog);
        sideBar.setTextView(mTextviewDialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The listener reads mAdapter and mMainView, which are only assigned later in
                // onCreate; it works because it runs on a touch, after onCreate has finished. A
                // position of -1 means no entry sorts under that letter, so the list is left where
                // it is.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mMainView.setSelection(position);
                }
            }
        });
        mMainView = findViewById(R.id.list_view_main);
        mTextviewSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exactly one of "select all" and "cancel all" is visible at a time. The two
                // listeners swap them while the view model marks every contact or none, and the
                // adapter redraws its check states from isSelected.
                mTextviewSelectAll.setVisibility(View.GONE);
                mTextviewCancelAll.setVisibility(View.VISIBLE);
                getViewModel().selectAll();
                mAdapter.notifyDataSetChanged();
            }
        });

        mTextviewCancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTextviewCancelAll.setVisibility(View.GONE);
                mTextviewSelectAll.setVisibility(View.VISIBLE);
                getViewModel().unselectAll();
                mAdapter.notifyDataSetChanged();
            }
        });

        ActionBar actionBar = actionBar();
        // The custom view lookups below depend on this call having installed the navigation layout
        // on the action bar first.
        createCustomNavigationBar(R.layout.actionbar_group_members);

        mLeftBarArea = actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mEditBarArea = actionBar.getCustomView().findViewById(R.id.navigation_edit_area);
        mAddBarArea = actionBar.getCustomView().findViewById(R.id.navigation_add_area);
        mGroupName = actionBar.getCustomView().findViewById(R.id.navigation_titleview);

        MTOUserGroup group = getViewModel().getGroup();
        int groupMemberCount = getViewModel().getGroupMemberCount();
        // Locale.US keeps the count in ASCII digits whatever the device language. A group named
        // "Team" with 5 members shows "Team(5)".
        mGroupName.setText(String.format(Locale.US, "%s(%d)", group.groupName(), groupMemberCount));

        mTextviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel hides the edit bar and clears only the adapter's editing flag. The view
                // model's edit mode is left as it is.
                mLayout.setVisibility(View.GONE);
                mAdapter.setEditing(false);
                mAdapter.notifyDataSetChanged();
            }
        });

        mLeftBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupMembersActivity.this.finish();
            }
        });

        mEditBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit bar's visibility decides the direction of the toggle. Entering edit
                // mode also sets the view model's edit mode to true, while leaving it only hides
                // the bar and turns off adapter editing.
                if (mLayout.getVisibility() == View.GONE) {
                    getViewModel().setEditMode(true);
                    mLayout.setVisibility(View.VISIBLE);
                    mAdapter.setEditing(true);
                } else {
                    mLayout.setVisibility(View.GONE);
                    mAdapter.setEditing(false);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        mAddBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both this navigation area and mAddButton open the same add screen with the group
                // id under ARG_GROUP_ID.
                Intent intent = new Intent();
                intent.setClass(GroupMembersActivity.this, AddGroupMembersActivity.class);
                intent.putExtra("ARG_GROUP_ID", getViewModel().groupId());
                startActivity(intent);
            }
        });

        // The adapter is created with this activity as its context and callback. It is created
        // before setModelView(this) because showContacts and loadThumbnailCompleted dereference
        // mAdapter.
        mAdapter = new MyContactsAdapter(this, this);
        setModelView(this);

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row opens that member's home with the user id under ARG_USER_ID. This
                // happens whether or not editing is on.
                MyContact contact = mAdapter.getItem(position);
                Intent i = new Intent();
                i.setClass(GroupMembersActivity.this, UserHomeActivity.class);
                i.putExtra("ARG_USER_ID", contact.userId);
                startActivity(i);
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the view model's edit mode and makes the delete button's enabled state
                // follow the new value.
                getViewModel().setEditMode(!getViewModel().editMode());
                mDeleteButton.setEnabled(getViewModel().editMode());
                mAdapter.notifyDataSetChanged();
            }
        });

        mTextviewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contacts are deleted only while the view model is in edit mode. The title is
                // rebuilt in either case by reading the group and member count again, so "Team(5)"
                // becomes "Team(3)" after two members are removed.
                if (getViewModel().editMode()) {
                    getViewModel().deleteContacts();
                }

                ActionBar actionBar = actionBar();
                mGroupName = actionBar.getCustomView().findViewById(R.id.navigation_titleview);
                MTOUserGroup group = getViewModel().getGroup();
                int groupMemberCount = getViewModel().getGroupMemberCount();
                mGroupName.setText(String.format(Locale.US, "%s(%d)", group.groupName(), groupMemberCount));
            }
        });
        // The delete button starts with the same enabled state as the view model's edit mode.
        mDeleteButton.setEnabled(getViewModel().editMode());

        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GroupMembersActivity.this, AddGroupMembersActivity.class);
                intent.putExtra("ARG_GROUP_ID", getViewModel().groupId());
                startActivity(intent);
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

        // Reloads only when the view model reports that groups changed, so returning to this
        // screen does not refetch otherwise.
        if (getViewModel().isGroupsChanged()) {
            getViewModel().reloadData();
        }
    }

    @Override
    public Class<GroupMembersViewModel> getViewModelClass() {
        return GroupMembersViewModel.class;
    }

    @Override
    public void loadThumbnailCompleted(int position, String url) {
        // position indexes the adapter's current items. The item's thumbnail URL is updated in
        // place and the list is redrawn.
        mAdapter.getItem(position).userThumbnail = url;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showContacts(ArrayList<MyContact> contacts) {
        final MTOUserGroup group = getViewModel().getGroup();
        int groupMemberCount = getViewModel().getGroupMemberCount();
        // Uses the same "name(count)" format as the custom title view, but sets the activity
        // title, and then hands the new contacts to the adapter.
        super.setTitle(String.format(Locale.US, "%s(%d)", group.groupName(), groupMemberCount));
        mAdapter.setItems(contacts);
    }

    @Override
    public boolean contactHasThumbnail(String userId) {
        return getViewModel().hasThumbnail(userId);
    }

    @Override
    public String getContactName(String userId) {
        MTOUser contact = getViewModel().getContact(userId);
        // Returns an empty string when the view model knows no user with that id, so the adapter
        // always gets a non-null name.
        if (contact == null) {
            return "";
        }

        return contact.displayedName();
    }

    @Override
    public boolean isSelected(String userId) {
        return getViewModel().contactIdIsSelected(userId);
    }

    @Override
    public void onSelect(String userId, boolean checked) {
        getViewModel().setContactIdSelected(userId, checked);
    }
}
