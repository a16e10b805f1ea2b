/*
 * Reports the device's Firebase push token to DeviceDataManager and subscribes to the "android"
 * topic, both at controller init and whenever PUSH_TOKEN_MESSAGE is posted.
 */
package com.ralnotor.troposphere.pushnotifications;

import android.text.TextUtils;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class PushNotificationsController extends BaseController<View> {
  public PushNotificationsController(NavigationManager owner) {
    super(owner);
  }

  @Override
  protected void init() throws Exception {
    refreshToken();
  }

  @NotificationMethod(messages = TropoInstanceIdService.PUSH_TOKEN_MESSAGE)
  public void refreshToken() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

    //report device push notification token to DeviceData
    Environment.env.put("push_notification_device_token", refreshedToken);
    JSONObject data = new JSONObject(
        "config_target", "release",
        "simulator", Utils.isRunningOnEmulator());
    // Without a token, the data is still sent, but only with config_target and simulator.
    if(!TextUtils.isEmpty(refreshedToken)) {
      data.put("firebase_token", refreshedToken);
      data.put("push_provider", "firebase");
    }

    DeviceDataManager.getInstance().send(data);

    // The subscription is requested again on every call.
    FirebaseMessaging.getInstance().subscribeToTopic("android");
  }
}
