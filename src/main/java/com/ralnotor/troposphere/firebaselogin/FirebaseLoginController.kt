/*
 * Connects Firebase email/password authentication and a "users" node in the Realtime Database to
 * the navigation manager's action requests. init obtains FirebaseAuth, writes the current sign-in
 * state into Environment.env and keeps it current through an auth state listener and app-launch
 * notifications. handleAction routes each known action string to a handler that calls Firebase
 * asynchronously and answers the listener with a CacheResponse. Profile data lives at users/<uid>.
 * init must run before any other method, because mAuth is lateinit.
 */
package com.ralnotor.troposphere.firebaselogin

import android.view.View
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.utils.DeviceDataManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import org.jsonmap.JSONObject

/**
 * Key under which the hashed email, or null, is sent to DeviceDataManager.
 */
private const val EMAIL_HASH = "email_hash"

@TroposphereController(preferences = "firebase_login")
class FirebaseLoginController(manager: NavigationManager) : BaseController<View>(manager) {

    /**
     * Assigned only in init; any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var mAuth: FirebaseAuth
    /**
     * The getter runs again on every access, so each use resolves the "users" child from the
     * default database instance.
     */
    private val db: DatabaseReference
        get() = FirebaseDatabase.getInstance().reference.child("users")

    override fun init() {
        mAuth = FirebaseAuth.getInstance()
        // Seeds the environment right away, so readers see the correct state before the listener
        // first fires.
        updateEnv(mAuth.currentUser)
        // A sign-out updates the environment here. A signed-in user only triggers reload, whose
        // result is not awaited.
        mAuth.addAuthStateListener { auth ->
            val user = auth.currentUser
            if (user == null) {
                updateEnv(null)
            } else {
                user.reload()
            }
        }
    }

    /**
     * Compares the stored flag with the new one to detect a logged-in to logged-out transition.
     * Old true and user null posts "firebase.logout". Old false and user null posts nothing.
     */
    private fun updateEnv(user: FirebaseUser?) {
        val isLoggedInNew = user != null
        val isLoggedInOld = Environment.env.optBoolean("is_logged_in")
        Environment.env["is_logged_in"] = isLoggedInNew
        // The email and uid become null when no user is passed.
        Environment.env["user_email"] = user?.email
        Environment.env["user_id"] = user?.uid
        if (isLoggedInOld && !isLoggedInNew) {
            NotificationCenter.postNotification("firebase.logout")
        }
        // Runs on every call, so a logged-out state sends a null hash.
        DeviceDataManager.getInstance().send(Utils.json(EMAIL_HASH, user?.email?.let { hash(it) }))
    }

    /**
     * Refreshes the environment when the app launches or returns from the background.
     */
    @NotificationMethod("app.launch", "app.launch_from_background")
    fun onAppLaunch() {
        updateEnv(mAuth.currentUser)
    }

    override fun handleAction(action: String, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
        // Unrecognised actions fall into the empty else branch, and the listener is never
        // notified.
        when (action) {
            "start_login" ->
                login(params, listener)
            "start_registration" ->
                register(params, listener)
            "send_verification_email" ->
                sendVerificationEmail(listener)
            "send_reset_password_email" ->
                sendResetPasswordEmail(params, listener)
            "user_info/get" ->
                getUserInfo(listener)
            "user_info/update" ->
                updateUserInfo(params, listener)
            "verification_status" ->
                getVerificationStatus(listener)
            "logout" ->
                logout(listener)
            else -> {
            }
        }
    }

