/*
 * Connects the app to Firebase email/password sign-in and to a per-user node under "users" in the
 * realtime database. Incoming actions are routed by name to private methods, and each one reports
 * back to its listener exactly once through a CacheResponse: OK, a 4xx status, or a JSON error
 * body built by onError. Login state is mirrored into the shared Environment.env map by updateEnv,
 * which runs at init, on app launch, after login, registration and logout, and when the auth
 * listener sees no user. Auth callbacks are bound to the activity, so they depend on the
 * controller being attached to one.
 */
package com.ralnotor.troposphere.firebaselogin

import android.view.View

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
import com.ralnotor.troposphere.core.NavigationManager.ActionRequestListener
import com.ralnotor.troposphere.utils.DeviceDataManager
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController

import kotlin.text.Charsets

import org.jsonmap.JSONObject

/**
 * Routes auth and user-profile actions from the navigation layer. Settings are read under the
 * "firebase_login" preferences key.
 */
@TroposphereController(preferences = "firebase_login")
class FirebaseLoginController(manager: NavigationManager) :
    BaseController<View>(manager) {

    private lateinit var mAuth: FirebaseAuth
    /**
     * A getter, so the database reference is fetched again on every access instead of being held
     * in a field.
     */
    private val db: DatabaseReference
        get() = FirebaseDatabase.getInstance()
                .reference.child("users")

    /**
     * mAuth is assigned here, so every other method assumes init has run first.
     */
    override fun init() {
        mAuth = FirebaseAuth.getInstance()
        updateEnv(mAuth.currentUser)
        // When a user is present, the listener only reloads that user and leaves Environment
        // alone; the env is refreshed by login, registration and onAppLaunch instead.
        mAuth.addAuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            when (user) {
                null -> updateEnv(null)
                else -> user.reload()
            }
        }
    }

    private fun updateEnv(user: FirebaseUser?) {
        val loggedIn = user != null
        // optBoolean gives false for a missing key, so the first call after start can never post a
        // logout notification.
        val wasLoggedIn = Environment.env.optBoolean("is_logged_in")
        Environment.env["is_logged_in"] = loggedIn
        Environment.env["user_email"] = user?.email
        Environment.env["user_id"] = user?.uid
        // firebase.logout is posted only on a true-to-false change. When logout calls this and the
        // auth listener then calls it again, the second call sees false and posts nothing.
        if (wasLoggedIn && !loggedIn) {
            NotificationCenter.postNotification("firebase.logout")
        }
        // Sent on every update; when nobody is signed in, the hash argument is null.
        DeviceDataManager.getInstance().send(Utils.json("email_hash", user?.email?.hash()))
    }

    @NotificationMethod("app.launch", "app.launch_from_background")
    fun onAppLaunch() {
        updateEnv(mAuth.currentUser)
    }

    override fun handleAction(action: String, params: JSONObject,
                              sessionTag: Any?, listener: ActionRequestListener?) {
        // An unknown action matches no branch, and its listener is never notified.
        when (action) {
            "start_login" -> login(params, listener)
            "start_registration" -> register(params, listener)
            "verification_status" -> getVerificationStatus(listener)
            "send_verification_email" -> sendVerificationEmail(listener)
            "send_reset_password_email" -> sendResetPasswordEmail(params, listener)
            "logout" -> logout(listener)
            "user_info/get" -> getUserInfo(listener)
            "user_info/update" -> updateUserInfo(params, listener)
        }
    }

    private fun login(params: JSONObject, listener: ActionRequestListener?) {
        val email = params.getString("email")
        val password = params.getString("password")
        // The activity-bound listener is dropped when that activity stops, so a late result may
        // never reach the caller.
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity) { task ->
                    if (task.isSuccessful) {
                        // Environment is updated before the listener and the firebase.login
                        // observers run, so both already see is_logged_in as true.
                        updateEnv(mAuth.currentUser)
                        CacheResponse.OK.notifyListener(listener)
                        NotificationCenter.postNotification("firebase.login")
                    } else {
                        onError(task.exception, listener)
                    }
                }
    }

    private fun register(params: JSONObject, listener: ActionRequestListener?) {
        mAuth.createUserWithEmailAndPassword(
                params.getString("email"),
                params.getString("password"))
                .addOnCompleteListener(activity) { task ->
                    if (task.isSuccessful) {
                        // The profile write is not awaited, and its outcome does not affect the OK
                        // sent below.
                        updateRegistrationData(params)
                        updateEnv(mAuth.currentUser)
                        CacheResponse.OK.notifyListener(listener)
                        NotificationCenter.postNotification("firebase.registration")
                    } else {
                        onError(task.exception, listener)
                    }
                }
    }

    private fun updateRegistrationData(params: JSONObject) {
        val user = mAuth.currentUser ?: return
        // Works on a copy, so removing the password does not change the caller's params, and the
        // password is never written to the database.
        val updateParams = JSONObject(params as Map<*, *>)
        updateParams.remove("password")
        // setValue replaces everything stored at users/<uid> with these fields.
        db.child(user.uid).setValue(updateParams)
    }

    private fun logout(listener: ActionRequestListener?) {
        mAuth.signOut()
        updateEnv(null)
        CacheResponse.OK.notifyListener(listener)
    }

    private fun getVerificationStatus(listener: ActionRequestListener?) {
        val user = mAuth.currentUser
        when (user) {
            // With no signed-in user, this answers BAD_REQUEST, whereas the user_info actions
            // answer UNAUTHORIZED.
            null -> CacheResponse.BAD_REQUEST.notifyListener(listener)
            else -> user.reload()
                    .addOnCompleteListener { task ->
                        // reload() refreshes the cached flag, so a recent verification shows up.
                        // Verified gives OK, otherwise FORBIDDEN. A failed reload is an error,
                        // not an answer from the stale flag.
                        if (task.isSuccessful) {
                            val verified = user.isEmailVerified
                            val response = if (verified) CacheResponse.OK
                            else CacheResponse.FORBIDDEN
                            response.notifyListener(listener)
                        } else {
                            onError(task.exception, listener)
                        }
                    }
        }
    }

    private fun sendVerificationEmail(listener: ActionRequestListener?) {
        val user = mAuth.currentUser
        when (user) {
            null -> CacheResponse.BAD_REQUEST.notifyListener(listener)
            else -> user.sendEmailVerification()
                    .addOnCompleteListener(activity) { task ->
                        if (task.isSuccessful) {
                            CacheResponse.OK.notifyListener(listener)
                        } else {
                            onError(task.exception, listener)
                        }
                    }
        }
    }

    private fun sendResetPasswordEmail(params: JSONObject, listener: ActionRequestListener?) {
        // Success is answered by the complete listener and failure by the failure listener, so
        // each request gets exactly one response.
        mAuth.sendPasswordResetEmail(params.getString("email"))
                .addOnCompleteListener(activity) { task ->
                    when {
                        task.isSuccessful -> CacheResponse.OK.notifyListener(listener)
                    }
                }
                .addOnFailureListener(activity) { e ->
                    onError(e, listener)
                }
    }

    private fun getUserInfo(listener: ActionRequestListener?) {
        val user = mAuth.currentUser
        when (user) {
            null -> CacheResponse.UNAUTHORIZED.notifyListener(listener)
            else -> db.child(user.uid).addListenerForSingleValueEvent(object : ValueEventListener {
                fun sendResponse(statusCode: Int, value: String) {
                    // The body is the raw UTF-8 text, tagged "get", and it is logged before the
                    // listener is notified.
                    CacheResponse("get", value.toByteArray(Charsets.UTF_8), statusCode).run {
                        logf("user_info/get = $value")
                        notifyListener(listener)
                    }
                }
                override fun onCancelled(databaseError: DatabaseError) {
                    // The body here is the plain details text, not JSON.
                    sendResponse(400, databaseError.details)
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    when (dataSnapshot.value) {
                        // A missing node yields a null value, which becomes an empty JSON object
                        // with status 200.
                        null -> sendResponse(200, "{}")
                        else -> sendResponse(200, JSONObject(dataSnapshot.value as Map<*, *>).toString())
                    }
                }
            })
        }
    }

    private fun updateUserInfo(params: JSONObject, listener: ActionRequestListener?) {
        val user = mAuth.currentUser
        when (user) {
            null -> CacheResponse.UNAUTHORIZED.notifyListener(listener)
            else -> db.child(user.uid).setValue(params)
                .addOnCompleteListener {
                    when {
                        it.isSuccessful -> CacheResponse.OK.notifyListener(listener)
                        else -> onError(it.exception, listener)
                    }
                }
        }
    }

    /**
     * Every failure is reported as status 400 with the "login" tag, whichever action failed.
     */
    private fun onError(exception: Exception?, listener: ActionRequestListener?) {
        val response = exception
                ?.localizedMessage
                ?.toByteArray()
                ?.let {
                    val string = String(it)
                    // For example, a message containing "EMAIL_NOT_FOUND" is swapped for the fixed
                    // readable description. Any other message is passed through as the
                    // description.
                    if ("EMAIL_NOT_FOUND" in string) {
                        Utils.json("description", "There is no existing user record corresponding to the provided identifier.")
                    } else {
                        Utils.json("description", string)
                    }
                }
                ?: Utils.json()
        CacheResponse("login", response.getBytes(), 400).notifyListener(listener)
    }

    // Normalizes the e-mail (no whitespace, lower case) before hashing it with a fixed suffix.
    fun String.hash(): String = replace("\\s".toRegex(), "").toLowerCase().run {
        Utils.sha256("${this}DUPA")
    }
}
