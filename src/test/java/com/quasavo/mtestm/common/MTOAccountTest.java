/*
 * Runs MTOAccount against an in-process MTestMServer, with its local database in a temporary
 * folder. Each test starts from a freshly registered account and then checks one area: login,
 * error mapping for a bad password, behaviour with the server down, a session read back by a new
 * database instance, or logout.
 */
package com.quasavo.mtestm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import mtestmserver.MTestMServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MTOAccountTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MTestMServer server;
    private MTOAccount account;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; the mtestm.server property then carries that
        // address and is cleared again in tearDown.
        server = MTestMServer.start(0);
        System.setProperty("mtestm.server", "http://127.0.0.1:" + server.port());
        MTOLocalDB db = MTOLocalDB.createInstance();
        // The folder path needs the trailing slash.
        db.open(folder.getRoot().getPath() + "/");
        account = new MTOAccount(db.getInstanceHandle(), "https://intl-host.example:8001", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "");
        account.setName("Ann");
        account.setUserName("ann@example.com");
        // Registration must return 0, so every test begins with a known account and password.
        assertEquals(0, account.userRegister("Secret-123"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mtestm.server");
    }

    @Test
    public void loginAfterRegisterSignsIn() {
        MTOInteger status = new MTOInteger();
        account.login("Secret-123", status);

        assertEquals(0, status.value);
        assertTrue(account.isValid());
        assertEquals("ann@example.com", account.userName());
        assertEquals("Ann", account.name());
    }

    @Test
    public void wrongPasswordGivesServerError() {
        MTOInteger status = new MTOInteger();
        account.login("wrong", status);

        MTOError error = account.getError();
        // A bad password comes back as an HTTP bad-request return code with server error code 3
        // and an English message.
        assertEquals(MTOError.MTRetCode_Http_Bad_Request, error.getRetCode());
        assertEquals(3, error.getErrorCode());
        assertEquals("Wrong user name or password.", error.getLocalizedMessage("en"));
    }

    @Test
    public void serverDownGivesNoInternet() {
        // With the server stopped before login, both the status and the stored error carry the
        // no-internet code.
        server.stop();
        MTOInteger status = new MTOInteger();
        account.login("Secret-123", status);

        assertEquals(MTOError.MTRetCode_No_Internet, status.value);
        assertEquals(MTOError.MTRetCode_No_Internet, account.getError().getRetCode());
    }

    @Test
    public void sessionOutlivesRestart() {
        account.login("Secret-123", new MTOInteger());
        // A second database instance on the same folder stands in for an app restart; the new
        // account must find the saved session.
        MTOLocalDB db = MTOLocalDB.createInstance();
        db.open(folder.getRoot().getPath() + "/");
        MTOAccount restarted = new MTOAccount(db.getInstanceHandle(), "https://intl-host.example:8001", "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "");

        assertTrue(restarted.isValid());
        assertEquals(0, restarted.sync());
    }

    @Test
    public void logoutEndsSession() {
        account.login("Secret-123", new MTOInteger());
        account.logout();

        // After logout the session counts as expired and the user id is empty.
        assertTrue(account.isExpired());
        assertEquals("", account.userId());
    }
}
