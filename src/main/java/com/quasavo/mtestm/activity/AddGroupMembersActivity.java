/*
 * Shows a contact list from which the user picks people to add to a group, acting as the view for
 * AddGroupMembersViewModel. Widget events become view-model calls. Save asks the view-model to add
 * the chosen members. Select-all and cancel-all swap places and flip selection in bulk. A
 * submitted search query goes to didSearch. Data comes back through showContacts,
 * loadThumbnailCompleted and addMembersCompleted. The adapter pulls per-row state (name,
 * thumbnail, selection, membership) through the callback methods at the end, each of which
 * forwards to the view-model, so the view-model is the one owner of selection state.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.AddGroupMembersAdapter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.util.PinyinParser;
import com.quasavo.mtestm.view.SideBar;
import com.quasavo.mtestm.viewinterface.IAddGroupMembersView;
import com.quasavo.mtestm.viewmodel.AddGroupMembersViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements AddGroupMembersCallBack so the adapter can query row state through this activity
 * instead of holding its own copy.
 */
public class AddGroupMembersActivity extends BaseActivity<IAddGroupMembersView, AddGroupMembersViewModel> implements IAddGroupMembersView, AddGroupMembersAdapter.AddGroupMembersCallBack {
    final String TAG = getClass().getSimpleName();
    SearchView mSearchView;
    ListView mMainView;
    TextView mSaveTextview;
    TextView mCancelTextview;
    TextView mTextviewSelectAll;
    TextView mTextviewCancelAll;
    Button mSearchCancelButton;
    private PinyinParser characterParser;
    private AddGroupMembersAdapter mAdapter;
    TextView mTextviewDialog;
    private SideBar sideBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_members);
        ButterKnife.bind(this);
        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchCancelButton = (Button) findViewById(R.id.button_search_cancel);
        mTextviewSelectAll = (TextView) findViewById(R.id.textview_selectall);
        mTextviewCancelAll = (TextView) findViewById(R.id.textview_selectallcancel);
        mSaveTextview = (TextView) findViewById(R.id.textview_save);
        mCancelTextview = (TextView) findViewById(R.id.textview_cancel);

        // The dialog text view is handed to the side bar before its touch listener is attached.
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        characterParser = PinyinParser.getInstance();
        mTextviewDialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(mTextviewDialog);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mAdapter.getPositionForSection(s.charAt(0));
                // getPositionForSection returns -1 when no row matches the touched letter; in that
                // case the list stays where it is rather than jumping.
                if (position != -1) {
                    mMainView.setSelection(position);
                }

            }
        });

        mSaveTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is closed here; the screen finishes only when the view-model reports
                // back through addMembersCompleted.
                getViewModel().addMembers();
            }
        });

        mCancelTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTextviewSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one of the two bulk buttons is visible at a time. notifyDataSetChanged is
                // needed because selection lives in the view-model, and rows re-read it through
                // isSelected only when redrawn.
                mTextviewSelectAll.setVisibility(View.GONE);
                mTextviewCancelAll.setVisibility(View.VISIBLE);
                getViewModel().selectAll();
                mAdapter.notifyDataSetChanged();
            }
        });

        mTextviewCancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextviewCancelAll.setVisibility(View.GONE);
                mTextviewSelectAll.setVisibility(View.VISIBLE);
                getViewModel().unselectAll();
                mAdapter.notifyDataSetChanged();
            }
        });

        if (mSearchView != null) {
            // The magnifier icon has no public R id, so its framework id is looked up by name at
            // runtime and the found image view gets the app's own icon.
            int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView imageView = (ImageView) mSearchView.findViewById(id);
            imageView.setImageResource(R.mipmap.icn_tab_search_inactive);
            mSearchView.setIconifiedByDefault(false);

            // Reflection reaches the private mSearchPlate view to set its background to fully
            // transparent ARGB; if the field is absent on a platform, the exception is printed and
            // the default background stays.
            try {
                Field field = mSearchView.getClass().getDeclaredField("mSearchPlate");
                field.setAccessible(true);
                View view = (View) field.get(mSearchView);
                view.setBackgroundColor(0x00000000);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        createNavigationBar(R.layout.actionbar_add_group_members, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.my_contacts));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity serves as the AddGroupMembersCallBack that the adapter queries for names,
        // thumbnails and selection.
        mAdapter = new AddGroupMembersAdapter(this, this);
        setModelView(this);
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row opens that user's home screen, keyed by ARG_USER_ID; selection
                // changes reach the view-model through onSelect, not here.
                String userId = mAdapter.getItem(i).userId;

                Intent intent = new Intent();
                intent.setClass(AddGroupMembersActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", userId);
                AddGroupMembersActivity.this.startActivity(intent);
            }
        });

        mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is cleared before leaving search mode so the field stops taking input.
                if (mSearchView != null)
                    mSearchView.clearFocus();

                getViewModel().setSearchMode(false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Searching runs only on submit. setQuery with false keeps the text shown without
                // submitting it again, and returning true marks the query as handled.
                getViewModel().didSearch(newText);
                mSearchView.setQuery(newText, false);
                mSearchView.setIconified(true);
                mSearchView.clearFocus();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing alone starts no search; the text is only acted on in onQueryTextSubmit.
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
    }

    @Override
    public Class<AddGroupMembersViewModel> getViewModelClass() {
        return AddGroupMembersViewModel.class;
    }

    @Override
    public void loadThumbnailCompleted(int position, String thumbnail) {
        // position indexes the adapter's current items, so it must be in range of the list last
        // given to showContacts; the whole list is redrawn to show the new thumbnail.
        mAdapter.getItem(position).userThumbnail = thumbnail;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showContacts(ArrayList<MyContact> contactArrayList) {
        // Replaces the adapter's items with the view-model's list.
        mAdapter.setItems(contactArrayList);
    }

    @Override
    public void addMembersCompleted() {
        this.finish();
    }

    @Override
    public boolean contactHasThumbnail(String userId) {
        return getViewModel().hasThumbnail(userId);
    }

    @Override
    public String getContactName(String userId) {
        // An unknown id yields an empty string, so the adapter never receives null as a name.
        MTOUser contact = getViewModel().getContact(userId);
        if (contact == null)
            return "";
        return contact.displayedName();
    }

    @Override
    public boolean isSelected(String contactId) {
        return getViewModel().contactIdIsSelected(contactId);
    }

    @Override
    public void onSelect(String id, boolean selected) {
        getViewModel().setContactIdSelected(id, selected);
    }

    /**
     * Lets the adapter tell contacts the view-model already counts as members apart from ones that
     * can still be picked.
     */
    @Override
    public boolean isMember(String contactId) {
        return getViewModel().contactIdIsMember(contactId);
    }

}
