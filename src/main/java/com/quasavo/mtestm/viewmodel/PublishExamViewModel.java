/*
 * Lets the user share a locally stored exam with one or more groups they created. On bind it loads
 * those groups once into list and pre-ticks the group whose id came in the arguments. The view
 * toggles ticks through setIsChoose, which keeps chooseNumber in step. publishExam then sends the
 * ticked group ids, the exam's server id and the text set by setMessage. A single mLoading flag
 * keeps the group load and the publish from overlapping, and each task clears it in onPostExecute.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.model.ChooseGroup;
import com.quasavo.mtestm.viewinterface.IPublishExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class PublishExamViewModel extends AbstractViewModel<IPublishExamView> {

    public static final String ARG_EXAMID = "ARG_EXAMID";
    static final String ARG_EXAMTITLE = "ARG_EXAMTITLE";
    static final String ARG_DESC = "ARG_DESC";
    static final String ARG_COUNT = "ARG_COUNT";
    static final String ARG_STORAGE = "ARG_STORAGE";
    static final String ARG_DURATION = "ARG_DURATION";
    static final String ARG_MAX_SCORE = "ARG_MAX_SCORE";
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";

    /**
     * Local exam id; publishExam looks the exam up by this id to get its server id.
     */
    String examId;
    String title;
    String desc;
    int count;
    long storage;
    int duration;
    String maxScore;
    /**
     * Group to tick when the groups load; it may match none of them.
     */
    String groupId;
    ArrayList<ChooseGroup> list;
    /**
     * Text sent with the share; it stays null until setMessage is called.
     */
    String message;
    /**
     * Number of selected groups. getGroup and setIsChoose recount it.
     */
    int chooseNumber = 0;
    String[] groups_id;
    boolean mLoading;

    public void setMessage(String s) {
        message = s;
    }

    public String getTitle() {
        return title;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getChooseNumber() {
        return chooseNumber;
    }

    public String getDesc() {
        return desc;
    }

    public int getCount() {
        return count;
    }

    public long getStorage() {
        return storage;
    }

    public int getDuration() {
        return duration;
    }

    public String getMaxScore() {
        return maxScore;
    }

    /**
     * The exam details come only from the arguments and are read back through the getters; nothing
     * is restored from saved state. list starts empty, so the first getGroup fetches the groups.
     */
    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        if (args != null) {
            groupId = args.getString(ARG_GROUP_ID);
            title = args.getString(ARG_EXAMTITLE);
            desc = args.getString(ARG_DESC);
            count = args.getInt(ARG_COUNT);
            storage = args.getLong(ARG_STORAGE);
            duration = args.getInt(ARG_DURATION);
            maxScore = args.getString(ARG_MAX_SCORE);
            examId = args.getString(ARG_EXAMID);
        }
        mLoading = false;
        list = new ArrayList<>();
    }

    @Override
    public void onBindView(IPublishExamView view) {
        super.onBindView(view);
        getGroup();
    }

    public void getGroup() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            private MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                // A rebind keeps the groups loaded before and the ticks on them.
                if (!list.isEmpty())
                    return null;
                MTOExamManager emMgr = Globals.examManager();

                // A null array means failure, and the manager's error is shown. An empty array
                // leaves list empty, so the next bind fetches again.
                MTOGroup[] groups = emMgr.getMTGroupsCreated();
                if (groups == null) {
                    error = emMgr.getError();
                    return null;
                }
                for (int i = 0; i < groups.length; i++) {
                    ChooseGroup chooseGroup = new ChooseGroup();
                    chooseGroup.groupId = groups[i].Id();
                    chooseGroup.groupName = groups[i].name();
                    if (groups[i].Id().equals(groupId)) {
                        chooseGroup.isChoose = true;
                        // Incremented rather than recounted, which works because this loop runs
                        // only while list is empty and so no tick exists yet.
                        chooseNumber++;
                    } else {
                        chooseGroup.isChoose = false;
                    }

                    list.add(chooseGroup);
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    if (error != null) {
                        getView().alertMessage(error);
                    } else {
                        getView().setGroup(list);
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void publishExam() {
        // The group check comes before the mLoading check, so with no ticks the message appears
        // even while a task is running.
        if (chooseNumber == 0) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.choose_a_group));
            }
            return;
        }
        if (mLoading) {
            return;
        }
        mLoading = true;
        int j = 0;
        // The array is sized by chooseNumber, so chooseNumber must equal the number of ticked
        // entries. Ids keep list order: ticks at positions 0 and 2 out of three give those two
        // groups' ids.
        groups_id = new String[chooseNumber];
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChoose) {
                groups_id[j] = list.get(i).groupId;
                j++;
            }
        }

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            int ret = 0;
            MTOExam exam;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager emMgr = Globals.examManager();
                exam = emMgr.localGetExam(examId);
                // A missing local exam skips the share and leaves ret at 0, so no error is set and
                // onPostExecute reports the not-found case instead.
                if (exam != null) {
                    ret = emMgr.createMTGroupShare(groups_id, exam.serverId(), message);
                }

                if (ret != 0) {
                    error = emMgr.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (exam == null) {
                    if (getView() != null) {
                        getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_exam_local));
                    }
                } else {
                    if (getView() != null) {
                        getView().publishSuccess();
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Recounts the ticks with a full scan instead of adding or subtracting one, so setting a tick
     * that is already set keeps the count right. position must be a valid index into list.
     */
    public void setIsChoose(int position, boolean isChoose) {
        list.get(position).isChoose = isChoose;
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChoose) {
                n++;
            }
        }
        chooseNumber = n;

    }
}
