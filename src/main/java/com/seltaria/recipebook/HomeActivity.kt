/*
 * Runs the app's main screen: a five-tab bar that swaps fragments in one container, a navigation
 * drawer on the end side, and a bottom banner ad whose height pushes the tab bar up. onCreate
 * wires these in a fixed order: tabs first, because later ad callbacks read tabLayout, then
 * billing and the banner, rating prompts, Firebase auth and the drawer, and last the shortcut,
 * notification and update handling. Whether ads show depends on shared state: a "premium"
 * preference set from Play Billing purchases, a reward timestamp written after a rewarded video,
 * and the adsLoaded and adHeight fields written by whichever banner loaded. While the activity is
 * started, an auth listener mirrors the signed-in user's favorites between Realtime Database and
 * local preferences.
 */
package com.seltaria.recipebook

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.safedk.android.utils.Logger
import hotchemi.android.rate.AppRate

import java.util.Locale
import java.util.concurrent.TimeUnit

import com.seltaria.recipebook.FavoritesFragment
import app.login.LoginFragment
import core.R
import core.Recipe
import core.RecipeLoader
import core.ViewIdGenerator

import databinding.ActivityHomeBinding

class HomeActivity : AppCompatActivity() {
    /**
     * Inflated in onCreate; removeAds reaches the tab bar through it rather than through the
     * tabLayout field.
     */
    private lateinit var binding: ActivityHomeBinding
    /**
     * Holds this activity, so every context!! below is the activity itself and cannot be null.
     */
    private var context: Context? = this
    private lateinit var settings: SharedPreferences
    /**
     * Key inside the "premium" preferences. A non-empty value means the no-ads product is owned;
     * removeAds writes "1" there. An empty string means it is not owned, and isAdsDisabled then
     * falls back to the reward timer.
     */
    private val PREMIUM_KEY = "numbers"
    /**
     * Written only by the queryProductDetails callback: true after an OK response, false
     * otherwise.
     */
    private var productsLoaded = false
    /**
     * ProductDetails keyed by product id, filled by queryProductDetails. purchaseProduct can start
     * a billing flow only for ids present here.
     */
    private var productDetailsMap = HashMap<String, ProductDetails>()
    private val NO_ADS_PRODUCT_ID = "no_ads_app"
    /**
     * Receives purchase updates from the billing client. On an OK result with a list, it refreshes
     * product details, acknowledges each purchase, and then rebuilds the premium flag from that
     * list.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                &&
                list != null
            ) {
                // Runs again so that a later purchaseProduct call has ProductDetails even if the
                // first query at connection time failed.
                queryProductDetails()
                for (purchase in list) {
                    // Each purchase goes through acknowledgePurchase, which acts only on
                    // purchased, unacknowledged ones.
                    acknowledgePurchase(purchase)
                }
                purchasesList = list
                var noAdsFound = false
                // Only the first product id of each purchase is compared. A match on any purchase
                // removes the ads and sets noAdsFound.
                for (index in 0 until list.size) {
                    val productId = purchasesList[index].products[0]
                    if (TextUtils.equals(NO_ADS_PRODUCT_ID, productId.toString())) {
                        removeAds()
                        noAdsFound = true
                    }
                }
                // If no purchase in the list is the no-ads product, the premium value is reset to
                // the empty string, so ads stay off only while a reward is active.
                if (!noAdsFound) {
                    val editor = settings.edit()
                    editor.putString(PREMIUM_KEY, "")
                    editor.apply()
                }
            }
        }
    /**
     * Built by setupBillingClient through initActivity in onCreate. onDestroy calls endConnection
     * on it, so it must be set before the activity can be destroyed.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var purchasesList: List<Purchase>
    /**
     * Reassigned on every isRewardActive call and again when a reward is granted; it always points
     * at the "reward" preferences.
     */
    private lateinit var settings2: SharedPreferences
    /**
     * Preference file and key for the reward timestamp: epoch milliseconds stored as a string by
     * showRewardedAd.
     */
    private val rewardPrefsName = "reward"
    private val rewardTimeKey = "numbers"
    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null
    /**
     * Pixel height of the banner that loaded, used as the tab bar's bottom margin so the tabs sit
     * just above the banner.
     */
    private var adHeight: Int = 0
    private var rewardedAd: RewardedAd? = null
    /**
     * Set true when either banner loads and back to false after a reward is earned. showAdsView
     * makes a banner visible only while it is true.
     */
    private var adsLoaded = false
    /**
     * selectTab makes its first item visible only when this is non-null.
     */
    private var menu: Menu? = null
    private var selectedTab = 4
    /**
     * Set in onCreate when the activity is launched through the "favorites" or "shoppingCart"
     * shortcut action.
     */
    private var openedFromShortcut = false
    /**
     * Time in epoch milliseconds of the last back press made on the home tab with at most one
     * back-stack entry; it drives the press-twice-to-exit window.
     */
    private var lastBackPressTime: Long = 0

    private lateinit var auth: FirebaseAuth
    private lateinit var authListener: FirebaseAuth.AuthStateListener
    /**
     * Kept current by the auth listener. openSendRecipe refuses to open the send screen while it
     * is null.
     */
    private var currentUser: FirebaseUser? = null
    /** The signed-in user's favorites node and its listener, removed on the next auth change. */
    private var favoritesSync: Pair<DatabaseReference, ValueEventListener>? = null
    /**
     * Readable by other classes but assigned only in setupTabs. It holds five tabs: home,
     * favorites, middle, shopping cart and profile, at positions 0 to 4.
     */
    var tabLayout: TabLayout? = null
        private set
    /**
     * Built in setupDrawerMenu. openDrawer and closeDrawer dereference it with !!, so they may run
     * only after onCreate has built it.
     */
    private var drawer: Drawer? = null
    /**
     * Read from the launch intent's "dayRecipe" extra, with 50 when the extra is absent, and
     * handed to HomeFragment as the "numDay" argument.
     */
    private  var dayRecipe: Int = 0

