/*
 * Runs the sign-in screen. A chooser fragment leads to an email form, a sign-up form, a password
 * reset form, or Google or Facebook sign-in, and every route signs in through Firebase. Google and
 * Facebook sign-ins are first saved as accounts by the view model, and its
 * `saveUserAccountLiveData` OK state leads to `onAuthenticationResponse`. Email logins, and any
 * user already signed in at `onStart`, go straight to `onAuthenticationResponse`. That step logs
 * in the Tiki client and requests the default channel. Navigation waits for `chatCreatedLiveData`,
 * then a remote config check, and for one flavor a subscription check, before opening
 * `MainActivity` or `PremiumActivity`.
 */
package com.briverix.theglorioussons.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.briverix.theglorioussons.BuildConfig
import com.briverix.theglorioussons.R
import com.briverix.theglorioussons.data.local.pref.TikiUserPref
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountState
import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.briverix.theglorioussons.ui.base.BaseActivity
import com.briverix.theglorioussons.ui.main.MainActivity
import com.briverix.theglorioussons.ui.premium.PremiumActivity
import com.briverix.theglorioussons.util.observeNonNull
import com.briverix.theglorioussons.util.hideKeyboard
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.toast
import com.briverix.theglorioussons.util.chat.service.RegistrationIntentService
import com.briverix.theglorioussons.util.deeplink.DeepLinkHandler
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.identifyWith
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as both navigation and view controller for its fragments, which receive this activity in
 * both roles. The loading overlay is shared state: each sign-in route shows it, and every failure
 * branch below hides it.
 */
class LoginActivity: BaseActivity(), LoginController.Navigation, LoginController.View {

