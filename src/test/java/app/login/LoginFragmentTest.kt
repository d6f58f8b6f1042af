/*
 * Runs LoginFragment under Robolectric in two hosts: RegistrationActivity started with the
 * fromActivity extra set to Recipe, and HomeActivity with its fifth tab selected. Each test acts
 * on real views. It clicks rows that open a bottom-sheet form or start a provider's sign-in
 * activity, then delivers results and checks FirebaseAuth's current user, the last snackbar text
 * and the started intents. AppHost.start runs before every test, so auth, database and the data
 * folder begin empty. Almost every action is followed by idle() so that posted work and auth
 * callbacks run before the checks.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.seltaria.recipebook.AppHost
import com.seltaria.recipebook.HomeActivity
import com.seltaria.recipebook.R
import com.seltaria.recipebook.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginFragmentTest {
    /**
     * This is a getter, not a stored field: each use asks FirebaseAuth for its instance, so the
     * one made after setUp's clearing is the one checked.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun setUp() = AppHost.start()

    /**
     * Advances the main looper's clock by one second and runs every task due by then, delayed ones
     * included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * RegistrationActivity passes its extras on as LoginFragment's arguments, so the fromActivity
     * value reaches the fragment. setup() takes the activity to resumed and visible.
     */
    private fun recipeLogin(): ActivityController<RegistrationActivity> = Robolectric.buildActivity(
        RegistrationActivity::class.java,
        Intent().putExtra("fromActivity", "Recipe")
    ).setup().also { idle() }

    /**
     * Index 4 is the fifth tab, which HomeActivityTest expects to hold LoginFragment while nobody
     * is signed in. The first idle lets the activity finish its start work, the second lets the
     * tab's fragment transaction run.
     */
    private fun homeLogin(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also {
        idle()
        it.tabLayout!!.getTabAt(4)!!.select()
        idle()
    }

    // Legacy graphics mode draws no frames; this runs the scroll step a frame would.
    private fun frame(v: View) = idle().also { v.computeScroll(); idle() }

    /**
     * Leaves an existing account with no current user, so later sheets meet an address that is
     * taken or a password that can be checked.
     */
    private fun registeredAndSignedOut() {
        auth.createUserWithEmailAndPassword("ann@mail.example", "secret1")
        auth.signOut()
    }

    /**
     * Fills all three fields, even a hidden name field, and returns the open sheet without
     * submitting. The sheet is taken as the most recently shown dialog, so [row] must open a new
     * BottomSheetDialog.
     */
    private fun openSheet(a: Activity, row: Int, email: String, password: String, name: String = ""): BottomSheetDialog {
        a.findViewById<View>(row).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<EditText>(R.id.emailInput)!!.setText(email)
        sheet.findViewById<EditText>(R.id.passwordInput)!!.setText(password)
        sheet.findViewById<EditText>(R.id.nameInput)!!.setText(name)
        return sheet
    }

    private fun BottomSheetDialog.submit() = findViewById<Button>(R.id.submitButton)!!.performClick().also { idle() }

    /**
     * Submits through the keyboard's done action on the password field instead of the button, so
     * both submit paths are covered.
     */
    private fun BottomSheetDialog.done() = findViewById<EditText>(R.id.passwordInput)!!.onEditorAction(EditorInfo.IME_ACTION_DONE).also { idle() }

    /**
     * texts walks the views depth first in child order, so with several snackbars the last one
     * found is returned; null when none is shown.
     */
    private fun snackbar(a: Activity): String? = texts(a.window.decorView).lastOrNull()

    private fun texts(v: View): List<String> = when {
        v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** A taken email is refused with the service's message; a new one creates the named account. */
    @Test
    fun createAccountByEmailSetsNameOrShowsRefusal() {
        registeredAndSignedOut()
        val a = recipeLogin().get()
        val refused = openSheet(a, R.id.buttonSignInEmail, "ann@mail.example", "pw", "Ann")
        // A taken address closes the sheet, shows the service's refusal text and signs nobody in.
        refused.done()
        assertFalse(refused.isShowing)
        assertEquals("The email address is already in use.", snackbar(a))
        assertEquals(null, auth.currentUser)

        // A new address creates the account and signs it in, with the entered name as its display
        // name.
        val sheet = openSheet(a, R.id.buttonSignInEmail, "bob@mail.example", "pw2", "Bob")
        sheet.submit()
        assertFalse(sheet.isShowing)
        assertEquals("bob@mail.example", auth.currentUser!!.email)
        assertEquals("Bob", auth.currentUser!!.displayName)
    }

    /** The register row's sheet hides the name, signs in with a trimmed email, shows a wrong password's message. */
    @Test
    fun signInByEmailTrimsEmailAndShowsWrongPassword() {
        registeredAndSignedOut()
        val a = recipeLogin().get()
        val wrong = openSheet(a, R.id.buttonRegister, "ann@mail.example", "nope")
        // This row's sheet hides the name field and labels its button Sign in.
        assertEquals(View.GONE, wrong.findViewById<View>(R.id.nameInput)!!.visibility)
        assertEquals("Sign in", wrong.findViewById<Button>(R.id.submitButton)!!.text.toString())
        wrong.submit()
        assertFalse(wrong.isShowing)
        assertEquals("The password is invalid.", snackbar(a))
        assertEquals(null, auth.currentUser)

        // Spaces around the email are stripped before signing in, as the current user's email
        // shows.
        val sheet = openSheet(a, R.id.buttonRegister, "  ann@mail.example ", "secret1")
        sheet.done()
        assertFalse(sheet.isShowing)
        assertEquals("ann@mail.example", auth.currentUser!!.email)
    }

    /** Empty fields are checked email, password, then name; each closes the sheet with its message. */
    @Test
    fun emptyFieldsAreReportedInOrder() {
        val a = recipeLogin().get()
        // Each triple holds a row, the email, password and name to type, and the expected message.
        // For example, the second has an email but no password, so enter_password is expected
        // although a name is given. The register rows leave the name empty and never expect
        // enter_name.
        listOf(
            Triple(R.id.buttonSignInEmail, listOf("", "pw", "Ann"), R.string.enter_email),
            Triple(R.id.buttonSignInEmail, listOf("a@b.example", "", "Ann"), R.string.enter_password),
            Triple(R.id.buttonSignInEmail, listOf("a@b.example", "pw", ""), R.string.enter_name),
            Triple(R.id.buttonRegister, listOf("", "pw", ""), R.string.enter_email),
            Triple(R.id.buttonRegister, listOf("a@b.example", "", ""), R.string.enter_password)
        ).forEach { (row, fields, message) ->
            val sheet = openSheet(a, row, fields[0], fields[1], fields[2])
            sheet.submit()
            assertFalse(sheet.isShowing)
            // Every round reopens a sheet on the same activity, so snackbar() reads the newest
            // message.
            assertEquals(a.getString(message), snackbar(a))
        }
        // None of the five submissions may sign anyone in.
        assertEquals(null, auth.currentUser)
    }

    /** The Google card starts the sign-in; its result signs in with the id token and keeps it. */
    @Test
    fun googleResultSignsInAndKeepsIdToken() {
        val a = homeLogin()
        a.findViewById<View>(R.id.buttonGoogle).performClick()
        // peek leaves the intent in the queue. Only its component is checked, which is the
        // library's sign-in hub activity.
        val started = shadowOf(a).peekNextStartedActivityForResult()
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started.intent.component!!.className)
        // zab is the library's own (obfuscated) JSON reader for a signed-in account.
        val account = GoogleSignInAccount.zab(
            """{"id":"g1","tokenId":"google-id-token","expirationTime":"0","obfuscatedIdentifier":"g1","grantedScopes":[]}"""
        )
        // The account and a success status go under the extra names that the test has the library
        // read back as the sign-in result.
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // receiveResult hands the activity a RESULT_OK reply to the started intent. The idle lets
        // the token sign-in complete.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
        idle()
        val uid = auth.currentUser!!.uid
        // The token is kept under key id in the googlesign preferences.
        assertEquals("google-id-token", a.getSharedPreferences("googlesign", 0).getString("id", null))
        // Signing in again with a credential from the same token gives the same uid, showing that
        // the app signed in with that token.
        assertEquals(uid, auth.signInWithCredential(GoogleAuthProvider.getCredential("google-id-token", null)).result.user!!.uid)
    }

    /** The Facebook card starts the SDK login; its success signs in with the token and sets the picture. */
    @Test
    fun facebookSuccessSignsInAndSetsPicture() {
        val a = recipeLogin().get()
        a.findViewById<View>(R.id.buttonFacebookCustom).performClick()
        // Unlike peek, this removes the intent from the queue.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", started.intent.component!!.className)
        // The login request the SDK put into the started intent. It is written into the result so
        // the result refers to this login.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")
        val token = AccessToken(
            "fb-token", a.getString(R.string.facebook_app_id), "fb-user", listOf("email", "public_profile"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null
        )
        // The SDK's FacebookActivity returns a LoginClient.Result; it is unparcelled as Android does.
        val result = Parcel.obtain().run {
            // readParcelable first reads a class name to find the CREATOR, so the name is written
            // first. The values after it must match, in order and type, what that CREATOR reads.
            writeString("com.facebook.login.LoginClient\$Result")
            writeString("SUCCESS"); writeParcelable(token, 0); writeParcelable(null, 0)
            writeString(null); writeString(null); writeParcelable(request, 0); writeInt(-1); writeInt(-1)
            // Rewinds so that reading starts at the class name rather than after the written data.
            setDataPosition(0)
            // AccessToken's class loader belongs to the SDK, so the result class named above can
            // be found.
            readParcelable<Parcelable>(AccessToken::class.java.classLoader)
        }
        val data = Intent().putExtra("com.facebook.LoginFragment:Result", result)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
        idle()
        val user = auth.currentUser!!
        // The profile picture address is built from the token's user id with type=large.
        assertEquals(Uri.parse("https://graph.facebook.com/fb-user/picture?type=large"), user.photoUrl)
        assertEquals(user.uid, auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token")).result.user!!.uid)
    }

    /** A sign-in while started leaves the screen; the listener is off while stopped. */
    @Test
    fun signedInUserLeavesLoginScreen() {
        registeredAndSignedOut()
        val home = homeLogin()
        // A sign-in while the home screen is started switches to the first tab and takes the login
        // fragment out of the container.
        auth.signInWithEmailAndPassword("ann@mail.example", "secret1")
        idle()
        assertTrue(home.tabLayout!!.getTabAt(0)!!.isSelected)
        assertFalse(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment)

        auth.signOut()
        // pause().stop() leaves the activity stopped, and a sign-in now must not finish it.
        val recipe = recipeLogin().pause().stop()
        auth.signInWithEmailAndPassword("ann@mail.example", "secret1")
        idle()
        assertFalse(recipe.get().isFinishing)
        // Once started again, the user already signed in makes the activity finish.
        recipe.start()
        idle()
        assertTrue(recipe.get().isFinishing)
    }

    /** The arrow closes the home drawer; from a recipe it is hidden and the title asks to save recipes. */
    @Test
    fun backArrowClosesDrawerOrIsHiddenFromRecipe() {
        val home = homeLogin()
        val drawer = home.findViewById<DrawerLayout>(com.mikepenz.materialdrawer.R.id.material_drawer_layout)
        home.openDrawer()
        // frame runs computeScroll, which advances the drawer's slide; without a frame the slide
        // would not progress.
        frame(drawer)
        // The login drawer opens from the END edge.
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        home.findViewById<View>(R.id.buttonBack).performClick()
        frame(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))

        val recipe = recipeLogin().get()
        // From a recipe the back arrow is INVISIBLE, not GONE, so it keeps its space in the
        // layout.
        assertEquals(View.INVISIBLE, recipe.findViewById<View>(R.id.buttonBack).visibility)
        assertEquals(recipe.getString(R.string.login_title_recipe), recipe.findViewById<TextView>(R.id.textTitle).text.toString())
    }

    /** The privacy policy link opens the policy page in a browser. */
    @Test
    fun privacyPolicyOpensBrowser() {
        val a = recipeLogin().get()
        a.findViewById<View>(R.id.textPrivacyPolicy).performClick()
        val intent = shadowOf(a).nextStartedActivity
        // The link opens as a plain ACTION_VIEW intent, not through a chooser.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://app-docs.example/fb-privacy-policy.html"), intent.data)
    }
}
