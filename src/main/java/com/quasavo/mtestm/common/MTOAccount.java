package com.quasavo.mtestm.common;

import com.quasavo.mtestm.MainListener;

/**
 * Java side of a native account. Methods that yield companies or errors get raw native handles and
 * wrap each one in an MTOUserCompany or MTOError.
 */
public class MTOAccount {
	protected native long[] loginHandles(String serverIp, MTOInteger status);
	/**
	 * ログインします。
	 * ログイン成功するとアカウントに接続された会社のリストを返します。
	 * @param status ログインのステータスです。
	 * @return アカウントに接続された会社
	 */
	public MTOUserCompany[] login(String serverIp, MTOInteger status)
	{
		// Builds one MTOUserCompany per returned handle, in the same order. No handles gives an
		// empty array, and a null array throws NullPointerException.
		long[] handles = loginHandles(serverIp, status);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public native int 	changeHostUrl(String serverIp);
	/** クライアントアプリの情報を設定します。 */
	public native int	setClientApp(String appVersion, String appKey, String language, String platformVersion, String cameraPeripheral);
	/** 現在の言語を使ってクライアントアプリの情報を設定します。 */
	public int	setClientApp(String appKey, String appVersion, String platformVersion, String cameraPeripheral)
	{
		// The language is read at call time, so a later language change needs another call. This
		// overload takes appKey before appVersion and swaps them into the native order.
		String languageDll = MTOError.getCurrentLanguage();
		return setClientApp(appVersion, appKey, languageDll, platformVersion, cameraPeripheral);
	}
	public native int logout();
	public native int loginType();
	protected native long getErrorHandle();
	/** サーバーからのエラーを返します。エラーがなければnullを返し、アカウントが無効になった場合はログイン状態の変更を通知します。 */
	public MTOError getError()
	{
		long errorHandle = getErrorHandle();
		// A zero handle means there is no error to report.
		if (errorHandle == 0)
			return null;
		else
		{
			// Validity is checked after fetching the error, so an error that invalidated the
			// account also posts the login/logout callback. The error is still returned.
			if (!isValid())
				MainListener.getInstance().postLoginLogoutCallback();
			return new MTOError(errorHandle);
		}
	}
	protected native long[] companyUserLoginHandles(String name);
	/**
	 * 子アカウントを使って所属されている会社にログインします。
	 * ログイン成功すると会社のリストを返します。
	 * @param name ログインするユーザーネームです。
	 */
	public MTOUserCompany[] companyUserLogin(String name)
	{
		// Same wrapping as login: one company per handle, in order.
		long[] handles = companyUserLoginHandles(name);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public native void	setUserName(String userName);
	public native String userName();
	public native void	setUUID(String uuid);
	public native int 	resetUserPassword(String emailOrMobile);
	public native int 	getUserCreatedInfo(MTOInteger userId, MTOInteger dateCreated, MTOInteger companyId, MTOInteger companyDateCreated);
	public native int 	getUserIsPaid(MTOInteger isPaid);
	public native int 	getUserPolicyVersion(MTOString version);
	public native int	getAppLastVersion(MTOString version, MTOString downloadLink);
	public native long 	udbStorageQuota();
	public native int 	udbQuestionsQuota();
	public native int 	getStorage(MTOString layout, MTOLong usedBytes, MTOLong totalBytes, MTOLong usedFolders, MTOLong totalFolders, MTOInteger usedExams, MTOInteger totalExams);
	public native boolean isValid();
	public native boolean isExpired();
	public native String 	desc();
	public native void 	setDesc(String desc);
	public native boolean pwdIsEmpty();
	public native int 	updatePassword(String oldPwd, String newPwd);
	public native int 	updatePasswordByEmail(String vCode, String newPwd);
	public native int 	updatePasswordByMobile(String vCode, String newPwd);
	public native int 	requestEmailVCForUpdatePwd();
	public native int 	requestMobileVCForUpdatePwd();
	public native int 	requestMobileVCForResetPassword(String mobile);
	public native int 	mobileResetUserPassword(String mobile, String vCode, String newPwd);
	public native int 	requestMobileVCForRegister(String mobile);
	public native int 	appOSType();
	public native String osVersion();
	public native String appVersion();
	public native String clientIp();
	public native void setScreenSize(int width, int height);
	public native String userId();
	public native int pwdStrength();
	public native String name();
	public native void setName(String name);
	public native String emailAddress();
	public native void setEmailAddress(String emailAddress);
	public native boolean emailIsEmpty();
	public native String mobile();
	public native void setMobile(String mobile);
	public native boolean mobileIsExpired();
	public native boolean mobileVerified();
	public native boolean idVerified();
	public native boolean isPartner();
	protected native long[] companyMobileRegisterHandles(String user, String vCode, String pwd, int method);
	/**
	 * ユーザーは携帯番号を使って登録します。
	 * 登録成功すると会社のリストを返します。
	 */
	public MTOUserCompany[] companyMobileRegister(String mobile, String vCode, String pwd, int method)
	{
		// The mobile number is passed as the native user argument.
		long[] handles = companyMobileRegisterHandles(mobile, vCode, pwd, method);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public native int sendFeedback(String feedback);
	protected native long getCurrentCompanyHandle();
	/** 接続中の会社が存在しないとnullを返します。 */
	public MTOUserCompany getCurrentCompany()
	{
		long companyHandle = getCurrentCompanyHandle();
		// A zero handle means no company is currently connected.
		if (companyHandle == 0)
			return null;
		else
		{
			return new MTOUserCompany(companyHandle);
		}
	}
	public native String getCurrentCompanyId();
	public native int setCurrentCompanyId(String id);
	protected native long[] getCompanyHandles();
	/** ログインされたユーザーに接続された会社のリストを返します。 */
	public MTOUserCompany[] getCompanies()
	{
		long[] handles = getCompanyHandles();
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	protected native int getCompanyInfoHandle(MTOLong handle);
	/** 会社の情報を取得します。取得できないとnullを返します。 */
	public MTOUserCompany getCompanyInfo()
	{
		MTOLong handle = new MTOLong();
		// Only a status of 1 counts as success. On any other status handle.value is ignored and
		// null is returned.
		if (getCompanyInfoHandle(handle) == 1)
			return new MTOUserCompany(handle.value);
		return null;
	}
	public native int sync();
	public native int update();
	public native int uploadCrashLog(String url);
	public native boolean linkedWeixin();
	public native String wxNickname();
	protected native long[] weixinMobileLoginHandles(String mobile, String pwd, String vCode, MTOInteger status);
	/** ウェイアカウントと携帯番号を使ってログインし、会社のリストを返します。 */
	public MTOUserCompany[] weixinMobileLogin(String mobile, String pwd, String vCode, MTOInteger status)
	{
		long[] handles = weixinMobileLoginHandles(mobile, pwd, vCode, status);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public native int setHideExamRank(boolean isHidden);
	public native int requestMobileVCForWeixinLogin(String mobile);
	public native int uploadThumbnail(String absPicPath);
	public native int getThumbnail(MTOString absPicPath);
	public native boolean hasThumbnail();
	public native int deleteThumbnail();
	public native int getExamsStatistics(MTOLong test, MTOLong quiz, MTOLong note);
	protected native long[] weixinLoginHandles(String code, MTOInteger status);
	/** ウェイアカウントを使ってログインし、会社のリストを返します。 */
	public MTOUserCompany[] weixinLogin(String code, MTOInteger status)
	{
		long[] handles = weixinLoginHandles(code, status);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public native int requestMobileVCForLinkMobile(String mobile);
	public native int requestMobileVCForVerifyMobile();
	public native int verifyMobile(String vCode);
	public native int userLinkEmailAddress(String emailAddr);
	public native int userLinkEmailAddressByPassword(String emailAddr, String pwd);
	public native int userLinkMobile(String vCode, String mobile);
	public native int userLinkMobileByPassword(String mobile, String vCode, String pwd);
	public native int facebookLogin(String accessToken, String openId);
	public native int googleLogin(String idToken);
	public native int userLinkWeiXin(String vCode);
	public native int userUnlinkWeiXin();
	public native int	updateNotificationDeviceToken(String deviceToken);
	public native int 	followUser(String userId);
	public native int 	unfollowUser(String userId);
	public native int 	followCount();
	public native int 	followerCount();
	/** アカウントを無効にします。 */
	public native int userDeactivate(String vCode);
	public native int userRegister(String user);
	public native int userMobileRegister(String mobile, String vCode);
	public native int companyUserRegister(String user, String vCode, int method);
	public native void setLocation(String country, String state, String city);
	
	private long nativeHandle = 0;
	public long getInstanceHandle() { return nativeHandle; }
	
	public native void initialise(long instanceHandle, String clientApp, String clientVersion, String platformVersion, String cameraPeripheral);
	public native void dispose();
	
	/**
	 * All setup is delegated to native initialise. The constructor stores nothing itself.
	 */
	public MTOAccount(long _instanceHandle, String clientApp, String clientVersion, String platformVersion, String cameraPeripheral)
	{
		initialise(_instanceHandle, clientApp, clientVersion, platformVersion, cameraPeripheral);
	}
	
	/**
	 * Releases native state when the object is collected. Collection timing is up to the garbage
	 * collector.
	 */
	protected void finalize()
	{
		dispose();
	}
	
	/**
	 * Login type codes. The values are sparse, so match them by named constant, not as ranges or
	 * indexes.
	 */
	public static final int	MTAccountLoginType_Password		= 0;
	public static final int	MTAccountLoginType_Weixin		= 1;
	public static final int MTAccountLoginType_Facebook		= 4;
	public static final int MTAccountLoginType_AppleID      = 7;
	public static final int MTAccountLoginType_UUID         = 30;
	
	
}
