/*
 * Drives the login, sign-up, password reset, social sign-in, paywall and logout screens under
 * Robolectric. Each test checks what a step leaves behind: toasts, field errors, started
 * activities, the Firebase current user, Realm rows, the stored user preference and the chat
 * channel state. Dependencies come from the global Koin context through inject. Tests that need
 * the live video server start it first, and the teardown stops both Koin and the server after
 * every test. shownTexts walks a view tree to collect the visible texts that the premium screen's
 * order is checked against.
 */
package com.briverix.theglorioussons.ui.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.briverix.stubs.livevideo.LiveVideoServer
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.Screens
import com.briverix.theglorioussons.Screens.click
import com.briverix.theglorioussons.Screens.idle
import com.briverix.theglorioussons.Screens.next
import com.briverix.theglorioussons.Screens.open
import com.briverix.theglorioussons.Screens.signIn
import com.briverix.theglorioussons.Screens.type
import com.briverix.theglorioussons.Screens.waitFor
import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.local.model.MediaRealm
import com.briverix.theglorioussons.data.local.model.ProfileRealm
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.ui.premium.PremiumActivity
import com.briverix.theglorioussons.ui.profile.ProfileActivity
import com.briverix.theglorioussons.ui.scanner.QRScannerActivity
import com.briverix.theglorioussons.ui.splash.SplashActivity
import com.briverix.theglorioussons.util.chat.service.RegistrationIntentService
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.twilio.chat.Channel
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The accounts: splash sync, e-mail sign-in and sign-up, password reset, Google and Facebook, the paywall, premium and logout. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    @After
    fun tearDown() {
        // Clears the global Koin context so that no instances carry over into the next test.
        stopKoin()
        // Runs after every test, whether or not that test started the server.
        LiveVideoServer.stop()
    }

    /**
     * Resolves T from the running global Koin context. It is reified so the type argument reaches
     * Koin's get at runtime, and it fails when no context has been started.
     */
    private inline fun <reified T : Any> inject(): T = GlobalContext.get().koin.get()

    /** The texts shown by the views under [view] that have one of [ids], in the screen's order. */
    private fun shownTexts(view: View, ids: Set<Int>): List<String> = when {
        // isShown also checks ancestors, so a hidden group drops its whole subtree from the
        // result.
        !view.isShown -> emptyList()
        // A TextView is treated as a leaf: it adds its text only when its id is wanted.
        view is TextView -> if (view.id in ids) listOf(view.text.toString()) else emptyList()
        // Children are visited in index order, so texts come out depth first in layout order; for
        // example, a section subtitle comes before that section's item titles.
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it), ids) }
        else -> emptyList()
    }

    @Test
    fun splashSyncsTheSignedInFansDataInTheBackground() {
        // Signs in before the splash opens, so the splash starts with a current user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ava@fans.test", "ava-pass-1")
        // Lets the sign-in task complete before the splash screen is created.
        idle()
        open(SplashActivity::class.java)
        val realm = Realm.getDefaultInstance()
        // The sync runs in the background, so the test polls Realm until five media rows exist
        // instead of asserting at once.
        waitFor { realm.where(MediaRealm::class.java).findAll().size == 5 }
        // findFirst gives null when no row has that id, which fails the comparison rather than
        // throwing.
        assertEquals("avastone", realm.where(ProfileRealm::class.java).equalTo("id", "fan-ava").findFirst()?.username)
        // Closes the Realm instance this test opened on its thread.
        realm.close()
    }

    @Test
    fun emailSignInWithAWrongPasswordShowsTheErrorAndStays() {
        val login = signIn("ava@fans.test", "not-her-pass")
        // The expected toast is the connect-failed template filled with the auth error's message.
        assertEquals(
            login.getString(R.string.account_connect_failed, "The password is invalid or the user does not have a password."),
            ShadowToast.getTextOfLatestToast()
        )
        // After the failure the loader must be hidden again.
        assertEquals(View.GONE, login.findViewById<View>(R.id.loginLoadingLayout).visibility)
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signUpShowsTheFieldAndQrOutcomesThenMakesTheAccountWithAScannedCode() {
        LiveVideoServer.start()
        // Built through the controller rather than open, so the same activity can be recreated
        // below.
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        click(screen.get(), R.id.createAccountButton)
        // Turned, the screen keeps the sign-up form, and the form still reaches the screen.
        val login = screen.recreate().get()
        // Lets the recreated instance finish restoring before the fields are read.
        idle()
        // The name field is still visible after recreation, which shows the sign-up form state
        // survived.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.nameTextInputLayout)?.visibility)
        type(login, R.id.usernameEditText, "evelake")
        type(login, R.id.emailEditText, "eve@fans.test")
        type(login, R.id.passwordEditText, "eve-pass-1")
        // Submitting with every field except the name puts the name-required error on its layout.
        click(login, R.id.actionButton)
        assertEquals(login.getString(R.string.name_required), login.findViewById<TextInputLayout>(R.id.nameTextInputLayout).error)

        type(login, R.id.nameEditText, "Eve Lake")
        val qr = login.findViewById<EditText>(R.id.qrEditText)
        // One code is already used and one is unknown; each must show its own toast, clear the QR
        // field and hide the loader.
        for ((code, message) in listOf("TGSFAN0002" to R.string.qr_already_used, "NOSUCHCODE" to R.string.api_signup_invalid_qr)) {
            qr.setText(code)
            click(login, R.id.actionButton)
            assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast())
            assertEquals("", qr.text.toString())
            assertEquals(View.GONE, login.findViewById<View>(R.id.loginLoadingLayout).visibility)
        }

        click(login, R.id.qrScanImageView)
        // The scan icon starts the scanner for a result, and that intent is reused to deliver the
        // result.
        val scan = shadowOf(login).nextStartedActivityForResult
        assertEquals(QRScannerActivity::class.java.name, scan.intent.component?.className)
        // Returns a scanned code under the scanner's result key, which the form writes into the QR
        // field.
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(QRScannerActivity.RESULT_QR_SCANNER, "TGSFAN0001"))
        assertEquals("TGSFAN0001", qr.text.toString())
        click(login, R.id.actionButton)
        // With a valid code, sign-up completes and the flow moves on to the premium screen.
        next(login, PremiumActivity::class.java)
        assertEquals("eve@fans.test", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun forgotPasswordConfirmsTheResetForAKnownAddressOnly() {
        // Turned on the chooser and again on the reset form, each still answers.
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Recreates while the chooser is shown, then taps e-mail login on the new instance.
        click(screen.recreate().get(), R.id.emailLoginButton)
        click(screen.get(), R.id.forgotPasswordButton)
        // Recreates a second time, now on the reset form.
        val login = screen.recreate().get()
        idle()
        // Resetting with an empty address sets the empty-email error.
        click(login, R.id.resetButton)
        assertEquals(login.getString(R.string.email_empty_error), login.findViewById<TextInputLayout>(R.id.emailTextInputLayout).error)

        type(login, R.id.emailEditText, "nobody@fans.test")
        click(login, R.id.resetButton)
        // An unknown address shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount())
        type(login, R.id.emailEditText, "ava@fans.test")
        click(login, R.id.resetButton)
        assertEquals(login.getString(R.string.account_forgot_confirmation), ShadowToast.getTextOfLatestToast())
        // The toolbar icon leads back from the reset form to the chooser, which has the e-mail
        // login button.
        click(login, R.id.toolbarIcon)
        assertNotNull(login.findViewById(R.id.emailLoginButton))
    }

    @Test
    fun googleAndFacebookSignInsReachTheAfterLoginPath() {
        LiveVideoServer.start()
        // Each provider button is paired with the e-mail the resulting session must carry.
        for ((button, email) in listOf(R.id.googleLoginButton to "cara@fans.test", R.id.facebookLoginButton to "dan@fans.test")) {
            val login = open(LoginActivity::class.java)
            click(login, button)
            val picker = shadowOf(login).nextStartedActivityForResult
            // Hands the picker's own intent back as its result data.
            shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent)
            idle()
            val premium = next(login, PremiumActivity::class.java)
            assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
            // Logs out so that the next pass starts signed out.
            click(premium, R.id.premiumLogoutButton)
        }
    }

    @Test
    fun afterSignInTheFanIsStoredRegisteredAndJoinedThenTheUnpaidOneSeesPremiumAndLogsOut() {
        LiveVideoServer.start()
        val signedIn = signIn("ben@fans.test", "ben-pass-1")
        // The user preference is written asynchronously, so the test polls until it exists.
        waitFor { inject<TikiUserPref>().getTikiUser() != null }
        assertTrue(inject<TikiUserPref>().getTikiUser()!!.authKey.isNotEmpty())
        // Sign-in also starts the registration service.
        assertEquals(RegistrationIntentService::class.java.name, shadowOf(signedIn).nextStartedService?.component?.className)
        // single throws unless exactly one subscribed channel has that unique name.
        val fans = inject<BlackBoxChatClient>().channels?.subscribedChannels?.single { it.uniqueName == "fans" }
        assertEquals(Channel.ChannelStatus.JOINED, fans?.status)

        val premium = next(signedIn, PremiumActivity::class.java)
        // Section subtitles and reward titles, in layout order as gathered by shownTexts.
        assertEquals(
            listOf("Rewards", "Backstage Photo", "Acoustic Session", "Presale Access", "Live events", "Acoustic Night", "Summer Livestream"),
            shownTexts(premium.findViewById(R.id.premiumSectionsContainer), setOf(R.id.subtitle, R.id.rewardItemTitle))
        )

        click(premium, R.id.premiumLogoutButton)
        val login = next(premium, LoginActivity::class.java)
        // Logging out from the paywall ends the Firebase session and returns to the login chooser.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNotNull(login.findViewById(R.id.emailLoginButton))
    }

    @Test
    fun logoutFromTheProfileClearsTheFanAndReturnsToLogin() {
        val main = Screens.signInToMain()
        click(main, R.id.settingsButton)
        val profile = next(main, ProfileActivity::class.java)
        click(profile, R.id.logoutButton)
        next(profile, LoginActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout also clears the stored user preference, not only the Firebase session.
        assertNull(inject<TikiUserPref>().getTikiUser())
    }
}
