/*
 * Shows one group notice passed in through the arguments and lets the user delete it. onCreate
 * reads the serialized GroupNotice and a can-delete flag, and binding a view shows the notice.
 * deleteNotice calls the exam manager on a background thread behind an mLoading guard. On success
 * it posts group, group-list and notice-list update callbacks before telling the view.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.model.GroupNotice;
import com.quasavo.mtestm.viewinterface.IGroupNoticeDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

public class GroupNoticeDetailViewModel extends AbstractViewModel<IGroupNoticeDetailView> {

	public static final String ARG_GROUP_NOTICE = "ARG_GROUP_NOTICE";
    public static final String ARG_CAN_DELETE = "ARG_CAN_DELETE";
	GroupNotice mNotice;
    boolean mLoading = false;
    boolean mCanDelete = true;

	/**
	 * Result code of the last deletion; -1 until a deletion's background work finishes.
	 */
	int ret;

	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		ret = -1;
		// arguments must be non-null here, since it is dereferenced without a check.
		mNotice = (GroupNotice)arguments.getSerializable(ARG_GROUP_NOTICE);
        // getBoolean returns false when the key is absent, which replaces the field's initial
        // true.
        mCanDelete = arguments.getBoolean(ARG_CAN_DELETE);
	}

    @Override
	public void onBindView(IGroupNoticeDetailView iView) {
		super.onBindView(iView);
		showOrg();
	}

    public boolean getCanDelete() {
        return mCanDelete;
    }
	public void showOrg(){
		if(getView()!=null){
			getView().showGroupNotice(mNotice);
		}
	}

    public void deleteNotice() {
        // A delete requested while one runs is ignored.
        if (mLoading)
            return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if( getView()!=null){
                    getView().startIndicatorWithMessage();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.deleteMTGroupNotice(mNotice.id);
                // Any nonzero code is treated as failure.
                if(ret!=0){
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void contacts) {
                super.onPostExecute(contacts);
                if(getView()!=null){
                    getView().stopIndicator();
                }

                if(error!=null){
                    if(getView()!=null){
                        getView().alertMessage(error);
                    }
                }
                else{
                    // Posted only on success, so listeners see the update before the view is told
                    // the notice is gone.
                    MainListener.getInstance().postGroupsUpdatedCallback();
                    MainListener.getInstance().postGroupUpdatedCallback();
                    MainListener.getInstance().postGroupNoticesUpdatedCallback();

                    if(getView()!=null){
                        getView().deleteNoticeSuccess();
                    }
                }
                // Cleared on both the error and the success path, after the view has been updated.
                mLoading = false;
                }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
