package com.quasavo.mtestm.common;

import com.quasavo.mtestm.model.UDBQuestionNo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Java facade over a native exam manager. Each wrapper either forwards to a native method or turns
 * raw long handles from it into wrapper objects. Success codes are not uniform across lookups.
 * Some treat a return of 1 as success (getExam, getBundle, udbLocalGetCategory), and others treat
 * 0 as success (getCreatedMTGroup, udbLocalGetFullCategory, localGetExamFullLevel). Check the
 * method at hand before reusing its pattern.
 */
public class MTOExamManager {
    /**
     * This shared instance is written only by createInstance and getInstance. Both are
     * synchronized on the class, so the null check and the assignment cannot interleave between
     * threads. Reads through other paths get no such guard, and the public constructor can still
     * create further instances beside it.
     */
    private static MTOExamManager inst;

    /**
     * No Java code in this class assigns this field. It holds 0 unless it is set through JNI, and
     * getInstanceHandle returns it unchanged.
     */
    private long nativeHandle;

    static public final int MTExamSourceType_Local = 0;
    static public final int MTExamSourceType_MyPublished = 1;
    static public final int MTExamSourceType_OtherPublished = 2;

    static public final int MTExamOrderBy_NameAsc = 0;
    static public final int MTExamOrderBy_NameDesc = 1;
    static public final int MTExamOrderBy_ModifiedAsc = 2;
    static public final int MTExamOrderBy_ModifiedDesc = 3;
    static public final int MTExamOrderBy_AuthorAsc = 4;
    static public final int MTExamOrderBy_AuthorDesc = 5;

    static public final int MTSearchMode_Local = 0;
    static public final int MTSearchMode_Online = 1;

    /**
     * This always builds a new instance and replaces the shared one, even when one already exists.
     * The replaced instance is not disposed here. Its native side is released only when its
     * finalize runs, so code still holding it keeps using the old native state until then.
     */
    public static synchronized MTOExamManager createInstance(long localMainHandle, long downloadManagerHandle) {
        inst = new MTOExamManager(localMainHandle, downloadManagerHandle);

        return inst;
    }

    /**
     * The arguments are used only when no instance exists yet. Once one exists they are ignored,
     * so a later call with different handles still returns the instance built from the first ones.
     */
    public static synchronized MTOExamManager getInstance(long localMainHandle, long downloadManagerHandle) {
        if (inst == null) {
            inst = new MTOExamManager(localMainHandle, downloadManagerHandle);
        }

        return inst;
    }

    /**
     * initialise runs inside the constructor, so native setup is complete before the object
     * reaches the caller. Both handles are passed through exactly as given.
     */
    public MTOExamManager(long localMainHandle, long downloadManagerHandle) {
        initialise(localMainHandle, downloadManagerHandle);
    }

    /**
     * Native teardown is tied to garbage collection. dispose runs whenever the collector finalizes
     * this object, at no fixed time, and never while the object stays reachable, for example while
     * it is the shared instance. dispose is also public, so an explicit call is later followed by
     * a second call from here.
     */
    protected void finalize() {
        dispose();
    }

    public long getInstanceHandle() { return nativeHandle; }

    /* Local Functions */
    public MTOFolderItem[] localGetItemsInFolder(String parentId, boolean includeSubFolderExams, int orderBy) {
        // The result has exactly as many entries as the native array, in the same order, so an
        // empty folder gives an empty array. A null array from the native call would throw on
        // length.
        long[] mtoFolderItemHandles = localGetItemHandlesInFolder(parentId, includeSubFolderExams, orderBy);
        MTOFolderItem[] mtoFolderItems = new MTOFolderItem[mtoFolderItemHandles.length];

        for (int i = 0; i < mtoFolderItemHandles.length; i++) {
            mtoFolderItems[i] = new MTOFolderItem(mtoFolderItemHandles[i]);
        }

        return mtoFolderItems;
    }

    /**
     * This shorthand never includes exams from subfolders.
     */
    public MTOFolderItem[] localGetItemsInFolder(String parentId, int orderBy) {
        return localGetItemsInFolder(parentId, false, orderBy);
    }

    /**
     * A zero handle means nothing was found, and the result is null.
     */
    public MTOExam localGetExam(String examId) {
        long examHandle = localGetExamHandle(examId);

        return (examHandle == 0) ? null : new MTOExam(examHandle);
    }

    /**
     * accountId is an out holder filled by the native call. A null exam depends only on the handle
     * being 0, not on what accountId holds.
     */
    public MTOExam localGetExamAndAccountId(String examId, MTOString accountId) {
        long examHandle = localGetExamAndAccountIdHandle(examId, accountId);

        return (examHandle == 0) ? null : new MTOExam(examHandle);
    }

    /**
     * Only the native handle is passed, so mtoExam must be non-null.
     */
    public int localUpdateExam(MTOExam mtoExam) {
        return localUpdateExamHandle(mtoExam.getInstanceHandle());
    }

    public int localAddImportedExam(MTOExam mtoExam, String importId) {
        return localAddImportedExamHandle(mtoExam.getInstanceHandle(), importId);
    }

    public int localUpdateWithImportedExam(MTOExam mtoExam, String examId, String importId) {
        return localUpdateWithImportedExamHandle(mtoExam.getInstanceHandle(), examId, importId);
    }

    /**
     * virtualNo and questionNo go to different native lookups, so the numbers are not
     * interchangeable. A zero handle gives null.
     */
    public MTOQuestion localGetExamQuestionFromVirtualNo(String examId, int virtualNo) {
        long examQuestionHandle = localGetExamQuestionHandleFromVirtualNo(examId, virtualNo);

        return (examQuestionHandle == 0) ? null : new MTOQuestion(examQuestionHandle);
    }

    public MTOQuestion localGetExamQuestion(String examId, int questionNo) {
        long examQuestionHandle = localGetExamQuestionHandle(examId, questionNo);

        return (examQuestionHandle == 0) ? null : new MTOQuestion(examQuestionHandle);
    }

    /**
     * A zero handle gives null.
     */
    public MTOQuestionSection localGetExamQuestionSection(String examId, int sectionNo) {
        long examQuestionSectionHandle = localGetExamQuestionSectionHandle(examId, sectionNo);

        return (examQuestionSectionHandle == 0) ? null : new MTOQuestionSection(examQuestionSectionHandle);
    }

    /**
     * startRow and count page through the answers. The result length follows the native array, not
     * count.
     */
    public MTOExamAnswer[] localGetExamAnswers(String examId, int startRow, int count) {
        long[] answerHandles = localGetExamAnswerHandlesWithStart(examId, startRow, count);
        MTOExamAnswer[] answers = new MTOExamAnswer[answerHandles.length];

        for (int i = 0; i < answers.length; i++) {
            answers[i] = new MTOExamAnswer(answerHandles[i]);
        }

        return answers;
    }

    /**
     * A zero handle gives null.
     */
    public MTOExamAnswer localGetExamAnswer(String userId) {
        long answerHandle = localGetExamAnswerHandle(userId);

        return (answerHandle == 0) ? null : new MTOExamAnswer(answerHandle);
    }

    /**
     * A zero handle gives null. questionNo passes through unchanged.
     */
    public MTOQuestionAnswer localGetExamQuestionAnswer(String userId, int questionNo) {
        long answerHandle = localGetExamQuestionAnswerHandle(userId, questionNo);

        return (answerHandle == 0) ? null : new MTOQuestionAnswer(answerHandle);
    }

    /**
     * attempt selects which answer is read. A zero handle gives null.
     */
    public MTOQuestionAnswer localGetExamQuestionAnswer2(String userId, String attempt, int questionNo) {
        long answerHandle = localGetExamQuestionAnswer2Handle(userId, attempt, questionNo);

        return (answerHandle == 0) ? null : new MTOQuestionAnswer(answerHandle);
    }

    public int localSaveExamAnswer(MTOExamAnswer mtoExamAnswer, int recordOption) {
        return localSaveExamAnswerHandle(mtoExamAnswer.getInstanceHandle(), recordOption);
    }

    /**
     * A null targets array is replaced by an empty one, so the native side always receives an
     * array.
     */
    public int localSaveExamAnswer2(MTOExamAnswer mtoExamAnswer, int recordOption, int[] targets) {
        if (targets == null) {
            targets = new int[0];
        }

        return localSaveExamAnswer2Handle(mtoExamAnswer.getInstanceHandle(), recordOption, targets);
    }

    /**
     * A null list returns 0 without any native call, so the caller cannot tell that case from a
     * native return of 0. Otherwise the list is split into two parallel arrays of equal length,
     * where examIds[i] and questionNos[i] always come from the same element.
     */
    public int localMESaveAnswer(MTOExamAnswer mtoExamAnswer, int recordOption, ArrayList<MTOExamQuestionNo> questionNoes) {
        if(questionNoes == null){
            return 0;
        }
        String[] examIds = new String[questionNoes.size()];
        int[] questionNos = new int[questionNoes.size()];

        for (int i = 0; i < questionNoes.size(); i++){
            examIds[i] = questionNoes.get(i).examId();
            questionNos[i] = questionNoes.get(i).questionNo();
        }

        return localMESaveAnswerInternal(mtoExamAnswer.getInstanceHandle(), recordOption, examIds, questionNos);
    }

    public int localSaveExamQuestionAnswer(String userId, MTOQuestionAnswer mtoQuestionAnswer, int recordOption) {
        return localSaveExamQuestionAnswer(userId, mtoQuestionAnswer.getInstanceHandle(), recordOption);
    }

    /**
     * The native boolean is inverted here. An answer object is returned only when the native call
     * returns false, and null when it returns true. So a non-null result always means the native
     * check came back false. The holder's value is wrapped as the native side left it, with no
     * zero check.
     */
    public MTOExamAnswer localExamIsHandedIn(String userId, boolean deep) {
        MTOLong answerHandle = new MTOLong();
        if(!localExamIsHandedIn(userId, deep, answerHandle)){
            return new MTOExamAnswer(answerHandle.value);
        }else {
            return null;
        }
    }

    /**
     * This has the same inversion as the two-argument form: a wrapper only on false, null on true.
     * The extra flags and pauseDuration go straight to the native V2 call unchanged.
     */
    public MTOExamAnswer localExamIsHandedIn(String userId, boolean deep, boolean includingCurrentAnswer, boolean includeUnpausedAnswer, int pauseDuration) {
        MTOLong answerHandle = new MTOLong();
        if(!localExamIsHandedInV2(userId, deep, includingCurrentAnswer, includeUnpausedAnswer, pauseDuration, answerHandle)){
            return new MTOExamAnswer(answerHandle.value);
        }else {
            return null;
        }
    }

    public int localGetExamSourceType(MTOExam mtoExam) {
        return localGetExamSourceType(mtoExam.getInstanceHandle());
    }

    /**
     * result.value receives the raw native code before the comparison, so the caller sees the code
     * even when null is returned. Only a code of 1 produces a statistics object.
     */
    public MTOExamStatistics getExamStatisticsGuestUser(String examId, MTOInteger result) {
        MTOLong statisticsHandle = new MTOLong();

        if ((result.value = getExamStatisticsGuestUserHandle(examId, statisticsHandle)) == 1) {
            return new MTOExamStatistics(statisticsHandle.value);
        } else {
            return null;
        }
    }

    /**
     * This is the same contract as the guest form: the raw code always lands in result, and only 1
     * yields a wrapper.
     */
    public MTOExamStatistics getExamStatisticsLoginUser(String examId, MTOInteger result) {
        MTOLong statisticsHandle = new MTOLong();

        if ((result.value = getExamStatisticsLoginUserHandle(examId, statisticsHandle)) == 1) {
            return new MTOExamStatistics(statisticsHandle.value);
        } else {
            return null;
        }
    }

    /**
     * A null examId returns null before any native call. Success here is a code of 1, and any
     * other code gives null.
     */
    public MTOExam getExam(String examId) {
        MTOLong mtoExamHandle = new MTOLong();
        if (examId == null) return null;
        if (getExamHandle(examId, mtoExamHandle) == 1) {
            return new MTOExam(mtoExamHandle.value);
        } else {
            return null;
        }
    }

    public int updateExam(MTOExam exam) {
        return updateExamHandle(exam.getInstanceHandle());
    }

    /**
     * This is a keyword search over local exams. Each handle becomes a folder item in native
     * order.
     */
    public MTOFolderItem[] localQueryExams(String keyword) {
        long[] mtoExamHandles = localQueryAllExams(keyword);
        MTOFolderItem[] mtoFolderItems = new MTOFolderItem[mtoExamHandles.length];

        for (int i = 0; i < mtoExamHandles.length; i++) {
            mtoFolderItems[i] = new MTOFolderItem(mtoExamHandles[i]);
        }

        return mtoFolderItems;
    }

    /**
     * offset and count page through versions. The result can be shorter than count.
     */
    public MTOUploadedExam[] getExamVersions(String examCategoryId, int offset, int count) {
        long[] mtoExamVersionHandles = getExamVersionHandles(examCategoryId, offset, count);
        MTOUploadedExam[] mtoUploadedExams = new MTOUploadedExam[mtoExamVersionHandles.length];

        for (int i = 0; i < mtoExamVersionHandles.length; i++) {
            mtoUploadedExams[i] = new MTOUploadedExam(mtoExamVersionHandles[i]);
        }

        return mtoUploadedExams;
    }

    /**
     * getVersionInfo, paging and order pass through unchanged. The result length follows the
     * native array.
     */
    public MTOUploadedExam[] getUserUploadedExams(String userId, boolean getVersionInfo, int offset, int count, int orderBy) {
        long[] mtoUploadedExamHandles = getUserUploadedExamHandles(userId, getVersionInfo, offset, count, orderBy);
        MTOUploadedExam[] mtoUploadedExams = new MTOUploadedExam[mtoUploadedExamHandles.length];

        for (int i = 0; i < mtoUploadedExamHandles.length; i++) {
            mtoUploadedExams[i] = new MTOUploadedExam(mtoUploadedExamHandles[i]);
        }

        return mtoUploadedExams;
    }

    public MTODownloadedExam[] getUserDownloadedExams(String userId, int offset, int count, int orderBy) {
        long[] mtoDownloadedExamHandles = getUserDownloadedExamHandles(userId, offset, count, orderBy);
        MTODownloadedExam[] mtoDownloadedExams = new MTODownloadedExam[mtoDownloadedExamHandles.length];

        for (int i = 0; i < mtoDownloadedExamHandles.length; i++) {
            mtoDownloadedExams[i] = new MTODownloadedExam(mtoDownloadedExamHandles[i]);
        }

        return mtoDownloadedExams;
    }

    public MTOSentExam[] getSentExams(int offset, int tmpCount) {
        long[] mtoSentExamHandles = getSentExamHandles(offset, tmpCount);
        MTOSentExam[] mtoSentExams = new MTOSentExam[mtoSentExamHandles.length];

        for (int i = 0; i < mtoSentExamHandles.length; i++) {
            mtoSentExams[i] = new MTOSentExam(mtoSentExamHandles[i]);
        }

        return mtoSentExams;
    }

    public MTOUser[] getSentExamRecipients(String sentExamId, int offset, int tmpCount) {
        long[] mtoUserHandles = getSentExamRecipientHandles(sentExamId, offset, tmpCount);
        MTOUser[] mtoUsers = new MTOUser[mtoUserHandles.length];

        for (int i = 0; i < mtoUserHandles.length; i++) {
            mtoUsers[i] = new MTOUser(mtoUserHandles[i]);
        }

        return mtoUsers;
    }

