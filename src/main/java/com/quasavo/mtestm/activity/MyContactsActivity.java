/*
 * Main contacts screen: a letter-indexed contact list with a side letter bar, search, an edit mode
 * for multi-select deletion, and links to groups, adding contacts and each contact's home screen.
 * The view model pushes contacts through showContacts and thumbnails through
 * loadThumbnailCompleted. MyContactsAdapter calls back through MyContactsCallBack for names,
 * thumbnail presence and selection, and reports checkbox changes with onSelect; the view model
 * answers every one of these calls. Edit mode is a flag set on the MyContactsAdapter class,
 * toggled together with swapping the group bar for the edit bar. Submitting a query searches
 * through the view model, and the cancel button leaves search mode.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.MyContactsAdapter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.view.SideBar;
import com.quasavo.mtestm.viewinterface.IMyContactsView;
import com.quasavo.mtestm.viewmodel.MyContactsViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

// 通讯录主界面
public class MyContactsActivity extends BaseActivity<IMyContactsView, MyContactsViewModel> implements IMyContactsView, MyContactsAdapter.MyContactsCallBack {
    final String TAG = getClass().getSimpleName();
    ListView mMainView;

    SearchView mSearchView;

    TextView mGroupsButton2;

    Button mSearchCancelButton;

    TextView mLeftBarArea;

    TextView mAddBarArea;
    TextView mEditBarArea;

    TextView mTotalContactsTV;

    RelativeLayout mGroupLayout;
    RelativeLayout mEditLayout;
    TextView mTextviewCancel;
    TextView mTextviewDelete;

    TextView mTextviewSelectAll;
    TextView mTextviewCancelAll;

    private SideBar sideBar;
    TextView mTextviewDialog;

    private MyContactsAdapter mAdapter;
    ArrayList<MyContact> mcontacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contacts);
        ButterKnife.bind(this);
        mcontacts = new ArrayList<>();

        mSearchView = findViewById(R.id.search_view);
        mSearchCancelButton = findViewById(R.id.button_search_cancel);
        mGroupsButton2 = findViewById(R.id.button_groups2);
        mTotalContactsTV = findViewById(R.id.value_total_contacts);
        mGroupLayout = findViewById(R.id.relativeLayout_group);
        mEditLayout = findViewById(R.id.relativeLayout_edit);
        mTextviewCancel = findViewById(R.id.textview_cancel);
        mTextviewDelete = findViewById(R.id.textview_delete);
        mTextviewSelectAll = findViewById(R.id.textview_selectall);
        mTextviewCancelAll = findViewById(R.id.textview_selectallcancel);

        sideBar = findViewById(R.id.sidrbar);
        mTextviewDialog = findViewById(R.id.dialog);
        sideBar.setTextView(mTextviewDialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Jumps to the first row of the touched letter's section; a result of -1 leaves
                // the list where it is. mAdapter is assigned later in onCreate, but it is read
                // here only when the user touches the bar.
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if(position != -1){
                    mMainView.setSelection(position);
                }
            }
        });
        mMainView = (ListView)findViewById(R.id.list_view_main);

        ActionBar actionBar = actionBar();
        // The custom bar view must be installed before getCustomView is searched for the three
        // touch areas below.
        createCustomNavigationBar(R.layout.actionbar_my_contacts);
        mLeftBarArea = actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mEditBarArea = actionBar.getCustomView().findViewById(R.id.navigation_edit_area);
        mAddBarArea = actionBar.getCustomView().findViewById(R.id.navigation_add_area);
        mAddBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyContactsActivity.this, AddContactsActivity.class);
                startActivity(intent);
            }
        });
        mLeftBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEditBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group bar and the edit bar are shown alternately, so a hidden group bar
                // means edit mode is on and this click leaves it. setEditing is called on the
                // class, not on mAdapter, so notifyDataSetChanged is needed for rows to redraw
                // with the new flag.
                if (mGroupLayout.getVisibility() == View.GONE) {
                    mGroupLayout.setVisibility(View.VISIBLE);
                    mEditLayout.setVisibility(View.GONE);
                    MyContactsAdapter.setEditing(false);
                } else {
                    mGroupLayout.setVisibility(View.GONE);
                    mEditLayout.setVisibility(View.VISIBLE);
                    MyContactsAdapter.setEditing(true);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mTextviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel always returns to the group bar and non-editing rows, whatever state the
                // edit button left.
                mGroupLayout.setVisibility(View.VISIBLE);
                mEditLayout.setVisibility(View.GONE);
                MyContactsAdapter.setEditing(false);
                mAdapter.notifyDataSetChanged();
            }
        });
        mTextviewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteContacts takes no argument; it acts on the selection kept in the view
                // model, which onSelect, selectAll and unselectAll fill.
                getViewModel().deleteContacts();
            }
        });
        mTextviewSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select-all and cancel-all swap visibility, so only one shows at a time. The
                // redraw lets rows ask isSelected again after the view model changes every
                // selection.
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

        mAdapter = new MyContactsAdapter(this, this);
        // The adapter and the total-count view exist before setModelView, so a showContacts call
        // arriving through it can fill both.
        setModelView(this);

        mGroupsButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MyContactsActivity.this, MyContactGroupsActivity.class);
                startActivity(intent);
            }
        });
        mGroupsButton2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Darkens the label while pressed and restores it on release. Returning false
                // leaves the event unconsumed, so the click listener above still opens the groups
                // screen.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    TextView text = v.findViewById(R.id.button_groups2);
                    text.setTextColor(Color.parseColor("#817F7F"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView text = v.findViewById(R.id.button_groups2);
                    text.setTextColor(Color.parseColor("#576CB5"));
                }
                return false;
            }
        });
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped contact's home screen, passing the user id as "ARG_USER_ID".
                String userId = mAdapter.getItem(position).userId;
                Intent intent = new Intent();
                intent.setClass(MyContactsActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", userId);
                startActivity(intent);
            }
        });
        mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchCancelButton.setVisibility(View.GONE);
                if (mSearchView != null) {
                    mSearchView.clearFocus();
                }
                // Hides the cancel button, drops focus from the search field and tells the view
                // model to leave search mode.
                getViewModel().setSearchMode(false);
            }
        });

        // 搜索框样式定制化
        if (mSearchView != null) {
            // Looks up the framework's search icon view by its resource name, since that id is not
            // a public constant, and replaces its image.
            ImageView searchImage = (ImageView) mSearchView.findViewById(mSearchView.getContext()
                    .getResources()
                    .getIdentifier("android:id/search_mag_icon", null, null));
            searchImage.setImageResource(R.mipmap.icn_tab_search_inactive);
            // Keeps the query field always expanded instead of collapsing it to an icon.
            mSearchView.setIconifiedByDefault(false);
            try {
                // Reaches the private mSearchPlate field by reflection to clear its background. If
                // the field is absent or inaccessible, the stack trace is printed and the default
                // background stays.
                Field field = mSearchView.getClass().getDeclaredField("mSearchPlate");
                field.setAccessible(true);
                View plate = (View) field.get(mSearchView);
                plate.setBackgroundColor(Color.TRANSPARENT);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Shows the cancel button and runs the search. setQuery with submit false puts the
                // text back without firing this listener again, then iconifying and clearing focus
                // take focus off the field.
                mSearchCancelButton.setVisibility(View.VISIBLE);
                getViewModel().didSearch(s);
                mSearchView.setQuery(s, false);
                mSearchView.setIconified(true);
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true without acting means typing alone never filters; a search runs
                // only on submit.
                return true;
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
        // Contacts reload only when the view model reports a change, so returning to this screen
        // does not refetch every time.
        if (getViewModel().isContactsChanged()) {
            getViewModel().reloadData();
        }
    }

    @Override
    public Class<MyContactsViewModel> getViewModelClass() {
        return MyContactsViewModel.class;
    }

    @Override
    public void loadThumbnailCompleted(int position, String userThumbnail) {
        // position indexes the adapter's current items; the thumbnail string is written into that
        // MyContact and the list is redrawn to show it.
        mAdapter.getItem(position).userThumbnail = userThumbnail;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showContacts(ArrayList<MyContact> contacts) {
        mAdapter.setItems(contacts);
        // n_contacts is used as a format string with the view model's total, not the size of
        // contacts. Locale.US keeps the digits ASCII whatever the device locale.
        mTotalContactsTV.setText(String.format(Locale.US, getString(R.string.n_contacts), getViewModel().totalContacts()));
    }

    @Override
    public boolean contactHasThumbnail(String contactId) {
        return getViewModel().hasThumbnail(contactId);
    }

    @Override
    public String getContactName(String contactId) {
        MTOUser contact = getViewModel().getContact(contactId);
        if (contact == null) {
            // An unknown contact id yields an empty name rather than null.
            return "";
        }
        return contact.displayedName();
    }

    @Override
    public boolean isSelected(String contactId) {
        return getViewModel().contactIdIsSelected(contactId);
    }

    @Override
    public void onSelect(String contactId, boolean isSelected) {
        // The selection is stored in the view model, which isSelected reads back through
        // contactIdIsSelected when rows redraw.
        getViewModel().setContactIdSelected(contactId, isSelected);
    }
}
