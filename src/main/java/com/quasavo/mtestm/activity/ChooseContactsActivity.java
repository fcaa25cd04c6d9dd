/*
 * Lets the user pick contacts, either from a flat contact list or by opening groups, and returns
 * the picked ids and names to the caller. One ListView switches between ChooseContactsAdapter and
 * ChooseGroupsAdapter as showContacts, showGroups or showGroupContacts is called. Each of these
 * rebuilds the navigation bar, whose buttons depend on the section and on whether a group is open.
 * Selection state lives in ChooseContactsViewModel: the adapters query it and report taps through
 * the two callback interfaces this activity implements, which forward to the view model. In the
 * groups section, a non-empty selectedGroupId means a group's members are on screen.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ChooseContactsAdapter;
import com.quasavo.mtestm.adapter.ChooseGroupsAdapter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.model.MyGroup;
import com.quasavo.mtestm.view.SideBar;
import com.quasavo.mtestm.viewinterface.IChooseContactsView;
import com.quasavo.mtestm.viewmodel.ChooseContactsViewModel;

import java.util.ArrayList;

public class ChooseContactsActivity extends BaseActivity<IChooseContactsView, ChooseContactsViewModel> 
        implements IChooseContactsView, ChooseContactsAdapter.ChooseContactsCallBack, ChooseGroupsAdapter.ChooseGroupsCallBack {
    final String TAG = getClass().getSimpleName();
    ListView mMainView;

    TextView mTVChooseContacts;
    TextView mTVChooseGroups;

    private ChooseContactsAdapter mAdapterContacts;
    private ChooseGroupsAdapter mAdapterGroups;
    /**
     * Alphabet index over the contacts list; shown by the contacts tab and hidden by the groups
     * tab.
     */
    private SideBar sideBar;
    TextView mTextviewDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_contacts);
        ButterKnife.bind(this);
        mMainView = (ListView)findViewById(R.id.list_view_main);
        mTVChooseContacts = (TextView)findViewById(R.id.choose_contacts);
        mTVChooseGroups = (TextView)findViewById(R.id.choose_groups);

        sideBar = (SideBar) findViewById(R.id.sidrbar);
        mTextviewDialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(mTextviewDialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                    // 该字母首次出现的位置
            @Override
            public void onTouchingLetterChanged(String s) {
                // Uses the contacts adapter's section lookup; a result of -1 means no row matches
                // that letter, so the list is not moved.
                int position = mAdapterContacts.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mMainView.setSelection(position);
                }
            }
        });

        mAdapterContacts = new ChooseContactsAdapter(this, this);
        mAdapterGroups = new ChooseGroupsAdapter(this, this);
        // Both adapters exist before the view model is attached, and createActionBar below already
        // reads the section from it.
        setModelView(this);

        createActionBar();

        // section 1: contacts, 2: groups
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Rows open a user's home page only when they are contacts, that is in the
                // contacts section or inside an opened group; a tap on a group row does nothing
                // here.
                if (getViewModel().section() == ChooseContactsViewModel.SECTION_CONTACTS
                || (getViewModel().section() == ChooseContactsViewModel.SECTION_GROUPS && !TextUtils.isEmpty(getViewModel().selectedGroupId()))) {
                    String userId = mAdapterContacts.getItem(position).userId;
                    Intent intent = new Intent();
                    intent.setClass(ChooseContactsActivity.this, UserHomeActivity.class);
                    intent.putExtra("ARG_USER_ID", userId);
                    startActivity(intent);
                }
            }
        });

        mTVChooseContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Side bar visibility changes on the tab tap itself; setSection is skipped when
                // that section is already active.
                sideBar.setVisibility(View.VISIBLE);

                if (getViewModel().section() != ChooseContactsViewModel.SECTION_CONTACTS) {
                    getViewModel().setSection(ChooseContactsViewModel.SECTION_CONTACTS);
                }
            }
        });

        mTVChooseGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sideBar.setVisibility(View.GONE);

                if (getViewModel().section() != ChooseContactsViewModel.SECTION_GROUPS) {
                    getViewModel().setSection(ChooseContactsViewModel.SECTION_GROUPS);
                }
            }
        });
    }

    /**
     * Puts the selected ids and names on the Intent that started this activity and sets RESULT_OK.
     * Every caller finishes right after, so both the done button and back return the selection.
     */
    void done() {
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);

        intent.putExtra("ARG_SELECTED_CONTACTIDS", getViewModel().selectedContactIds());
        intent.putExtra("ARG_SELECTED_CONTACTNAMES", getViewModel().selectedContactNames());
    }

    void createActionBar() {
        // Two bar layouts. Inside an opened group, the title is the group name, left returns to
        // the group list and right finishes. Elsewhere, left toggles select-all and right
        // finishes.
        if (getViewModel().section() == ChooseContactsViewModel.SECTION_GROUPS && !TextUtils.isEmpty(getViewModel().selectedGroupId())) {
            createNavigationBar(R.layout.actionbar_choose_group_contacts, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getViewModel().selectedGroupName());
            setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty id closes the group, matching the isEmpty checks on selectedGroupId
                    // throughout this class.
                    getViewModel().selectGroup("");
                }
            });

            setNavigationRightBarButton(new View.OnClickListener() {
                public void onClick(View v) {
                    done();
                    finish();
                }
            });
        } else {
            createNavigationBar(R.layout.actionbar_choose_contacts, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.contacts));
            setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left touch area is cast to a TextView so its label can flip between
                    // choose_all and unchoose_all.
                    TextView tvSelectAll = (TextView)getNavigationLeftBar();
                    if (getViewModel().allSelected()) {
                        getViewModel().unselectAll();
                        // Both adapters redraw because selection shows both in contact rows and in
                        // per-group selected counts.
                        mAdapterContacts.notifyDataSetChanged();
                        mAdapterGroups.notifyDataSetChanged();
                        tvSelectAll.setText(getString(R.string.choose_all));
                    } else {
                        getViewModel().selectAll();
                        mAdapterContacts.notifyDataSetChanged();
                        mAdapterGroups.notifyDataSetChanged();
                        tvSelectAll.setText(getString(R.string.unchoose_all));
                    }
                }
            });

            setNavigationRightBarButton(new View.OnClickListener() {
                public void onClick(View v) {
                    done();
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back inside an opened group only closes the group; otherwise it returns the selection
        // the same way the done button does.
        if (getViewModel().section() == ChooseContactsViewModel.SECTION_GROUPS && !TextUtils.isEmpty(getViewModel().selectedGroupId())) {
            getViewModel().selectGroup("");
        } else {
            done();
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Class<ChooseContactsViewModel> getViewModelClass() {
        return ChooseContactsViewModel.class;
    }

    @Override
    public void loadThumbnailCompleted(int position, String thumbnailInfo) {
        // position indexes the contacts adapter's current items; the thumbnail is stored on that
        // item and the list is redrawn.
        mAdapterContacts.getItem(position).userThumbnail = thumbnailInfo;
        mAdapterContacts.notifyDataSetChanged();
    }

    @Override
    public void showContacts(ArrayList<MyContact> contacts) {
        // The bar is rebuilt on each show because it depends on the section and on the opened
        // group.
        createActionBar();
        mMainView.setAdapter(mAdapterContacts);

        mAdapterContacts.setItems(contacts);
        mTVChooseContacts.setTextColor(getAttrColor(R.attr.dark_blue));
        mTVChooseGroups.setTextColor(getAttrColor(R.attr.mt_text_dark));
    }

    @Override
    public void showGroups(ArrayList<MyGroup> groups) {
        createActionBar();
        mMainView.setAdapter(mAdapterGroups);
        mAdapterGroups.setItems(groups);

        mTVChooseContacts.setTextColor(getAttrColor(R.attr.mt_text_dark));
        mTVChooseGroups.setTextColor(getAttrColor(R.attr.dark_blue));
    }

    @Override
    public void showGroupContacts(ArrayList<MyContact> contacts) {
        createActionBar();
        mMainView.setAdapter(mAdapterContacts);

        mAdapterContacts.setItems(contacts);

        mTVChooseContacts.setTextColor(getAttrColor(R.attr.dark_blue));
        mTVChooseGroups.setTextColor(getAttrColor(R.attr.mt_text_dark));
    }

    @Override
    public boolean contactHasThumbnail(String userId) {
        return getViewModel().hasThumbnail(userId);
    }

    @Override
    public String getContactName(String userId) {
        // An unknown user id yields an empty name rather than null.
        MTOUser user = getViewModel().getContact(userId);
        if (user == null) {
            return "";
        }
        return user.displayedName();
    }

    @Override
    public boolean isSelected(String userId) {
        return getViewModel().contactIdIsSelected(userId);
    }

    @Override
    public void onSelect(String userId, boolean selected) {
        getViewModel().setContactIdSelected(userId, selected);
    }

    @Override
    public int getSelectedCountInGroup(String groupId) {
        return getViewModel().selectedCountInGroup(groupId);
    }

    @Override
    public void onClickDetail(String groupId) {
         // Opens the group's member list by setting the selected group id that createActionBar and
         // onBackPressed test.
         getViewModel().selectGroup(groupId);
    }

    @Override
    public void onSelectGroup(String groupId) {
        // Marks the whole group's members through the view model, then redraws both lists so the
        // checks and counts agree.
        getViewModel().selectAllInGroup(groupId);
        mAdapterContacts.notifyDataSetChanged();
        mAdapterGroups.notifyDataSetChanged();
    }
}
