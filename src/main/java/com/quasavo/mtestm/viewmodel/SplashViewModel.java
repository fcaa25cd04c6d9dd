/*
 * Supplies the splash screen with the terms of use and privacy policy page links, choosing a
 * regional host from Globals and adding the current language.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.viewinterface.ISplashView;

import eu.inloop.viewmodel.AbstractViewModel;

public class SplashViewModel extends AbstractViewModel<ISplashView> {

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);
    }

    @Override
    public void onBindView(ISplashView view) {
        super.onBindView(view);
    }

    /**
     * The regional host replaces the default when either Globals.isMTestMCN or
     * Globals.isMTestMEECN is true. String.format then appends the page path, the single_page=true
     * flag and the lang value from MTOError.getCurrentLanguage; getPrivacyPolicyUrl builds its
     * link the same way.
     */
    public String getTermsOfUseUrl() {
        String host = "https://quiz-portal.example";

        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            host = "https://quiz-portal-cn.example";
        }

        return String.format("%s/termsuse?single_page=true&lang=%s", host, MTOError.getCurrentLanguage());
    }

    public String getPrivacyPolicyUrl() {
        String host = "https://quiz-portal.example";

        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            host = "https://quiz-portal-cn.example";
        }

        return String.format("%s/privacy?single_page=true&lang=%s", host, MTOError.getCurrentLanguage());
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