    /**
     * An open drawer is closed first. From another tab, back returns to home. On the home tab,
     * back pops one level while the stack is deep, and when the stack is shallow it exits only on
     * a second press within 2000 ms, unless the rating dialog appears instead.
     */
    override fun onBackPressed() {
        if (drawer?.isDrawerOpen == true) {
            drawer?.closeDrawer()
        } else {
            // From tabs 1 to 4 the container holds a replaced fragment that is not on the back
            // stack. Super pops an entry only when more than one exists, so the home entry is
            // never popped here.
            if (!tabLayout!!.getTabAt(0)!!.isSelected) {
                if (supportFragmentManager.backStackEntryCount > 1) {
                    super.onBackPressed()
                }
                // Selecting tab 0 runs onTabSelectedHome through the tab listener, which pops back
                // to the first entry and shows the "home" fragment again.
                tabLayout!!.getTabAt(0)!!.select()
            } else {
                // Exactly two entries means one screen, such as a category or MainFragment, sits
                // above home. selectTab pops back to the first entry without leaving the activity.
                if ((supportFragmentManager.backStackEntryCount >= 2) && (supportFragmentManager.backStackEntryCount < 3)) {
                    selectTab(
                        tabLayout!!.getTabAt(0)!!
                    )

                } else if (supportFragmentManager.backStackEntryCount > 2) {
                    // With three or more entries, a normal pop goes back one screen at a time.
                    super.onBackPressed()
                } else {
                    // Example: a press at t=10000 shows the snackbar. A second press at 11500
                    // passes because 12000 > 11500 and takes the exit path. A press at 12500 would
                    // only show the snackbar again.
                    if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                        // AppRate returns true when it showed its dialog. In that case the
                        // activity stays open and the user must press back again.
                        if (!AppRate.showRateDialogIfMeetsConditions(this)) {
                            // The home entry is popped first, so the following super call has no
                            // entry left to pop and finishes the activity.
                            supportFragmentManager.popBackStack()
                            super.onBackPressed()
                        }
                    } else {
                        showSnackbar(getText(R.string.pressBackAgain) as String)
                    }
                    // Updated on every press in this branch, so the 2000 ms window always counts
                    // from the most recent press.
                    lastBackPressTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Puts a new MainFragment in place of the current content and records the change on the back
     * stack, so back returns to the previous screen.
     */
    fun showHomeFragment() {
        setupAdsOnSwitch()
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, MainFragment()).setTransition(TRANSIT_FRAGMENT_FADE)
            .addToBackStack(null).commit()
    }

    /**
     * Shows any loaded banner and asks it for a fresh ad. Both steps are skipped while ads are
     * disabled by a purchase or a reward.
     */
    private fun setupAdsOnSwitch() {
        showAdsView()

        if (maxAdView != null) {
            if (!isAdsDisabled()) {
                maxAdView!!.loadAd()
            }
        }
        if (adView != null) {
            if (!isAdsDisabled()) {
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
            }
        }
    }

    /**
     * Purchase updates go to purchasesUpdatedListener. startConnection is asynchronous, and
     * product and purchase queries run only from billingClientStateListener once setup reports OK.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()
        billingClient.startConnection(billingClientStateListener)
    }

    /**
     * Builds the auth listener but does not register it; onStart and onStop add and remove it. The
     * local favorites live under "numbers" in the "myfavoritesnew" preferences.
     */
    private fun setupFirebaseAuth() {
        auth = FirebaseAuth.getInstance()
        val settings: SharedPreferences =
            getSharedPreferences("myfavoritesnew", MODE_PRIVATE)
        val dbRef = FirebaseDatabase.getInstance().reference
        val favoritesKey = "numbers"
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            currentUser = firebaseAuth.currentUser
            // The previous user's listener is detached on every auth change, so after a sign-out
            // or a switch of user only the current user's node is mirrored.
            favoritesSync?.let { it.first.removeEventListener(it.second) }
            if (currentUser != null) {
                // Favorites are stored per user at Favorites/<uid>.
                val favoritesRef = dbRef.child("Favorites").child(currentUser!!.uid)
                // keepSynced keeps the local database cache of this node updated even while no
                // other listener reads it.
                favoritesRef.keepSynced(true)
                // addValueEventListener returns the listener it was given, so the stored pair lets
                // the next auth change remove exactly this registration.
                favoritesSync = favoritesRef to favoritesRef.addValueEventListener(FavoritesListener(settings, favoritesKey, favoritesRef))
            }
        }
    }

    /**
     * monitor() records this launch toward the install-day and launch-count thresholds.
     * onBackPressed later asks AppRate whether those conditions are met before it shows the
     * dialog.
     */
    private fun setupAppRate() {
        AppRate.with(this)
            .setInstallDays(2)
            .setLaunchTimes(5)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .setCancelable(false)
            .setTitle(R.string.rateTitle)
            .setMessage(R.string.rateMessage)
            .setTextLater(R.string.rateLater)
            .setOnClickButtonListener { which -> Log.d(HomeActivity::class.java.name, which.toString()) }
            .monitor()
    }

    /**
     * Creates five tabs with custom icon and text views, colors only tab 0 as selected, adds the
     * initial HomeFragment, and then attaches the selection listener. TabLayout selects the first
     * tab added while the listener is not yet attached, so that initial selection does not run the
     * tab-0 handler.
     */
    private fun setupTabs() {
        tabLayout = findViewById(R.id.tabLayout)
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        tabLayout!!.addTab(tabLayout!!.newTab())
        // Inflated with no parent; setCustomView then attaches the view to its tab.
        var tabView = View.inflate(context, R.layout.tab_item, null)
        val tabTextOne = tabView.findViewById<TextView>(R.id.tabText)
        tabTextOne.setText(R.string.tabHome)
        val options = RequestOptions()
            .centerCrop().dontAnimate().diskCacheStrategy(
                DiskCacheStrategy.ALL
            )

        // Glide loads the icon resource with all disk caching enabled into the tab's ImageView.
        // The same pattern repeats for the other four tabs.
        Glide.with(context!!).load(R.drawable.ic_tab_home).apply(options).into(tabView.findViewById<ImageView>(R.id.tabIcon))

        // The home tab starts in the selected colors because it is the tab TabLayout selects
        // first. The other tabs start in the unselected tint.
        tabView.findViewById<TextView>(R.id.tabText).setTextColor(
            ContextCompat.getColor(
                context!!, R.color.tabSelected
            )
        )
        tabView.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabSelected
            )
        )
        tabLayout!!.getTabAt(0)!!.setCustomView(tabView)

        tabView = View.inflate(context, R.layout.tab_item, null)
        tabView.findViewById<TextView>(R.id.tabText).setText(R.string.tabFavorites)

        Glide.with(context!!).load(R.drawable.ic_tab_favorites).apply(RequestOptions().centerCrop()).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(tabView.findViewById<ImageView>(R.id.tabIcon))

