package com.example.data.local

import android.content.Context
import com.example.data.api.RetrofitClient
import com.example.data.model.User
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Keeps the session token and its user in SharedPreferences, so a sign-in lasts across app starts.
 * MainActivity sets it up once per application; until then getInstance() is null.
 */
class AuthTokenManager private constructor(private val appContext: Context) {

    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val userAdapter = RetrofitClient.moshi.adapter(User::class.java)

    /**
     * Emits each time the server ends the session (a 401 to a request with a token).
     */
    val sessionInvalidFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val isLoggedIn: Boolean
        get() = !getToken().isNullOrBlank()

    val user: User?
        get() = prefs.getString(KEY_USER, null)?.let { userAdapter.fromJson(it) }

    fun saveToken(token: String, user: User?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, user?.let { userAdapter.toJson(it) })
            .apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }

    companion object {
        private const val PREFS_NAME = "pustaka_auth"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"

        @Volatile
        private var instance: AuthTokenManager? = null

        /**
         * A new activity of the same application (after a rotation, say) keeps the instance, and
         * with it the sessionInvalidFlow that AuthViewModel collects.
         */
        fun initialize(context: Context) {
            val appContext = context.applicationContext
            if (instance?.appContext !== appContext) {
                instance = AuthTokenManager(appContext)
            }
        }

        fun getInstance(): AuthTokenManager? = instance
    }
}
