/*
 * Drives HomeActivity under Robolectric through its tabs, drawer items, back handling, banner and
 * rewarded ads, billing listener, favourites sync, notification and shortcut intents, update
 * prompt and number formatting. start() builds the activity to visible, idles the main looper and
 * stores it in home, which the tab helpers read, so they act on the latest activity started. State
 * lives in SharedPreferences, FirebaseAuth and FirebaseDatabase. AppHost.start clears them and
 * sets AdNetwork.fill to false before each test, and tearDown restores the night mode that the
 * theme test changes. Private members are reached by reflection where a library never calls back
 * here.
 */
package com.seltaria.recipebook

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.login.LoginFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.applovin.impl.mediation.MaxErrorImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdNetwork
import com.google.android.gms.ads.AdView
import com.google.android.material.R.id.snackbar_text
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import core.R
import core.Recipe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.mikepenz.materialdrawer.R.id.material_drawer_layout as drawerLayoutId
import com.mikepenz.materialdrawer.R.id.material_drawer_name as drawerNameId
import com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view as drawerListId

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The store page address that the share text and the rate fallback are expected to carry.
     */
    private val store = "http://play.google.com/store/apps/details?id=com.seltaria.recipebook"

    @Before
    fun setUp() = AppHost.start()

    /**
     * setDefaultNightMode is process-wide, so resetting it keeps the theme test's last choice from
     * reaching later tests in the same JVM.
     */
    @After
    fun tearDown() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private lateinit var home: HomeActivity

    /**
     * [intent] is null for a plain launch. Storing the activity in home makes tab() and clickTab()
     * act on it.
     */
    private fun start(intent: Intent? = null): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { home = it; looper.idle() }

    /**
     * Reads preferences through the application context, which shares the files the activity
     * writes; mode 0 is MODE_PRIVATE.
     */
    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)

    private fun tab(i: Int) = home.tabLayout!!.getTabAt(i)!!

    private fun clickTab(i: Int) = tab(i).view.performClick().also { looper.idle() }

    private fun tabColour(i: Int) = tab(i).customView!!.findViewById<TextView>(R.id.tabText).currentTextColor

    private fun HomeActivity.content() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * Child [i] of the drawer's RecyclerView, so the index counts rows as laid out: 0 Share, 1
     * Rate, 2 Remove ads, 3 Theme, 4 More apps, 5 Feedback, as the first test checks.
     */
    private fun HomeActivity.drawerItem(i: Int) = findViewById<RecyclerView>(drawerListId).getChildAt(i)

    private fun HomeActivity.clickDrawer(i: Int) = drawerItem(i).performClick().also { looper.idle() }

    private fun HomeActivity.drawerOpen() = findViewById<DrawerLayout>(drawerLayoutId).isDrawerOpen(Gravity.END)

    /**
     * findViewById returns the first snackbar text in the window, or null if none is shown. Tests
     * idle three seconds between messages so an old one is gone.
     */
    private fun HomeActivity.snackbar() = window.decorView.findViewById<TextView>(snackbar_text)?.text?.toString()

    /**
     * Each call removes the returned intent from Robolectric's queue, so a second call gives the
     * next one or null.
     */
    private fun HomeActivity.started() = shadowOf(this).nextStartedActivity

    /** From here on only [web] has an app to open it (a browser); other links fail as on a device without a store. */
    private fun HomeActivity.onlyBrowserFor(web: String) {
        // With checkActivities on, starting an intent that no activity resolves throws, as on a
        // device. Only ACTION_VIEW of [web] is registered, so market links fail and the test
        // expects the app to fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    }

    /**
     * Ads are looked for only among mainLayout's direct children; the result is null when no view
     * of type T is there.
     */
    private inline fun <reified T> HomeActivity.ad() = findViewById<ViewGroup>(R.id.mainLayout).children.filterIsInstance<T>().firstOrNull()

    /**
     * The banner tests expect this bottom margin to equal the banner height while the banner
     * shows, and 0 once ads are off.
     */
    private fun HomeActivity.tabMargin() = (tabLayout!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin

    /** Drawing frames runs the drawer's slide, which Robolectric does not draw by itself. */
    private fun HomeActivity.frames() = repeat(20) {
        // Each of the 20 rounds advances the looper 50 ms and draws the whole window into a
        // bitmap, about one second of frames in all.
        looper.idleFor(Duration.ofMillis(50))
        window.decorView.draw(Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)))
    }

    /**
     * Opens the dialog of drawer row [item], checks radio [choice] and confirms with OK.
     */
    private fun HomeActivity.dialogChoice(item: Int, choice: Int) {
        clickDrawer(item)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(choice).performClick()
        dialog.findViewById<View>(R.id.buttonOk).performClick()
        looper.idle()
    }

    /**
     * Product id and token follow [product], so the listener can tell the no-ads product from
     * others.
     */
    private fun purchase(product: String) = Purchase(
        """{"orderId":"GPA.1","packageName":"com.seltaria.recipebook","productId":"$product","purchaseTime":1,"purchaseState":0,"purchaseToken":"token-$product"}""", "sig"
    )

    @Test
    fun startShowsTabsHomeFragmentRecipesBannerAndDrawer() {
        // Empties the shared recipe list first, so the 8 recipes checked below must come from this
        // start.
        HomeActivity.recipes = ArrayList()
        val a = start()
        assertEquals(listOf("Home", "Favorites", "Recipes", "Cart", "Profile"), (0..4).map { tab(it).customView!!.findViewById<TextView>(R.id.tabText).text.toString() })
        assertTrue((0..4).all { tab(it).customView!!.findViewById<ImageView>(R.id.tabIcon).drawable != null })
        val home = a.supportFragmentManager.findFragmentByTag("home") as HomeFragment
        // The home fragment gets numDay 50 as an argument and is added to the back stack under the
        // name home.
        assertEquals(50, home.requireArguments().getInt("numDay"))
        assertEquals("home", a.supportFragmentManager.getBackStackEntryAt(0).name)
        assertEquals(8, HomeActivity.recipes.size)
        // AppHost.start sets AdNetwork.fill to false, so the MAX banner is expected here, not the
        // AdView.
        assertNotNull(a.ad<MaxAdView>())
        assertEquals(listOf("Share", "Rate", "Remove ads", "Theme", "More apps", "Feedback"),
            (0..5).map { a.drawerItem(it).findViewById<TextView>(drawerNameId).text.toString() })
        // Both logs show work begun at launch: the Play update check, and an FCM token request
        // that fails in this environment.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "AppUpdateService" in it.msg })
        assertTrue(ShadowLog.getLogs().any { it.msg == "Fetching FCM registration token failed" })
    }

    @Test
    fun tabsReplaceContentAndColourTheSelectedTab() {
        val a = start()
        // Colour resources resolved for this activity, compared with the tab text colours.
        val selected = ContextCompat.getColor(a, R.color.tabSelected)
        val unselected = ContextCompat.getColor(a, R.color.tabUnselected)
        clickTab(1)
        assertTrue(a.content() is FavoritesFragment)
        assertEquals(listOf(unselected, selected), listOf(tabColour(0), tabColour(1)))
        clickTab(2)
        assertTrue(a.content() is MiddleTabFragment)
        clickTab(3)
        assertTrue(a.content() is ShoppingCartFragment)
        clickTab(4)
        assertTrue(a.content() is LoginFragment)
        assertEquals(listOf(unselected, selected), listOf(tabColour(3), tabColour(4)))
        clickTab(0)
        // This is an identity check: returning to tab 0 shows the fragment tagged home again, not
        // a new one.
        assertTrue(a.content() === a.supportFragmentManager.findFragmentByTag("home"))
        assertEquals(listOf(selected, unselected), listOf(tabColour(0), tabColour(4)))
        // Creating the account signs the user in, so tab 4 now shows ProfileFragment instead of
        // LoginFragment.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("cook@mail.example", "secret1")
        clickTab(4)
        assertTrue(a.content() is ProfileFragment)
    }

    @Test
    fun backClosesDrawerThenReturnsHomeThenNeedsASecondPress() {
        val a = start()
        a.openDrawer()
        a.frames()
        assertTrue(a.drawerOpen())
        // Back order: an open drawer is closed first, with no hint. From another tab, back returns
        // to tab 0. On home the first press hints and the second finishes.
        a.onBackPressed()
        a.frames()
        assertFalse(a.drawerOpen())
        assertNull(a.snackbar())
        clickTab(1)
        a.onBackPressed()
        looper.idle()
        assertTrue(tab(0).isSelected)
        assertTrue(a.content() is HomeFragment)
        a.onBackPressed()
        looper.idle()
        assertEquals("Press back again to exit", a.snackbar())
        assertFalse(a.isFinishing)
        // Nothing runs between the two presses, so the second falls inside the exit window.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    /** A second press after more than 2 s only shows the hint again. */
    @Test
    fun backAfterMoreThanTwoSecondsOnlyHintsAgain() {
        val a = start()
        a.onBackPressed()
        // Both the real clock (sleep) and the looper's clock (idleFor) move past 2 s, so the gap
        // counts whichever clock the activity reads. idleFor also lets the first snackbar go.
        Thread.sleep(2100)
        looper.idleFor(Duration.ofSeconds(3))
        a.onBackPressed()
        looper.idle()
        assertFalse(a.isFinishing)
        assertEquals("Press back again to exit", a.snackbar())
    }

    @Test
    fun drawerShareOpensChooserWithStoreAddress() {
        val a = start()
        a.clickDrawer(0)
        val chooser = a.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent under EXTRA_INTENT. Its text is a fixed line, a
        // blank line and the store address.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Try this recipe app!\n\n$store", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun drawerItemsNeedingNetworkSayNoInternetOffline() {
        val a = start()
        // With no active network, items 0, 1, 2, 4 and 5 are expected to refuse; item 3 (Theme) is
        // left out.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        for (item in listOf(0, 1, 2, 4, 5)) {
            a.clickDrawer(item)
            assertEquals("No internet connection", a.snackbar())
            // Lets each snackbar expire so that the next item's message is the one read.
            looper.idleFor(Duration.ofSeconds(3))
        }
        // While offline, no item may start an activity, open a dialog or ask for an in-app review.
        assertNull(a.started())
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview" in it.msg })
    }

    /** The real ReviewManager is asked; with no in-app review (no signed Play Store here) the store page opens, market first, else web. */
    @Test
    fun drawerRateRequestsInAppReviewElseOpensStorePage() {
        val a = start()
        a.clickDrawer(1)
        // The review request reaches Play Core, which logs it. With no review shown, the market
        // URI is started and no snackbar appears.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").any { "requestInAppReview (com.seltaria.recipebook)" in it.msg })
        assertNull(a.snackbar())
        assertEquals("market://details?id=com.seltaria.recipebook", a.started().data.toString())
        // From here market links fail, so the second click is expected to open the web store page.
        a.onlyBrowserFor(store)
        a.clickDrawer(1)
        assertEquals(store, a.started().data.toString())
    }

    @Test
    fun drawerRemoveAdsBuysOnlyWithDetailsAndVideoTurnsAdsOffForADay() {
        // With fill on, the rewarded video loads, so Watch video can grant the reward.
        AdNetwork.fill = true
        val a = start()
        // Remove ads starts nothing, because the billing client here has no product details to buy
        // with.
        a.dialogChoice(2, R.id.radioRemoveAds)
        assertNull(a.started())
        // before and the time after the reward bound the saved value, which is stored as epoch
        // milliseconds in a string.
        val before = System.currentTimeMillis()
        a.dialogChoice(2, R.id.radioWatchVideo)
        looper.idle()
        assertTrue(prefs("reward").getString("numbers", "")!!.toLong() in before..System.currentTimeMillis())
        // The reward hides the banner and drops the tab margin to 0.
        assertEquals(View.GONE, a.ad<AdView>()!!.visibility)
        assertEquals(0, a.tabMargin())
        assertEquals("Ads are off", a.snackbar())
        looper.idleFor(Duration.ofSeconds(3))
        // A second reward within the day is refused with a different message.
        a.dialogChoice(2, R.id.radioWatchVideo)
        assertEquals("Ads are already off", a.snackbar())
    }

    /** The chosen theme is applied, saved and preselected next time. */
    @Test
    fun drawerThemeAppliesSavesAndPreselectsTheChoice() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        looper.idle()
        // Activities left alive by earlier tests in this JVM would be recreated as well; only this one's delegate is kept.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableSet<*>)
            .removeIf { (it as WeakReference<*>).get() !== controller.get().delegate }
        // With no saved choice, the system option is expected to be preselected. After each round
        // the last choice becomes the expected preselection, so the rounds go dark, light and back
        // to system.
        var preselected = R.id.radioSystemTheme
        for ((choice, mode) in listOf(R.id.radioDarkTheme to AppCompatDelegate.MODE_NIGHT_YES,
            R.id.radioLightTheme to AppCompatDelegate.MODE_NIGHT_NO, R.id.radioSystemTheme to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            controller.get().clickDrawer(3)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.findViewById<RadioButton>(preselected).isChecked)
            dialog.findViewById<RadioButton>(choice).performClick()
            dialog.findViewById<View>(R.id.buttonOk).performClick()
            looper.idle()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
            // 99 is no night-mode value, so a missing key fails the check. The mode is saved as an
            // int under mode.
            assertEquals(mode, prefs("dark_theme").getInt("mode", 99))
            preselected = choice
        }
    }

    @Test
    fun drawerMoreAppsOpensMarketSearchOrWebAddress() {
        val a = start()
        a.clickDrawer(4)
        // More apps opens a market search by publisher. With only the web fallback resolvable, the
        // developer page opens instead.
        assertEquals("market://search?q=pub:Sample Publisher", a.started().data.toString())
        val web = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"
        a.onlyBrowserFor(web)
        a.clickDrawer(4)
        assertEquals(web, a.started().data.toString())
    }

    @Test
    fun drawerFeedbackOpensEmailChooser() {
        val a = start()
        a.clickDrawer(5)
        val email = a.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        // The e-mail intent sits inside a chooser: mailto: with no address in the URI, the
        // recipients in EXTRA_EMAIL and the app name as subject.
        assertEquals(listOf("feedback@mail.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Recipe Book", email.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString())
    }

    @Test
    fun bannerShowsWhenLoadedAndLiftsTabsOrMaxBannerTakesItsPlace() {
        AdNetwork.fill = true
        // With create() only, the banner exists but stays GONE until the later lifecycle steps let
        // it load.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).create()
        val a = controller.get()
        val banner = a.ad<AdView>()!!
        assertEquals(View.GONE, banner.visibility)
        controller.start().resume().visible()
        assertEquals(View.VISIBLE, banner.visibility)
        // While the banner shows, the tab bar is lifted by exactly its height in pixels.
        assertEquals(banner.adSize!!.getHeightInPixels(a), a.tabMargin())
        assertTrue(a.tabMargin() > 0)
        AdNetwork.fill = false
        // With no fill, no AdView is added and the MAX banner stays hidden.
        val b = start()
        assertNull(b.ad<AdView>())
        assertEquals(View.GONE, b.ad<MaxAdView>()!!.visibility)
    }

    /** Ads are off with the purchase flag, or with a reward under one day old. */
    @Test
    fun adsOffWhilePurchasedOrRewardedWithinADay() {
        AdNetwork.fill = true
        val now = System.currentTimeMillis()
        // Sets the premium flag and the reward time (now minus [rewardAge], or empty for none)
        // with commit, which writes before start reads them. It returns whether any banner shows:
        // flag 1 hides it, a 23-hour-old reward hides it, and a 25-hour-old one does not.
        fun bannerShown(premium: String, rewardAge: Long?): Boolean {
            prefs("premium").edit().putString("numbers", premium).commit()
            prefs("reward").edit().putString("numbers", rewardAge?.let { (now - it).toString() } ?: "").commit()
            val a = start()
            return a.ad<AdView>()?.visibility == View.VISIBLE || a.ad<MaxAdView>() != null
        }
        assertFalse(bannerShown("1", null))
        assertFalse(bannerShown("", TimeUnit.HOURS.toMillis(23)))
        assertTrue(bannerShown("", TimeUnit.HOURS.toMillis(25)))
    }

    /** The MAX banner's listener takes load and display failures without throwing. */
    @Test
    fun maxBannerFailuresLeaveTheScreenUsable() {
        val a = start()
        val max = a.ad<MaxAdView>()!!
        // AppLovin calls back after its network request fails but swallows listener exceptions, so the installed listener is called directly.
        val impl = MaxAdView::class.java.getDeclaredField("a").apply { isAccessible = true }.get(max)
        val listener = com.applovin.impl.mediation.ads.a::class.java.getDeclaredField("adListener").apply { isAccessible = true }.get(impl) as MaxAdViewAdListener
        val error = MaxErrorImpl(-1009, "No network")
        listener.onAdLoadFailed("placeholder-max-banner-home", error)
        // MaxAd is an interface, and the proxy answers every call with null.
        listener.onAdDisplayFailed(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MaxAd::class.java)) { _, _, _ -> null } as MaxAd, error)
        looper.idle()
        assertFalse(a.isFinishing)
        // After both failures the MAX view is hidden and tab switching still works.
        assertEquals(View.GONE, max.visibility)
        clickTab(1)
        assertTrue(a.content() is FavoritesFragment)
    }

    @Test
    fun billingConnectsAndPurchaseListenerStoresOrClearsNoAdsFlag() {
        // BillingClient logs its setup at verbose level, which ShadowLog records only once that
        // level is made loggable.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        AdNetwork.fill = true
        val a = start()
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "Starting in-app billing setup." })
        // The unconnected billing client never reports purchases, so the test reports them to the app's listener.
        val listener = HomeActivity::class.java.getDeclaredField("purchasesUpdatedListener").apply { isAccessible = true }.get(a) as PurchasesUpdatedListener
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // An OK update holding no_ads_app stores premium as 1 and hides the banner at once. An
        // update without it writes an empty flag.
        listener.onPurchasesUpdated(ok, listOf(purchase("no_ads_app")))
        assertEquals("1", prefs("premium").getString("numbers", null))
        assertEquals(View.GONE, a.ad<AdView>()!!.visibility)
        assertEquals(0, a.tabMargin())
        listener.onPurchasesUpdated(ok, listOf(purchase("other")))
        assertEquals("", prefs("premium").getString("numbers", null))
    }

    @Test
    fun signInReplacesLocalFavouritesOrUploadsThem() {
        start()
        // Local favourites are a comma-separated string under numbers.
        val favourites = prefs("myfavoritesnew")
        favourites.edit().putString("numbers", "3,4").commit()
        val auth = FirebaseAuth.getInstance()
        val db = FirebaseDatabase.getInstance().reference
        // The first sign-up starts with local 3,4. Once its remote list 1,2 is written, that list
        // replaces the local one.
        val first = auth.createUserWithEmailAndPassword("a@mail.example", "secret1").result.user!!.uid
        db.child("Favorites/$first").setValue("1,2")
        looper.idle()
        assertEquals("1,2", favourites.getString("numbers", null))
        auth.signOut()
        favourites.edit().putString("numbers", "7,8").commit()
        // The second user has no remote list, so the local 7,8 is uploaded under Favorites and the
        // uid.
        val second = auth.createUserWithEmailAndPassword("b@mail.example", "secret2").result.user!!.uid
        looper.idle()
        assertEquals("7,8", AppHost.dbValue("Favorites/$second"))
        // A change to the first user's list after sign-out must not touch the local favourites.
        db.child("Favorites/$first").setValue("5,6")
        looper.idle()
        assertEquals("7,8", favourites.getString("numbers", null))
    }

    @Test
    fun notificationExtraOpensTheMatchingRecipe() {
        // The notification extra is a string. 912 is expected to open the recipe numbered 12,
        // passed as a one-element list under numRecipe, and only one activity starts.
        val a = start(Intent().putExtra("numOpenRecipe", "912"))
        val opened = a.started()
        assertEquals(RecipeActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf(12), (opened.getSerializableExtra("numRecipe") as ArrayList<*>).map { (it as Recipe).number })
        assertNull(a.started())
    }

    @Test
    fun shortcutsSelectFavouritesOrCartTab() {
        // Shortcut intents differ only by action: favorites selects tab 1, and shoppingCart
        // selects tab 3.
        val favourites = start(Intent("favorites"))
        assertTrue(tab(1).isSelected)
        assertTrue(favourites.content() is FavoritesFragment)
        val cart = start(Intent("shoppingCart"))
        assertTrue(tab(3).isSelected)
        assertTrue(cart.content() is ShoppingCartFragment)
    }

    /** Calls that change the screen. */
    @Test
    fun fragmentCallsShowContentAndMoveTheDrawer() {
        val a = start()
        a.showCategory(4)
        looper.idle()
        // showCategory puts a CategoryFragment in the container with the number under numCategory.
        // showHomeFragment then shows MainFragment, not HomeFragment.
        assertEquals(4, (a.content() as CategoryFragment).requireArguments().getInt("numCategory"))
        a.showHomeFragment()
        looper.idle()
        assertTrue(a.content() is MainFragment)
        a.openDrawer()
        a.frames()
        assertTrue(a.drawerOpen())
        a.closeDrawer()
        a.frames()
        assertFalse(a.drawerOpen())
    }

    /** Calls that open other screens. */
    @Test
    fun fragmentCallsOpenScreens() {
        val a = start()
        a.openSearch("Soups")
        // openSearch passes its text under the extra named numCategory.
        assertEquals("Soups", a.started().getStringExtra("numCategory"))
        a.openSendRecipe()
        looper.idle()
        // With nobody signed in, openSendRecipe starts nothing and shows a sign-in hint.
        assertNull(a.started())
        assertEquals("Sign in to send a recipe", a.snackbar())
        a.openAccount()
        assertEquals(AccountActivity::class.java.name, a.started().component!!.className)
        a.openRecipe(2)
        // openRecipe(2) is expected to send a one-element list whose recipe is Chicken soup.
        assertEquals("Chicken soup", ((a.started().getSerializableExtra("numRecipe") as ArrayList<*>)[0] as Recipe).title)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("c@mail.example", "secret3")
        looper.idle()
        a.openSendRecipe()
        assertEquals(SendRecipeActivity::class.java.name, a.started().component!!.className)
    }

    @Test
    fun flexibleUpdateOfferedOnlyWhenExactlyThreeDaysStale() {
        val a = start()
        // The real AppUpdateManager fails without a Play Store, so the app's listener gets the fake's update info.
        val constructor = Class.forName("com.seltaria.recipebook.HomeActivity\$UpdateListener").declaredConstructors[0].apply { isAccessible = true }
        for (days in 2..4) {
            // The fake reports an available update and a staleness of [days]. Only 3 days should
            // show the flexible-update dialog; 2 and 4 should not.
            val manager = FakeAppUpdateManager(a).apply { setUpdateAvailable(2); setClientVersionStalenessDays(days) }
            // The private UpdateListener is built from its only constructor with the fake manager,
            // the activity and 0. It is then called as a function on the fake's update info.
            @Suppress("UNCHECKED_CAST")
            (constructor.newInstance(manager, a, 0) as (AppUpdateInfo) -> Unit)(manager.appUpdateInfo.result)
            assertEquals(days == 3, manager.isConfirmationDialogVisible)
        }
    }

    /** getLanguageFormatted pads to six and swaps zeros for fives outside uk, ru, kk, az, be. */
    @Test
    fun languageFormattingPadsAndSwapsZeros() {
        // get() without setup gives an uncreated activity, and the formatting is called on it
        // directly.
        val a = Robolectric.buildActivity(HomeActivity::class.java).get()
        // The default locale is JVM-wide, so it is restored in finally even when a check fails.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.ENGLISH)
            // In English, 123 is padded to 000123 and its zeros become fives, giving 555123.
            // 1020304 is already longer than six digits, so only its zeros are swapped.
            assertEquals("555123", a.getLanguageFormatted("123"))
            assertEquals("000025", a.getLanguageFormatted("25"))
            assertEquals("1525354", a.getLanguageFormatted("1020304"))
            for (language in listOf("uk", "ru", "kk", "az", "be")) {
                Locale.setDefault(Locale(language))
                // In each listed language, 123 is only padded.
                assertEquals("000123", a.getLanguageFormatted("123"))
            }
        } finally {
            Locale.setDefault(saved)
        }
    }
}
