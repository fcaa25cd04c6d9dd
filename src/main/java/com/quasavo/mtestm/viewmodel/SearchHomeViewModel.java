/*
 * Loads the four lists of the search home screen: hot exams, top exams, hot-level exams and hot
 * bundles. reloadData first tries a disk cache whose keys carry the current company id, and asks
 * the exam manager for the discovery home only when any list is missing there. It builds the lists
 * on an AsyncTask worker, swaps them into this object on the main thread, then calls the view's
 * showHome. needReload compares mLastFetchTime against a two-hour window, and the account
 * callbacks zero that time to force the next reload. The lists and fetch time go through the
 * instance-state Bundle, and the account listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPublicExam;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.ExamBundle;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.util.ACache;
import com.quasavo.mtestm.viewinterface.ISearchHomeView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class SearchHomeViewModel extends AbstractViewModel<ISearchHomeView>
        implements AccountListener {
    static final String TAG = "SearchExamViewModel";

    ArrayList<PublicExam> mHotExams;
    ArrayList<PublicExam> mHotLevelExams;
    ArrayList<PublicExam> mTopExams;
    ArrayList<ExamBundle> mHotBundles;
    /**
     * Guards reloadData against overlapping runs. It is set before the task starts and cleared
     * only at the end of onPostExecute.
     */
    boolean mIsReloading;
    /**
     * Epoch milliseconds of the last successful server fetch; 0 means never fetched or invalidated
     * by an account change. A load served from the cache leaves it unchanged.
     */
    long mLastFetchTime;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mHotExams = null;
        mHotLevelExams = null;
        mIsReloading = false;
        mLastFetchTime = 0;

        // Restores the lists written by onSaveInstanceState, so a recreated screen can show data
        // before any reload.
        if (savedInstanceState != null) {
            mHotExams = (ArrayList<PublicExam>)savedInstanceState.getSerializable("hot_exams");
            mTopExams = (ArrayList<PublicExam>)savedInstanceState.getSerializable("top_exams");
            mHotLevelExams = (ArrayList<PublicExam>)savedInstanceState.getSerializable("hot_level_exams");
            mHotBundles = (ArrayList<ExamBundle>)savedInstanceState.getSerializable("hot_bundles");
            mLastFetchTime = savedInstanceState.getLong("last_fetch_time");
        }

        // Lets onAccountLoginLogout and onAccountProfileChanged reset mLastFetchTime; it is paired
        // with the unregister in onDestroy.
        MainListener.getInstance().registAccountListener(this);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onBindView(ISearchHomeView iSSExamView){
        super.onBindView( iSSExamView);
    }

    /**
     * Returns true when nothing has been fetched yet or the last fetch is more than two hours old.
     * For example, a fetch 3 hours ago gives delta 10800 > 7200, so true; exactly 7200 seconds
     * gives false.
     */
    public boolean needReload(){
        if(mLastFetchTime == 0){
            return true;
        }

        Date now = new Date();
        long delta = (now.getTime() - mLastFetchTime) / 1000; //seconds

        if(delta > 60 * 60 * 2){ // 2 hours
            return true;
        } else {
            return false;
        }
    }

    public void reloadData(){
        // A second call while a load is running is dropped rather than queued.
        if(mIsReloading){
            return;
        }
        mIsReloading = true;

        new AsyncTask<Void,Void,Void>(){
            MTOError error= null;
            // Lists are built here on the worker thread and handed to the view model in
            // onPostExecute, so the getters never see a list that is still being filled.
            ArrayList<PublicExam> mHotExams;
            ArrayList<PublicExam> mHotLevelExams;
            ArrayList<PublicExam> mTopExams;
            ArrayList<ExamBundle> mHotBundles;
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();

                // The company id suffix gives each company its own cached lists, so switching
                // company does not show another company's exams.
                String hotExamsKey = "search_home_hot_exams_" + Globals.account().getCurrentCompanyId();
                String topExamsKey = "search_home_top_exams_" +  Globals.account().getCurrentCompanyId();
                String hotLevelExamsKey = "search_home_hot_level_exams_" +  Globals.account().getCurrentCompanyId();
                String hotBundlesKey = "search_home_hot_bundles_" +  Globals.account().getCurrentCompanyId();

                ACache cache = null;
                try {
                    cache = ACache.get(MTestMApplication.sContext);
                    mHotExams = (ArrayList<PublicExam>) cache.getAsObject(hotExamsKey);
                    mTopExams = (ArrayList<PublicExam>) cache.getAsObject(topExamsKey);
                    mHotLevelExams = (ArrayList<PublicExam>) cache.getAsObject(hotLevelExamsKey);
                    mHotBundles = (ArrayList<ExamBundle>) cache.getAsObject(hotBundlesKey);
                } catch (RuntimeException e) {
                    mHotExams = null;
                    mTopExams = null;
                    mHotLevelExams = null;
                    mHotBundles = null;
                }

                // If even one list is missing, all four are refetched together, so the screen
                // never mixes cached and fresh lists.
                if(mHotExams == null || mTopExams == null
                        || mHotLevelExams == null || mHotBundles == null) {
                    mHotExams = new ArrayList<PublicExam>();
                    mTopExams = new ArrayList<PublicExam>();
                    mHotLevelExams= new ArrayList<PublicExam>();
                    mHotBundles = new ArrayList<ExamBundle>();

                    // A result of 0 means success. On any other result the four lists stay empty,
                    // nothing is cached and mLastFetchTime is not updated.
                    int ok = manager.getDiscoveryHome();
                    if (ok == 0) {
                        Date now = new Date();
                        // This writes the outer view-model field from the worker thread, because
                        // the task declares no field of that name.
                        mLastFetchTime = now.getTime();

                        MTOPublicExam[] hotExams = manager.getDiscoveryHomeHotExams();
                        if (hotExams != null) {
                            for (int i = 0; i < hotExams.length; i++) {
                                PublicExam pe = new PublicExam(hotExams[i]);
                                mHotExams.add(pe);
                            }
                        }

                        MTOPublicExam[] topExams = manager.getDiscoveryHomeTopExams();
                        if (topExams != null) {
                            for (int i = 0; i < topExams.length; i++) {
                                PublicExam pe = new PublicExam(topExams[i]);
                                mTopExams.add(pe);
                            }
                        }

                        MTOPublicExam[] hotLevelExams = manager.getDiscoveryHomeHotLevelExams();
                        if (hotLevelExams != null) {
                            for (int i = 0; i < hotLevelExams.length; i++){
                                PublicExam examHotLevel = new PublicExam(hotLevelExams[i]);
                                mHotLevelExams.add(examHotLevel);
                            }
                        }

                        MTOBundle[] hotBundles = manager.getDiscoveryHomeHotBundles();
                        if (hotBundles != null) {
                            for (int i = 0; i < hotBundles.length; i++){
                                ExamBundle bundle = new ExamBundle(hotBundles[i]);
                                mHotBundles.add(bundle);
                            }
                        }

                        // Each list is stored for 60 * 60 * 6 = 21600 seconds, longer than the
                        // two-hour needReload window, so a reload inside that span can be served
                        // from the cache.
                        if(cache != null){
                            cache.put(hotExamsKey, mHotExams, 60 * 60 * 6); // 6 hours
                            cache.put(topExamsKey, mTopExams, 60 * 60 * 6);
                            cache.put(hotLevelExamsKey, mHotLevelExams, 60 * 60 * 6);
                            cache.put(hotBundlesKey, mHotBundles, 60 * 60 * 6);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                SearchHomeViewModel.this.mHotExams = mHotExams;
                SearchHomeViewModel.this.mTopExams = mTopExams;
                SearchHomeViewModel.this.mHotLevelExams = mHotLevelExams;
                SearchHomeViewModel.this.mHotBundles = mHotBundles;
                showView();

                if(error != null){
                    if(getView() != null){
                        getView().alertMessage(error);
                    }
                }
                // The flag is cleared last so that a reload started from showHome is still
                // rejected until this one has finished publishing.
                mIsReloading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * These getters return null until a reload finishes or saved state is restored.
     */
    public ArrayList<PublicExam> getHotExams(){
        return mHotExams;
    }
    public ArrayList<PublicExam> getTopExams(){
        return mTopExams;
    }
    public ArrayList<PublicExam> getHotLevelExams(){
        return mHotLevelExams;
    }
    public ArrayList<ExamBundle> getHotBundles(){
        return mHotBundles;
    }

    void showView(){
        if(getView() == null){
            return;
        }
        getView().showHome();
    }

    public String examId(PublicExam exam){
        return exam.serverId;
    }

    public String examTitle(PublicExam exam){
        // Joins title and version, so title "Algebra" with version "2" gives "Algebra v2".
        return String.format("%s v%s", exam.title, exam.version);
    }

    public String examAuthor(PublicExam exam){
        // Prefers the name from the locally known contact and falls back to the author name stored
        // with the exam when no contact matches authorId.
        MTOUser user = Globals.contactManager().localGetContact(exam.authorId);
        if(user == null){
            return exam.authorName;
        }
        return user.displayedName();
    }

    public String examFavorited(PublicExam exam){
        // The raw count is formatted by MTODataConverter.localizedCount for display;
        // examDownloaded does the same for the download count.
        return MTODataConverter.localizedCount(exam.favorited);
    }

    public String examDownloaded(PublicExam exam){
        return MTODataConverter.localizedCount(exam.downloaded);
    }

    @Override
    public void onAccountLoginLogout() {
        // A zero fetch time makes needReload return true, so the next check reloads for the new
        // account.
        mLastFetchTime = 0;
    }

    @Override
    public void onAccountProfileChanged() {
        mLastFetchTime = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate.
        outState.putSerializable("hot_exams", mHotExams);
        outState.putSerializable("hot_level_exams", mHotLevelExams);
        outState.putSerializable("top_exams", mTopExams);
        outState.putSerializable("hot_bundles", mHotBundles);
        outState.putLong("last_fetch_time", mLastFetchTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances the registration in onCreate so the listener does not keep calling into a
        // destroyed view model.
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
