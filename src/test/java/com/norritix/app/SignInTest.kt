/*
 * Drives LoginActivity under Robolectric by filling its EditTexts and clicking its buttons, then
 * checks which activity it starts, which toast it shows last and whether FirebaseAuth has a
 * current user. One test registers a new address, expects MainActivity, then signs out and signs
 * the same address in again. The other checks that a missing password, a wrong password and a
 * mismatched confirmation are refused. Each test starts with signOut because
 * FirebaseAuth.getInstance() is one object shared by every test in the process.
 */
package com.norritix.app

import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private fun LoginActivity.fill(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    @Test
    fun registerThenSignInReachesMain() {
        FirebaseAuth.getInstance().signOut()
        // nanoTime makes an address that no earlier test in this process has registered, so
        // creating the account does not fail as already in use.
        val email = "${System.nanoTime()}@test.example"
        val register = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The register form starts hidden; btnGoToRegister must hide the login form and show it.
        assertEquals(View.GONE, register.findViewById<View>(R.id.layoutRegister).visibility)
        register.findViewById<View>(R.id.btnGoToRegister).performClick()
        assertEquals(View.GONE, register.findViewById<View>(R.id.layoutLogin).visibility)
        register.fill(R.id.etRegisterEmail, email)
        register.fill(R.id.etRegisterPassword, "secret1")
        register.fill(R.id.etRegisterConfirmPassword, "secret1")
        register.findViewById<View>(R.id.btnRegister).performClick()
        // The activity finishes only after a successful registration; waitUntil runs the main
        // looper until then, because the result may arrive after the click returns.
        waitUntil { register.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)

        // Signed out again, so this LoginActivity must reach MainActivity through email and
        // password rather than an existing session.
        FirebaseAuth.getInstance().signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.fill(R.id.etLoginEmail, email)
        login.fill(R.id.etLoginPassword, "secret1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(FirebaseAuth.getInstance().currentUser != null)
    }

    @Test
    fun emptyMismatchedAndWrongFieldsAreRefused() {
        FirebaseAuth.getInstance().signOut()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.fill(R.id.etLoginEmail, "someone@test.example")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // Only the email is filled, so the empty-field check must refuse this before any sign-in
        // is tried.
        assertEquals("Please enter email and password!", ShadowToast.getTextOfLatestToast())

        activity.fill(R.id.etLoginPassword, "wrong")
        activity.findViewById<View>(R.id.btnLogin).performClick()
        // Only the start of the toast is matched, and it is awaited because the failure is
        // reported after the click returns.
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Login failed") }

        activity.findViewById<View>(R.id.btnGoToRegister).performClick()
        activity.findViewById<View>(R.id.btnGoToLogin).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutLogin).visibility)
        activity.fill(R.id.etRegisterEmail, "new@test.example")
        activity.fill(R.id.etRegisterPassword, "secret1")
        activity.fill(R.id.etRegisterConfirmPassword, "secret2")
        // Mismatched passwords must be refused before any account is made: no current user, and
        // the activity stays open.
        activity.findViewById<View>(R.id.btnRegister).performClick()
        assertEquals("Passwords do not match!", ShadowToast.getTextOfLatestToast())
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        assertTrue(!activity.isFinishing)
    }
}