    public MTOReceivedExam[] getReceivedExams(String senderId, int offset, int tmpCount) {
        long[] mtoReceivedExamHandles = getReceivedExamHandles(senderId, offset, tmpCount);
        MTOReceivedExam[] mtoReceivedExams = new MTOReceivedExam[mtoReceivedExamHandles.length];

        for (int i = 0; i < mtoReceivedExamHandles.length; i++) {
            mtoReceivedExams[i] = new MTOReceivedExam(mtoReceivedExamHandles[i]);
        }

        return mtoReceivedExams;
    }

    public MTOReceivedExam[] getReceivedExams(int offset, int tmpCount) {
        return getReceivedExams("", offset, tmpCount);
    }

    public boolean localCanViewExamAnswer(MTOExam mtoExam) {
        return localCanViewExamAnswer(mtoExam.getInstanceHandle());
    }

    public MTOFavoritedExam[] getFavoritedExams(int offset, int tmpCount) {
        long[] mtoFavoritedExamHandles = getFavoritedExamHandles(offset, tmpCount);
        MTOFavoritedExam[] mtoFavoritedExams = new MTOFavoritedExam[mtoFavoritedExamHandles.length];

        for (int i = 0; i < mtoFavoritedExamHandles.length; i++) {
            mtoFavoritedExams[i] = new MTOFavoritedExam(mtoFavoritedExamHandles[i]);
        }

        return mtoFavoritedExams;
    }

    public MTOPublicExam[] queryPublicExams(String keyword, int offset, int tmpCount) {
        long[] mtoPublicExamHandles = queryPublicExamHandles(keyword, offset, tmpCount);
        MTOPublicExam[] mtoPublicExams = new MTOPublicExam[mtoPublicExamHandles.length];

        for (int i = 0; i < mtoPublicExamHandles.length; i++) {
            mtoPublicExams[i] = new MTOPublicExam(mtoPublicExamHandles[i]);
        }

        return mtoPublicExams;
    }

    public MTOPublicQuestion[] queryPublicQuestions(String keyword, int offset, int tmpCount) {
        long[] pqHandles = queryPublicQuestionHandles(keyword, offset, tmpCount);
        MTOPublicQuestion[] mtoPublicQuestions = new MTOPublicQuestion[pqHandles.length];

        for (int i = 0; i < pqHandles.length; i++) {
            mtoPublicQuestions[i] = new MTOPublicQuestion(pqHandles[i]);
        }

        return mtoPublicQuestions;
    }

    public MTOPublicExam[] queryAllPublicExams(int offset, int tmpCount, int orderBy) {
        long[] mtoPublicExamHandles = queryAllPublicExamHandles(offset, tmpCount, orderBy);
        MTOPublicExam[] mtoPublicExams = new MTOPublicExam[mtoPublicExamHandles.length];

        for (int i = 0; i < mtoPublicExamHandles.length; i++) {
            mtoPublicExams[i] = new MTOPublicExam(mtoPublicExamHandles[i]);
        }

        return mtoPublicExams;
    }

    public MTOExamReview[] getExamReviews(String examId, int offset, int tmpCount) {
        long[] mtoExamReviewHandles = getExamReviewHandles(examId, offset, tmpCount);
        MTOExamReview[] mtoExamReviews = new MTOExamReview[mtoExamReviewHandles.length];

        for (int i = 0; i < mtoExamReviewHandles.length; i++) {
            mtoExamReviews[i] = new MTOExamReview(mtoExamReviewHandles[i]);
        }

        return mtoExamReviews;
    }

    public MTOExamReview[] getUserExamReviews(int offset, int tmpCount) {
        long[] mtoExamReviewHandles = getUserExamReviewHandles(offset, tmpCount);
        MTOExamReview[] mtoExamReviews = new MTOExamReview[mtoExamReviewHandles.length];

        for (int i = 0; i < mtoExamReviewHandles.length; i++) {
            mtoExamReviews[i] = new MTOExamReview(mtoExamReviewHandles[i]);
        }

        return mtoExamReviews;
    }

    /**
     * pageCount and cursor are in/out holders handed straight to the native call. The categories
     * keep native order.
     */
    public MTOExamCategory[] getExamCategories(String agentAccountId, int orderBy, MTOInteger pageCount, MTOString cursor) {
        long[] examCategoryHandles = getExamCategoryHandles(agentAccountId, orderBy, pageCount, cursor);
        MTOExamCategory[] categories = new MTOExamCategory[examCategoryHandles.length];

        for (int i = 0; i < examCategoryHandles.length; i++) {
            categories[i] = new MTOExamCategory(examCategoryHandles[i]);
        }

        return categories;
    }

    /**
     * One wrapper per returned handle, in native order. An empty array gives an empty result.
     */
    public MTOExamAnswer[] localGetExamAnswers(String operatorId) {
        long[] examAnswerHandles = localGetExamAnswerHandles(operatorId);
        MTOExamAnswer[] answers = new MTOExamAnswer[examAnswerHandles.length];

        for (int i = 0; i < examAnswerHandles.length; i++) {
            answers[i] = new MTOExamAnswer(examAnswerHandles[i]);
        }

        return answers;
    }

    /**
     * result is an out holder for a native status. The sections are built whatever value it
     * receives.
     */
    public MTOQuestionSection[] localGetExamSections(String pauseExamId, MTOInteger result) {
        long[] sectionHandles = localGetExamSectionsHandles(pauseExamId, result);
        MTOQuestionSection[] sections = new MTOQuestionSection[sectionHandles.length];

        for (int i = 0; i < sectionHandles.length; i++) {
            sections[i] = new MTOQuestionSection(sectionHandles[i]);
        }

        return sections;
    }

    /**
     * mode passes through unchanged. result receives the native status, and the sections are
     * wrapped regardless.
     */
    public MTOQuestionSection[] localGetExamSectionsWithMode(String examId, int mode, MTOInteger result) {
        long[] sectionHandles = localGetExamSectionsWithModeHandles(examId, mode, result);
        MTOQuestionSection[] sections = new MTOQuestionSection[sectionHandles.length];

        for (int i = 0; i < sectionHandles.length; i++) {
            sections[i] = new MTOQuestionSection(sectionHandles[i]);
        }

        return sections;
    }

    /**
     * This follows the same pattern: result is filled natively, and the wrapping does not depend
     * on it.
     */
    public MTOQuestionSection[] localGetExamSectionsNatural(String examId, MTOInteger result) {
        long[] sectionHandles = localGetExamSectionsNaturalHandles(examId, result);
        MTOQuestionSection[] sections = new MTOQuestionSection[sectionHandles.length];

        for (int i = 0; i < sectionHandles.length; i++) {
            sections[i] = new MTOQuestionSection(sectionHandles[i]);
        }

        return sections;
    }

    /**
     * This overload edits the caller's level objects in place before passing them on. It sets a
     * localized title and a three-line rule text on each MTOExamLevel, and only then collects the
     * handles, so the native HTML generation reads the texts set here. levels must be non-null and
     * hold no null entries, or the loop throws.
     */
    public int localGenLevelExamHtml(String examId,
                                     MTOExamLevel[] levels,
                                     boolean omitEmptySections,
                                     String tempDir,
                                     String mode,
                                     String answerUserId,
                                     MTOString result) {
        long[] levelHandles = new long[levels.length];

        for (int i = 0; i < levels.length; i++) {
            MTOExamLevel level = levels[i];

            // The level number is shown one-based: no() 0 prints as 1 and no() 4 prints as 5. trim
            // drops leading and trailing whitespace around the combined text, such as the
            // separating space when the title part adds nothing.
            level.setLocalizedTitle(String.format("第%d关 %s", level.no() + 1, level.levelTitle()).trim());

            // There are three slots, always in this order: answer mode and time limit, pass rule,
            // and ranking rule. One of the branches below fills each slot on every pass.
            String[] ruleArray = new String[3];

            // An answerMode of 0 selects the whole-paper text. Any other value, not only 1, takes
            // the per-question branch.
            if (level.answerMode() == 0) {
                // levelDuration is divided by 60 with integer division, so it is in seconds and
                // shown in whole minutes. 600 shows 10, 90 shows 1, and 59 passes the
                // greater-than-zero test yet shows 0.
                if (level.levelDuration() > 0) {
                    ruleArray[0] = String.format("整卷作答模式，限时%d分钟", level.levelDuration() / 60);
                } else {
                    ruleArray[0] = "整卷作答模式，不限时";
                }
            } else {
                // questionDuration is printed without conversion, so it is in seconds per
                // question. A zero or negative value takes the unlimited text.
                if (level.questionDuration() > 0) {
                    ruleArray[0] = String.format("逐题作答模式，每题限时%d秒，超时未答判错", level.questionDuration());
                } else {
                    // There are no format arguments here, so the literal text comes back
                    // unchanged.
                    ruleArray[0] = String.format("逐题作答模式，每题不限时");
                }
            }

            // A maximum of 0 means every selected question must be right to pass. Any other value
            // is printed as the number of wrong answers allowed. Both texts print questionsCount
            // and selectedQuestionsCount first.
            if (level.getRuleMaxWrongs() == 0) {
                ruleArray[1] = String.format("共%d题 选%d题 全对可过关", level.questionsCount(), level.selectedQuestionsCount());
            } else {
                ruleArray[1] = String.format("共%d题 选%d题 最多错%d题可过关", level.questionsCount(), level.selectedQuestionsCount(), level.getRuleMaxWrongs());
            }

            // A rankMode of 0 ranks by the first result. Any other value ranks by the best result.
            if (level.rankMode() == 0) {
                ruleArray[2] = "以第一次成绩作为排名成绩";
            } else {
                ruleArray[2] = "以最好成绩作为排名成绩";
            }

            // The rules are joined as numbered lines separated by newlines, in the fixed order of
            // ruleArray.
            level.setLocalizedRule(String.format("1. %s\n2. %s\n3. %s", ruleArray[0], ruleArray[1], ruleArray[2]));

            // The handle is taken after both texts are set. levelHandles[i] always belongs to
            // levels[i].
            levelHandles[i] = level.getInstanceHandle();
        }

        // The remaining arguments reach the native generator unchanged. result is an out holder
        // for what it produces.
        return localGenLevelExamHtml(examId, levelHandles, omitEmptySections, tempDir, mode, answerUserId, result);
    }

    /**
     * A null groupId returns null before any native call. Here success is a code of 0, unlike
     * getExam, where it is 1.
     */
    public MTOGroup getCreatedMTGroup(String groupId) {
        MTOLong groupHandle = new MTOLong();

        if (groupId == null) {
            return null;
        } else if (getCreatedMTGroupHandle(groupId, groupHandle) == 0) {
            return new MTOGroup(groupHandle.value);
        } else {
            return null;
        }
    }

    /**
     * A null groupId returns null without a native call. A code of 0 counts as success, and any
     * other code gives null.
     */
    public MTOGroup getJoinedMTGroup(String groupId) {
        MTOLong groupHandle = new MTOLong();

        if (groupId == null) {
            return null;
        } else if (getJoinedMTGroupHandle(groupId, groupHandle) == 0) {
            return new MTOGroup(groupHandle.value);
        } else {
            return null;
        }
    }

    /**
     * This uses the same rule as the other group lookups: null id gives null, and only a code of 0
     * yields a group.
     */
    public MTOGroup getMTGroupForJoining(String groupId) {
        MTOLong groupHandle = new MTOLong();

        if (groupId == null) {
            return null;
        } else if (getMTGroupForJoiningHandle(groupId, groupHandle) == 0) {
            return new MTOGroup(groupHandle.value);
        } else {
            return null;
        }
    }

    /**
     * There is no zero check, so an MTOOrg is always built, even from a 0 handle.
     */
    public MTOOrg getMTGroupsOrg() {
        long handle = getMTGroupsOrgHandle();

        return new MTOOrg(handle);
    }

    public MTOGroup[] getMTGroupsCreated() {
        long[] handles = getMTGroupsCreatedHandles();
        MTOGroup[] groups = new MTOGroup[handles.length];

        for (int i = 0; i < handles.length; i++) {
            groups[i] = new MTOGroup(handles[i]);
        }

        return groups;
    }

    public MTOGroup[] getMTGroupsJoined() {
        long[] handles = getMTGroupsJoinedHandles();
        MTOGroup[] groups = new MTOGroup[handles.length];

        for (int i = 0; i < handles.length; i++) {
            groups[i] = new MTOGroup(handles[i]);
        }

        return groups;
    }