        tabView.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabUnselected
            )
        )
        tabLayout!!.getTabAt(1)!!.setCustomView(tabView)

        tabView = View.inflate(context, R.layout.tab_item, null)
        tabView.findViewById<TextView>(R.id.tabText).setText(R.string.tabMiddle)
        val middleTabOptions = RequestOptions().dontAnimate().centerCrop()
            .diskCacheStrategy(
                DiskCacheStrategy.ALL
            )
        Glide.with(context!!).load(R.drawable.ic_tab_middle)
            .apply(middleTabOptions).into(tabView.findViewById<ImageView>(R.id.tabIcon))

        tabView.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabUnselected
            )
        )
        tabLayout!!.getTabAt(2)!!.setCustomView(tabView)

        tabView = View.inflate(context, R.layout.tab_item, null)
        tabView.findViewById<TextView>(R.id.tabText).setText(R.string.tabShoppingCart)

        val cartTabOptions = RequestOptions().centerCrop().dontAnimate().diskCacheStrategy(
            DiskCacheStrategy.ALL
        )
        Glide.with(context!!).load(R.drawable.ic_tab_cart).apply(cartTabOptions).into(tabView.findViewById<ImageView>(R.id.tabIcon))

        tabView.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabUnselected
            )
        )
        tabLayout!!.getTabAt(3)!!.setCustomView(tabView)

        tabView = View.inflate(context, R.layout.tab_item, null)
        tabView.findViewById<TextView>(R.id.tabText).setText(R.string.tabProfile)

        val profileTabOptions = RequestOptions()
            .centerCrop().dontAnimate().diskCacheStrategy(
                DiskCacheStrategy.ALL
            )
        Glide.with(context!!).load(R.drawable.ic_tab_profile).apply(profileTabOptions).into(tabView.findViewById<ImageView>(R.id.tabIcon))

        tabView.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabUnselected
            )
        )
        tabLayout!!.getTabAt(4)!!.setCustomView(tabView)

        // The first home screen is added, not replaced, under the tag "home" and the back-stack
        // name "home". onTabSelectedHome later finds it by that tag.
        val bundle = Bundle()
        bundle.putInt("numDay", dayRecipe)
        val homeFragment: HomeFragment = HomeFragment()
        homeFragment.arguments = bundle
        supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, homeFragment, "home")
            .addToBackStack("home").commit()

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            // Tab 0 returns to the home back-stack entry. Tabs 1 to 4 replace the container
            // without adding to the back stack, so back from them is handled by onBackPressed's
            // first branch.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 ->
                        onTabSelectedHome(tab, homeFragment)
                    1 -> {
                        setTabSelectedColors(tab)
                        // Writes the same value as the field's initial value and as tab 0.
                        selectedTab = 4
                        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, FavoritesFragment())
                            .setTransition(TRANSIT_FRAGMENT_FADE)
                            .commit()
                    }
                    2 -> {
                        setTabSelectedColors(tab)
                        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, MiddleTabFragment())
                            .setTransition(
                                TRANSIT_FRAGMENT_FADE
                            ).commit()
                    }
                    3 -> {
                        setTabSelectedColors(tab)
                        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ShoppingCartFragment())
                            .setTransition(TRANSIT_FRAGMENT_FADE)
                            .commit()
                    }
                    4 -> {
                        setTabSelectedColors(tab)
                        // The profile tab checks sign-in each time it is selected: signed-out
                        // users get LoginFragment and signed-in users get ProfileFragment.
                        if (auth.currentUser == null) {
                            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, LoginFragment())
                                .setTransition(
                                    TRANSIT_FRAGMENT_FADE
                                ).commit()
                        } else {
                            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ProfileFragment())
                                .setTransition(TRANSIT_FRAGMENT_FADE)
                                .commit()
                        }
                    }
                }
            }

            // Resets the outgoing tab to the unselected colors. Together with the selected colors
            // applied on selection, this keeps the highlight on one tab.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val view = tab.customView
                view!!.findViewById<TextView>(R.id.tabText)
                    .setTextColor(
                        ContextCompat.getColor(
                            context!!, R.color.tabUnselected
                        )
                    )
                view.findViewById<ImageView>(R.id.tabIcon)
                    .setColorFilter(
                        ContextCompat.getColor(
                            context!!, R.color.tabUnselected
                        )
                    )
            }
        })
    }

    /**
     * Highlights tab 0 and pops back to the first entry. It then shows the "home" fragment the
     * FragmentManager still holds, or, if none is found, adds the HomeFragment created in
     * setupTabs under the same tag.
     */
    private fun onTabSelectedHome(tab: TabLayout.Tab, homeFragment: HomeFragment) {
        selectTab(tab)
        selectedTab = 4

        val homeFragmentFromBackStack =
            supportFragmentManager.findFragmentByTag("home")
        // After the pop in selectTab the "home" fragment normally still exists, so it is swapped
        // back into the container without a new back-stack entry.
        if (homeFragmentFromBackStack != null) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()

            transaction.replace(R.id.fragmentContainer, homeFragmentFromBackStack)
                .setTransition(TRANSIT_FRAGMENT_FADE)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, homeFragment, "home")
                .addToBackStack("home")
                .setTransition(TRANSIT_FRAGMENT_FADE).commit()
        }
    }

    /**
     * Highlights a newly selected tab, and also shows a loaded banner again through showAdsView.
     */
    private fun setTabSelectedColors(tab: TabLayout.Tab) {
        showAdsView()
        val view = tab.customView
        view!!.findViewById<TextView>(R.id.tabText).setTextColor(
            ContextCompat.getColor(
                context!!, R.color.tabSelected
            )
        )
        view.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabSelected
            )
        )
    }

    /**
     * Unlike showAdsView, this makes both banners visible without checking whether ads are
     * disabled or loaded.
     */
    private fun selectTab(tab: TabLayout.Tab) {
        val view = tab.customView
        view!!.findViewById<TextView>(R.id.tabText).setTextColor(
            ContextCompat.getColor(
                context!!, R.color.tabSelected
            )
        )
        view.findViewById<ImageView>(R.id.tabIcon).setColorFilter(
            ContextCompat.getColor(
                context!!, R.color.tabSelected
            )
        )

        maxAdView?.visibility = View.VISIBLE
        adView?.visibility = View.VISIBLE

        if (menu != null)
            menu!!.getItem(0).isVisible = true
        // popBackStack(0, 0) pops every entry above the one whose id is 0 and keeps that entry,
        // because flags 0 means not inclusive. This leaves the first home entry on top.
        supportFragmentManager.popBackStack(0, 0)
    }

    /**
     * The snackbar is anchored to the mainLayout constraint layout.
     */
    private fun showSnackbar(text: String) {
        val constraintLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        val snackbar = Snackbar
            .make(
                constraintLayout!!, text, Snackbar.LENGTH_SHORT
            )
        snackbar.show()
    }

    /**
     * Clears the back stack down to the first entry before switching. The mode is stored as an int
     * under "mode" in the "dark_theme" preferences, where showThemeDialog reads it to preselect a
     * radio button.
     */
    private fun setDarkMode(mode: Int) {
        supportFragmentManager.popBackStack(0, 0)
        AppCompatDelegate.setDefaultNightMode(mode)

        //Saving dark mode to Preferences
        val pref = getSharedPreferences("dark_theme", MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt("mode", mode)
        editor.apply()
    }

    /**
     * Shows a title-less dialog with three theme choices. It preselects the stored mode, and OK
     * applies the checked choice through setDarkMode.
     */
    private fun showThemeDialog() {
        val darkDialog = Dialog(context!!)
        darkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        darkDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
        darkDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        darkDialog.setContentView(R.layout.dialog_theme)
        darkDialog.setCancelable(true)
        val btnDialogCancel = darkDialog.findViewById<Button>(R.id.buttonCancel)
        val btnDialogOK = darkDialog.findViewById<Button>(R.id.buttonOk)
        val darkThemeButton = darkDialog.findViewById<RadioButton>(R.id.radioDarkTheme)
        val lightThemeButton = darkDialog.findViewById<RadioButton>(R.id.radioLightTheme)
        val systemThemeButton = darkDialog.findViewById<RadioButton>(R.id.radioSystemTheme)

        /* Read dark theme from Preferences */
        val pref = getSharedPreferences("dark_theme", MODE_PRIVATE)
        // Both a missing value and a stored MODE_NIGHT_FOLLOW_SYSTEM give -1, the value of that
        // constant, so both preselect the system option.
        val mode = if (pref.contains("mode")) pref.getInt("mode", -1) else -1

        if (mode != -1) {
            when (mode) {
                AppCompatDelegate.MODE_NIGHT_NO -> {
                    lightThemeButton.isChecked = true
                }

                AppCompatDelegate.MODE_NIGHT_YES -> {
                    darkThemeButton.isChecked = true
                }
            }
        } else {
            systemThemeButton.isChecked = true
        }
        btnDialogCancel.setOnClickListener(View.OnClickListener { v ->
            darkDialog.dismiss()
        })
        // OK does something only when one of the three radios is checked. The dialog is dismissed
        // before the night mode changes.
        btnDialogOK.setOnClickListener(View.OnClickListener { v ->
            if (systemThemeButton.isChecked) {
                darkDialog.dismiss()
                setDarkMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            } else if (darkThemeButton.isChecked) {
                darkDialog.dismiss()
                setDarkMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else if (lightThemeButton.isChecked) {
                darkDialog.dismiss()
                setDarkMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        })
        darkDialog.show()
    }

    /**
     * Offers either buying the no-ads product or watching a rewarded video. Network access is
     * checked by the drawer item before this dialog opens.
     */
    private fun showAdsDialog() {
        val adsDialog = Dialog(context!!)
        adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        adsDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
        adsDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        adsDialog.setContentView(R.layout.dialog_ads)
        adsDialog.setCancelable(true)
        val btnDialogCancel = adsDialog.findViewById<Button>(R.id.buttonCancel)
        val btnDialogOK = adsDialog.findViewById<Button>(R.id.buttonOk)
        val adsButton = adsDialog.findViewById<RadioButton>(R.id.radioRemoveAds)
        val adsVideoButton = adsDialog.findViewById<RadioButton>(R.id.radioWatchVideo)

        btnDialogCancel.setOnClickListener(View.OnClickListener { v ->
            adsDialog.dismiss()
        })
        btnDialogOK.setOnClickListener(View.OnClickListener { v ->
            if (adsButton.isChecked) {
                // The billing flow starts only if product details were loaded; otherwise nothing
                // happens, and the dialog still closes.
                purchaseProduct(NO_ADS_PRODUCT_ID)
                adsDialog.dismiss()
            } else {
                // A video is requested only while no reward is active. loadRewardedAd shows it as
                // soon as it loads.
                if (!isRewardActive()) {
                    loadRewardedAd()
                } else {
                    showSnackbar(getText(R.string.adsAlreadyOff) as String)
                }
                adsDialog.dismiss()
            }
        })
        adsDialog.show()
    }

    /**
     * Returns true when the premium value is non-empty, or when it is missing or empty and a
     * reward is still active. Example: premium "1" gives true at once; premium "" with a reward
     * stored two hours ago gives true; premium "" with no reward gives false.
     */
    private fun isAdsDisabled(): Boolean {
        val purchase1 = if (settings.contains(PREMIUM_KEY)) settings.getString(PREMIUM_KEY, "") else ""
        return if (purchase1!!.isEmpty() && isRewardActive()) {
            true
        } else {
            purchase1.isNotEmpty()
        }
    }

    /**
     * Reads the stored reward time and reports whether less than one day has passed since it.
     * Example: a value stored at 1000 and checked at 1000 + 3600000 is one hour old, under
     * 86400000 ms, so the reward is active.
     */
    private fun isRewardActive(): Boolean {
        val time = System.currentTimeMillis()
        settings2 = getSharedPreferences(rewardPrefsName, MODE_PRIVATE)
        val timePeriod = if (settings2.contains(rewardTimeKey)) settings2.getString(rewardTimeKey, "") else ""

        // The length check rejects a missing or empty value before toLong parses the string as
        // milliseconds.
        return timePeriod!!.length > 1 && time - timePeriod.toLong() < TimeUnit.DAYS.toMillis(
            1
        )
    }

    /**
     * Builds the end-side drawer with six non-selectable items and makes the main layout slide
     * with it. Clicks are dispatched by position, and every item except the theme item first
     * checks for an active network.
     */
    private fun setupDrawerMenu() {
        val metrics: DisplayMetrics = resources.displayMetrics
        val pxDensity = metrics.density
        // Gives the drawer width in dp from about 11/15 of the screen width. Example: 1080 px at
        // density 2.625 gives 1080*11/15 = 792 in integer math, then 792/2.625 = 301.7, stored as
        // 301.
        val widthDrawer = (metrics.widthPixels * 11 / 15 / pxDensity).toInt()
        val montserratBold: Typeface? =
            ResourcesCompat.getFont(
                context!!,
                R.font.montserrat_bold
            )
        // Initialize navigation drawer
        drawer = DrawerBuilder()
            .withActivity(this)
            .withSliderBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.drawerBackground
                )
            )
            .withDrawerGravity(Gravity.END)
            .withDisplayBelowStatusBar(true)
            .withTranslucentStatusBar(false)
            .withDrawerWidthDp(widthDrawer)
            .addDrawerItems(
                PrimaryDrawerItem().withName(R.string.drawerShare).withTypeface(montserratBold).withIcon(R.drawable.ic_drawer_share).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.drawerIcon).withTextColor(ContextCompat.getColor(this, R.color.drawerText)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.drawerRate).withTypeface(montserratBold).withIcon(R.drawable.ic_drawer_rate).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.drawerIcon).withTextColor(ContextCompat.getColor(this, R.color.drawerText)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.drawerRemoveAds).withTypeface(montserratBold).withIcon(R.drawable.ic_drawer_remove_ads).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.drawerIcon).withTextColor(ContextCompat.getColor(this, R.color.drawerText)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.drawerDarkTheme).withTypeface(montserratBold).withIcon(R.drawable.ic_drawer_theme).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.drawerIcon).withTextColor(ContextCompat.getColor(this, R.color.drawerText)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.drawerMoreApps).withTypeface(montserratBold).withIcon(R.drawable.ic_drawer_more_apps).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.drawerIcon).withTextColor(ContextCompat.getColor(this, R.color.drawerText)).withSelectable(false),
                PrimaryDrawerItem().withName(R.string.drawerFeedback).withTypeface(montserratBold).withIcon(R.drawable.ic_drawer_feedback).withIconTintingEnabled(true)
                    .withIconColorRes(R.color.drawerIcon).withTextColor(ContextCompat.getColor(this, R.color.drawerText)).withSelectable(false)
            )
            .withOnDrawerListener(object : Drawer.OnDrawerListener {
                override fun onDrawerOpened(drawerView: View) {}
                override fun onDrawerClosed(drawerView: View) {}
                override fun onDrawerSlide(
                    drawerView: View,
                    slideOffset: Float
                ) {
                    // Moves the main content left by the part of the drawer already shown.
                    // Example: a drawer 800 px wide at offset 0.5 shifts the layout by -400 px.
                    val value =
                        slideOffset * drawerView.width
                    findViewById<ConstraintLayout>(R.id.mainLayout)
                        .setTranslationX(
                            -value
                        )
                }
            }
            )
            .withOnDrawerItemClickListener(object : Drawer.OnDrawerItemClickListener {
                override fun onItemClick(
                    view: View?,
                    position: Int,
                    drawerItem: IDrawerItem<*, *>
                ): Boolean {
                    // Positions follow the order of addDrawerItems: 0 share, 1 rate, 2 remove ads,
                    // 3 theme, 4 more apps, 5 feedback.
                    when (position) {
                        0 -> {
                            // Uses the older activeNetworkInfo check. With no active network, or
                            // one that is not connected, only a snackbar is shown.
                            val cm = getSystemService(
                                CONNECTIVITY_SERVICE
                            ) as ConnectivityManager
                            val activeNetwork = cm.activeNetworkInfo
                            if (activeNetwork != null && activeNetwork.isConnected) {
                                shareApp()
                            } else {
                                showSnackbar((getText(R.string.noInternet) as String))
                            }
                        }
                        1 -> {
                            val cm = getSystemService(
                                CONNECTIVITY_SERVICE
                            ) as ConnectivityManager
                            val activeNetwork = cm.activeNetworkInfo

                            if (activeNetwork != null && activeNetwork.isConnected) {
                                // Requests the Play in-app review flow. The store page opens both
                                // when the request fails and when launching the flow fails.
                                val manager = ReviewManagerFactory.create(
                                    context!!
                                )
                                val request = manager.requestReviewFlow()
                                val thisActivity = this@HomeActivity
                                request.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        // We got the ReviewInfo object
                                        val flow = manager.launchReviewFlow(
                                            thisActivity,
                                            task.result
                                        )
                                        flow.addOnCompleteListener {  }
                                        // If the in-app review cannot be shown, the store page is
                                        // opened.
                                        flow.addOnFailureListener { openStorePage() }
                                    } else {
                                        openStorePage()
                                    }
                                }
                            } else {
                                showSnackbar((getText(R.string.noInternet) as String))
                            }
                        }
                        2 -> {
                            val cm = getSystemService(
                                CONNECTIVITY_SERVICE
                            ) as ConnectivityManager
                            val activeNetwork = cm.activeNetworkInfo
                            if (activeNetwork != null && activeNetwork.isConnected) {
                                showAdsDialog()
                            } else {
                                showSnackbar((getText(R.string.noInternet) as String))
                            }
                        }
                        3 -> {
                            showThemeDialog()
                        }
                        4 -> {
                            // Opens the publisher's search in the store app through the market
                            // scheme. If no app handles that scheme, the ActivityNotFoundException
                            // is caught and the web store page is opened instead.
                            val cm = getSystemService(
                                CONNECTIVITY_SERVICE
                            ) as ConnectivityManager
                            val activeNetwork = cm.activeNetworkInfo
                            if (activeNetwork != null && activeNetwork.isConnected) {
                                val uri: Uri = android.net.Uri.parse(
                                    "market://search?q=pub:Sample Publisher"
                                )
                                val goToMarket = Intent(
                                    Intent.ACTION_VIEW,
                                    uri
                                )
                                try {
                                    safedkStartActivity(this@HomeActivity,goToMarket)
                                } catch (e: ActivityNotFoundException) {
                                    safedkStartActivity(this@HomeActivity,
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"
                                            )
                                        )
                                    )
                                }
                            } else {
                                showSnackbar((getText(R.string.noInternet) as String))
                            }
                        }
                        5 -> {
                            val cm = getSystemService(
                                CONNECTIVITY_SERVICE
                            ) as ConnectivityManager
                            val activeNetwork = cm.activeNetworkInfo
                            if (activeNetwork != null && activeNetwork.isConnected) {
                                sendFeedbackEmail()
                            } else {
                                showSnackbar((getText(R.string.noInternet) as String))
                            }
                        }
                    }
                    // Returning false does not consume the click, so the drawer library still
                    // applies its default handling after the action.
                    return false
                }
            }
            )
            .build()

        // With -1 no item is marked selected; each item is also built with withSelectable(false).
        drawer!!.setSelection(-1)
        // A transparent scrim leaves the content undimmed. Together with the slide translation
        // this moves the screen aside instead of covering it.
        drawer!!.drawerLayout.setScrimColor(
            ContextCompat.getColor(
                this,
                android.R.color.transparent
            )
        )
        // The drawer's elevation comes from the drawerElevation dimension.
        drawer!!.drawerLayout.setDrawerElevation(resources.getDimension(R.dimen.drawerElevation))
    }

    /**
     * Converts the screen width to dp for an anchored adaptive banner in the current orientation.
     * Example: 1080 px at density 2.625 gives a width of 411 dp.
     */
    private fun getAdSize():AdSize {
        var display: Display = windowManager.defaultDisplay
        var outMetrics: DisplayMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels.toFloat()

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Adds an ad banner pinned to the bottom of mainLayout and keeps it hidden until it loads. If
     * that banner fails to load, it is replaced by a MAX banner of fixed height handled by
     * MaxAdListener. While ads are disabled, no request is made.
     */
    private fun setupBannerAd() {
        val thisActivity = this
        val constraintLayout = findViewById<ConstraintLayout>(R.id.mainLayout)
        adView = AdView(this)
        // ConstraintSet connections refer to views by id, so the generated id must be set before
        // connect is called.
        adView!!.id = ViewIdGenerator.generate()

        if (constraintLayout != null) {
            constraintLayout.addView(adView)

            // The set is cloned from the layout's current constraints so that the existing ones
            // are kept, then the banner is pinned to the parent's bottom, left and right edges.
            val constraintSet1 = ConstraintSet()
            constraintSet1.clone(constraintLayout)
            constraintSet1.connect(adView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            constraintSet1.connect(adView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            constraintSet1.connect(adView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            constraintSet1.applyTo(constraintLayout)

            adView!!.adUnitId = getString(R.string.bannerAdUnitId)

            adView!!.setAdSize(getAdSize())

            // The banner stays GONE until onAdLoaded, so no empty space shows at the bottom.
            adView!!.visibility = View.GONE // Hidden.
            // When ads are disabled, the view stays in the layout hidden, with no request and no
            // listener.
            if (!isAdsDisabled()) {
                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // Fall back to an AppLovin MAX banner
                        constraintLayout.removeView(adView)
                        // Clearing the field makes later calls to showAdsView, selectTab,
                        // removeAds and the lifecycle methods act only on the MAX banner.
                        adView = null

                        maxAdView = MaxAdView(getString(R.string.maxBannerAdUnitId), context)
                        maxAdView!!.id = ViewIdGenerator.generate()
                        // The MAX banner's height comes from the bannerHeight dimension, while the
                        // ad banner's height comes from its adaptive AdSize.
                        val heightPx = resources.getDimensionPixelSize(R.dimen.bannerHeight)
                        maxAdView!!.layoutParams = FrameLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            heightPx
                        )
                        constraintLayout.addView(maxAdView)

                        val constraintSet1 = ConstraintSet()
                        constraintSet1.clone(constraintLayout)
                        constraintSet1.connect(maxAdView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                        constraintSet1.connect(maxAdView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
                        constraintSet1.connect(maxAdView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
                        constraintSet1.applyTo(constraintLayout)

                        // Like the first banner, the MAX banner stays hidden until its own load
                        // callback in MaxAdListener shows it.
                        maxAdView!!.visibility = View.GONE // Hidden.
                        // The disabled state is checked again here because a purchase or a reward
                        // may have arrived while the first banner was loading.
                        if (!isAdsDisabled()) {
                            maxAdView!!.loadAd()
                            maxAdView!!.setListener(MaxAdListener(thisActivity))
                        }
                        super.onAdFailedToLoad(error)
                    }

                    // Marks ads as loaded, measures the adaptive banner in pixels, shows it, and
                    // lifts the tab bar by that height so the two do not overlap.
                    override fun onAdLoaded() {
                        adsLoaded = true
                        adHeight = adView!!.adSize!!.getHeightInPixels(context!!)
                        adView!!.visibility = View.VISIBLE // Show the ad.

                        val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                        params.setMargins(0, 0, 0, adHeight)
                        tabLayout!!.layoutParams = params
                        if (adView!!.visibility == View.INVISIBLE && openedFromShortcut) {
                            openedFromShortcut = false
                            showAdsView()
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies only when ads are not disabled and a banner has loaded. Each banner that exists is
     * made visible, and the tab bar's bottom margin is set to adHeight.
     */
    private fun showAdsView() {
        if (!isAdsDisabled() && adsLoaded) {
            if (maxAdView != null) {
                maxAdView!!.visibility = View.VISIBLE
                val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, adHeight)
                tabLayout!!.layoutParams = params
            }
            if (adView != null) {
                adView!!.visibility = View.VISIBLE
                val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(0, 0, 0, adHeight)
                tabLayout!!.layoutParams = params
            }
        }
    }

    /**
     * Both drawer methods require setupDrawerMenu to have run, because the drawer field is
     * dereferenced with !!.
     */
    fun openDrawer() {
        drawer!!.openDrawer()
    }

    fun closeDrawer() {
        drawer!!.closeDrawer()
    }

    fun openAccount() {
        // All activities here are started through safedkStartActivity, which starts the intent
        // unless it is null.
        safedkStartActivity(this,Intent(this, AccountActivity::class.java))
    }

    /**
     * Refreshes the banner, then shows a CategoryFragment with the category number as its
     * "numCategory" argument. The change goes on the back stack, so back returns to the previous
     * screen.
     */
    fun showCategory(numCategory: Int) {
        setupAdsOnSwitch()
        val bundle = Bundle()
        bundle.putInt("numCategory", numCategory)
        val categoryFragment: CategoryFragment = CategoryFragment()
        categoryFragment.arguments = bundle
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, categoryFragment)
            .setTransition(TRANSIT_FRAGMENT_FADE).addToBackStack(null).commit()
    }

    /**
     * Sends the category as a String extra under "numCategory", the same key showCategory uses for
     * an int argument.
     */
    fun openSearch(category: String) {
        val intent = Intent(this, SearchActivity::class.java)
        intent.putExtra("numCategory", category)
        safedkStartActivity(this,intent)
    }

    // Opens the store page, first through the market scheme and then through the web address if
    // no app handles that scheme.
    private fun openStorePage() {
        try {
            safedkStartActivity(
                this,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)
                )
            )
        } catch (e: ActivityNotFoundException) {
            safedkStartActivity(
                this,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        }
    }

    /**
     * Opens the recipe submission screen only for a signed-in user, as tracked by the auth
     * listener; otherwise it shows a sign-in prompt.
     */
    fun openSendRecipe() {
        if (currentUser != null) {
            val intent = Intent(this, SendRecipeActivity::class.java)
            safedkStartActivity(this,intent)
        } else {
            showSnackbar(getString(R.string.signInToAdd))
        }
    }

    /**
     * Stores "1" as the premium flag, hides and destroys both banners, and removes the tab bar's
     * bottom margin. Later calls to showAdsView do nothing, because isAdsDisabled now returns
     * true.
     */
    private fun removeAds() {
        val editor = settings.edit()
        editor.putString(PREMIUM_KEY, "1")
        editor.apply()
        maxAdView?.visibility = View.GONE
        maxAdView?.destroy()
        adView?.visibility = View.GONE
        adView?.destroy()
        val params = binding.tabLayout.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        binding.tabLayout.layoutParams = params
    }

    /**
     * Shows the loaded rewarded ad. When a reward of type "coins" or "reward" is earned, it starts
     * the one-day ad-free period and removes the banners.
     */
    private fun showRewardedAd() {
        val activeContext: Activity = this
        rewardedAd?.show(
            activeContext, OnUserEarnedRewardListener { rewardItem ->
                // Handle the reward.
                if (rewardItem.type == "coins" || rewardItem.type == "reward") {
                    val time = System.currentTimeMillis()
                    val settings: SharedPreferences =
                        getSharedPreferences(rewardPrefsName, MODE_PRIVATE)
                    this@HomeActivity.settings2 = settings
                    val editor = settings.edit()
                    // This timestamp string is what isRewardActive compares against the current
                    // time. Overwriting it starts a new full day.
                    editor.putString(rewardTimeKey, time.toString())
                    editor.apply()
                    maxAdView?.visibility = View.GONE
                    maxAdView?.destroy()
                    adView?.visibility = View.GONE
                    adView?.destroy()
                    val params = tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
                    params.setMargins(0, 0, 0, 0)
                    tabLayout!!.layoutParams = params
                    // Clearing adsLoaded stops showAdsView from bringing a destroyed banner back.
                    adsLoaded = false
                    showSnackbar(getString(R.string.adsOff))
                }
            }
        )
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are sent for
     * acknowledgement; the result callback is empty.
     */
    private fun acknowledgePurchase(p: Purchase) {
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
            }
        }
    }

    /**
     * Asks for details of the single in-app no-ads product. On an OK response, each returned
     * ProductDetails is stored in productDetailsMap by its product id and productsLoaded becomes
     * true. Any other response sets productsLoaded to false and leaves the map unchanged.
     */
    fun queryProductDetails() {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(NO_ADS_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            ).build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productsLoaded = true
                for (details in productDetailsList) {
                    productDetailsMap[details.productId] = details
                }
            } else {
                productsLoaded = false
            }
        }
    }

    /**
     * Runs once billing setup succeeds, to restore purchases the user already owns. It applies the
     * same rule as the update listener: a no-ads purchase removes the ads, and its absence clears
     * the premium value.
     */
    private fun queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResultOfQueryPurchasesAsync, purchases ->
            if (billingResultOfQueryPurchasesAsync.responseCode == BillingClient.BillingResponseCode.OK) {
                var noAdsFound = false
                for (purchase in purchases) {
                    val productId = purchase.products[0]
                    if (TextUtils.equals(NO_ADS_PRODUCT_ID, productId)) {
                        removeAds()
                        noAdsFound = true
                    }
                }
                if (!noAdsFound) {
                    val editor = settings.edit()
                    editor.putString(PREMIUM_KEY, "")
                    editor.apply()
                }
            }
        }
    }

    /**
     * Starts the Play billing flow for a product whose details are in productDetailsMap. For an
     * unknown or not-yet-loaded id, it does nothing.
     */
    private fun purchaseProduct(productId: String) {
        if (productDetailsMap[productId] != null) {
            val thisActivity = this@HomeActivity
            val productDetailsParamsList =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetailsMap[productId]!!)
                        // For One-time products, "setOfferToken" method shouldn't be called.
                        .build()
                )
            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            billingClient.launchBillingFlow(thisActivity, billingFlowParams)
        }
    }

    /**
     * Requests a rewarded ad. A failed load clears rewardedAd, and a successful one stores the ad
     * and shows it straight away.
     */
    private fun loadRewardedAd() {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this, getString(R.string.rewardedAdUnitId),
            adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    rewardedAd = null
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    if (rewardedAd != null) {
                        showRewardedAd()
                    }
                }
            })
    }

    /**
     * Builds a mailto: SENDTO intent with the feedback address and the app name as subject, and
     * opens it through a chooser. If no activity is found, a snackbar is shown instead.
     */
    private fun sendFeedbackEmail() {
        val i =
            Intent(
                Intent.ACTION_SENDTO
            )
        i.type =
            "text/plain"
        i.data = Uri.parse("mailto:")
        i.putExtra(
            Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example")
        )
        i.putExtra(
            Intent.EXTRA_SUBJECT,
            getText(R.string.appName)
        )
        try {
            safedkStartActivity(this,Intent.createChooser(i, getText(R.string.sendEmail)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar("There are no email clients installed.")
        }
    }

    /**
     * Shares the app's store link as plain text and as HTML, with the app name as subject. An
     * analytics event is logged just before the chooser opens.
     */
    private fun shareApp() {
        val share =
            Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        // The share text is followed by a blank line and then the store link built from this
        // package's name.
        var shareBody = "" +
                getText(R.string.shareText).toString() + "\n\n"
        share.putExtra(
            Intent.EXTRA_TEXT,
            shareBody + "http://play.google.com/store/apps/details?id=" + packageName
        )
        share.putExtra(
            Intent.EXTRA_HTML_TEXT,
            Html.fromHtml(
                "<p><b>" + shareBody + "</b></p>" + "<a>" + " http://play.google.com/store/apps/details?id=" + packageName + "" + "</a>"
            )
        )
        share.putExtra(
            Intent.EXTRA_SUBJECT,
            getText(R.string.appName)
        )
        val analytics = FirebaseAnalytics.getInstance(this)
        try {
            val loggerBundle = Bundle()
            loggerBundle.putString(
                FirebaseAnalytics.Param.ITEM_ID,
                "share_app"
            )
            loggerBundle.putString(
                FirebaseAnalytics.Param.CONTENT_TYPE,
                "app"
            )
            // The "share_app" event is logged even if the chooser fails to start right after it.
            analytics.logEvent(
                "share_app",
                loggerBundle
            )
            safedkStartActivity(this,Intent.createChooser(share, getText(R.string.shareVia)))
        } catch (ex: ActivityNotFoundException) {
            showSnackbar(getText(R.string.noAppFound) as String)
        }
    }

    /**
     * Assigns the premium preferences before billing starts, because billing callbacks and
     * isAdsDisabled read them. onCreate therefore calls this before setupBannerAd.
     */
    private fun initActivity() {
        settings = getSharedPreferences("premium", MODE_PRIVATE)
        setupBillingClient()
    }

    /**
     * When the billing connection reports OK, it loads product details and restores owned
     * purchases. Other results and disconnections leave things as they are.
     */
    private val billingClientStateListener =
        object:
            BillingClientStateListener {
            override fun onBillingSetupFinished(
                billingResult: BillingResult
            ) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails()
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        }

    /**
     * Receives AppUpdateInfo from the update task and starts a flexible in-app update for the
     * activity with the given request code.
     */
    private class UpdateListener internal constructor(
        private var appUpdateManager: AppUpdateManager,
        private var activity: HomeActivity,
        private var requestCode: Int
    ) : (AppUpdateInfo) -> Unit {
        override fun invoke(appUpdateInfo: AppUpdateInfo) {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                val stalenessDays = appUpdateInfo.clientVersionStalenessDays()
                // The flow starts only when a flexible update is available and the installed
                // version has been stale for exactly three days.
                if (stalenessDays != null && stalenessDays == 3) {
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE, activity, requestCode
                    )
                }
            }
        }
    }

    /**
     * Handles MAX banner events for the activity; only onAdLoaded does any work.
     */
    private class MaxAdListener internal constructor(private var activity: HomeActivity) :
        MaxAdViewAdListener {
        override fun onAdExpanded(ad: MaxAd) {}

        override fun onAdCollapsed(ad: MaxAd) {}

        /**
         * Mirrors the ad banner's onAdLoaded: it marks ads loaded, converts the MAX ad height from
         * dp to pixels, shows the view and lifts the tab bar.
         */
        override fun onAdLoaded(ad: MaxAd) {
            activity.adsLoaded = true
            val adSize = ad.size
            val display = activity.windowManager.defaultDisplay
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            val scale = displayMetrics.density
            // Example: a 50 dp banner at density 2.625 gives 131 px after truncation.
            activity.adHeight = (adSize.height * scale).toInt()
            activity.maxAdView!!.visibility = View.VISIBLE // Show the ad.
            // tabLayout is set when setupTabs runs.
            val params = activity.tabLayout!!.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, activity.adHeight)
            activity.tabLayout!!.layoutParams = params

            if (activity.maxAdView!!.visibility == View.INVISIBLE && activity.openedFromShortcut) {
                activity.openedFromShortcut = false
                activity.showAdsView()
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {}

        override fun onAdHidden(ad: MaxAd) {}

        override fun onAdClicked(ad: MaxAd) {}

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
    }

    /**
     * The order matters: tabs must exist before the ad callbacks touch tabLayout, initActivity
     * must set the premium preferences before setupBannerAd checks them, and auth must be set
     * before onStart registers its listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dayRecipe = intent.getIntExtra("dayRecipe", 50)
        setupTabs()
        // Fills the shared recipe list, which the notification handling below and openRecipe index
        // into.
        recipes = RecipeLoader(context!!).loadRecipes()

        initActivity()
        setupBannerAd()
        setupAppRate()

        // Init firebase authentication
        setupFirebaseAuth()

        // Setup navigation drawer menu
        setupDrawerMenu()

        // Shortcuts
        if ("favorites" == intent.action) {
            // Selecting tab 1 or 3 runs the tab listener, which replaces the home fragment with
            // the favorites or shopping-cart screen.
            openedFromShortcut = true
            tabLayout!!.getTabAt(1)!!.select()
        } else if ("shoppingCart" == intent.action) {
            openedFromShortcut = true
            tabLayout!!.getTabAt(3)!!.select()
        }

        // Fetches the Firebase Cloud Messaging registration token asynchronously; onTokenReceived
        // gets the finished task.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                onTokenReceived(task)
            }
        // Recipe link from a notification
        val openByNotification: CharSequence =
            if (intent.getStringExtra("numOpenRecipe") != null) intent.getStringExtra(
                "numOpenRecipe"
            )!! else ""
        if (openByNotification.isNotEmpty()) {
            // The first character is replaced with "0". Example: "712" becomes "012", which
            // getLanguageFormatted pads to "000012", the same form a recipe whose number is 12
            // takes.
            val notification = openByNotification.replaceRange(0, 1, "0").toString()
            for (i in recipes.indices) {
                if (getLanguageFormatted(recipes[i].number.toString()) == getLanguageFormatted(
                        notification
                    )
                ) {
                    // Every recipe whose formatted number matches opens its own RecipeActivity,
                    // and the recipe's id is used as the index into recipes.
                    openRecipe(recipes[i].id)
                }
            }
        }

        // Asks Play for update information; UpdateListener decides whether to start a flexible
        // update.
        val appUpdateManager = AppUpdateManagerFactory.create(context!!)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        val updateListener: (AppUpdateInfo) -> Unit = UpdateListener(
            appUpdateManager,
            this,
            0
        )
        appUpdateInfoTask.addOnSuccessListener(updateListener)
    }

    /**
     * Logs a failed token fetch with its exception; a successful fetch only reads the result.
     */
    private fun onTokenReceived(task: Task<String>) {
        if (!task.isSuccessful) {
            Log.w("", "Fetching FCM registration token failed", task.exception)
        } else {
            // Get new FCM registration token
            val token = task.result
        }
    }

    /**
     * Ends the billing connection and destroys whichever banners still exist before the activity
     * is torn down.
     */
    public override fun onDestroy() {
        billingClient.endConnection()
        if (adView != null) {
            adView!!.destroy()
        }
        if (maxAdView != null) {
            maxAdView!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * The ad banner is paused and the MAX banner stops refreshing while the activity is not in the
     * foreground; onResume reverses both.
     */
    public override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        if (maxAdView != null) {
            maxAdView!!.stopAutoRefresh()
        }
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
        if (maxAdView != null) {
            maxAdView!!.startAutoRefresh()
        }
    }

    /**
     * The auth listener is active only between onStart and onStop. Firebase calls it once when it
     * is added, which re-attaches the favorites mirror for the current user.
     */
    override fun onStart() {
        super.onStart()
        auth.addAuthStateListener(authListener)
    }

    override fun onStop() {
        super.onStop()
        auth.removeAuthStateListener(authListener)
    }

    /**
     * Mirrors one user's favorites node. A non-empty remote value is copied into local
     * preferences, and an empty or missing remote value is filled from the local copy if one
     * exists.
     */
    private class FavoritesListener constructor(
        private val preferences: SharedPreferences,
        private val key: String,
        private val dbRef: DatabaseReference
    ) : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // The snapshot's value is stored as its string form; no other structure is kept.
            if (dataSnapshot.value != null && dataSnapshot.value.toString()
                    .isNotEmpty()
            ) {
                val favorites = dataSnapshot.value.toString()
                val editor = preferences.edit()
                editor.putString(
                    key,
                    favorites
                )
                editor.apply()
            } else {
                // Uploads the local favorites only when the key exists locally. Otherwise an empty
                // remote node and missing local data leave both sides unchanged.
                if (preferences.contains(key)) {
                    val localFavorites = preferences.getString(key, "")
                    dbRef.setValue(localFavorites)
                }
            }
        }

        /**
         * Cancellation is ignored; no error is reported.
         */
        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    /**
     * Pads a recipe number to six digits and, for languages other than
     * uk, ru, kk, az and be, swaps its zeros for fives.
     */
    fun getLanguageFormatted(value: String): String {
        val language: String = Locale.getDefault().language
        var result = value
        // Each of the five passes adds one leading zero while the string is shorter than six
        // characters. Example: "42" becomes "000042", and a six-digit value is left as it is.
        for (i in 0..4) {
            if (result.length < 6) {
                result = "0$result"
            }
        }
        // Example: in English "000042" has no "5", so each zero becomes a five, giving "555542". A
        // value that already contains a 5, such as "000452", is returned unchanged.
        return if ((language == "uk" || language == "ru" || language == "kk" ||
                    language == "az" || language == "be")
            || result.contains("5")
        ) {
            result
        } else Regex("0").replace(result, "5")
    }

    /**
     * The argument is an index into recipes. The single recipe is wrapped in an ArrayList, which
     * is serializable, and passed under "numRecipe".
     */
    fun openRecipe(numRecipe: Int) {
        val intent = Intent(this, RecipeActivity::class.java)
        val list = ArrayList<Recipe>()
        list.add(recipes[numRecipe])
        intent.putExtra("numRecipe", list)
        safedkStartActivity(this,intent)
    }

    companion object {
        /**
         * Shared by the companion object, so every reference reads the list onCreate loaded most
         * recently.
         */
        var recipes: ArrayList<Recipe> = ArrayList()

        /**
         * Logs a fixed message and then starts the intent with the given context. A null intent
         * returns early without starting anything.
         */
        fun safedkStartActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
