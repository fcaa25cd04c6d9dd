/*
 * Links a new email address to the account. The view feeds in the email and password through the
 * setters. changeEmail checks them on a pool thread and calls the account's linking method. Then,
 * on the main thread, it stops the indicator and reports either success or an error message to the
 * view.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.viewinterface.IChangeEmailView;

import eu.inloop.viewmodel.AbstractViewModel;

import org.apache.commons.lang3.StringUtils;

public class ChangeEmailViewModel extends AbstractViewModel<IChangeEmailView> {

	String mEmail;
	String mPassword;
	/**
	 * True from the start of changeEmail until its onPostExecute finishes; while it is set,
	 * further changeEmail calls are ignored.
	 */
	boolean mLoading;
	
	public ChangeEmailViewModel() {
	}
	
	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		mEmail = "";
		mPassword = "";
		mLoading = false;
	}
	
	@Override
	public void onBindView(IChangeEmailView view) {
		super.onBindView(view);

	}
	
	public void setEmail(String email) {
		this.mEmail = email;
	}
	
	public String getEmail() {
		return this.mEmail;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public void changeEmail() {
		if(mLoading) {
			return;
		}
		mLoading = true;

		if (this.getView() != null) {
            this.getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            // Starts at -1 so that a validation failure, which returns before the account call,
            // falls into the error branch with its errorMessage.
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {

            	Context context = MTestMApplication.sContext;
            	
            	MTOAccount account = Globals.account();
            	
	            // A password is demanded only when the account already has one, so an account
	            // without a password can link with an empty mPassword.
	            if (Globals.account().pwdIsEmpty() == false) {
	            	if (StringUtils.isEmpty(mPassword) == true) {
	                    errorMessage = context.getString(R.string.password_is_empty);
	                    return null;
	                }
	            }

	            if (StringUtils.isEmpty(mEmail) == true) {
	                errorMessage = context.getString(R.string.email_address_is_empty);
	                return null;
	            }
            	
            	ret = account.userLinkEmailAddressByPassword(mPassword, mEmail);
            	// Any non-zero result counts as failure, and the message shown comes from the
            	// account's last error.
            	if(ret!=0) {
            		errorMessage = account.getError().getLocalizedMessage();
            	}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().changeSuccess();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }
                
                // Cleared on the main thread only after the outcome is shown, which lets
                // changeEmail run again.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
}