    public MTOGroupHomework[] getMTGroupsCreatedHWs() {
        long[] handles = getMTGroupsCreatedHWHandles();
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework[] getMTGroupsRecentHWs() {
        long[] handles = getMTGroupsRecentHWHandles();
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    /**
     * special, keyword and paging pass through unchanged. One member per handle.
     */
    public MTOGroupMember[] getMTGroupMembers(String groupId, String keyword, boolean special, int offset, int tmpCount) {
        long[] handles = getMTGroupMembersHandles(groupId, keyword, special, offset, tmpCount);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    public MTOGroupHomework[] getMTGroupHomeworks(String groupId, int offset, int tmpCount) {
        long[] handles = getMTGroupHomeworksHandles(groupId, offset, tmpCount);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework[] getMyMTGroupHomeworks(String groupId, int offset, int tmpCount) {
        long[] handles = getMyMTGroupHomeworkHandles(groupId, offset, tmpCount);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework[] getMyMTGroupHomeworksByExamId(String examId) {
        long[] handles = getMyMTGroupHomeworkHandlesByExamId(examId);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    /**
     * A zero handle gives null. The three ids pass through unchanged.
     */
    public MTOGroupHomework getMTGroupMemberHomework(String homeworkId, String groupId, String memberId) {
        long handle = getMTGroupMemberHomeworkHandle(homeworkId, groupId, memberId);

        if (handle == 0) {
            return null;
        } else {
            return new MTOGroupHomework(handle);
        }
    }

    public MTOGroupHomework[] getMTGroupMemberHomeworks(String groupId, String memberId, int offset, int tmpCount) {
        long[] handles = getMTGroupMemberHomeworksHandles(groupId, memberId, offset, tmpCount);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOSentExam[] getMTGroupShares(String groupId, int offset, int tmpCount) {
        long[] handles = getMTGroupSharesHandles(groupId, offset, tmpCount);
        MTOSentExam[] shares = new MTOSentExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            shares[i] = new MTOSentExam(handles[i]);
        }

        return shares;
    }

    /**
     * updatedAt is converted from milliseconds to whole seconds by integer division, so 12,345 ms
     * becomes 12. A null date is sent as 0. updatedAtOut is filled only by the native call.
     */
    public int isMTGroupMemberAnswerDownloaded(String groupId, String memberId, Date updatedAt, MTOInteger updatedAtOut) {
        return isMTGroupMemberAnswerDownloaded(groupId, memberId, updatedAt != null ? updatedAt.getTime() /1000 : 0, updatedAtOut);
    }

    /**
     * Only a native code of 1 yields an answer. Any other code gives null.
     */
    public MTOExamAnswer localGetMTGroupMemberAnswer(String groupId, String memberId) {
        MTOLong answerHandle = new MTOLong();

        if (localGetMTGroupMemberAnswerHandle(groupId, memberId, answerHandle) == 1) {
            return new MTOExamAnswer(answerHandle.value);
        } else {
            return null;
        }
    }

    /**
     * This succeeds only on 1, like the member answer lookup above.
     */
    public MTOQuestionAnswer localGetMTGroupMemberQuestionAnswer(String groupId, String memberId, int questionNo) {
        MTOLong answerHandle = new MTOLong();

        if (localGetMTGroupMemberQuestionAnswerHandle(groupId, memberId, questionNo, answerHandle) == 1) {
            return new MTOQuestionAnswer(answerHandle.value);
        } else {
            return null;
        }
    }

    public MTOGroupMember[] getMTGroupMemberScores(String groupId, String keyword, int order, int offset, int tmpCount) {
        long[] handles = getMTGroupMemberScoresHandles(groupId, keyword, order, offset, tmpCount);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    /**
     * Success here is 0, the opposite of the member answer lookups just above.
     */
    public MTOGroupHomework getMTGroupHomeworkStatistics(String homeworkId) {
        MTOLong homeworkHandle = new MTOLong();

        if (getMTGroupHomeworkStatisticsHandle(homeworkId, homeworkHandle) == 0) {
            return new MTOGroupHomework(homeworkHandle.value);
        } else {
            return null;
        }
    }

    /**
     * Only an offset is passed, with no count, so the native side decides the page size.
     */
    public MTOHomeworkQuestionStat[] getMTGroupHomeworkQuestionStatistics(String homeworkId, int offset) {
        long[] handles = getMTGroupHomeworkQuestionStatisticsHandles(homeworkId, offset);
        MTOHomeworkQuestionStat[] statistics = new MTOHomeworkQuestionStat[handles.length];

        for (int i = 0; i < handles.length; i++) {
            statistics[i] = new MTOHomeworkQuestionStat(handles[i]);
        }

        return statistics;
    }

    /**
     * sortType and paging pass through unchanged. One member per handle, in native order.
     */
    public MTOGroupMember[] getMTGroupHomeworkMemberScores(String homeworkId, String keyword, int sortType, int offset, int tmpCount) {
        long[] handles = getMTGroupHomeworkMemberScoresHandles(homeworkId, keyword, sortType, offset, tmpCount);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    /**
     * sortType and sortDir are separate ints here, unlike the single sort code used elsewhere.
     */
    public MTOGroupMember[] getMTGroupHomeworkQuestionMemberScores(String homeworkId, int questionNo, String keyword, int offset, int tcount, int sortType, int sortDir) {
        long[] handles = getMTGroupHomeworkQuestionMemberScoresHandles(homeworkId, questionNo, keyword, offset, tcount, sortType, sortDir);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    /**
     * Every call prints examId and questionScore's string form to standard output before the
     * native update.
     */
    public int localUpdateQuestionScore(String examId, MTOQuestionScore questionScore) {
        long questionScoreHandle = questionScore.getInstanceHandle();
        System.out.println("localUpdateQuestionScore + " + examId + " + " + questionScore);
        return localUpdateQuestionScoreHandle(examId, questionScoreHandle);
    }

    /**
     * A code of 0 means found. Any other code gives null.
     */
    public MTOQuestionScore localGetQuestionScore(String examId, int questionNo) {
        MTOLong outHandle = new MTOLong();
        if (localGetQuestionScoreHandle(examId, questionNo, outHandle) == 0) {
            return new MTOQuestionScore(outHandle.value);
        } else {
            return null;
        }
    }

    public MTOQuestionScore[] localGetQuestionSocres() {
        long[] handles = localGetQuestionSocreHandles();
        MTOQuestionScore[] scores = new MTOQuestionScore[handles.length];

        for (int i = 0; i < handles.length; i++) {
            scores[i] = new MTOQuestionScore(handles[i]);
        }

        return scores;
    }

    /**
     * The handles keep the order of questionScores, and a null entry throws. genedExamId is filled
     * by the native call.
     */
    public int localGenExamByScores(String examId, MTOQuestionScore[] questionScores, MTOString genedExamId) {
        long[] handles = new long[questionScores.length];

        for (int i = 0; i < questionScores.length; i++) {
            handles[i] = questionScores[i].getInstanceHandle();
        }

        return localGenExamByScores(examId, handles, genedExamId);
    }

    /**
     * A code of 0 yields the org. Any other code gives null.
     */
    public MTOOrg getTeacherOrg() {
        MTOLong handle = new MTOLong();

        if (getTeacherOrgHandle(handle) == 0) {
            return new MTOOrg(handle.value);
        } else {
            return null;
        }
    }

    public MTOUserExam[] getUserWrongExams(int offset, int tmpCount) {
        long[] handles = getUserWrongExamHandles(offset, tmpCount);
        MTOUserExam[] userExams = new MTOUserExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            userExams[i] = new MTOUserExam(handles[i]);
        }

        return userExams;
    }

    public MTOUserExam[] getUserFavoriteExams(int offset, int tmpCount) {
        long[] handles = getUserFavoriteExamHandles(offset, tmpCount);
        MTOUserExam[] userExams = new MTOUserExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            userExams[i] = new MTOUserExam(handles[i]);
        }

        return userExams;
    }

    public MTOUserExam[] getUserNoteExams(int offset, int tmpCount) {
        long[] handles = getUserNoteExamHandles(offset, tmpCount);
        MTOUserExam[] userExams = new MTOUserExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            userExams[i] = new MTOUserExam(handles[i]);
        }

        return userExams;
    }

    /**
     * A zero handle gives null, so null means the native side has no error object to report.
     */
    public MTOError getError() {
        long handle = getErrorHandle();

        return (handle == 0) ? null : new MTOError(handle);
    }

    /**
     * A zero handle gives null, so no edit session was created.
     */
    public MTOEditExam localEditNewExam() {
        long handle = localEditNewExamHandle();
        return (handle == 0) ? null : new MTOEditExam(handle);
    }

    /**
     * A zero handle gives null, for example when nothing is found for examId.
     */
    public MTOEditExam localEditExistExam(String examId) {
        long handle = localEditExistExamHandle(examId);
        return (handle == 0) ? null : new MTOEditExam(handle);
    }

    public int localSaveEditExamDraft(MTOEditExam exam) {
        return localSaveEditExamDraft(exam.getInstanceHandle());
    }

    public int localSaveEditExam(MTOEditExam exam) {
        return localSaveEditExam(exam.getInstanceHandle());
    }

    public int localUnsaveEditExam(MTOEditExam exam) {
        return localUnsaveEditExam(exam.getInstanceHandle());
    }

    /**
     * A null answerId returns 0 without touching native state, and duration is left as it was.
     * userId is not checked here.
     */
    public int localGetAnswerPauseDuration(String userId, String answerId, MTOInteger duration) {
        if (answerId == null) {
            return 0;
        }
        return localGetAnswerPauseDurationItl(userId, answerId, duration);
    }

    /**
     * A null answerId returns 0 without a native call, so no pause is started.
     */
    public int localStartAnswerPause(String userId, String answerId) {
        if (answerId == null) {
            return 0;
        }
        return localStartAnswerPauseItl(userId, answerId);
    }

    /**
     * A null answerId returns 0 without a native call, so no pause is ended.
     */
    public int localEndAnswerPause(String userId, String answerId) {
        if (answerId == null) {
            return 0;
        }
        return localEndAnswerPauseItl(userId, answerId);
    }

    /**
     * A null answerId returns 0 without a native call, and nothing is deleted.
     */
    public int localDeleteAnswerPauseDuration(String userId, String answerId) {
        if (answerId == null) {
            return 0;
        }
        return localDeleteAnswerPauseDurationItl(userId, answerId);
    }

    /**
     * This forwards every holder to the native request and adds one private holder for the
     * mourning state. Only when the native result is 0 is the stored preference compared and
     * updated. The return value is the native result in every case.
     */
    public int dailyRequest(
            MTOInteger sessionId,
            MTOInteger mmAdEnable,
            MTOInteger mmAdMaxSkip,
            MTOLong arDevKeyTimestamp,
            MTOInteger arDevKeyRefreshDuration,
            MTOInteger arCacheCapacity,
            MTOInteger arCacheExpire,
            MTOString adBasePathOnBizServer,
            MTOString adBasePathOfCDN,
            MTOInteger s3Mode,
            MTOInteger s3Uploading,
            MTOInteger s3Downloading) {
        // This holder is local and never reaches the caller. Its value only feeds the preference
        // update below.
        MTOInteger isMourning = new MTOInteger();
        int res = dailyRequestInternal(sessionId,mmAdEnable,mmAdMaxSkip,arDevKeyTimestamp,arDevKeyRefreshDuration,arCacheCapacity,
                arCacheExpire,adBasePathOnBizServer,adBasePathOfCDN,s3Mode,s3Uploading,s3Downloading, isMourning);
        if (res == 0) {
            // Any nonzero value counts as true. For example, 2 and 1 both mean the state is on.
            boolean isMourningState = (isMourning.value != 0);
            // The comparison reads the stored value before either setter runs, so the changed flag
            // records whether this response differs from what was stored.
            if (MTOPrefs.getIsMourningTime() != isMourningState){
                MTOPrefs.setIsMourningTimeChanged(true);
                MTOPrefs.setIsMourningTime(isMourningState);
            }else {
                // The flag is reset to false on every successful call with an unchanged state, so
                // it only describes the latest successful request. On a nonzero result neither
                // preference is touched, and the flag keeps whatever the earlier call left.
                MTOPrefs.setIsMourningTimeChanged(false);
            }
        }
        return res;
    }

    /**
     * The Java wrapper supplies the last holder, so the public signature has one parameter fewer
     * than this native one.
     */
    protected int dailyRequestInternal(
            MTOInteger sessionId,
            MTOInteger mmAdEnable,
            MTOInteger mmAdMaxSkip,
            MTOLong arDevKeyTimestamp,
            MTOInteger arDevKeyRefreshDuration,
            MTOInteger arCacheCapacity,
            MTOInteger arCacheExpire,
            MTOString adBasePathOnBizServer,
            MTOString adBasePathOfCDN,
            MTOInteger s3Mode,
            MTOInteger s3Uploading,
            MTOInteger s3Downloading,
            MTOInteger isMourning) {
        // Callers pass, in order: isPaid, hadBeenPaid, individualVip, vipExpired, vipDaysLeft,
        // payVipUserEnabled, payAlipayEnabled, policyUpdateVersion, policyUpdateNote,
        // watchAdsPromoEnabled, unreadNoticeCount, totalBadges, isMourning.
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("app/daily", new JSONObject());
        if (ret != 0)
            return ret;
        JSONObject daily = manager.last("app/daily");
        manager.store.setSetting("daily", daily.toString());
        sessionId.value = daily.optInt("isPaid");
        mmAdEnable.value = daily.optInt("hadBeenPaid");
        mmAdMaxSkip.value = daily.optInt("individualVip");
        arDevKeyTimestamp.value = daily.optLong("vipExpired");
        arDevKeyRefreshDuration.value = daily.optInt("vipDaysLeft");
        arCacheCapacity.value = daily.optInt("payVipUserEnabled");
        arCacheExpire.value = daily.optInt("payAlipayEnabled");
        adBasePathOnBizServer.value = daily.optString("policyUpdateVersion");
        adBasePathOfCDN.value = daily.optString("policyUpdateNote");
        s3Mode.value = daily.optInt("watchAdsPromoEnabled");
        s3Uploading.value = daily.optInt("unreadNoticeCount");
        s3Downloading.value = daily.optInt("totalBadges");
        isMourning.value = daily.optInt("isMourning");
        return 0;
    }

    public MTOGroupNotice[] getMTGroupNotices(String groupId, int offset, int tmpCount) {
        long[] handles = getMTGroupNoticeHandles(groupId, offset, tmpCount);
        MTOGroupNotice[] notices = new MTOGroupNotice[handles.length];

        for (int i = 0; i < handles.length; i++) {
            notices[i] = new MTOGroupNotice(handles[i]);
        }

        return notices;
    }

    public MTOGroupNotice[] getMTUnreadGroupNotices(int offset, int tmpCount) {
        long[] handles = getMTUnreadGroupNoticeHandles(offset, tmpCount);
        MTOGroupNotice[] notices = new MTOGroupNotice[handles.length];

        for (int i = 0; i < handles.length; i++) {
            notices[i] = new MTOGroupNotice(handles[i]);
        }

        return notices;
    }

    /**
     * A zero handle gives null.
     */
    public MTOExamQuestionNo localGetQuestionNo(String examId, int questionNo) {
        long handle = localGetQuestionNoHandle(examId, questionNo);

        return handle == 0 ? null : new MTOExamQuestionNo(handle);
    }

    public MTOExamQuestionNo[] localSearchExamQuestionNoes(String keyword) {
        long[] handles = localSearchExamQuestionNoHandles(keyword);
        MTOExamQuestionNo[] questionNoes = new MTOExamQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNoes[i] = new MTOExamQuestionNo(handles[i]);
        }

        return questionNoes;
    }

    /**
     * A zero handle gives null.
     */
    public MTOExamQuestionSummary localGetQuestionSummary(String examId, int questionNo) {
        long handle = localGetQuestionSummaryHandle(examId, questionNo);

        return handle == 0 ? null : new MTOExamQuestionSummary(handle);
    }

    public MTOExamQuestionNo[] localGetExamQuestionNoesWrong() {
        long[] handles = localGetExamQuestionNoWrongHandles();
        MTOExamQuestionNo[] questionNoes = new MTOExamQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNoes[i] = new MTOExamQuestionNo(handles[i]);
        }

        return questionNoes;
    }

    public MTOExamQuestionNo[] localGetExamQuestionNoesFavorite() {
        long[] handles = localGetExamQuestionNoFavoriteHandles();
        MTOExamQuestionNo[] questionNoes = new MTOExamQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNoes[i] = new MTOExamQuestionNo(handles[i]);
        }

        return questionNoes;
    }

    /**
     * This follows the same rules as localMESaveAnswer. A null list returns 0 with no native call,
     * and otherwise the elements are split index-aligned into exam ids and question numbers.
     * examIdOut is filled only by the native call.
     */
    public int localGenMERandomExam(ArrayList<MTOExamQuestionNo> questionNoes, MTOString examIdOut) {
        if(questionNoes == null) {
            return 0;
        }

        String[] examIds = new String[questionNoes.size()];
        int[] questionNos = new int[questionNoes.size()];

        for (int i = 0; i < questionNoes.size(); i++){
            examIds[i] = questionNoes.get(i).examId();
            questionNos[i] = questionNoes.get(i).questionNo();
        }

        return localGenMERandomExamInternal(examIds, questionNos, examIdOut);
    }

    /**
     * Besides returning the page of rank rows, this stores the caller's own rank in the myRank
     * field. The holder's value is wrapped as returned, without a zero check, so myRank is set on
     * every call, whatever the result.
     */
    public MTOExamRankUser[] getExamRank(String examId, int offset, int tmpCount, int rankType) {
        MTOLong myRankHandle = new MTOLong();

        long[] handles = getExamRankHandles(examId, offset, tmpCount, rankType, myRankHandle);
        MTOExamRankUser[] users = new MTOExamRankUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOExamRankUser(handles[i]);
        }

        // This is overwritten on each call. getExamRankMyRank therefore reflects the most recent
        // getExamRank on this instance, from whichever thread ran it last, and not necessarily the
        // page the caller is looking at.
        myRank = new MTOExamRankUser(myRankHandle.value);

        return users;
    }

    /**
     * Null until getExamRank has run at least once on this instance.
     */
    private MTOExamRankUser myRank;

    /**
     * This returns the cached rank from the last getExamRank call and makes no native call of its
     * own.
     */
    public MTOExamRankUser getExamRankMyRank() {
        return myRank;
    }

    /**
     * source is an out holder filled alongside the package handles.
     */
    public MTOVIPPackage[] getVIPUserPageData(String currency, MTOString source) {
        long[] handles = getVIPUserPageDataHandles(currency, source);
        MTOVIPPackage[] mtovipps = new MTOVIPPackage[handles.length];

        for (int i = 0; i < handles.length; i++) {
            mtovipps[i] = new MTOVIPPackage(handles[i]);
        }

        return mtovipps;
    }

    public MTOPayDetail[] queryPayDetails(int offset, int tmpCount) {
        long[] handles = queryPayDetailHandles(offset, tmpCount);
        MTOPayDetail[] payDetails = new MTOPayDetail[handles.length];

        for (int i = 0; i < handles.length; i++) {
            payDetails[i] = new MTOPayDetail(handles[i]);
        }

        return payDetails;
    }

    public MTOPublicExam[] getUserGuessYouLikeExams(int offset, int tmpCount) {
        long[] handles = getUserGuessYouLikeExamHandles(offset, tmpCount);
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    /**
     * userExamsCountOut is filled by the native call. This overload returns exams, while the long
     * overload wraps a single promotion.
     */
    public MTOPublicExam[] getExamsPromotion(String currency, MTOLong userExamsCountOut) {
        long[] handles = getExamsPromotionHandle(currency, userExamsCountOut);
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    /**
     * This wraps a handle the caller already holds. A handle of 0 gives null.
     */
    public MTOExamsPromotion getExamsPromotion(long handle) {
        return (handle != 0) ? new MTOExamsPromotion(handle) : null;
    }

    /**
     * There is no zero check, so a wrapper is always returned, whatever handle the native call
     * gives.
     */
    public MTOQuesionMarkingOption localGetQuestionManualMarking(String userId, int questionNo) {
        long handle = localGetQuestionManualMarkingHandle(userId, questionNo);
        return new MTOQuesionMarkingOption(handle);
    }

    /**
     * Only the option's handle is passed, so option must be non-null.
     */
    public int localCreateQuestionManualMarking(String userId, int questionNo, MTOQuesionMarkingOption option) {
        return localCreateQuestionManualMarkingHandle(userId, questionNo, option.getInstanceHandle());
    }

    /**
     * The error code is kept only to compare against 1. Any other value gives null, and the code
     * itself is not returned.
     */
    public MTOQuestionAnswerMM localGetExamQuestionAnswerMM(String userId, int questionNo) {
        MTOLong handle = new MTOLong();
        int ecode = localGetExamQuestionAnswerMMHandle(userId, questionNo, handle);
        return ecode == 1 ? new MTOQuestionAnswerMM(handle.value) : null;
    }

    /**
     * This uses the same rule as the single-user form: only 1 yields a wrapper.
     */
    public MTOQuestionAnswerMM localGetMTGroupMemberQuestionAnswerMM(String userId, String groupMemberId, int questionNo) {
        MTOLong handle = new MTOLong();
        int ecode =  localGetMTGroupMemberQuestionAnswerMMHandle(userId, groupMemberId, questionNo, handle);
        return ecode == 1 ? new MTOQuestionAnswerMM(handle.value) : null;
    }

    public MTOHomeworkAnswerMark[] localGetHomeworkMemberAnswerMarks(String userId, String answerId) {
        long[] handles = localGetHomeworkMemberAnswerMarkHandles(userId, answerId);
        MTOHomeworkAnswerMark[] marks = new MTOHomeworkAnswerMark[handles.length];
        for (int i = 0; i < marks.length; i++) {
            marks[i] = new MTOHomeworkAnswerMark(handles[i]);
        }
        return marks;
    }

    /**
     * The native status code is discarded. A wrapper is built from whatever value the holder has
     * after the call, so this never returns null.
     */
    public MTOHomeworkAnswerMark localGetHomeworkAnswerMark(String userId, String answerId, int questionNo) {
        MTOLong handle = new MTOLong();
        localGetHomeworkAnswerMarkHandle(userId, answerId, questionNo, handle);
        return new MTOHomeworkAnswerMark(handle.value);
    }

    /**
     * Only the mark's handle is passed, so mark must be non-null.
     */
    public int localSaveHomeworkAnswerMark(String userId, String answerId, int questionNO, MTOHomeworkAnswerMark mark) {
        return localSaveHomeworkAnswerMarkHandle(userId, answerId, questionNO, mark.getInstanceHandle());
    }

    public MTOGroupMember[] getMTGroupHomeworkMemberMarks(String homeworkId , String keyword, int sortOption, int offset, int count) {
        long[] handles = getMTGroupHomeworkMemberMarkHandles(homeworkId, keyword, sortOption, offset, count);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for(int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    /**
     * A null homework returns 0 without a native call.
     */
    public int refreshMyMTGroupHomework(MTOGroupHomework homework) {
        return homework != null ? refreshMyMTGroupHomeworkHandle(homework.getInstanceHandle()) : 0;
    }

    public MTOBundleExam[] getAvailableExamsForBundle(String bundleId, int offset, int count, int type) {
        long[] handles = getAvailableExamHandlesForBundle(bundleId, offset, count, type);
        MTOBundleExam[] exams = new MTOBundleExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOBundleExam(handles[i]);
        }

        return exams;
    }

    public MTOPriceTier[] getPriceTiers(String currency) {
        long[] handles = getPriceTierHandles(currency);
        MTOPriceTier[] priceTiers = new MTOPriceTier[handles.length];

        for (int i = 0; i < handles.length; i++) {
            priceTiers[i] = new MTOPriceTier(handles[i]);
        }

        return priceTiers;
    }

    public MTOBundle[] getUserUploadedBundles(String userId, int offset, int count, int orderBy) {
        long[] handles = getUserUploadedBundleHandles(userId, offset, count, orderBy);
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    /**
     * Only the bundle's handle is passed. currency goes through unchanged.
     */
    public int createBundle(MTOBundle bundle, String currency) {
        return createBundleHandle(bundle.getInstanceHandle(), currency);
    }

    /**
     * The bundle stays null unless the native call returns 1. isGetBundleQuestions passes through
     * unchanged.
     */
    public MTOBundle getBundle(String bundleId, boolean isGetBundleQuestions) {
        MTOLong handle = new MTOLong();
        MTOBundle bundle = null;

        if (getBundleHandle(bundleId, isGetBundleQuestions, handle) == 1) {
            bundle = new MTOBundle(handle.value);
        }

        return bundle;
    }

    public MTOBundle[] getFavoritedBundles(int offset, int count, int orderBy) {
        long[] handles = getFavoritedBundleHandles(offset, count, orderBy);
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    public MTOBundle[] getUserDownloadedBundles(String userId, int offset, int count, int orderBy) {
        long[] handles = getUserDownloadedBundleHandles(userId, offset, count, orderBy);
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    /**
     * The total arrives through a holder and is cached in mTotalProceeds before the daily rows are
     * wrapped. It is replaced on every call, even when the daily array is empty.
     */
    public MTOUserDailyProceeds[] getUserProceeds(int offset, int count) {
        MTOLong total = new MTOLong();
        long[] handles = getUserProceedHandles(offset, count, total);
        MTOUserDailyProceeds[] userProceeds = new MTOUserDailyProceeds[handles.length];
        mTotalProceeds = new MTOUserTotalProceeds(total.value);

        for (int i = 0; i < handles.length; i++) {
            userProceeds[i] = new MTOUserDailyProceeds(handles[i]);
        }

        return userProceeds;
    }

    /**
     * Null until getUserProceeds has run once. After that it holds the total from the latest call
     * only.
     */
    private MTOUserTotalProceeds mTotalProceeds;

    /**
     * This returns the cached total and does not query the native side.
     */
    public MTOUserTotalProceeds getTotalProceeds() {
        return mTotalProceeds;
    }

    /**
     * Only 1 yields a user.
     */
    public MTOUser getUserHome(String userId) {
        MTOLong handle = new MTOLong();

        if (getUserHomeHandle(userId, handle) == 1) {
            return new MTOUser(handle.value);
        } else {
            return null;
        }
    }

    /**
     * Only 1 yields a user. Any other code gives null.
     */
    public MTOUser getUserBasicInfo(String userId) {
        MTOLong handle = new MTOLong();
        if (getUserBasicInfoHandle(userId, handle) == 1) {
            return new MTOUser(handle.value);
        } else {
            return null;
        }
    }

    public MTOUser[] getUserFollows(String userId, String keyword, int offset, int count) {
        long[] handles = getUserFollowHandles(userId, keyword, offset, count);
        MTOUser[] users = new MTOUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOUser(handles[i]);
        }

        return users;
    }

    public MTOUser[] getUserFollowers(String userId, String keyword, int offset, int count) {
        long[] handles = getUserFollowerHandles(userId, keyword, offset, count);
        MTOUser[] users = new MTOUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOUser(handles[i]);
        }

        return users;
    }

    public MTOExam[] localGetDraftEditExams() {
        long[] handles = localGetDraftEditExamHandles();
        MTOExam[] exams = new MTOExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOExam(handles[i]);
        }

        return exams;
    }

    public MTOUDBQuestionCategory[] udbLocalGetSubCategories(int parentId) {
        long handles[] = udbLocalGetSubCategoryHandles(parentId);
        MTOUDBQuestionCategory[] categories = new MTOUDBQuestionCategory[handles.length];

        for (int i = 0; i < handles.length; i++) {
            categories[i] = new MTOUDBQuestionCategory(handles[i]);
        }

        return categories;
    }

    /**
     * This succeeds on 1. Compare the full-category lookup next, which succeeds on 0.
     */
    public MTOUDBQuestionCategory udbLocalGetCategory(int id) {
        MTOLong handle = new MTOLong();

        if (udbLocalGetCategory(id, handle) == 1) {
            return new MTOUDBQuestionCategory(handle.value);
        } else {
            return null;
        }
    }

    /**
     * This succeeds on 0, unlike the single-category lookup above.
     */
    public MTOUDBFullQuestionCategory udbLocalGetFullCategory() {
        MTOLong handle = new MTOLong();

        if (udbLocalGetFullCategory(handle) == 0) {
            return new MTOUDBFullQuestionCategory(handle.value);
        } else {
            return null;
        }
    }

    /**
     * Only 1 yields a question.
     */
    public MTOQuestion udbLocalGetQuestion(int categoryId, int questionId, int questionNo) {
        MTOLong handle = new MTOLong();

        if (udbLocalGetQuestion(categoryId, questionId, questionNo, handle) == 1) {
            return new MTOQuestion(handle.value);
        } else {
            return null;
        }
    }

    /**
     * This succeeds on 0.
     */
    public MTOUDBQuestionWrongInfo udbLocalGetQuestionWrongInfo(int categoryId, int questionId) {
        MTOLong handle = new MTOLong();

        if (udbLocalGetQuestionWrongInfo(categoryId, questionId, handle) == 0) {
            return new MTOUDBQuestionWrongInfo(handle.value);
        } else {
            return null;
        }
    }

    /**
     * This succeeds on 0.
     */
    public MTOUDBParam udbLocalGetSettings() {
        MTOLong handle = new MTOLong();

        if (udbLocalGetSettings(handle) == 0) {
            return new MTOUDBParam(handle.value);
        } else {
            return null;
        }
    }

    public int udbSetSettings(MTOUDBParam param) {
        return udbSetSettingsHandle(param.getInstanceHandle());
    }

    public int udbLocalSaveQuestionAnswer(int categoryId, int questionId, MTOQuestionAnswer questionAnswer) {
        return udbLocalSaveQuestionAnswerHandle(categoryId, questionId, questionAnswer.getInstanceHandle());
    }

    /**
     * A null list is treated as empty, so the native side always receives an array. Each
     * UDBQuestionNo is turned into a new MTOUDBQuestionNo through the factory. The wrappers are
     * kept in mtoQuestionNos alongside their handles while the native call runs. handles[i] and
     * mtoQuestionNos[i] both come from questionNoes.get(i).
     */
    public int udbLocalSaveAnswer(MTOExamAnswer answer, ArrayList<UDBQuestionNo> questionNoes) {
        long answerHandle = answer.getInstanceHandle();

        if (questionNoes == null) {
            questionNoes = new ArrayList<>();
        }

        long[] handles = new long[questionNoes.size()];
        MTOUDBQuestionNo[] mtoQuestionNos = new MTOUDBQuestionNo[questionNoes.size()];

        for (int i = 0; i < handles.length; i++) {
            UDBQuestionNo questionNo = questionNoes.get(i);
            mtoQuestionNos[i] = MTOUDBQuestionNo.newUDBQuestionNo(questionNo.questionId(), questionNo.questionNo());
            handles[i] = mtoQuestionNos[i].getInstanceHandle();
        }

        return udbLocalSaveAnswerHandle(answerHandle, handles);
    }

    /**
     * returnCode is an out holder filled by the native call. The exam is returned only when the
     * native result is 1, whatever returnCode holds.
     */
    public MTOExam udbLocalGetOriginExam(String examId, MTOInteger returnCode) {
        MTOLong handle = new MTOLong();

        if (udbLocalGetOriginExam(examId, handle, returnCode) == 1) {
            return new MTOExam(handle.value);
        } else {
            return null;
        }
    }

    /**
     * This has the same contract as the local form: the code arrives through returnCode, and only
     * a result of 1 yields an exam.
     */
    public MTOExam udbGetOriginExam(String examId, MTOInteger returnCode) {
        MTOLong handle = new MTOLong();

        if (udbGetOriginExam(examId, handle, returnCode) == 1) {
            return new MTOExam(handle.value);
        } else {
            return null;
        }
    }

    /**
     * Only 1 yields an edit question.
     */
    public MTOUDBEditQuestion udbLocalGetEditQuestion(int id) {
        MTOLong handle = new MTOLong();

        if (udbLocalGetEditQuestion(id, handle) == 1) {
            return new MTOUDBEditQuestion(handle.value);
        } else {
            return null;
        }
    }

    public int udbUpdateEditQuestion(MTOUDBEditQuestion editQuestion) {
        return udbUpdateEditQuestion(editQuestion.getInstanceHandle());
    }

    /**
     * Only 1 yields an edit question. editOrigin passes through unchanged.
     */
    public MTOUDBEditQuestion udbLocalNewEditQuestion(int categoryId, int questionId, boolean editOrigin) {
        MTOLong handle = new MTOLong();

        if (udbLocalNewEditQuestion(categoryId, questionId, editOrigin, handle) == 1) {
            return new MTOUDBEditQuestion(handle.value);
        } else {
            return null;
        }
    }

    public int udbSaveEditQuestion(MTOUDBEditQuestion editQuestion) {
        return udbSaveEditQuestion(editQuestion.getInstanceHandle());
    }

    public MTOUDBQuestionNo[] udbLocalSearchQuestionNo(String keyword) {
        long[] handles = udbLocalSearchQuestionNoHandles(keyword);
        MTOUDBQuestionNo[] questionNos = new MTOUDBQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNos[i] = new MTOUDBQuestionNo(handles[i]);
        }

        return questionNos;
    }

    /**
     * A zero handle gives null.
     */
    public MTOUDBQuestionSummary udbLocalGetQuestionSummary(int categoryId, int questionId) {
        long handle = udbLocalGetQuestionSummaryHandle(categoryId, questionId);

        return handle == 0 ? null : new MTOUDBQuestionSummary(handle);
    }

    /**
     * categories must be non-null with no null entries. The handle order follows the array.
     */
    public int udbUpdateCategories(MTOUDBQuestionCategory[] categories) {
        int categoryCount = categories.length;
        long[] handles = new long[categoryCount];

        for (int i = 0; i < categoryCount; i++) {
            handles[i] = categories[i].getInstanceHandle();
        }

        return udbUpdateCategories(handles);
    }

    /**
     * The handles keep array order, and result is an out holder for what the native call produces.
     */
    public int udbLocalGenHtml(MTOUDBQuestionNo[] questionNoes, boolean removeUnnecessaryWhiteSpace, String basePath, String focusAnswerId, String userId, String mode, MTOString result) {
        long[] handles = new long[questionNoes.length];
        for (int i = 0; i < questionNoes.length; i++) {
            handles[i] = questionNoes[i].getInstanceHandle();
        }
        return udbLocalGenHtml(handles, removeUnnecessaryWhiteSpace, basePath, focusAnswerId, userId, mode, result);
    }

    /**
     * A zero handle gives null.
     */
    public MTOPublicQuestion pqManagerGetQuestion(int questionId) {
        long handle = pqManagerGetQuestionHandle(questionId);

        return handle == 0 ? null : new MTOPublicQuestion(handle);
    }

    /**
     * Only 1 yields a question.
     */
    public MTOEditExamOneQuestion localGetEditExamOneQuestion(String userId, int question) {
        MTOLong handle = new MTOLong();

        if (localGetEditExamOneQuestion(userId, question, handle) == 1) {
            return new MTOEditExamOneQuestion(handle.value);
        } else {
            return null;
        }
    }

    /**
     * chprice is an out holder filled by the native update.
     */
    public int updateEditExamOneQuestion(MTOEditExamOneQuestion editExamOneQuestion, MTOInteger chprice) {
        return updateEditExamOneQuestion(editExamOneQuestion.getInstanceHandle(), chprice);
    }

    /**
     * A code of 0 yields a verification record. Any other code gives null.
     */
    public MTOUserIDVerifyRec userIdVerifyRequest(
            String accessToken, String firstName, String lastName, String birthdate) {
        MTOLong handle = new MTOLong();

        if (userIdVerifyRequest(accessToken, firstName, lastName, birthdate, handle) == 0) {
            return new MTOUserIDVerifyRec(handle.value);
        } else {
            return null;
        }
    }

    /**
     * chprice is an out holder filled by the native update.
     */
    public int updateExamOneLevel(MTOExamLevel level, MTOInteger chprice) {
        return updateExamOneLevelHandle(level.getInstanceHandle(), chprice);
    }

    /**
     * chprice is an out holder filled by the native update.
     */
    public int updateEditExamOneLevel(MTOEditExamOneLevel level, MTOInteger chprice) {
        return updateEditExamOneLevelHandle(level.getInstanceHandle(), chprice);
    }

    /**
     * This succeeds on 1. The full-level lookup next succeeds on 0.
     */
    public MTOExamLevel localGetExamLevel(String userId, int level) {
        MTOLong handle = new MTOLong();

        if (localGetExamLevelHandle(userId, level, handle) == 1) {
            return new MTOExamLevel(handle.value);
        } else {
            return null;
        }
    }

    /**
     * This succeeds on 0.
     */
    public MTOExamFullLevel localGetExamFullLevel(String userId) {
        MTOLong handle = new MTOLong();

        if (localGetExamFullLevelHandle(userId, handle) == 0) {
            return new MTOExamFullLevel(handle.value);
        } else {
            return null;
        }
    }

    /**
     * levelPassed is passed as an array here, while the batch save below takes a single int.
     */
    public int localCreateExamLevelAnswer(MTOExamAnswer examAnswer, int guessLevel, int[] levelPassed) {
        return localCreateExamLevelAnswerHandle(examAnswer.getInstanceHandle(), guessLevel, levelPassed);
    }

    public int localSaveExamBatchAnswer(MTOExamAnswer examAnswer, int[] questions, int levelPassed) {
        return localSaveExamBatchAnswerHandle(examAnswer.getInstanceHandle(), questions, levelPassed);
    }

    /**
     * The fourth holder is forwarded to the native chprice parameter.
     */
    public int saveExamLevelAnswer(MTOExamAnswer examAnswer, MTOExamLevel examLevel, MTOExamLevelAnswer examLevelAnswer, MTOInteger unused) {
        return saveExamLevelAnswerHandle(examAnswer.getInstanceHandle(), examLevel.getInstanceHandle(), examLevelAnswer.getInstanceHandle(), unused);
    }

    /**
     * Only 1 yields a level answer.
     */
    public MTOExamLevelAnswer localGetExamLevelAnswer(String userId) {
        MTOLong handle = new MTOLong();

        if (localGetExamLevelAnswerHandle(userId, handle) == 1) {
            return new MTOExamLevelAnswer(handle.value);
        } else {
            return null;
        }
    }

    /**
     * Only 1 yields a level.
     */
    public MTOEditExamOneLevel localGetEditExamOneLevel(String userId, int level) {
        MTOLong handle = new MTOLong();

        if (localGetEditExamOneLevelHandle(userId, level, handle) == 1) {
            return new MTOEditExamOneLevel(handle.value);
        } else {
            return null;
        }
    }

    public MTOExamLevelAnswer[] localGetExamLevelAnswers(String userId) {
        long[] handles = localGetExamLevelAnswerHandles(userId);
        MTOExamLevelAnswer[] answers = new MTOExamLevelAnswer[handles.length];

        for (int i = 0; i < handles.length; i++) {
            answers[i] = new MTOExamLevelAnswer(handles[i]);
        }

        return answers;
    }

    public MTOExamLevelAnswer[] localGetExamLevelBestAnswers(String examId) {
        long[] handles = localGetExamLevelBestAnswerHandles(examId);
        MTOExamLevelAnswer[] answers = new MTOExamLevelAnswer[handles.length];

        for (int i = 0; i < handles.length; i++) {
            answers[i] = new MTOExamLevelAnswer(handles[i]);
        }

        return answers;
    }

    /**
     * Here myRank is a holder supplied by the caller, unlike getExamRank, which caches the rank in
     * a field.
     */
    public MTOExamRankUser[] getLevelExamRank(String examId, int offset, int count, MTOLong myRank) {
        long[] handles = getLevelExamRankHandle(examId, offset, count, myRank);
        MTOExamRankUser[] users = new MTOExamRankUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOExamRankUser(handles[i]);
        }

        return users;
    }

    /**
     * ignoreAllUnreadNotices is an in/out holder passed straight through.
     */
    public MTOUserNotice[] getUserNotices(int offset, int count, MTOInteger ignoreAllUnreadNotices) {
        long[] handles = getUserNoticeHandles(offset, count, ignoreAllUnreadNotices);
        MTOUserNotice[] notices = new MTOUserNotice[handles.length];

        for (int i = 0; i < handles.length; i++) {
            notices[i] = new MTOUserNotice(handles[i]);
        }

        return notices;
    }

    /**
     * A zero handle gives null.
     */
    public MTOExamGeneralQuestionContainer localGetExamGeneralQuestionContainer(String attempt, int type) {
        long handle = localGetExamGeneralQuestionContainerHandle(attempt, type);

        return (handle == 0) ? null : new MTOExamGeneralQuestionContainer(handle);
    }

    /**
     * filter must be non-null, since only its handle is passed. A zero handle gives null.
     */
    public MTOExamGeneralQuestionContainer localGetUDBGeneralQuestionContainer(MTOUDBQuestionIdsFilter filter) {
        long handle = localGetUDBGeneralQuestionContainerHandle(filter.getInstanceHandle());

        return (handle == 0) ? null : new MTOExamGeneralQuestionContainer(handle);
    }

    /**
     * The handles keep the order of the containers. examId is an out holder filled natively.
     */
    public int localGenCustomTest(MTOExamGeneralQuestionContainer[] mtoExamGeneralQuestionContainers, String newExamName, String shuffleSeed, int optionCount, float questionLimit, boolean autoDeleteIllegalOrigin, int levelLimit, MTOString examId) {
        long[] handles = new long[mtoExamGeneralQuestionContainers.length];

        for (int i = 0; i < mtoExamGeneralQuestionContainers.length; i++) {
            handles[i] = mtoExamGeneralQuestionContainers[i].getInstanceHandle();
        }

        return localGenCustomTest(handles, newExamName, shuffleSeed, optionCount, questionLimit, autoDeleteIllegalOrigin, levelLimit, examId);
    }

    /**
     * The handles keep the container order. The two generated ids come back through separate
     * holders.
     */
    public int localGenCustomTestAB(MTOExamGeneralQuestionContainer[] mtoExamGeneralQuestionContainers, String newExamName, String examId1, String examId2, int levelLimit, float timeLimit, boolean addEmptyLevel, int maxEmptyLevel, MTOString genedExamId1, MTOString genedExamId2) {
        long[] handles = new long[mtoExamGeneralQuestionContainers.length];

        for (int i = 0; i < mtoExamGeneralQuestionContainers.length; i++) {
            handles[i] = mtoExamGeneralQuestionContainers[i].getInstanceHandle();
        }

        return localGenCustomTestAB(handles, newExamName, examId1, examId2, levelLimit, timeLimit, addEmptyLevel, maxEmptyLevel, genedExamId1, genedExamId2);
    }

    public int localUpdateCustomTestOriginWrongs(MTOExamAnswer answer, int mode) {
        return localUpdateCustomTestOriginWrongsHandle(answer.getInstanceHandle(), mode);
    }

    /**
     * A null array is replaced by an empty one before the call, so the native side never receives
     * null here.
     */
    public int localUpdateCustomTestOriginWrongs2(MTOExamAnswer answer, int mode, int[] validSectionNoes) {
        if (validSectionNoes == null) {
            validSectionNoes = new int[0];
        }

        return localUpdateCustomTestOriginWrongs2Handle(answer.getInstanceHandle(), mode, validSectionNoes);
    }

    public MTOCustomTest[] localGetCustomTests(int offset, int count, int orderby) {
        long[] handles = localGetCustomTestHandles(offset, count, orderby);
        MTOCustomTest[] customTests = new MTOCustomTest[handles.length];

        for (int i = 0; i < handles.length; i++) {
            customTests[i] = new MTOCustomTest(handles[i]);
        }

        return customTests;
    }

    /**
     * A zero handle gives null.
     */
    public MTOCustomTest localGetCustomTest(String examId) {
        long handle = localGetCustomTestHandle(examId);

        return (handle == 0) ? null : new MTOCustomTest(handle);
    }

    public int addUserComplain(MTOComplain mtoComplain) {
        return addUserComplainHandle(mtoComplain.getInstanceHandle());
    }

    public int addGuestComplain(MTOComplain mtoComplain) {
        return addGuestComplainHandle(mtoComplain.getInstanceHandle());
    }

    /**
     * records must be non-null with no null entries. The handles keep their order.
     */
    public int localSaveUserStudyLog(MTOStudyLogRecord[] records) {
        long[] handles = new long[records.length];

        for (int i = 0; i < records.length; i++) {
            handles[i] = records[i].getInstanceHandle();
        }

        return localSaveUserStudyLogHandles(handles);
    }

    public MTOPublicExam[] getDiscoveryHomeHotExams() {
        long[] handles = getDiscoveryHomeHotExamHandles();
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOPublicExam[] getDiscoveryHomeHotLevelExams() {
        long[] handles = getDiscoveryHomeHotLevelExamHandles();
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOBundle[] getDiscoveryHomeHotBundles() {
        long[] handles = getDiscoveryHomeHotBundleHandles();
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    public MTOPublicExam[] getDiscoveryHomeTopExams() {
        long[] handles = getDiscoveryHomeTopExamHandles();
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOUserStudyStatisticsLog[] queryUserStudyStatisticsLogs(int targetUserId, int offset, int count, int day, int order, int direction) {
        long[] handles = queryUserStudyStatisticsLogHandles(targetUserId, offset, count, day, order, direction);
        MTOUserStudyStatisticsLog[] logs = new MTOUserStudyStatisticsLog[handles.length];

        for (int i = 0; i < handles.length; i++) {
            logs[i] = new MTOUserStudyStatisticsLog(handles[i]);
        }

        return logs;
    }

    public MTOUserStudyStatisticsLogDetail[] queryUserStudyStatisticsLogDetails(int targetUserId, int offset, int count, int day, int order, int direction) {
        long[] handles = queryUserStudyStatisticsLogDetailHandles(targetUserId, offset, count, day, order, direction);
        MTOUserStudyStatisticsLogDetail[] logs = new MTOUserStudyStatisticsLogDetail[handles.length];

        for (int i = 0; i < handles.length; i++) {
            logs[i] = new MTOUserStudyStatisticsLogDetail(handles[i]);
        }

        return logs;
    }

    /**
     * Only the container's handle is passed. examId is filled by the native call.
     */
    public int localGenCustomTestFromUDB(MTOExamGeneralQuestionContainer container, String newExamName, String shuffleSeed, int optionCount, float questionLimit, boolean autoDeleteIllegalOrigin, int levelLimit, MTOString examId) {
        return localGenCustomTestFromUDB(container.getInstanceHandle(), newExamName, shuffleSeed, optionCount, questionLimit, autoDeleteIllegalOrigin, levelLimit, examId);
    }

    /**
     * Only the container's handle is passed. Both generated ids come back through holders.
     */
    public int localGenCustomTestABFromUDB(MTOExamGeneralQuestionContainer container, String newExamName, String examId1, String examId2, int levelLimit, float timeLimit, boolean addEmptyLevel, int maxEmptyLevels, MTOString genedExamId1, MTOString genedExamId2) {
        return localGenCustomTestABFromUDB(container.getInstanceHandle(), newExamName, examId1, examId2, levelLimit, timeLimit, addEmptyLevel, maxEmptyLevels, genedExamId1, genedExamId2);
    }

    /**
     * Only 1 yields a section.
     */
    public MTOEditExamOneSection localGetEditExamOneSection(String userId, int section) {
        MTOLong handle = new MTOLong();

        if (localGetEditExamOneSectionHandle(userId, section, handle) == 1) {
            return new MTOEditExamOneSection(handle.value);
        } else {
            return null;
        }
    }

    /**
     * chprice is an out holder filled by the native update.
     */
    public int updateEditExamOneSection(MTOEditExamOneSection editExamOneSection, MTOInteger chprice) {
        return updateEditExamOneSectionHandle(editExamOneSection.getInstanceHandle(), chprice);
    }

    public int createGuestFeedbackSession(MTOFeedback feedback, MTOFeedbackSession feedbackSession) {
        return createGuestFeedbackSessionHandle(feedback.getInstanceHandle(), feedbackSession.getInstanceHandle());
    }

    public int createFeedbackSession(MTOFeedback feedback, MTOFeedbackSession feedbackSession) {
        return createFeedbackSessionHandle(feedback.getInstanceHandle(), feedbackSession.getInstanceHandle());
    }

    /**
     * totalPages is an out holder filled by the native call alongside the page.
     */
    public MTOFeedback[] getUserFeedbacks(int offset, int count, int feedbackType, MTOInteger totalPages) {
        long[] handles =  getUserFeedbackHandles(offset, count, feedbackType, totalPages);
        MTOFeedback[] feedbacks = new MTOFeedback[handles.length];

        for (int i = 0; i < handles.length; i++) {
            feedbacks[i] = new MTOFeedback(handles[i]);
        }

        return feedbacks;
    }

    /**
     * unread and total are out holders. lastId and the paging values pass through unchanged.
     */
    public MTOFeedbackSession[] getUserFeedbackSessions(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total) {
        long[] handles =  getUserFeedbackSessionHandles(feedbackId, lastId, offset, count, unread, total);
        MTOFeedbackSession[] sessions = new MTOFeedbackSession[handles.length];

        for (int i = 0; i < handles.length; i++) {
            sessions[i] = new MTOFeedbackSession(handles[i]);
        }

        return sessions;
    }


    /**
     * The guest form has the same holders and paging as the user form.
     */
    public MTOFeedbackSession[] getGuestFeedbackSessions(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total) {
        long[] handles =  getGuestFeedbackSessionHandles(feedbackId, lastId, offset, count, unread, total);
        MTOFeedbackSession[] sessions = new MTOFeedbackSession[handles.length];

        for (int i = 0; i < handles.length; i++) {
            sessions[i] = new MTOFeedbackSession(handles[i]);
        }

        return sessions;
    }

    /**
     * session must be non-null, since only its handle is passed.
     */
    public int downloadFeedbackSessionAttachments(String feedbackId, MTOFeedbackSession session) {
        return downloadFeedbackSessionAttachments(feedbackId, session.getInstanceHandle());
    }

    public int downloadGuestFeedbackSessionAttachments(String feedbackId, MTOFeedbackSession session) {
        return downloadGuestFeedbackSessionAttachments(feedbackId, session.getInstanceHandle());
    }

    /**
     * attachment must be non-null, and the native call receives only its handle.
     */
    public int downloadFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, MTOFeedbackSessionAttachment attachment) {
        return downloadFeedbackSessionAttachment(feedbackId, sessionId, attachmentId, attachment.getInstanceHandle());
    }

    public int downloadGuestFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, MTOFeedbackSessionAttachment attachment) {
        return downloadGuestFeedbackSessionAttachment(feedbackId, sessionId, attachmentId, attachment.getInstanceHandle());
    }

    public int localBatchUpdateQuestionScore(MTOExamGeneralQuestionContainer container) {
        return localBatchUpdateQuestionScore(container.getInstanceHandle());
    }

    public boolean existUncompletedExamDownload(MTOString uncompleted) {
        String serverId = MTOManagerState.of(nativeHandle).store.getSetting("uncompletedExamDownload");
        uncompleted.value = serverId == null ? "" : serverId;
        return !uncompleted.value.isEmpty();
    }

    public int refreshUserInfo() {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("account/info", new JSONObject());
        if (ret == 0)
            manager.account.set("user", manager.last("account/info").optJSONObject("user"));
        return ret;
    }

    public native int localIsNeedUploadQuestionLogs(boolean forTesting, MTOInteger countOfExam, MTOInteger countOfStudyLog);

    public native int clearLocalDB();

    public native int repairLocalDB();

    public native int syncWFNMQuestions(boolean forceReset);

    public int uploadQuestionLogs(MTOInteger indicator, boolean allowEvenWorkNet, boolean unversal) {
        indicator.value = 0;
        return uploadQuestionLogsV2(allowEvenWorkNet);
    }

    public int uploadQuestionLogsV2(boolean allowEvenWorkNet) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        manager.stopUploading = false;
        java.util.List<String> ids = manager.store.ids("questionLog", null, Integer.MAX_VALUE);
        if (ids.isEmpty() || !manager.account.signedIn()
                || (!allowEvenWorkNet && MTOJNICallback.currentReachabilityStatus() != 1))
            return 0;
        JSONArray logs = new JSONArray();
        for (String id : ids)
            logs.put(manager.store.getRecord("questionLog", id));
        if (manager.stopUploading)
            return 0;
        int ret = manager.fetch("questionLogs/upload", MTOAccountState.json("logs", logs));
        if (ret == 0)
            for (String id : ids)
                manager.store.deleteRecord("questionLog", id);
        return ret;
    }

    public void stopUploadingQL() {
        MTOManagerState.of(nativeHandle).stopUploading = true;
    }

    protected native int saveExamLevelAnswerHandle(long answerHandle, long levelHandle, long levelAnswerHandle, MTOInteger chprice);

    private native int localGetAnswerPauseDurationItl(String userId, String answerId, MTOInteger duration);
    private native int localStartAnswerPauseItl(String userId, String answerId);
    private native int localEndAnswerPauseItl(String userId, String answerId);
    private native int localDeleteAnswerPauseDurationItl(String userId, String answerId);

    protected native int localUpdateExamHandle(long examHandle);

    protected native int localAddImportedExamHandle(long examHandle, String importId);

    protected native int localUpdateWithImportedExamHandle(long examHandle, String examId, String importId);

    protected native long[] localGetItemHandlesInFolder(String parentId, boolean includeSubFolderExams, int orderBy);

    protected native long localGetExamHandle(String examId);

    protected native int getExamHandle(String examId, MTOLong outHandle);

    protected native int updateExamHandle(long examHandle);

    protected native long localGetExamAndAccountIdHandle(String examId, MTOString accountId);

    protected native long localGetExamQuestionHandle(String examId, int questionNo);

    protected native long localGetExamQuestionHandleFromVirtualNo(String examId, int virtualNo);

    protected native long localGetExamQuestionSectionHandle(String examId, int sectionNo);

    protected native long localGetExamAnswerHandle(String examId);

    protected native long[] localGetExamAnswerHandles(String examId);

    protected native long[] localGetExamAnswerHandlesWithStart(String examId, int startRow, int count);

    protected native long localGetExamQuestionAnswerHandle(String examId, int questionNo);

    protected native long localGetExamQuestionAnswer2Handle(String examId, String attempt, int questionNo);

    protected native int localSaveExamAnswerHandle(long answerHandle, int recordOption);

    /**
     * This is public, so callers can bypass localMESaveAnswer and its null-list check.
     */
    public native int localMESaveAnswerInternal(long mtoExamAnswerHandle, int recordOption, String[] examIds, int[] questionNos);

    protected native int localSaveExamAnswer2Handle(long answerHandle, int recordOption, int[] targets);

    protected native int localSaveExamQuestionAnswer(String userId, long questionAnswerHandle, int recordOption);

    protected native boolean localExamIsHandedIn(String userId, boolean deep, MTOLong answerHandle);

    protected native boolean localExamIsHandedInV2(String userId, boolean deep, boolean includingCurrentAnswer, boolean includeUnpausedAnswer, int pauseDuration, MTOLong answerHandle);

    protected native int localGetExamSourceType(long examHandle);

    public native long[] getExamCategoryHandles(String agentAccountId, int orderBy, MTOInteger pageCount, MTOString cursor);

    public native int getExamParentCategory(String categoryId, int orderBy, MTOInteger requestId, MTOString accountId);

    protected native int getExamStatisticsGuestUserHandle(String examId, MTOLong outHandle);

    protected native int getExamStatisticsLoginUserHandle(String examId, MTOLong outHandle);

    protected native long[] localQueryAllExams(String keyword);

    protected native long[] getExamVersionHandles(String examCategoryId, int offset, int count);

    protected native long[] getUserUploadedExamHandles(String userId, boolean getVersionInfo, int offset, int count, int orderBy);

    protected native long[] getUserDownloadedExamHandles(String userId, int offset, int count, int orderBy);

    protected native long[] getSentExamHandles(int offset, int count);

    protected native long[] getSentExamRecipientHandles(String sentExamId, int offset, int count);

    protected native long[] getReceivedExamHandles(String senderId, int offset, int count);

    protected native boolean localCanViewExamAnswer(long examHandle);

    protected native long[] getFavoritedExamHandles(int offset, int count);

    protected native long[] queryPublicExamHandles(String keyword, int offset, int count);

    protected native long[] queryPublicQuestionHandles(String keyword, int offset, int count);

    protected native long[] queryAllPublicExamHandles(int offset, int count, int orderBy);

    protected native long[] getExamReviewHandles(String examId, int offset, int count);

    protected native long[] getUserExamReviewHandles(int offset, int count);

    protected native long[] localGetExamLevelAnswerHandles(String userId);

    protected native long[] localGetExamLevelBestAnswerHandles(String examId);

    protected native long[] localGetExamSectionsHandles(String examId, MTOInteger handledIn);

    protected native long[] localGetExamSectionsWithModeHandles(String examId, int mode, MTOInteger handledIn);

    protected native long[] localGetExamSectionsNaturalHandles(String examId, MTOInteger handledIn);

    public native int localGenExamHtml(String examId, boolean omitEmptySections, int[] sections, boolean isNeedShowDescription, boolean isNeedShuffleOption, boolean withDescriptionIdInsteadOfDescription, boolean withAnswer, String chOption, String tempDir, String mode, MTOString result);

    protected native int localGenLevelExamHtml(String examId, long[] levels, boolean omitEmptySections, String tempDir, String mode, String answerUserId, MTOString result);

    protected native int getCreatedMTGroupHandle(String groupId, MTOLong groupHandle);

    protected native int getJoinedMTGroupHandle(String groupId, MTOLong groupHandle);

    protected native int getMTGroupForJoiningHandle(String groupId, MTOLong groupHandle);

    protected long getMTGroupsOrgHandle() {
        JSONObject org = MTOManagerState.of(nativeHandle).last("groups/overview").optJSONObject("org");
        return org == null ? 0 : MTOHandleRegistry.put(org);
    }

    protected long[] getMTGroupsCreatedHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("groups/overview").optJSONArray("created"));
    }

    protected long[] getMTGroupsJoinedHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("groups/overview").optJSONArray("joined"));
    }

    protected long[] getMTGroupsCreatedHWHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("groups/overview").optJSONArray("createdHomeworks"));
    }

    protected long[] getMTGroupsRecentHWHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("groups/overview").optJSONArray("recentHomeworks"));
    }

    protected native long[] getMTGroupMembersHandles(String groupId, String keyword, boolean special, int offset, int tmpCount);

    protected native long[] getMTGroupHomeworksHandles(String groupId, int offset, int tmpCount);

    protected native long[] getMyMTGroupHomeworkHandles(String groupId, int offset, int tmpCount);

    protected native long[] getMyMTGroupHomeworkHandlesByExamId(String examId);

    protected native long getMTGroupMemberHomeworkHandle(String homeworkId, String groupId, String memberId);

    protected native long[] getMTGroupMemberHomeworksHandles(String groupId, String memberId, int offset, int tmpCount);

    protected native long[] getMTGroupSharesHandles(String groupId, int offset, int tmpCount);

    protected native int localGetMTGroupMemberAnswerHandle(String groupId, String userId, MTOLong answerHandle);

    public native int isMTGroupMemberAnswerDownloaded(String groupId, String userId, long updatedAt, MTOInteger updatedAtOut);

    protected native int localGetMTGroupMemberQuestionAnswerHandle(String groupId, String userId, int questionNo, MTOLong answerHandle);

    protected native long[] getMTGroupMemberScoresHandles(String groupId, String keyword, int order, int offset, int count);

    protected native int getMTGroupHomeworkStatisticsHandle(String homeworkId, MTOLong homeworkHandle);

    protected native long[] getMTGroupHomeworkQuestionStatisticsHandles(String homeworkId, int offset);

    protected native long[] getMTGroupHomeworkMemberScoresHandles(String homeworkId, String keyword, int sortType, int offset, int tmpCount);

    protected native long[] getMTGroupHomeworkQuestionMemberScoresHandles(String homeworkId, int questionNo, String keyword, int offset, int tcount, int sortType, int sortDir);

    protected native int localUpdateQuestionScoreHandle(String examId, long questionScoreHandle);

    protected native int localGetQuestionScoreHandle(String examId, int questionNo, MTOLong questionScoreHandle);

    protected native long[] localGetQuestionSocreHandles();

    protected native int localGenExamByScores(String copyExamId, long[] questionScoreHandles, MTOString examId);

    protected native int getTeacherOrgHandle(MTOLong handle);

    protected native long[] getUserWrongExamHandles(int offset, int tmpCount);

    protected native long[] getUserFavoriteExamHandles(int offset, int tmpCount);

    protected native long[] getUserNoteExamHandles(int offset, int tmpCount);

    protected long getErrorHandle() {
        return MTOManagerState.of(nativeHandle).errors.handle();
    }

    protected native long localEditNewExamHandle();

    protected native long localEditExistExamHandle(String examId);

    protected native int localSaveEditExamDraft(long examHandle);

    protected native int localSaveEditExam(long examHandle);

    protected native int localUnsaveEditExam(long examHandle);

    protected native long[] getMTGroupNoticeHandles(String groupId, int offset, int tmpCount);

    protected native long[] getMTUnreadGroupNoticeHandles(int offset, int tmpCount);

    protected native long localGetQuestionNoHandle(String examId, int questionNo);

    protected native long[] localSearchExamQuestionNoHandles(String keyword);

    protected native long localGetQuestionSummaryHandle(String examId, int questionNo);

    protected native long[] localGetExamQuestionNoWrongHandles();

    protected native long[] localGetExamQuestionNoFavoriteHandles();

    /**
     * This is public, so callers can bypass localGenMERandomExam and its null-list check.
     */
    public native int localGenMERandomExamInternal(String[] examIds, int[] questionNos, MTOString examIdOut);

    protected native long[] getExamRankHandles(String examId, int offset, int tmpCount, int rankType, MTOLong myRank);

    protected native long[] getVIPUserPageDataHandles(String currency, MTOString source);

    protected native long[] queryPayDetailHandles(int offset, int tmpCount);

    protected long[] getUserGuessYouLikeExamHandles(int offset, int tmpCount) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        if (manager.fetch("exams/guessYouLike", MTOAccountState.json("offset", offset, "count", tmpCount)) != 0)
            return new long[0];
        return MTOManagerState.handles(manager.last("exams/guessYouLike").optJSONArray("exams"));
    }

    protected native long[] getExamsPromotionHandle(String currency, MTOLong userExamsCountOut);

    public native long localGetQuestionManualMarkingHandle(String userId, int questionNo);
    protected native int localCreateQuestionManualMarkingHandle(String userId, int questionNo, long optionHandle);
    public native int localDeleteQuestionManualMarking(String userId, int questionNo);

    protected native int localGetExamQuestionAnswerMMHandle(String userId, int questionNo, MTOLong answerHandle);
    protected native int localGetMTGroupMemberQuestionAnswerMMHandle(String groupId, String groupMemberId, int questionNo, MTOLong answerHandle);

    protected native long[] localGetHomeworkMemberAnswerMarkHandles(String homeworkId, String memberId);
    protected native int localGetHomeworkAnswerMarkHandle(String userId, String answerId, int questionNo, MTOLong handle);
    protected native int localSaveHomeworkAnswerMarkHandle(String userId, String answerId, int questionNo, long handle);
    protected native long[] getMTGroupHomeworkMemberMarkHandles(String homeworkId, String keyword, int sortOption, int offset, int count);

    public native int refreshMyMTGroupHomeworkHandle(long homeworkHandle);

    protected native long[] getAvailableExamHandlesForBundle(String accountId, int offset, int count, int type);

    protected native long[] getPriceTierHandles(String currency);

    protected native long[] getUserUploadedBundleHandles(String userId, int offset, int count, int orderBy);

    protected native int createBundleHandle(long bundleHandle, String currency);

    protected native int getBundleHandle(String bundleId, boolean isGetBundleQuestions, MTOLong bundleHandle);

    protected native long[] getFavoritedBundleHandles(int offset, int count, int orderBy);

    protected native long[] getUserDownloadedBundleHandles(String userId, int offset, int count, int orderBy);

    protected native long[] getUserProceedHandles(int offset, int count, MTOLong total);

    protected native int getUserHomeHandle(String userId, MTOLong handle);

    protected native int getUserBasicInfoHandle(String userId, MTOLong handle);

    protected native long[] getUserFollowHandles(String userId, String keyword, int offset, int count);

    protected native long[] getUserFollowerHandles(String userId, String keyword, int offset, int count);

    protected native long[] localGetDraftEditExamHandles();

    public native int udbAddCategory(int parentId, String fullName);

    protected native long[] udbLocalGetSubCategoryHandles(int parentId);

    public native int udbLocalGetCategory(int id, MTOLong handle);

    public native int udbLocalGetFullCategory(MTOLong handle);

    protected native int udbLocalGetQuestion(int categoryId, int questionId, int questionNo, MTOLong handle);

    protected native int udbLocalGetQuestionWrongInfo(int categoryId, int questionId, MTOLong handle);

    protected native int udbLocalGetSettings(MTOLong handle);

    protected native int udbSetSettingsHandle(long paramHandle);

    protected native int udbLocalSaveQuestionAnswerHandle(int categoryId, int questionId, long questionAnswerHandle);

    protected native int udbLocalSaveAnswerHandle(long answerHandle, long[] questionNoHandles);

    protected native int udbLocalGetOriginExam(String synExamId, MTOLong handle, MTOInteger errCode);

    protected native int udbGetOriginExam(String synExamId, MTOLong outHandle, MTOInteger outErrCode);

    protected native int udbLocalGetEditQuestion(int id, MTOLong handle);

    protected native int udbUpdateEditQuestion(long questionHandle);

    protected native int udbLocalNewEditQuestion(int categoryId, int questionNo, boolean editOrigin, MTOLong handle);

    protected native int udbLocalGenHtml(long[] questionNoList, boolean removeUnnecessaryWhiteSpace, String basePath, String focusAnswerId, String userId, String mode, MTOString path);

    protected native int udbSaveEditQuestion(long questionHandle);

    protected native long[] udbLocalSearchQuestionNoHandles(String keyword);

    protected native long udbLocalGetQuestionSummaryHandle(int categoryId, int questionId);

    protected native int udbUpdateCategories(long[] categoryHandles);

    protected native long pqManagerGetQuestionHandle(int questionId);

    protected native int localGetEditExamOneQuestion(String userId, int questionNo, MTOLong handle);

    protected native int updateEditExamOneQuestion(long questionHandle, MTOInteger chprice);

    protected native int userIdVerifyRequest(
            String accessToken, String firstName, String lastName, String birthdate, MTOLong handle);

    protected native int updateExamOneLevelHandle(long levelHandle, MTOInteger chprice);

    protected native int localGetExamLevelHandle(String userId, int level, MTOLong handle);

    protected native int localGetExamFullLevelHandle(String userId, MTOLong handle);

    protected native int localCreateExamLevelAnswerHandle(long answerHandle, int guessLevel, int[] levelPassed);

    protected native int localSaveExamBatchAnswerHandle(long answerHandle, int[] questions, int levelPassed);

    protected native int localGetExamLevelAnswerHandle(String userId, MTOLong handle);

    protected native int localGetEditExamOneLevelHandle(String userId, int level, MTOLong handle);

    protected native int updateEditExamOneLevelHandle(long levelHandle, MTOInteger chprice);

    protected native long localGetExamGeneralQuestionContainerHandle(String attempt, int type);

    protected native long localGetUDBGeneralQuestionContainerHandle(long filterHandle);

    protected native int localGenCustomTest(long[] mtoExamGeneralQuestionContainers, String newExamName, String shuffleSeed, int optionCount, float questionLimit, boolean autoDeleteIllegalOrigin, int levelLimit, MTOString examId);

    protected native int localGenCustomTestFromUDB(long container, String newExamName, String shuffleSeed, int optionCount, float questionLimit, boolean autoDeleteIllegalOrigin, int levelLimit, MTOString examId);

    protected native int localGenCustomTestAB(long[] mtoExamGeneralQuestionContainers, String newExamName, String examId1, String examId2, int levelLimit, float timeLimit, boolean addEmptyLevel, int maxEmptyLevel, MTOString genedExamId1, MTOString genedExamId2);

    protected native int localGenCustomTestABFromUDB(long container, String newExamName, String examId1, String examId2, int levelLimit, float timeLimit, boolean addEmptyLevel, int maxEmptyLevels, MTOString genedExamId1, MTOString genedExamId2);

    protected native int localUpdateCustomTestOriginWrongsHandle(long answerHandle, int mode);

    protected native int localUpdateCustomTestOriginWrongs2Handle(long answerHandle, int mode, int[] validSectionNoes);

    protected native long[] localGetCustomTestHandles(int offset, int count, int orderby);

    protected native long localGetCustomTestHandle(String examId);

    protected native int addUserComplainHandle(long complainHandle);

    protected native int addGuestComplainHandle(long complainHandle);

    protected native int localSaveUserStudyLogHandles(long[] records);

    protected long[] getDiscoveryHomeHotExamHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("discovery/home").optJSONArray("hotExams"));
    }

    protected long[] getDiscoveryHomeHotLevelExamHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("discovery/home").optJSONArray("hotLevelExams"));
    }

    protected long[] getDiscoveryHomeHotBundleHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("discovery/home").optJSONArray("hotBundles"));
    }

    protected long[] getDiscoveryHomeTopExamHandles() {
        return MTOManagerState.handles(MTOManagerState.of(nativeHandle).last("discovery/home").optJSONArray("topExams"));
    }

    protected native long[] queryUserStudyStatisticsLogHandles(int targetUserId, int offset, int count, int day, int order, int direction);

    protected native long[] queryUserStudyStatisticsLogDetailHandles(int targetUserId, int offset, int count, int day, int order, int direction);

    public native int localDeleteExamAnswers(String examId);

    public native int localDeleteExamAnswer(String userId);

    public native int localSaveExamAnswerSwitchAppTimes(String userId, int times);

    public native int localStartExamAnswerSwitchApp(String userId, String answerId);

    public native int localEndExamAnswerSwitchApp(String userId, int recordOption);

    public native int localGetExamAnswerSwitchAppTimes(String userId, MTOInteger times);

    public native int localFindImportedServerId(String fileNo, MTOString outServerId);

    public native int localFindServerId(String serverOrFileId, MTOString outServerId);

    public native int localGetExamAnswerLastQuestionNo(String userId, String answerId, MTOInteger questionNo);

    public native int localSaveExamAnswerLastQuestionNo(String userId, String answerId, int questionNo);

    public native int localRandomExamQuestionNoes(String userId);

    public native int localUnRandomExamQuestionNoes(String userId);

    public native int[] localGetRandomQuestionNoes(String userId, int count);

    public native int localGetExamAnswerTotal(String userId, MTOInteger rightCount, MTOInteger wrongCount, MTOInteger droppedCount, MTOFloat achievement);

    public native int localGetExamAnswerUnsupportedCount(String userId, MTOInteger count);

    public int localExamStatistics(MTOInteger outUint0, MTOInteger outUint1, MTOLong outAccount) {
        // Callers pass: exams count, exam answers count, storage used in bytes.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        outUint0.value = store.count("exam", null);
        outUint1.value = store.count("examAnswer", null);
        outAccount.value = new java.io.File(store.folder(), MTOLocalStore.FILE_NAME).length();
        return 0;
    }


    public native int updateWrongQuestionCanAnswer(String userId, int questionNo, boolean unsupported);

    public native int getWrongQuestionCanAnswer(String userId, int questionNo, MTOInteger unsupported);

    public native int localGetExamLevelsCount(String userId, MTOInteger count);

    public int localGetExamAnswersCount(String userId, MTOInteger count) {
        count.value = MTOManagerState.of(nativeHandle).store.count("examAnswer", userId);
        return 0;
    }

    public native int localDeleteFolder(String folderId);

    public native int localUpdateExamAllLevelsRule(String examId, int answerMode, int levelDuration, int questionDuration,
                                                    int selectedQuestionsCount);

    public native int localClearBatchQuestion(String testExamId);

    public native int localUpdateBatchQuestion(String examId, int questionNo, boolean cancel);

    public native int localGetExamLevelQuestionNo(String userId, int levelNo, MTOInteger order, MTOInteger excluded);

    public native int localGetBatchQuestionCompletedCount(String testExamId);

    public native int localGenRandomExamWithNoes(String copyExamId, int[] questions, MTOString output);

    public native int[] localGetRandomExamQuestionsWithMode(String examId, int startNo, int count, int[] seeds, boolean naturalOrder );

    public native long[] getUserFeedbackSessionHandles(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total);

    public native long[] getUserFeedbackHandles(int offset, int count, int feedbackType, MTOInteger totalPages);

    protected native long[] getUserNoticeHandles(int offset, int count, MTOInteger ignoreAllUnreadNotices);

    public native int readAllUserNotices(MTOInteger countReaded);

    public native int localGetFolderExamCount(String folderId);

    public native int readUserNotice(String noticeId, MTOInteger result);

    public native int pqManagerDownloadQuestionFiles(int questionId);

    public native int pqManagerPreviewExamQuestions(String examId, int count, int offset, MTOInteger notDownloaded);

    public native boolean pqManagerIsQuestionFileFetched(int questionId);

    public native boolean pqManagerIsQuestionDescIdFetched(int questionId);

    public native int pqManagerDeleteAllFiles();

    public native boolean udbLocalIsUDBQuestion(String synExamId, int questionId);

    public native int udbLocalGetUnuploadQuestionWrongsCount(MTOInteger count);

    public native boolean localIsSubFolder(String folderId, String currentFolderId);

    public native int localRecoverDraftEditExam(String examId);

    public native int udbClearQuestionWrongs();

    public native int udbClearQuestionFavorites();

    public native int udbLocalDeleteAllUDBQuestions();

    public native int udbLocalSetQuestionWronged(int categoryId, int questionId, boolean wrong);

    public int udbLocalGetStatistics(MTOInteger wrongs, MTOLong wrongDate, MTOInteger savedWrongs, MTOInteger favorites, MTOInteger categories, MTOInteger questions, MTOInteger exams) {
        // Callers pass: total questions, latest update time, mine, favorited, mastered, my favorited,
        // total favorited.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        wrongs.value = store.count("udbQuestion", null);
        wrongDate.value = 0;
        for (JSONObject question : store.records("udbQuestion", null, 1))
            wrongDate.value = question.optLong("modified");
        savedWrongs.value = wrongs.value;
        favorites.value = store.countFlagged("udbQuestion", null, "favorited");
        categories.value = store.countFlagged("udbQuestion", null, "mastered");
        questions.value = favorites.value;
        exams.value = favorites.value;
        return 0;
    }

    public native int udbLocalGetQuestionProperties(int categoryId, MTOInteger wronged,
                                                     MTOInteger favorited, MTOInteger mastered, MTOString note, MTOInteger noted, MTOInteger orderNumber);

    public native int udbLocalGetQuestionNoted(int categoryId, int questionId, MTOInteger noted, MTOString noteTitle, MTOString noteContent);

    public native int udbSetQuestionNoted(int questionId, int categoryId, String noteTitle, String noteContent);

    public native int udbLocalGetQuestionFavorited(int categoryId, MTOInteger favorited);

    public native int udbSetQuestionFavorited(int categoryId, boolean favorited);

    public native int udbUpdateQuestionMastered(int questionId, boolean mastered);

    public native int udbUploadQuestionWrongs(MTOInteger marked);

    public native String udbLocalGetRootFolder();

    public native int udbLocalGetParentCategory(int categoryId, MTOInteger parentId, MTOString parentPath);

    public native int udbBatchAddUserExamQuestions(int maxCount, String destPath, int userId, int index);

    public native int udbDeleteCategory(int index, boolean deleteSubCategories);

    public native int udbCreateQuestion(String fullName, int isFavor, int isMastered, int categoryId);

    public native int udbDeleteUncategoryQuestions();

    public native int udbDeleteQuestion(int id);

    public native int udbDeleteMasteredQuestions();

    public native int udbLocalSaveQuestionWrong(int categoryId, int questionId, boolean wrong);

    public native int localGetHighestAnsweredExamLevel(String examId, MTOInteger level);

    public void clearError() {
        MTOManagerState.of(nativeHandle).errors.clearAll();
    }

    public native int localAddSearchHistoryWord(int localId, String keyword);

    public native int localClearSearchHistoryWords(int localId);

    public native String[] localGetSearchHistoryWords(int orderBy);

    public int getMTGroups(MTOInteger rev) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("groups/overview", new JSONObject());
        rev.value = manager.last("groups/overview").optInt("unreadShareCount");
        return ret;
    }

    public native int readMTGroupHomework(String homeworkId);

    public native int readMTGroupShares(String groupId);

    public native int readMTUnreadGroupNotice(String groupId);

    public native int createMTGroup(String groupName, String groupDesc, int joinReq, MTOString fileNo, MTOString path);

    public native int updateMTGroup(String groupId, String groupName, String groupDesc, int joinReq);

    public native int dismissMTGroup(String groupId);

    public native int exitMTGroup(String groupId);

    public native int kickOutMTGroup(String groupId, String memberId);

    public native int approveJoiningMTGroup(String groupId, String memberId);

    public native int joinMTGroup(String groupId, String comment);

    public native int updateMTGroupMemberAlias(String groupId, String alias);

    public native int sendExam(String senderId, String fileNo, String[] receivers);

    public native int deleteSentExam(String fileNo);

    public native int deleteUserDownloadedExam(String fileNo);

    public native int createMTGroupNotice(String groupId, String topic, String content, boolean immediately);

    public native int[] localGetUnhandedInExamLevelAnswer(String userId, int level, boolean cheat, MTOLong answerHandle);

    public native int uploadExamLevelAnswers();

    public native boolean localHasUnUploadedExamLevelAnswers();

    public native int allowDownloadExam(String fileNo, MTOInteger exceeded, MTOLong dailyLimit, MTOLong downloaded);

    public native int googlePayResponseVIPUser(String gtPkg, boolean availableHint, String purchaseJson,
                                                MTOInteger payStatus, MTOLong vipExpire, MTOInteger vipPkgId);

    public native int googlePaySavePurchaseToken(String gtPkg, String gtPrdId, String purchaseToken);

    public native String[] getTrendingWords();

    public native String[] localGetFavoritedExams(int orderBy, int count);

    public native String[] localGetNotedExams(int orderBy, int count);

    public String[] localGetRecentExams(int orderBy, int count) {
        return MTOManagerState.of(nativeHandle).store.ids("exam", null, count).toArray(new String[0]);
    }

    public native String[] localGetWrongAnsweredExams(int orderBy, int count);

    public native String localGetExamAttachedFile(String fileNo, String defChoice);

    public native int localSaveExamAnswerMMFile(String userId, String answerId, String fileNo,
                                                 int questionNo, int questionIndex, MTOString filePaths);

    public native int localDeleteExamAnswerMMFile(String fileNo, String groupMemberId, String desc);

    public native String localGetExamAttachedFolder(String fileNo);

    public native String localGetExamAnswerMMFile(String examId, String answerId, String groupMemberId);

    public native int payRequestVIPUser(int payMethod, int packageId, int tids, String gtId,
                                         String gtPrice, MTOString pluginData, MTOString orderNoOut);

    public native int payResponseVIPUser(String pluginData, boolean isVerified,
                                          MTOInteger payStatus, MTOLong vip, MTOInteger pacakgeId);

    public native int payRequestBundle(int payMethod, String bundleId, MTOString pluginData, MTOString orderNoOut);

    public native int payResponseBundle(String pluginData, boolean isVerified, MTOInteger payStatus);

    public native int deleteExamUserReview(String reviewId);

    public native int pqManagerGetMainDescHeight(int descId, int questionNo, MTOFloat height, MTOFloat imageHeight);

    public native int udbLocalGetMainDescHeight(int descId, int questionNo, MTOFloat height, MTOFloat imageHeight);

    public native int udbLocalSetMainDescHeight(int descId, int questionNo, float height, float imageHeight);

    public native int pqManagerSetMainDescHeight(int descId, int questionNo, float height, float imageHeight);

    public native int localSaveUserAnswerStatistics(int category);

    public native int pqManagerQuestionsCount();

    public native int pqManagerQuestionsClear();

    public native int pqManagerGetQuestionDescId(int questionId);

    public native boolean pqManagerIsQuestionFavNoteFetched(int questionId);

    public native int pqManagerGetQuestionFavorited(int questionId, MTOInteger fav);

    public native int pqManagerGetQuestionNote(int questionId, MTOInteger shared, MTOString title, MTOString content);

    public native int pqManagerSetQuestionFavorited(int questionId, boolean favorite);

    public native int pqManagerSetQuestionNote(int questionId, boolean shared, String title, String content);

    public native String pqManagerGetQuestionFile(int questionId, String id);

    public native int pqManagerSetQuestionIsUDB(int questionId, int catId, int orderNo);

    public native int pqManagerGetQuestionIsUDB(int questionId, MTOInteger isUDB);

    public native int localGetPreferenceExamFontSizeRatio(MTODouble ratio, double defRatio);

    public native int udbGetQuestionQCount(int questionId, MTOInteger sessionCount);

    public native int localSetPreferenceExamFontSizeRatio(double ratio);

    public native int localSetQuestionNoted(String examId, int questionNo, boolean shared, String title, String content);

    public native int localGetQuestionNoted(String examId, int questionNo, MTOInteger shared, MTOString title, MTOString content);

    public native int localAutoCreateExamSections(String examId, String title, String description,
                                                   String requestId, String accountId,
                                                   String path, String questionStr,
                                                   String validSectionNoStr, String invalidSectionNoStr);

    public native int localGetUserExamQuestionCount(String userId, MTOInteger chose, MTOInteger solved,
                                                     MTOInteger sec, MTOInteger unsolved);

    public native int localAddUserAnswerQuestion(int type, String pageNo, int questionNo);

    public native int localDeleteBatchPracticeExamAnswers();

    public native int localSaveExamAnswerDuration(String examId, int questionId);

    public native int localGetUserAnswerDuration(int type, MTOInteger duration);

    public native int localGetWrongQuestionRecord(String examId, int questionNo,
                                                   MTOInteger counter,
                                                   MTOInteger history, MTOInteger status, MTOInteger invalid);

    public native int localGetPreferenceMainDescHeight(String userId, String userId2, int height, MTOFloat offset, MTOFloat distance);

    public native int localSetPreferenceMainDescHeight(String userId, String userId2, int height, float offset, float distance);

    public native int localSetQuestionFavorited(String examId, int questionNo, boolean favorited);

    public native int deleteMTGroupShare(String groupId, String answerId);

    public native boolean localIsMTGroupHomeworkRedoing(String homeworkId);

    /**
     * The constructor calls this. It is public, so a second call on the same object reaches the
     * native side again.
     */
    public void initialise(long localMainHandle, long downloadManagerHandle) {
        nativeHandle = MTOHandleRegistry.put(new MTOManagerState(localMainHandle, downloadManagerHandle));
    }

    /**
     * finalize always calls this, so an explicit call is later followed by another one when the
     * object is collected.
     */
    public void dispose() {
        MTOHandleRegistry.remove(nativeHandle);
    }

    public native int addExamUserReview(String examId, int rating, String title, String content);

    public native int addExamUserReviewReply(String reviewId, String examId, String content);

    public native int addFavoritedBundle(String bundleId);

    public native int addFavoritedExam(String examId);

    public native int addSearchedExam(String examId);

    public native int closeFeedback(String feedbackId);

    public native int createFeedbackSessionHandle(long feedbackHandle, long sessionHandle);

    public native int createGuestFeedbackSessionHandle(long feedbackHandle, long sessionHandle);

    public native int createMTGroupShare(String[] groupIds, String examId, String message);

    public native int deleteBundle(String bundleId);

    public native int deleteExam(String examId);

    public native int deleteExamFavoriteQuestions(String examId);

    public native int deleteExamMasteredQuestions(String examId);

    public native int deleteExamWrongQuestions(String examId);

    public native int deleteFavoritedBundle(String bundleId);

    public native int deleteFavoritedExam(String examId);

    public native int deleteFeedback(String feedbackId);

    public native int deleteFolder(String folderId);

    public native int deleteMTGroupHomework(String homeworkId);

    public native int deleteMTGroupMemberHomework(String homeworkId);

    public native int deleteMTGroupMemberScores(String groupId);

    public native int deleteMTGroupNotice(String noticeId);

    public native int downloadExamOneLevels(String examId);

    public native int downloadExamOneQuestions(String examId);

    public native int downloadExamOneSections(String examId);

    public native int downloadFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, long attachmentHandle);

    public native int downloadFeedbackSessionAttachments(String feedbackId, long sessionHandle);

    public native int downloadGuestFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, long attachmentHandle);

    public native int downloadGuestFeedbackSessionAttachments(String feedbackId, long sessionHandle);

    public native int downloadHomeworkAnswerMarks(String homeworkId);

    public native boolean downloadLevelBestAnswers(String examId, long updatedAt);

    public native int downloadMTGroupMemberAnswer(String groupId, String memberId);

    public native int downloadQuestionLogs(String examId, String userId);

    public int getDiscoveryHome() {
        return MTOManagerState.of(nativeHandle).fetch("discovery/home", new JSONObject());
    }

    public native int getExamUserReview(String examId, MTOInteger rating, MTOString title, MTOString content, MTOInteger status, MTOString reviewId);

    public native long[] getGuestFeedbackSessionHandles(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total);

    protected native long[] getLevelExamRankHandle(String examId, int offset, int count, MTOLong myRank);

    public native float[] getMTGroupHomeworkStatisticsCorrectRates();

    public native int joinTeacherOrg();

    public native int localAddToWrongs(String examId, int questionNo);

    protected native int localBatchUpdateQuestionScore(long containerHandle);

    public native int localChangeFolderName(String folderId, String name);

    public native int localCreateFolder(String parentId, String name, MTOString folderId);

    public native int localDeleteExam(String examId);

    public native int localDeleteExamFavoriteQuestions(String examId);

    public native int localDeleteExamMasteredQuestions(String examId);

    public native int localDeleteExamWrongQuestions(String examId);

    public native int localDeleteHomeworks();

    public native int localEndExamRankPause(String examId);

    public native int localEndUserAnswerPause(int type);

    public native int localExcelFileAddRow(String[] cells);

    public native int localExcelFileClose();

    public native int localExcelFileCreate(String path, int rows, int columns);

    public native int localGenPlainExam(String examId, int startNo, int count, int[] sections, int[] questionTypes, MTOString examIdOut);

    public native int localGenRandomExam(String examId, int count, int[] sections, MTOString examIdOut);

    public native int localGenRandomExam2(String examId, int count, int[] sections, MTOString examIdOut);

    public native int localGenRandomExamWithMode(String examId, int mode, int count, int[] sections, MTOString examIdOut);

    public int localGetAppLatestVersion(MTOString version, MTOString description) {
        JSONObject daily = MTOManagerState.of(nativeHandle).store.getJsonSetting("daily");
        version.value = daily.optString("latestVersion");
        description.value = daily.optString("latestVersionNote");
        return version.value.isEmpty() ? 1 : 0;
    }

    public native void localGetAvailableFileName(String folder, String name, String extension, MTOString fileName, MTOString filePath);

    public native int[] localGetBatchQuestionNoes(String examId, int count);

    public native int localGetBusinessAd(int type, String examId, MTOString ad);

    public int localGetCarousel(int type, MTOString imageUrl, MTOString linkUrl, MTOString title, MTOString content) {
        // Callers pass: index, id, title, then the web and image urls (in either order).
        JSONArray carousels = MTOManagerState.of(nativeHandle).store.getJsonSetting("daily").optJSONArray("carousels");
        if (carousels == null || type >= carousels.length())
            return 0;
        JSONObject carousel = carousels.optJSONObject(type);
        imageUrl.value = carousel.optString("carouselId");
        linkUrl.value = carousel.optString("title");
        title.value = carousel.optString("webUrl");
        content.value = carousel.optString("imageUrl");
        return 1;
    }

    public native int localGetCustomTestOriginQuestionDetail(String examId, int questionNo, MTOString originExamId,
                                                              MTOString originExamTitle, MTOString originSectionTitle,
                                                              MTOInteger originQuestionNo, MTOString originQuestionId,
                                                              MTOInteger udbCategoryId);

    public native int localGetCustomTestOriginQuestionNo(String examId, int questionNo, MTOString originExamId, MTOInteger originQuestionNo);

    public int localGetCustomTestStatistics(MTOInteger testCount, MTOInteger answeredCount, MTOInteger questionCount, MTOInteger wrongCount) {
        // Callers pass: total, mine, completed, passed.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        testCount.value = store.count("customTest", null);
        answeredCount.value = testCount.value;
        questionCount.value = store.countFlagged("customTest", null, "completed");
        wrongCount.value = store.countFlagged("customTest", null, "passed");
        return 0;
    }

    protected native int localGetEditExamOneSectionHandle(String examId, int sectionNo, MTOLong handle);

    public native int localGetEditExamOriginalId(String examId, MTOString originalId);

    public native int[] localGetExamAnswerQuestionNoes(String userId);

    public native int localGetExamFavoritedCount(String examId);

    public native int localGetExamMasteredCount(String examId);

    public native int localGetExamNotedCount(String examId, MTOInteger count);

    public native int localGetExamQuestionLogModified(String examId, MTOLong wrongModified, MTOLong favoriteModified,
                                                       MTOLong masteredModified, MTOLong notedModified);

    public native int[] localGetExamQuestionNoes(String examId, int[] sections);

    public native int localGetExamRankDuration(String examId, MTOInteger duration);

    protected native long[] localGetExamWrongAnswers(String examId);

    public int localGetExamWrongAnswersCount(String examId, MTOInteger count) {
        count.value = MTOManagerState.of(nativeHandle).store.countFlagged("questionMark", examId, "wronged");
        return 0;
    }

    public native String localGetFolderFullPath(String folderId);

    public native int localGetHomeworkAnswerMarkStatus(String userId, String answerId, MTOInteger status);

    public native int localGetHomeworkStatistics(MTOInteger count, MTOLong updatedAt);

    public native int localGetMTGroupMemberMarkedCount(String groupId, String memberId, MTOInteger markedCount, MTOInteger totalCount);

    public native int localGetMTHomeworkMarkedCount(String homeworkId, MTOInteger count);

    public native int localGetMarkingAnswerId(String homeworkId, MTOString answerId);

    public native int[] localGetPlainExamQuestions(String examId, int startNo, int count, int mode, int[] sections, int[] questionTypes);

    public native int localGetQuestionFavorited(String examId, int questionNo, MTOInteger favorited);

    public native int localGetQuestionMastered(String examId, int questionNo, MTOInteger mastered);

    public native int localGetQuestionScores(String examId, MTODouble totalScore);

    public native float[] localGetQuestionSectionScores();

    public native int localGetQuestionWrong(String examId, int questionNo, MTOInteger wrong);

    public native int localGetQuestionsCount(String examId, MTOLong count);

    public native int[] localGetRandomWrongQuestionNoes(String examId, int count);

    public native int localGetUnuploadExamRankDurationCount(MTOInteger count);

    public native int localGetUnuploadQuestionLogCount(MTOInteger wrongCount, MTOInteger favoriteCount, MTOInteger masteredCount, MTOInteger notedCount);

    public int localGetUserQuestionCount(MTOInteger answeredCount, MTOInteger rightCount, MTOInteger wrongCount, MTOInteger unansweredCount) {
        // Callers pass: wronged, favorited, noted, mastered question counts.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        answeredCount.value = store.countFlagged("questionMark", null, "wronged");
        rightCount.value = store.countFlagged("questionMark", null, "favorited");
        wrongCount.value = store.countFlagged("questionMark", null, "noted");
        unansweredCount.value = store.countFlagged("questionMark", null, "mastered");
        return 0;
    }

    public int localHasAds(MTOString adId, MTOString adType, MTOString adTitle, MTOString adImage, MTOString adLink, MTOString adExtra) {
        // Callers pass: id, title, imageUrl, url, appUrl, appPkgName.
        JSONArray ads = MTOManagerState.of(nativeHandle).store.getJsonSetting("daily").optJSONArray("ads");
        if (ads == null || ads.length() == 0)
            return 0;
        JSONObject ad = ads.optJSONObject(0);
        adId.value = ad.optString("adId");
        adType.value = ad.optString("title");
        adTitle.value = ad.optString("imageUrl");
        adImage.value = ad.optString("url");
        adLink.value = ad.optString("appUrl");
        adExtra.value = ad.optString("appPkgName");
        return 1;
    }

    public native boolean localHasUnuploadHomeworkAnswerMarks(String homeworkId);

    public native boolean localIsAutoCreatedExamSections(String examId);

    public native int localMTRedoGroupHomeworkEnd(String homeworkId);

    public native int localMTRedoGroupHomeworkStart(String homeworkId);

    public native int localMoveExam(String examId, String folderId);

    public native int localMoveFolder(String folderId, String parentId);

    public native int localPlayAds(String adId, boolean completed);

    public native String[] localQueryExams(String keyword, int offset, int count);

    public native long localQuestionAnswerTotalDuration(String userId);

    public native int localRefreshCustomTestOrigins(String examId);

    public native int localRemoveFromWrongs(String examId, int questionNo);

    public native int localSaveExamQuestionAnswerMM(String userId, int questionNo, int type, String[] filePaths, String[] fileNames, String[] descriptions);

    public native int localSaveHomeworkExamAnswerUnUploaded(String homeworkId, String answerId);

    public native int[] localSearchQuestion(String examId, String keyword);

    public native int localSetExamRankDuration(String examId, int duration);

    public native int localSetQuestionMastered(String examId, int questionNo, boolean mastered);

    public native int localStartExamRankPause(String examId);

    public native int localStartUserAnswerPause(int type);

    public native int localUpdateCustomTestAnswerStatus(String examId, int questionNo, float score, int status);

    public native int markHomeworkAnswerEnd(String homeworkId);

    public native int pqManagerQueryQuestions(String keyword, int offset, int count, MTOInteger total);

    public native int quitTeacherOrg();

    public native int recoverExam(String examId);

    public native int rejectTeacherOrg();

    public native int setMTGroupAdministrator(String groupId, String memberId, boolean admin);

    public native int udbLocalDeleteAnswerPauseDuration();

    public native int udbLocalEndAnswerPause();

    public native int udbLocalGetAnswerPauseDuration(MTOInteger duration);

    public native String udbLocalGetQuestionFile(int questionId, String fileId);

    public native int udbLocalGetQuestionMastered(int questionId, MTOInteger mastered);

    public native int udbLocalStartAnswerPause();

    protected native int updateEditExamOneSectionHandle(long sectionHandle, MTOInteger chprice);

    public native int updateMTGroupMemberAnswer(String groupId, String memberId);

    public native int uploadHomeworkAnswerMarks(String homeworkId);

    public native int uploadMTGroupHomeworkAnswer(String homeworkId);

    public native int userIdVerifyQuery(MTOInteger status, MTOInteger verified, MTOString firstName, MTOString lastName);

}
