/*
 * Backs the home screen by gathering carousel banners, "guess you like" public exams, recent exams
 * and statistics from the global exam manager and handing them to the bound IHomeView. A dirty
 * flag, mDataUpdated, starts true and is set again by exam, folder, edit and account events
 * received through MainListener. reloadData refetches only while that flag is true and otherwise
 * just re-shows what it already holds. The guess-you-like list is read first from an ACache entry
 * keyed by user id, is fetched from the manager only when that entry is missing or empty, and is
 * then cached; logging in or out drops the entry. Listeners registered in onCreate are removed in
 * onDestroy, and the flag and lists survive recreation through the saved-instance bundle.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamsPromotion;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPublicExam;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.EditExamListener;
import com.quasavo.mtestm.listenerinterface.ExamListListener;
import com.quasavo.mtestm.listenerinterface.ExamListener;
import com.quasavo.mtestm.model.Carousel;
import com.quasavo.mtestm.model.ExamsPromotion;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.model.UserExam;
import com.quasavo.mtestm.util.ACache;
import com.quasavo.mtestm.viewinterface.IHomeView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class HomeViewModel extends AbstractViewModel<IHomeView>
        implements ExamListListener, ExamListener, AccountListener, EditExamListener {
    static final String TAG = "HomeViewModel";

    /**
     * Parallel lists filled together by initBannerData: index i of each list refers to the same
     * carousel entry, so the three lists always have equal length.
     */
    ArrayList<String> mBannerImageUrls;
    ArrayList<String> mBannerWebUrls;
    ArrayList<String> mBannerTitles;
    /**
     * Rebuilt in place by getCarousels and written to the saved-instance bundle.
     */
    ArrayList<Carousel> mCarousels;
    /**
     * True when the home data must be refetched; reloadData's background task clears it after
     * loading.
     */
    boolean mDataUpdated;

    ArrayList<PublicExam> mGuessYouLikeExams;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Defaults are set before any restore, so a fresh start without a bundle makes the first
        // reloadData do a full load.
        mDataUpdated = true;
        mCarousels = new ArrayList<>();
        mGuessYouLikeExams = new ArrayList<>();

        // Restored values replace the defaults; Bundle.getSerializable returns null for a missing
        // key, so either list can end up null here.
        if (savedInstanceState != null) {
            mDataUpdated = savedInstanceState.getBoolean("data_updated");
            mCarousels = (ArrayList<Carousel>) savedInstanceState.getSerializable("carousels");
            mGuessYouLikeExams = (ArrayList<PublicExam>) savedInstanceState.getSerializable("guess_you_like_exams");
        }

        // The MainListener singleton keeps these registrations until onDestroy removes each one,
        // so events reach this view model for its whole life.
        MainListener.getInstance().registExamListener(this);
        MainListener.getInstance().registExamListListener(this);
        MainListener.getInstance().registEditExamListener(this);
        MainListener.getInstance().registAccountListener(this);

        // Banners are built synchronously, so the banner getters return non-null lists as soon as
        // onCreate has run.
        initBannerData();
    }

    public boolean dataUpdated() {
        return mDataUpdated;
    }

    @Override
    public void onBindView(final IHomeView V) {
        super.onBindView(V);
    }

    /**
     * Rebuilds the list in place from index 0 and stops at the first index where localGetCarousel
     * does not return 1. Entries with an empty image URL are skipped.
     */
    public ArrayList<Carousel> getCarousels() {
        MTOExamManager mgr = Globals.examManager();
        int idx = 0;
        mCarousels.clear();
        while (true) {
            MTOString carouselId = new MTOString();
            MTOString carouselTitle = new MTOString();
            MTOString carouselImageUrl = new MTOString();
            MTOString carouselWebUrl = new MTOString();

            // idx is post-incremented before the check, so skipped entries still advance it; for
            // results 1, 1, 0 at idx 0, 1, 2, the loop reads two entries and stops at the third.
            if (mgr.localGetCarousel(idx++, carouselId, carouselTitle, carouselImageUrl, carouselWebUrl) != 1) {
                break;
            }
            if (TextUtils.isEmpty(carouselImageUrl.value)) {
                continue;
            }
            Carousel carousel = new Carousel(carouselId.value, carouselTitle.value, carouselImageUrl.value,
                    carouselWebUrl.value);
            mCarousels.add(carousel);
        }

        // Returns the field itself, so a caller's reference is cleared and refilled by the next
        // call.
        return mCarousels;
    }

    public void initBannerData() {
        // New lists are created on every call, so lists handed out earlier by the getters keep
        // their old contents.
        mBannerImageUrls = new ArrayList<>();
        mBannerWebUrls = new ArrayList<>();
        mBannerTitles = new ArrayList<>();

        int idx = 0;
        while (true) {
            MTOString carouselId = new MTOString();
            MTOString carouselTitle = new MTOString();
            MTOString carouselImageUrl = new MTOString();
            MTOString carouselWebUrl = new MTOString();
            MTOExamManager mgr = Globals.examManager();
            // The loop ends only when localGetCarousel returns 0; any other return value goes on
            // to the empty-URL check.
            if (0 == mgr.localGetCarousel(idx++, carouselId, carouselTitle, carouselImageUrl, carouselWebUrl)) {
                break;
            }
            // An entry without an image URL is dropped from all three lists at once, which keeps
            // their indexes aligned.
            if (TextUtils.isEmpty(carouselImageUrl.value)) {
                continue;
            }

            mBannerWebUrls.add(carouselWebUrl.value);
            mBannerImageUrls.add(carouselImageUrl.value);
            mBannerTitles.add(carouselTitle.value);
        }
    }

    public ArrayList<String> getBannerImageUrls() {
        return mBannerImageUrls;
    }

    public ArrayList<String> getBannerWebUrls() {
        return mBannerWebUrls;
    }

    public ArrayList<String> getBannerTitles() {
        return mBannerTitles;
    }

    public void reloadData() {
        // When nothing has changed, the held list is shown again without any fetch or cache
        // access.
        if (!mDataUpdated) {
            showView();
            return;
        }

        // Banners are rebuilt on the caller's thread before the background task starts, so the
        // banner getters are current when this method returns.
        initBannerData();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();

                getCarousels();

                // aCache stays null if ACache.get throws, which later skips writing the fetched
                // list back.
                ACache aCache = null;
                try {
                    aCache = ACache.get(MTestMApplication.sContext);
                    // The key ends with the user id, so each account reads and writes its own
                    // cached list.
                    mGuessYouLikeExams = (ArrayList<PublicExam>) aCache.getAsObject("home_guess_you_like_exams_"
                            + Globals.account().userId());
                } catch (RuntimeException e) {
                    mGuessYouLikeExams = null;
                }
                // An empty cached list counts as a miss, the same as a missing entry or a failed
                // read.
                if (mGuessYouLikeExams == null || mGuessYouLikeExams.size() == 0) {
                    MTOPublicExam[] mtoPublicExams = mgr.getUserGuessYouLikeExams(0, 6);
                    // When the manager returns null, the list keeps whatever the cache read left,
                    // which may be null or empty, and nothing is cached.
                    if (mtoPublicExams != null) {
                        mGuessYouLikeExams = new ArrayList<>();
                        for (int i = 0; i < mtoPublicExams.length; ++i) {
                            PublicExam pe = new PublicExam(mtoPublicExams[i]);
                            mGuessYouLikeExams.add(pe);
                        }
                        if (aCache != null) {
                            // cached for six hours
                            aCache.put("home_guess_you_like_exams_" + Globals.account().userId(),
                                    mGuessYouLikeExams,
                                    6 * 3600);
                        }
                    }
                }

                // The flag is cleared even when the fetch returned nothing, so no retry happens
                // until another event sets it again.
                mDataUpdated = false;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the main thread, where showView passes the loaded list to
                // the view.
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        // The view may have detached while the task ran; the list stays in the field and is shown
        // by a later reloadData, because the cleared flag leads straight to showView.
        if (getView() == null) {
            return;
        }

        // The list is passed as null when the cache read threw and the manager also returned null.
        getView().showView(mGuessYouLikeExams);
    }

    public int wrongQuestionCount() {
        MTOInteger questionsCount = new MTOInteger();
        MTOInteger wrongCount = new MTOInteger();
        MTOInteger nextSubExerciseQCount = new MTOInteger();
        MTOInteger notYetSubExerciseCount = new MTOInteger();

        // The manager fills all four holders in one call; only questionsCount is returned, and the
        // other three are discarded.
        Globals.examManager().localGetUserQuestionCount(questionsCount, wrongCount, nextSubExerciseQCount,
                notYetSubExerciseCount);

        return questionsCount.value;
    }

    public int getLocalExamStatistics(MTOInteger answeredQCount, MTOInteger sharedCount, MTOLong duration) {
        Globals.account().getCurrentCompanyId();
        // The result is the manager's return code, while the counts are written into the caller's
        // holder objects.
        return Globals.examManager().localExamStatistics(answeredQCount, sharedCount, duration);
    }

    public int getUDBLocalStatistics(MTOInteger pieceNumForToday, MTOLong pieceNumForTotal,
                                     MTOInteger pieceNumForYesterday, MTOInteger pieceNumAddForTotal,
                                     MTOInteger secondNumForToday, MTOInteger secondNumForThisWeek,
                                     MTOInteger secondNumForThisMonth) {
        // Passes the caller's holders straight through; the manager fills them, and its return
        // value is handed back unchanged.
        return Globals.examManager().udbLocalGetStatistics(pieceNumForToday, pieceNumForTotal, pieceNumForYesterday,
                pieceNumAddForTotal, secondNumForToday, secondNumForThisWeek, secondNumForThisMonth);
    }

    public int getCustomTestStatistics(MTOInteger doneCount, MTOInteger rightCount, MTOInteger wrongCount,
                                       MTOInteger totalSeconds) {
        return Globals.examManager().localGetCustomTestStatistics(doneCount, rightCount, wrongCount, totalSeconds);
    }

    public ArrayList<UserExam> getRecentExams(int count) {
        ArrayList<UserExam> examList = new ArrayList<UserExam>();

        MTOExamManager mgr = Globals.examManager();
        // Ids for which localGetExam returns null are skipped, so the list can be shorter than
        // count, and a null id array yields an empty list.
        String[] exmIds = mgr.localGetRecentExams(0, count);
        if (exmIds != null) {
            for (int i = 0; i < exmIds.length; ++i) {
                MTOExam exam = Globals.examManager().localGetExam(exmIds[i]);
                if (exam == null) {
                    continue;
                }
                UserExam ue = new UserExam();
                ue.id = exam.Id();
                ue.title = exam.title();
                ue.author = exam.author();
                ue.created = exam.created();
                ue.total = exam.questionsCount();

                // count is reset to 0, while the answered and wrong counts are read from the
                // manager for each exam.
                ue.count = 0;
                ue.isLevelExam = exam.isLevelExam();
                MTOInteger aCount = new MTOInteger();
                MTOInteger wrongAnswersCount = new MTOInteger();
                Globals.examManager().localGetExamAnswersCount(ue.id, aCount);
                ue.answeredCount = aCount.value;
                Globals.examManager().localGetExamWrongAnswersCount(ue.id, wrongAnswersCount);
                ue.wrongAnsweredCount = wrongAnswersCount.value;
                examList.add(ue);
            }
        }

        return examList;
    }

    public void getExamsPromotion(final String promotionId) {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            ArrayList<PublicExam> promotionExams;
            ExamsPromotion promotion;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                MTOLong promotionId2 = new MTOLong();

                // The first call returns the exams and writes a numeric promotion id into
                // promotionId2; the second call uses that number to load the promotion details.
                MTOPublicExam[] examsPromotion = mgr.getExamsPromotion(promotionId, promotionId2);
                // Returning here leaves promotionExams null, which onPostExecute treats as failure
                // and reports using the manager's error text.
                if (examsPromotion == null) {
                    return null;
                }

                promotionExams = new ArrayList<>();
                for (int i = 0; i < examsPromotion.length; ++i) {
                    PublicExam pe = new PublicExam(examsPromotion[i]);
                    promotionExams.add(pe);
                }

                MTOExamsPromotion examsPromotion1 = mgr.getExamsPromotion(promotionId2.value);
                // promotion can stay null while promotionExams is set, and getPromotionSuccess
                // then receives a null promotion.
                if (examsPromotion1 != null) {
                    promotion = new ExamsPromotion(examsPromotion1);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The indicator is stopped for both outcomes, and each view call checks getView
                // again because the view can detach while the task runs.
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (promotionExams == null) {
                    if (getView() != null) {
                        getView().alertMessage(Globals.examManager().getError());
                    }
                } else {
                    if (getView() != null) {
                        getView().getPromotionSuccess(promotion, promotionExams);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String created(PublicExam pe) {
        return MTODataConverter.localizedDateFrom(pe.created);
    }

    public String examAuthor(PublicExam pe) {
        MTOUser contact = Globals.contactManager().localGetContact(pe.authorId);
        // A local contact's display name takes precedence over the author name stored in the exam.
        return contact == null ? pe.authorName : contact.displayedName();
    }

    public String examFavorited(PublicExam pe) {
        return MTODataConverter.localizedCount(pe.favorited);
    }

    public String examDownloaded(PublicExam pe) {
        return MTODataConverter.localizedCount(pe.downloaded);
    }

    @Override
    public void onExamOrFolderUpdated() {
        // Only marks the data stale; the refetch waits for the next reloadData.
        mDataUpdated = true;
    }

    @Override
    public void onExamUpdated(String examId) {
        mDataUpdated = true;
    }

    @Override
    public void onAccountLoginLogout() {
        try {
            ACache aCache = ACache.get(MTestMApplication.sContext);
            // The key uses whatever user id the account reports when the event arrives; exceptions
            // from the cache are swallowed, so the banners and the flag are still refreshed.
            aCache.remove("home_guess_you_like_exams_" + Globals.account().userId());
        } catch (RuntimeException e) {
        }

        initBannerData();

        mDataUpdated = true;
    }

    @Override
    public void onAccountProfileChanged() {
    }

    @Override
    public void onEditExamSaved(String s, String folderId) {
        mDataUpdated = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onCreate.
        outState.putBoolean("data_updated", mDataUpdated);
        outState.putSerializable("carousels", mCarousels);
        outState.putSerializable("guess_you_like_exams", mGuessYouLikeExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each unregistration matches a registration made in onCreate.
        MainListener.getInstance().unRegistExamListener(this);
        MainListener.getInstance().unRegistExamListListener(this);
        MainListener.getInstance().unRegistEditExamListener(this);
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
