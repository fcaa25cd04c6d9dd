/*
 * Holds app-wide constants: server and web base addresses for the default, CN and EECN variants,
 * client credentials, local file names, result codes, input length limits, upload size caps and ad
 * timing intervals. Two getters pick an app id by calling Globals.isMTestMEECN() and return the
 * EE_ value only when that check is true. Every other member is a compile-time constant that other
 * classes read directly.
 */
package com.quasavo.mtestm;

public class Constants {
	public static final String HOST_URL = "https://service.example:8001";
    public static final String HOST_URL_EECN = "https://app.service-cn.example:8005";
	public static final String HOST_URL_CN = "https://service-cn.example:8001";
	public static final String WEB_URL = "https://service.example";
    public static final String WEB_URL_CN = "https://service-cn.example";
	
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	public static final String CAMERA_OUTPUT_PHOTO_FILE_NAME = "_camera_output.jpg";
	public static final String NOES_SAVED_FILE_NAME = "_noes_saved.dat";
    public static final String UDB_NOES_SAVED_FILE_NAME = "_noes_saved.dat";
    public static final String CA_CRT_FILENAME = "ca-new.crt";

    public static final String WECHAT_API = "YOUR_WECHAT_APP_ID";
    public static final String EE_WECHAT_API = "YOUR_EE_WECHAT_APP_ID";
    public static final String APPLICATION_CERTIFICATION_SHA1 = "BB:94:AB:DF:E5:DA:B0:7B:06:94:BC:02:40:09:D4:D1:30:C9:69:49";
    public static final String MINIAPP_ID = "YOUR_MINIAPP_ID";
    public static final String MINIAPP_BUNDLE_URL = "/pages/pages/Bundle/bundle_detail?bundleId=";
    public static final String MINIAPP_EXAM_URL = "/pages/pages/index?examId=";

    /**
     * Returns EE_WECHAT_API when Globals.isMTestMEECN() is true and WECHAT_API otherwise, so the
     * result follows that check on each call.
     */
    public static final String getWeChatAPI() {
        if (Globals.isMTestMEECN())
            return EE_WECHAT_API;
        return WECHAT_API;
    }

	static final String   WECHAT_API_DEBUG = "YOUR_WECHAT_DEBUG_APP_ID";

    // QQ API ID
    static final String QQ_API = "YOUR_QQ_APP_ID";
    static final String EE_QQ_API = "YOUR_EE_QQ_APP_ID";

    /**
     * Applies the same selection rule as getWeChatAPI to QQ_API and EE_QQ_API.
     */
    public static final String getQQAPI() {
        if (Globals.isMTestMEECN())
            return EE_QQ_API;
        return QQ_API;
    }

	/**
	 * Result codes: Correct and Marking are positive, Unanswered is zero, and Wrong and
	 * Unsupported are negative.
	 */
	public final static int Result_Correct = 1;
	public final static int Result_Marking = 2;

    public final static int Result_Unanswered = 0;
	public final static int Result_Wrong      = -1;
	public final static int Result_Unsupported = -2;


	/**
	 * Question caps for a custom test; the _FREE cap is the smaller one, 100 against 1000.
	 */
	public final static int CUSTOM_TEST_MAX_QUESTIONS = 1000;
	public final static int CUSTOM_TEST_MAX_QUESTIONS_FREE = 100;

	public final static int EXAM_TITLE_MAXLEN = 80;
	public final static int EXAM_DESC_MAXLEN = 500;
	public final static int EXAM_KEYWORDS_MAXLEN = 200;
	public final static int EXAM_UPDATES_MAXLEN = 500;

    public final static String Action_Take_Again = "Action_Take_Again";
    public final static String Action_Goto_Item = "Action_Goto_Item";
    public final static String Action_TurnedIn_Exam = "Action_Turned_In_Exam";

    public final static int ADS_INTERSTITIAL_INTERVAL = 60; // 60 seconds show minimum
    public final static int ADS_REWARD_INTERVAL = 3600;
    public final static int ADS_FREE_REWARD_INTERVAL = 3600;
    public final static int ADS_BANNER_INTERVAL = 60;
    public final static int ADS_FREE_BACKGROUND_INTERVAL = 15;
    public final static int ADS_SPLASH_INTERVAL = 60;
    public final static int ADS_SPLASH_INTERVAL_FOR_MTESTMEN = 60;
    public final static int BANNER_SLIDE_INTERVAL = 45;

	/**
	 * Written as 3600 * n, so MTESTM_ADS_SPLASH_INTERVAL is 3600 and MTESTM_DAILY_REQUEST_INTERVAL
	 * below works out to 28800.
	 */
	public final static int MTESTM_ADS_SPLASH_INTERVAL = 3600 * 1;
	public final static int MTESTM_ADS_SPLASH_SKIP_COUNT = 5;
    public final static int MTESTM_DAILY_REQUEST_INTERVAL = 3600 * 8;

    public final static int DAYS_VIP_RENEW_REMINDER = 30; // show VIP renew reminder before days (vip expire date minus this days)

    public final static int FEEDBACK_IMAGES_MAXCOUNT = 3;
    public final static int FEEDBACK_VIDEOS_MAXCOUNT = 2;
    /**
     * Defined from FEEDBACK_IMAGES_MAXCOUNT, so changing the image cap changes this cap too (3 at
     * present).
     */
    public final static int FEEDBACK_ATTACHMENTS_MAXCOUNT = FEEDBACK_IMAGES_MAXCOUNT; // not including video.

    public final static int FEEDBACK_SUBJECT_MAXLEN = 80;
    public final static int FEEDBACK_DESC_MAXLEN = 500;
    public final static int FEEDBACK_CONTACTINFO_MAXLEN = 80;

    /**
     * 700*1024 is 716800 bytes; the logo and thumbnail caps below work out to 30720 and 81920
     * bytes.
     */
    public final static int MAX_QUESTION_IMAGE_SIZE = 700*1024; // bytes
    public final static int MAX_ANSWER_IMAGE_SIZE =  700*1024; // bytes
    /**
     * 1*60*1000 gives 60000 ms, one minute.
     */
    public final static int MAX_ANSWER_AUDIO_DURATION = 1*60*1000; // miliseconds
    public final static int MAX_BUNDLE_LOGO_IMAGE_SIZE = 30*1024; // bytes
    public final static int MAX_USER_THUMBNAIL_IMAGE_SIZE = 80*1024; // bytes
    public final static int MAX_ANSWER_TEXT = 600; // characters


    public final static int MIN_SPLASH_INTERSTITIAL_INTERVAL = 15; // seconds

}
