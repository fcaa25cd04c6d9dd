/*
 * Backs the screen that publishes an exam as homework to chosen groups. onCreate loads the exam's
 * title, description, duration and maximum score as defaults, and the view then changes fields
 * through the setters. Each bind reloads the teacher's groups into list. publishHomework checks
 * the title, the description, that at least one group is ticked and the deadline, in that order,
 * and stops with an alert at the first failure. It then uploads on a background thread and polls
 * progress into the view, while mLoading blocks a second upload until the first ends in success or
 * an error.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOUploadExamTask;
import com.quasavo.mtestm.model.ChooseGroup;
import com.quasavo.mtestm.util.DateUtil;
import com.quasavo.mtestm.viewinterface.IPublishHomeworkView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class PublishHomeworkViewModel extends AbstractViewModel<IPublishHomeworkView>{
    /**
     * Bundle keys read in onCreate; the groupId taken from ARG_GROUP_ID decides which group starts
     * ticked when the groups load.
     */
    static final String ARG_EXAMID = "ARG_EXAMID";
    static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    /**
     * Shared by every date string this class returns, so the start, end and current-time texts all
     * use the same 24-hour, minute-precision layout.
     */
    private final String FORMAT_STR = "yyyy-MM-dd HH:mm";

    String examId;
    String desc;
    String title;
    /**
     * Stored as 60 times the value that getDuration reports and setDuration takes, and sent to the
     * upload as stored.
     */
    int duration;
    float passScore;
    Date started;
    Date ended;
    /**
     * Text form of the exam's maximum; getPassScore strips any percent sign from it before
     * parsing.
     */
    String maxScore;
    boolean seeResultAfterEnd;
    boolean randomQuestions;
    String groupId;
    String[] groups_id;
    String mStarted;
    String mEnded;
    boolean mLoading;
    boolean mSuccess;
    int optionNoType;
    /**
     * Running count changed by setIsChoose; publishHomework recounts it from list before use, so
     * drift here never reaches the upload.
     */
    int chooseNumber = 1;
    /**
     * While true, publishHomework overwrites started with the current time, so a start given
     * through setStarted only takes effect after setStartNow(false).
     */
    boolean isStartNow = true;
    int redoMode = 0;
    boolean rankExcluded = false;
    boolean hideCorrectAnswer = false;
    boolean redoCanGiveHint = false;
    boolean cannotHalfwayQuit = false;
    int maxSwitchAppTimes = 0;
    int oneSwitchDuration = 5;
    /**
     * Group choices shown by the view; getGroup fills it once, and publishHomework reads the
     * ticked entries.
     */
    ArrayList<ChooseGroup> list;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        if (arguments != null) {
            examId = arguments.getString(ARG_EXAMID);
            groupId = arguments.getString(ARG_GROUP_ID);
        }

        // examId and groupId are only taken from arguments, so they must be put there
        // before this lookup.
        MTOExam exam = Globals.examManager().localGetExam(examId);
        desc = exam.desc();
        title = exam.title();
        duration = exam.duration();
        // Any duration of 60 or less, or 7200 or more, becomes 7200, which getDuration shows as
        // 120; a duration of 3000 is kept and shows as 50.
        if(duration <= 60 || duration >= 7200){ // 推荐考试时间
            duration = 7200;
        }
        maxScore = exam.realMaximumScore();
        // Result visibility, question shuffling and both dates start cleared on each creation, so
        // ended has to be set through setEnded before publishing can pass its checks.
        seeResultAfterEnd = false;
        randomQuestions = false;
        mLoading = false;
        started = null;
        ended = null;
        list = new ArrayList<>();
    }

    public Date ended(){
        return ended;
    }

    public Date started(){
        return started;
    }

    public String getEndedStr(){
        return DateUtil.format(ended, FORMAT_STR);
    }

    public String getStartedStr(){
        return DateUtil.format(started,FORMAT_STR);
    }
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * position indexes list; publishHomework reads the isChoose flag set on that ChooseGroup,
     * while the counter is only a running tally.
     */
    public void setIsChoose(int position , boolean b){
        if(b) chooseNumber ++;
        else chooseNumber --;
        list.get(position).isChoose = b;
    }


    public String getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(String maxScore) {
        this.maxScore = maxScore;
    }

    public void setEnded(Date ended) {
        this.ended = ended;
    }


    public String getExamId() {
        return examId;
    }

    public void setExamId(String examId) {
        this.examId = examId;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOptionNoType(int type){
        optionNoType = type;
    }

    /**
     * Any nonzero i turns on showing results after the end; 0 turns it off.
     */
    public void setSeeResult(int i){
        seeResultAfterEnd = i == 0 ? false : true;
    }

    public void setRankExcluded(boolean isChecked){
        rankExcluded = isChecked;
    }

    public void setHideCorrectAnswer(boolean isChecked){
        hideCorrectAnswer = isChecked;
    }

    public void setRedoCanGiveHint(boolean isChecked){
        redoCanGiveHint = isChecked;
    }

    public boolean cannotHalfwayQuit(){
        return cannotHalfwayQuit;
    }

    public void setCannotHalfwayQuit(boolean isChecked){
        cannotHalfwayQuit = isChecked;
    }

    public int maxSwitchAppTimes(){
        return maxSwitchAppTimes;
    }

    public void setMaxSwitchAppTimes(int times){
        maxSwitchAppTimes = times;
    }

    public int oneSwitchDuration(){
        return oneSwitchDuration;
    }

    public void setOneSwitchDuration(int seconds){
        oneSwitchDuration = seconds;
    }

    /**
     * Integer division drops the remainder, so a stored 5430 reads back as 90.
     */
    public int getDuration() {
        return duration / 60;
    }

    /**
     * Takes the unit that getDuration returns and multiplies it by 60, so 45 stores 2700.
     */
    public void setDuration(int duration) {
        this.duration = duration * 60;
    }

    /**
     * Derived from maxScore, not from the passScore field: "100%" becomes 100 and then 60.0, and
     * text that fails to parse gives 0. The upload sends the passScore field, which only
     * setPassScore changes.
     */
    public float getPassScore() {
        String s = maxScore.replace("%", "");
        float f = 0;
        try
        {
            f = Float.parseFloat(s);
            f *= 0.6;
        }
        catch (Exception ex)
        {
            f = 0;
        }
        return f;
    }

    public void setPassScore(float passScore) {
        this.passScore = passScore;
    }

    public Date getStarted()
    {
        return started;
    }

    public void setStarted(Date started){
        this.started = started;
    }


    public void setRedoMode(int mode){
        redoMode = mode;
    }

    public void setRandomQuestions(boolean isChecked) {
        randomQuestions = isChecked;
    }

    public void setStartNow(boolean startNow){
        isStartNow = startNow;
    }

    /**
     * Runs on the main thread. Each failed check returns early with an alert; otherwise the upload
     * runs in the background and the view gets progress, then publishSuccess or an error alert.
     */
    public void publishHomework(){
        if(TextUtils.isEmpty(title)){
            if(getView() != null)
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.title_cannot_be_empty));
            return;
        }

        if(TextUtils.isEmpty(desc)){
            if(getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.desc_cannot_be_empty));
            }
            return;
        }
        // Recounts from the flags in list rather than trusting the running tally kept by
        // setIsChoose.
        chooseNumber = 0;
        for(int i = 0 ; i < list.size() ; i ++){
            if(list.get(i).isChoose) chooseNumber++;
        }
        if(chooseNumber == 0) {
            if (getView() != null)
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.select_at_least_one_group));
            return;
        }
        // A second pass copies the ticked group ids in list order, so flags false, true, true give
        // a two-element array holding the second and third ids.
        groups_id = new String[chooseNumber];
        int k = 0;
        for(int i = 0 ; i < list.size() ; i ++){
            if(list.get(i).isChoose){
                groups_id[k] = list.get(i).groupId;
                k++;
            }
        }
        if(groups_id.length == 0){
            if(getView() != null)
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.select_at_least_one_group));
            return;
        }
        // The start time is stamped here, after the group checks, so it reflects the moment of
        // publishing.
        if(isStartNow){
            started = new Date();
        }

        if(ended == null){
            if(getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.deadline_is_empty));
            }
            return;
        }
        if(ended.before(started)){//如果结束时间在即刻起来之前表示有问题.
            if(getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.deadline_earlier_release));
            }
            return;
        }
        // A tap while an upload is running returns here, after the checks above, and starts no
        // second task.
        if(mLoading) return;
        if(getView() != null) {
            getView().keepScreenOn(true);
        }
        mLoading = true;
        if(getView() != null) {
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.uploading));
        }
        new AsyncTask<Void, Integer, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                int ret, total, prog;
                boolean pub = false, running;
                mSuccess = false;
                // Each publish builds a new upload task from the handles of the local database and
                // the account.
                MTOUploadExamTask task = new MTOUploadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
                ret = task.uploadHomework(examId,
                        title,
                        desc,
                        optionNoType,
                        duration,
                        groups_id,
                        passScore,
                        started,
                        ended,
                        seeResultAfterEnd,
                        randomQuestions,
                        redoMode,
                        rankExcluded,
                        hideCorrectAnswer,
                        redoCanGiveHint,
                        cannotHalfwayQuit,
                        maxSwitchAppTimes,
                        oneSwitchDuration);
                // A ret of 0 means the upload began. The loop then polls progress and total every
                // 200 ms and passes them to the main thread until running() turns false.
                if (ret == 0) {
                    do {
                        prog = task.progress();
                        total = task.total();
                        publishProgress(prog, total);
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex) {
                        }
                        running = task.running();
                    } while (running);
                    // The final result comes from waitTillFinish; only 0 counts as published, and
                    // any other value takes the task's error.
                    ret = task.waitTillFinish();
                    if (ret == 0)
                        pub = true;
                }
                if(pub){
                    mSuccess = true;
                }else {
                    error = task.getError();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if(getView() != null) {
                    getView().setProgressWithProgress(values[0]);
                }
                if(getView() != null) {
                    getView().setProgressWithMax(values[1]);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Cleared before the view calls so that a retry is possible even with no view
                // bound; mSuccess was set on the background thread and is read here after that
                // work finished.
                mLoading = false;
                if(getView() != null) {
                    getView().keepScreenOn(false);
                }
                if(getView() != null) {
                    getView().stopIndicator();
                }
                if (mSuccess) {
                    if(getView() != null) {
                        getView().publishSuccess();
                    }
                } else {
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the groups the user created. The one matching groupId starts out selected. Items are
     * built on the background thread and fill list on the main thread once, so a rebind keeps the
     * groups ticked before it.
     */
    public void getGroup() {

        new AsyncTask<Void, Void, Void>() {

            MTOError error = null;
            ArrayList<ChooseGroup> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                // A null array means the request failed, and the manager's error is then shown
                // instead of the groups.
                MTOGroup[] groups = mgr.getMTGroupsCreated();

                if (groups == null) {
                    error = mgr.getError();
                    return null;
                }
                int l = groups.length;
                for(int j = 0 ; j < l ; j ++) {
                    ChooseGroup item = new ChooseGroup();
                    item.groupId = groups[j].Id();
                    item.groupName = groups[j].name();
                    // When no ARG_GROUP_ID was given, groupId is null, equals returns false and no
                    // group starts ticked.
                    if(item.groupId.equals(groupId)) {
                        item.isChoose = true;
                    }else {
                        item.isChoose = false;
                    }
                    loaded.add(item);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (error == null && list.isEmpty()) {
                    list.addAll(loaded);
                }
                if (getView() != null) {
                    if (error != null) {
                        getView().alertMessage(error);
                    } else {
                        // The view receives this same list instance, not a copy.
                        getView().setGroup(list);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Current time in FORMAT_STR, for display only; started is not changed.
     */
    public String getTimeNow(){
        return DateUtil.format(new Date(),FORMAT_STR);
    }

    /**
     * Passes 366 to DateUtil.getDateAfter and formats the result with FORMAT_STR; it gives a
     * default deadline text but does not set ended.
     */
    public String getTimeAYearAfter(){
        Date now = new Date();
        int year = 366;
        Date yearAfter = DateUtil.getDateAfter(now, year);

        return DateUtil.format(yearAfter, FORMAT_STR);
    }

    @Override
    public void onBindView(IPublishHomeworkView view) {
        super.onBindView(view);

        getGroup(); // 加载课程
    }
}