    private fun login(request: JSONObject, listener: NavigationManager.ActionRequestListener?) {
        val email = request.getString("email")
        val password = request.getString("password")
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            // The environment is updated before the listener and observers are
                            // told, so they read the new login state.
                            updateEnv(mAuth.currentUser)
                            CacheResponse.OK.notifyListener(listener)
                            NotificationCenter.postNotification("firebase.login")
                        } else {
                            onError(task.exception, listener)
                        }
                    }
                })
    }

    private fun register(params: JSONObject, listener: NavigationManager.ActionRequestListener?) {
        val email = params.getString("email")
        val password = params.getString("password")
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            // Stores the submitted registration fields under the new user's uid
                            // before the environment and listener are updated.
                            updateRegistrationData(params)
                            updateEnv(mAuth.currentUser)
                            CacheResponse.OK.notifyListener(listener)
                            NotificationCenter.postNotification("firebase.registration")
                        } else {
                            onError(task.exception, listener)
                        }
                    }
                })
    }

    private fun updateRegistrationData(params: JSONObject) {
        // Skipped when Firebase reports no current user.
        val user = mAuth.currentUser ?: return
        val json = JSONObject(params as Map<*, *>?)
        // The password key is dropped before the object is written to the database.
        json.remove("password")
        // Write result is not observed; a failed write does not affect the registration response.
        db.child(user.uid).setValue(json)
    }

    private fun logout(listener: NavigationManager.ActionRequestListener?) {
        // signOut also triggers the auth state listener. Because updateEnv(null) runs here first,
        // that later call sees the old flag as false and does not post a second logout.
        mAuth.signOut()
        updateEnv(null)
        CacheResponse.OK.notifyListener(listener)
    }

    private fun getVerificationStatus(listener: NavigationManager.ActionRequestListener?) {
        val user = mAuth.currentUser
        if (user == null) {
            CacheResponse.BAD_REQUEST.notifyListener(listener)
        } else {
            // Reloads first because isEmailVerified reflects the last fetched profile. A verified
            // email answers OK, otherwise FORBIDDEN. No user answers BAD_REQUEST.
            user.reload()
                    .addOnSuccessListener { _ ->
                        if (user.isEmailVerified)
                            CacheResponse.OK.notifyListener(listener)
                        else
                            CacheResponse.FORBIDDEN.notifyListener(listener)
                    }
                    .addOnFailureListener(activity) { error -> onError(error, listener) }
        }
    }

    private fun sendVerificationEmail(listener: NavigationManager.ActionRequestListener?) {
        val user = mAuth.currentUser
        if (user == null) {
            CacheResponse.BAD_REQUEST.notifyListener(listener)
        } else {
            // Without a current user the request answers BAD_REQUEST and no email is sent.
            user.sendEmailVerification()
                    .addOnCompleteListener(activity, object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful)
                                CacheResponse.OK.notifyListener(listener)
                            else
                                onError(task.exception, listener)
                        }
                    })
        }
    }

    private fun sendResetPasswordEmail(json: JSONObject, listener: NavigationManager.ActionRequestListener?) {
        val email = json.getString("email")
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(activity, object : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        // Only success is handled here. A failed task reaches onError through the
                        // separate failure listener.
                        if (task.isSuccessful)
                            CacheResponse.OK.notifyListener(listener)
                    }
                })
                .addOnFailureListener(activity) { error -> onError(error, listener) }
    }

    private fun getUserInfo(listener: NavigationManager.ActionRequestListener?) {
        val user = mAuth.currentUser
        if (user == null) {
            CacheResponse.UNAUTHORIZED.notifyListener(listener)
        }else{
            // Performs a single read of users/<uid> and does not keep listening for changes.
            db.child(user.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    // Cancellation answers code 400 with the database error details as the body.
                    sendResponse(400, error.getDetails())
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing node yields "{}". Otherwise the snapshot map is serialised as a
                    // JSON object string.
                    sendResponse(200, if (snapshot.value == null) "{}" else JSONObject(snapshot.value as Map<*, *>).toString())
                }

                // Wraps the body bytes and status code in a CacheResponse tagged "get" and logs
                // the body before notifying.
                fun sendResponse(code: Int, body: String) {
                    val response = CacheResponse("get", body.toByteArray(), code)
                    logf("user_info/get = $body")
                    response.notifyListener(listener)
                }
            })
        }
    }

    private fun updateUserInfo(json: JSONObject, listener: NavigationManager.ActionRequestListener?) {
        val user = mAuth.currentUser
        if (user == null) {
            CacheResponse.UNAUTHORIZED.notifyListener(listener)
        } else {
            // setValue replaces the whole node, so any stored field absent from json is removed.
            db.child(user.uid).setValue(json)
                    .addOnCompleteListener(object : OnCompleteListener<Void> {
                        override fun onComplete(task: Task<Void>) {
                            if (task.isSuccessful) {
                                CacheResponse.OK.notifyListener(listener)
                            } else {
                                onError(task.exception, listener)
                            }
                        }
                    })
        }
    }

    private fun onError(error: Exception?, listener: NavigationManager.ActionRequestListener?) {
        // Uses the exception's localized message. A message containing EMAIL_NOT_FOUND is replaced
        // by a readable sentence. A null error or message yields an empty JSON object.
        val description = error?.localizedMessage?.let { message ->
            Utils.json("description", if (message.contains("EMAIL_NOT_FOUND")) "There is no existing user record corresponding to the provided identifier." else message)
        } ?: Utils.json()
        // Every failing action answers status 400 with a response tagged "login", whichever action
        // produced it.
        CacheResponse("login", description.bytes, 400).notifyListener(listener)
    }

    fun hash(email: String): String {
        return Utils.sha256(email.replace("\\s".toRegex(), "").lowercase() + "DUPA")
    }
}
