/*
 * Central publish/subscribe hub that lets parts of the app announce events such as exam, account,
 * group, homework, bundle and feedback changes to whatever objects have subscribed. Each event
 * family has its own list of listener objects, a register method that adds a listener once, an
 * unregister method that removes it, and one or more post methods. A post method does not call
 * listeners directly: it queues a Runnable on a Handler bound to the main looper, and that
 * Runnable walks the list in registration order and invokes the matching callback. Callers
 * normally share one object obtained through getInstance, so registrations and posts meet on the
 * same lists.
 */
package com.quasavo.mtestm;

import android.os.Handler;
import android.os.Looper;

import com.quasavo.mtestm.activity.feedback.AddFeedbackSessionListener;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.listenerinterface.BundleDetailListener;
import com.quasavo.mtestm.listenerinterface.BundleListener;
import com.quasavo.mtestm.listenerinterface.CustomTestListener;
import com.quasavo.mtestm.listenerinterface.EditExamListener;
import com.quasavo.mtestm.listenerinterface.ExamDetailListener;
import com.quasavo.mtestm.listenerinterface.ExamListListener;
import com.quasavo.mtestm.listenerinterface.ExamListener;
import com.quasavo.mtestm.listenerinterface.ExamReviewListener;
import com.quasavo.mtestm.listenerinterface.GroupListener;
import com.quasavo.mtestm.listenerinterface.GroupNoticeListener;
import com.quasavo.mtestm.listenerinterface.GroupsListener;
import com.quasavo.mtestm.listenerinterface.HomeworkListener;
import com.quasavo.mtestm.listenerinterface.ImportFileListener;
import com.quasavo.mtestm.listenerinterface.ImportSaveExamListener;
import com.quasavo.mtestm.listenerinterface.MyContactsListener;
import com.quasavo.mtestm.listenerinterface.NewSharesListener;
import com.quasavo.mtestm.listenerinterface.QuestionMarkListener;
import com.quasavo.mtestm.listenerinterface.ShareExamTaskListener;
import com.quasavo.mtestm.listenerinterface.UDBListener;
import com.quasavo.mtestm.listenerinterface.UserNoticesListener;
import com.quasavo.mtestm.listenerinterface.WeiXinAuthListener;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.model.GroupHomework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainListener {

    /**
     * Each list keeps subscribers for one listener interface in the order they registered, and a
     * post later calls them in that order. The lists are created once in the constructor and never
     * reassigned, so anyone holding this object always works with the same lists.
     */
    private List<ExamListListener> examListListener;
    private List<ExamListener> examListener;
    private List<AccountListener> accountListener;
    private List<ImportFileListener> importFileListener;
    private List<MyContactsListener> myContactsListener;
    private List<ShareExamTaskListener> shareExamTaskListener;
    private List<NewSharesListener> newSharesListener;
    private List<GroupsListener> groupsListener;
    private List<GroupListener> groupListener;
    /**
     * Backs the GroupNotice register, unregister and post methods despite its shorter name. It is
     * separate from groupListener and groupsListener, so a group notice post reaches none of their
     * subscribers.
     */
    private List<GroupNoticeListener> noticeListener;
    private List<AppBackFrontListener> appBackFrontListener;
    private List<HomeworkListener> homeworkListener;
    private List<ExamReviewListener> examReviewListener;
    private List<ExamDetailListener> examDetailListener;
    private List<BundleDetailListener> bundleDetailListener;
    private List<QuestionMarkListener> questionMarkListener;
    private List<WeiXinAuthListener> weixinAuthListener;
    private List<BundleListener> bundleListener;
    private List<UDBListener> udbListener;
    private List<UserNoticesListener> userNoticesListener;
    private List<CustomTestListener> customTestListener;
    private List<ImportSaveExamListener> importSaveExamListener;
    private List<AddFeedbackSessionListener> addFeedbackSessionListener;

    /**
     * Lazily created shared object returned by getInstance; it stays null until the first call.
     */
    private static MainListener instance;
    /**
     * Creates the shared object on first call while holding the class lock, so threads racing on
     * the first call run the null check one at a time and only one of them constructs it. Later
     * calls find it non-null and return that same object.
     */
    public static MainListener getInstance() {
        synchronized (MainListener.class) {
            if (instance == null) {
                instance = new MainListener();
            }
        }

        return instance;
    }

    /**
     * Static Handler attached to the main looper when the class is loaded. Every post method hands
     * its Runnable to it, which is why all listener callbacks run on the main thread no matter
     * which thread called post. Posting from the main thread still defers the callbacks until the
     * current message finishes, rather than running them inline.
     */
    public static Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gives every listener family an empty list, including editExamListener, whose field is
     * declared further down; where a field sits in the class body does not matter, because all
     * fields exist before the constructor body runs. The constructor is public, so an object built
     * with new has its own empty lists and shares no registrations with the one from getInstance.
     */
    public MainListener() {
        examListListener = new ArrayList<>();
        examListener = new ArrayList<>();
        accountListener = new ArrayList<>();
        importFileListener = new ArrayList<>();
        myContactsListener = new ArrayList<>();
        shareExamTaskListener = new ArrayList<>();
        newSharesListener = new ArrayList<>();
        groupsListener = new ArrayList<>();
        editExamListener = new ArrayList<>();
        groupListener = new ArrayList<>();
        noticeListener = new ArrayList<>();
        appBackFrontListener = new ArrayList<>();
        homeworkListener = new ArrayList<>();
        examReviewListener = new ArrayList<>();
        examDetailListener = new ArrayList<>();
        bundleDetailListener = new ArrayList<>();
        questionMarkListener = new ArrayList<>();
        weixinAuthListener = new ArrayList<>();
        bundleListener = new ArrayList<>();
        udbListener = new ArrayList<>();
        userNoticesListener = new ArrayList<>();
        customTestListener = new ArrayList<>();
        importSaveExamListener = new ArrayList<>();
        addFeedbackSessionListener = new ArrayList<>();
    }

    /**
     * The duplicate check uses contains, which compares with equals. Registering the same listener
     * twice leaves a single entry, so it is called once per post. The other regist methods follow
     * this same rule for their own lists.
     */
    public void registExamListListener(ExamListListener listener) {
        if (!examListListener.contains(listener)) examListListener.add(listener);
    }

    /**
     * Removing a listener that was never registered does nothing. Because register prevents
     * duplicates, one unregister call stops all later callbacks for that listener. This includes
     * posts already queued but not yet run, since the list is read only when the Runnable
     * executes.
     */
    public void unRegistExamListListener(ExamListListener listener) {
        if (examListListener.contains(listener)) examListListener.remove(listener);
    }

    /**
     * The Runnable reads examListListener when it runs, not when post is called. Example: with A
     * registered, a post is queued, then B registers before the main thread reaches it; both A and
     * B receive onExamOrFolderUpdated. If A unregisters in that gap instead, only B does.
     */
    public void postExamOrFolderUpdatedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ExamListListener listener : examListListener) {
                    listener.onExamOrFolderUpdated();
                }
            }
        });
    }

    public void registExamListener(ExamListener listener) {
        if (!examListener.contains(listener)) examListener.add(listener);
    }

    public void unRegistExamListener(ExamListener listener) {
        if (examListener.contains(listener)) examListener.remove(listener);
    }

    /**
     * examId is captured in the final parameter at post time, so every listener in one run gets
     * the same string. Example: two quick posts with "e1" then "e2" produce two separate runs,
     * each delivering its own id to all listeners in order.
     */
    public void postExamUpdatedCallback(final String examId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ExamListener listener : examListener) {
                    listener.onExamUpdated(examId);
                }
            }
        });
    }

    public void registAccountListener(AccountListener listener) {
        if (!accountListener.contains(listener)) accountListener.add(listener);
    }

    public void unRegistAccountListener(AccountListener listener) {
        if (accountListener.contains(listener)) accountListener.remove(listener);
    }

    /**
     * Login and logout share one callback with no argument, so the callback itself does not say
     * which of the two happened.
     */
    public void postLoginLogoutCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AccountListener listener : accountListener) {
                    listener.onAccountLoginLogout();
                }
            }
        });
    }

    /**
     * Uses the same accountListener list as the login/logout post, so every AccountListener
     * receives both kinds of event through different methods.
     */
    public void postAccountProfileChangedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AccountListener listener : accountListener) {
                    listener.onAccountProfileChanged();
                }
            }
        });
    }

    public void registImportFileListener(ImportFileListener listener) {
        if (!importFileListener.contains(listener)) importFileListener.add(listener);
    }

    public void unRegistImportFileListener(ImportFileListener listener) {
        if (importFileListener.contains(listener)) importFileListener.remove(listener);
    }

    /**
     * The File reference given at post time is handed to each listener's onFileUploaded. A null
     * file is passed through as it is, since nothing here checks it.
     */
    public void postImportFileCallback(final File file) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImportFileListener listener : importFileListener) {
                    listener.onFileUploaded(file);
                }
            }
        });
    }

    public void registMyContactsListener(MyContactsListener listener) {
        if (!myContactsListener.contains(listener)) myContactsListener.add(listener);
    }

    public void unRegistMyContactsListener(MyContactsListener listener) {
        if (myContactsListener.contains(listener)) myContactsListener.remove(listener);
    }

    /**
     * Contact changes and contact group changes are two callbacks on the same myContactsListener
     * list, so a post of either one reaches every contacts listener.
     */
    public void postContactsChangedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MyContactsListener listener : myContactsListener) {
                    listener.onContactsChanged();
                }
            }
        });
    }

    public void postContactGroupsChangedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MyContactsListener listener : myContactsListener) {
                    listener.onContactGroupsChanged();
                }
            }
        });
    }

    public void registShareExamTaskListener(ShareExamTaskListener listener) {
        if (!shareExamTaskListener.contains(listener)) shareExamTaskListener.add(listener);
    }

    public void unRegistShareExamTaskListener(ShareExamTaskListener listener) {
        if (shareExamTaskListener.contains(listener)) shareExamTaskListener.remove(listener);
    }

    /**
     * Start and stop are separate queued messages on the same handler, and the main looper runs
     * them in posting order. A start posted before a stop is therefore seen first by every
     * listener.
     */
    public void postShareExamTaskStartedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareExamTaskListener listener : shareExamTaskListener) {
                    listener.onShareExamTaskStarted();
                }
            }
        });
    }

    public void postShareExamTaskStoppedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ShareExamTaskListener listener : shareExamTaskListener) {
                    listener.onShareExamTaskStopped();
                }
            }
        });
    }

    public void registNewSharesListener(NewSharesListener listener) {
        if (!newSharesListener.contains(listener)) newSharesListener.add(listener);
    }

    public void unRegistNewSharesListener(NewSharesListener listener) {
        if (newSharesListener.contains(listener)) newSharesListener.remove(listener);
    }

    /**
     * number is a primitive int copied into the Runnable when it is created, so listeners see the
     * value from post time. Zero or negative values are forwarded unchanged.
     */
    public void postNewSharesArrivedCallback(int number) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NewSharesListener listener : newSharesListener) {
                    listener.onNewSharesArrived(number);
                }
            }
        });
    }

    /**
     * Separate from groupListener: subscribers of one are not notified by posts to the other, even
     * though both concern groups.
     */
    public void registGroupsListener(GroupsListener listener) {
        if (!groupsListener.contains(listener)) groupsListener.add(listener);
    }

    public void unRegistGroupsListener(GroupsListener listener) {
        if (groupsListener.contains(listener)) groupsListener.remove(listener);
    }

    public void postGroupsUpdatedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupsListener listener : groupsListener) {
                    listener.onGroupsUpdated();
                }
            }
        });
    }

    public void registGroupListener(GroupListener listener) {
        if (!groupListener.contains(listener)) groupListener.add(listener);
    }

    public void unRegistGroupListener(GroupListener listener) {
        if (groupListener.contains(listener)) groupListener.remove(listener);
    }

    public void postGroupUpdatedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupListener listener : groupListener) {
                    listener.onGroupUpdated();
                }
            }
        });
    }

    /**
     * Declared here next to its methods rather than with the other lists, but it is still assigned
     * its empty list in the constructor before any register or post call can use it.
     */
    private List<EditExamListener> editExamListener;

    public void registEditExamListener(EditExamListener listener) {
        if (!editExamListener.contains(listener)) editExamListener.add(listener);
    }

    public void unRegistEditExamListener(EditExamListener listener) {
        if (editExamListener.contains(listener)) editExamListener.remove(listener);
    }

    /**
     * Both ids are captured at post time and handed to every listener in the same order, original
     * id first.
     */
    public void postEditExamSavedCallback(final String origExamId, final String examId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EditExamListener listener : editExamListener) {
                    listener.onEditExamSaved(origExamId, examId);
                }
            }
        });
    }

    public void registGroupNoticeListener(GroupNoticeListener listener) {
        if (!noticeListener.contains(listener)) noticeListener.add(listener);
    }

    public void unRegistGroupNoticeListener(GroupNoticeListener listener) {
        if (noticeListener.contains(listener)) noticeListener.remove(listener);
    }

    public void postGroupNoticesUpdatedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GroupNoticeListener listener : noticeListener) {
                    listener.onGroupNoticesUpdated();
                }
            }
        });
    }

    public void registAppBackFrontListener(AppBackFrontListener listener) {
        if (!appBackFrontListener.contains(listener)) appBackFrontListener.add(listener);
    }

    public void unRegistAppBackFrontListener(AppBackFrontListener listener) {
        if (appBackFrontListener.contains(listener)) appBackFrontListener.remove(listener);
    }

    /**
     * Back-to-front and front-to-back events share appBackFrontListener. Because both go through
     * the same main-looper queue, listeners see the transitions in the order they were posted.
     */
    public void postFromBackToFrontCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppBackFrontListener listener : appBackFrontListener) {
                    listener.onListenerFromBackToFront();
                }
            }
        });
    }

    public void postFromFrontToBackCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AppBackFrontListener listener : appBackFrontListener) {
                    listener.onListenerFromFrontToBack();
                }
            }
        });
    }

    public void registHomeworkListener(HomeworkListener listener) {
        if (!homeworkListener.contains(listener)) homeworkListener.add(listener);
    }

    public void unRegistHomeworkListener(HomeworkListener listener) {
        if (homeworkListener.contains(listener)) homeworkListener.remove(listener);
    }

    /**
     * Three homework events share homeworkListener: hand-in success with no data, and update or
     * delete carrying a GroupHomework.
     */
    public void postHomeworkHandedInSuccessCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (HomeworkListener listener : homeworkListener) {
                    listener.onHomeworkHandedInSuccess();
                }
            }
        });
    }

    /**
     * The same GroupHomework reference goes to every listener, so a change one listener makes to
     * the object is visible to the listeners called after it in the same run.
     */
    public void postHomeworkUpdatedCallback(final GroupHomework homework) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (HomeworkListener listener : homeworkListener) {
                    listener.onHomeworkUpdated(homework);
                }
            }
        });
    }

    public void postHomeworkDeletedCallback(final GroupHomework homework) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (HomeworkListener listener : homeworkListener) {
                    listener.onHomeworkDeleted(homework);
                }
            }
        });
    }

    public void registExamReviewListener(ExamReviewListener listener) {
        if (!examReviewListener.contains(listener)) examReviewListener.add(listener);
    }

    public void unRegistExamReviewListener(ExamReviewListener listener) {
        if (examReviewListener.contains(listener)) examReviewListener.remove(listener);
    }

    public void postExamReviewSavedCallback(final ExamReview review) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ExamReviewListener listener : examReviewListener) {
                    listener.onExamReviewSaved(review);
                }
            }
        });
    }

    public void registExamDetailListener(ExamDetailListener listener) {
        if (!examDetailListener.contains(listener)) examDetailListener.add(listener);
    }

    public void unRegistExamDetailListener(ExamDetailListener listener) {
        if (examDetailListener.contains(listener)) examDetailListener.remove(listener);
    }

    /**
     * serverId is forwarded unchanged to all registered ExamDetailListener objects. If several are
     * registered, each one gets the same onGotoExamDetail call.
     */
    public void postGotoExamDetailCallback(final String serverId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ExamDetailListener listener : examDetailListener) {
                    listener.onGotoExamDetail(serverId);
                }
            }
        });
    }

    public void registBundleDetailListener(BundleDetailListener listener) {
        if (!bundleDetailListener.contains(listener)) bundleDetailListener.add(listener);
    }

    public void unRegistBundleDetailListener(BundleDetailListener listener) {
        if (bundleDetailListener.contains(listener)) bundleDetailListener.remove(listener);
    }

    /**
     * isEdit is copied at post time alongside bundleId. Example: a call with ("b1", true) gives
     * every listener onGotoEditingBundleDetail("b1", true), even if the caller posts again with
     * false before the first run.
     */
    public void postGotoEditingBundleDetailCallback(final String bundleId, final boolean isEdit) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BundleDetailListener listener : bundleDetailListener) {
                    listener.onGotoEditingBundleDetail(bundleId, isEdit);
                }
            }
        });
    }

    public void registQuestionMarkListener(QuestionMarkListener listener) {
        if (!questionMarkListener.contains(listener)) questionMarkListener.add(listener);
    }

    public void unRegistQuestionMarkListener(QuestionMarkListener listener) {
        if (questionMarkListener.contains(listener)) questionMarkListener.remove(listener);
    }

    public void postQuestionMarkedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (QuestionMarkListener listener : questionMarkListener) {
                    listener.onQuestionMarked();
                }
            }
        });
    }

    public void registWeiXinAuthListener(WeiXinAuthListener listener) {
        if (!weixinAuthListener.contains(listener)) weixinAuthListener.add(listener);
    }

    public void unRegistWeiXinAuthListener(WeiXinAuthListener listener) {
        if (weixinAuthListener.contains(listener)) weixinAuthListener.remove(listener);
    }

    /**
     * The code string is captured at post time and passed to every WeiXinAuthListener that is
     * registered when the Runnable runs.
     */
    public void postWeiXinAuthSuccessCallback(final String code) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WeiXinAuthListener listener : weixinAuthListener) {
                    listener.onWeiXinAuthSuccess(code);
                }
            }
        });
    }

    public void registBundleListener(BundleListener listener) {
        if (!bundleListener.contains(listener)) bundleListener.add(listener);
    }

    public void unRegistBundleListener(BundleListener listener) {
        if (bundleListener.contains(listener)) bundleListener.remove(listener);
    }

    public void postBundleUpdatedCallback(final String bundleId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BundleListener listener : bundleListener) {
                    listener.onBundleUpdated(bundleId);
                }
            }
        });
    }

    /**
     * Shares bundleListener with the update post, so every BundleListener receives purchase events
     * through onBundlePurchased as well as update events.
     */
    public void postBundlePurchasedCallback(final String bundleId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BundleListener listener : bundleListener) {
                    listener.onBundlePurchased(bundleId);
                }
            }
        });
    }

    public void registUDBListener(UDBListener listener) {
        if (!udbListener.contains(listener)) udbListener.add(listener);
    }

    public void unRegistUDBListener(UDBListener listener) {
        if (udbListener.contains(listener)) udbListener.remove(listener);
    }

    /**
     * Category and question changes are two argument-free callbacks on udbListener; neither names
     * the changed item.
     */
    public void postUDBCategoryChangedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UDBListener listener : udbListener) {
                    listener.onUDBCategoryChanged();
                }
            }
        });
    }

    public void postUDBQuestionChangedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UDBListener listener : udbListener) {
                    listener.onUDBQuestionChanged();
                }
            }
        });
    }

    public void registUserNoticesListener(UserNoticesListener listener) {
        if (!userNoticesListener.contains(listener)) userNoticesListener.add(listener);
    }

    public void unRegistUserNoticesListener(UserNoticesListener listener) {
        if (userNoticesListener.contains(listener)) userNoticesListener.remove(listener);
    }

    /**
     * Carries no count; listeners are told only that the unread state changed.
     */
    public void postUnreadUserNoticeChangedCallback() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UserNoticesListener listener : userNoticesListener) {
                    listener.onUnreadUserNoticeChanged();
                }
            }
        });
    }

    public void registCustomTestListener(CustomTestListener listener) {
        if (!customTestListener.contains(listener)) customTestListener.add(listener);
    }

    public void unRegistCustomTestListener(CustomTestListener listener) {
        if (customTestListener.contains(listener)) customTestListener.remove(listener);
    }

    /**
     * Delivers the exam id to CustomTestListener subscribers only. ExamListener subscribers are
     * not notified, even though postExamUpdatedCallback also takes an exam id.
     */
    public void postCustomTestUpdatedCallback(final String examId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CustomTestListener listener : customTestListener) {
                    listener.onCustomTestUpdated(examId);
                }
            }
        });
    }

    public void registImportSaveExamListener(ImportSaveExamListener listener) {
        if (!importSaveExamListener.contains(listener)) importSaveExamListener.add(listener);
    }

    public void unRegistImportSaveExamListener(ImportSaveExamListener listener) {
        if (importSaveExamListener.contains(listener)) importSaveExamListener.remove(listener);
    }

    public void postImportSaveExamSuccess() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ImportSaveExamListener listener : importSaveExamListener) {
                    listener.onImportSaveExamSuccess();
                }
            }
        });
    }

    /**
     * AddFeedbackSessionListener comes from the activity package rather than listenerinterface,
     * but it is registered and notified exactly like the others.
     */
    public void registAddFeedbackSessionListener(AddFeedbackSessionListener listener) {
        if (!addFeedbackSessionListener.contains(listener)) addFeedbackSessionListener.add(listener);
    }

    public void unRegistAddFeedbackSessionListener(AddFeedbackSessionListener listener) {
        if (addFeedbackSessionListener.contains(listener)) addFeedbackSessionListener.remove(listener);
    }

    /**
     * Shares addFeedbackSessionListener with postFeedbackReplyArrived, so every subscriber
     * receives both session-added and reply-arrived events.
     */
    public void postAddFeedbackSessionSuccess() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AddFeedbackSessionListener listener : addFeedbackSessionListener) {
                    listener.onAddFeedbackSessionSuccess();
                }
            }
        });
    }

    /**
     * feedbackId is captured when the post is made and passed unchanged to every listener in
     * addFeedbackSessionListener.
     */
    public void postFeedbackReplyArrived(final String feedbackId) {
        // Like the other posts, this queues the work and returns at once; the caller gets no
        // signal about whether any listener was registered or called.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AddFeedbackSessionListener listener : addFeedbackSessionListener) {
                    listener.onFeedbackReplyArrived(feedbackId);
                }
            }
        });
    }
}