    companion object {
        /**
         * Extra key that `navigateToMainScreen` uses to hand the beta flag to `MainActivity`.
         */
        const val EXTRA_IS_BETA_USER = "EXTRA_IS_BETA_USER"

        /**
         * Lets `onActivityResult` tell the Google sign-in result apart from results meant for
         * Facebook.
         */
        private const val REQUEST_CODE_GOOGLE_SIGN_IN = 101
        private const val EMAIL_PERMISSION = "email"
        private const val PROFILE_PERMISSION = "public_profile"
        /**
         * Remote config key. Only the value 1 turns on the subscription check in
         * `observeChatCreatedLiveData`.
         */
        private const val REQUIRES_SUBSCRIPTION = "requires_subscription"
        /**
         * Compared with `BuildConfig.FLAVOR`. Builds of any other flavor never check
         * subscriptions.
         */
        private const val FLAVOR_TGS = "tgsUnion"

        /**
         * Key looked up in the purchaser's entitlements by `handleIncomingIntent`.
         */
        private const val ENTITLEMENT_ID = "app_acccess"
    }

    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Stays null until `initNetworkListener` runs, and `isNetworkAvailable` treats null as
     * offline.
     */
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Receives Facebook activity results forwarded from `onActivityResult`. It is registered in
     * `setupFacebookLoginManager` and unregistered in `onDestroy`.
     */
    private val callbackManager = CallbackManager.Factory.create()
    private lateinit var facebookLoginManager: LoginManager
    internal val loginViewModel by viewModel<LoginViewModel>()
    private val tikiUserPref by inject<TikiUserPref>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        auth = FirebaseAuth.getInstance()
        // Builds the Google client before any fragment can call `goToGoogleLogin`, which needs
        // `googleSignInClient`.
        setupGoogleLoginClient(configureGoogleSignInOptions())
        setupFacebookLoginManager()
        initNetworkListener()
        // A re-created screen keeps the form its fragment manager restored.
        if (savedInstanceState == null) switchFragment(LoginChooserFragment(this))
        // Both observers use this activity as lifecycle owner, so they only deliver while the
        // screen is active.
        observeSaveUserLiveData()
        observeChatCreatedLiveData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every other request code is passed to the Facebook callback manager.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleGoogleSignInResult(task)
            } else {
                // A cancelled or failed Google screen only hides the overlay that
                // `goToGoogleLogin` showed.
                showLoading(false)
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including the return from the Google or Facebook screens. A null
        // user does nothing, and a signed-in user skips the forms entirely.
        onAuthenticationResponse(auth.currentUser)
    }

    override fun onDestroy() {
        super.onDestroy()
        showLoading(false)
        facebookLoginManager.unregisterCallback(callbackManager)
    }

    override fun onBackPressed() {
        // Back on the email form returns to the chooser instead of leaving. On any other fragment,
        // back keeps its default behaviour.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) is AuthenticationFragment) {
            onAuthenticationBackPressed()
        } else {
            super.onBackPressed()
        }
    }

    override fun goToManualLogin() {
        switchFragment(AuthenticationFragment(this, this))
    }

    override fun goToManualSignUp() {
        // Same form as manual login, opened in create-account mode.
        switchFragment(AuthenticationFragment(this, this, isCreateAccountMode = true))
    }

    override fun goToForgotPassword() {
        switchFragment(ForgotPasswordFragment.newInstance(this, this))
    }

    override fun goToFacebookLogin() {
        showLoading(true)
        // The overlay stays visible until one of the callbacks in `setupFacebookLoginManager` ends
        // the attempt.
        facebookLoginManager.logInWithReadPermissions(this, listOf(PROFILE_PERMISSION, EMAIL_PERMISSION))
    }

    override fun goToGoogleLogin() {
        showLoading(true)
        startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN)
    }

    override fun onAuthenticationBackPressed() {
        switchFragment(LoginChooserFragment(this))
    }

    override fun onCreateAccount(profileModel: ProfileModel, password: String) {
        hideKeyboard(this)
        // No overlay is shown here. The outcome arrives through `saveUserAccountLiveData`.
        loginViewModel.saveNewAccount(profile = profileModel, password = password)
    }

    override fun onForgotPassword(email: String) {
        hideKeyboard(this)
        // Only success gives feedback. A failed reset request shows nothing.
        auth.sendPasswordResetEmail(email).addOnCompleteListener(this) {
            if (it.isSuccessful) {
                toast(this, getString(R.string.account_forgot_confirmation), Toast.LENGTH_SHORT)
            }
        }
    }

    override fun onLogin(email: String, password: String) {
        hideKeyboard(this)
        showLoading(true)
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) {
            if (it.isSuccessful) {
                // Unlike Google and Facebook, an email login does not pass through
                // `saveNewAccount` and continues directly.
                onAuthenticationResponse(auth.currentUser)
            } else {
                showLoading(false)
                toast(this, getString(R.string.account_connect_failed, it.exception?.message), Toast.LENGTH_SHORT)
            }
        }
    }

    override fun showLoading(value: Boolean) {
        findViewById<View>(R.id.loginLoadingLayout).visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Requesting the ID token with the web client id is what gives `handleGoogleSignInResult` a
     * non-null `idToken` to exchange with Firebase.
     */
    private fun configureGoogleSignInOptions() =
        // Configure Google Sign In
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

    /**
     * Calls `signOut` on the new client, so a previously chosen Google account is not reused
     * without the picker.
     */
    private fun setupGoogleLoginClient(gso: GoogleSignInOptions) {
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso).apply {
            // force disconnect
            signOut()
        }
    }

    private fun setupFacebookLoginManager() {
        facebookLoginManager = LoginManager.getInstance()
        facebookLoginManager.registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // Exchanges the Facebook access token for a Firebase credential. With no
                    // token, nothing further happens.
                    loginResult.accessToken?.let {
                        val credential = FacebookAuthProvider.getCredential(it.token)
                        auth.signInWithCredential(credential)
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // The Firebase user is saved as an account. Navigation
                                    // continues from the OK state in `observeSaveUserLiveData`.
                                    auth.currentUser?.let { user ->
                                        loginViewModel.saveNewAccount(user)
                                    }
                                } else {
                                    showLoading(false)
                                    toast(this@LoginActivity, getString(R.string.account_connect_failed, task.exception?.message), Toast.LENGTH_SHORT)
                                }
                            }
                    }
                }

                override fun onCancel() {
                    showLoading(false)
                }

                override fun onError(error: FacebookException) {
                    Log.e("FB", error.toString())
                    // On an authorization error with a token still present, the stale Facebook
                    // session is logged out and the same login is retried. The loading overlay
                    // stays up for the retry. Any other error hides it and shows the message.
                    if (error is FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut()
                        facebookLoginManager.logInWithReadPermissions(this@LoginActivity, listOf(PROFILE_PERMISSION, EMAIL_PERMISSION))
                    } else {
                        showLoading(false)
                        error.message?.let { toast(this@LoginActivity, it) }
                    }
                }
            }
        )
    }

    private fun initNetworkListener() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private fun switchFragment(fragment: Fragment) {
        switchFragment(fragment, R.id.fragmentContainer, false)
    }

    /**
     * Central step after sign-in, reached from `onStart`, `onLogin` and the OK account state. It
     * starts the Tiki login and the registration service without waiting for either to finish.
     */
    private fun onAuthenticationResponse(firebaseUser: FirebaseUser?) {
        if (firebaseUser != null) {
            showLoading(true)
            tikiLogin(firebaseUser)
            startService(Intent(this, RegistrationIntentService::class.java))
            // Without a network the channel request is skipped.
            if (isNetworkAvailable()) loginViewModel.createDefaultChannel()
        }
    }

    /**
     * Callers ignore the returned task. A non-null result is stored in `tikiUserPref`, while a
     * failure is only logged and does not stop navigation.
     */
    private fun tikiLogin(firebaseUser: FirebaseUser): Task<TikiUserResponse?> =
        loginViewModel.loginTikiClient(firebaseUser).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val result = task.result
                Log.d(LoginActivity::class.java.simpleName, "tikiLogin() result = $result")
                if (result != null) {
                    tikiUserPref.setTikiUser(result)
                }
            } else {
                Log.e(LoginActivity::class.java.simpleName, "tikiLogin() task.error = ${task.exception}")
            }
        }

    private fun observeSaveUserLiveData() {
        loginViewModel.saveUserAccountLiveData.observeNonNull(this) {
            // Each state except OK hides the overlay. The two QR states also clear `qrEditText`,
            // which is looked up on the activity and so must be in the current fragment's layout.
            when (it.createAccountState) {
                CreateAccountState.OK -> {
                    onAuthenticationResponse(auth.currentUser)
                }
                CreateAccountState.QR_USED -> {
                    showLoading(false)
                    findViewById<TextInputEditText>(R.id.qrEditText).text?.clear()
                    toast(this@LoginActivity, getString(R.string.qr_already_used))
                }
                CreateAccountState.QR_NOT_FOUND -> {
                    showLoading(false)
                    findViewById<TextInputEditText>(R.id.qrEditText).text?.clear()
                    toast(this@LoginActivity, getString(R.string.api_signup_invalid_qr))
                }
                CreateAccountState.CREATE_ACCOUNT_FAILURE -> {
                    showLoading(false)
                    toast(this@LoginActivity, getString(R.string.account_connect_failed, it.message), Toast.LENGTH_SHORT)
                }
            }
        }
    }

    private fun observeChatCreatedLiveData() {
        // For each emission, remote config is set up with a zero minimum fetch interval, so every
        // fetch asks for fresh values, with defaults taken from the XML resource.
        loginViewModel.chatCreatedLiveData.observeNonNull(this) { isBetaUser ->
            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_default_values)

            mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (BuildConfig.FLAVOR == FLAVOR_TGS) {
                        if (task.isSuccessful && mFirebaseRemoteConfig.getLong(REQUIRES_SUBSCRIPTION) == 1L) {
                            handleIncomingIntent(intent, isBetaUser)
                        } else {
                            navigateToMainScreen(intent, isBetaUser)
                        }
                    } else {
                        navigateToMainScreen(intent, isBetaUser)
                    }
                }
        }
    }

    internal fun handleIncomingIntent(intent: Intent, isBetaUser: Boolean) {
        // Identifies the purchaser by the Firebase uid. An active entitlement continues to the
        // main screen. Otherwise the premium screen opens and this activity finishes.
        Purchases.sharedInstance.identifyWith(auth.currentUser?.uid.toString()) { purchaserInfo ->
            if (purchaserInfo.entitlements[ENTITLEMENT_ID]?.isActive == true) {
                navigateToMainScreen(intent, isBetaUser)
            } else {
                // Shadows the `intent` parameter, which is only used on the main-screen branch.
                val intent = Intent(this@LoginActivity, PremiumActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Copies at most one routing extra from the launching intent, starts `MainActivity`, finishes
     * this screen, and returns the built intent.
     */
    internal fun navigateToMainScreen(incomingIntent: Intent, isBetaUser: Boolean): Intent {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(EXTRA_IS_BETA_USER, isBetaUser)

        // A channel id takes precedence over a deep link
        if (incomingIntent.hasExtra("C_SID")) {
            val channelSID = incomingIntent.getStringExtra("C_SID")
            if (channelSID.isNotNullNorEmpty()) {
                intent.putExtra("C_SID", channelSID)
            }
        } else {
            // The cast is safe-typed, so a missing or differently typed extra yields null and is
            // skipped.
            val deepLinkLaunch = incomingIntent.getSerializableExtra("DEEP_LINK_EXTRA") as? DeepLinkHandler.DeepLinkKeys
            deepLinkLaunch?.let {
                intent.putExtra("DEEP_LINK_EXTRA", it)
            }
        }

        startActivity(intent)
        finish()
        return intent
    }

    private fun isNetworkAvailable(): Boolean {
        // Returns false when the manager is null or there is no active network.
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // `getResult` throws `ApiException` when sign-in failed. The exception is caught and
            // only logged.
            val account = completedTask.getResult(ApiException::class.java)
            val token = account.idToken
            if (token != null) {
                firebaseAuthWithGoogle(token)
            }
        } catch (e: ApiException) {
            Log.e(LoginActivity::class.java.simpleName, e.localizedMessage ?: e.message ?: "")
        }
    }

    private fun firebaseAuthWithGoogle(token: String) {
        // Google supplies only an ID token here, so the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(token, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    auth.currentUser?.let { user ->
                        loginViewModel.saveNewAccount(user)
                    }
                } else {
                    showLoading(false)
                    toast(this, getString(R.string.account_connect_failed, task.exception?.message), Toast.LENGTH_SHORT)
                }
            }
    }
}
