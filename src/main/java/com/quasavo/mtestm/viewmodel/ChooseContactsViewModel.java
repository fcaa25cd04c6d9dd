/*
 * Backs a contact picker with two sections: a flat contact list and contact groups, where a group
 * can be opened to list its members. reloadData reads contact ids and groups from the contact
 * manager's local store on a worker thread, swaps them into mContacts and mGroups on the main
 * thread, and showView then pushes the list that matches mSection and mSelectedGroupId to the
 * view. Selection is one set of contact ids in mSelectedContactIds shared by both sections, so
 * choosing an id inside a group also marks that id in the flat list. Thumbnails load one at a time
 * on the serial executor and are handed back to the view with the row position that asked for
 * them.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOGroupedUserId;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.common.MTOUserGroup;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.model.MyGroup;
import com.quasavo.mtestm.viewinterface.IChooseContactsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ChooseContactsViewModel  extends AbstractViewModel<IChooseContactsView> {
    final static String TAG = "ChooseContactsVM";
    /**
     * Values for mSection; showView treats any value other than SECTION_CONTACTS as the groups
     * section.
     */
    public static final int SECTION_CONTACTS = 0x01;
    public static final int SECTION_GROUPS = 0x02;

    /**
     * Bundle keys; onCreate reads ARG_SELECTED_CONTACTIDS as a String array of ids to preselect.
     */
    public static final String ARG_SELECTED_CONTACTNAMES = "ARG_SELECTED_CONTACTNAMES";
    public static final String ARG_SELECTED_CONTACTIDS = "ARG_SELECTED_CONTACTIDS";

    ArrayList<MyContact> mContacts;
    ArrayList<MyGroup> mGroups;
    /**
     * Members of the opened group, rebuilt by selectGroup; only userId is filled in, and the
     * thumbnail is left null.
     */
    ArrayList<MyContact> mGroupContacts;
    boolean mLoading;
    /**
     * Used as a set: a key is present only while its id is selected and always maps to true,
     * because unselecting removes the key. Its size is therefore the selected count.
     */
    HashMap<String, Boolean> mSelectedContactIds;
    String mSelectedGroupName;
    /**
     * A null or empty value means the groups section shows the group list rather than one group's
     * members.
     */
    String mSelectedGroupId;

    int mSection;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState, android.os.Bundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        mContacts = new ArrayList<>();
        mGroups = new ArrayList<>();
        mGroupContacts = new ArrayList<>();

        mLoading = false;

        mSelectedContactIds = new HashMap<>();

        mSection = SECTION_CONTACTS;
        mSelectedGroupId = null;

        // Ids passed in the bundle are preselected; checking get() first means a missing key
        // leaves the selection empty, and duplicate ids collapse into one key.
        if (savedInstanceState != null) {
            if (savedInstanceState.get(ARG_SELECTED_CONTACTIDS) != null) {
                String[] ids = savedInstanceState.getStringArray(ARG_SELECTED_CONTACTIDS);
                for (int i = 0; i < ids.length; i++) {
                    setContactIdSelected(ids[i], true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IChooseContactsView view) {
        super.onBindView(view);

        // Every bind reloads, so returning to the screen picks up changes from the local store.
        reloadData();
    }

    public void onRefresh() {
        reloadData();
    }

    /**
     * Ignored while a reload is running. The task fills its own lists off the main thread and
     * swaps them into the fields only in onPostExecute, so the fields are changed only on the main
     * thread.
     */
    public void reloadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> loadingTask = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            ArrayList<MyContact> contacts = new ArrayList<>();
            ArrayList<MyGroup> groups = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                MTOContactManager manager = Globals.contactManager();

                // Grouped ids are flattened in order: groups [[a,b],[c]] give the contacts a, b,
                // c. A null array leaves the list empty.
                MTOGroupedUserId[] contactGroups = manager.localGetAllInitialGroupedContactIds();
                if (contactGroups != null) {
                    for (int i = 0; i < contactGroups.length; i++) {
                        for (int j = 0; j < contactGroups[i].ids().length; j++) {
                            MyContact contact = new MyContact();

                            contact.userThumbnail = null;
                            contact.userId = contactGroups[i].ids()[j];

                            contacts.add(contact);
                        }
                    }
                }

                // Load groups
                String[] groupIds = manager.localGetAllContactGroupIds();
                if (groupIds != null) {
                    for (int i = 0; i < groupIds.length; i++) {
                        // Group details and member ids come from separate lookups by id.
                        // mMemberIds may be null, which selectedCountInGroup and selectGroup treat
                        // as no members.
                        MTOUserGroup contactGroup = manager.localGetContactGroup(groupIds[i]);

                        MyGroup group = new MyGroup();
                        group.mGroupId = contactGroup.groupId();
                        group.mGroupName = contactGroup.groupName();
                        group.mMemberIds = manager.localGetContactGroupMemberIds(groupIds[i]);

                        groups.add(group);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // Drop the previously loaded data so a reload does not duplicate it
                mContacts.clear();
                mContacts.addAll(contacts);
                mGroups.clear();
                mGroups.addAll(groups);

                showView();

                mLoading = false;
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        };

        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Contacts section shows every contact; otherwise an unopened group (null or empty id) shows
     * the group list, else the opened group's members. Without a bound view nothing happens, and
     * the data waits in the fields for the next call.
     */
    void showView() {
        if (getView() == null) {
            return;
        }

        if (mSection == SECTION_CONTACTS) {
            getView().showContacts(mContacts);
        } else if (TextUtils.isEmpty(mSelectedGroupId)) {
            getView().showGroups(mGroups);
        } else {
            getView().showGroupContacts(mGroupContacts);
        }
    }

    public boolean hasThumbnail(final String userId) {

        MTOUser contact = Globals.contactManager().localGetContact(userId);
        // False both when the id is not in the local store and when the contact has no thumbnail.
        return contact != null && contact.hasThumbnail();
    }

    /**
     * The position is passed back unchanged so the view can match the file path to the row that
     * asked for it.
     */
    public void loadThumbnail(final int position, final String contactId) {

        AsyncTask<Void, Void, Void> loadImageTask = new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void... v) {
                Globals.examManager();

                // retrieve user thumbnail locally first, then from the server
                MTOInteger mimeInt = new MTOInteger();
                MTOString bytesWritten = new MTOString();
                // getThumbnail runs only when the local lookup does not return 1. In both paths
                // the path is taken only when mimeInt comes back as 1; otherwise the view receives
                // an empty string.
                if (Globals.contactManager().localGetThumbnail(contactId, mimeInt, bytesWritten) == 1) {
                    if (mimeInt.value == 1) {
                        filePath = bytesWritten.value;
                    }
                } else {
                    if (Globals.contactManager().getThumbnail(contactId, mimeInt, bytesWritten) == 1 && mimeInt.value == 1) {
                        filePath = bytesWritten.value;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (getView() != null) {
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        };

        // SERIAL_EXECUTOR runs these tasks one after another, so requests for many rows queue up
        // and complete in the order they were made.
        loadImageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void setSection(int section) {

        // mSelectedGroupId is kept, so switching back to groups reopens the group last viewed.
        mSection = section;
        showView();
    }

    public int section() {
        return mSection;
    }

    /**
     * Linear search by exact id, returning null when nothing matches; groupId must be non-null for
     * compareTo.
     */
    public MyGroup getGroup(String groupId) {

        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).mGroupId.compareTo(groupId) == 0) {
                return mGroups.get(i);
            }
        }

        return null;
    }

    /**
     * Counts the group's members that are in the selection; the group must be present in mGroups,
     * because the result of getGroup is used directly.
     */
    public int selectedCountInGroup(String groupId) {

        MyGroup g = getGroup(groupId);
        if (g.mMemberIds == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < g.mMemberIds.length; i++) {
            if (contactIdIsSelected(g.mMemberIds[i])) {
                count++;
            }
        }

        return count;
    }

    public String selectedGroupId() {
        return mSelectedGroupId;
    }

    public String selectedGroupName() {
        return mSelectedGroupName;
    }

    /**
     * An unknown id closes any opened group so that the group list shows; mSelectedGroupName then
     * keeps its previous value.
     */
    public void selectGroup(String groupId) {

        MyGroup g = getGroup(groupId);
        if (g == null) {
            mSelectedGroupId = null;
            showView();

            return;
        }

        mSelectedGroupId = g.mGroupId;
        mSelectedGroupName = g.mGroupName;

        // Loads the group members into mGroupContacts and shows it
        mGroupContacts.clear();
        for (int i = 0; g.mMemberIds != null && i < g.mMemberIds.length; i++) {
            MyContact c = new MyContact();

            c.userThumbnail = null;
            c.userId = g.mMemberIds[i];
            mGroupContacts.add(c);
        }
        showView();
    }

    /**
     * Compares counts, not membership: with 3 loaded contacts, any 3 selected ids return true.
     */
    public boolean allSelected() {

        return mSelectedContactIds.keySet().size() == mContacts.size();
    }

    public boolean noneSelected() {

        return mSelectedContactIds.keySet().size() == 0;
    }

    /**
     * Adds each loaded contact's id; ids that are already selected stay selected.
     */
    public void selectAll() {

        for (int i = 0; i < mContacts.size(); i++) {
            setContactIdSelected(mContacts.get(i).userId, true);
        }
    }

    public void unselectAll() {

        mSelectedContactIds.clear();
    }

    /**
     * Toggles the whole group: with 3 of 3 members selected, all three are cleared; with 2 of 3,
     * the third is added. A group with a total of zero is left untouched.
     */
    public void selectAllInGroup(String groupId) {

        MyGroup g = getGroup(groupId);
        if (g.totalCount() == 0) {
            return;
        }

        if (selectedCountInGroup(g.mGroupId) == g.totalCount()) {
            for (int i = 0; i < g.mMemberIds.length; i++) {
                setContactIdSelected(g.mMemberIds[i], false);
            }
        } else {
            for (int i = 0; i < g.mMemberIds.length; i++) {
                setContactIdSelected(g.mMemberIds[i], true);
            }
        }
    }

    public void setContactIdSelected(String contactId, boolean selected) {

        if (selected) {
            mSelectedContactIds.put(contactId, true);
        } else {
            mSelectedContactIds.remove(contactId);
        }
    }

    /**
     * Returns false for an absent id and otherwise the stored value; since only true is ever
     * stored, presence alone decides.
     */
    public boolean contactIdIsSelected(String contactId) {

        if (mSelectedContactIds.get(contactId) == null) {
            return false;
        }
        if (!mSelectedContactIds.containsKey(contactId)) {
            return false;
        }
        return mSelectedContactIds.get(contactId);
    }

    /**
     * The array follows HashMap iteration order, not the order of selection or the order of the
     * list.
     */
    public String[] selectedContactIds() {

        String[] ids = new String[mSelectedContactIds.size()];

        Iterator<String> it = mSelectedContactIds.keySet().iterator();
        for (int i = 0; it.hasNext(); i++) {
            ids[i] = it.next();
        }
        return ids;
    }

    /**
     * Joins displayed names with a bare comma, so two ids give "first,second". Each id must
     * resolve to a local contact, because the lookup result is used without a check.
     */
    public String selectedContactNames() {

        String[] ids = selectedContactIds();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            MTOUser u = Globals.contactManager().localGetContact(ids[i]);
            sb.append(u.displayedName());
        }

        return sb.toString();
    }

    public MTOUser getContact(String userId) {

        return Globals.contactManager().localGetContact(userId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only mLoading is written, under the key "loading".
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

// end of file
