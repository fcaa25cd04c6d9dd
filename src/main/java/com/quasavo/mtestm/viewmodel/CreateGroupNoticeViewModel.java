/*
 * Collects a title, body and pinned flag for a notice in one group and submits them in the
 * background. The group id comes from the arguments bundle under ARG_GROUP_ID. createGroupNotice
 * validates the text and calls the exam manager. On success it posts group and notice update
 * callbacks and tells the view; otherwise it alerts the error message.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.ICreateGroupNoticeView;

import eu.inloop.viewmodel.AbstractViewModel;

import org.apache.commons.lang3.StringUtils;

public class CreateGroupNoticeViewModel extends AbstractViewModel<ICreateGroupNoticeView> {
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";

    String mGroupId;
    String mTitle;
    String mBody;
    boolean mIsTop;
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // arguments must be non-null; if the key is absent, mGroupId is null.
        mGroupId = arguments.getString(ARG_GROUP_ID);
        mTitle = "";
        mBody = "";
        mIsTop = false;
        mLoading = false;
    }
    public void setTitle(String title)
    {
        mTitle = title;
    }
    public void setBody(String body)
    {
        mBody = body;
    }
    public String getTitle()
    {
        return mTitle;
    }
    public void setIsTop(boolean isTop)
    {
        mIsTop = isTop;
    }
    /**
     * True only when both title and body are null or empty.
     */
    public boolean isEmpty()
    {
        if (!TextUtils.isEmpty(mTitle))
            return false;
        if (!TextUtils.isEmpty(mBody))
            return false;

        return true;
    }

    public void createGroupNotice()
    {
        // A second submit while one is running is ignored until onPostExecute resets mLoading.
        if ( mLoading )
            return;
        mLoading = true;
        if ( getView() != null )
            getView().startIndicatorWithMessage();;

        new AsyncTask<Void,Void,Void>() {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                // The title must be 4 to 40 characters long: "abc" (3) fails and "Exam" (4)
                // passes. A failed check leaves ret at -1, so onPostExecute shows this message.
                if ( StringUtils.isEmpty(mTitle) || mTitle.length() < 4 || mTitle.length() > 40 ) {
                    errorMessage = MTestMApplication.sContext.getString(R.string.bulletin_title_4_40_characters);
                    return null;
                }

                // The body must be non-empty and at most 400 characters long.
                if ( StringUtils.isEmpty(mBody) || mBody.length() > 400 ) {
                    errorMessage = MTestMApplication.sContext.getString( R.string.bulletin_content_400_characters);
                    return null;
                }

                MTOString hashString = new MTOString(); // nobody use this
                // ret 0 means success; any other value takes the manager's localized error.
                ret = Globals.examManager().createMTGroupNotice(mGroupId, mTitle, mBody, mIsTop);
                if ( ret != 0 )
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if ( getView() != null )
                    getView().stopIndicator();
                if ( ret == 0 ) {
                    // Notifies listeners that the group list, the group and its notices have
                    // changed before the view reports success.
                    MainListener.getInstance().postGroupsUpdatedCallback();
                    MainListener.getInstance().postGroupUpdatedCallback();
                    MainListener.getInstance().postGroupNoticesUpdatedCallback();
                    if ( getView() != null )
                        getView().onCreateSuccess();
                } else {
                    if ( getView() != null )
                        getView().alertMessage( errorMessage );
                }
                mLoading = false;
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onBindView(ICreateGroupNoticeView view) {
        super.onBindView(view);
    }
}
