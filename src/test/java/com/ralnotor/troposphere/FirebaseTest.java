/*
 * Robolectric tests for sign-in through the firebaselogin action controller, the push token,
 * incoming push messages, and the logging and crash-report path, each starting from launch().
 * NotificationCenter delivers messages to onMessage, which keeps them in arrival order for
 * assertions on names and payloads. act wraps fetchAll and requires exactly one answer.
 * deviceDataHas scans what DeviceDataManager has already sent. Assertions read Environment.env and
 * the DeviceDataManager singleton right after an action returns, so they rely on the controllers
 * writing both before their answer comes back.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.pushnotifications.TropoInstanceIdService;
import com.ralnotor.troposphere.pushnotifications.TropoMessagingService;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.FabricErrorProvider;
import com.ralnotor.troposphere.utils.IOUtil;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/**
 * Sign-in, the push token, push messages and crash logs, through the Firebase stand-ins.
 */
public class FirebaseTest extends AppTestCase {
    /**
     * The exact description the auth layer returns for an email with no account; both the login
     * refusal and the reset-password refusal are compared to it.
     */
    private static final String NO_USER = "There is no existing user record corresponding to the provided identifier.";

    /**
     * Every message delivered to onMessage, in delivery order; messageNames and the push test read
     * it.
     */
    private final List<NotificationCenter.AppMessage> messages = new ArrayList<>();

    /**
     * Registered by its name as a string in listen, so renaming it or changing its parameter
     * breaks the registration.
     */
    public void onMessage(NotificationCenter.AppMessage message) {
        messages.add(message);
    }

    /**
     * Registrations add up, so each test calls this once, with every name it wants to watch.
     */
    private void listen(String... names) {
        for (String name : names) {
            NotificationCenter.addObserver(this, name, "onMessage");
        }
    }

    /**
     * Keeps only the names, in order, so a test can compare the exact sequence of messages in a
     * single assertEquals.
     */
    private List<String> messageNames() {
        List<String> names = new ArrayList<>();
        for (NotificationCenter.AppMessage message : messages) {
            names.add(message.name);
        }
        return names;
    }

