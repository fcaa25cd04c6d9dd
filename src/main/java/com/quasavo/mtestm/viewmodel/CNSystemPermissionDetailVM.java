/*
 * Shows the details of one system permission: its short title, a question and answer text, and
 * whether it is granted. onCreate copies the extras into fields and into the mItem map under the
 * keys question and answer. reloadData later adds an allowed entry from the view's own check and
 * passes the map to the view for display. The allowed flag from the extras is kept separately in
 * mAllowed, which the view can read and overwrite.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.viewinterface.ICNSystemPermissionDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.HashMap;

public class CNSystemPermissionDetailVM extends AbstractViewModel<ICNSystemPermissionDetailView> {
    public static final String ARG_PERMISSION_NAME = "ARG_PERMISSION_NAME";
    public static final String ARG_PERMISSION_SHORT_TITLE = "ARG_PERMISSION_SHORT_TITLE";
    public static final String ARG_PERMISSION_QUESTION = "ARG_PERMISSION_QUESTION";
    public static final String ARG_PERMISSION_ANSWER = "ARG_PERMISSION_ANSWER";
    public static final String ARG_PERMISSION_ALLOWED = "ARG_PERMISSION_ALLOWED";


    String mPermissionName;
    String mPermissionShortTitle;
    /**
     * All values put here are strings; the view receives this same map object through showItem.
     */
    HashMap<String, Object> mItem;
    boolean mAllowed;

    public String getPermissionShortTitle() { return mPermissionShortTitle; }

    public boolean getAllowed() { return mAllowed; }

    public void setAllowed(boolean allowed) { this.mAllowed = allowed; }

    @Override
    public void onCreate(Bundle intentExtras, Bundle savedInstanceState) {
        super.onCreate(intentExtras, savedInstanceState);

        mItem = new HashMap<String, Object>();
        mPermissionName = intentExtras.getString(ARG_PERMISSION_NAME);
        mPermissionShortTitle = intentExtras.getString(ARG_PERMISSION_SHORT_TITLE);

        String question = intentExtras.getString(ARG_PERMISSION_QUESTION);
        mItem.put("question", question);

        String answer = intentExtras.getString(ARG_PERMISSION_ANSWER);
        mItem.put("answer", answer);

        // The extra is text, and only an exact match of True sets mAllowed; any other text,
        // including lower-case true, leaves it false.
        String s = intentExtras.getString(ARG_PERMISSION_ALLOWED);
        mAllowed = false;
        if (s.compareTo("True") == 0) {
            mAllowed = true;
        }
    }

    @Override
    public void onBindView(ICNSystemPermissionDetailView view) {
        super.onBindView(view);
    }

    /**
     * The permission check runs on the thread pool. If the view is no longer bound when
     * doInBackground runs, the check is skipped and mItem is left as it was. The result goes only
     * into mItem, not mAllowed, and is shown in onPostExecute.
     */
    public void reloadData() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;
            @Override
            protected Void doInBackground(Void... voids) {
                ICNSystemPermissionDetailView view = getView();
                if (view == null) {
                    return null;
                }
                boolean allowed = view.hasPermission(mPermissionName);
                // Stored in the same True/False text form that the extra uses.
                mItem.put("allowed", allowed? "True" : "False");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from onPostExecute; when no view is bound, nothing is shown and mItem keeps its
     * contents for a later call.
     */
    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showItem(mItem);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
