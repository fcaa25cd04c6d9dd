/*
 * Invokes the private CrashHandler.saveLog by reflection, with an IllegalStateException, while ann
 * is signed in. It then expects exactly one crash log on the server, carrying ann's user id and
 * the exception message.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasavo.mtestm.CrashHandler;
import com.quasavo.mtestm.MTestMApplication;

import org.junit.Test;

import java.lang.reflect.Method;

import mtestmserver.AccountServerState;

/** The crash handler writes the crash log and the core sends it to the server. */
public class CrashTest extends AccountTestBase {
    @Test
    public void crashLogReachesTheServer() throws Exception {
        launch();
        String ann = signIn("ann");
        // saveLog is called directly, so no uncaught exception is thrown during the test.
        Method saveLog = CrashHandler.class.getDeclaredMethod("saveLog", android.content.Context.class, Throwable.class);
        saveLog.setAccessible(true);
        saveLog.invoke(CrashHandler.getInstance(), MTestMApplication.sContext, new IllegalStateException("broken screen"));

        // Exactly one log: a duplicate send or none at all both fail.
        assertEquals(1, AccountServerState.crashLogs(server).size());
        assertEquals(ann, AccountServerState.crashLogs(server).get(0).optString("userId"));
        assertTrue(AccountServerState.crashLogs(server).get(0).optString("log").contains("broken screen"));
    }
}
