/*
 * Passes the Firebase instance token on through NotificationCenter, both when the service is
 * constructed and when Firebase reports a refresh, so that PushNotificationsController can report
 * it.
 */
package com.ralnotor.troposphere.pushnotifications;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnotor.troposphere.utils.NotificationCenter;

public class TropoInstanceIdService extends FirebaseInstanceIdService  {
  /**
   * Name of the message that PushNotificationsController.refreshToken listens to.
   */
  public static final String PUSH_TOKEN_MESSAGE = "push_notification.token";

  public TropoInstanceIdService() {
    FirebaseMessaging.getInstance().subscribeToTopic("android");

    String token = FirebaseInstanceId.getInstance().getToken();
    // Nothing is posted until a token exists; onTokenRefresh also skips an empty token.
    if (token == null) {
      return;
    }
    sendToken(token);
  }

  @Override
  public void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    if (TextUtils.isEmpty(refreshedToken)) {
      return;
    }
    sendToken(refreshedToken);
  }

  private void sendToken(String refreshedToken) {
    // The token travels under the "token" extra.
    NotificationCenter.postNotification(PUSH_TOKEN_MESSAGE, "token", refreshedToken);
  }
}
