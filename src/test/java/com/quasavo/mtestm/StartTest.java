package com.quasavo.mtestm;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.quasavo.mtestm.fragment.HomeFragment;

import org.junit.Test;

/** The launcher opens the splash, which starts the core and opens MainActivity on its home tab. */
public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensMainActivityOnTheHomeTab() {
        MainActivity main = launch();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("local-exam-fragment");
        assertTrue(home instanceof HomeFragment);
        assertTrue(home.isVisible());
        assertTrue(Globals.isAppInitCalled());
    }
}
