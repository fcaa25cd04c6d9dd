/*
 * Builds the database, JNI callback, account and the exam and contact managers in start-up order,
 * all sharing one database handle and one account handle. A local server on a free port answers
 * the network calls. The tests then cover four areas. An empty store must give zero counts and
 * empty results. A daily request must cache the latest app version. The discovery home on a new
 * server must list the operator's exams. Group listing must be refused without sign-in.
 */
package com.quasavo.mtestm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.quasavo.mtestm.MTestMApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import mtestmserver.MTestMServer;

/** The start-up of MTestMApplication.appInit, then the calls the home and account tabs make. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MTOExamManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MTestMServer server;
    private MTOAccount account;
    private MTOExamManager examManager;
    private MTOContactManager contactManager;

    @Before
    public void setUp() throws Exception {
        // The application context is set first, before anything that reads it.
        MTestMApplication.sContext = RuntimeEnvironment.getApplication();
        server = MTestMServer.start(0);
        System.setProperty("mtestm.server", "http://127.0.0.1:" + server.port());
        MTOLocalDB db = MTOLocalDB.createInstance();
        db.open(folder.getRoot().getPath() + "/");
        new MTOJNICallback().setJNIEnv();
        account = new MTOAccount(db.getInstanceHandle(), "https://intl-host.example:8001", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "");
        // The client version given here, "1.2.136", is the value dailyRequestCachesLatestVersion
        // reads back as the latest version.
        account.setClientApp("15", "1.2.136", "brand", "model");
        account.setUUID("uuid");
        // Both managers are built on the same database and account handles, so they see the same
        // store and session.
        examManager = MTOExamManager.createInstance(db.getInstanceHandle(), account.getInstanceHandle());
        contactManager = MTOContactManager.createInstance(db.getInstanceHandle(), account.getInstanceHandle());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mtestm.server");
    }

    @Test
    public void homeTabOnEmptyStoreIsEmpty() {
        MTOInteger exams = new MTOInteger();
        MTOInteger answers = new MTOInteger();
        MTOInteger wrongs = new MTOInteger();

        // An empty store gives no recent exams for offset 0 and count 5.
        assertEquals(0, examManager.localGetRecentExams(0, 5).length);
        assertEquals(0, examManager.localExamStatistics(exams, answers, new MTOLong()));
        examManager.localGetUserQuestionCount(wrongs, new MTOInteger(), new MTOInteger(), new MTOInteger());
        // Each counter is 0 on an empty store, so their sum must be 0.
        assertEquals(0, exams.value + answers.value + wrongs.value);
        assertEquals(0, examManager.localGetCarousel(0, new MTOString(), new MTOString(), new MTOString(), new MTOString()));
        assertEquals(0, examManager.localHasAds(new MTOString(), new MTOString(), new MTOString(), new MTOString(), new MTOString(), new MTOString()));
        assertFalse(examManager.existUncompletedExamDownload(new MTOString()));
        assertNull(contactManager.localGetContact("1"));
    }

    @Test
    public void dailyRequestCachesLatestVersion() {
        MTOInteger isPaid = new MTOInteger();
        MTOString version = new MTOString();

        // Of the many out values, only isPaid is checked; it must be 0.
        assertEquals(0, examManager.dailyRequest(isPaid, new MTOInteger(), new MTOInteger(), new MTOLong(), new MTOInteger(),
                new MTOInteger(), new MTOInteger(), new MTOString(), new MTOString(), new MTOInteger(), new MTOInteger(), new MTOInteger()));
        assertEquals(0, isPaid.value);
        assertEquals(0, examManager.localGetAppLatestVersion(version, new MTOString()));
        assertEquals("1.2.136", version.value);
    }

    @Test
    public void discoveryHomeOnNewServerHoldsTheOperatorsExams() {
        // A new server holds two operator exams, so both the hot list and guess-you-like (offset
        // 0, up to 6) return 2.
        assertEquals(0, examManager.getDiscoveryHome());
        assertEquals(2, examManager.getDiscoveryHomeHotExams().length);
        assertEquals(2, examManager.getUserGuessYouLikeExams(0, 6).length);
    }

    @Test
    public void groupsNeedSignIn() {
        // With no user signed in, the call returns not-authorized, and getError records the same
        // code.
        assertEquals(MTOError.MTRetCode_Http_Not_Authorized, examManager.getMTGroups(new MTOInteger()));
        assertEquals(MTOError.MTRetCode_Http_Not_Authorized, examManager.getError().getRetCode());
    }
}
