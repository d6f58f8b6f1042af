// Stand-in for Firebase Authentication: accounts kept in memory, no sign-in server.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = HashMap<String, Pair<String, FirebaseUser>>() // email to password, user
    /**
     * Keyed by the raw token text, so a new token for the same account gives a new user, whereas
     * the real service verifies the token and finds the same account.
     */
    private val credentialUsers = HashMap<String, FirebaseUser>() // by provider + token
    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        tell(listOf(listener))
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Any email text and any password are accepted; the real service rejects malformed emails
        // and passwords shorter than six characters.
        if (email.lowercase() in accounts) return fail("The email address is already in use.")
        val user = FirebaseUser(newUid(), email)
        accounts[email.lowercase()] = password to user
        return signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val (known, user) = accounts[email.lowercase()] ?: return fail("There is no user record for this email.")
        return if (known == password) signIn(user) else fail("The password is invalid.")
    }

    /** The user is made on first use. */
    fun signInWithCredential(credential: AuthCredential) =
        signIn(credentialUsers.getOrPut(credential.key) { FirebaseUser(newUid(), null) })

    fun signOut() = setUser(null)

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        setUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    /**
     * Every failure is a plain FirebaseAuthException carrying only a message, whereas the real
     * client throws subclasses such as FirebaseAuthUserCollisionException or
     * FirebaseAuthInvalidCredentialsException, each with an error code.
     */
    private fun fail(message: String): Task<AuthResult> = Tasks.forException(FirebaseAuthException(message))

    private fun setUser(user: FirebaseUser?) {
        val changed = currentUser?.uid != user?.uid
        currentUser = user
        if (changed) tell(listeners.toList())
    }

    /** Like Firebase: later, on the main thread. */
    private fun tell(targets: List<AuthStateListener>) {
        Handler(Looper.getMainLooper()).post { targets.filter { it in listeners }.forEach { it.onAuthStateChanged(this) } }
    }

    private fun newUid() = UUID.randomUUID().toString()

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance

        /** For tests: no accounts, no listeners and nobody signed in, as a new process starts with. */
        fun clearForTests() = with(instance) {
            accounts.clear()
            credentialUsers.clear()
            listeners.clear()
            currentUser = null
        }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    var displayName: String? = null
        private set
    var photoUrl: Uri? = null
        private set

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.changes.let {
            if ("name" in it) displayName = it["name"] as String?
            if ("photo" in it) photoUrl = it["photo"] as Uri?
        }
        return Tasks.forResult(null)
    }
}

class UserProfileChangeRequest private constructor(internal val changes: Map<String, Any?>) {
    class Builder {
        private val changes = HashMap<String, Any?>()

        fun setDisplayName(displayName: String?) = apply { changes["name"] = displayName }

        fun setPhotoUri(photoUri: Uri?) = apply { changes["photo"] = photoUri }

        fun build() = UserProfileChangeRequest(HashMap(changes))
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val key: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String, accessToken: String?) = AuthCredential("google.com:$idToken")
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(token: String) = AuthCredential("facebook.com:$token")
}

class FirebaseAuthException(message: String) : Exception(message)