    /** Asks the FirebaseLogin controller, as a page would; it answers once. */
    private static CacheResponse act(String action, String params) throws Exception {
        List<CacheResponse> answers = fetchAll("action://firebaselogin/" + action
                + (params == null ? "" : "?params=" + URLEncoder.encode(params, "UTF-8")));
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /**
     * The JSON body used for both login and registration, e.g. {"email":"x","password":"pw1234"}.
     */
    private static String account(String email, String password) {
        return new JSONObject("email", email, "password", password).toString();
    }

    /**
     * True when any payload already in the sent list maps key to value. value.equals is the
     * receiver, so value must not be null. Payloads still waiting in toSend are not searched.
     */
    private static boolean deviceDataHas(String key, Object value) {
        for (Object data : DeviceDataManager.getInstance().sent) {
            if (value.equals(((JSONObject) data).get(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void signInJobs() throws Exception {
        launch();
        listen("firebase.registration", "firebase.login", "firebase.logout");
        // nanoTime makes the email new on every run; registering an email that already has an
        // account is refused with 400, as the next test shows.
        String email = "ann" + System.nanoTime() + "@example.com";

        JSONObject registration = new JSONObject("email", email, "password", "pw1234", "name", "Ann");
        // A successful registration also signs the user in, so the env flags and user_id are set
        // with no separate login.
        assertEquals(200, act("start_registration", registration.toString()).getStatusCode());
        assertEquals(true, Environment.env.get("is_logged_in"));
        assertEquals(email, Environment.env.get("user_email"));
        String uid = (String) Environment.env.get("user_id");
        assertNotNull(uid);
        // The device data carries a SHA-256 hash of the email with the fixed suffix the code
        // appends, not the email itself.
        assertTrue(deviceDataHas("email_hash", Utils.sha256(email + "DUPA")));

        CacheResponse info = act("user_info/get", null);
        assertEquals(200, info.getStatusCode());
        // The stored user info holds the registration fields except the password.
        assertEquals(new JSONObject("email", email, "name", "Ann"), new JSONObject(info.getStringValue()));

        // Logout clears all three env keys, so the login below must set user_id again.
        assertEquals(200, act("logout", null).getStatusCode());
        assertEquals(false, Environment.env.get("is_logged_in"));
        assertNull(Environment.env.get("user_email"));
        assertNull(Environment.env.get("user_id"));

        assertEquals(200, act("start_login", account(email, "pw1234")).getStatusCode());
        // Logging in with the same credentials yields the uid taken at registration, proving it is
        // the same account.
        assertEquals(uid, Environment.env.get("user_id"));
        // Messages follow the order of the actions; the user_info read posts none.
        assertEquals(Arrays.asList("firebase.registration", "firebase.logout", "firebase.login"), messageNames());
    }

    @Test
    public void signInRefusalsAndStatuses() throws Exception {
        launch();
        // Logging out first leaves no user signed in, whatever state earlier tests left behind.
        act("logout", null);
        // With no user, the user_info calls answer 401 while the verification calls answer 400.
        assertEquals(401, act("user_info/get", null).getStatusCode());
        assertEquals(401, act("user_info/update", "{\"a\":1}").getStatusCode());
        assertEquals(400, act("verification_status", null).getStatusCode());
        assertEquals(400, act("send_verification_email", null).getStatusCode());

        CacheResponse unknown = act("start_login", account("nobody@example.com", "x"));
        assertEquals(400, unknown.getStatusCode());
        assertEquals(NO_USER, unknown.getJSONResources().get("description"));
        CacheResponse reset = act("send_reset_password_email", "{\"email\":\"nobody@example.com\"}");
        assertEquals(400, reset.getStatusCode());
        assertEquals(NO_USER, reset.getJSONResources().get("description"));

        String email = "bob" + System.nanoTime() + "@example.com";
        assertEquals(200, act("start_registration", account(email, "pw1234")).getStatusCode());
        // A second registration of the same email is refused even with a different password.
        assertEquals(400, act("start_registration", account(email, "other")).getStatusCode());
        CacheResponse wrong = act("start_login", account(email, "wrong"));
        assertEquals(400, wrong.getStatusCode());
        // A wrong password is refused with 400, and the auth error code appears inside the
        // description text.
        assertTrue(wrong.getJSONResources().getString("description").contains("INVALID_PASSWORD"));
        assertEquals(200, act("send_reset_password_email", "{\"email\":\"" + email + "\"}").getStatusCode());

        // Signed in but unverified gives 403; verifyEmailForTesting marks the address verified,
        // after which the status becomes 200.
        assertEquals(403, act("verification_status", null).getStatusCode());
        assertEquals(200, act("send_verification_email", null).getStatusCode());
        assertTrue(FirebaseAuth.verifyEmailForTesting(email));
        assertEquals(200, act("verification_status", null).getStatusCode());

        // update replaces the whole record; an empty one leaves no record, read as "{}"
        assertEquals(200, act("user_info/update", "{\"city\":\"Oslo\"}").getStatusCode());
        assertEquals("{\"city\":\"Oslo\"}", act("user_info/get", null).getStringValue());
        assertEquals(200, act("user_info/update", "{}").getStatusCode());
        CacheResponse none = act("user_info/get", null);
        assertEquals(200, none.getStatusCode());
        assertEquals("{}", none.getStringValue());
    }

    @Test
    public void pushTokenGoesToEnvAndDeviceData() throws Exception {
        // TOPICS is a static set that lives on between tests, so it is cleared by reflection
        // before launch; the "android" check then sees only this launch's subscription.
        Field topics = FirebaseMessaging.class.getDeclaredField("TOPICS");
        topics.setAccessible(true);
        ((Set<?>) topics.get(null)).clear();
        launch();
        // After launch, the token from FirebaseInstanceId must appear both in env and in sent
        // device data, with push_provider set to "firebase".
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Environment.env.get("push_notification_device_token"));
        assertTrue(deviceDataHas("firebase_token", token));
        assertTrue(deviceDataHas("push_provider", "firebase"));
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("android"));

        // Firebase issues a new token and tells the app's service
        FirebaseInstanceId.getInstance().deleteInstanceId();
        // settle lets the work started by onTokenRefresh finish before env and device data are
        // read again.
        Robolectric.setupService(TropoInstanceIdService.class).onTokenRefresh();
        settle();
        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, newToken);
        assertEquals(newToken, Environment.env.get("push_notification_device_token"));
        assertTrue(deviceDataHas("firebase_token", newToken));
    }

    @Test
    public void pushIsPostedShownAndOpensItsPage() throws Exception {
        launch();
        listen("app.received_push_notification");
        Map<String, String> data = new HashMap<>();
        data.put("jump_url", "page2.html");
        data.put("id", "9");
        TropoMessagingService service = Robolectric.setupService(TropoMessagingService.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // A message with no body (null) posts no system notification but still posts
        // app.received_push_notification. The second message, which has a body, posts both, so two
        // messages arrive and the second carries the data map as JSON.
        service.onMessageReceived(new RemoteMessage(data, null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        service.onMessageReceived(new RemoteMessage(data, "Read page two"));
        settle();
        assertEquals(2, messages.size());
        assertEquals(new JSONObject(data), messages.get(1).extra);

        // The notification uses channel "main", which the app must have created, and its text is
        // the message body.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("main", shown.getChannelId());
        assertNotNull(notifications.getNotificationChannel("main"));
        assertEquals("Read page two", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TroposphereActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("9", tap.getStringExtra("id"));
        // single task: the tap reaches the running activity, which opens the page over the one shown
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, activity.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
        // newIntent hands the tap to the running activity, as single-task launch mode does. The
        // back press then returning to index.html shows that page2 was opened over index rather
        // than replacing it.
        controller.newIntent(tap);
        settle();
        assertTrue(page(), page().startsWith(serverUrl + "page2.html"));
        activity.onBackPressed();
        settle();
        assertTrue(page(), page().startsWith(serverUrl + "index.html"));

        // a destroyed activity's controllers answer no more messages
        controller.pause().stop().destroy();
        DeviceDataManager deviceData = DeviceDataManager.getInstance();
        // Counts both sent and queued payloads. If any observer of the destroyed activity still
        // answered app.launch by sending device data, one of the two lists would grow.
        int count = deviceData.sent.size() + deviceData.toSend.size();
        NotificationCenter.postNotification("app.launch");
        assertEquals(count, deviceData.sent.size() + deviceData.toSend.size());
    }

    @Test
    public void logLinesAndErrorReport() throws Exception {
        // logback is configured once a process, for the first test's files folder: again for this one's
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops the current appenders. DATA_DIR is set before autoConfig, so a configuration
        // that refers to it writes under this test's files folder.
        logback.reset();
        logback.putProperty("DATA_DIR", RuntimeEnvironment.getApplication().getFilesDir().getPath());
        new ContextInitializer(logback).autoConfig();
        launch();

        // One formatted call ("token %d" with 42 gives "token 42") must reach three places: the
        // Android log under the tag, app.log in the "logs" document folder, and the Crashlytics
        // logged lines.
        TropoLogger.d("FirebaseTest", "token %d", 42);
        assertEquals("token 42", ShadowLog.getLogsForTag("FirebaseTest").get(0).msg);
        File log = new File(IOUtil.getDocumentDir(activity, "logs"), "app.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("FirebaseTest - token 42"));
        assertTrue(FirebaseCrashlytics.getInstance().getLoggedLines().contains("token 42"));

        JSONObject config = Config.getAsMap();
        // A device_data_url that leads nowhere makes the probe's send fail. The probe stays in
        // toSend, where the report lists it under #TO_SEND.
        config.put("device_data_url", "no_device_data_here");
        Config.load(config);
        DeviceDataManager.getInstance().send(Utils.json("probe", "unsent"));
        settle();

        // The report is logged as a line starting with "#ENV"; the loop keeps the last such line.
        // That line must also hold the push token, the sent and unsent payloads, and the log
        // file's contents.
        FabricErrorProvider.sendException(new Exception("test"));
        String report = null;
        for (String line : FirebaseCrashlytics.getInstance().getLoggedLines()) {
            report = line.startsWith("#ENV") ? line : report;
        }
        assertNotNull(report);
        assertTrue(report.contains(FirebaseInstanceId.getInstance().getToken()));
        for (String part : new String[]{"#SENT", "firebase_token", "#TO_SEND", "unsent", "#LOG FILE: app.log", "token 42"}) {
            assertTrue(part, report.contains(part));
        }
    }
}
