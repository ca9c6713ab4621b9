// Stand-in for Firebase Authentication, which is a sign-in service and is not rebuilt here. Accounts
// live in memory for the life of the process; the members are the ones the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    private val passwords = mutableMapOf<String, String>()
    private val uids = mutableMapOf<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        synchronized(this) {
            when {
                email !in passwords -> Tasks.forException(Exception("There is no user record for $email."))
                passwords[email] != password -> Tasks.forException(Exception("The password is invalid."))
                else -> signIn(uids.getValue(email))
            }
        }

    /**
     * This stub accepts any email string and any password and completes its task at once. Real
     * Firebase Authentication refuses passwords under six characters and badly formed emails, and
     * finishes its task later.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        synchronized(this) {
            if (email in passwords) {
                Tasks.forException(Exception("The email address is already in use by another account."))
            } else {
                passwords[email] = password
                uids[email] = newUid()
                signIn(uids.getValue(email))
            }
        }

    fun signInAnonymously(): Task<AuthResult> = synchronized(this) { signIn(newUid()) }

    fun signOut() {
        currentUser = null
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    private fun signIn(uid: String): Task<AuthResult> {
        val user = FirebaseUser(uid)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
