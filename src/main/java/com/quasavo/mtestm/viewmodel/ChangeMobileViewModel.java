/*
 * Links a new mobile number to the account in two steps that share one busy flag. getCode makes
 * the account's request for mPhoneNumber and reports sendSuccess. changeMobile then submits the
 * password, number and code and reports changeSuccess. Both run their checks and account calls on
 * a pool thread and report failures through alertMessage on the main thread, with inputs arriving
 * earlier through the setters.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.viewinterface.IChangeMobileView;

import eu.inloop.viewmodel.AbstractViewModel;

import org.apache.commons.lang3.StringUtils;

public class ChangeMobileViewModel extends AbstractViewModel<IChangeMobileView> {

	String mPhoneNumber;
	String mPassword;
	String mVerificationCode;
	/**
	 * Shared by changeMobile and getCode, so while either request is running, a call to the other
	 * one is ignored as well.
	 */
	boolean mLoading;
	
	public ChangeMobileViewModel() {
	}
	
	@Override
	public void onCreate(Bundle arguments, Bundle savedInstanceState) {
		super.onCreate(arguments, savedInstanceState);
		mPhoneNumber = "";
		mPassword = "";
		mVerificationCode = "";
		mLoading = false;
	}
	
	@Override
	public void onBindView(IChangeMobileView view) {
		super.onBindView(view);

	}
	
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public void setVerificationCode(String code) {
		this.mVerificationCode = code;
	}
	
	public void changeMobile() {
		if(mLoading) {
			return;
		}
		mLoading = true;

		if (this.getView() != null) {
            this.getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            // Stays -1 when a check fails before the account call, which routes onPostExecute to
            // alertMessage.
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {

            	Context context = MTestMApplication.sContext;
            	
	            // Checks run in order and stop at the first failure: password (only if the account
	            // has one), empty number, empty code, then number length. For example, the number
	            // "12345" with a code set fails the last check with invalid_mobile_number.
	            if (Globals.account().pwdIsEmpty() == false) {
	            	if (StringUtils.isEmpty(mPassword) == true) {
	                    errorMessage = context.getString(R.string.password_is_empty);
	                    return null;
	                }
	            }
	            
	            if (StringUtils.isEmpty(mPhoneNumber) == true) {
            		errorMessage = context.getString(R.string.mobile_number_can_not_be_blank);
	        		return null;
	            }
	            
	            if (StringUtils.isEmpty(mVerificationCode) == true) {
            		errorMessage = context.getString(R.string.verification_code_can_not_be_blank);
	        		return null;
	            }

	            // Only the length is checked, and it must be exactly 11 characters; the characters
	            // themselves are not examined. This line is reached only after isEmpty has ruled
	            // out null.
	            if (mPhoneNumber.length() != 11) {
            		errorMessage = context.getString(R.string.invalid_mobile_number);
	        		return null;
	            }

            	MTOAccount account = Globals.account();
            	ret = account.userLinkMobileByPassword(mPassword, mPhoneNumber, mVerificationCode);
            	if(ret!=0) {
            		errorMessage = account.getError().getLocalizedMessage();
            	}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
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
                
                // Reset last, on the main thread, so that both changeMobile and getCode accept
                // calls again.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	public void getCode() {

		if(mLoading) {
			return;
		}
		mLoading = true;

		if (this.getView() != null) {
            this.getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {

            	Context context = MTestMApplication.sContext;
            	
                // Unlike changeMobile, there is no isEmpty check here. Right after onCreate,
                // mPhoneNumber is "" with length 0, so the invalid_mobile_number message is shown.
                // mPhoneNumber must not be null, since length() is called on it directly.
                if (mPhoneNumber.length() != 11) {
            		errorMessage = context.getString(R.string.invalid_mobile_number);
	        		return null;
	            }
				
            	MTOAccount account = Globals.account();
            	// A zero result from this account request leads to sendSuccess; any other result
            	// leads to the account's error text.
            	ret = account.requestMobileVCForLinkMobile(mPhoneNumber);

            	if(ret!=0) {
            		errorMessage = account.getError().getLocalizedMessage();
            	}

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().sendSuccess();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }
                
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
}
