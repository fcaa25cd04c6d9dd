/*
 * Holds form fields for creating a group or editing an existing one and submits them to the exam
 * manager on a worker thread. createGroup and updateGroup share the mLoading guard, the same
 * name-length check and the same indicator and alert flow. A create receives the new group's ids
 * back, while an update targets the id set through setGroupId. The join type is kept as its
 * displayed text and mapped to a numeric code by joiningWay.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.ICreateGroupView;

import eu.inloop.viewmodel.AbstractViewModel;

import org.apache.commons.lang3.StringUtils;

public class CreateGroupViewModel extends AbstractViewModel<ICreateGroupView> {
    String mGroupName;
    String mGroupId;
    String mGroupBrief;
    String mJoinType;
    /**
     * Filled by createMTGroup as an output parameter; getGroupId reads it, so call that only after
     * a create has run.
     */
    MTOString groupPublicId;
    /**
     * Assigned in each background task before joiningWay is called, because joiningWay needs it to
     * load the option strings.
     */
    Context context;
    boolean mLoading;
    /**
     * Becomes true only after an update succeeds while a view is bound.
     */
    boolean isUpdateSuccess;

    public boolean isUpdateSuccess() {
        return isUpdateSuccess;
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mGroupName = "";
        mGroupBrief = "";
        mJoinType = "";
        // assign a default value
        mLoading = false;
        isUpdateSuccess = false;
    }
    public void setGroupId(String groupId){
        mGroupId = groupId;
    }

    public void setGroupName(String groupName){
        mGroupName = groupName;
    }
    /**
     * Returns the public id from the last create, not mGroupId.
     */
    public String getGroupId(){
        return this.groupPublicId.value;
    }
    public void setGroupBrief(String groupBrief){
        mGroupBrief = groupBrief;
    }
    public void setJoinType(String JoinType){
        mJoinType = JoinType;
    }
    public String getGroupName(){
        return mGroupName;
    }
    public String getGroupBrief(){
        // An empty brief is displayed as a localized placeholder, while mGroupBrief itself stays
        // empty and is what gets submitted.
        if (mGroupBrief.equals("")){
            return MTestMApplication.sContext.getString(R.string.description_not_set);
        }
        return mGroupBrief;
    }
    public String getJoinType(){
        return  mJoinType;
    }
    public void createGroup(){
        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                context = MTestMApplication.sContext;
                // The name limit is 16 characters when either Globals flag is set and 32
                // otherwise, with a minimum of 2. E.g. a 20-character name passes with 32 but
                // fails with 16.
                int maxLength = 32;
                if (Globals.isMTestMCN()||Globals.isMTestMEECN())
                    maxLength = 16;
                if ( StringUtils.isEmpty(mGroupName) || mGroupName.length() < 2 || mGroupName.length() > maxLength ) {
                    errorMessage = context.getString(R.string.group_name_emptying);
                    return null;
                }
                MTOExamManager manager = Globals.examManager();
                // groupID and groupPublicId are output parameters; only groupPublicId is kept and
                // passed to the view.
                MTOString groupID = new MTOString();
                groupPublicId = new MTOString();
                ret = manager.createMTGroup(mGroupName, mGroupBrief,
                        joiningWay(mJoinType),groupID, groupPublicId);
                if (ret != 0)
                    errorMessage = manager.getError().getLocalizedMessage();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();

                // ret stays -1 when validation fails, so the error branch shows the validation
                // message.
                if ( ret == 0 ) {
                    if (getView() != null)
                        getView().onCreateSuccess(groupPublicId.value);
                } else {
                    if ( getView() != null )
                        getView().alertMessage( errorMessage );
                }
                // Reset in both outcomes so the form can be submitted again.
                mLoading = false;
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

    }
    public void updateGroup() {
        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                context = MTestMApplication.sContext;
                int maxLength = 32;
                if (Globals.isMTestMCN()||Globals.isMTestMEECN())
                    maxLength = 16;
                if ( StringUtils.isEmpty(mGroupName) || mGroupName.length() < 2 || mGroupName.length() > maxLength ) {
                    errorMessage = context.getString(R.string.group_name_emptying);
                    return null;
                }
                MTOExamManager manager = Globals.examManager();
                // Updates the group identified by mGroupId, which must be set through setGroupId
                // first.
                ret = manager.updateMTGroup(mGroupId, mGroupName, mGroupBrief, joiningWay(mJoinType));
                if (ret != 0)
                    errorMessage = manager.getError().getLocalizedMessage();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                if ( ret == 0 ) {
                    if (getView() != null) {
                        isUpdateSuccess = true;
                        getView().onUpdateSuccess();
                    }
                } else {
                    if ( getView() != null )
                        getView().alertMessage( errorMessage );
                }
                mLoading = false;
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

    }

    @Override
    public void onBindView(ICreateGroupView view) {
        super.onBindView(view);
    }
    /**
     * Maps the displayed join option to a code: everybody can join is 0, needs verification is 1,
     * nobody can join is 2. Any other text, including an empty string, falls back to 0. context
     * must be set first; the background tasks, its only callers here, assign it before calling.
     */
    public int joiningWay(String jType){
        if (jType.equals(context.getString(R.string.everybody_can_join)))
            return 0;
        else if (jType.equals(context.getString(R.string.need_verification)))
            return 1;
        else if (jType.equals(context.getString(R.string.nobo_can_join)))
            return 2;
        else
            return 0;
    }
}
