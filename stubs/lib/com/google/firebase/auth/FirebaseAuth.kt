// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): a sign-in
// service kept in this process. Accounts are made with createUserWithEmailAndPassword; a known email with its
// password signs in, anything else fails. A Facebook credential signs in the account bound to its token.
// Answers with the served play-services-tasks Task types.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String?)

    /**
     * Accounts and the signed-in user live only in this process, so a restart forgets them, unlike
     * Firebase, which keeps the user signed in.
     */
    private val accounts = mutableMapOf<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Firebase-style 28-character uid, the same for the same key. */
        internal fun uidFor(key: String): String =
            UUID.nameUUIDFromBytes(key.lowercase().toByteArray()).toString().replace("-", "").take(28)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!email.contains("@") || password.length < 6)
            return Tasks.forException(Exception("Email o password non validi"))
        if (accounts.containsKey(email.lowercase()))
            return Tasks.forException(Exception("Email gia' registrata"))
        val user = FirebaseUser(uidFor(email), email, null)
        accounts[email.lowercase()] = Account(user, password)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password)
            return Tasks.forException(Exception("Credenziali non valide"))
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    /**
     * Any non-blank token is accepted without being checked with Facebook, unlike Firebase, which
     * verifies the credential.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        if (credential.token.isBlank())
            return Tasks.forException(Exception("Credenziale non valida"))
        val key = credential.provider + ":" + credential.token
        val account = accounts.getOrPut(key) {
            val uid = uidFor(key)
            Account(FirebaseUser(uid, "$uid@facebook.com", "Utente Facebook"), null)
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    /**
     * No email is sent here, unlike Firebase, which sends a reset message.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.containsKey(email.lowercase())) Tasks.forResult(null)
        else Tasks.forException(Exception("Utente non trovato"))

    fun signOut() {
        currentUser = null
    }
}

class FirebaseUser(val uid: String, val email: String?, private val displayName: String?) {
    fun getDisplayName(): String? = displayName
}

class AuthResult(internal val user: FirebaseUser)

open class AuthCredential(val provider: String, internal val token: String)

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}
