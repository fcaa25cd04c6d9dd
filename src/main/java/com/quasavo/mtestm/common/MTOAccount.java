/*
 * Client-side account API. Each method looks up the MTOAccountState registered under nativeHandle,
 * then either reads cached session, user, profile or client-app values from it or sends a request
 * to a named server endpoint through its call or run methods. Methods that return companies first
 * get an array of registry handles and then wrap each handle in an MTOUserCompany. The constructor
 * registers the state and dispose removes it, so the object should not be used after dispose.
 * Native methods sit beside the Java ones.
 */
package com.quasavo.mtestm.common;

import com.quasavo.mtestm.MainListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTOAccount {
	/**
	 * Returns company handles on success and an empty array on failure. status receives 0 or the
	 * error's return code, so callers must check status rather than the array length, which is
	 * also zero for an account with no companies.
	 */
	protected long[] loginHandles(String serverIp, MTOInteger status) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("account/login", MTOAccountState.json("userName", account.sessionString("userName"),
				"password", serverIp, "uuid", account.sessionString("uuid"), "clientApp", account.clientApp()), account.errors);
		// A null response marks a failed call; the return code is then taken from the error
		// recorded in account.errors.
		if (response == null) {
			status.value = new MTOError(account.errors.handle()).getRetCode();
			return new long[0];
		}
		// Records the response as the signed-in session, with the password login type, before the
		// company list is read.
		account.signIn(response, MTAccountLoginType_Password);
		status.value = 0;
		return getCompanyHandles();
	}
	/**
	 * ログインします。
	 * ログイン成功するとアカウントに接続された会社のリストを返します。
	 * @param status ログインのステータスです。
	 * @return アカウントに接続された会社
	 */
	public MTOUserCompany[] login(String serverIp, MTOInteger status)
	{
		long[] handles = loginHandles(serverIp, status);
		// Builds one MTOUserCompany per handle, in the same order; a failed login yields an empty
		// array.
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public int changeHostUrl(String serverIp) {
		MTOAccountState.of(nativeHandle).client.setHostUrl(serverIp);
		return 0;
	}
	/** クライアントアプリの情報を設定します。 */
	public int setClientApp(String appVersion, String appKey, String language, String platformVersion, String cameraPeripheral) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		account.setClientApp("appVersion", appVersion);
		account.setClientApp("appKey", appKey);
		account.setClientApp("language", language);
		account.setClientApp("platformVersion", platformVersion);
		account.setClientApp("cameraPeripheral", cameraPeripheral);
		return 0;
	}
	/** 現在の言語を使ってクライアントアプリの情報を設定します。 */
	public int	setClientApp(String appKey, String appVersion, String platformVersion, String cameraPeripheral)
	{
		// The parameter order differs from the five-argument overload: appKey comes first here and
		// is passed on in the second position there.
		String languageDll = MTOError.getCurrentLanguage();
		return setClientApp(appVersion, appKey, languageDll, platformVersion, cameraPeripheral);
	}
	public int logout() {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		// The logout request is sent only while signed in, and its result is ignored. signOut runs
		// in every case, so local state is cleared even when the request fails.
		if (account.signedIn())
			account.call("account/logout", new JSONObject(), account.errors);
		account.signOut();
		return 0;
	}
	public int loginType() {
		return MTOAccountState.of(nativeHandle).sessionInt("loginType");
	}
	protected long getErrorHandle() {
		return MTOAccountState.of(nativeHandle).errors.handle();
	}
	/** サーバーからのエラーを返します。エラーがなければnullを返し、アカウントが無効になった場合はログイン状態の変更を通知します。 */
	public MTOError getError()
	{
		long errorHandle = getErrorHandle();
		// A zero handle means no error is recorded.
		if (errorHandle == 0)
			return null;
		else
		{
			// If the account is no longer signed in, the login/logout callback is posted, so
			// listeners learn of the state change before the error is returned.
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
		long[] handles = companyUserLoginHandles(name);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public void setUserName(String userName) {
		MTOAccountState.of(nativeHandle).set("userName", userName);
	}
	public String userName() {
		return MTOAccountState.of(nativeHandle).sessionString("userName");
	}
	public void setUUID(String uuid) {
		MTOAccountState.of(nativeHandle).set("uuid", uuid);
	}
	public int resetUserPassword(String emailOrMobile) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/resetPassword", MTOAccountState.json("emailAddress", emailOrMobile));
	}
	public int getUserCreatedInfo(MTOInteger userId, MTOInteger dateCreated, MTOInteger companyId, MTOInteger companyDateCreated) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("account/createdInfo", new JSONObject(), account.errors);
		// The return code is taken before a null response is replaced by an empty object. optInt
		// lookups on that empty object give 0, so every out-parameter is zeroed on failure.
		int ret = account.retCode(response);
		if (response == null)
			response = new JSONObject();
		userId.value = response.optInt("exams");
		dateCreated.value = response.optInt("bundles");
		companyId.value = response.optInt("groups");
		companyDateCreated.value = response.optInt("companies");
		return ret;
	}
	public native int 	getUserIsPaid(MTOInteger isPaid);
	public native int 	getUserPolicyVersion(MTOString version);
	public int getAppLastVersion(MTOString version, MTOString downloadLink) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("app/daily", new JSONObject(), account.errors);
		// As in getUserCreatedInfo, a failed call leaves both out-parameters as empty strings
		// while ret carries the error.
		int ret = account.retCode(response);
		if (response == null)
			response = new JSONObject();
		version.value = response.optString("latestVersion");
		downloadLink.value = response.optString("latestVersionNote");
		return ret;
	}
	public native long 	udbStorageQuota();
	public int udbQuestionsQuota() {
		// Read from the cached user object, so the value reflects the last sync.
		return MTOAccountState.of(nativeHandle).user().optInt("udbQuestionsQuota");
	}
	public int getStorage(MTOString layout, MTOLong usedBytes, MTOLong totalBytes, MTOLong usedFolders, MTOLong totalFolders, MTOInteger usedExams, MTOInteger totalExams) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("account/storage", new JSONObject(), account.errors);
		// Every out-parameter is filled even on failure: numbers become 0 and layout becomes the
		// empty string. totalExams is a 0 or 1 flag taken from a boolean field.
		int ret = account.retCode(response);
		if (response == null)
			response = new JSONObject();
		layout.value = response.optString("statusId");
		usedBytes.value = response.optLong("usedStorage");
		totalBytes.value = response.optLong("storageQuota");
		usedFolders.value = response.optLong("monthDownloadQuestions");
		totalFolders.value = response.optLong("monthQuestionsQuota");
		usedExams.value = response.optInt("signupType");
		totalExams.value = response.optBoolean("hideExamRank") ? 1 : 0;
		return ret;
	}
	public boolean isValid() {
		// isValid and isExpired read the same signed-in flag, so each returns the negation of the
		// other.
		return MTOAccountState.of(nativeHandle).signedIn();
	}
	public boolean isExpired() {
		return !MTOAccountState.of(nativeHandle).signedIn();
	}
	public String desc() {
		return MTOAccountState.of(nativeHandle).profileString("desc");
	}
	public void setDesc(String desc) {
		MTOAccountState.of(nativeHandle).setProfile("desc", desc);
	}
	public boolean pwdIsEmpty() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("pwdIsEmpty");
	}
	public int updatePassword(String oldPwd, String newPwd) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/updatePassword", MTOAccountState.json("oldPassword", oldPwd, "newPassword", newPwd));
	}
	public int updatePasswordByEmail(String vCode, String newPwd) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/updatePasswordByEmail", MTOAccountState.json("code", vCode, "newPassword", newPwd));
	}
	public native int 	updatePasswordByMobile(String vCode, String newPwd);
	public int requestEmailVCForUpdatePwd() {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/emailCode", new JSONObject());
	}
	public native int 	requestMobileVCForUpdatePwd();
	public native int 	requestMobileVCForResetPassword(String mobile);
	public native int 	mobileResetUserPassword(String mobile, String vCode, String newPwd);
	public native int 	requestMobileVCForRegister(String mobile);
	public int appOSType() {
		// A constant: this method reports the Android OS type no matter what platform string was
		// set.
		return MTOUser.MTAppOSType_Android;
	}
	public String osVersion() {
		return MTOAccountState.of(nativeHandle).clientApp().optString("platformVersion");
	}
	public String appVersion() {
		return MTOAccountState.of(nativeHandle).clientApp().optString("appVersion");
	}
	public native String clientIp();
	public void setScreenSize(int width, int height) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		// Width and height go into the client-app data alongside the values set by setClientApp.
		account.setClientApp("screenWidth", width);
		account.setClientApp("screenHeight", height);
	}
	public String userId() {
		return MTOAccountState.of(nativeHandle).user().optString("userId");
	}
	public int pwdStrength() {
		return MTOAccountState.of(nativeHandle).user().optInt("pwdStrength");
	}
	public String name() {
		return MTOAccountState.of(nativeHandle).profileString("name");
	}
	public void setName(String name) {
		MTOAccountState.of(nativeHandle).setProfile("name", name);
	}
	public String emailAddress() {
		return MTOAccountState.of(nativeHandle).profileString("emailAddress");
	}
	public void setEmailAddress(String emailAddress) {
		MTOAccountState.of(nativeHandle).setProfile("emailAddress", emailAddress);
	}
	public boolean emailIsEmpty() {
		return emailAddress().isEmpty();
	}
	public String mobile() {
		return MTOAccountState.of(nativeHandle).profileString("mobile");
	}
	public void setMobile(String mobile) {
		MTOAccountState.of(nativeHandle).setProfile("mobile", mobile);
	}
	public boolean mobileIsExpired() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("mobileIsExpired");
	}
	public boolean mobileVerified() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("mobileVerified");
	}
	public boolean idVerified() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("idVerified");
	}
	public boolean isPartner() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("isPartner");
	}
	protected native long[] companyMobileRegisterHandles(String user, String vCode, String pwd, int method);
	/**
	 * ユーザーは携帯番号を使って登録します。
	 * 登録成功すると会社のリストを返します。
	 */
	public MTOUserCompany[] companyMobileRegister(String mobile, String vCode, String pwd, int method)
	{
		long[] handles = companyMobileRegisterHandles(mobile, vCode, pwd, method);
		MTOUserCompany[] companies = new MTOUserCompany[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			companies[i] = new MTOUserCompany(handles[i]);
		}
		return companies;
	}
	public native int sendFeedback(String feedback);
	protected long getCurrentCompanyHandle() {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		String companyId = account.sessionString("currentCompanyId");
		JSONArray companies = account.companies();
		for (int i = 0; i < companies.length(); i++) {
			// An empty current id never matches, so 0 is returned until a company id is set. A
			// match registers that company's JSON object and returns its handle.
			if (!companyId.isEmpty() && companyId.equals(companies.optJSONObject(i).optString("companyId")))
				return MTOHandleRegistry.put(companies.optJSONObject(i));
		}
		// 0 means there is no current company; getCurrentCompany maps it to null.
		return 0;
	}
	/** 接続中の会社が存在しないとnullを返します。 */
	public MTOUserCompany getCurrentCompany()
	{
		long companyHandle = getCurrentCompanyHandle();
		if (companyHandle == 0)
			return null;
		else
		{
			return new MTOUserCompany(companyHandle);
		}
	}
	public String getCurrentCompanyId() {
		return MTOAccountState.of(nativeHandle).sessionString("currentCompanyId");
	}
	public int setCurrentCompanyId(String id) {
		MTOAccountState.of(nativeHandle).set("currentCompanyId", id);
		return 0;
	}
	protected long[] getCompanyHandles() {
		return MTOManagerState.handles(MTOAccountState.of(nativeHandle).companies());
	}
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
	protected int getCompanyInfoHandle(MTOLong handle) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("account/companyInfo", MTOAccountState.json("companyId", getCurrentCompanyId()), account.errors);
		// On failure the handle is 0; on success it refers to the company object in the response.
		handle.value = response == null ? 0 : MTOHandleRegistry.put(response.optJSONObject("company"));
		// Success is reported as 1, not 0, and getCompanyInfo tests for exactly 1.
		return response == null ? account.retCode(null) : 1;
	}
	/** 会社の情報を取得します。取得できないとnullを返します。 */
	public MTOUserCompany getCompanyInfo()
	{
		MTOLong handle = new MTOLong();
		if (getCompanyInfoHandle(handle) == 1)
			return new MTOUserCompany(handle.value);
		return null;
	}
	public int sync() {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("account/info", new JSONObject(), account.errors);
		// Only the user object is replaced. Getters such as userId, pwdStrength and the follow
		// counts read it, so they show values from the last sync.
		if (response == null)
			return new MTOError(account.errors.handle()).getRetCode();
		account.set("user", response.optJSONObject("user"));
		return 0;
	}
	public int update() {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		// Sends the name and desc values read from the cached profile; call it after setName or
		// setDesc to submit them.
		return account.run("account/update", MTOAccountState.json("name", name(), "desc", desc()));
	}
	public int uploadCrashLog(String url) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		final JSONObject request;
		try {
			// The whole crash log is read into memory and sent as one UTF-8 string field.
			request = MTOAccountState.json("log", new String(java.nio.file.Files.readAllBytes(new java.io.File(url).toPath()), "UTF-8"));
		} catch (java.io.IOException e) {
			// An unreadable file returns whatever account.errors.fail gives for code -1, and no
			// request is sent.
			return account.errors.fail(-1, 0, "");
		}
		// A one-element array lets the lambda write the result. It starts as the no-internet code,
		// which the caller receives if the upload has not finished within the wait.
		final int[] ret = {MTOError.MTRetCode_No_Internet};
		Thread upload = new Thread(() -> ret[0] = account.run("app/crashLog", request));
		upload.start();
		try {
			// Waits at most 10000 ms (10 seconds). On timeout the thread keeps running and its
			// later result is not returned.
			upload.join(10000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up the stack can still see it.
			Thread.currentThread().interrupt();
		}
		return ret[0];
	}
	public boolean linkedWeixin() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("linkedWeixin");
	}
	public String wxNickname() {
		return MTOAccountState.of(nativeHandle).user().optString("wxNickname");
	}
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
	public int setHideExamRank(boolean isHidden) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/hideExamRank", MTOAccountState.json("hideExamRank", isHidden));
	}
	public native int requestMobileVCForWeixinLogin(String mobile);
	public int uploadThumbnail(String absPicPath) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		byte[] image;
		try {
			image = java.nio.file.Files.readAllBytes(new java.io.File(absPicPath).toPath());
		} catch (java.io.IOException e) {
			return account.errors.fail(-1, 0, "");
		}
		int ret = account.run("account/uploadThumbnail", MTOAccountState.json("image", android.util.Base64.encodeToString(image, android.util.Base64.NO_WRAP)));
		// After a successful upload the user data is resynced so cached fields such as
		// hasThumbnail are refreshed; the sync result becomes the return value.
		return ret == 0 ? sync() : ret;
	}
	public int getThumbnail(MTOString absPicPath) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		// Cleared first so any failure leaves an empty path.
		absPicPath.value = "";
		JSONObject response = account.call("users/thumbnail", MTOAccountState.json("userId", userId()), account.errors);
		if (response == null)
			return account.retCode(null);
		// Saved as thumbnail_<userId>.jpg in the account's local store folder, overwriting an
		// earlier copy for the same user.
		java.io.File file = new java.io.File(account.store.folder(), "thumbnail_" + userId() + ".jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			out.write(android.util.Base64.decode(response.optString("image"), android.util.Base64.DEFAULT));
		} catch (java.io.IOException e) {
			return account.errors.fail(-1, 0, "");
		}
		absPicPath.value = file.getAbsolutePath();
		// Success is 1 here, unlike the 0 that run reports as success elsewhere in this class.
		return 1;
	}
	public boolean hasThumbnail() {
		return MTOAccountState.of(nativeHandle).user().optBoolean("hasThumbnail");
	}
	public int deleteThumbnail() {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		int ret = account.run("account/deleteThumbnail", new JSONObject());
		// Resyncs after success, as uploadThumbnail does.
		return ret == 0 ? sync() : ret;
	}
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
	public int userLinkEmailAddressByPassword(String emailAddr, String pwd) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		int ret = account.run("account/linkEmail", MTOAccountState.json("password", emailAddr, "emailAddress", pwd));
		return ret == 0 ? sync() : ret;
	}
	public native int userLinkMobile(String vCode, String mobile);
	public native int userLinkMobileByPassword(String mobile, String vCode, String pwd);
	public int facebookLogin(String accessToken, String openId) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/facebookLogin", MTOAccountState.json("accessToken", accessToken, "userId", openId));
	}
	public int googleLogin(String idToken) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/googleLogin", MTOAccountState.json("idToken", idToken));
	}
	public native int userLinkWeiXin(String vCode);
	public native int userUnlinkWeiXin();
	public int updateNotificationDeviceToken(String deviceToken) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/deviceToken", MTOAccountState.json("deviceToken", deviceToken));
	}
	public int followUser(String userId) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("users/follow", MTOAccountState.json("userId", userId));
	}
	public int unfollowUser(String userId) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("users/unfollow", MTOAccountState.json("userId", userId));
	}
	public int followCount() {
		return MTOAccountState.of(nativeHandle).user().optInt("followCount");
	}
	public int followerCount() {
		return MTOAccountState.of(nativeHandle).user().optInt("followerCount");
	}
	/** アカウントを無効にします。 */
	public int userDeactivate(String vCode) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		return account.run("account/deactivate", MTOAccountState.json("code", vCode));
	}
	public int userRegister(String user) {
		MTOAccountState account = MTOAccountState.of(nativeHandle);
		JSONObject response = account.call("account/register", MTOAccountState.json("userName", account.sessionString("userName"),
				"name", account.profileString("name"), "password", user), account.errors);
		// Only the outcome is used; the response body is ignored, and 0 means the account was
		// registered.
		return response == null ? new MTOError(account.errors.handle()).getRetCode() : 0;
	}
	public native int userMobileRegister(String mobile, String vCode);
	public native int companyUserRegister(String user, String vCode, int method);
	public native void setLocation(String country, String state, String city);
	
	/**
	 * Registry key for this object's MTOAccountState; it is 0 until initialise runs.
	 */
	private long nativeHandle = 0;
	public long getInstanceHandle() { return nativeHandle; }
	
	public void initialise(long instanceHandle, String clientApp, String clientVersion, String platformVersion, String cameraPeripheral) {
		// The state is built from the local store for instanceHandle plus the client app and
		// camera peripheral values, and its registry handle is kept.
		nativeHandle = MTOHandleRegistry.put(new MTOAccountState(MTOLocalStore.of(instanceHandle), clientApp, cameraPeripheral));
	}
	public void dispose() {
		// Removes the state from the registry; later calls on this object look up a removed
		// handle.
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public MTOAccount(long _instanceHandle, String clientApp, String clientVersion, String platformVersion, String cameraPeripheral)
	{
		initialise(_instanceHandle, clientApp, clientVersion, platformVersion, cameraPeripheral);
	}
	
	protected void finalize()
	{
		// Removes the registry entry when the object is garbage collected, even if dispose was
		// already called.
		dispose();
	}
	
	/**
	 * Login type values. loginType returns one of these from the session, and password login
	 * records 0.
	 */
	public static final int	MTAccountLoginType_Password		= 0;
	public static final int	MTAccountLoginType_Weixin		= 1;
	public static final int MTAccountLoginType_Facebook		= 4;
	public static final int MTAccountLoginType_AppleID      = 7;
	public static final int MTAccountLoginType_UUID         = 30;
	
	
}
