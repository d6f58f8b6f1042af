/*
 * Shows a login screen that signs users in to Firebase Authentication through Google, Facebook, or
 * an email form, and leaves the screen once a user is signed in. Google sign-in starts with
 * startActivityForResult, returns through onActivityResult, and ends in a credential sign-in.
 * Facebook sign-in runs through a hidden LoginButton, and onActivityResult passes its results to
 * the CallbackManager. Two bottom-sheet dialogs share the createSignInDialog field: one creates an
 * account and sets a display name, the other signs in with email and password. An auth-state
 * listener, registered only between onStart and onStop, presses back in the host activity whenever
 * a current user exists.
 */
package app.login

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.seltaria.recipebook.HomeActivity
import com.seltaria.recipebook.R
import com.seltaria.recipebook.RegistrationActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class LoginFragment : Fragment() {

    /**
     * Root view set in onCreateView; every viewMain!! below depends on that assignment having
     * happened.
     */
    private var viewMain: View? = null

    /**
     * Built in onCreateView and added or removed in onStart and onStop, which the fragment
     * lifecycle runs after the view exists.
     */
    private lateinit var mAuthListener: FirebaseAuth.AuthStateListener

    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: com.google.android.gms.auth.api.signin.GoogleSignInClient
    /**
     * onActivityResult treats this code as the Google sign-in result and sends any other code to
     * the Facebook callback manager.
     */
    private var requestCode = 1
    private lateinit var mCallbackManager : CallbackManager
    private lateinit var loginButton : LoginButton
    private lateinit var fb: CardView
    /**
     * Replaced each time either email dialog opens. It is lateinit, so dismiss, validation and
     * hideDialogKeyboard require a dialog to have been shown first.
     */
    private lateinit var createSignInDialog: Dialog
    private lateinit var con: Context
    /**
     * Set in the Facebook onSuccess callback before firebaseAuthWithFacebook runs, then read in
     * onFacebookAuthComplete as the new photo URI.
     */
    private lateinit var imageForFacebook: Uri
    /**
     * The value "Recipe" hides the back button, changes the title, and makes onAuthStateChanged
     * treat the host as RegistrationActivity. Any other value, including the empty default, means
     * HomeActivity.
     */
    private var fromActivity = ""
    private lateinit var mActivity: FragmentActivity


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cached at attach time and used for snackbars, the keyboard and task listeners, so no
        // later call needs requireActivity.
        mActivity = requireActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        con = requireContext()
        // Falls back to "" when the fragment has no arguments or no such key.
        fromActivity = arguments?.getString("fromActivity", "") ?: ""

        auth = Firebase.auth
        // Requesting an id token makes the signed-in account carry the idToken that
        // onActivityResult passes to firebaseAuthWithGoogle.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(con, gso)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent. The returned view is attached by the fragment framework, not
        // here.
        viewMain = inflater.inflate(R.layout.fragment_login, null)

        mAuthListener = FirebaseAuth.AuthStateListener {firebaseAuth: FirebaseAuth -> onAuthStateChanged(this, firebaseAuth) }

        viewMain!!.findViewById<CardView>(R.id.buttonGoogle).setOnClickListener { onGoogleButtonClick(this, it) }

        // The SDK is initialized before the LoginButton and CallbackManager below are set up.
        FacebookSdk.sdkInitialize(requireContext())
        fb = viewMain!!.findViewById(R.id.buttonFacebookCustom)
        mCallbackManager = CallbackManager.Factory.create()
        loginButton = viewMain!!.findViewById(R.id.buttonFacebook)
        loginButton.setPermissions("email", "public_profile")
        // onCancel and onError do nothing, so only a successful login continues to the Firebase
        // sign-in.
        loginButton.registerCallback(mCallbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // Builds the profile picture address from the Facebook user id, for example id 42
                // gives ".../42/picture?type=large".
                imageForFacebook = Uri.parse("https://graph.facebook.com/" + loginResult.accessToken.userId + "/picture?type=large")
                firebaseAuthWithFacebook(loginResult.accessToken)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
            }

        })
        // The visible card forwards its click to the hidden LoginButton, so the SDK's own login
        // flow and registered callback run.
        fb.setOnClickListener { onFacebookButtonClick(this, it) }
        viewMain!!.findViewById<TextView>(R.id.buttonSignInEmail).setOnClickListener{onSignInWithEmailClick(this, it)}
        viewMain!!.findViewById<ConstraintLayout>(R.id.buttonRegister).setOnClickListener{onRegisterClick(this, it)}
        val buttonBack = viewMain!!.findViewById<ImageView>(R.id.buttonBack).apply {
            setOnClickListener{onBackButtonClick(this@LoginFragment, it)}
        }

        // For "Recipe" the back button is hidden rather than removed, so it still takes up layout
        // space.
        if (fromActivity == "Recipe"){
            buttonBack.visibility = View.INVISIBLE
            viewMain!!.findViewById<TextView>(R.id.textTitle).text = getString(R.string.login_title_recipe)
        }

        viewMain!!.findViewById<TextView>(R.id.textPrivacyPolicy).setOnClickListener{onPrivacyPolicyClick(this, it)}


        return viewMain
    }

    private fun onGoogleButtonClick(fragment: LoginFragment, view: View) {
        fragment.startGoogleSignIn()
    }

    private fun onFacebookButtonClick(fragment: LoginFragment, view: View) {
        fragment.loginButton.performClick()
    }

    private fun onSignInWithEmailClick(fragment: LoginFragment, view: View) {
        fragment.showSignInDialog()
    }

    private fun onRegisterClick(fragment: LoginFragment, view: View) {
        fragment.showRegisterDialog()
    }

    /**
     * Assumes the host activity is a HomeActivity. Any other host throws ClassCastException.
     */
    private fun onBackButtonClick(fragment: LoginFragment, view: View) {
        (fragment.activity as HomeActivity).closeDrawer()
    }

    private fun onPrivacyPolicyClick(fragment: LoginFragment, view: View) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-docs.example/fb-privacy-policy.html")))
    }


    /**
     * Anchored on the activity's content view, so the snackbar still shows after a dialog closes.
     */
    private fun showMessage(s: String) {
        Snackbar.make(mActivity.findViewById(android.R.id.content), s, Snackbar.LENGTH_SHORT).show()
    }

    private fun startGoogleSignIn() {
        val signInIntent = googleSignInClient.signInIntent
        // The result comes back to onActivityResult with this fragment's requestCode.
        startActivityForResult(signInIntent, requestCode)
    }


    /**
     * The keyboard is hidden before dismiss because hideDialogKeyboard reads focus from the dialog
     * window.
     */
    private fun dismissDialogAndShowError(s: String) {
        hideDialogKeyboard()
        createSignInDialog.dismiss()

        Snackbar.make(mActivity.findViewById(android.R.id.content), s, Snackbar.LENGTH_SHORT).show()

    }

    private fun validateAndSubmitEmailSignIn() {

        val password = createSignInDialog.findViewById<EditText>(R.id.passwordInput)
        val email = createSignInDialog.findViewById<EditText>(R.id.emailInput)
        val name = createSignInDialog.findViewById<EditText>(R.id.nameInput)

        if (email.length() > 0) {
            if (password.length() > 0) {
                if (name.length() > 0) {
                    createAccount(email.text.toString(), password.text.toString(), name.text.toString())
                } else {
                    dismissDialogAndShowError(getText(R.string.enter_name) as String)
                }
            } else {
                dismissDialogAndShowError(getText(R.string.enter_password) as String)
            }
        } else {
            dismissDialogAndShowError(getText(R.string.enter_email) as String)
        }
    }

    /**
     * Binding the listener to mActivity ties the callback to that activity's lifecycle.
     */
    private fun signInWithEmail(email: String, password: String) {
        val task = auth.signInWithEmailAndPassword(email, password)

        task.addOnCompleteListener(mActivity) { emailTask ->
            onEmailSignInComplete(this, emailTask)
        }
    }

    /**
     * On failure, the exception's message is shown only if an exception exists. On success, this
     * closes the dialog and the keyboard, and navigation is left to the auth-state listener.
     */
    private fun onEmailSignInComplete(fragment: LoginFragment, task: Task<AuthResult>) {
        if (!task.isSuccessful) {
            if (task.exception != null) {
                fragment.dismissDialogAndShowError(task.exception!!.localizedMessage!!.toString())
            }
        } else {
            fragment.createSignInDialog.dismiss()
            fragment.hideKeyboard()
        }
    }


    /**
     * Uses the activity's focused view for the window token and does nothing when no view has
     * focus.
     */
    private fun hideKeyboard() {
        val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val currentFocusedView = mActivity.currentFocus
        if (currentFocusedView?.windowToken != null) {
            imm.hideSoftInputFromWindow(mActivity.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * The access token argument is null, so the credential rests on the id token alone.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                onGoogleAuthComplete(this, idToken, task)
            }
    }

    /**
     * Saves the id token under key "id" in the private "googlesign" preferences only on success. A
     * failed sign-in stores nothing and shows nothing.
     */
    private fun onGoogleAuthComplete(fragment: LoginFragment, idToken: String, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            // Keep the Google id token for later sessions
            val sharedPreferences = fragment.mActivity.getSharedPreferences("googlesign", Context.MODE_PRIVATE)!!
            val editor = sharedPreferences.edit()
            editor.putString("id", idToken)
            editor.apply()
        }
    }

    private fun onUpdateComplete(t: Task<Void>) {

    }

    private fun firebaseAuthWithFacebook(token: AccessToken) {
        var credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                onFacebookAuthComplete(this, task)
            }
    }

    /**
     * Account-creation dialog with the name field visible. Both the keyboard Done action and the
     * submit button lead to validateAndSubmitEmailSignIn.
     */
    private fun showSignInDialog() {
        createSignInDialog = BottomSheetDialog(con, R.style.BottomSheetDialogTheme)
        createSignInDialog.setContentView(R.layout.dialog_email_login)
        createSignInDialog.setCancelable(true)

        val buttonSubmit: Button = createSignInDialog.findViewById(R.id.submitButton)
        val editPassword: EditText = createSignInDialog.findViewById(R.id.passwordInput)

        editPassword.setOnEditorActionListener { view, actionId, event -> onEmailEditorAction(this, view, actionId, event) }

        buttonSubmit.setOnClickListener {onSignInButtonClick(this, it)}

        // Clears the activity's keyboard before the sheet appears.
        hideKeyboard()

        createSignInDialog.show()
    }

    /**
     * Consumes only IME_ACTION_DONE. Any other action returns false so the default handling runs.
     */
    private fun onEmailEditorAction(fragment: LoginFragment, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.validateAndSubmitEmailSignIn()
            true
        }else {
            false
        }

    }

    private fun onSignInButtonClick(fragment: LoginFragment, view: View) {
        fragment.validateAndSubmitEmailSignIn()
    }


    /**
     * Reuses the same layout but hides the name field, relabels the button sign_in, and signs in
     * an existing account instead of creating one.
     */
    private fun showRegisterDialog() {
        createSignInDialog = BottomSheetDialog(requireActivity(), R.style.BottomSheetDialogTheme)
        createSignInDialog.setContentView(R.layout.dialog_email_login)
        createSignInDialog.setCancelable(true)

        val buttonSubmit: Button = createSignInDialog.findViewById(R.id.submitButton)
        buttonSubmit.text = getString(R.string.sign_in)

        val editPassword: EditText = createSignInDialog.findViewById(R.id.passwordInput)

        val email: EditText = createSignInDialog.findViewById(R.id.emailInput)
        createSignInDialog.findViewById<EditText>(R.id.nameInput).visibility = View.GONE

        // The email and password fields are captured in the lambdas, so the handlers read this
        // dialog's fields even if createSignInDialog is later replaced.
        editPassword.setOnEditorActionListener { view, actionId, event ->
            onRegisterEditorAction(
                email,
                editPassword, this, view, actionId, event
            )
        }

        buttonSubmit.setOnClickListener {onRegisterButtonClick(email, editPassword, this, it)}

        hideKeyboard()

        createSignInDialog.show()
    }

    /**
     * Same checks as onRegisterButtonClick. It returns true for Done even when a field is empty,
     * so the action counts as handled after the error dialog closes.
     */
    private fun onRegisterEditorAction(
        email: EditText,
        editPassword: EditText,
        fragment: LoginFragment,
        view: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (email.length() > 0) {
                if (editPassword.length() > 0) {
                    val emailClean = email.text.toString().trim { it <= ' ' }
                    fragment.signInWithEmail(
                        emailClean,
                        editPassword.text.toString()
                    )

                } else {
                    fragment.dismissDialogAndShowError(fragment.getText(R.string.enter_password) as String)
                }
            } else {
                fragment.dismissDialogAndShowError(fragment.getText(R.string.enter_email) as String)
            }
            true
        } else {
            false
        }
    }

    private fun onRegisterButtonClick(
        email: EditText,
        editPassword: EditText,
        fragment: LoginFragment,
        view: View
    ) {
        if (email.length() > 0) {
            if (editPassword.length() > 0) {
                val emailClean = email.text.toString().trim { it <= ' ' }
                fragment.signInWithEmail(
                    emailClean,
                    editPassword.text.toString()
                )

            } else {
                fragment.dismissDialogAndShowError(fragment.getText(R.string.enter_password) as String)
            }
        } else {
            fragment.dismissDialogAndShowError(fragment.getText(R.string.enter_email) as String)
        }
    }

    /**
     * Reads focus from the dialog's own window rather than the activity, because the input fields
     * live in the dialog.
     */
    private fun hideDialogKeyboard() {
        val imm = createSignInDialog.window!!.decorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = createSignInDialog.window!!.currentFocus
        if (view != null) {

            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private fun createAccount(email: String, password: String, name: String) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(mActivity) { createTask ->
                onAccountCreated(name, this, createTask)
            }
    }

    /**
     * On success, sets the display name on the new current user, asserted non-null. The dialog is
     * dismissed without waiting for the profile update to finish.
     */
    private fun onAccountCreated(name: String, fragment: LoginFragment, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val profileUpdates = UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .build()
            val user = fragment.auth.currentUser!!
            // The profile update result is only logged, and a failed update is silently ignored.
            user.updateProfile(profileUpdates).addOnCompleteListener { updateTask -> onUserProfileUpdateComplete(updateTask) }
            fragment.createSignInDialog.dismiss()
            fragment.hideKeyboard()
        } else if (task.exception != null) {
            fragment.dismissDialogAndShowError(task.exception!!.localizedMessage!!.toString())
        }
    }

    private fun onUserProfileUpdateComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            Log.d("", "User profile updated.")
        }
    }

    /**
     * Runs for any auth change that leaves a user signed in, including account creation. It
     * presses back in the host to leave the login screen.
     */
    private fun onAuthStateChanged(fragment: LoginFragment, firebaseAuth: FirebaseAuth) {
        if (firebaseAuth.currentUser != null) {

            if (fragment.fromActivity == "Recipe") {
                (fragment.activity as RegistrationActivity).onBackPressed()
            } else {
                (fragment.activity as HomeActivity).onBackPressed()
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // Firebase invokes the listener on registration, so a user already signed in also triggers
        // the back press once the fragment starts.
        auth.addAuthStateListener(mAuthListener) }

    override fun onStop() {
        // Removing the listener before stopping means no navigation runs while the fragment is
        // stopped.
        auth.removeAuthStateListener(mAuthListener)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == this.requestCode) {
            val task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when Google sign-in fails or is cancelled. The
                    // catch below only logs it, so nothing is shown to the user.
                    val account = task.getResult(ApiException::class.java)!!
                    Log.d("", "firebaseAuthWithGoogle:" + account.id)
                    firebaseAuthWithGoogle(account.idToken!!)
                } catch (e: ApiException) {
                    Log.w("TAG", "Google sign in failed", e)
                    e.localizedMessage
                }


        }else {
            // Any result that is not the Google request code is handed to Facebook so its
            // LoginButton callback fires.
            mCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * On success, sets the photo URI captured in onSuccess and ignores whether the update works.
     * On failure, it shows the exception message.
     */
    private fun onFacebookAuthComplete(fragment: LoginFragment, task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val currentUser = fragment.auth.currentUser
            val profileUpdates = UserProfileChangeRequest.Builder().setPhotoUri(fragment.imageForFacebook).build()
            currentUser?.updateProfile(profileUpdates)?.addOnCompleteListener { t ->onUpdateComplete(t)}
        } else {
            fragment.showMessage(task.exception!!.localizedMessage!!.toString())
        }
    }

}
