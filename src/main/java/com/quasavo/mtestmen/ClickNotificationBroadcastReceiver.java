package com.quasavo.mtestmen;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the extra is missing, the id defaults to -1 and cancel is called with -1.
        int notificationId = intent.getIntExtra("notificationId", -1);
        notificationManager.cancel(notificationId);

        String payload = intent.getStringExtra("payload");

        // With no payload, the only effect is the cancel above.
        if (payload != null) {
            try {
                JSONObject payloadJson = new JSONObject(payload);

                // A payload holding both "new_exam_review" and "exam_approved" takes this branch,
                // because it is tested first and returns.
                if (payloadJson.has("new_exam_review")) {
                    // A missing "server_id" makes getString throw a JSONException, which the catch
                    // below swallows, so neither navigation path runs.
                    String serverId = payloadJson.getString("server_id");
                    // the payload must carry a user id as well
                    payloadJson.getString("user_id");
                    if (MTestMApplication.sAppState == MTestMApplication.STATE_FRONT_TO_BACK) {
                        Uri uri = Uri.parse("motibang://goto_exam_detail" + "?server_id=" + serverId);
                        enterMainActivity(context, uri);
                    } else {
                        MainListener.getInstance().postGotoExamDetailCallback(serverId);
                    }
                    return;
                }
                if (payloadJson.has("exam_approved")) {
                    String serverId = payloadJson.getString("server_id");
                    if (MTestMApplication.sAppState == MTestMApplication.STATE_FRONT_TO_BACK) {
                        Uri uri = Uri.parse("motibang://goto_exam_detail?server_id=" + serverId);
                        enterMainActivity(context, uri);
                    } else {
                        MainListener.getInstance().postGotoExamDetailCallback(serverId);
                    }
                    return;
                }

                if (payloadJson.has("bundle_approved")) {
                    String bundleId = payloadJson.getString("bundle_id");
                    // Only an integer 1 counts as editing. A missing or non-integer "is_editing"
                    // throws and ends in the catch.
                    boolean is_editing = payloadJson.getInt("is_editing") == 1;
                    if (MTestMApplication.sAppState == MTestMApplication.STATE_FRONT_TO_BACK) {
                        // The boolean is concatenated as text, so is_editing 1 gives
                        // "...?bundle_id=7&is_editing=true" for bundle_id "7".
                        Uri uri = Uri.parse("motibang://goto_editing_bundle_detail" + "?bundle_id=" + bundleId + "&is_editing=" + is_editing);
                        enterMainActivity(context, uri);
                    } else {
                        MainListener.getInstance().postGotoEditingBundleDetailCallback(bundleId, is_editing);
                    }
                    return;
                }

                if (payloadJson.has("new_feedback_reply")) {
                    String feedbackId = payloadJson.getString("feedback_id");
                    if (MTestMApplication.sAppState == MTestMApplication.STATE_FRONT_TO_BACK) {
                        Uri uri = Uri.parse("motibang://new_feedback_reply" + "?feedback_id=" + feedbackId);
                        enterMainActivity(context, uri);
                    } else {
                        MainListener.getInstance().postFeedbackReplyArrived(feedbackId);
                    }
                    return;
                }

                // These four keys carry no target. The app is opened without data only in the
                // STATE_FRONT_TO_BACK state, and otherwise the tap does nothing beyond the cancel.
                if (payloadJson.has("new_shares") || payloadJson.has("new_homeworks")
                        || payloadJson.has("new_group_shares") || payloadJson.has("new_group_notice")) {
                    if (MTestMApplication.sAppState == MTestMApplication.STATE_FRONT_TO_BACK) {
                        enterMainActivity(context, null);
                    }
                    return;
                }
            } catch (JSONException e) {
                // A malformed payload is only logged, and the notification stays cancelled.
                e.printStackTrace();
            }
        }
    }

    void enterMainActivity(Context context, Uri uri) {
        Intent mainIntent = new Intent(context, SplashActivity.class);
        // Starting an activity from a receiver's non-activity context requires
        // FLAG_ACTIVITY_NEW_TASK.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (uri != null) {
            mainIntent.setData(uri);
        }
        mainIntent.setAction(Intent.ACTION_VIEW);
        context.startActivity(mainIntent);
    }
}
