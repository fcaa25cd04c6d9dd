/*
 * Wraps a handle-based exam and study library behind typed objects. Each public method either
 * turns a long handle, or an array of them, into a wrapper such as MTOExam, or unwraps arguments
 * into handles for a helper. A handle of 0 usually means "nothing found" and becomes null. Helpers
 * are native calls or Java code that reaches one shared MTOManagerState through nativeHandle. That
 * state holds the local record store, the server fetch with its cached last responses, the error
 * record and the account. Several getters read data cached by an earlier call: the group overview,
 * the discovery home page, the stored daily response, the rank and proceeds fields. So those
 * refresh calls must run first.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.model.UDBQuestionNo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

public class MTOExamManager {
    /**
     * Shared manager for the process. Both factory methods are synchronized on the class, so they
     * never build two managers at once.
     */
    private static MTOExamManager inst;

    /**
     * Registry key of this manager's MTOManagerState, set by initialise and released by dispose.
     * Every Java helper resolves its store, fetch and error state through
     * MTOManagerState.of(nativeHandle), so it must be set before any other call.
     */
    private long nativeHandle;

    /**
     * Exam source codes. localGetExamSourceType returns the exam's stored "sourceType" through
     * optInt, so an exam without that field reads as 0, the same value as MTExamSourceType_Local.
     */
    static public final int MTExamSourceType_Local = 0;
    static public final int MTExamSourceType_MyPublished = 1;
    static public final int MTExamSourceType_OtherPublished = 2;

    /**
     * Sort codes come in pairs: each even value sorts ascending and the next odd value sorts
     * descending, by name, modified time or author.
     */
    static public final int MTExamOrderBy_NameAsc = 0;
    static public final int MTExamOrderBy_NameDesc = 1;
    static public final int MTExamOrderBy_ModifiedAsc = 2;
    static public final int MTExamOrderBy_ModifiedDesc = 3;
    static public final int MTExamOrderBy_AuthorAsc = 4;
    static public final int MTExamOrderBy_AuthorDesc = 5;

    /**
     * Search mode codes: 0 searches the local library, 1 searches online.
     */
    static public final int MTSearchMode_Local = 0;
    static public final int MTSearchMode_Online = 1;

    /**
     * Unlike getInstance, this always builds a fresh manager with its own registered state and
     * makes it the shared one. A manager handed out earlier keeps working through its own handle.
     */
    public static synchronized MTOExamManager createInstance(long localMainHandle, long downloadManagerHandle) {
        inst = new MTOExamManager(localMainHandle, downloadManagerHandle);

        return inst;
    }

    /**
     * Lazy creation: the handles are used only when no shared manager exists yet. Later calls
     * ignore them and return the existing instance.
     */
    public static synchronized MTOExamManager getInstance(long localMainHandle, long downloadManagerHandle) {
        if (inst == null) {
            inst = new MTOExamManager(localMainHandle, downloadManagerHandle);
        }

        return inst;
    }

    public MTOExamManager(long localMainHandle, long downloadManagerHandle) {
        // Registers the state before the constructor returns, so every public method can resolve
        // nativeHandle as soon as the object exists.
        initialise(localMainHandle, downloadManagerHandle);
    }

    protected void finalize() {
        // When the manager is collected, its state is removed from the registry through dispose.
        // Handles taken earlier from getInstanceHandle no longer resolve to this state after that.
        dispose();
    }

    /**
     * Exposes the registry key so other components can reach the same MTOManagerState.
     */
    public long getInstanceHandle() { return nativeHandle; }

    /* Local Functions */
    public MTOFolderItem[] localGetItemsInFolder(String parentId, boolean includeSubFolderExams, int orderBy) {
        // The helper returns one handle per folder or exam item. Each one is wrapped in order, so
        // the wrapper array has the same length and order as the helper's result. An empty folder
        // gives an empty array, not null.
        long[] mtoFolderItemHandles = localGetItemHandlesInFolder(parentId, includeSubFolderExams, orderBy);
        MTOFolderItem[] mtoFolderItems = new MTOFolderItem[mtoFolderItemHandles.length];

        for (int i = 0; i < mtoFolderItemHandles.length; i++) {
            mtoFolderItems[i] = new MTOFolderItem(mtoFolderItemHandles[i]);
        }

        return mtoFolderItems;
    }

    public MTOFolderItem[] localGetItemsInFolder(String parentId, int orderBy) {
        // Short form: the second flag is passed as false.
        return localGetItemsInFolder(parentId, false, orderBy);
    }

    public MTOExam localGetExam(String examId) {
        // The helper registers the stored exam JSON and returns its new handle, or 0 when the
        // local store has no exam with this id. Here 0 becomes null.
        long examHandle = localGetExamHandle(examId);

        return (examHandle == 0) ? null : new MTOExam(examHandle);
    }

    public MTOExam localGetExamAndAccountId(String examId, MTOString accountId) {
        // accountId is filled even on a miss: it becomes "" when the exam is absent, otherwise the
        // exam's "accountId", or its "authorId" when "accountId" is missing.
        long examHandle = localGetExamAndAccountIdHandle(examId, accountId);

        return (examHandle == 0) ? null : new MTOExam(examHandle);
    }

    public int localUpdateExam(MTOExam mtoExam) {
        // The exam object's JSON is written back to the local store. The Java helper always
        // returns 0.
        return localUpdateExamHandle(mtoExam.getInstanceHandle());
    }

    public int localAddImportedExam(MTOExam mtoExam, String importId) {
        // The exam's JSON is filed as a new imported exam under importId by MTOImportWork.file.
        // Its status is returned as is.
        return localAddImportedExamHandle(mtoExam.getInstanceHandle(), importId);
    }

    public int localUpdateWithImportedExam(MTOExam mtoExam, String examId, String importId) {
        // Unlike localAddImportedExam, this overwrites the existing local exam examId with the
        // imported JSON.
        return localUpdateWithImportedExamHandle(mtoExam.getInstanceHandle(), examId, importId);
    }

    public MTOQuestion localGetExamQuestionFromVirtualNo(String examId, int virtualNo) {
        // The helper scans the exam's questions in order and returns the first whose "virtualNo"
        // equals virtualNo. A question without "virtualNo" is compared by its "no", so {no: 3}
        // matches virtualNo 3. No match, or no exam, gives 0 and therefore null.
        long examQuestionHandle = localGetExamQuestionHandleFromVirtualNo(examId, virtualNo);

        return (examQuestionHandle == 0) ? null : new MTOQuestion(examQuestionHandle);
    }

    public MTOQuestion localGetExamQuestion(String examId, int questionNo) {
        // Looks up by real question number through MTOExamStore.question. 0 means the exam or the
        // question is missing.
        long examQuestionHandle = localGetExamQuestionHandle(examId, questionNo);

        return (examQuestionHandle == 0) ? null : new MTOQuestion(examQuestionHandle);
    }

    public MTOQuestionSection localGetExamQuestionSection(String examId, int sectionNo) {
        // Same pattern for a section: 0 from the helper, because of a missing exam or section,
        // becomes null.
        long examQuestionSectionHandle = localGetExamQuestionSectionHandle(examId, sectionNo);

        return (examQuestionSectionHandle == 0) ? null : new MTOQuestionSection(examQuestionSectionHandle);
    }

    public MTOExamAnswer[] localGetExamAnswers(String examId, int startRow, int count) {
        // Pages through stored answers starting at startRow, up to count rows. Each returned
        // handle is wrapped in order.
        long[] answerHandles = localGetExamAnswerHandlesWithStart(examId, startRow, count);
        MTOExamAnswer[] answers = new MTOExamAnswer[answerHandles.length];

        for (int i = 0; i < answers.length; i++) {
            answers[i] = new MTOExamAnswer(answerHandles[i]);
        }

        return answers;
    }

    public MTOExamAnswer localGetExamAnswer(String userId) {
        // A handle of 0 means no stored answer and becomes null.
        long answerHandle = localGetExamAnswerHandle(userId);

        return (answerHandle == 0) ? null : new MTOExamAnswer(answerHandle);
    }

    public MTOQuestionAnswer localGetExamQuestionAnswer(String userId, int questionNo) {
        // 0 from the answer records means this question has no stored answer.
        long answerHandle = localGetExamQuestionAnswerHandle(userId, questionNo);

        return (answerHandle == 0) ? null : new MTOQuestionAnswer(answerHandle);
    }

    public MTOQuestionAnswer localGetExamQuestionAnswer2(String userId, String attempt, int questionNo) {
        // Same as the two-argument form but also keyed by attempt. The lookup is native.
        long answerHandle = localGetExamQuestionAnswer2Handle(userId, attempt, questionNo);

        return (answerHandle == 0) ? null : new MTOQuestionAnswer(answerHandle);
    }

    public int localSaveExamAnswer(MTOExamAnswer mtoExamAnswer, int recordOption) {
        // Unwraps the answer and saves it through MTOAnswerRecords.save. recordOption is not
        // passed on by the Java helper.
        return localSaveExamAnswerHandle(mtoExamAnswer.getInstanceHandle(), recordOption);
    }

    public int localSaveExamAnswer2(MTOExamAnswer mtoExamAnswer, int recordOption, int[] targets) {
        // A null target list is replaced by an empty array, so the native call always receives an
        // array.
        if (targets == null) {
            targets = new int[0];
        }

        return localSaveExamAnswer2Handle(mtoExamAnswer.getInstanceHandle(), recordOption, targets);
    }

    public int localMESaveAnswer(MTOExamAnswer mtoExamAnswer, int recordOption, ArrayList<MTOExamQuestionNo> questionNoes) {
        // A null list returns 0 without calling native code.
        if(questionNoes == null){
            return 0;
        }
        // Flattens the list into two parallel arrays: examIds[i] and questionNos[i] describe the
        // same question. The native side relies on the matching index.
        String[] examIds = new String[questionNoes.size()];
        int[] questionNos = new int[questionNoes.size()];

        for (int i = 0; i < questionNoes.size(); i++){
            examIds[i] = questionNoes.get(i).examId();
            questionNos[i] = questionNoes.get(i).questionNo();
        }

        return localMESaveAnswerInternal(mtoExamAnswer.getInstanceHandle(), recordOption, examIds, questionNos);
    }

    public int localSaveExamQuestionAnswer(String userId, MTOQuestionAnswer mtoQuestionAnswer, int recordOption) {
        // Unwraps the question answer and hands it to the native overload with the same name.
        return localSaveExamQuestionAnswer(userId, mtoQuestionAnswer.getInstanceHandle(), recordOption);
    }

    public MTOExamAnswer localExamIsHandedIn(String examId, boolean isTest) {
        MTOLong answerHandle = new MTOLong();
        // A wrapper is built only when the helper reports false. When it reports true, null is
        // returned and whatever handle was written into answerHandle is not used.
        if(!localExamIsHandedIn(examId, isTest, answerHandle)){
            return new MTOExamAnswer(answerHandle.value);
        }else {
            return null;
        }
    }

    /**
     * This has the same inversion as the two-argument form: a wrapper only on false, null on true.
     * The extra flags and batchType go straight to the native V2 call unchanged.
     */
    public MTOExamAnswer localExamIsHandedIn(String examId, boolean isView, boolean isTest, boolean isPartQuestions, int batchType) {
        MTOLong answerHandle = new MTOLong();
        if(!localExamIsHandedInV2(examId, isView, isTest, isPartQuestions, batchType, answerHandle)){
            return new MTOExamAnswer(answerHandle.value);
        }else {
            return null;
        }
    }

    public int localGetExamSourceType(MTOExam mtoExam) {
        // Reads the "sourceType" field of the exam's JSON. A missing field gives 0.
        return localGetExamSourceType(mtoExam.getInstanceHandle());
    }

    public MTOExamStatistics getExamStatisticsGuestUser(String examId, MTOInteger result) {
        MTOLong statisticsHandle = new MTOLong();

        // Two things happen in one expression: the helper's status is stored into result for the
        // caller, then compared with 1. Only status 1 yields statistics. Any other status, also
        // visible in result, gives null.
        if ((result.value = getExamStatisticsGuestUserHandle(examId, statisticsHandle)) == 1) {
            return new MTOExamStatistics(statisticsHandle.value);
        } else {
            return null;
        }
    }

    public MTOExamStatistics getExamStatisticsLoginUser(String examId, MTOInteger result) {
        MTOLong statisticsHandle = new MTOLong();

        // The login variant uses the same MTOServerExams.statistics call as the guest variant.
        // Status 1 means the handle is valid.
        if ((result.value = getExamStatisticsLoginUserHandle(examId, statisticsHandle)) == 1) {
            return new MTOExamStatistics(statisticsHandle.value);
        } else {
            return null;
        }
    }

    public MTOExam getExam(String examId) {
        MTOLong mtoExamHandle = new MTOLong();
        // A null id returns null before any server request. The MTOLong allocated above is simply
        // dropped.
        if (examId == null) return null;
        // The server lookup reports 1 when the exam was found and the out handle was filled.
        if (getExamHandle(examId, mtoExamHandle) == 1) {
            return new MTOExam(mtoExamHandle.value);
        } else {
            return null;
        }
    }

    public int updateExam(MTOExam exam) {
        // The helper first sends the exam to the server when it has a non-empty "serverId". If
        // that fails, it returns the error without saving locally. Exams without a serverId are
        // only saved locally.
        return updateExamHandle(exam.getInstanceHandle());
    }

    public MTOFolderItem[] localQueryExams(String keyword) {
        // Local keyword search over the library. Each exam handle is wrapped as a folder item so
        // the result can be shown like a folder listing.
        long[] mtoExamHandles = localQueryAllExams(keyword);
        MTOFolderItem[] mtoFolderItems = new MTOFolderItem[mtoExamHandles.length];

        for (int i = 0; i < mtoExamHandles.length; i++) {
            mtoFolderItems[i] = new MTOFolderItem(mtoExamHandles[i]);
        }

        return mtoFolderItems;
    }

    public MTOUploadedExam[] getExamVersions(String examCategoryId, int offset, int count) {
        // Version list for one exam category, fetched natively. Each handle becomes an
        // MTOUploadedExam in the order received.
        long[] mtoExamVersionHandles = getExamVersionHandles(examCategoryId, offset, count);
        MTOUploadedExam[] mtoUploadedExams = new MTOUploadedExam[mtoExamVersionHandles.length];

        for (int i = 0; i < mtoExamVersionHandles.length; i++) {
            mtoUploadedExams[i] = new MTOUploadedExam(mtoExamVersionHandles[i]);
        }

        return mtoUploadedExams;
    }

    public MTOUploadedExam[] getUserUploadedExams(String userId, boolean getVersionInfo, int offset, int count, int orderBy) {
        // Each handle is one uploaded exam from the "exams/uploaded" server page. The wrapper
        // array keeps the page order.
        long[] mtoUploadedExamHandles = getUserUploadedExamHandles(userId, getVersionInfo, offset, count, orderBy);
        MTOUploadedExam[] mtoUploadedExams = new MTOUploadedExam[mtoUploadedExamHandles.length];

        for (int i = 0; i < mtoUploadedExamHandles.length; i++) {
            mtoUploadedExams[i] = new MTOUploadedExam(mtoUploadedExamHandles[i]);
        }

        return mtoUploadedExams;
    }

    public MTODownloadedExam[] getUserDownloadedExams(String userId, int offset, int count, int orderBy) {
        // Wraps each page entry from "exams/downloaded" as an MTODownloadedExam.
        long[] mtoDownloadedExamHandles = getUserDownloadedExamHandles(userId, offset, count, orderBy);
        MTODownloadedExam[] mtoDownloadedExams = new MTODownloadedExam[mtoDownloadedExamHandles.length];

        for (int i = 0; i < mtoDownloadedExamHandles.length; i++) {
            mtoDownloadedExams[i] = new MTODownloadedExam(mtoDownloadedExamHandles[i]);
        }

        return mtoDownloadedExams;
    }

    public MTOSentExam[] getSentExams(int offset, int tmpCount) {
        // Wraps each entry of the "shares/sent" page. Each is one exam this user shared.
        long[] mtoSentExamHandles = getSentExamHandles(offset, tmpCount);
        MTOSentExam[] mtoSentExams = new MTOSentExam[mtoSentExamHandles.length];

        for (int i = 0; i < mtoSentExamHandles.length; i++) {
            mtoSentExams[i] = new MTOSentExam(mtoSentExamHandles[i]);
        }

        return mtoSentExams;
    }

    public MTOUser[] getSentExamRecipients(String sentExamId, int offset, int tmpCount) {
        // The sent-exam id is sent to the server as "threadId". Each returned user is one
        // recipient of that share.
        long[] mtoUserHandles = getSentExamRecipientHandles(sentExamId, offset, tmpCount);
        MTOUser[] mtoUsers = new MTOUser[mtoUserHandles.length];

        for (int i = 0; i < mtoUserHandles.length; i++) {
            mtoUsers[i] = new MTOUser(mtoUserHandles[i]);
        }

        return mtoUsers;
    }

    public MTOReceivedExam[] getReceivedExams(String senderId, int offset, int tmpCount) {
        // The server page "shares/received" is filtered by senderId. The helper turns a null
        // sender into "".
        long[] mtoReceivedExamHandles = getReceivedExamHandles(senderId, offset, tmpCount);
        MTOReceivedExam[] mtoReceivedExams = new MTOReceivedExam[mtoReceivedExamHandles.length];

        for (int i = 0; i < mtoReceivedExamHandles.length; i++) {
            mtoReceivedExams[i] = new MTOReceivedExam(mtoReceivedExamHandles[i]);
        }

        return mtoReceivedExams;
    }

    public MTOReceivedExam[] getReceivedExams(int offset, int tmpCount) {
        // An empty sender id asks for exams received from every sender.
        return getReceivedExams("", offset, tmpCount);
    }

    public boolean localCanViewExamAnswer(MTOExam mtoExam) {
        // Native permission check on the unwrapped exam handle.
        return localCanViewExamAnswer(mtoExam.getInstanceHandle());
    }

    public MTOFavoritedExam[] getFavoritedExams(int offset, int tmpCount) {
        // Server favorites list, wrapped entry by entry.
        long[] mtoFavoritedExamHandles = getFavoritedExamHandles(offset, tmpCount);
        MTOFavoritedExam[] mtoFavoritedExams = new MTOFavoritedExam[mtoFavoritedExamHandles.length];

        for (int i = 0; i < mtoFavoritedExamHandles.length; i++) {
            mtoFavoritedExams[i] = new MTOFavoritedExam(mtoFavoritedExamHandles[i]);
        }

        return mtoFavoritedExams;
    }

    public MTOPublicExam[] queryPublicExams(String keyword, int offset, int tmpCount) {
        // Server keyword search over public exams. Paging uses offset and tmpCount.
        long[] mtoPublicExamHandles = queryPublicExamHandles(keyword, offset, tmpCount);
        MTOPublicExam[] mtoPublicExams = new MTOPublicExam[mtoPublicExamHandles.length];

        for (int i = 0; i < mtoPublicExamHandles.length; i++) {
            mtoPublicExams[i] = new MTOPublicExam(mtoPublicExamHandles[i]);
        }

        return mtoPublicExams;
    }

    public MTOPublicQuestion[] queryPublicQuestions(String keyword, int offset, int tmpCount) {
        // Native keyword search over public questions, wrapped in order.
        long[] pqHandles = queryPublicQuestionHandles(keyword, offset, tmpCount);
        MTOPublicQuestion[] mtoPublicQuestions = new MTOPublicQuestion[pqHandles.length];

        for (int i = 0; i < pqHandles.length; i++) {
            mtoPublicQuestions[i] = new MTOPublicQuestion(pqHandles[i]);
        }

        return mtoPublicQuestions;
    }

    public MTOPublicExam[] queryAllPublicExams(int offset, int tmpCount, int orderBy) {
        // Lists public exams from "exams/all" without a keyword. Each handle becomes an
        // MTOPublicExam.
        long[] mtoPublicExamHandles = queryAllPublicExamHandles(offset, tmpCount, orderBy);
        MTOPublicExam[] mtoPublicExams = new MTOPublicExam[mtoPublicExamHandles.length];

        for (int i = 0; i < mtoPublicExamHandles.length; i++) {
            mtoPublicExams[i] = new MTOPublicExam(mtoPublicExamHandles[i]);
        }

        return mtoPublicExams;
    }

    public MTOExamReview[] getExamReviews(String examId, int offset, int tmpCount) {
        // The exam id is sent to the server as "serverId". Each handle is one review of that exam.
        long[] mtoExamReviewHandles = getExamReviewHandles(examId, offset, tmpCount);
        MTOExamReview[] mtoExamReviews = new MTOExamReview[mtoExamReviewHandles.length];

        for (int i = 0; i < mtoExamReviewHandles.length; i++) {
            mtoExamReviews[i] = new MTOExamReview(mtoExamReviewHandles[i]);
        }

        return mtoExamReviews;
    }

    public MTOExamReview[] getUserExamReviews(int offset, int tmpCount) {
        // Reviews written by the signed-in user, from "reviews/mine".
        long[] mtoExamReviewHandles = getUserExamReviewHandles(offset, tmpCount);
        MTOExamReview[] mtoExamReviews = new MTOExamReview[mtoExamReviewHandles.length];

        for (int i = 0; i < mtoExamReviewHandles.length; i++) {
            mtoExamReviews[i] = new MTOExamReview(mtoExamReviewHandles[i]);
        }

        return mtoExamReviews;
    }

    public MTOExamCategory[] getExamCategories(String agentAccountId, int orderBy, MTOInteger pageCount, MTOString cursor) {
        // Each category handle is wrapped. pageCount and cursor are out holders filled by the
        // helper.
        long[] examCategoryHandles = getExamCategoryHandles(agentAccountId, orderBy, pageCount, cursor);
        MTOExamCategory[] categories = new MTOExamCategory[examCategoryHandles.length];

        for (int i = 0; i < examCategoryHandles.length; i++) {
            categories[i] = new MTOExamCategory(examCategoryHandles[i]);
        }

        return categories;
    }

    public MTOExamAnswer[] localGetExamAnswers(String operatorId) {
        // The helper collects every stored answer under this id and registers each one. The
        // handles are wrapped in the order the records come back.
        long[] examAnswerHandles = localGetExamAnswerHandles(operatorId);
        MTOExamAnswer[] answers = new MTOExamAnswer[examAnswerHandles.length];

        for (int i = 0; i < examAnswerHandles.length; i++) {
            answers[i] = new MTOExamAnswer(examAnswerHandles[i]);
        }

        return answers;
    }

    public MTOQuestionSection[] localGetExamSections(String pauseExamId, MTOInteger result) {
        // result is filled with the number of sections found, 0 when the exam is missing. The
        // handles come from the exam's "sections" array.
        long[] sectionHandles = localGetExamSectionsHandles(pauseExamId, result);
        MTOQuestionSection[] sections = new MTOQuestionSection[sectionHandles.length];

        for (int i = 0; i < sectionHandles.length; i++) {
            sections[i] = new MTOQuestionSection(sectionHandles[i]);
        }

        return sections;
    }

    public MTOQuestionSection[] localGetExamSectionsWithMode(String examId, int mode, MTOInteger result) {
        // Native section listing in a given mode. result is an out holder filled natively.
        long[] sectionHandles = localGetExamSectionsWithModeHandles(examId, mode, result);
        MTOQuestionSection[] sections = new MTOQuestionSection[sectionHandles.length];

        for (int i = 0; i < sectionHandles.length; i++) {
            sections[i] = new MTOQuestionSection(sectionHandles[i]);
        }

        return sections;
    }

    public MTOQuestionSection[] localGetExamSectionsNatural(String examId, MTOInteger result) {
        // The Java helper behind this is the plain section listing, so this returns the same
        // sections as localGetExamSections.
        long[] sectionHandles = localGetExamSectionsNaturalHandles(examId, result);
        MTOQuestionSection[] sections = new MTOQuestionSection[sectionHandles.length];

        for (int i = 0; i < sectionHandles.length; i++) {
            sections[i] = new MTOQuestionSection(sectionHandles[i]);
        }

        return sections;
    }

    public int localGenLevelExamHtml(String examId,
                                     MTOExamLevel[] levels,
                                     boolean omitEmptySections,
                                     String tempDir,
                                     String mode,
                                     String answerUserId,
                                     MTOString result) {
        // One handle per level, filled only after each level's localized text has been set. The
        // helper then reads the updated level objects.
        long[] levelHandles = new long[levels.length];

        for (int i = 0; i < levels.length; i++) {
            MTOExamLevel level = levels[i];

            // Title "第N关 T" means "Level N T". N is the zero-based no plus 1, so level no 0 titled
            // "Basics" becomes "第1关 Basics". With an empty title, trim removes the trailing space
            // and leaves "第1关".
            level.setLocalizedTitle(String.format("第%d关 %s", level.no() + 1, level.levelTitle()).trim());

            String[] ruleArray = new String[3];

            // Answer mode 0 is whole-paper answering. Its limit is levelDuration in seconds shown
            // as whole minutes by integer division: 150 becomes "限时2分钟" (limit 2 minutes). A
            // duration of 0 or less shows "不限时" (no limit).
            if (level.answerMode() == 0) {
                if (level.levelDuration() > 0) {
                    ruleArray[0] = String.format("整卷作答模式，限时%d分钟", level.levelDuration() / 60);
                } else {
                    ruleArray[0] = "整卷作答模式，不限时";
                }
            } else {
                // Any other answer mode is question by question. questionDuration is shown in
                // seconds with the note that a question unanswered when time runs out is judged
                // wrong. 0 or less shows "每题不限时" (no limit per question).
                if (level.questionDuration() > 0) {
                    ruleArray[0] = String.format("逐题作答模式，每题限时%d秒，超时未答判错", level.questionDuration());
                } else {
                    ruleArray[0] = String.format("逐题作答模式，每题不限时");
                }
            }

            // The pass rule: 0 allowed wrongs reads "共X题 选Y题 全对可过关" (X questions, Y selected, all
            // correct to pass). Otherwise the line ends "最多错N题可过关" (pass with at most N wrong),
            // for example 20 questions, 10 selected, at most 2 wrong.
            if (level.getRuleMaxWrongs() == 0) {
                ruleArray[1] = String.format("共%d题 选%d题 全对可过关", level.questionsCount(), level.selectedQuestionsCount());
            } else {
                ruleArray[1] = String.format("共%d题 选%d题 最多错%d题可过关", level.questionsCount(), level.selectedQuestionsCount(), level.getRuleMaxWrongs());
            }

            // rankMode 0 ranks by the first score ("以第一次成绩作为排名成绩"). Any other value ranks by the
            // best score.
            if (level.rankMode() == 0) {
                ruleArray[2] = "以第一次成绩作为排名成绩";
            } else {
                ruleArray[2] = "以最好成绩作为排名成绩";
            }

            // The three rules are joined as a numbered list with newlines, "1. …\n2. …\n3. …", and
            // stored on the level itself. This mutates the caller's levels.
            level.setLocalizedRule(String.format("1. %s\n2. %s\n3. %s", ruleArray[0], ruleArray[1], ruleArray[2]));

            levelHandles[i] = level.getInstanceHandle();
        }

        return localGenLevelExamHtml(examId, levelHandles, omitEmptySections, tempDir, mode, answerUserId, result);
    }

    /**
     * A null group id returns null without a request. Note the success code here is 0, not the 1
     * used by the exam lookups.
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
     * Joined groups use the same "groups/get" request as created groups, with the same
     * 0-means-success rule.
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
     * Looks up a group by its public id for the join screen, through "groups/forJoining". 0 means
     * found.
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

    public MTOOrg getMTGroupsOrg() {
        // Always returns a wrapper, even when the helper gives 0 because the cached overview has
        // no "org". The data comes from the last "groups/overview" response, which getMTGroups
        // refreshes.
        long handle = getMTGroupsOrgHandle();

        return new MTOOrg(handle);
    }

    public MTOGroup[] getMTGroupsCreated() {
        // Read from the cached "groups/overview" response's "created" array, so call getMTGroups
        // first to get current data.
        long[] handles = getMTGroupsCreatedHandles();
        MTOGroup[] groups = new MTOGroup[handles.length];

        for (int i = 0; i < handles.length; i++) {
            groups[i] = new MTOGroup(handles[i]);
        }

        return groups;
    }

    public MTOGroup[] getMTGroupsJoined() {
        // The "joined" array of the same cached overview.
        long[] handles = getMTGroupsJoinedHandles();
        MTOGroup[] groups = new MTOGroup[handles.length];

        for (int i = 0; i < handles.length; i++) {
            groups[i] = new MTOGroup(handles[i]);
        }

        return groups;
    }

    public MTOGroupHomework[] getMTGroupsCreatedHWs() {
        // The "createdHomeworks" array of the cached group overview.
        long[] handles = getMTGroupsCreatedHWHandles();
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework[] getMTGroupsRecentHWs() {
        // The "recentHomeworks" array of the cached group overview.
        long[] handles = getMTGroupsRecentHWHandles();
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupMember[] getMTGroupMembers(String groupId, String keyword, boolean special, int offset, int tmpCount) {
        // Member search within a group. The helper sends groupId, keyword, offset and count. The
        // special flag is not sent.
        long[] handles = getMTGroupMembersHandles(groupId, keyword, special, offset, tmpCount);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    public MTOGroupHomework[] getMTGroupHomeworks(String groupId, int offset, int tmpCount) {
        // Homework the group created: the helper sends created = true to "homework/list".
        long[] handles = getMTGroupHomeworksHandles(groupId, offset, tmpCount);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework[] getMyMTGroupHomeworks(String groupId, int offset, int tmpCount) {
        // The same list request with created = false, giving homework assigned to this user in the
        // group.
        long[] handles = getMyMTGroupHomeworkHandles(groupId, offset, tmpCount);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework[] getMyMTGroupHomeworksByExamId(String examId) {
        // Homework lists filtered by the exam, sent as "examServerId". There is no paging.
        long[] handles = getMyMTGroupHomeworkHandlesByExamId(examId);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOGroupHomework getMTGroupMemberHomework(String homeworkId, String groupId, String memberId) {
        // The helper returns 0 when the server record call does not report 0. That is mapped to
        // null here.
        long handle = getMTGroupMemberHomeworkHandle(homeworkId, groupId, memberId);

        if (handle == 0) {
            return null;
        } else {
            return new MTOGroupHomework(handle);
        }
    }

    public MTOGroupHomework[] getMTGroupMemberHomeworks(String groupId, String memberId, int offset, int tmpCount) {
        // One member's homework in a group, paged.
        long[] handles = getMTGroupMemberHomeworksHandles(groupId, memberId, offset, tmpCount);
        MTOGroupHomework[] homeworks = new MTOGroupHomework[handles.length];

        for (int i = 0; i < handles.length; i++) {
            homeworks[i] = new MTOGroupHomework(handles[i]);
        }

        return homeworks;
    }

    public MTOSentExam[] getMTGroupShares(String groupId, int offset, int tmpCount) {
        // Shares posted in a group, wrapped as MTOSentExam entries.
        long[] handles = getMTGroupSharesHandles(groupId, offset, tmpCount);
        MTOSentExam[] shares = new MTOSentExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            shares[i] = new MTOSentExam(handles[i]);
        }

        return shares;
    }

    public int isMTGroupMemberAnswerDownloaded(String groupId, String memberId, Date updatedAt, MTOInteger updatedAtOut) {
        // The Date becomes whole Unix seconds, with a null date sent as 0. For example getTime()
        // 1,500 ms becomes 1 second, since the division truncates.
        return isMTGroupMemberAnswerDownloaded(groupId, memberId, updatedAt != null ? updatedAt.getTime() /1000 : 0, updatedAtOut);
    }

    public MTOExamAnswer localGetMTGroupMemberAnswer(String groupId, String memberId) {
        MTOLong answerHandle = new MTOLong();

        // The helper reports 1 when the member's stored answer was found and the handle filled.
        if (localGetMTGroupMemberAnswerHandle(groupId, memberId, answerHandle) == 1) {
            return new MTOExamAnswer(answerHandle.value);
        } else {
            return null;
        }
    }

    public MTOQuestionAnswer localGetMTGroupMemberQuestionAnswer(String groupId, String memberId, int questionNo) {
        MTOLong answerHandle = new MTOLong();

        // Same 1-means-found rule for a single question of a member's answer.
        if (localGetMTGroupMemberQuestionAnswerHandle(groupId, memberId, questionNo, answerHandle) == 1) {
            return new MTOQuestionAnswer(answerHandle.value);
        } else {
            return null;
        }
    }

    public MTOGroupMember[] getMTGroupMemberScores(String groupId, String keyword, int order, int offset, int tmpCount) {
        // Member score list. keyword, order and paging are all sent to "groups/memberScores".
        long[] handles = getMTGroupMemberScoresHandles(groupId, keyword, order, offset, tmpCount);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    public MTOGroupHomework getMTGroupHomeworkStatistics(String homeworkId) {
        MTOLong homeworkHandle = new MTOLong();

        // Here 0 from the helper means the statistics record arrived, unlike the answer lookups
        // above.
        if (getMTGroupHomeworkStatisticsHandle(homeworkId, homeworkHandle) == 0) {
            return new MTOGroupHomework(homeworkHandle.value);
        } else {
            return null;
        }
    }

    public MTOHomeworkQuestionStat[] getMTGroupHomeworkQuestionStatistics(String homeworkId, int offset) {
        // The second argument is the question position the statistics start from. Each handle
        // becomes one question statistic.
        long[] handles = getMTGroupHomeworkQuestionStatisticsHandles(homeworkId, offset);
        MTOHomeworkQuestionStat[] statistics = new MTOHomeworkQuestionStat[handles.length];

        for (int i = 0; i < handles.length; i++) {
            statistics[i] = new MTOHomeworkQuestionStat(handles[i]);
        }

        return statistics;
    }

    public MTOGroupMember[] getMTGroupHomeworkMemberScores(String homeworkId, String keyword, int sortType, int offset, int tmpCount) {
        // Homework member scores. The helper sends keyword and paging to "homework/memberScores".
        long[] handles = getMTGroupHomeworkMemberScoresHandles(homeworkId, keyword, sortType, offset, tmpCount);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    public MTOGroupMember[] getMTGroupHomeworkQuestionMemberScores(String homeworkId, int questionNo, String keyword, int offset, int tcount, int sortType, int sortDir) {
        // Each handle is wrapped as a member score for one homework question.
        long[] handles = getMTGroupHomeworkQuestionMemberScoresHandles(homeworkId, questionNo, keyword, offset, tcount, sortType, sortDir);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for (int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    public int localUpdateQuestionScore(String examId, MTOQuestionScore questionScore) {
        long questionScoreHandle = questionScore.getInstanceHandle();
        // Writes the exam id and the score object's text to standard output before the update
        // runs.
        System.out.println("localUpdateQuestionScore + " + examId + " + " + questionScore);
        return localUpdateQuestionScoreHandle(examId, questionScoreHandle);
    }

    public MTOQuestionScore localGetQuestionScore(String examId, int questionNo) {
        MTOLong outHandle = new MTOLong();
        // The helper returns 0 with a registered handle when a score exists, and -1 with handle 0
        // when it does not.
        if (localGetQuestionScoreHandle(examId, questionNo, outHandle) == 0) {
            return new MTOQuestionScore(outHandle.value);
        } else {
            return null;
        }
    }

    public MTOQuestionScore[] localGetQuestionSocres() {
        // The handles come from MTOExamDerived.scoreHandles, which takes no exam id.
        long[] handles = localGetQuestionSocreHandles();
        MTOQuestionScore[] scores = new MTOQuestionScore[handles.length];

        for (int i = 0; i < handles.length; i++) {
            scores[i] = new MTOQuestionScore(handles[i]);
        }

        return scores;
    }

    public int localGenExamByScores(String examId, MTOQuestionScore[] questionScores, MTOString genedExamId) {
        // Unwraps each score in order. The helper builds a new exam from copyExamId using these
        // scores and writes its id into genedExamId.
        long[] handles = new long[questionScores.length];

        for (int i = 0; i < questionScores.length; i++) {
            handles[i] = questionScores[i].getInstanceHandle();
        }

        return localGenExamByScores(examId, handles, genedExamId);
    }

    public MTOOrg getTeacherOrg() {
        MTOLong handle = new MTOLong();

        // Native lookup of the teacher's organisation. Status 0 means the handle is valid.
        if (getTeacherOrgHandle(handle) == 0) {
            return new MTOOrg(handle.value);
        } else {
            return null;
        }
    }

    public MTOUserExam[] getUserWrongExams(int offset, int tmpCount) {
        // Server exams flagged "wronged" for this user, from "exams/marked".
        long[] handles = getUserWrongExamHandles(offset, tmpCount);
        MTOUserExam[] userExams = new MTOUserExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            userExams[i] = new MTOUserExam(handles[i]);
        }

        return userExams;
    }

    public MTOUserExam[] getUserFavoriteExams(int offset, int tmpCount) {
        // Same marked-exam request with flag "favorited".
        long[] handles = getUserFavoriteExamHandles(offset, tmpCount);
        MTOUserExam[] userExams = new MTOUserExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            userExams[i] = new MTOUserExam(handles[i]);
        }

        return userExams;
    }

    public MTOUserExam[] getUserNoteExams(int offset, int tmpCount) {
        // Same marked-exam request with flag "noted".
        long[] handles = getUserNoteExamHandles(offset, tmpCount);
        MTOUserExam[] userExams = new MTOUserExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            userExams[i] = new MTOUserExam(handles[i]);
        }

        return userExams;
    }

    public MTOError getError() {
        // Reads the error held in the manager's error state. 0 means no error is recorded and
        // gives null. clearError and repairLocalDB reset it.
        long handle = getErrorHandle();

        return (handle == 0) ? null : new MTOError(handle);
    }

    public MTOEditExam localEditNewExam() {
        // Opening with an empty exam id starts a new exam in the editor state.
        long handle = localEditNewExamHandle();
        return (handle == 0) ? null : new MTOEditExam(handle);
    }

    public MTOEditExam localEditExistExam(String examId) {
        // Opens an editable copy of a stored exam. 0 means it could not be opened.
        long handle = localEditExistExamHandle(examId);
        return (handle == 0) ? null : new MTOEditExam(handle);
    }

    public int localSaveEditExamDraft(MTOEditExam exam) {
        // The Java draft helper always returns 0.
        return localSaveEditExamDraft(exam.getInstanceHandle());
    }

    public int localSaveEditExam(MTOEditExam exam) {
        // Final save of the edited exam through MTOExamEditing.save.
        return localSaveEditExam(exam.getInstanceHandle());
    }

    public int localUnsaveEditExam(MTOEditExam exam) {
        // Calls MTOExamEditing.unsave on the edited exam's JSON. Its status is returned unchanged.
        return localUnsaveEditExam(exam.getInstanceHandle());
    }

    public int localGetAnswerPauseDuration(String userId, String answerId, MTOInteger duration) {
        // A null answer id is treated as nothing to pause: 0 is returned and the native pause
        // timer is not touched. The same guard is used by the next three methods.
        if (answerId == null) {
            return 0;
        }
        return localGetAnswerPauseDurationItl(userId, answerId, duration);
    }

    public int localStartAnswerPause(String userId, String answerId) {
        if (answerId == null) {
            return 0;
        }
        return localStartAnswerPauseItl(userId, answerId);
    }

    public int localEndAnswerPause(String userId, String answerId) {
        if (answerId == null) {
            return 0;
        }
        return localEndAnswerPauseItl(userId, answerId);
    }

    public int localDeleteAnswerPauseDuration(String userId, String answerId) {
        if (answerId == null) {
            return 0;
        }
        return localDeleteAnswerPauseDurationItl(userId, answerId);
    }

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
        MTOInteger isMourning = new MTOInteger();
        // The Java helper fills all the out holders from the server's daily response. isMourning
        // is an extra holder that callers never see directly.
        int res = dailyRequestInternal(sessionId,mmAdEnable,mmAdMaxSkip,arDevKeyTimestamp,arDevKeyRefreshDuration,arCacheCapacity,
                arCacheExpire,adBasePathOnBizServer,adBasePathOfCDN,s3Mode,s3Uploading,s3Downloading, isMourning);
        // The stored preference is updated only after a successful request. On failure the
        // previous mourning state and change flag stay as they were.
        if (res == 0) {
            boolean isMourningState = (isMourning.value != 0);
            // The change flag records whether this response flipped the state. Stored false and
            // server 1 sets changed = true and stores true. A second identical response then sets
            // changed = false.
            if (MTOPrefs.getIsMourningTime() != isMourningState){
                MTOPrefs.setIsMourningTimeChanged(true);
                MTOPrefs.setIsMourningTime(isMourningState);
            }else {
                MTOPrefs.setIsMourningTimeChanged(false);
            }
        }
        return res;
    }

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
        // Collects every pending ad-play record (localPlayAds writes them). They are sent with the
        // daily request so the server receives the play and click counts.
        java.util.List<JSONObject> adPlays = manager.store.records("adPlay", null, Integer.MAX_VALUE);
        int ret = manager.fetch("app/daily", MTOAccountState.json("adPlays", new JSONArray(adPlays)));
        // On failure the ad plays stay stored and go with the next daily request.
        if (ret != 0)
            return ret;
        // Deletes only the plays that were just sent, by their "adId". localPlayAds stores each
        // play under that same key, so the ids match.
        for (JSONObject play : adPlays)
            manager.store.deleteRecord("adPlay", play.optString("adId"));
        JSONObject daily = manager.last("app/daily");
        // The whole response is saved as the "daily" setting. localGetAppLatestVersion,
        // localGetCarousel and localHasAds later read it without a network call.
        manager.store.setSetting("daily", daily.toString());
        // From here each out holder takes one response field, in the order given by the comment
        // above. Missing fields fall back to 0 or "".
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

    public MTOExamQuestionNo localGetQuestionNo(String examId, int questionNo) {
        // The helper registers a question-number object built from the two values. Only a 0 handle
        // gives null.
        long handle = localGetQuestionNoHandle(examId, questionNo);

        return handle == 0 ? null : new MTOExamQuestionNo(handle);
    }

    public MTOExamQuestionNo[] localSearchExamQuestionNoes(String keyword) {
        // Local keyword search that returns (exam, question) pairs, each wrapped as an
        // MTOExamQuestionNo.
        long[] handles = localSearchExamQuestionNoHandles(keyword);
        MTOExamQuestionNo[] questionNoes = new MTOExamQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNoes[i] = new MTOExamQuestionNo(handles[i]);
        }

        return questionNoes;
    }

    public MTOExamQuestionSummary localGetQuestionSummary(String examId, int questionNo) {
        // Summary of one stored question. 0 from MTOExamLibrary.summary becomes null.
        long handle = localGetQuestionSummaryHandle(examId, questionNo);

        return handle == 0 ? null : new MTOExamQuestionSummary(handle);
    }

    public MTOExamQuestionNo[] localGetExamQuestionNoesWrong() {
        // Every local question whose mark has the "wronged" flag, across all exams.
        long[] handles = localGetExamQuestionNoWrongHandles();
        MTOExamQuestionNo[] questionNoes = new MTOExamQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNoes[i] = new MTOExamQuestionNo(handles[i]);
        }

        return questionNoes;
    }

    public MTOExamQuestionNo[] localGetExamQuestionNoesFavorite() {
        // Same listing for the "favorited" flag.
        long[] handles = localGetExamQuestionNoFavoriteHandles();
        MTOExamQuestionNo[] questionNoes = new MTOExamQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNoes[i] = new MTOExamQuestionNo(handles[i]);
        }

        return questionNoes;
    }

    public int localGenMERandomExam(ArrayList<MTOExamQuestionNo> questionNoes, MTOString examIdOut) {
        // A null list returns 0 and no exam is generated.
        if(questionNoes == null) {
            return 0;
        }

        // The same parallel-array layout as localMESaveAnswer: entry i of both arrays names one
        // question. The helper builds a new exam from these pairs in the generated-exams folder
        // and writes its id into examIdOut.
        String[] examIds = new String[questionNoes.size()];
        int[] questionNos = new int[questionNoes.size()];

        for (int i = 0; i < questionNoes.size(); i++){
            examIds[i] = questionNoes.get(i).examId();
            questionNos[i] = questionNoes.get(i).questionNo();
        }

        return localGenMERandomExamInternal(examIds, questionNos, examIdOut);
    }

    public MTOExamRankUser[] getExamRank(String examId, int offset, int tmpCount, int rankType) {
        MTOLong myRankHandle = new MTOLong();

        // The helper fills the page of ranked users and, through myRankHandle, this user's own
        // rank entry.
        long[] handles = getExamRankHandles(examId, offset, tmpCount, rankType, myRankHandle);
        MTOExamRankUser[] users = new MTOExamRankUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOExamRankUser(handles[i]);
        }

        // My rank is stored in a field rather than returned. getExamRankMyRank gives the entry
        // from the most recent call, whatever exam it was for. It is wrapped even when the handle
        // is 0.
        myRank = new MTOExamRankUser(myRankHandle.value);

        return users;
    }

    /**
     * Written only by getExamRank. It is null until that has been called once.
     */
    private MTOExamRankUser myRank;

    public MTOExamRankUser getExamRankMyRank() {
        return myRank;
    }

    public MTOVIPPackage[] getVIPUserPageData(String currency, MTOString source) {
        // source receives the "html" text of the last "vip/pageData" response, whether or not this
        // request succeeded. The package list is returned only on success, otherwise the array is
        // empty.
        long[] handles = getVIPUserPageDataHandles(currency, source);
        MTOVIPPackage[] mtovipps = new MTOVIPPackage[handles.length];

        for (int i = 0; i < handles.length; i++) {
            mtovipps[i] = new MTOVIPPackage(handles[i]);
        }

        return mtovipps;
    }

    public MTOPayDetail[] queryPayDetails(int offset, int tmpCount) {
        // Paged payment history. A failed request gives an empty array.
        long[] handles = queryPayDetailHandles(offset, tmpCount);
        MTOPayDetail[] payDetails = new MTOPayDetail[handles.length];

        for (int i = 0; i < handles.length; i++) {
            payDetails[i] = new MTOPayDetail(handles[i]);
        }

        return payDetails;
    }

    public MTOPublicExam[] getUserGuessYouLikeExams(int offset, int tmpCount) {
        // Recommended public exams, paged. A failed fetch returns an empty array before the cached
        // response is read.
        long[] handles = getUserGuessYouLikeExamHandles(offset, tmpCount);
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOPublicExam[] getExamsPromotion(String currency, MTOLong userExamsCountOut) {
        // The helper also writes a handle for the promotion object into userExamsCountOut. Each
        // returned handle is one promoted exam.
        long[] handles = getExamsPromotionHandle(currency, userExamsCountOut);
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOExamsPromotion getExamsPromotion(long handle) {
        // Wraps an existing promotion handle. A 0 handle gives null.
        return (handle != 0) ? new MTOExamsPromotion(handle) : null;
    }

    public MTOQuesionMarkingOption localGetQuestionManualMarking(String userId, int questionNo) {
        // Never null: with no stored option for the key userId + "#" + questionNo (for example
        // "u1#5"), the helper registers an empty JSON object.
        long handle = localGetQuestionManualMarkingHandle(userId, questionNo);
        return new MTOQuesionMarkingOption(handle);
    }

    public int localCreateQuestionManualMarking(String userId, int questionNo, MTOQuesionMarkingOption option) {
        // Stores the option's JSON as the "markingOption" record under the same userId + "#" +
        // questionNo key. This replaces any earlier one.
        return localCreateQuestionManualMarkingHandle(userId, questionNo, option.getInstanceHandle());
    }

    public MTOQuestionAnswerMM localGetExamQuestionAnswerMM(String userId, int questionNo) {
        MTOLong handle = new MTOLong();
        int ecode = localGetExamQuestionAnswerMMHandle(userId, questionNo, handle);
        // Native lookup. Only status 1 means the multimedia answer exists.
        return ecode == 1 ? new MTOQuestionAnswerMM(handle.value) : null;
    }

    public MTOQuestionAnswerMM localGetMTGroupMemberQuestionAnswerMM(String userId, String groupMemberId, int questionNo) {
        MTOLong handle = new MTOLong();
        int ecode =  localGetMTGroupMemberQuestionAnswerMMHandle(userId, groupMemberId, questionNo, handle);
        // Same 1-means-found rule for a group member's multimedia answer.
        return ecode == 1 ? new MTOQuestionAnswerMM(handle.value) : null;
    }

    public MTOHomeworkAnswerMark[] localGetHomeworkMemberAnswerMarks(String userId, String answerId) {
        // One mark per handle from MTOGroupCalls.memberMarks, in the order returned.
        long[] handles = localGetHomeworkMemberAnswerMarkHandles(userId, answerId);
        MTOHomeworkAnswerMark[] marks = new MTOHomeworkAnswerMark[handles.length];
        for (int i = 0; i < marks.length; i++) {
            marks[i] = new MTOHomeworkAnswerMark(handles[i]);
        }
        return marks;
    }

    public MTOHomeworkAnswerMark localGetHomeworkAnswerMark(String userId, String answerId, int questionNo) {
        MTOLong handle = new MTOLong();
        // The status is ignored because the Java helper always returns 0. The result is wrapped
        // whatever handle MTOGroupCalls.mark gave.
        localGetHomeworkAnswerMarkHandle(userId, answerId, questionNo, handle);
        return new MTOHomeworkAnswerMark(handle.value);
    }

    public int localSaveHomeworkAnswerMark(String userId, String answerId, int questionNO, MTOHomeworkAnswerMark mark) {
        // Unwraps the mark and saves it for the given question.
        return localSaveHomeworkAnswerMarkHandle(userId, answerId, questionNO, mark.getInstanceHandle());
    }

    public MTOGroupMember[] getMTGroupHomeworkMemberMarks(String homeworkId , String keyword, int sortOption, int offset, int count) {
        // Marking progress per member. The helper sends homeworkId, keyword and paging.
        long[] handles = getMTGroupHomeworkMemberMarkHandles(homeworkId, keyword, sortOption, offset, count);
        MTOGroupMember[] members = new MTOGroupMember[handles.length];

        for(int i = 0; i < handles.length; i++) {
            members[i] = new MTOGroupMember(handles[i]);
        }

        return members;
    }

    public int refreshMyMTGroupHomework(MTOGroupHomework homework) {
        // A null homework returns 0 without a native call.
        return homework != null ? refreshMyMTGroupHomeworkHandle(homework.getInstanceHandle()) : 0;
    }

    public MTOBundleExam[] getAvailableExamsForBundle(String bundleId, int offset, int count, int type) {
        // Exams that can be added to a bundle, wrapped as MTOBundleExam.
        long[] handles = getAvailableExamHandlesForBundle(bundleId, offset, count, type);
        MTOBundleExam[] exams = new MTOBundleExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOBundleExam(handles[i]);
        }

        return exams;
    }

    public MTOPriceTier[] getPriceTiers(String currency) {
        // The currency string is sent as "countryCode". Each handle is one price tier.
        long[] handles = getPriceTierHandles(currency);
        MTOPriceTier[] priceTiers = new MTOPriceTier[handles.length];

        for (int i = 0; i < handles.length; i++) {
            priceTiers[i] = new MTOPriceTier(handles[i]);
        }

        return priceTiers;
    }

    public MTOBundle[] getUserUploadedBundles(String userId, int offset, int count, int orderBy) {
        // Bundles the user uploaded, paged.
        long[] handles = getUserUploadedBundleHandles(userId, offset, count, orderBy);
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    public int createBundle(MTOBundle bundle, String currency) {
        // The second argument reaches the helper as the logo path (see its comment). The status
        // from MTOServerExams.saveBundle is returned.
        return createBundleHandle(bundle.getInstanceHandle(), currency);
    }

    public MTOBundle getBundle(String bundleId, boolean isGetBundleQuestions) {
        MTOLong handle = new MTOLong();
        MTOBundle bundle = null;

        // The helper returns 1 whenever the server answered and 0 otherwise. The bundle object is
        // registered from the answer's "bundle" field.
        if (getBundleHandle(bundleId, isGetBundleQuestions, handle) == 1) {
            bundle = new MTOBundle(handle.value);
        }

        return bundle;
    }

    public MTOBundle[] getFavoritedBundles(int offset, int count, int orderBy) {
        // Favorited bundles, paged.
        long[] handles = getFavoritedBundleHandles(offset, count, orderBy);
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    public MTOBundle[] getUserDownloadedBundles(String userId, int offset, int count, int orderBy) {
        // Bundles this user downloaded, paged.
        long[] handles = getUserDownloadedBundleHandles(userId, offset, count, orderBy);
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    public MTOUserDailyProceeds[] getUserProceeds(int offset, int count) {
        MTOLong total = new MTOLong();
        // A single native call fills both the daily rows and, through total, a handle for the
        // totals.
        long[] handles = getUserProceedHandles(offset, count, total);
        MTOUserDailyProceeds[] userProceeds = new MTOUserDailyProceeds[handles.length];
        // The totals are kept in a field for getTotalProceeds, so that getter shows the result of
        // the most recent call.
        mTotalProceeds = new MTOUserTotalProceeds(total.value);

        for (int i = 0; i < handles.length; i++) {
            userProceeds[i] = new MTOUserDailyProceeds(handles[i]);
        }

        return userProceeds;
    }

    /**
     * Written only by getUserProceeds. It is null before the first call.
     */
    private MTOUserTotalProceeds mTotalProceeds;

    public MTOUserTotalProceeds getTotalProceeds() {
        return mTotalProceeds;
    }

    public MTOUser getUserHome(String userId) {
        MTOLong handle = new MTOLong();

        // The helper turns fetch success into 1 and passes any other code through, so here only 1
        // means a user object was registered.
        if (getUserHomeHandle(userId, handle) == 1) {
            return new MTOUser(handle.value);
        } else {
            return null;
        }
    }

    public MTOUser getUserBasicInfo(String userId) {
        MTOLong handle = new MTOLong();
        // Same mapping as getUserHome, against "users/basicInfo".
        if (getUserBasicInfoHandle(userId, handle) == 1) {
            return new MTOUser(handle.value);
        } else {
            return null;
        }
    }

    public MTOUser[] getUserFollows(String userId, String keyword, int offset, int count) {
        // Users this user follows, filtered by keyword, from "users/follows". On failure the array
        // is empty.
        long[] handles = getUserFollowHandles(userId, keyword, offset, count);
        MTOUser[] users = new MTOUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOUser(handles[i]);
        }

        return users;
    }

    public MTOUser[] getUserFollowers(String userId, String keyword, int offset, int count) {
        // The reverse list, "users/followers", with the same failure rule.
        long[] handles = getUserFollowerHandles(userId, keyword, offset, count);
        MTOUser[] users = new MTOUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOUser(handles[i]);
        }

        return users;
    }

    public MTOExam[] localGetDraftEditExams() {
        // Every stored "draft" record, wrapped as an exam.
        long[] handles = localGetDraftEditExamHandles();
        MTOExam[] exams = new MTOExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOExam(handles[i]);
        }

        return exams;
    }

    public MTOUDBQuestionCategory[] udbLocalGetSubCategories(int parentId) {
        // Sub-categories of the user's question bank under parentId.
        long handles[] = udbLocalGetSubCategoryHandles(parentId);
        MTOUDBQuestionCategory[] categories = new MTOUDBQuestionCategory[handles.length];

        for (int i = 0; i < handles.length; i++) {
            categories[i] = new MTOUDBQuestionCategory(handles[i]);
        }

        return categories;
    }

    public MTOUDBQuestionCategory udbLocalGetCategory(int id) {
        MTOLong handle = new MTOLong();

        // MTOUDBStore.category reports 1 when the category exists.
        if (udbLocalGetCategory(id, handle) == 1) {
            return new MTOUDBQuestionCategory(handle.value);
        } else {
            return null;
        }
    }

    public MTOUDBFullQuestionCategory udbLocalGetFullCategory() {
        MTOLong handle = new MTOLong();

        // The Java helper always registers a fresh tree of the store and returns 0, so this never
        // yields null.
        if (udbLocalGetFullCategory(handle) == 0) {
            return new MTOUDBFullQuestionCategory(handle.value);
        } else {
            return null;
        }
    }

    public MTOQuestion udbLocalGetQuestion(int categoryId, int questionId, int questionNo) {
        MTOLong handle = new MTOLong();

        // Only 1 from MTOUDBStore.subQuestion gives a question.
        if (udbLocalGetQuestion(categoryId, questionId, questionNo, handle) == 1) {
            return new MTOQuestion(handle.value);
        } else {
            return null;
        }
    }

    public MTOUDBQuestionWrongInfo udbLocalGetQuestionWrongInfo(int categoryId, int questionId) {
        MTOLong handle = new MTOLong();

        // Native lookup where 0 means found.
        if (udbLocalGetQuestionWrongInfo(categoryId, questionId, handle) == 0) {
            return new MTOUDBQuestionWrongInfo(handle.value);
        } else {
            return null;
        }
    }

    public MTOUDBParam udbLocalGetSettings() {
        MTOLong handle = new MTOLong();

        // The helper always returns 0 with a registered settings object, so the else branch is
        // never reached through it.
        if (udbLocalGetSettings(handle) == 0) {
            return new MTOUDBParam(handle.value);
        } else {
            return null;
        }
    }

    public int udbSetSettings(MTOUDBParam param) {
        // Unwraps the settings and stores them through MTOUDBStore.setSettings.
        return udbSetSettingsHandle(param.getInstanceHandle());
    }

    public int udbLocalSaveQuestionAnswer(int categoryId, int questionId, MTOQuestionAnswer questionAnswer) {
        // Native save of one bank question's answer.
        return udbLocalSaveQuestionAnswerHandle(categoryId, questionId, questionAnswer.getInstanceHandle());
    }

    public int udbLocalSaveAnswer(MTOExamAnswer answer, ArrayList<UDBQuestionNo> questionNoes) {
        long answerHandle = answer.getInstanceHandle();

        // A null list becomes empty, so the native call receives a zero-length handle array
        // instead of null.
        if (questionNoes == null) {
            questionNoes = new ArrayList<>();
        }

        long[] handles = new long[questionNoes.size()];
        MTOUDBQuestionNo[] mtoQuestionNos = new MTOUDBQuestionNo[questionNoes.size()];

        for (int i = 0; i < handles.length; i++) {
            UDBQuestionNo questionNo = questionNoes.get(i);
            // Each (questionId, questionNo) pair becomes a newly created MTOUDBQuestionNo. Its
            // handle, not the model object, is what the native save reads.
            mtoQuestionNos[i] = MTOUDBQuestionNo.newUDBQuestionNo(questionNo.questionId(), questionNo.questionNo());
            handles[i] = mtoQuestionNos[i].getInstanceHandle();
        }

        return udbLocalSaveAnswerHandle(answerHandle, handles);
    }

    public MTOExam udbLocalGetOriginExam(String examId, MTOInteger returnCode) {
        MTOLong handle = new MTOLong();

        // returnCode is filled by MTOUDBStore.originExam. Only result 1 gives an exam.
        if (udbLocalGetOriginExam(examId, handle, returnCode) == 1) {
            return new MTOExam(handle.value);
        } else {
            return null;
        }
    }

    public MTOExam udbGetOriginExam(String examId, MTOInteger returnCode) {
        MTOLong handle = new MTOLong();

        // The server-side variant of the origin lookup, with the same 1-means-found rule.
        if (udbGetOriginExam(examId, handle, returnCode) == 1) {
            return new MTOExam(handle.value);
        } else {
            return null;
        }
    }

    public MTOUDBEditQuestion udbLocalGetEditQuestion(int id) {
        MTOLong handle = new MTOLong();

        // 1 from MTOUDBStore.getEdit means an editable question was found.
        if (udbLocalGetEditQuestion(id, handle) == 1) {
            return new MTOUDBEditQuestion(handle.value);
        } else {
            return null;
        }
    }

    public int udbUpdateEditQuestion(MTOUDBEditQuestion editQuestion) {
        // Native update of the edited bank question.
        return udbUpdateEditQuestion(editQuestion.getInstanceHandle());
    }

    /**
     * Only 1 yields an edit question. hasMaterial passes through unchanged.
     */
    public MTOUDBEditQuestion udbLocalNewEditQuestion(int categoryId, int difficultyLevel, boolean hasMaterial) {
        MTOLong handle = new MTOLong();

        if (udbLocalNewEditQuestion(categoryId, difficultyLevel, hasMaterial, handle) == 1) {
            return new MTOUDBEditQuestion(handle.value);
        } else {
            return null;
        }
    }

    public int udbSaveEditQuestion(MTOUDBEditQuestion editQuestion) {
        // The Java helper passes the question JSON from the registry to MTOUDBStore.saveEdit.
        return udbSaveEditQuestion(editQuestion.getInstanceHandle());
    }

    public MTOUDBQuestionNo[] udbLocalSearchQuestionNo(String keyword) {
        // Keyword search over the question bank. Each handle is one bank question number.
        long[] handles = udbLocalSearchQuestionNoHandles(keyword);
        MTOUDBQuestionNo[] questionNos = new MTOUDBQuestionNo[handles.length];

        for (int i = 0; i < handles.length; i++) {
            questionNos[i] = new MTOUDBQuestionNo(handles[i]);
        }

        return questionNos;
    }

    public MTOUDBQuestionSummary udbLocalGetQuestionSummary(int categoryId, int questionId) {
        long handle = udbLocalGetQuestionSummaryHandle(categoryId, questionId);

        // 0 from MTOUDBStore.summary means no summary.
        return handle == 0 ? null : new MTOUDBQuestionSummary(handle);
    }

    public int udbUpdateCategories(MTOUDBQuestionCategory[] categories) {
        // Unwraps the categories in their given order and sends all of them in one update.
        int categoryCount = categories.length;
        long[] handles = new long[categoryCount];

        for (int i = 0; i < categoryCount; i++) {
            handles[i] = categories[i].getInstanceHandle();
        }

        return udbUpdateCategories(handles);
    }

    public int udbLocalGenHtml(MTOUDBQuestionNo[] questionNoes, boolean removeUnnecessaryWhiteSpace, String basePath, String focusAnswerId, String userId, String mode, MTOString result) {
        // Unwraps the question numbers in order. The helper renders them to HTML into result.
        long[] handles = new long[questionNoes.length];
        for (int i = 0; i < questionNoes.length; i++) {
            handles[i] = questionNoes[i].getInstanceHandle();
        }
        return udbLocalGenHtml(handles, removeUnnecessaryWhiteSpace, basePath, focusAnswerId, userId, mode, result);
    }

    public MTOPublicQuestion pqManagerGetQuestion(int questionId) {
        // The argument is a position in the last public-question list. A position past its end
        // gives no object, so 0, so null.
        long handle = pqManagerGetQuestionHandle(questionId);

        return handle == 0 ? null : new MTOPublicQuestion(handle);
    }

    public MTOEditExamOneQuestion localGetEditExamOneQuestion(String userId, int question) {
        MTOLong handle = new MTOLong();

        // The helper casts MTOExamEditing.openOneQuestion's result to int. 1 means the question
        // was opened for editing.
        if (localGetEditExamOneQuestion(userId, question, handle) == 1) {
            return new MTOEditExamOneQuestion(handle.value);
        } else {
            return null;
        }
    }

    public int updateEditExamOneQuestion(MTOEditExamOneQuestion editExamOneQuestion, MTOInteger chprice) {
        return updateEditExamOneQuestion(editExamOneQuestion.getInstanceHandle(), chprice);
    }

    public MTOUserIDVerifyRec userIdVerifyRequest(
            String accessToken, String firstName, String lastName, String birthdate) {
        MTOLong handle = new MTOLong();

        // Native request where 0 means the verification record handle is valid.
        if (userIdVerifyRequest(accessToken, firstName, lastName, birthdate, handle) == 0) {
            return new MTOUserIDVerifyRec(handle.value);
        } else {
            return null;
        }
    }

    public int updateExamOneLevel(MTOExamLevel level, MTOInteger chprice) {
        // The level's JSON is updated through MTOAnswerRecords.updateLevel. chprice is an out
        // holder.
        return updateExamOneLevelHandle(level.getInstanceHandle(), chprice);
    }

    public int updateEditExamOneLevel(MTOEditExamOneLevel level, MTOInteger chprice) {
        // Saves an edited level through MTOExamEditing.saveOnePart, as sections do.
        return updateEditExamOneLevelHandle(level.getInstanceHandle(), chprice);
    }

    public MTOExamLevel localGetExamLevel(String userId, int level) {
        MTOLong handle = new MTOLong();

        // The helper looks up the level by number in the exam's "levels" array and returns 1 when
        // found.
        if (localGetExamLevelHandle(userId, level, handle) == 1) {
            return new MTOExamLevel(handle.value);
        } else {
            return null;
        }
    }

    public MTOExamFullLevel localGetExamFullLevel(String userId) {
        MTOLong handle = new MTOLong();

        // For this helper 0 means found and -1 means the exam is missing.
        if (localGetExamFullLevelHandle(userId, handle) == 0) {
            return new MTOExamFullLevel(handle.value);
        } else {
            return null;
        }
    }

    public int localCreateExamLevelAnswer(MTOExamAnswer examAnswer, int guessLevel, int[] levelPassed) {
        // Native creation of a level answer. levelPassed is passed through as an array.
        return localCreateExamLevelAnswerHandle(examAnswer.getInstanceHandle(), guessLevel, levelPassed);
    }

    public int localSaveExamBatchAnswer(MTOExamAnswer examAnswer, int[] questions, int levelPassed) {
        // Native batch save of the listed question numbers.
        return localSaveExamBatchAnswerHandle(examAnswer.getInstanceHandle(), questions, levelPassed);
    }

    public int saveExamLevelAnswer(MTOExamAnswer examAnswer, MTOExamLevel examLevel, MTOExamLevelAnswer examLevelAnswer, MTOInteger unused) {
        // The last holder reaches saveExamLevelAnswerHandle, which does not pass it on to
        // MTOAnswerRecords.saveLevelAnswer.
        return saveExamLevelAnswerHandle(examAnswer.getInstanceHandle(), examLevel.getInstanceHandle(), examLevelAnswer.getInstanceHandle(), unused);
    }

    public MTOExamLevelAnswer localGetExamLevelAnswer(String userId) {
        MTOLong handle = new MTOLong();

        // Reads the "levelAnswer" record stored under this id. 1 means found.
        if (localGetExamLevelAnswerHandle(userId, handle) == 1) {
            return new MTOExamLevelAnswer(handle.value);
        } else {
            return null;
        }
    }

    public MTOEditExamOneLevel localGetEditExamOneLevel(String userId, int level) {
        MTOLong handle = new MTOLong();

        // Opens one level of an exam for editing. The helper returns 1 when it was found.
        if (localGetEditExamOneLevelHandle(userId, level, handle) == 1) {
            return new MTOEditExamOneLevel(handle.value);
        } else {
            return null;
        }
    }

    public MTOExamLevelAnswer[] localGetExamLevelAnswers(String userId) {
        // Every level answer stored for this id, wrapped in the order returned.
        long[] handles = localGetExamLevelAnswerHandles(userId);
        MTOExamLevelAnswer[] answers = new MTOExamLevelAnswer[handles.length];

        for (int i = 0; i < handles.length; i++) {
            answers[i] = new MTOExamLevelAnswer(handles[i]);
        }

        return answers;
    }

    public MTOExamLevelAnswer[] localGetExamLevelBestAnswers(String examId) {
        // Best level answers per exam, from MTOAnswerRecords.bestLevelAnswers.
        long[] handles = localGetExamLevelBestAnswerHandles(examId);
        MTOExamLevelAnswer[] answers = new MTOExamLevelAnswer[handles.length];

        for (int i = 0; i < handles.length; i++) {
            answers[i] = new MTOExamLevelAnswer(handles[i]);
        }

        return answers;
    }

    public MTOExamRankUser[] getLevelExamRank(String examId, int offset, int count, MTOLong myRank) {
        // myRank is filled by the helper and stays with the caller. Unlike getExamRank, nothing is
        // kept in a field.
        long[] handles = getLevelExamRankHandle(examId, offset, count, myRank);
        MTOExamRankUser[] users = new MTOExamRankUser[handles.length];

        for (int i = 0; i < handles.length; i++) {
            users[i] = new MTOExamRankUser(handles[i]);
        }

        return users;
    }

    public MTOUserNotice[] getUserNotices(int offset, int count, MTOInteger ignoreAllUnreadNotices) {
        // The out holder receives the unread count from the cached "notices/list" response, even
        // when this request failed.
        long[] handles = getUserNoticeHandles(offset, count, ignoreAllUnreadNotices);
        MTOUserNotice[] notices = new MTOUserNotice[handles.length];

        for (int i = 0; i < handles.length; i++) {
            notices[i] = new MTOUserNotice(handles[i]);
        }

        return notices;
    }

    public MTOExamGeneralQuestionContainer localGetExamGeneralQuestionContainer(String attempt, int type) {
        // A 0 handle from MTOExamDerived.container becomes null.
        long handle = localGetExamGeneralQuestionContainerHandle(attempt, type);

        return (handle == 0) ? null : new MTOExamGeneralQuestionContainer(handle);
    }

    public MTOExamGeneralQuestionContainer localGetUDBGeneralQuestionContainer(MTOUDBQuestionIdsFilter filter) {
        // Unwraps the filter and builds a container of bank questions that match it.
        long handle = localGetUDBGeneralQuestionContainerHandle(filter.getInstanceHandle());

        return (handle == 0) ? null : new MTOExamGeneralQuestionContainer(handle);
    }

    public int localGenCustomTest(MTOExamGeneralQuestionContainer[] mtoExamGeneralQuestionContainers, String title, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examId) {
        // Unwraps the containers in order. The helper builds one custom test from all their
        // questions and writes its id into examId.
        long[] handles = new long[mtoExamGeneralQuestionContainers.length];

        for (int i = 0; i < mtoExamGeneralQuestionContainers.length; i++) {
            handles[i] = mtoExamGeneralQuestionContainers[i].getInstanceHandle();
        }

        return localGenCustomTest(handles, title, desc, duration, passScore, random, answerMode, examId);
    }

    public int localGenCustomTestAB(MTOExamGeneralQuestionContainer[] mtoExamGeneralQuestionContainers, String titleA, String titleB, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examIdA, MTOString examIdB) {
        // Builds two tests from the same containers. The A test is built first, and if it fails
        // the B test is never attempted and that error is returned.
        long[] handles = new long[mtoExamGeneralQuestionContainers.length];

        for (int i = 0; i < mtoExamGeneralQuestionContainers.length; i++) {
            handles[i] = mtoExamGeneralQuestionContainers[i].getInstanceHandle();
        }

        return localGenCustomTestAB(handles, titleA, titleB, desc, duration, passScore, random, answerMode, examIdA, examIdB);
    }

    public int localUpdateCustomTestOriginWrongs(MTOExamAnswer answer, int mode) {
        return localUpdateCustomTestOriginWrongsHandle(answer.getInstanceHandle(), mode);
    }

    public int localUpdateCustomTestOriginWrongs2(MTOExamAnswer answer, int mode, int[] validSectionNoes) {
        // A null section list becomes an empty array before the native call.
        if (validSectionNoes == null) {
            validSectionNoes = new int[0];
        }

        return localUpdateCustomTestOriginWrongs2Handle(answer.getInstanceHandle(), mode, validSectionNoes);
    }

    public MTOCustomTest[] localGetCustomTests(int offset, int count, int orderby) {
        // Stored custom tests, paged and ordered.
        long[] handles = localGetCustomTestHandles(offset, count, orderby);
        MTOCustomTest[] customTests = new MTOCustomTest[handles.length];

        for (int i = 0; i < handles.length; i++) {
            customTests[i] = new MTOCustomTest(handles[i]);
        }

        return customTests;
    }

    public MTOCustomTest localGetCustomTest(String examId) {
        // Reads the "customTest" record with this id. A missing record gives 0 and then null.
        long handle = localGetCustomTestHandle(examId);

        return (handle == 0) ? null : new MTOCustomTest(handle);
    }

    public int addUserComplain(MTOComplain mtoComplain) {
        // The complaint's JSON is posted to "complain/add".
        return addUserComplainHandle(mtoComplain.getInstanceHandle());
    }

    public int addGuestComplain(MTOComplain mtoComplain) {
        // Guest complaints go through the same request as signed-in ones.
        return addGuestComplainHandle(mtoComplain.getInstanceHandle());
    }

    public int localSaveUserStudyLog(MTOStudyLogRecord[] records) {
        // Unwraps each record. The helper merges every one into that day's study log.
        long[] handles = new long[records.length];

        for (int i = 0; i < records.length; i++) {
            handles[i] = records[i].getInstanceHandle();
        }

        return localSaveUserStudyLogHandles(handles);
    }

    public MTOPublicExam[] getDiscoveryHomeHotExams() {
        // Read from the cached "discovery/home" response, so getDiscoveryHome must run first. The
        // same holds for the three lists below.
        long[] handles = getDiscoveryHomeHotExamHandles();
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOPublicExam[] getDiscoveryHomeHotLevelExams() {
        // The "hotLevelExams" array of the cached discovery response.
        long[] handles = getDiscoveryHomeHotLevelExamHandles();
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOBundle[] getDiscoveryHomeHotBundles() {
        // The "hotBundles" array of the cached discovery response.
        long[] handles = getDiscoveryHomeHotBundleHandles();
        MTOBundle[] bundles = new MTOBundle[handles.length];

        for (int i = 0; i < handles.length; i++) {
            bundles[i] = new MTOBundle(handles[i]);
        }

        return bundles;
    }

    public MTOPublicExam[] getDiscoveryHomeTopExams() {
        // The "topExams" array of the cached discovery response.
        long[] handles = getDiscoveryHomeTopExamHandles();
        MTOPublicExam[] exams = new MTOPublicExam[handles.length];

        for (int i = 0; i < handles.length; i++) {
            exams[i] = new MTOPublicExam(handles[i]);
        }

        return exams;
    }

    public MTOUserStudyStatisticsLog[] queryUserStudyStatisticsLogs(int targetUserId, int offset, int count, int day, int order, int direction) {
        // Study statistics summaries. The helper queries the same source as the detail method with
        // the detail flag off.
        long[] handles = queryUserStudyStatisticsLogHandles(targetUserId, offset, count, day, order, direction);
        MTOUserStudyStatisticsLog[] logs = new MTOUserStudyStatisticsLog[handles.length];

        for (int i = 0; i < handles.length; i++) {
            logs[i] = new MTOUserStudyStatisticsLog(handles[i]);
        }

        return logs;
    }

    public MTOUserStudyStatisticsLogDetail[] queryUserStudyStatisticsLogDetails(int targetUserId, int offset, int count, int day, int order, int direction) {
        // Same query with the detail flag on, giving per-record details.
        long[] handles = queryUserStudyStatisticsLogDetailHandles(targetUserId, offset, count, day, order, direction);
        MTOUserStudyStatisticsLogDetail[] logs = new MTOUserStudyStatisticsLogDetail[handles.length];

        for (int i = 0; i < handles.length; i++) {
            logs[i] = new MTOUserStudyStatisticsLogDetail(handles[i]);
        }

        return logs;
    }

    public int localGenCustomTestFromUDB(MTOExamGeneralQuestionContainer container, String title, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examId) {
        // Bank-based custom test: the container's JSON goes to MTOUDBStore.customTest with variant
        // 0.
        return localGenCustomTestFromUDB(container.getInstanceHandle(), title, desc, duration, passScore, random, answerMode, examId);
    }

    public int localGenCustomTestABFromUDB(MTOExamGeneralQuestionContainer container, String titleA, String titleB, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examIdA, MTOString examIdB) {
        // Bank-based A/B tests: A with variant 1 first, then B with variant 2 only if A succeeded.
        return localGenCustomTestABFromUDB(container.getInstanceHandle(), titleA, titleB, desc, duration, passScore, random, answerMode, examIdA, examIdB);
    }

    public MTOEditExamOneSection localGetEditExamOneSection(String userId, int section) {
        MTOLong handle = new MTOLong();

        // Opens one section of an exam for editing. 1 means found.
        if (localGetEditExamOneSectionHandle(userId, section, handle) == 1) {
            return new MTOEditExamOneSection(handle.value);
        } else {
            return null;
        }
    }

    public int updateEditExamOneSection(MTOEditExamOneSection editExamOneSection, MTOInteger chprice) {
        // Saves an edited section through the same saveOnePart call as levels.
        return updateEditExamOneSectionHandle(editExamOneSection.getInstanceHandle(), chprice);
    }

    public int createGuestFeedbackSession(MTOFeedback feedback, MTOFeedbackSession feedbackSession) {
        // The guest form runs the same feedback creation as the signed-in form.
        return createGuestFeedbackSessionHandle(feedback.getInstanceHandle(), feedbackSession.getInstanceHandle());
    }

    public int createFeedbackSession(MTOFeedback feedback, MTOFeedbackSession feedbackSession) {
        // Sends the feedback and its first session, with files inlined. On success the feedback id
        // is written back into the feedback object.
        return createFeedbackSessionHandle(feedback.getInstanceHandle(), feedbackSession.getInstanceHandle());
    }

    public MTOFeedback[] getUserFeedbacks(int offset, int count, int feedbackType, MTOInteger totalPages) {
        // totalPages is set to the number of feedback entries in the response, 0 on failure.
        long[] handles =  getUserFeedbackHandles(offset, count, feedbackType, totalPages);
        MTOFeedback[] feedbacks = new MTOFeedback[handles.length];

        for (int i = 0; i < handles.length; i++) {
            feedbacks[i] = new MTOFeedback(handles[i]);
        }

        return feedbacks;
    }

    public MTOFeedbackSession[] getUserFeedbackSessions(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total) {
        // The helper always sets unread to 0. total receives a registry handle for the response's
        // "feedback" object, or 0 on failure.
        long[] handles =  getUserFeedbackSessionHandles(feedbackId, lastId, offset, count, unread, total);
        MTOFeedbackSession[] sessions = new MTOFeedbackSession[handles.length];

        for (int i = 0; i < handles.length; i++) {
            sessions[i] = new MTOFeedbackSession(handles[i]);
        }

        return sessions;
    }


    public MTOFeedbackSession[] getGuestFeedbackSessions(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total) {
        // The guest form reads the same sessions as the signed-in form.
        long[] handles =  getGuestFeedbackSessionHandles(feedbackId, lastId, offset, count, unread, total);
        MTOFeedbackSession[] sessions = new MTOFeedbackSession[handles.length];

        for (int i = 0; i < handles.length; i++) {
            sessions[i] = new MTOFeedbackSession(handles[i]);
        }

        return sessions;
    }

    public int downloadFeedbackSessionAttachments(String feedbackId, MTOFeedbackSession session) {
        // Native download of every attachment in the session.
        return downloadFeedbackSessionAttachments(feedbackId, session.getInstanceHandle());
    }

    public int downloadGuestFeedbackSessionAttachments(String feedbackId, MTOFeedbackSession session) {
        // Native guest download of every attachment in the session.
        return downloadGuestFeedbackSessionAttachments(feedbackId, session.getInstanceHandle());
    }

    public int downloadFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, MTOFeedbackSessionAttachment attachment) {
        // Unwraps the attachment. On success its record gains "localFilePath".
        return downloadFeedbackSessionAttachment(feedbackId, sessionId, attachmentId, attachment.getInstanceHandle());
    }

    public int downloadGuestFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, MTOFeedbackSessionAttachment attachment) {
        // The guest form downloads through the same helper.
        return downloadGuestFeedbackSessionAttachment(feedbackId, sessionId, attachmentId, attachment.getInstanceHandle());
    }

    public int localBatchUpdateQuestionScore(MTOExamGeneralQuestionContainer container) {
        // Applies the container's scores to its questions in one batch.
        return localBatchUpdateQuestionScore(container.getInstanceHandle());
    }

    public boolean existUncompletedExamDownload(MTOString uncompleted) {
        // A download is considered unfinished while the "uncompletedExamDownload" setting holds a
        // server id.
        String serverId = MTOManagerState.of(nativeHandle).store.getSetting("uncompletedExamDownload");
        uncompleted.value = serverId == null ? "" : serverId;
        // A missing setting gives "", so the result is false and the caller receives an empty
        // string, not null.
        return !uncompleted.value.isEmpty();
    }

    public int refreshUserInfo() {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // On success the account's "user" entry is replaced by the "user" object of the response.
        // On failure it stays unchanged.
        int ret = manager.fetch("account/info", new JSONObject());
        if (ret == 0)
            manager.account.set("user", manager.last("account/info").optJSONObject("user"));
        return ret;
    }

    public int localIsNeedUploadQuestionLogs(boolean forTesting, MTOInteger countOfExam, MTOInteger countOfStudyLog) {
        // The two out values are 0/1 flags, not counts.
        int logs = MTOAnswerRecords.store(nativeHandle).count("questionLog", null);
        // countOfExam is 1 only when forTesting is set and at least one question log waits.
        countOfExam.value = forTesting && logs > 0 ? 1 : 0;
        int studyLogs = 0;
        // Counts the study logs not yet marked "uploaded". Two logs with one uploaded give 1.
        for (JSONObject log : MTOAnswerRecords.store(nativeHandle).records("studyLog", null, Integer.MAX_VALUE))
            studyLogs += log.optBoolean("uploaded") ? 0 : 1;
        // countOfStudyLog is 1 when either kind of log waits. Zero question logs and one
        // unuploaded study log give countOfExam 0 and countOfStudyLog 1.
        countOfStudyLog.value = logs > 0 || studyLogs > 0 ? 1 : 0;
        return 0;
    }

    public native int clearLocalDB();

    public int repairLocalDB() {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // Clearing errors first means getError afterwards only reflects this repair.
        manager.errors.clear();
        // A repair result other than 0 records a generic error through errors.fail and returns
        // what that yields.
        return manager.store.repair() == 0 ? 0 : manager.errors.fail(-1, 0, "");
    }

    /**
     * Uploads the waiting question logs (their wrong flags only when includeWrongLogs), then sets each local
     * exam's wrong / favourite / noted / mastered marks that the server's latest logs changed later than here.
     */
    public int syncWFNMQuestions(boolean includeWrongLogs) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        java.util.List<String> ids = manager.store.ids("questionLog", null, Integer.MAX_VALUE);
        // Logs are sent in the reverse of the store's listing order.
        java.util.Collections.reverse(ids);
        JSONArray logs = new JSONArray();
        for (String id : ids) {
            JSONObject log = manager.store.getRecord("questionLog", id);
            if (!includeWrongLogs)
                log.remove("wronged");
            logs.put(log);
        }
        // With no pending logs the upload is skipped and the sync goes straight to the download.
        int ret = ids.isEmpty() ? 0 : manager.fetch("questionLogs/upload", MTOAccountState.json("logs", logs));
        // An upload failure returns before any log is deleted, so all of them are sent again next
        // time.
        if (ret != 0)
            return ret;
        // Deletes only the ids that were sent. Logs written during the upload stay for the next
        // sync.
        for (String id : ids)
            manager.store.deleteRecord("questionLog", id);
        if ((ret = manager.fetch("questionLogs/download", new JSONObject())) != 0)
            return ret;
        // A response without "logs" leaves this null. The loop condition then runs no iterations.
        JSONArray latest = manager.last("questionLogs/download").optJSONArray("logs");
        for (int i = 0; latest != null && i < latest.length(); i++) {
            JSONObject log = latest.optJSONObject(i);
            String examId = MTOExamLibrary.findLocalId(manager.store, log.optString("serverId"));
            // Skips logs whose server id is empty or matches no local exam.
            if (examId == null || log.optString("serverId").isEmpty())
                continue;
            JSONObject mark = MTOExamStore.mark(manager.store, examId, log.optInt("questionNo"));
            boolean changed = false;
            for (String flag : new String[]{"wronged", "favorited", "noted", "mastered"}) {
                // Each flag has its own "…Modified" time on the mark, with the name given by
                // MTOExamLibrary.logName.
                String modified = MTOExamLibrary.logName(flag) + "Modified";
                // A flag is applied only when the log carries it, "wronged" only when
                // includeWrongLogs is set, and when the local time is absent or older. Local 100
                // and log 120 applies; log 90 is ignored.
                if (log.has(flag) && (includeWrongLogs || !flag.equals("wronged")) && (!mark.has(modified) || log.optLong("time") > mark.optLong(modified))) {
                    MTOExamStore.put(mark, flag, log.optBoolean(flag));
                    MTOExamStore.put(mark, modified, log.optLong("time"));
                    // The note text travels with the noted flag and is copied only when that flag
                    // was applied from this log.
                    if (flag.equals("noted") && log.has("note"))
                        MTOExamStore.put(mark, "note", log.optString("note"));
                    changed = true;
                }
            }
            // The mark is written once per log, and only when at least one flag changed.
            if (changed)
                MTOExamStore.putMark(manager.store, mark, null);
        }
        return 0;
    }

    public int uploadQuestionLogs(MTOInteger indicator, boolean includeWrongLogs, boolean unversal) {
        // indicator is always reset to 0. The last flag is not used. Both uploads run through
        // uploadQuestionLogsV2.
        indicator.value = 0;
        return uploadQuestionLogsV2(includeWrongLogs);
    }

    public int uploadQuestionLogsV2(boolean includeWrongLogs) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // Clears any stop request left from an earlier run, so stopUploadingQL only affects the
        // upload in progress.
        manager.stopUploading = false;
        java.util.List<String> ids = manager.store.ids("questionLog", null, Integer.MAX_VALUE);
        java.util.Collections.reverse(ids);
        // Signed out, nothing is sent and 0 is returned. The logs stay stored.
        if (!manager.account.signedIn())
            return 0;
        // Study logs go first. When question logs exist, the returned status is the question-log
        // result, and a study-log failure is not reported.
        int studyRet = uploadStudyLogs(manager);
        if (ids.isEmpty())
            return studyRet;
        JSONArray logs = new JSONArray();
        for (String id : ids) {
            JSONObject log = manager.store.getRecord("questionLog", id);
            if (!includeWrongLogs)
                log.remove("wronged");
            logs.put(log);
        }
        // Checks the stop flag again after collecting the logs, just before the network request.
        if (manager.stopUploading)
            return 0;
        int ret = manager.fetch("questionLogs/upload", MTOAccountState.json("logs", logs));
        // Logs are deleted only after a successful upload. Logs added meanwhile have other ids and
        // survive.
        if (ret == 0)
            for (String id : ids)
                manager.store.deleteRecord("questionLog", id);
        return ret;
    }

    /** Sends the study logs that changed since their last upload, and marks those that did not change meanwhile. */
    private static int uploadStudyLogs(MTOManagerState manager) {
        java.util.List<String> ids = new ArrayList<>();
        java.util.List<String> sent = new ArrayList<>();
        JSONArray logs = new JSONArray();
        for (String id : manager.store.ids("studyLog", null, Integer.MAX_VALUE)) {
            JSONObject log = manager.store.getRecord("studyLog", id);
            if (!log.optBoolean("uploaded")) {
                ids.add(id);
                // The text is taken before "id" is added to the copy being sent. It matches the
                // stored form and is used after upload to detect changes.
                sent.add(log.toString());
                MTOExamStore.put(log, "id", id);
                logs.put(log);
            }
        }
        // The main thread (the main screen's onDestroy) may not use the network; they go with the next upload.
        if (ids.isEmpty() || manager.stopUploading || android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            return 0;
        int ret = manager.fetch("studyLogs/upload", MTOAccountState.json("logs", logs));
        // Same class lock as the static synchronized saveStudyLog, so no study record is merged
        // between the comparison and the write below.
        synchronized (MTOExamManager.class) {
            for (int i = 0; ret == 0 && i < ids.size(); i++) {
                JSONObject log = manager.store.getRecord("studyLog", ids.get(i));
                // A log whose totals changed during the upload no longer equals its snapshot. It
                // keeps "uploaded" false and goes with the next upload. Logs deleted meanwhile
                // read as null and are skipped.
                if (log != null && log.toString().equals(sent.get(i))) {
                    MTOExamStore.put(log, "uploaded", true);
                    // The first ten characters of the id are its yyyy-MM-dd day, the same group
                    // key saveStudyLog uses.
                    manager.store.putRecord("studyLog", ids.get(i), ids.get(i).substring(0, 10), log);
                }
            }
        }
        return ret;
    }

    public void stopUploadingQL() {
        // Sets the flag that uploadQuestionLogsV2 and uploadStudyLogs check before their network
        // requests. The next V2 run clears it.
        MTOManagerState.of(nativeHandle).stopUploading = true;
    }

    protected int saveExamLevelAnswerHandle(long answerHandle, long levelHandle, long levelAnswerHandle, MTOInteger chprice) {
        // Saves through MTOAnswerRecords.saveLevelAnswer. The chprice holder is not used here.
        return MTOAnswerRecords.saveLevelAnswer(nativeHandle, answerHandle, levelHandle, levelAnswerHandle);
    }

    private native int localGetAnswerPauseDurationItl(String userId, String answerId, MTOInteger duration);
    private native int localStartAnswerPauseItl(String userId, String answerId);
    private native int localEndAnswerPauseItl(String userId, String answerId);
    private native int localDeleteAnswerPauseDurationItl(String userId, String answerId);

    protected int localUpdateExamHandle(long examHandle) {
        // Converts the handle's object to JSON and writes it as the stored exam. Always 0.
        MTOExamStore.saveExam(MTOManagerState.of(nativeHandle).store, MTOExamStore.json(examHandle));
        return 0;
    }

    protected int localAddImportedExamHandle(long examHandle, String importId) {
        // Files the exam JSON as a new import under importId.
        return MTOImportWork.file(MTOManagerState.of(nativeHandle), MTOExamStore.json(examHandle), importId);
    }

    protected int localUpdateWithImportedExamHandle(long examHandle, String examId, String importId) {
        // Overwrites local exam examId with the imported JSON.
        return MTOImportWork.overwrite(MTOManagerState.of(nativeHandle), MTOExamStore.json(examHandle), examId, importId);
    }

    protected long[] localGetItemHandlesInFolder(String parentId, boolean foldersOnly, int orderBy) {
        // Callers pass "folders only" second.
        return MTOExamLibrary.itemsInFolder(MTOManagerState.of(nativeHandle).store, parentId, foldersOnly, orderBy);
    }

    protected long localGetExamHandle(String examId) {
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // Each call registers the exam JSON again and returns a new handle for it. Missing exams
        // give 0.
        return exam == null ? 0 : MTOHandleRegistry.put(exam);
    }

    protected int getExamHandle(String examId, MTOLong outHandle) {
        // Server exam lookup. It reports 1 on success with the handle filled.
        return MTOServerExams.getExam(nativeHandle, examId, outHandle);
    }

    protected int updateExamHandle(long examHandle) {
        JSONObject exam = MTOExamStore.json(examHandle);
        // Exams without a server id are never sent to the server.
        if (!exam.optString("serverId").isEmpty()) {
            // The exam is sent to "exams/update" under the key "exam".
            int ret = MTOServerExams.run(nativeHandle, "exams/update", "exam", exam);
            if (ret != 0)
                return ret;
        }
        return localUpdateExamHandle(examHandle);
    }

    protected long localGetExamAndAccountIdHandle(String examId, MTOString accountId) {
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // "" for a missing exam, otherwise "accountId", falling back to "authorId".
        accountId.value = exam == null ? "" : exam.optString("accountId", exam.optString("authorId"));
        return exam == null ? 0 : MTOHandleRegistry.put(exam);
    }

    protected long localGetExamQuestionHandle(String examId, int questionNo) {
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // No exam and no question both end as 0.
        org.json.JSONObject question = exam == null ? null : MTOExamStore.question(exam, questionNo);
        return question == null ? 0 : MTOHandleRegistry.put(question);
    }

    protected long localGetExamQuestionHandleFromVirtualNo(String examId, int virtualNo) {
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // A missing exam becomes an empty array, so the loop does nothing and 0 is returned.
        org.json.JSONArray questions = exam == null ? new org.json.JSONArray() : MTOExamStore.array(exam, "questions");
        for (int i = 0; i < questions.length(); i++)
            if (questions.optJSONObject(i).optInt("virtualNo", questions.optJSONObject(i).optInt("no")) == virtualNo)
                return MTOHandleRegistry.put(questions.optJSONObject(i));
        return 0;
    }

    protected long localGetExamQuestionSectionHandle(String examId, int sectionNo) {
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // Missing exam or section gives 0.
        org.json.JSONObject section = exam == null ? null : MTOExamStore.section(exam, sectionNo);
        return section == null ? 0 : MTOHandleRegistry.put(section);
    }

    protected long localGetExamAnswerHandle(String examId) {
        // Handle of the stored answer from MTOAnswerRecords.answer, 0 when none.
        return MTOAnswerRecords.answer(nativeHandle, examId);
    }

    protected long[] localGetExamAnswerHandles(String examId) {
        // All stored answers for the id, turned into registered handles.
        return MTOAnswerRecords.handles(MTOAnswerRecords.answers(nativeHandle, examId));
    }

    protected long[] localGetExamAnswerHandlesWithStart(String examId, int startRow, int count) {
        // Paged handles starting at startRow.
        return MTOAnswerRecords.handles(nativeHandle, examId, startRow, count);
    }

    protected long localGetExamQuestionAnswerHandle(String examId, int questionNo) {
        // One question's stored answer, 0 when none.
        return MTOAnswerRecords.questionAnswer(nativeHandle, examId, questionNo);
    }

    protected native long localGetExamQuestionAnswer2Handle(String examId, String attempt, int questionNo);

    protected int localSaveExamAnswerHandle(long answerHandle, int recordOption) {
        // recordOption is not passed on: every save goes through MTOAnswerRecords.save the same
        // way.
        return MTOAnswerRecords.save(nativeHandle, answerHandle);
    }

    public native int localMESaveAnswerInternal(long mtoExamAnswerHandle, int recordOption, String[] examIds, int[] questionNos);

    protected native int localSaveExamAnswer2Handle(long answerHandle, int recordOption, int[] targets);

    protected native int localSaveExamQuestionAnswer(String userId, long questionAnswerHandle, int recordOption);

    protected boolean localExamIsHandedIn(String examId, boolean isTest, MTOLong answerHandle) {
        // The short form checks with view off, part-questions off and batch type 0.
        return MTOAnswerRecords.isHandedIn(nativeHandle, examId, false, isTest, false, 0, answerHandle);
    }

    protected boolean localExamIsHandedInV2(String examId, boolean isView, boolean isTest, boolean isPartQuestions, int batchType, MTOLong answerHandle) {
        // All five settings go to MTOAnswerRecords.isHandedIn, which fills answerHandle.
        return MTOAnswerRecords.isHandedIn(nativeHandle, examId, isView, isTest, isPartQuestions, batchType, answerHandle);
    }

    protected int localGetExamSourceType(long examHandle) {
        // optInt returns 0 when the field is absent.
        return MTOExamStore.json(examHandle).optInt("sourceType");
    }

    public long[] getExamCategoryHandles(String countryCode, int parentId, MTOInteger parentParentId, MTOString parentParentTitle) {
        // Callers pass: country code, parent category id, out parent's parent id, out its title.
        JSONObject answer = MTOServerExams.answer(nativeHandle, "exams/categories", "countryCode", countryCode, "parentId", parentId);
        // When the server gives no answer, the two out values become 0 and "".
        parentParentId.value = answer == null ? 0 : answer.optInt("parentParentId");
        parentParentTitle.value = answer == null ? "" : answer.optString("parentParentTitle");
        return MTOManagerState.handles(answer == null ? null : answer.optJSONArray("categories"));
    }

    public int getExamParentCategory(String countryCode, int categoryId, MTOInteger parentId, MTOString parentTitle) {
        // Callers pass: country code, category id, out parent id, out parent title.
        JSONObject answer = MTOServerExams.answer(nativeHandle, "exams/parentCategory", "countryCode", countryCode, "categoryId", categoryId);
        parentId.value = answer == null ? 0 : answer.optInt("parentId");
        parentTitle.value = answer == null ? "" : answer.optString("parentTitle");
        // On a missing answer, the status comes from MTOServerExams.retCode rather than a fixed
        // code.
        return answer == null ? MTOServerExams.retCode(nativeHandle) : 0;
    }

    protected int getExamStatisticsGuestUserHandle(String examId, MTOLong outHandle) {
        // Guest and login statistics both use this same MTOServerExams.statistics request.
        return MTOServerExams.statistics(nativeHandle, examId, outHandle);
    }

    protected int getExamStatisticsLoginUserHandle(String examId, MTOLong outHandle) {
        return MTOServerExams.statistics(nativeHandle, examId, outHandle);
    }

    protected long[] localQueryAllExams(String keyword) {
        // Keyword search over the local library, returning registered handles.
        return MTOExamLibrary.queryExams(MTOManagerState.of(nativeHandle).store, keyword);
    }

    protected native long[] getExamVersionHandles(String examCategoryId, int offset, int count);

    protected long[] getUserUploadedExamHandles(String userId, boolean inTrash, int orderBy, int offset, int count) {
        // Callers pass: user id, in trash, order, offset, count.
        return MTOServerExams.page(nativeHandle, "exams/uploaded", "exams", offset, count, "userId", userId, "inTrash", inTrash, "orderBy", orderBy);
    }

    protected long[] getUserDownloadedExamHandles(String userId, int orderBy, int offset, int count) {
        // Callers pass: user id, order, offset, count.
        return MTOServerExams.page(nativeHandle, "exams/downloaded", "exams", offset, count, "userId", userId, "orderBy", orderBy);
    }

    protected long[] getSentExamHandles(int offset, int count) {
        // "shares/sent" page. Its entries are under "exams".
        return MTOServerExams.page(nativeHandle, "shares/sent", "exams", offset, count);
    }

    protected long[] getSentExamRecipientHandles(String sentExamId, int offset, int count) {
        return MTOServerExams.page(nativeHandle, "shares/recipients", "users", offset, count, "threadId", sentExamId);
    }

    protected long[] getReceivedExamHandles(String senderId, int offset, int count) {
        // A null sender is sent as "".
        return MTOServerExams.page(nativeHandle, "shares/received", "exams", offset, count, "senderId", senderId == null ? "" : senderId);
    }

    protected native boolean localCanViewExamAnswer(long examHandle);

    protected long[] getFavoritedExamHandles(int offset, int count) {
        // Favorited exams page from "exams/favorites".
        return MTOServerExams.page(nativeHandle, "exams/favorites", "exams", offset, count);
    }

    protected long[] queryPublicExamHandles(String keyword, int offset, int count) {
        // Public exam search page. The keyword is sent as is.
        return MTOServerExams.page(nativeHandle, "exams/search", "exams", offset, count, "keyword", keyword);
    }

    protected native long[] queryPublicQuestionHandles(String keyword, int offset, int count);

    protected long[] queryAllPublicExamHandles(int orderBy, int offset, int count) {
        // Callers pass: mode (0 top, 1 latest), offset, count.
        return MTOServerExams.page(nativeHandle, "exams/all", "exams", offset, count, "orderBy", orderBy);
    }

    protected long[] getExamReviewHandles(String examId, int offset, int count) {
        // The exam id is sent as "serverId" to "reviews/list".
        return MTOServerExams.page(nativeHandle, "reviews/list", "reviews", offset, count, "serverId", examId);
    }

    protected long[] getUserExamReviewHandles(int offset, int count) {
        // The user's own reviews, from "reviews/mine".
        return MTOServerExams.page(nativeHandle, "reviews/mine", "reviews", offset, count);
    }

    protected long[] localGetExamLevelAnswerHandles(String userId) {
        // Reads the level answers stored under this id and registers each one.
        return MTOAnswerRecords.handles(MTOAnswerRecords.levelAnswers(MTOAnswerRecords.store(nativeHandle), userId));
    }

    protected long[] localGetExamLevelBestAnswerHandles(String examId) {
        // Best answer handles per level.
        return MTOAnswerRecords.bestLevelAnswers(MTOAnswerRecords.store(nativeHandle), examId);
    }

    protected long[] localGetExamSectionsHandles(String examId, MTOInteger handledIn) {
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // A missing exam becomes an empty array, so the count is 0 and no handles come back.
        org.json.JSONArray sections = exam == null ? new org.json.JSONArray() : MTOExamStore.array(exam, "sections");
        handledIn.value = sections.length();
        return MTOExamStore.handles(sections);
    }

    protected native long[] localGetExamSectionsWithModeHandles(String examId, int mode, MTOInteger handledIn);

    protected long[] localGetExamSectionsNaturalHandles(String examId, MTOInteger handledIn) {
        // The same listing as localGetExamSectionsHandles: sections in stored order.
        return localGetExamSectionsHandles(examId, handledIn);
    }

    public int localGenExamHtml(String examId, boolean chooseAll, int[] questionNoes, boolean exportSections, boolean random, boolean correctAnswers, boolean notes, String titleAnswer, String titleExplanation, String titleNote, MTOString result) {
        // Callers pass (examId, chooseAll, questionNoes, exportSections, random (already applied to the numbers),
        // correctAnswers, notes, the three titles, out html).
        return MTOExamHtml.examHtml(MTOManagerState.of(nativeHandle), examId, chooseAll, questionNoes,
                exportSections, correctAnswers, notes, titleAnswer, titleExplanation, titleNote, result);
    }

    protected int localGenLevelExamHtml(String examId, long[] levels, boolean omitEmptySections, String tempDir, String mode, String answerUserId, MTOString result) {
        // The wrapper passes (examId, levels, includeCorrectAnswer, the three titles, out html).
        return MTOExamHtml.levelHtml(MTOManagerState.of(nativeHandle), examId, levels, omitEmptySections, tempDir, mode,
                answerUserId, result);
    }

    protected int getCreatedMTGroupHandle(String groupId, MTOLong groupHandle) {
        // Fetches "groups/get" and registers the response's "group" object into groupHandle.
        return MTOGroupCalls.record(nativeHandle, "groups/get", "group", groupHandle, "groupId", groupId);
    }

    protected int getJoinedMTGroupHandle(String groupId, MTOLong groupHandle) {
        return MTOGroupCalls.record(nativeHandle, "groups/get", "group", groupHandle, "groupId", groupId);
    }

    protected int getMTGroupForJoiningHandle(String groupId, MTOLong groupHandle) {
        // Keyed by "publicId" instead of "groupId", so a group can be found before joining.
        return MTOGroupCalls.record(nativeHandle, "groups/forJoining", "group", groupHandle, "publicId", groupId);
    }

    protected long getMTGroupsOrgHandle() {
        // Reads from the last "groups/overview" response. It does not fetch.
        JSONObject org = MTOManagerState.of(nativeHandle).last("groups/overview").optJSONObject("org");
        return org == null ? 0 : MTOHandleRegistry.put(org);
    }

    protected long[] getMTGroupsCreatedHandles() {
        // The "created" list from the cached overview.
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

    protected long[] getMTGroupMembersHandles(String groupId, String keyword, boolean special, int offset, int tmpCount) {
        // The special flag is not sent.
        return MTOGroupCalls.list(nativeHandle, "groups/members", "members", "groupId", groupId, "keyword", keyword, "offset", offset, "count", tmpCount);
    }

    protected long[] getMTGroupHomeworksHandles(String groupId, int offset, int tmpCount) {
        // Same request as the member's own list. Only the "created" flag differs.
        return MTOGroupCalls.list(nativeHandle, "homework/list", "homeworks", "groupId", groupId, "created", true, "offset", offset, "count", tmpCount);
    }

    protected long[] getMyMTGroupHomeworkHandles(String groupId, int offset, int tmpCount) {
        return MTOGroupCalls.list(nativeHandle, "homework/list", "homeworks", "groupId", groupId, "created", false, "offset", offset, "count", tmpCount);
    }

    protected long[] getMyMTGroupHomeworkHandlesByExamId(String examId) {
        // Lists homework by the exam's server id, without paging.
        return MTOGroupCalls.list(nativeHandle, "homework/list", "homeworks", "examServerId", examId);
    }

    protected long getMTGroupMemberHomeworkHandle(String homeworkId, String groupId, String memberId) {
        MTOLong handle = new MTOLong();
        // The out handle is returned only when the record call reports 0, otherwise 0.
        return MTOGroupCalls.record(nativeHandle, "homework/get", "homework", handle, "homeworkId", groupId, "memberId", memberId) == 0 ? handle.value : 0;
    }

    protected long[] getMTGroupMemberHomeworksHandles(String groupId, String memberId, int offset, int tmpCount) {
        // One member's homework, paged.
        return MTOGroupCalls.list(nativeHandle, "homework/list", "homeworks", "groupId", groupId, "memberId", memberId, "offset", offset, "count", tmpCount);
    }

    protected long[] getMTGroupSharesHandles(String groupId, int offset, int tmpCount) {
        // Group shares, paged.
        return MTOGroupCalls.list(nativeHandle, "groups/shares", "shares", "groupId", groupId, "offset", offset, "count", tmpCount);
    }

    protected int localGetMTGroupMemberAnswerHandle(String groupId, String userId, MTOLong answerHandle) {
        // Member answer lookup delegated to MTOGroupCalls.
        return MTOGroupCalls.memberAnswer(nativeHandle, groupId, userId, answerHandle);
    }

    public int isMTGroupMemberAnswerDownloaded(String groupId, String userId, long updatedAt, MTOInteger updatedAtOut) {
        // Compares the given Unix-second time with what is stored. updatedAtOut receives the
        // stored value.
        return MTOGroupCalls.memberAnswerDownloaded(nativeHandle, groupId, userId, updatedAt, updatedAtOut);
    }

    protected int localGetMTGroupMemberQuestionAnswerHandle(String groupId, String userId, int questionNo, MTOLong answerHandle) {
        // One question of a member's answer.
        return MTOGroupCalls.memberQuestionAnswer(nativeHandle, groupId, userId, questionNo, answerHandle);
    }

    protected long[] getMTGroupMemberScoresHandles(String groupId, String keyword, int order, int offset, int count) {
        // Group member scores with keyword, order and paging.
        return MTOGroupCalls.list(nativeHandle, "groups/memberScores", "members", "groupId", groupId, "keyword", keyword, "order", order, "offset", offset, "count", count);
    }

    protected int getMTGroupHomeworkStatisticsHandle(String homeworkId, MTOLong homeworkHandle) {
        // Homework statistics record. The correct rates of the same response are read by
        // getMTGroupHomeworkStatisticsCorrectRates.
        return MTOGroupCalls.record(nativeHandle, "homework/statistics", "homework", homeworkHandle, "homeworkId", homeworkId);
    }

    protected long[] getMTGroupHomeworkQuestionStatisticsHandles(String homeworkId, int offset) {
        return MTOGroupCalls.list(nativeHandle, "homework/questionStatistics", "statistics", "homeworkId", homeworkId, "questionNo", offset);
    }

    protected long[] getMTGroupHomeworkMemberScoresHandles(String homeworkId, String keyword, int sortType, int offset, int tmpCount) {
        // sortType is not sent.
        return MTOGroupCalls.list(nativeHandle, "homework/memberScores", "members", "homeworkId", homeworkId, "keyword", keyword, "offset", offset, "count", tmpCount);
    }

    protected long[] getMTGroupHomeworkQuestionMemberScoresHandles(String homeworkId, int questionNo, String keyword, int offset, int tcount, int sortType, int sortDir) {
        return MTOGroupCalls.list(nativeHandle, "homework/memberScores", "members", "homeworkId", homeworkId, "questionNo", questionNo, "keyword", keyword, "offset", sortType, "count", sortDir);
    }

    protected int localUpdateQuestionScoreHandle(String examId, long questionScoreHandle) {
        // Updates one question score of the exam from the score object's JSON.
        return MTOExamDerived.updateScore(MTOManagerState.of(nativeHandle).store, examId, MTOExamStore.json(questionScoreHandle));
    }

    protected int localGetQuestionScoreHandle(String examId, int questionNo, MTOLong questionScoreHandle) {
        org.json.JSONObject score = MTOExamDerived.score(MTOManagerState.of(nativeHandle).store, examId, questionNo);
        questionScoreHandle.value = score == null ? 0 : MTOHandleRegistry.put(score);
        // 0 when a score was found, -1 when not.
        return score == null ? -1 : 0;
    }

    protected long[] localGetQuestionSocreHandles() {
        // Handles of the score list kept by MTOExamDerived. No store lookup here.
        return MTOExamDerived.scoreHandles();
    }

    protected int localGenExamByScores(String copyExamId, long[] questionScoreHandles, MTOString examId) {
        // New exam copied from copyExamId with the given scores. Its id goes to examId.
        return MTOExamDerived.examByScores(MTOManagerState.of(nativeHandle).store, copyExamId, questionScoreHandles, examId);
    }

    protected native int getTeacherOrgHandle(MTOLong handle);

    protected long[] getUserWrongExamHandles(int offset, int tmpCount) {
        // Marked exams with flag "wronged", paged.
        return MTOServerExams.page(nativeHandle, "exams/marked", "exams", offset, tmpCount, "flag", "wronged");
    }

    protected long[] getUserFavoriteExamHandles(int offset, int tmpCount) {
        return MTOServerExams.page(nativeHandle, "exams/marked", "exams", offset, tmpCount, "flag", "favorited");
    }

    protected long[] getUserNoteExamHandles(int offset, int tmpCount) {
        return MTOServerExams.page(nativeHandle, "exams/marked", "exams", offset, tmpCount, "flag", "noted");
    }

    protected long getErrorHandle() {
        // Handle of the current error, 0 when none.
        return MTOManagerState.of(nativeHandle).errors.handle();
    }

    protected long localEditNewExamHandle() {
        // An empty id opens a blank exam.
        return MTOExamEditing.open(MTOManagerState.of(nativeHandle), "");
    }

    protected long localEditExistExamHandle(String examId) {
        return MTOExamEditing.open(MTOManagerState.of(nativeHandle), examId);
    }

    protected int localSaveEditExamDraft(long examHandle) {
        // The draft save has no failure path here: 0 is always returned.
        MTOExamEditing.saveDraft(MTOManagerState.of(nativeHandle).store, MTOExamStore.json(examHandle));
        return 0;
    }

    protected int localSaveEditExam(long examHandle) {
        // Final save status from MTOExamEditing.save.
        return MTOExamEditing.save(MTOManagerState.of(nativeHandle).store, MTOExamStore.json(examHandle));
    }

    protected int localUnsaveEditExam(long examHandle) {
        // Status from MTOExamEditing.unsave.
        return MTOExamEditing.unsave(MTOManagerState.of(nativeHandle).store, MTOExamStore.json(examHandle));
    }

    protected long[] getMTGroupNoticeHandles(String groupId, int offset, int tmpCount) {
        // Group notices, paged.
        return MTOGroupCalls.list(nativeHandle, "groups/notices", "notices", "groupId", groupId, "offset", offset, "count", tmpCount);
    }

    protected long[] getMTUnreadGroupNoticeHandles(int offset, int tmpCount) {
        // Unread notices across groups, paged.
        return MTOGroupCalls.list(nativeHandle, "groups/unreadNotices", "notices", "offset", offset, "count", tmpCount);
    }

    protected long localGetQuestionNoHandle(String examId, int questionNo) {
        // Registers a fresh question-number object for the pair on every call.
        return MTOHandleRegistry.put(MTOExamLibrary.questionNo(examId, questionNo));
    }

    protected long[] localSearchExamQuestionNoHandles(String keyword) {
        // Local keyword search returning question-number handles.
        return MTOExamLibrary.searchQuestions(MTOManagerState.of(nativeHandle).store, keyword);
    }

    protected long localGetQuestionSummaryHandle(String examId, int questionNo) {
        // Summary handle from MTOExamLibrary.summary.
        return MTOExamLibrary.summary(MTOManagerState.of(nativeHandle).store, examId, questionNo);
    }

    protected long[] localGetExamQuestionNoWrongHandles() {
        // Question numbers flagged "wronged" in the local store.
        return MTOExamLibrary.flaggedNoes(MTOManagerState.of(nativeHandle).store, "wronged");
    }

    protected long[] localGetExamQuestionNoFavoriteHandles() {
        return MTOExamLibrary.flaggedNoes(MTOManagerState.of(nativeHandle).store, "favorited");
    }

    public int localGenMERandomExamInternal(String[] examIds, int[] questionNos, MTOString examIdOut) {
        // Builds the exam from the pairs in the generated folder, saves it, and writes its id into
        // examIdOut.
        return MTOExamDerived.save(MTOManagerState.of(nativeHandle).store, MTOExamDerived.examOf(MTOManagerState.of(nativeHandle).store, examIds, questionNos, MTOExamLibrary.GENERATED_FOLDER), examIdOut);
    }

    protected long[] getExamRankHandles(String examId, int offset, int tmpCount, int rankType, MTOLong myRank) {
        // Ranking page. myRank is filled with the caller's own entry.
        return MTOAnswerRecords.rank(nativeHandle, examId, offset, tmpCount, rankType, myRank);
    }

    protected long[] getVIPUserPageDataHandles(String currency, MTOString source) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("vip/pageData", MTOAccountState.json("theme", currency));
        source.value = manager.last("vip/pageData").optString("html");
        // source was already filled above from the cached response. Packages are returned only
        // when ret is 0.
        return ret == 0 ? MTOManagerState.handles(manager.last("vip/pageData").optJSONArray("packages")) : new long[0];
    }

    protected long[] queryPayDetailHandles(int offset, int tmpCount) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("pay/details", MTOAccountState.json("offset", offset, "count", tmpCount));
        // "payDetails" of the response, or an empty array on failure.
        return ret == 0 ? MTOManagerState.handles(manager.last("pay/details").optJSONArray("payDetails")) : new long[0];
    }

    protected long[] getUserGuessYouLikeExamHandles(int offset, int tmpCount) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        if (manager.fetch("exams/guessYouLike", MTOAccountState.json("offset", offset, "count", tmpCount)) != 0)
            return new long[0];
        return MTOManagerState.handles(manager.last("exams/guessYouLike").optJSONArray("exams"));
    }

    protected long[] getExamsPromotionHandle(String promotionId, MTOLong promotionHandle) {
        // Callers pass: promotion id, out promotion handle.
        JSONObject answer = MTOServerExams.answer(nativeHandle, "exams/promotion", "promotionId", promotionId);
        // A handle for the response's "promotion" object, or 0 without an answer.
        promotionHandle.value = answer == null ? 0 : MTOHandleRegistry.put(answer.optJSONObject("promotion"));
        return MTOManagerState.handles(answer == null ? null : answer.optJSONArray("exams"));
    }

    public long localGetQuestionManualMarkingHandle(String userId, int questionNo) {
        // The key joins the id and the question number with "#", for example "u1#5".
        org.json.JSONObject option = MTOAnswerRecords.store(nativeHandle).getRecord("markingOption", userId + "#" + questionNo);
        return MTOHandleRegistry.put(option != null ? option : new org.json.JSONObject());
    }
    protected int localCreateQuestionManualMarkingHandle(String userId, int questionNo, long optionHandle) {
        // Stored with userId as the group key of the record.
        MTOAnswerRecords.store(nativeHandle).putRecord("markingOption", userId + "#" + questionNo, userId, MTOHandleRegistry.<org.json.JSONObject>get(optionHandle));
        return 0;
    }
    public int localDeleteQuestionManualMarking(String userId, int questionNo) {
        // Removes the option with the same key. Always 0.
        MTOAnswerRecords.store(nativeHandle).deleteRecord("markingOption", userId + "#" + questionNo);
        return 0;
    }

    protected native int localGetExamQuestionAnswerMMHandle(String userId, int questionNo, MTOLong answerHandle);
    protected native int localGetMTGroupMemberQuestionAnswerMMHandle(String groupId, String groupMemberId, int questionNo, MTOLong answerHandle);

    protected long[] localGetHomeworkMemberAnswerMarkHandles(String homeworkId, String memberId) {
        // Mark handles for one member's homework answer.
        return MTOGroupCalls.memberMarks(nativeHandle, homeworkId, memberId);
    }
    protected int localGetHomeworkAnswerMarkHandle(String userId, String answerId, int questionNo, MTOLong handle) {
        // The helper has no failure code. The handle is whatever MTOGroupCalls.mark returns.
        handle.value = MTOGroupCalls.mark(nativeHandle, userId, answerId, questionNo);
        return 0;
    }
    protected int localSaveHomeworkAnswerMarkHandle(String userId, String answerId, int questionNo, long handle) {
        // Saves the mark object behind the handle.
        return MTOGroupCalls.saveMark(nativeHandle, userId, answerId, questionNo, handle);
    }
    protected long[] getMTGroupHomeworkMemberMarkHandles(String homeworkId, String keyword, int sortOption, int offset, int count) {
        // The sort option is not sent.
        return MTOGroupCalls.list(nativeHandle, "homework/memberScores", "members", "homeworkId", homeworkId, "keyword", keyword, "offset", offset, "count", count);
    }

    public native int refreshMyMTGroupHomeworkHandle(long homeworkHandle);

    protected long[] getAvailableExamHandlesForBundle(String bundleId, int orderBy, int offset, int count) {
        // Callers pass: bundle id, order, offset, count.
        return MTOServerExams.page(nativeHandle, "bundles/availableExams", "exams", offset, count, "bundleId", bundleId, "orderBy", orderBy);
    }

    protected long[] getPriceTierHandles(String currency) {
        // The currency string is sent as "countryCode".
        return MTOServerExams.list(nativeHandle, "bundles/priceTiers", "tiers", "countryCode", currency);
    }

    protected long[] getUserUploadedBundleHandles(String userId, int orderBy, int offset, int count) {
        // Callers pass: user id, order, offset, count.
        return MTOServerExams.page(nativeHandle, "bundles/uploaded", "bundles", offset, count, "userId", userId, "orderBy", orderBy);
    }

    protected int createBundleHandle(long bundleHandle, String logoFilePath) {
        // Callers pass: the bundle, the logo file path ("" keeps the logo).
        return MTOServerExams.saveBundle(nativeHandle, bundleHandle, logoFilePath);
    }

    protected int getBundleHandle(String bundleId, boolean isGetBundleQuestions, MTOLong bundleHandle) {
        // The flag is sent as "isEditing".
        JSONObject answer = MTOServerExams.answer(nativeHandle, "bundles/get", "bundleId", bundleId, "isEditing", isGetBundleQuestions);
        bundleHandle.value = answer == null ? 0 : MTOHandleRegistry.put(answer.optJSONObject("bundle"));
        // 1 means the server answered, 0 means it did not.
        return answer == null ? 0 : 1;
    }

    protected long[] getFavoritedBundleHandles(int orderBy, int offset, int count) {
        // Callers pass: order, offset, count.
        return MTOServerExams.page(nativeHandle, "bundles/favorites", "bundles", offset, count, "orderBy", orderBy);
    }

    protected long[] getUserDownloadedBundleHandles(String userId, int orderBy, int offset, int count) {
        // Callers pass: user id, order, offset, count.
        return MTOServerExams.page(nativeHandle, "bundles/downloaded", "bundles", offset, count, "userId", userId, "orderBy", orderBy);
    }

    protected native long[] getUserProceedHandles(int offset, int count, MTOLong total);

    protected int getUserHomeHandle(String userId, MTOLong handle) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("users/home", MTOAccountState.json("userId", userId));
        // On failure the handle is 0, so no stale object is wrapped.
        handle.value = ret == 0 ? MTOHandleRegistry.put(manager.last("users/home").optJSONObject("user")) : 0;
        // Success is turned into 1. Failures keep their own code.
        return ret == 0 ? 1 : ret;
    }

    protected int getUserBasicInfoHandle(String userId, MTOLong handle) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("users/basicInfo", MTOAccountState.json("userId", userId));
        // Same mapping as getUserHomeHandle.
        handle.value = ret == 0 ? MTOHandleRegistry.put(manager.last("users/basicInfo").optJSONObject("user")) : 0;
        return ret == 0 ? 1 : ret;
    }

    protected long[] getUserFollowHandles(String userId, String keyword, int offset, int count) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("users/follows", MTOAccountState.json("userId", userId, "keyword", keyword, "offset", offset, "count", count));
        return ret == 0 ? MTOManagerState.handles(manager.last("users/follows").optJSONArray("users")) : new long[0];
    }

    protected long[] getUserFollowerHandles(String userId, String keyword, int offset, int count) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("users/followers", MTOAccountState.json("userId", userId, "keyword", keyword, "offset", offset, "count", count));
        return ret == 0 ? MTOManagerState.handles(manager.last("users/followers").optJSONArray("users")) : new long[0];
    }

    protected long[] localGetDraftEditExamHandles() {
        // All "draft" records with no limit, registered as handles.
        return MTOExamStore.handles(new org.json.JSONArray(MTOManagerState.of(nativeHandle).store.records("draft", null, Integer.MAX_VALUE)));
    }

    public int udbAddCategory(int parentId, String fullName) {
        // Adds a bank category under parentId with its full name.
        return MTOUDBStore.addCategory(MTOManagerState.of(nativeHandle), parentId, fullName);
    }

    protected long[] udbLocalGetSubCategoryHandles(int parentId) {
        // Handles of the bank's sub-categories.
        return MTOUDBStore.subCategories(MTOManagerState.of(nativeHandle).store, parentId);
    }

    public int udbLocalGetCategory(int id, MTOLong handle) {
        // Fills handle and returns the store's status (1 = found).
        return MTOUDBStore.category(MTOManagerState.of(nativeHandle).store, id, handle);
    }

    public int udbLocalGetFullCategory(MTOLong handle) {
        // The tree is built from the whole store each time and registered under a new handle.
        handle.value = MTOHandleRegistry.put(new MTOUDBStore.Tree(MTOManagerState.of(nativeHandle).store));
        return 0;
    }

    protected int udbLocalGetQuestion(int questionId, int questionNo, int index, MTOLong handle) {
        // Callers pass (questionId, questionNo, index).
        return MTOUDBStore.subQuestion(MTOManagerState.of(nativeHandle).store, questionId, questionNo, handle);
    }

    protected native int udbLocalGetQuestionWrongInfo(int categoryId, int questionId, MTOLong handle);

    protected int udbLocalGetSettings(MTOLong handle) {
        // The settings object is registered on every call. Always 0.
        handle.value = MTOHandleRegistry.put(MTOUDBStore.param(MTOManagerState.of(nativeHandle).store));
        return 0;
    }

    protected int udbSetSettingsHandle(long paramHandle) {
        // The registry object behind the handle is stored as the new settings.
        return MTOUDBStore.setSettings(MTOManagerState.of(nativeHandle), MTOHandleRegistry.get(paramHandle));
    }

    protected native int udbLocalSaveQuestionAnswerHandle(int categoryId, int questionId, long questionAnswerHandle);

    protected native int udbLocalSaveAnswerHandle(long answerHandle, long[] questionNoHandles);

    protected int udbLocalGetOriginExam(String synExamId, MTOLong handle, MTOInteger errCode) {
        // Local origin lookup. errCode receives any error detail.
        return MTOUDBStore.originExam(MTOManagerState.of(nativeHandle).store, synExamId, handle, errCode);
    }

    protected int udbGetOriginExam(String synExamId, MTOLong outHandle, MTOInteger outErrCode) {
        // Server origin lookup with the same out holders.
        return MTOUDBStore.serverOriginExam(MTOManagerState.of(nativeHandle), synExamId, outHandle, outErrCode);
    }

    protected int udbLocalGetEditQuestion(int id, MTOLong handle) {
        // Editable bank question by id.
        return MTOUDBStore.getEdit(MTOManagerState.of(nativeHandle).store, id, handle);
    }

    protected native int udbUpdateEditQuestion(long questionHandle);

    protected int udbLocalNewEditQuestion(int categoryId, int difficultyLevel, boolean hasMaterial, MTOLong handle) {
        // Callers pass (categoryId, difficultyLevel, hasMaterial).
        return MTOUDBStore.newEdit(MTOManagerState.of(nativeHandle).store, categoryId, difficultyLevel, hasMaterial, handle);
    }

    protected int udbLocalGenHtml(long[] questionNoList, boolean withAnswers, String titleCorrectAnswer, String titleExplanation, String titleNote, String titleMastered, MTOString html) {
        // Callers pass (question numbers, with answers, then the labels of correct answer, explanation, note and mastered, out html).
        return MTOUDBStore.html(MTOManagerState.of(nativeHandle).store, questionNoList, withAnswers, titleCorrectAnswer, titleExplanation, titleNote, titleMastered, html);
    }

    protected int udbSaveEditQuestion(long questionHandle) {
        // Saves the edited question object taken from the registry.
        return MTOUDBStore.saveEdit(MTOManagerState.of(nativeHandle), MTOHandleRegistry.get(questionHandle));
    }

    protected long[] udbLocalSearchQuestionNoHandles(String keyword) {
        // Bank keyword search.
        return MTOUDBStore.search(MTOManagerState.of(nativeHandle).store, keyword);
    }

    protected long udbLocalGetQuestionSummaryHandle(int questionId, int questionNo) {
        // Callers pass (questionId, questionNo).
        return MTOUDBStore.summary(MTOManagerState.of(nativeHandle).store, questionId, questionNo);
    }

    protected int udbUpdateCategories(long[] categoryHandles) {
        // Replaces categories from the given handles.
        return MTOUDBStore.updateCategories(MTOManagerState.of(nativeHandle), categoryHandles);
    }

    protected long pqManagerGetQuestionHandle(int index) {
        // Callers pass the index in the list of the last search or preview.
        JSONObject question = MTOServerExams.publicQuestions(MTOManagerState.of(nativeHandle)).optJSONObject(index);
        // A missing index gives null from optJSONObject, so 0.
        return question == null ? 0 : MTOHandleRegistry.put(question);
    }

    protected int localGetEditExamOneQuestion(String examId, int questionNo, MTOLong handle) {
        // Callers pass (examId, questionNo); 1 = found.
        return (int) MTOExamEditing.openOneQuestion(MTOManagerState.of(nativeHandle).store, examId, questionNo, handle);
    }

    protected int updateEditExamOneQuestion(long questionHandle, MTOInteger chprice) {
        // The status holder reads the server's status of a published exam (0: nothing waits for review).
        return MTOExamEditing.saveOneQuestion(MTOManagerState.of(nativeHandle), MTOExamStore.json(questionHandle), chprice);
    }

    protected native int userIdVerifyRequest(
            String accessToken, String firstName, String lastName, String birthdate, MTOLong handle);

    protected int updateExamOneLevelHandle(long levelHandle, MTOInteger chprice) {
        // Level update, with chprice as an out holder.
        return MTOAnswerRecords.updateLevel(nativeHandle, levelHandle, chprice);
    }

    protected int localGetExamLevelHandle(String examId, int level, MTOLong handle) {
        // Callers pass (examId, level no); 1 = found.
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // Finds the level by number in the "levels" array.
        org.json.JSONObject found = exam == null ? null : MTOExamStore.item(exam, "levels", level);
        handle.value = found == null ? 0 : MTOHandleRegistry.put(found);
        // 1 when found, 0 otherwise.
        return found == null ? 0 : 1;
    }

    protected int localGetExamFullLevelHandle(String examId, MTOLong handle) {
        // Callers pass an exam id; 0 = found.
        org.json.JSONObject exam = MTOExamStore.exam(MTOManagerState.of(nativeHandle).store, examId);
        // The full-level handle is built by MTOExamDerived.fullLevel. 0 for a missing exam.
        handle.value = exam == null ? 0 : MTOExamDerived.fullLevel(exam);
        // 0 found, -1 missing.
        return exam == null ? -1 : 0;
    }

    protected native int localCreateExamLevelAnswerHandle(long answerHandle, int guessLevel, int[] levelPassed);

    protected native int localSaveExamBatchAnswerHandle(long answerHandle, int[] questions, int levelPassed);

    protected int localGetExamLevelAnswerHandle(String userId, MTOLong handle) {
        org.json.JSONObject answer = MTOAnswerRecords.store(nativeHandle).getRecord("levelAnswer", userId);
        // Registers the stored level answer, or 0.
        handle.value = answer == null ? 0 : MTOHandleRegistry.put(answer);
        return answer == null ? 0 : 1;
    }

    protected int localGetEditExamOneLevelHandle(String examId, int level, MTOLong handle) {
        // Callers pass (examId, level no); 1 = found.
        return (int) MTOExamEditing.openOnePart(MTOManagerState.of(nativeHandle).store, examId, "levels", level, handle);
    }

    protected int updateEditExamOneLevelHandle(long levelHandle, MTOInteger chprice) {
        // Same saveOnePart helper as sections.
        return MTOExamEditing.saveOnePart(MTOManagerState.of(nativeHandle), MTOExamStore.json(levelHandle), chprice);
    }

    protected long localGetExamGeneralQuestionContainerHandle(String examId, int type) {
        // Callers pass (examId, 0).
        return MTOExamDerived.container(MTOManagerState.of(nativeHandle).store, examId);
    }

    protected long localGetUDBGeneralQuestionContainerHandle(long filterHandle) {
        // The registry holds a Filter object for this handle. The container is built from it.
        return MTOUDBStore.container(MTOHandleRegistry.<MTOUDBStore.Filter>get(filterHandle));
    }

    protected int localGenCustomTest(long[] mtoExamGeneralQuestionContainers, String title, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examId) {
        // Callers pass (containers, title, desc, duration, pass score, random order, answer mode, out id).
        return MTOExamDerived.customTest(MTOManagerState.of(nativeHandle).store, mtoExamGeneralQuestionContainers, title, desc, duration, passScore,
                random, answerMode, 0, examId);
    }

    protected int localGenCustomTestFromUDB(long container, String title, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examId) {
        // Callers pass (container, title, desc, duration, pass score, random order, answer mode, out id).
        return MTOUDBStore.customTest(MTOManagerState.of(nativeHandle), MTOExamStore.json(container), title, desc, duration,
                passScore, random, answerMode, 0, examId);
    }

    protected int localGenCustomTestAB(long[] mtoExamGeneralQuestionContainers, String titleA, String titleB, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examIdA, MTOString examIdB) {
        // Callers pass (containers, title A, title B, desc, duration, pass score, random order, answer mode, out A, out B).
        int ret = MTOExamDerived.customTest(MTOManagerState.of(nativeHandle).store, mtoExamGeneralQuestionContainers, titleA, desc, duration, passScore,
                random, answerMode, 1, examIdA);
        // B is generated only when A returned 0. Otherwise A's error is returned.
        return ret != 0 ? ret : MTOExamDerived.customTest(MTOManagerState.of(nativeHandle).store, mtoExamGeneralQuestionContainers, titleB, desc, duration, passScore,
                random, answerMode, 2, examIdB);
    }

    protected int localGenCustomTestABFromUDB(long container, String titleA, String titleB, String desc, int duration, float passScore, boolean random, int answerMode, MTOString examIdA, MTOString examIdB) {
        // Callers pass (container, title A, title B, desc, duration, pass score, random order, answer mode, out A, out B).
        int ret = MTOUDBStore.customTest(MTOManagerState.of(nativeHandle), MTOExamStore.json(container), titleA, desc, duration,
                passScore, random, answerMode, 1, examIdA);
        // Same A-then-B order for bank containers.
        return ret != 0 ? ret : MTOUDBStore.customTest(MTOManagerState.of(nativeHandle), MTOExamStore.json(container), titleB, desc,
                duration, passScore, random, answerMode, 2, examIdB);
    }

    protected native int localUpdateCustomTestOriginWrongsHandle(long answerHandle, int mode);

    protected native int localUpdateCustomTestOriginWrongs2Handle(long answerHandle, int mode, int[] validSectionNoes);

    protected long[] localGetCustomTestHandles(int orderBy, int offset, int count) {
        // Callers pass (orderBy, offset, count).
        return MTOExamDerived.customTests(MTOManagerState.of(nativeHandle).store, orderBy, offset, count);
    }

    protected long localGetCustomTestHandle(String examId) {
        org.json.JSONObject test = MTOManagerState.of(nativeHandle).store.getRecord("customTest", examId);
        // Missing record gives 0.
        return test == null ? 0 : MTOHandleRegistry.put(test);
    }

    protected int addUserComplainHandle(long complainHandle) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // The complaint record is sent under "complain".
        return manager.fetch("complain/add", MTOAccountState.json("complain", MTOAccountState.record(complainHandle)));
    }

    protected int addGuestComplainHandle(long complainHandle) {
        // The same request as signed-in complaints.
        return addUserComplainHandle(complainHandle);
    }

    protected int localSaveUserStudyLogHandles(long[] records) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // Each record is merged into its day's study log, in array order.
        for (long handle : records)
            saveStudyLog(manager.store, MTOAccountState.record(handle));
        // The merge has no failure status here.
        return 0;
    }

    /**
     * Adds a study record {studyContentType, examId, serverId, examTitle, examVersion, questions, corrects,
     * duration (seconds), time} to the "studyLog" record of its day and content (its duration in minutes, as
     * the statistics screens read it), which then waits for upload.
     */
    static synchronized void saveStudyLog(MTOLocalStore store, JSONObject record) {
        // Without "time" the record counts for the current day. "time" is in Unix seconds, hence
        // the multiplication by 1000 for milliseconds.
        java.util.Calendar day = java.util.Calendar.getInstance();
        if (record.has("time"))
            day.setTimeInMillis(record.optLong("time") * 1000);
        // Locale.US keeps the digits ASCII. Calendar months start at 0, hence the +1.
        String date = String.format(java.util.Locale.US, "%04d-%02d-%02d", day.get(java.util.Calendar.YEAR),
                day.get(java.util.Calendar.MONTH) + 1, day.get(java.util.Calendar.DAY_OF_MONTH));
        // Logs are grouped by server id when there is one, otherwise by the local exam id.
        String content = record.optString("serverId", "").isEmpty() ? record.optString("examId") : record.optString("serverId");
        // One log per day, content type and exam: the id has the shape "yyyy-MM-dd/type/exam".
        String id = date + "/" + record.optInt("studyContentType") + "/" + content;
        JSONObject log = store.getRecord("studyLog", id);
        try {
            // A new log takes the title and version of its first record. Later records for the
            // same id add only to the counts.
            if (log == null)
                log = MTOAccountState.json("year", day.get(java.util.Calendar.YEAR), "month", day.get(java.util.Calendar.MONTH) + 1,
                        "day", day.get(java.util.Calendar.DAY_OF_MONTH), "studyContentType", record.optInt("studyContentType"),
                        "serverId", record.optString("serverId"), "examTitle", record.optString("examTitle"),
                        "examVersion", record.optString("examVersion"));
            // Adds this record's questions, corrects and duration seconds to the running totals.
            log.put("questions", log.optInt("questions") + record.optInt("questions"))
                    .put("corrects", log.optInt("corrects") + record.optInt("corrects"))
                    .put("seconds", log.optLong("seconds") + record.optLong("duration"));
            // Whole minutes, rounded half up: 89 s gives 1 and 90 s gives 2.
            log.put("duration", (log.optLong("seconds") + 30) / 60);
            // Percentage as a double. For example 7 correct of 8 gives 87.5. No questions gives 0,
            // avoiding a division by zero.
            log.put("correctRate", log.optInt("questions") == 0 ? 0 : log.optInt("corrects") * 100.0 / log.optInt("questions"));
            // Resetting the flag puts the log back into the upload queue with its new totals.
            log.put("uploaded", false);
        } catch (org.json.JSONException e) {
            // JSONException is checked. It is rethrown unchecked so callers need no handler.
            throw new IllegalStateException(e);
        }
        // Stored under the day as group key, which uploadStudyLogs reuses from the id.
        store.putRecord("studyLog", id, date, log);
    }

    protected long[] getDiscoveryHomeHotExamHandles() {
        // The "hotExams" array of the last discovery response.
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

    protected long[] queryUserStudyStatisticsLogHandles(int targetUserId, int offset, int count, int day, int order, int direction) {
        // Study statistics summaries (detail off).
        return MTOUserStudyStatisticsManager.query(MTOManagerState.of(nativeHandle).store, targetUserId, offset, count, day, order, direction, false);
    }

    protected long[] queryUserStudyStatisticsLogDetailHandles(int targetUserId, int offset, int count, int day, int order, int direction) {
        // The same query with detail on.
        return MTOUserStudyStatisticsManager.query(MTOManagerState.of(nativeHandle).store, targetUserId, offset, count, day, order, direction, true);
    }

    public int localDeleteExamAnswers(String examId) {
        // Deletes every stored answer for the exam.
        return MTOAnswerRecords.deleteAll(nativeHandle, examId);
    }

    public int localDeleteExamAnswer(String userId) {
        // Deletes one stored answer.
        return MTOAnswerRecords.delete(nativeHandle, userId);
    }

    public native int localSaveExamAnswerSwitchAppTimes(String userId, int times);

    public native int localStartExamAnswerSwitchApp(String userId, String answerId);

    public native int localEndExamAnswerSwitchApp(String userId, int recordOption);

    public native int localGetExamAnswerSwitchAppTimes(String userId, MTOInteger times);

    public native int localFindImportedServerId(String fileNo, MTOString outServerId);

    public int localFindServerId(String serverId, MTOString outLocalId) {
        // Callers pass a server id and read the local exam id (1 = found).
        String localId = MTOExamLibrary.findLocalId(MTOManagerState.of(nativeHandle).store, serverId);
        // A miss gives "" rather than null.
        outLocalId.value = localId == null ? "" : localId;
        // 1 found, 0 not found.
        return localId == null ? 0 : 1;
    }

    public native int localGetExamAnswerLastQuestionNo(String userId, String answerId, MTOInteger questionNo);

    public native int localSaveExamAnswerLastQuestionNo(String userId, String answerId, int questionNo);

    public native int localRandomExamQuestionNoes(String userId);

    public native int localUnRandomExamQuestionNoes(String userId);

    public int[] localGetRandomQuestionNoes(String userId, int count) {
        // Random question numbers from MTOAnswerRecords.
        return MTOAnswerRecords.randomQuestionNoes(nativeHandle, userId, count);
    }

    public int localGetExamAnswerTotal(String userId, MTOInteger rightCount, MTOInteger wrongCount, MTOInteger droppedCount, MTOFloat achievement) {
        // All four values come from the "examAnswer" record with this key.
        org.json.JSONObject answer = MTOAnswerRecords.store(nativeHandle).getRecord("examAnswer", userId);
        rightCount.value = answer == null ? 0 : answer.optInt("corrects");
        wrongCount.value = answer == null ? 0 : answer.optInt("wrongs");
        droppedCount.value = answer == null ? 0 : answer.optInt("unanswers");
        // Score defaults to 0 when the field is missing.
        achievement.value = answer == null ? 0 : (float) answer.optDouble("score", 0);
        // -1 when no record exists. The out values are then all 0.
        return answer == null ? -1 : 0;
    }

    public native int localGetExamAnswerUnsupportedCount(String userId, MTOInteger count);

    public int localExamStatistics(MTOInteger examsCount, MTOInteger examAnswersCount, MTOLong storageBytes) {
        // Callers pass: exams count, exam answers count, storage used in bytes.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        examsCount.value = store.count("exam", null);
        examAnswersCount.value = store.count("examAnswer", null);
        // Size of the store's own file only. File.length gives 0 if that file does not exist.
        storageBytes.value = new java.io.File(store.folder(), MTOLocalStore.FILE_NAME).length();
        return 0;
    }


    public native int updateWrongQuestionCanAnswer(String userId, int questionNo, boolean unsupported);

    public native int getWrongQuestionCanAnswer(String userId, int questionNo, MTOInteger unsupported);

    public int localGetExamLevelsCount(String userId, MTOInteger count) {
        org.json.JSONObject exam = MTOManagerState.of(nativeHandle).store.getRecord("exam", userId);
        // Number of entries in the exam's "levels" array, 0 when missing.
        count.value = exam == null ? 0 : MTOExamStore.array(exam, "levels").length();
        // -1 when the exam record is missing.
        return exam == null ? -1 : 0;
    }

    public int localGetExamAnswersCount(String examId, MTOInteger count) {
        // Callers pass an exam id and read how many of its questions were answered in its attempts.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        // A set, so a question answered in several attempts counts once: attempts covering {1,2}
        // and {2,3} give 3.
        java.util.Set<Integer> answered = new java.util.HashSet<>();
        for (String answerId : store.ids("examAnswer", examId, Integer.MAX_VALUE))
            for (JSONObject questionAnswer : store.records("questionAnswer", answerId, Integer.MAX_VALUE))
                if (questionAnswer.optBoolean("isAnswered") && examId.equals(questionAnswer.optString("examId")))
                    answered.add(questionAnswer.optInt("questionNo"));
        count.value = answered.size();
        return 0;
    }

    public int localDeleteFolder(String folderId) {
        // Folder deletion by MTOExamLibrary.
        return MTOExamLibrary.deleteFolder(MTOManagerState.of(nativeHandle).store, folderId);
    }

    public int localUpdateExamAllLevelsRule(String examId, int answerMode, int levelDuration, int questionDuration,
                                                    int selectedQuestionsCount) {
        // The only caller (the import's save screen) passes the rank mode last and the level limit in minutes.
        return MTOImportWork.levelsRule(MTOManagerState.of(nativeHandle), examId, answerMode, levelDuration,
                questionDuration, selectedQuestionsCount);
    }

    public int localClearBatchQuestion(String testExamId) {
        // Clears the batch progress of the test.
        return MTOAnswerRecords.clearBatch(MTOAnswerRecords.store(nativeHandle), testExamId);
    }

    public int localUpdateBatchQuestion(String examId, int questionNo, boolean cancel) {
        // The flag is inverted: cancel = false marks the question as done.
        return MTOAnswerRecords.updateBatchQuestion(MTOAnswerRecords.store(nativeHandle), examId, questionNo, !cancel);
    }

    public native int localGetExamLevelQuestionNo(String userId, int levelNo, MTOInteger order, MTOInteger excluded);

    public int localGetBatchQuestionCompletedCount(String testExamId) {
        // Completed batch questions of the test.
        return MTOAnswerRecords.batchCompletedCount(MTOAnswerRecords.store(nativeHandle), testExamId);
    }

    public int localGenRandomExamWithNoes(String copyExamId, int[] questions, MTOString output) {
        // New exam built from the listed question numbers of copyExamId, saved in the generated
        // folder.
        return MTOExamDerived.genWithNoes(MTOManagerState.of(nativeHandle).store, copyExamId, questions, output, MTOExamLibrary.GENERATED_FOLDER);
    }

    public native int[] localGetRandomExamQuestionsWithMode(String examId, int startNo, int count, int[] seeds, boolean naturalOrder );

    public long[] getUserFeedbackSessionHandles(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // The device "uuid" of the session goes with every feedback request.
        int ret = manager.fetch("feedback/sessions", MTOAccountState.json("feedbackId", feedbackId, "offset", offset, "count", count,
                "uuid", manager.account.sessionString("uuid")));
        // On failure an empty JSON is used, so no sessions are returned.
        JSONObject response = ret == 0 ? manager.last("feedback/sessions") : new JSONObject();
        // Unread is never reported here: always 0.
        unread.value = 0;
        total.value = ret == 0 ? MTOHandleRegistry.put(response.optJSONObject("feedback")) : 0;
        return MTOManagerState.handles(response.optJSONArray("sessions"));
    }

    public long[] getUserFeedbackHandles(int offset, int count, int feedbackType, MTOInteger totalPages) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("feedback/list", MTOAccountState.json("type", offset, "offset", count, "count", feedbackType,
                "uuid", manager.account.sessionString("uuid")));
        JSONArray feedbacks = ret == 0 ? manager.last("feedback/list").optJSONArray("feedbacks") : new JSONArray();
        // The number of entries received.
        totalPages.value = feedbacks.length();
        return MTOManagerState.handles(feedbacks);
    }

    protected long[] getUserNoticeHandles(int offset, int count, MTOInteger ignoreAllUnreadNotices) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("notices/list", MTOAccountState.json("offset", offset, "count", count));
        // Read from the cached response even when this request failed.
        ignoreAllUnreadNotices.value = manager.last("notices/list").optInt("unreadNoticeCount");
        return ret == 0 ? MTOManagerState.handles(manager.last("notices/list").optJSONArray("notices")) : new long[0];
    }

    public int readAllUserNotices(MTOInteger countReaded) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("notices/readAll", new JSONObject());
        // The remaining unread count after marking all as read, read from the cached response.
        countReaded.value = manager.last("notices/readAll").optInt("unreadNoticeCount");
        return ret;
    }

    public int localGetFolderExamCount(String folderId) {
        return MTOExamLibrary.folderExamCount(MTOManagerState.of(nativeHandle).store, folderId);
    }

    public int readUserNotice(String noticeId, MTOInteger result) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("notices/read", MTOAccountState.json("noticeId", noticeId));
        // Unread count after this notice, read the same way.
        result.value = manager.last("notices/read").optInt("unreadNoticeCount");
        return ret;
    }

    public int pqManagerDownloadQuestionFiles(int questionId) {
        // Downloads the files of a public question.
        return MTOAnswerRecords.downloadPublicQuestionFiles(nativeHandle, questionId);
    }

    public int pqManagerPreviewExamQuestions(String serverId, int offset, int count, MTOInteger total) {
        // Callers pass: exam server id, offset, count, out total questions.
        return MTOServerExams.publicQuestions(nativeHandle, "questions/preview", offset, count, total, "serverId", serverId);
    }

    public boolean pqManagerIsQuestionFileFetched(int questionId) {
        // Always reports fetched.
        return true;
    }

    public boolean pqManagerIsQuestionDescIdFetched(int questionId) {
        // Always reports fetched.
        return true;
    }

    public int pqManagerDeleteAllFiles() {
        // Deletes the "pq" folder under the store's folder. The result is ignored and 0 returned.
        deleteFolder(new java.io.File(MTOManagerState.of(nativeHandle).store.folder(), "pq").getPath());
        return 0;
    }

    public boolean udbLocalIsUDBQuestion(String synExamId, int questionId) {
        // Whether the question from this exam is already in the bank.
        return MTOUDBStore.isInBank(MTOManagerState.of(nativeHandle).store, synExamId, questionId);
    }

    public int udbLocalGetUnuploadQuestionWrongsCount(MTOInteger count) {
        // Count of bank wrongs not yet uploaded. Always 0 status.
        count.value = MTOUDBStore.unuploadedWrongs(MTOManagerState.of(nativeHandle).store);
        return 0;
    }

    public boolean localIsSubFolder(String folderId, String currentFolderId) {
        // Whether the first folder lies under the second.
        return MTOExamLibrary.isSubFolder(MTOManagerState.of(nativeHandle).store, folderId, currentFolderId);
    }

    public int localRecoverDraftEditExam(String examId) {
        // Only records the id in the "recoveredDraft" setting. Always 0.
        MTOManagerState.of(nativeHandle).store.setSetting("recoveredDraft", examId);
        return 0;
    }

    public int udbClearQuestionWrongs() {
        // Server-backed bank change, to "udb/clearWrongs".
        return MTOUDBStore.change(MTOManagerState.of(nativeHandle), "udb/clearWrongs", new JSONObject());
    }

    public int udbClearQuestionFavorites() {
        // Same for favorites, to "udb/clearFavorites".
        return MTOUDBStore.change(MTOManagerState.of(nativeHandle), "udb/clearFavorites", new JSONObject());
    }

    public int udbLocalDeleteAllUDBQuestions() {
        // Removes every bank question from the store.
        return MTOUDBStore.deleteAll(MTOManagerState.of(nativeHandle).store);
    }

    public native int udbLocalSetQuestionWronged(int categoryId, int questionId, boolean wrong);

    public int udbLocalGetStatistics(MTOInteger total, MTOLong storage, MTOInteger own, MTOInteger noted, MTOInteger mastered, MTOInteger wronged, MTOInteger favorited) {
        // Callers pass: total, storage, own, noted, mastered, wronged, favorited.
        return MTOUDBStore.statistics(MTOManagerState.of(nativeHandle).store, total, storage, own, noted, mastered, wronged, favorited);
    }


    public int udbLocalGetQuestionProperties(int questionId, MTOInteger categoryId,
                                                     MTOInteger difficultyLevel, MTOInteger originType, MTOString examServerId, MTOInteger isMine, MTOInteger examQuestionNo) {
        // Callers pass (questionId, categoryId, difficultyLevel, originType, examServerId, isMine, examQuestionNo).
        return MTOUDBStore.properties(MTOManagerState.of(nativeHandle).store, questionId, categoryId, difficultyLevel, originType, examServerId, isMine, examQuestionNo);
    }

    public int udbLocalGetQuestionNoted(int questionId, int questionNo, MTOInteger noted, MTOString note, MTOString highlight) {
        // Callers pass (questionId, questionNo, noted, note, highlight JSON).
        return MTOUDBStore.noted(MTOManagerState.of(nativeHandle).store, questionId, noted, note, highlight);
    }

    public int udbSetQuestionNoted(int questionId, int questionNo, String note, String highlight) {
        // Callers pass (questionId, questionNo, note, highlight JSON).
        return MTOUDBStore.setNote(MTOManagerState.of(nativeHandle), questionId, note, highlight);
    }

    public native int udbLocalGetQuestionFavorited(int categoryId, MTOInteger favorited);

    public int udbSetQuestionFavorited(int questionId, boolean favorited) {
        // Callers pass (questionId, favorited).
        return MTOUDBStore.setMark(MTOManagerState.of(nativeHandle), questionId, "favorited", favorited);
    }

    public int udbUpdateQuestionMastered(int questionId, boolean mastered) {
        // Sets the "mastered" mark.
        return MTOUDBStore.setMark(MTOManagerState.of(nativeHandle), questionId, "mastered", mastered);
    }

    public int udbUploadQuestionWrongs(MTOInteger marked) {
        // Uploads bank wrongs. marked receives the helper's value.
        return MTOUDBStore.uploadWrongs(MTOManagerState.of(nativeHandle), marked);
    }

    public String udbLocalGetRootFolder() {
        // Root folder path with a trailing "/", ready for appending names.
        return MTOUDBStore.root(MTOManagerState.of(nativeHandle).store).getPath() + "/";
    }

    public int udbLocalGetParentCategory(int categoryId, MTOInteger parentId, MTOString parentPath) {
        // Parent id and path of a bank category.
        return MTOUDBStore.parent(MTOManagerState.of(nativeHandle).store, categoryId, parentId, parentPath);
    }

    public int udbBatchAddUserExamQuestions(int mode, String serverId, int categoryId, int difficultyLevel) {
        // Callers pass (mode 1 wrongs / 2 favorites / 3 notes, exam server id, categoryId, difficultyLevel).
        return MTOUDBStore.batchAdd(MTOManagerState.of(nativeHandle), mode, serverId, categoryId, difficultyLevel);
    }

    public int udbDeleteCategory(int index, boolean deleteSubCategories) {
        // Deletes a bank category, optionally with its sub-categories.
        return MTOUDBStore.deleteCategory(MTOManagerState.of(nativeHandle), index, deleteSubCategories);
    }

    public int udbCreateQuestion(String examId, int questionNo, int categoryId, int difficultyLevel) {
        // Callers pass (examId, questionNo, categoryId, difficultyLevel).
        return MTOUDBStore.createFromExam(MTOManagerState.of(nativeHandle), examId, questionNo, categoryId, difficultyLevel);
    }

    public int udbDeleteUncategoryQuestions() {
        // Selects questions with no category (null category, true flag) and deletes them.
        return MTOUDBStore.deleteQuestions(MTOManagerState.of(nativeHandle), MTOUDBStore.questionsWhere(MTOManagerState.of(nativeHandle).store, null, true));
    }

    public int udbDeleteQuestion(int id) {
        JSONObject question = MTOUDBStore.question(MTOManagerState.of(nativeHandle).store, id);
        // An unknown id becomes an empty list, so nothing is deleted.
        return MTOUDBStore.deleteQuestions(MTOManagerState.of(nativeHandle), question == null ? new ArrayList<>() : java.util.Collections.singletonList(question));
    }

    public int udbDeleteMasteredQuestions() {
        // Deletes bank questions with the "mastered" mark.
        return MTOUDBStore.deleteQuestions(MTOManagerState.of(nativeHandle), MTOUDBStore.questionsWhere(MTOManagerState.of(nativeHandle).store, "mastered", false));
    }

    public native int udbLocalSaveQuestionWrong(int categoryId, int questionId, boolean wrong);

    public int localGetHighestAnsweredExamLevel(String examId, MTOInteger level) {
        // Highest passed level. Always 0 status.
        level.value = MTOAnswerRecords.highestPassedLevel(MTOAnswerRecords.store(nativeHandle), examId);
        return 0;
    }

    public void clearError() {
        // Clears the error that getError reports.
        MTOManagerState.of(nativeHandle).errors.clear();
    }

    public int localAddSearchHistoryWord(int localId, String keyword) {
        // Adds a search keyword to the history.
        return MTOExamLibrary.addHistory(MTOManagerState.of(nativeHandle).store, localId, keyword);
    }

    public int localClearSearchHistoryWords(int localId) {
        // Clears the search history.
        return MTOExamLibrary.clearHistory(MTOManagerState.of(nativeHandle).store, localId);
    }

    public String[] localGetSearchHistoryWords(int orderBy) {
        // History words in the given order.
        return MTOExamLibrary.history(MTOManagerState.of(nativeHandle).store, orderBy);
    }

    public int getMTGroups(MTOInteger rev) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        // Refreshes the cached overview that getMTGroupsOrg, getMTGroupsCreated, getMTGroupsJoined
        // and the two homework lists read.
        int ret = manager.fetch("groups/overview", new JSONObject());
        // rev receives the unread share count, read from the cache even on failure.
        rev.value = manager.last("groups/overview").optInt("unreadShareCount");
        return ret;
    }

    public int readMTGroupHomework(String homeworkId) {
        // Marks homework as read.
        return MTOGroupCalls.call(nativeHandle, "homework/read", "homeworkId", homeworkId);
    }

    public int readMTGroupShares(String groupId) {
        // Marks a group's shares as read.
        return MTOGroupCalls.call(nativeHandle, "groups/readShares", "groupId", groupId);
    }

    public int readMTUnreadGroupNotice(String groupId) {
        // The argument is sent as "noticeId".
        return MTOGroupCalls.call(nativeHandle, "groups/readNotice", "noticeId", groupId);
    }

    public int createMTGroup(String groupName, String groupDesc, int joinReq, MTOString fileNo, MTOString path) {
        int ret = MTOGroupCalls.call(nativeHandle, "groups/create", "name", groupName, "desc", groupDesc, "joiningWay", joinReq);
        // The new group's id and public id are read from the cached create response, even when the
        // request failed.
        fileNo.value = MTOGroupCalls.string(nativeHandle, "groups/create", "groupId");
        path.value = MTOGroupCalls.string(nativeHandle, "groups/create", "publicId");
        return ret;
    }

    public int updateMTGroup(String groupId, String groupName, String groupDesc, int joinReq) {
        // Updates name, description and joining way.
        return MTOGroupCalls.call(nativeHandle, "groups/update", "groupId", groupId, "name", groupName, "desc", groupDesc, "joiningWay", joinReq);
    }

    public int dismissMTGroup(String groupId) {
        // Dismisses the group.
        return MTOGroupCalls.call(nativeHandle, "groups/dismiss", "groupId", groupId);
    }

    public int exitMTGroup(String groupId) {
        // Leaves the group.
        return MTOGroupCalls.call(nativeHandle, "groups/exit", "groupId", groupId);
    }

    public int kickOutMTGroup(String groupId, String memberId) {
        // Removes a member.
        return MTOGroupCalls.call(nativeHandle, "groups/kickOut", "groupId", groupId, "memberId", memberId);
    }

    public int approveJoiningMTGroup(String groupId, String memberId) {
        // Approves a join request.
        return MTOGroupCalls.call(nativeHandle, "groups/approve", "groupId", groupId, "memberId", memberId);
    }

    public int joinMTGroup(String groupId, String comment) {
        // The comment is sent as "message".
        return MTOGroupCalls.call(nativeHandle, "groups/join", "groupId", groupId, "message", comment);
    }

    public int updateMTGroupMemberAlias(String groupId, String alias) {
        // Sets this user's alias in the group.
        return MTOGroupCalls.call(nativeHandle, "groups/alias", "groupId", groupId, "alias", alias);
    }

    public int sendExam(String serverId, String message, String[] recipientIds) {
        // Callers pass: exam server id, message, recipient ids.
        return MTOServerExams.run(nativeHandle, "shares/send", "serverId", serverId, "message", message, "recipientIds", MTOServerExams.array(recipientIds));
    }

    public int deleteSentExam(String fileNo) {
        // The argument is sent as "threadId".
        return MTOServerExams.run(nativeHandle, "shares/deleteSent", "threadId", fileNo);
    }

    public int deleteUserDownloadedExam(String fileNo) {
        // Removes a downloaded exam by server id.
        return MTOServerExams.run(nativeHandle, "exams/deleteDownloaded", "serverId", fileNo);
    }

    public int createMTGroupNotice(String groupId, String topic, String content, boolean immediately) {
        // immediately is sent as "isTop".
        return MTOGroupCalls.call(nativeHandle, "groups/createNotice", "groupId", groupId, "title", topic, "body", content, "isTop", immediately);
    }

    public int[] localGetUnhandedInExamLevelAnswer(String userId, int level, boolean cheat, MTOLong answerHandle) {
        // Unfinished level answer. answerHandle is filled.
        return MTOAnswerRecords.unhandedInLevelAnswer(nativeHandle, userId, level, cheat, answerHandle);
    }

    public native int uploadExamLevelAnswers();

    public boolean localHasUnUploadedExamLevelAnswers() {
        // Always false.
        return false;
    }

    public native int allowDownloadExam(String fileNo, MTOInteger exceeded, MTOLong dailyLimit, MTOLong downloaded);

    public int googlePayResponseVIPUser(String gtPkg, boolean availableHint, String purchaseJson, MTOInteger payStatus, MTOLong vipExpire, MTOInteger vipPkgId) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("vip/payResponse", MTOAccountState.json("payId", gtPkg, "appSuccess", availableHint, "purchaseToken", purchaseJson));
        // On failure an empty JSON gives zeros in every out holder.
        JSONObject response = ret == 0 ? manager.last("vip/payResponse") : new JSONObject();
        payStatus.value = response.optInt("payStatus");
        vipExpire.value = response.optLong("vipExpired");
        vipPkgId.value = response.optInt("vipDaysLeft");
        return ret;
    }

    public native int googlePaySavePurchaseToken(String gtPkg, String gtPrdId, String purchaseToken);

    public native String[] getTrendingWords();

    public String[] localGetFavoritedExams(int orderBy, int count) {
        // orderBy is not passed on.
        return MTOExamLibrary.flaggedExams(MTOManagerState.of(nativeHandle).store, "favorited", count);
    }

    public String[] localGetNotedExams(int orderBy, int count) {
        return MTOExamLibrary.flaggedExams(MTOManagerState.of(nativeHandle).store, "noted", count);
    }

    public String[] localGetRecentExams(int orderBy, int count) {
        // Recent exams. orderBy is not passed on.
        return MTOExamLibrary.recentExams(MTOManagerState.of(nativeHandle).store, count);
    }

    public String[] localGetWrongAnsweredExams(int orderBy, int count) {
        return MTOExamLibrary.flaggedExams(MTOManagerState.of(nativeHandle).store, "wronged", count);
    }

    public String localGetExamAttachedFile(String fileNo, String defChoice) {
        // Attached file of an exam.
        return MTOExamLibrary.attachedFile(MTOManagerState.of(nativeHandle).store, fileNo, defChoice);
    }

    public native int localSaveExamAnswerMMFile(String userId, String answerId, String fileNo,
                                                 int questionNo, int questionIndex, MTOString filePaths);

    public native int localDeleteExamAnswerMMFile(String fileNo, String groupMemberId, String desc);

    public String localGetExamAttachedFolder(String fileNo) {
        // Attached folder of an exam.
        return MTOExamLibrary.attachedFolder(MTOManagerState.of(nativeHandle).store, fileNo);
    }

    public native String localGetExamAnswerMMFile(String examId, String answerId, String groupMemberId);

    public int payRequestVIPUser(int payMethod, int packageId, int tids, String gtId, String gtPrice, MTOString pluginData, MTOString orderNoOut) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        int ret = manager.fetch("vip/payRequest", MTOAccountState.json("payMethod", payMethod, "months", packageId,
                "amount", tids, "price", gtId, "reason", gtPrice));
        // Empty strings on failure.
        pluginData.value = ret == 0 ? manager.last("vip/payRequest").optString("payId") : "";
        orderNoOut.value = ret == 0 ? manager.last("vip/payRequest").optString("orderParam") : "";
        return ret;
    }

    public int payResponseVIPUser(String pluginData, boolean isVerified, MTOInteger payStatus, MTOLong vip, MTOInteger pacakgeId) {
        // Delegates with an empty purchase token.
        return googlePayResponseVIPUser(pluginData, isVerified, "", payStatus, vip, pacakgeId);
    }

    public int payRequestBundle(int payMethod, String bundleId, MTOString pluginData, MTOString orderNoOut) {
        // Callers pass: pay method, bundle id, out pay id, out order parameter.
        JSONObject answer = MTOServerExams.answer(nativeHandle, "bundles/payRequest", "payMethod", payMethod, "bundleId", bundleId);
        // Empty strings without an answer.
        pluginData.value = answer == null ? "" : answer.optString("payId");
        orderNoOut.value = answer == null ? "" : answer.optString("orderParam");
        return answer == null ? MTOServerExams.retCode(nativeHandle) : 0;
    }

    public int payResponseBundle(String pluginData, boolean isVerified, MTOInteger payStatus) {
        // Callers pass: pay id, the app's payment result, out server status (1 = paid).
        JSONObject answer = MTOServerExams.answer(nativeHandle, "bundles/payResponse", "payId", pluginData, "appSuccess", isVerified);
        // 0 without an answer.
        payStatus.value = answer == null ? 0 : answer.optInt("status");
        return answer == null ? MTOServerExams.retCode(nativeHandle) : 0;
    }

    public int deleteExamUserReview(String reviewId) {
        // Deletes a review.
        return MTOServerExams.run(nativeHandle, "reviews/delete", "serverId", reviewId);
    }

    public int pqManagerGetMainDescHeight(int questionNo, int orientation, MTOFloat offset, MTOFloat distance) {
        // The key combines question number and orientation, for example "pq.12.1".
        return MTOExamLibrary.getHeight(MTOManagerState.of(nativeHandle).store, "pq." + questionNo + "." + orientation, offset, distance);
    }

    public int udbLocalGetMainDescHeight(int questionId, int orientation, MTOFloat height, MTOFloat imageHeight) {
        // Callers pass (questionId, orientation, height, image height).
        return MTOUDBStore.mainDescHeight(MTOManagerState.of(nativeHandle).store, questionId, orientation, height, imageHeight);
    }

    public int udbLocalSetMainDescHeight(int questionId, int orientation, float height, float imageHeight) {
        // Saves the height for the question and orientation.
        return MTOUDBStore.setMainDescHeight(MTOManagerState.of(nativeHandle).store, questionId, orientation, height, imageHeight);
    }

    public int pqManagerSetMainDescHeight(int questionNo, int orientation, float offset, float distance) {
        // Uses the same key format as the getter.
        return MTOExamLibrary.setHeight(MTOManagerState.of(nativeHandle).store, "pq." + questionNo + "." + orientation, offset, distance);
    }

    public native int localSaveUserAnswerStatistics(int category);

    public int pqManagerQuestionsCount() {
        // Size of the cached public-question list.
        return MTOServerExams.publicQuestions(MTOManagerState.of(nativeHandle)).length();
    }

    public int pqManagerQuestionsClear() {
        // Removes the cached "publicQuestions" entry.
        MTOManagerState.of(nativeHandle).lastResponses.remove("publicQuestions");
        return 0;
    }

    public int pqManagerGetQuestionDescId(int questionId) {
        // Always 0.
        return 0;
    }

    public boolean pqManagerIsQuestionFavNoteFetched(int questionId) {
        // The flag is set by pqManagerGetQuestionFavorited.
        return MTOAnswerRecords.publicQuestion(nativeHandle, questionId).optBoolean("favNoteFetched");
    }

    public int pqManagerGetQuestionFavorited(int questionId, MTOInteger fav) {
        org.json.JSONObject question = MTOAnswerRecords.publicQuestion(nativeHandle, questionId);
        fav.value = MTOAnswerRecords.publicQuestionMark(MTOAnswerRecords.store(nativeHandle), question).optBoolean("favorited") ? 1 : 0;
        // Marks the question as fetched after the read.
        MTOExamStore.put(question, "favNoteFetched", true);
        return 0;
    }

    public int pqManagerGetQuestionNote(int questionId, MTOInteger shared, MTOString title, MTOString content) {
        org.json.JSONObject mark = MTOAnswerRecords.publicQuestionMark(MTOAnswerRecords.store(nativeHandle), MTOAnswerRecords.publicQuestion(nativeHandle, questionId));
        // The shared flag, note and highlight come from the stored mark.
        shared.value = mark.optBoolean("shared") ? 1 : 0;
        title.value = mark.optString("note");
        content.value = mark.optString("highlight");
        return 0;
    }

    public int pqManagerSetQuestionFavorited(int questionId, boolean favorite) {
        return MTOAnswerRecords.setPublicQuestionMark(nativeHandle, questionId, "favorited", favorite);
    }

    public int pqManagerSetQuestionNote(int questionId, boolean shared, String title, String content) {
        // Writes the four values one by one. Only the last write's status is returned.
        MTOAnswerRecords.setPublicQuestionMark(nativeHandle, questionId, "shared", shared);
        MTOAnswerRecords.setPublicQuestionMark(nativeHandle, questionId, "note", title);
        MTOAnswerRecords.setPublicQuestionMark(nativeHandle, questionId, "highlight", content);
        // Noted is true exactly when the title is non-empty.
        return MTOAnswerRecords.setPublicQuestionMark(nativeHandle, questionId, "noted", title != null && !title.isEmpty());
    }

    public native String pqManagerGetQuestionFile(int questionId, String id);

    public int pqManagerSetQuestionIsUDB(int index, int categoryId, int difficultyLevel) {
        // Callers pass (index in the last search or preview, categoryId, difficultyLevel).
        return MTOUDBStore.createFromPublic(MTOManagerState.of(nativeHandle), MTOAnswerRecords.publicQuestion(nativeHandle, index), categoryId, difficultyLevel);
    }

    public int pqManagerGetQuestionIsUDB(int questionId, MTOInteger isUDB) {
        JSONObject question = MTOAnswerRecords.publicQuestion(nativeHandle, questionId);
        // Checks by the question's server id and number.
        isUDB.value = MTOUDBStore.isServerQuestionInBank(MTOManagerState.of(nativeHandle).store, question.optString("serverId"), question.optInt("questionNo")) ? 1 : 0;
        return 0;
    }

    public int localGetPreferenceExamFontSizeRatio(MTODouble ratio, double defRatio) {
        // The stored ratio, or defRatio.
        return MTOExamLibrary.getRatio(MTOManagerState.of(nativeHandle).store, ratio, defRatio);
    }

    public native int udbGetQuestionQCount(int questionId, MTOInteger sessionCount);

    public int localSetPreferenceExamFontSizeRatio(double ratio) {
        // Saves the ratio.
        return MTOExamLibrary.setRatio(MTOManagerState.of(nativeHandle).store, ratio);
    }

    public int localSetQuestionNoted(String examId, int questionNo, boolean noted, String note, String highlight) {
        // Callers pass (examId, questionNo, noted, note, highlight JSON).
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        // Sets the note first, then logs the mark so it joins the next upload.
        int ret = MTOExamLibrary.setNoted(store, examId, questionNo, noted, note, highlight);
        MTOAnswerRecords.logMark(store, examId, questionNo);
        return ret;
    }

    public int localGetQuestionNoted(String examId, int questionNo, MTOInteger shared, MTOString title, MTOString content) {
        // Reads the note values.
        return MTOExamLibrary.getNoted(MTOManagerState.of(nativeHandle).store, examId, questionNo, shared, title, content);
    }

    public native int localAutoCreateExamSections(String examId, String title, String description,
                                                   String requestId, String accountId,
                                                   String path, String questionStr,
                                                   String validSectionNoStr, String invalidSectionNoStr);

    public int localGetUserExamQuestionCount(String userId, MTOInteger chose, MTOInteger solved,
                                                     MTOInteger sec, MTOInteger unsolved) {
        // The user's data on an exam: its attempts, and its wrong / favorite or noted / mastered questions.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        // Attempts stored for this exam id.
        chose.value = store.count("examAnswer", userId);
        solved.value = store.countFlagged("questionMark", userId, "wronged");
        // Favorited and noted are added into one count.
        sec.value = store.countFlagged("questionMark", userId, "favorited") + store.countFlagged("questionMark", userId, "noted");
        unsolved.value = store.countFlagged("questionMark", userId, "mastered");
        return 0;
    }

    public native int localAddUserAnswerQuestion(int type, String pageNo, int questionNo);

    public int localDeleteBatchPracticeExamAnswers() {
        // Deletes batch-practice answers.
        return MTOAnswerRecords.deleteBatchPractices(nativeHandle);
    }

    public native int localSaveExamAnswerDuration(String examId, int questionId);

    public native int localGetUserAnswerDuration(int type, MTOInteger duration);

    public native int localGetWrongQuestionRecord(String examId, int questionNo,
                                                   MTOInteger counter,
                                                   MTOInteger history, MTOInteger status, MTOInteger invalid);

    public int localGetPreferenceMainDescHeight(String examId, String mainDescId, int orientation, MTOFloat offset, MTOFloat distance) {
        // Callers pass (examId, mainDescId, orientation, offset, distance).
        return MTOExamLibrary.getHeight(MTOManagerState.of(nativeHandle).store, examId + "." + mainDescId + "." + orientation, offset, distance);
    }

    public int localSetPreferenceMainDescHeight(String examId, String mainDescId, int orientation, float offset, float distance) {
        // Same key format as the getter.
        return MTOExamLibrary.setHeight(MTOManagerState.of(nativeHandle).store, examId + "." + mainDescId + "." + orientation, offset, distance);
    }

    public int localSetQuestionFavorited(String examId, int questionNo, boolean favorited) {
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        // Sets the flag, then logs the mark.
        int ret = MTOExamLibrary.setFlag(store, examId, questionNo, "favorited", favorited);
        MTOAnswerRecords.logMark(store, examId, questionNo);
        return ret;
    }

    public int deleteMTGroupShare(String groupId, String answerId) {
        // The answer id is sent as "serverId".
        return MTOGroupCalls.call(nativeHandle, "groups/deleteShare", "groupId", groupId, "serverId", answerId);
    }

    public boolean localIsMTGroupHomeworkRedoing(String homeworkId) {
        // Redo mode is just the presence of a "homeworkRedo" record. The Start and End methods
        // write and delete it.
        return MTOGroupCalls.store(nativeHandle).getRecord("homeworkRedo", homeworkId) != null;
    }

    public void initialise(long localMainHandle, long downloadManagerHandle) {
        // Registers a new state and stores its key. Every other method depends on this.
        nativeHandle = MTOHandleRegistry.put(new MTOManagerState(localMainHandle, downloadManagerHandle));
    }

    public void dispose() {
        // Removes the state from the registry.
        MTOHandleRegistry.remove(nativeHandle);
    }

    public int addExamUserReview(String examId, int rating, String title, String content) {
        // Saves a review with rating, title and text.
        return MTOServerExams.run(nativeHandle, "reviews/save", "serverId", examId, "rating", rating, "title", title, "review", content);
    }

    public int addExamUserReviewReply(String serverId, String reviewerId, String reply) {
        // Callers pass: exam server id, reviewer's user id, reply ("" deletes it).
        return MTOServerExams.run(nativeHandle, "reviews/reply", "serverId", serverId, "reviewerId", reviewerId, "reply", reply);
    }

    public int addFavoritedBundle(String bundleId) {
        // Favorites a bundle.
        return MTOServerExams.run(nativeHandle, "bundles/favorite", "bundleId", bundleId, "favorite", true);
    }

    public int addFavoritedExam(String examId) {
        // Favorites an exam by server id.
        return MTOServerExams.run(nativeHandle, "exams/favorite", "serverId", examId, "favorite", true);
    }

    public int addSearchedExam(String examId) {
        // Records an exam as searched.
        return MTOServerExams.run(nativeHandle, "exams/searched", "serverId", examId);
    }

    public native int closeFeedback(String feedbackId);

    public int createFeedbackSessionHandle(long feedbackHandle, long sessionHandle) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        JSONObject session;
        // The session is copied through its text, so the base64 content below changes only the
        // copy, not the caller's record.
        try {
            session = new JSONObject(MTOAccountState.record(sessionHandle).toString());
            for (String list : new String[]{"images", "videos", "attachments"}) {
                JSONArray files = session.optJSONArray(list);
                for (int i = 0; files != null && i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    // Each listed file is read from its "localFilePath" and inlined as base64
                    // without line breaks. The local path is dropped from the copy.
                    byte[] content = java.nio.file.Files.readAllBytes(new java.io.File(file.optString("localFilePath")).toPath());
                    file.put("content", android.util.Base64.encodeToString(content, android.util.Base64.NO_WRAP));
                    file.remove("localFilePath");
                }
            }
        } catch (org.json.JSONException | java.io.IOException e) {
            // A read or JSON error stops before any network request.
            return manager.errors.fail(-1, 0, "");
        }
        int ret = manager.fetch("feedback/create", MTOAccountState.json("feedback", MTOAccountState.record(feedbackHandle),
                "session", session, "uuid", manager.account.sessionString("uuid")));
        // Only on success is the new "feedbackId" written into the caller's feedback record.
        if (ret == 0)
            MTOAccountState.put(feedbackHandle, "feedbackId", manager.last("feedback/create").optJSONObject("feedback").optString("feedbackId"));
        return ret;
    }

    public int createGuestFeedbackSessionHandle(long feedbackHandle, long sessionHandle) {
        // Guest feedback uses the same path.
        return createFeedbackSessionHandle(feedbackHandle, sessionHandle);
    }

    public int createMTGroupShare(String[] groupIds, String examId, String message) {
        // groupIds must not be null, since Arrays.asList needs an array.
        return MTOGroupCalls.call(nativeHandle, "groups/createShare", "groupIds", new JSONArray(java.util.Arrays.asList(groupIds)), "serverId", examId, "message", message);
    }

    public int deleteBundle(String bundleId) {
        // Deletes a bundle.
        return MTOServerExams.run(nativeHandle, "bundles/delete", "bundleId", bundleId);
    }

    public int deleteExam(String mtestmId) {
        // Callers pass the exam's mtestmId: all its versions go to the trash.
        return MTOServerExams.run(nativeHandle, "exams/delete", "mtestmId", mtestmId);
    }

    public int deleteExamFavoriteQuestions(String examId) {
        // Clears the exam's "favorited" logs on the server.
        return MTOServerExams.run(nativeHandle, "questionLogs/clear", "serverId", examId, "flag", "favorited");
    }

    public int deleteExamMasteredQuestions(String examId) {
        // Clears "mastered" logs.
        return MTOServerExams.run(nativeHandle, "questionLogs/clear", "serverId", examId, "flag", "mastered");
    }

    public int deleteExamWrongQuestions(String examId) {
        // Clears "wronged" logs.
        return MTOServerExams.run(nativeHandle, "questionLogs/clear", "serverId", examId, "flag", "wronged");
    }

    public int deleteFavoritedBundle(String bundleId) {
        // Unfavorites a bundle.
        return MTOServerExams.run(nativeHandle, "bundles/favorite", "bundleId", bundleId, "favorite", false);
    }

    public int deleteFavoritedExam(String examId) {
        // Unfavorites an exam.
        return MTOServerExams.run(nativeHandle, "exams/favorite", "serverId", examId, "favorite", false);
    }

    public native int deleteFeedback(String feedbackId);

    public int deleteFolder(String path) {
        // Callers pass a path of the file system.
        return MTOExamStore.deleteFiles(new java.io.File(path)) ? 0 : -1;
    }

    public int deleteMTGroupHomework(String homeworkId) {
        // Deletes homework.
        return MTOGroupCalls.call(nativeHandle, "homework/delete", "homeworkId", homeworkId);
    }

    public int deleteMTGroupMemberHomework(String homeworkId) {
        // Same request as deleteMTGroupHomework.
        return MTOGroupCalls.call(nativeHandle, "homework/delete", "homeworkId", homeworkId);
    }

    public int deleteMTGroupMemberScores(String groupId) {
        // Deletes member scores.
        return MTOGroupCalls.call(nativeHandle, "groups/deleteMemberScores", "groupId", groupId);
    }

    public int deleteMTGroupNotice(String noticeId) {
        // Deletes a notice.
        return MTOGroupCalls.call(nativeHandle, "groups/deleteNotice", "noticeId", noticeId);
    }

    public int downloadExamOneLevels(String examId) {
        // Downloads the exam's "levels" part.
        return MTOExamUpdates.downloadPart(MTOManagerState.of(nativeHandle), examId, "levels");
    }

    public int downloadExamOneQuestions(String examId) {
        // Downloads the exam's "questions" part.
        return MTOExamUpdates.downloadPart(MTOManagerState.of(nativeHandle), examId, "questions");
    }

    public int downloadExamOneSections(String examId) {
        // Downloads the exam's "sections" part.
        return MTOExamUpdates.downloadPart(MTOManagerState.of(nativeHandle), examId, "sections");
    }

    public int downloadFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, long attachmentHandle) {
        MTOManagerState manager = MTOManagerState.of(nativeHandle);
        JSONObject attachment = MTOAccountState.record(attachmentHandle);
        int ret = manager.fetch("feedback/attachment", MTOAccountState.json("feedbackId", sessionId, "sessionId", attachmentId,
                "attachmentId", attachment.optString("attachmentId"), "uuid", manager.account.sessionString("uuid")));
        // On failure no file is written.
        if (ret != 0)
            return ret;
        java.io.File folder = new java.io.File(feedbackId);
        // The result of mkdirs is not checked. A folder that cannot be created shows up as a write
        // error below.
        folder.mkdirs();
        // The file name is the attachment id, "_", then only the base name of "fileName", so
        // "a/b.png" gives "b.png".
        java.io.File file = new java.io.File(folder, attachment.optString("attachmentId") + "_" + new java.io.File(attachment.optString("fileName")).getName());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(android.util.Base64.decode(manager.last("feedback/attachment").optString("content"), android.util.Base64.DEFAULT));
        } catch (java.io.IOException e) {
            // A write failure records an error.
            return manager.errors.fail(-1, 0, "");
        }
        // The saved path goes into the attachment record.
        MTOAccountState.put(attachmentHandle, "localFilePath", file.getAbsolutePath());
        return 0;
    }

    public native int downloadFeedbackSessionAttachments(String feedbackId, long sessionHandle);

    public int downloadGuestFeedbackSessionAttachment(String feedbackId, String sessionId, String attachmentId, long attachmentHandle) {
        // The guest form uses the same download.
        return downloadFeedbackSessionAttachment(feedbackId, sessionId, attachmentId, attachmentHandle);
    }

    public native int downloadGuestFeedbackSessionAttachments(String feedbackId, long sessionHandle);

    public int downloadHomeworkAnswerMarks(String homeworkId) {
        // Downloads homework marks.
        return MTOGroupCalls.downloadMarks(nativeHandle, homeworkId);
    }

    public boolean downloadLevelBestAnswers(String examId, long updatedAt) {
        // Downloads the best level answers.
        return MTOExamUpdates.downloadLevelBestAnswers(MTOManagerState.of(nativeHandle), examId, updatedAt);
    }

    public int downloadMTGroupMemberAnswer(String groupId, String memberId) {
        // Downloads a member's answer.
        return MTOGroupCalls.downloadMemberAnswer(nativeHandle, groupId, memberId);
    }

    public int downloadQuestionLogs(String examId, String serverId) {
        // Callers pass (local exam id, its server id).
        return MTOExamUpdates.downloadQuestionLogs(MTOManagerState.of(nativeHandle), examId, serverId);
    }

    public int getDiscoveryHome() {
        // Refreshes the cached discovery response that the four discovery lists read.
        return MTOManagerState.of(nativeHandle).fetch("discovery/home", new JSONObject());
    }

    public int getExamUserReview(String serverId, MTOInteger rating, MTOString reviewerId, MTOString reviewText, MTOInteger status, MTOString rejectReason) {
        // Callers pass: exam server id, out rating, out reviewer id, out review, out status, out reject reason.
        JSONObject answer = MTOServerExams.answer(nativeHandle, "reviews/get", "serverId", serverId);
        // Without an answer, an empty JSON gives defaults for every out holder.
        JSONObject review = answer == null ? new JSONObject() : answer;
        rating.value = review.optInt("rating");
        reviewerId.value = review.optString("userId");
        reviewText.value = review.optString("review");
        status.value = review.optInt("status");
        rejectReason.value = review.optString("rejectReason");
        // The status comes from MTOServerExams.retCode.
        return answer == null ? MTOServerExams.retCode(nativeHandle) : 0;
    }

    public long[] getGuestFeedbackSessionHandles(String feedbackId, int lastId, int offset, int count, MTOInteger unread, MTOLong total) {
        // Guest sessions use the same helper.
        return getUserFeedbackSessionHandles(feedbackId, lastId, offset, count, unread, total);
    }

    protected long[] getLevelExamRankHandle(String examId, int offset, int count, MTOLong myRank) {
        // Level ranking through "levels/rank" with rank type 0.
        return MTOAnswerRecords.rank(nativeHandle, "levels/rank", examId, 0, offset, count, myRank);
    }

    public float[] getMTGroupHomeworkStatisticsCorrectRates() {
        // Correct rates from the homework statistics response.
        return MTOGroupCalls.floats(nativeHandle, "homework/statistics", "correctRates");
    }

    public native int joinTeacherOrg();

    public int localAddToWrongs(String examId, int questionNo) {
        // Sets the "wronged" flag.
        return MTOExamLibrary.setFlag(MTOManagerState.of(nativeHandle).store, examId, questionNo, "wronged", true);
    }

    protected int localBatchUpdateQuestionScore(long containerHandle) {
        // Batch scores from the container's JSON.
        return MTOExamDerived.batchScore(MTOManagerState.of(nativeHandle).store, MTOExamStore.json(containerHandle));
    }

    public int localChangeFolderName(String folderId, String name) {
        // Renames a folder.
        return MTOExamLibrary.renameFolder(MTOManagerState.of(nativeHandle).store, folderId, name);
    }

    public int localCreateFolder(String parentId, String name, MTOString folderId) {
        // New folder. folderId receives its id.
        return MTOExamLibrary.createFolder(MTOManagerState.of(nativeHandle).store, parentId, name, folderId);
    }

    public int localDeleteExam(String examId) {
        // Deletes a local exam.
        return MTOExamLibrary.deleteExam(MTOManagerState.of(nativeHandle).store, examId);
    }

    public int localDeleteExamFavoriteQuestions(String examId) {
        // Clears "favorited" across the exam.
        return MTOExamLibrary.clearFlag(MTOManagerState.of(nativeHandle).store, examId, "favorited");
    }

    public int localDeleteExamMasteredQuestions(String examId) {
        // Clears "mastered".
        return MTOExamLibrary.clearFlag(MTOManagerState.of(nativeHandle).store, examId, "mastered");
    }

    public int localDeleteExamWrongQuestions(String examId) {
        // Clears "wronged".
        return MTOExamLibrary.clearFlag(MTOManagerState.of(nativeHandle).store, examId, "wronged");
    }

    public int localDeleteHomeworks() {
        // Deletes local homework.
        return MTOGroupCalls.deleteHomeworks(nativeHandle);
    }

    public int localEndExamRankPause(String examId) {
        // Always 0.
        return 0;
    }

    public native int localEndUserAnswerPause(int type);

    public int localExcelFileAddRow(String[] cells) {
        // Adds a row to the file MTOExcelFile has open.
        return MTOExcelFile.addRow(cells);
    }

    public int localExcelFileClose() {
        // Closes that file.
        return MTOExcelFile.close();
    }

    public int localExcelFileCreate(String path, int rows, int columns) {
        // rows and columns are not passed on.
        return MTOExcelFile.create(path);
    }

    public native int localGenPlainExam(String examId, int startNo, int count, int[] sections, int[] questionTypes, MTOString examIdOut);

    public native int localGenRandomExam(String examId, int count, int[] sections, MTOString examIdOut);

    public native int localGenRandomExam2(String examId, int count, int[] sections, MTOString examIdOut);

    public native int localGenRandomExamWithMode(String examId, int mode, int count, int[] sections, MTOString examIdOut);

    public int localGetAppLatestVersion(MTOString version, MTOString description) {
        // Reads the stored daily response.
        JSONObject daily = MTOManagerState.of(nativeHandle).store.getJsonSetting("daily");
        version.value = daily.optString("latestVersion");
        description.value = daily.optString("latestVersionNote");
        // 1 when no version is stored, 0 when one is.
        return version.value.isEmpty() ? 1 : 0;
    }

    public void localGetAvailableFileName(String folder, String name, String extension, MTOString filePath, MTOString fileName) {
        // Available file name in the folder.
        MTOExamLibrary.availableFileName(folder, name, extension, fileName, filePath);
    }

    public int[] localGetBatchQuestionNoes(String examId, int count) {
        // Batch question numbers.
        return MTOAnswerRecords.batchQuestionNoes(MTOAnswerRecords.store(nativeHandle), examId, count);
    }

    public native int localGetBusinessAd(int type, String examId, MTOString ad);

    public int localGetCarousel(int index, MTOString carouselId, MTOString title, MTOString imageUrl, MTOString webUrl) {
        // Callers pass: index, id, title, image url, web url.
        JSONArray carousels = MTOManagerState.of(nativeHandle).store.getJsonSetting("daily").optJSONArray("carousels");
        // An index past the list, or no list, returns 0 and leaves the out holders untouched.
        if (carousels == null || index >= carousels.length())
            return 0;
        JSONObject carousel = carousels.optJSONObject(index);
        carouselId.value = carousel.optString("carouselId");
        title.value = carousel.optString("title");
        imageUrl.value = carousel.optString("imageUrl");
        webUrl.value = carousel.optString("webUrl");
        // 1 means the holders were filled.
        return 1;
    }

    public int localGetCustomTestOriginQuestionDetail(String examId, int questionNo, MTOString originExamId,
                                                              MTOString originExamTitle, MTOString originSectionTitle,
                                                              MTOInteger originQuestionNo, MTOString originQuestionId,
                                                              MTOInteger udbCategoryId) {
        // Origin details of a custom-test question.
        return MTOExamDerived.originDetail(MTOManagerState.of(nativeHandle).store, examId, questionNo, originExamId, originExamTitle, originSectionTitle,
                originQuestionNo, originQuestionId, udbCategoryId);
    }

    public int localGetCustomTestOriginQuestionNo(String examId, int questionNo, MTOString originExamId, MTOInteger originQuestionNo) {
        // Origin exam and number.
        return MTOExamDerived.originQuestion(MTOManagerState.of(nativeHandle).store, examId, questionNo, originExamId, originQuestionNo);
    }

    public int localGetCustomTestStatistics(MTOInteger totalCount, MTOInteger mineCount, MTOInteger completedCount, MTOInteger passedCount) {
        // Callers pass: total, mine, completed, passed.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        totalCount.value = store.count("customTest", null);
        // Mine is set equal to total.
        mineCount.value = totalCount.value;
        completedCount.value = store.countFlagged("customTest", null, "completed");
        passedCount.value = store.countFlagged("customTest", null, "passed");
        return 0;
    }

    protected int localGetEditExamOneSectionHandle(String examId, int sectionNo, MTOLong handle) {
        // Opens one section for editing.
        return (int) MTOExamEditing.openOnePart(MTOManagerState.of(nativeHandle).store, examId, "sections", sectionNo, handle);
    }

    public int localGetEditExamOriginalId(String examId, MTOString originalId) {
        org.json.JSONObject draft = MTOManagerState.of(nativeHandle).store.getRecord("draft", examId);
        // "0" when the draft has no original exam.
        originalId.value = draft == null || draft.optString("existExamId").isEmpty() ? "0" : draft.optString("existExamId");
        // -1 without a draft.
        return draft == null ? -1 : 0;
    }

    public int[] localGetExamAnswerQuestionNoes(String userId) {
        // Answer question numbers.
        return MTOAnswerRecords.questionNoes(nativeHandle, userId);
    }

    public int localGetExamFavoritedCount(String examId) {
        // Favorited questions of the exam.
        return MTOManagerState.of(nativeHandle).store.countFlagged("questionMark", examId, "favorited");
    }

    public int localGetExamMasteredCount(String examId) {
        // Mastered questions of the exam.
        return MTOManagerState.of(nativeHandle).store.countFlagged("questionMark", examId, "mastered");
    }

    public int localGetExamNotedCount(String examId, MTOInteger count) {
        // Noted questions of the exam.
        count.value = MTOManagerState.of(nativeHandle).store.countFlagged("questionMark", examId, "noted");
        return 0;
    }

    public int localGetExamQuestionLogModified(String examId, MTOLong wrongModified, MTOLong favoriteModified,
                                                       MTOLong notedModified, MTOLong masteredModified) {
        // Callers pass (examId, wrong, favorite, noted, mastered).
        return MTOExamLibrary.logModified(MTOManagerState.of(nativeHandle).store, examId, wrongModified, favoriteModified, masteredModified, notedModified);
    }

    public native int[] localGetExamQuestionNoes(String examId, int[] sections);

    public int localGetExamRankDuration(String examId, MTOInteger duration) {
        // Rank duration stored for the exam.
        duration.value = MTOAnswerRecords.rankDuration(MTOAnswerRecords.store(nativeHandle), examId);
        return 0;
    }

    protected native long[] localGetExamWrongAnswers(String examId);

    public int localGetExamWrongAnswersCount(String examId, MTOInteger count) {
        // Wrong questions of the exam.
        count.value = MTOManagerState.of(nativeHandle).store.countFlagged("questionMark", examId, "wronged");
        return 0;
    }

    public String localGetFolderFullPath(String folderId) {
        // Full path of a folder.
        return MTOExamLibrary.folderFullPath(MTOManagerState.of(nativeHandle).store, folderId);
    }

    public int localGetHomeworkAnswerMarkStatus(String userId, String answerId, MTOInteger status) {
        // Status of homework marking.
        return MTOGroupCalls.markStatus(nativeHandle, userId, answerId, status);
    }

    public int localGetHomeworkStatistics(MTOInteger count, MTOLong updatedAt) {
        // Homework statistics.
        return MTOGroupCalls.homeworkStatistics(nativeHandle, count, updatedAt);
    }

    public int localGetMTGroupMemberMarkedCount(String groupId, String memberId, MTOInteger markedCount, MTOInteger totalCount) {
        // Marked and total counts for a member.
        return MTOGroupCalls.memberMarkedCount(nativeHandle, groupId, memberId, markedCount, totalCount);
    }

    public int localGetMTHomeworkMarkedCount(String homeworkId, MTOInteger count) {
        // Marked members of a homework.
        return MTOGroupCalls.markedMembers(nativeHandle, homeworkId, count);
    }

    public int localGetMarkingAnswerId(String homeworkId, MTOString answerId) {
        // The answer being marked.
        return MTOGroupCalls.markingAnswerId(nativeHandle, homeworkId, answerId);
    }

    public native int[] localGetPlainExamQuestions(String examId, int startNo, int count, int mode, int[] sections, int[] questionTypes);

    public int localGetQuestionFavorited(String examId, int questionNo, MTOInteger favorited) {
        // Reads the "favorited" flag.
        return MTOExamLibrary.getFlag(MTOManagerState.of(nativeHandle).store, examId, questionNo, "favorited", favorited);
    }

    public int localGetQuestionMastered(String examId, int questionNo, MTOInteger mastered) {
        // Reads the "mastered" flag.
        return MTOExamLibrary.getFlag(MTOManagerState.of(nativeHandle).store, examId, questionNo, "mastered", mastered);
    }

    public int localGetQuestionScores(String examId, MTODouble totalScore) {
        // Loads scores. totalScore receives the total.
        return MTOExamDerived.loadScores(MTOManagerState.of(nativeHandle).store, examId, totalScore);
    }

    public float[] localGetQuestionSectionScores() {
        // Section scores from MTOExamDerived.
        return MTOExamDerived.sectionScores();
    }

    public int localGetQuestionWrong(String examId, int questionNo, MTOInteger wrong) {
        // Reads the "wronged" flag.
        return MTOExamLibrary.getFlag(MTOManagerState.of(nativeHandle).store, examId, questionNo, "wronged", wrong);
    }

    public int localGetQuestionsCount(String examId, MTOLong count) {
        org.json.JSONObject exam = MTOManagerState.of(nativeHandle).store.getRecord("exam", examId);
        // 0 for a missing exam.
        count.value = exam == null ? 0 : exam.optInt("questionsCount");
        // -1 when missing.
        return exam == null ? -1 : 0;
    }

    public native int[] localGetRandomWrongQuestionNoes(String examId, int count);

    public int localGetUnuploadExamRankDurationCount(MTOInteger count) {
        // Always 0 with status 0.
        count.value = 0;
        return 0;
    }

    public native int localGetUnuploadQuestionLogCount(MTOInteger wrongCount, MTOInteger favoriteCount, MTOInteger masteredCount, MTOInteger notedCount);

    public int localGetUserQuestionCount(MTOInteger wrongedCount, MTOInteger favoritedCount, MTOInteger notedCount, MTOInteger masteredCount) {
        // Callers pass: wronged, favorited, noted, mastered question counts.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        // A null group counts across all exams.
        wrongedCount.value = store.countFlagged("questionMark", null, "wronged");
        favoritedCount.value = store.countFlagged("questionMark", null, "favorited");
        notedCount.value = store.countFlagged("questionMark", null, "noted");
        masteredCount.value = store.countFlagged("questionMark", null, "mastered");
        return 0;
    }

    public int localHasAds(MTOString adId, MTOString adType, MTOString adTitle, MTOString adImage, MTOString adLink, MTOString adExtra) {
        // Callers pass: id, title, imageUrl, url, appUrl, appPkgName.
        JSONArray ads = MTOManagerState.of(nativeHandle).store.getJsonSetting("daily").optJSONArray("ads");
        // No ads returns 0 with the holders untouched.
        if (ads == null || ads.length() == 0)
            return 0;
        // Only the first ad is used.
        JSONObject ad = ads.optJSONObject(0);
        adId.value = ad.optString("adId");
        adType.value = ad.optString("title");
        adTitle.value = ad.optString("imageUrl");
        adImage.value = ad.optString("url");
        adLink.value = ad.optString("appUrl");
        adExtra.value = ad.optString("appPkgName");
        // 1 means filled.
        return 1;
    }

    public boolean localHasUnuploadHomeworkAnswerMarks(String homeworkId) {
        // Whether unuploaded marks exist.
        return MTOGroupCalls.hasUnuploadedMarks(nativeHandle, homeworkId);
    }

    public native boolean localIsAutoCreatedExamSections(String examId);

    public int localMTRedoGroupHomeworkEnd(String homeworkId) {
        // Ends redo mode by deleting the record.
        MTOGroupCalls.store(nativeHandle).deleteRecord("homeworkRedo", homeworkId);
        return 0;
    }

    public int localMTRedoGroupHomeworkStart(String homeworkId) {
        // Starts redo mode by storing the record.
        MTOGroupCalls.store(nativeHandle).putRecord("homeworkRedo", homeworkId, null, MTOAccountState.json("homeworkId", homeworkId));
        return 0;
    }

    public int localMoveExam(String examId, String folderId) {
        // Moves an exam to a folder.
        return MTOExamLibrary.moveExam(MTOManagerState.of(nativeHandle).store, examId, folderId);
    }

    public int localMoveFolder(String folderId, String parentId) {
        // Moves a folder.
        return MTOExamLibrary.moveFolder(MTOManagerState.of(nativeHandle).store, folderId, parentId);
    }

    public int localPlayAds(String adId, boolean completed) {
        // Callers pass: the ad id, whether it was tapped. The counts wait for the next daily request.
        MTOLocalStore store = MTOManagerState.of(nativeHandle).store;
        JSONObject play = store.getRecord("adPlay", adId);
        store.putRecord("adPlay", adId, null, MTOAccountState.json("adId", adId,
                "played", (play == null ? 0 : play.optInt("played")) + 1, "clicked", (play == null ? 0 : play.optInt("clicked")) + (completed ? 1 : 0)));
        return 0;
    }

    public native String[] localQueryExams(String keyword, int offset, int count);

    public native long localQuestionAnswerTotalDuration(String userId);

    public int localRefreshCustomTestOrigins(String examId) {
        // Only checks that the record exists: 0 yes, -1 no.
        return MTOManagerState.of(nativeHandle).store.getRecord("customTest", examId) == null ? -1 : 0;
    }

    public int localRemoveFromWrongs(String examId, int questionNo) {
        // Clears the "wronged" flag.
        return MTOExamLibrary.setFlag(MTOManagerState.of(nativeHandle).store, examId, questionNo, "wronged", false);
    }

    public native int localSaveExamQuestionAnswerMM(String userId, int questionNo, int type, String[] filePaths, String[] fileNames, String[] descriptions);

    public int localSaveHomeworkExamAnswerUnUploaded(String homeworkId, String answerId) {
        // Marks the answer as waiting for upload.
        MTOGroupCalls.store(nativeHandle).putRecord("homeworkUpload", homeworkId, null, MTOAccountState.json("homeworkId", homeworkId, "answerId", answerId));
        return 0;
    }

    public int[] localSearchQuestion(String examId, String keyword) {
        // Matching question numbers.
        return MTOExamLibrary.searchQuestion(MTOManagerState.of(nativeHandle).store, examId, keyword);
    }

    public int localSetExamRankDuration(String examId, int duration) {
        // Stored as text under "rankDuration." plus the exam id.
        MTOAnswerRecords.store(nativeHandle).setSetting("rankDuration." + examId, String.valueOf(duration));
        return 0;
    }

    public int localSetQuestionMastered(String examId, int questionNo, boolean mastered) {
        // Sets the "mastered" flag.
        return MTOExamLibrary.setFlag(MTOManagerState.of(nativeHandle).store, examId, questionNo, "mastered", mastered);
    }

    public int localStartExamRankPause(String examId) {
        // Always 0.
        return 0;
    }

    public native int localStartUserAnswerPause(int type);

    public native int localUpdateCustomTestAnswerStatus(String examId, int questionNo, float score, int status);

    public int markHomeworkAnswerEnd(String homeworkId) {
        // Ends homework marking.
        return MTOGroupCalls.call(nativeHandle, "homework/markEnd", "homeworkId", homeworkId);
    }

    public int pqManagerQueryQuestions(String keyword, int offset, int count, MTOInteger total) {
        // Fills the cached public-question list from a search.
        return MTOServerExams.publicQuestions(nativeHandle, "questions/search", offset, count, total, "keyword", keyword);
    }

    public native int quitTeacherOrg();

    public int recoverExam(String examId) {
        // The id is sent as "mtestmId".
        return MTOServerExams.run(nativeHandle, "exams/recover", "mtestmId", examId);
    }

    public native int rejectTeacherOrg();

    public int setMTGroupAdministrator(String groupId, String memberId, boolean admin) {
        // Sets or clears admin.
        return MTOGroupCalls.call(nativeHandle, "groups/setAdmin", "groupId", groupId, "memberId", memberId, "isAdmin", admin);
    }

    public native int udbLocalDeleteAnswerPauseDuration();

    public native int udbLocalEndAnswerPause();

    public native int udbLocalGetAnswerPauseDuration(MTOInteger duration);

    public native String udbLocalGetQuestionFile(int questionId, String fileId);

    public native int udbLocalGetQuestionMastered(int questionId, MTOInteger mastered);

    public native int udbLocalStartAnswerPause();

    protected int updateEditExamOneSectionHandle(long sectionHandle, MTOInteger chprice) {
        // Saves an edited section.
        return MTOExamEditing.saveOnePart(MTOManagerState.of(nativeHandle), MTOExamStore.json(sectionHandle), chprice);
    }

    public int updateMTGroupMemberAnswer(String groupId, String memberId) {
        // Downloads the member's answer again.
        return MTOGroupCalls.downloadMemberAnswer(nativeHandle, groupId, memberId);
    }

    public int uploadHomeworkAnswerMarks(String homeworkId) {
        // Uploads marks.
        return MTOGroupCalls.uploadMarks(nativeHandle, homeworkId);
    }

    public int uploadMTGroupHomeworkAnswer(String homeworkId) {
        // Hands in the homework.
        return MTOGroupCalls.handIn(nativeHandle, homeworkId);
    }

    public native int userIdVerifyQuery(MTOInteger status, MTOInteger verified, MTOString firstName, MTOString lastName);

}
