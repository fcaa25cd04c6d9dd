/*
 * Searches for users to add as contacts and lists the results. A submitted query goes to the view
 * model's didSearch, and the results return through showContacts into AddContactsAdapter. While
 * drawing rows the adapter asks this activity, via its callback, whether a user has a thumbnail or
 * is already added, and it forwards add taps through onAddContact. Thumbnails and add
 * confirmations arrive later through loadThumbnailCompleted and addContactCompleted, each followed
 * by an adapter redraw. Tapping a row opens that user's home screen.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.AddContactsAdapter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.ServerContact;
import com.quasavo.mtestm.viewinterface.IAddContactsView;
import com.quasavo.mtestm.viewmodel.AddContactsViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class AddContactsActivity extends BaseActivity<IAddContactsView, AddContactsViewModel> implements IAddContactsView, AddContactsAdapter.AddContactsCallBack {
    final String TAG = this.getClass().getSimpleName();

    @BindView(R.id.list_view_main)
    ListView mMainView;
    @BindView(R.id.search_view)
    SearchView mSearchView;
    @BindView(R.id.value_total_contacts)
    TextView mTotalContactsTV;
    /**
     * Looked up from the same id as mTotalContactsTV, so both fields refer to one view.
     */
    TextView mValues;

    private AddContactsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contacts);
        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSearchView = (SearchView) findViewById(R.id.search_view);
        mTotalContactsTV = (TextView) findViewById(R.id.value_total_contacts);
        mValues = (TextView) findViewById(R.id.value_total_contacts);

        createNavigationBar(R.layout.actionbar_add_contacts, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.add_contact));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter exists before setModelView, so results delivered to showContacts always find
        // it.
        mAdapter = new AddContactsAdapter(AddContactsActivity.this, this);
        setModelView(this);

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's ServerContact user id is passed as ARG_USER_ID.
                String userId = mAdapter.getItem(position).user.Id();

                Intent intent = new Intent();
                intent.setClass(AddContactsActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", userId);
                startActivity(intent);
            }
        });

        if (mSearchView != null) {
            // Finds the platform search icon by its resource name and swaps in the app's own icon.
            int searchImgId = mSearchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
            ImageView image = (ImageView)mSearchView.findViewById(searchImgId);
            image.setImageResource(R.mipmap.icn_friends_search);

            mSearchView.setIconifiedByDefault(false);

            // Clear the background of the search plate through reflection
            try {
                // getDeclaredField looks only at the runtime class itself, not its superclasses.
                // If no field with that name is declared there, the exception is logged and the
                // plate keeps its default background.
                Field field = mSearchView.getClass().getDeclaredField("mSearchPlate");
                field.setAccessible(true);
                View searchPlateView = (View) field.get(mSearchView);
                searchPlateView.setBackgroundColor(Color.TRANSPARENT);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The total-count label is only made visible once a search has been submitted.
                mValues.setVisibility(View.VISIBLE);
                getViewModel().didSearch(query);
                // Puts the query back in the field without submitting it again, then collapses the
                // view and drops focus from the field.
                mSearchView.setQuery(query, false);
                mSearchView.setIconified(true);
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true with no other work means typing alone never triggers a search;
                // only submit does.
                return true;
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Class<AddContactsViewModel> getViewModelClass() {
        return AddContactsViewModel.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the view model reports that contacts changed; otherwise the current
        // results stay.
        if (getViewModel().isContactsChanged()) {
            getViewModel().reloadData();
        }
    }

    @Override
    public void loadThumbnailCompleted(int rowIndex, String userThumbnail) {
        // rowIndex must match a position in the adapter's current items; the thumbnail is stored
        // on that row and the list is redrawn.
        mAdapter.getItem(rowIndex).userThumbnail = userThumbnail;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showContacts(ArrayList<ServerContact> contacts) {
        mAdapter.setItems(contacts);
        // Locale.US fixes the number formatting of the count whatever the device locale.
        mTotalContactsTV.setText(String.format(Locale.US, getString(R.string.n_contacts), getViewModel().totalContacts()));
    }

    @Override
    public void addContactCompleted() {
        // Redraws so each row queries isAdded again and reflects the new contact.
        mAdapter.notifyDataSetChanged();
    }

    // AddContactsAdapter.AddContactsCallBack
    @Override
    public boolean contactHasThumbnail(String userId) {
        return getViewModel().hasThumbnail(userId);
    }

    @Override
    public boolean isAdded(String userId) {
        return getViewModel().isAdded(userId);
    }

    @Override
    public void onAddContact(MTOUser user) {
        // Only forwards the user to the view model; the UI updates when addContactCompleted is
        // called.
        getViewModel().addContact(user);
    }
}
