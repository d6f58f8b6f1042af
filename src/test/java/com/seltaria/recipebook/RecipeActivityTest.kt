/*
 * Exercises RecipeActivity under Robolectric against the recipes RecipeLoader reads, covering its
 * list rows, the shopping-list file and database node, the wishlist and "made" preferences,
 * reviews, ads, links, sharing and app indexing. For recipes[1] the list holds a header at
 * position 0, one ingredient row at each of positions 1 to 4, the select-all row at 5 and the
 * footer at 6. setUp starts AppHost and reloads HomeActivity.recipes before every test, so a test
 * that replaces that shared list does not affect the next one. Database changes are made through
 * FirebaseDatabase references and read back with AppHost.dbValue, and each change is followed by
 * idle() so the callbacks it posts have run before the asserts.
 */
package com.seltaria.recipebook

import android.Manifest.permission.WRITE_CALENDAR
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdNetwork
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import core.Recipe
import core.RecipeLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The 4000dp height lets all seven rows be laid out at once, so findViewHolderForAdapterPosition
 * finds every row without scrolling; the link test overrides it with a short screen so that the
 * list has to scroll.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class RecipeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it is read again on every access and sees a list assigned to
     * HomeActivity.recipes during a test.
     */
    private val recipes get() = HomeActivity.recipes
    private val shoplist get() = File(AppHost.dataFolder, "shoplist.json")

    @Before
    fun setUp() {
        AppHost.start()
        // Reassigned before every test, which undoes any replacement made by an earlier test.
        HomeActivity.recipes = RecipeLoader(app).loadRecipes()
    }

    /**
     * Runs every task queued on the main looper, which is where database callbacks, ad results and
     * posted UI updates land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The recipe goes in as a one-element ArrayList, which selects the Serializable overload of
     * putExtra.
     */
    private fun intentFor(recipe: Recipe) = Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(recipe))

    /**
     * Defaults to recipes[1], the recipe whose title, "Vegetable omelette", and number, "000025",
     * the tests assert. The activity is driven through setup() and the looper is drained before it
     * is returned.
     */
    private fun open(intent: Intent = intentFor(recipes[1])): RecipeActivity =
        Robolectric.buildActivity(RecipeActivity::class.java, intent).setup().get().also { idle() }

    /**
     * The !! fails the test at once if the row at that position has not been laid out.
     */
    private fun row(a: RecipeActivity, pos: Int) =
        a.findViewById<RecyclerView>(R.id.recycle).findViewHolderForAdapterPosition(pos)!!.itemView

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * An ingredient row counts as ticked when its image was created from ic_check_on.
     */
    private fun ticked(a: RecipeActivity, pos: Int) =
        shadowOf(row(a, pos).findViewById<ImageView>(R.id.imageItem).drawable).createdFromResId == R.drawable.ic_check_on

    /**
     * Suggestion cards are children of moreLayout in the footer row (position 6), and each card
     * shows two recipes.
     */
    private fun suggestion(a: RecipeActivity, i: Int) = row(a, 6).findViewById<ViewGroup>(R.id.moreLayout).getChildAt(i)

    /**
     * The recipe number padded with zeros to six digits, for example 25 becomes "000025". This is
     * the form used in the preference strings and database paths.
     */
    private fun num(i: Int) = "%06d".format(recipes[i].number)

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    private fun ref(path: String) = FirebaseDatabase.getInstance().reference.child(path)

    private fun db(path: String) = AppHost.dbValue(path)

    /**
     * Creates an account and reads result straight away, which relies on the task having already
     * completed. It returns the new uid, which keys the Favorites and IngredientsNew nodes.
     */
    private fun signIn() = FirebaseAuth.getInstance().createUserWithEmailAndPassword("cook@example.com", "secret1").result.user!!.uid

    private fun review(stars: Long, body: String) = mapOf("starCount" to stars, "author" to "By $body", "body" to body, "uid" to "u1", "photoUser" to "p")

    /**
     * A minimal recipe with two ingredient lines and one step. Its 99 is the number that appears
     * as "000099" in the restart test, and only the nutrition string changes between calls.
     */
    private fun recipe(nutrition: String) = Recipe(0, 0, 99, "Test", "Egg\nSalt", "1. Mix.", nutrition, "ab", "Al", 0)

    /** Header, one row per ingredient, select-all row and footer with steps, calorie link and suggestions. */
    @Test
    fun showsHeaderIngredientsSelectAllAndFooter() {
        val a = open()
        val header = row(a, 0)
        assertEquals("Vegetable omelette", text(header, R.id.textTitle))
        assertEquals("Protein: 19.0 g", text(header, R.id.textProt))
        assertEquals("300.0 kcal", text(header, R.id.textKcal))
        assertEquals("1", text(header, R.id.kolPortion))
        assertEquals("0", text(header, R.id.textMark))
        assertEquals("Anna Berg", text(header, R.id.nameUser))
        assertEquals("Breakfast", text(header, R.id.nameCategory))
        // The four ingredient rows show the ingredient lines in order, each with its amount.
        assertEquals(listOf("Eggs 3", "Tomato 1", "Bell pepper 1", "Salt"), (1..4).map { text(row(a, it), R.id.textItem) })
        assertEquals("Select all", text(row(a, 5), R.id.buttonAll))
        val footer = row(a, 6)
        assertEquals("Step 1", text(footer, R.id.textStepNumber))
        assertEquals("Beat the eggs with salt.", text(footer, R.id.textStepValue))
        assertEquals(View.VISIBLE, footer.findViewById<View>(R.id.buttonKcal).visibility)
        // getMoreRecipes holds indices into recipes, one for each suggested recipe.
        val more = a.getMoreRecipes()
        val titles = (0..1).flatMap { listOf(text(suggestion(a, it), R.id.textTitle), text(suggestion(a, it), R.id.textTitle2)) }
        // Titles are read card by card as (title, title2). The expected order more[0], more[2],
        // more[1], more[3] means card 0 pairs the first and third suggestions and card 1 pairs the
        // second and fourth.
        assertEquals(listOf(0, 2, 1, 3).map { recipes[more[it]].title }, titles)
        // When recipes[0] is opened instead, the header hides the author layout.
        assertEquals(View.GONE, row(open(intentFor(recipes[0])), 0).findViewById<View>(R.id.authorLayout).visibility)
    }

    /** Portions are weight*0.7/200 rounded down, at least 1; a four-part nutrition hides nutrition and portions. */
    @Test
    fun portionsComeFromWeightAndNeedAllFiveNutritionParts() {
        // Weight 600 gives 600 * 0.7 / 200 = 2.1, which is floored to 2.
        assertEquals("2", text(row(open(intentFor(recipe("1/1/1/1/600"))), 0), R.id.kolPortion))
        // Weight 200 gives 0.7, which floors to 0 and is then raised to the minimum of 1.
        assertEquals("1", text(row(open(intentFor(recipe("1/1/1/1/200"))), 0), R.id.kolPortion))
        // With only four slash-separated parts, the header hides the calorie, portion, author and
        // category layouts.
        val header = row(open(intentFor(recipe("1/2/3/4"))), 0)
        assertEquals(View.GONE, header.findViewById<View>(R.id.kcalLayout).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.portionLayout).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.authorLayout).visibility)
        assertEquals(View.GONE, header.findViewById<View>(R.id.categoryLayout).visibility)
    }

    /** A tick saves to the file and DB, the echo is skipped once, a remote list replaces the local one. */
    @Test
    fun tickSavesShoplistLocallyAndRemotelyAndTakesRemoteList() {
        val uid = signIn()
        val a = open()
        // Row 2 is "Tomato 1". Keys in the saved entry count its position within the ticked list,
        // so the first ticked item is "0" whatever row it came from.
        row(a, 2).performClick()
        // The flag is true right after the tick, marking the coming database echo of this write as
        // one to skip. After the echo has been read it is false again.
        assertTrue(a.isShoplistSynced())
        val saved = """{"IngredientsNew":[{"000025":[{"0":"Tomato 1"}]}]}"""
        assertEquals(saved, shoplist.readText())
        assertEquals(saved, db("IngredientsNew/$uid"))
        assertFalse(a.isShoplistSynced())
        val remote = """{"IngredientsNew":[{"000025":[{"0":"Salt"}]}]}"""
        // A list written remotely replaces both the file and the ticks, so only the Salt row
        // (position 4) is ticked afterwards.
        ref("IngredientsNew/$uid").setValue(remote)
        idle()
        assertEquals(remote, shoplist.readText())
        assertEquals(listOf(false, false, false, true), (1..4).map { ticked(a, it) })
        // A value that is not a shopping-list JSON must leave the node holding the last valid
        // list.
        ref("IngredientsNew/$uid").setValue("junk")
        idle()
        assertEquals(remote, db("IngredientsNew/$uid"))
    }

    /** Saved ticks come back on reopening; select-all fills this entry in place and unticking all drops it. */
    @Test
    fun shoplistRoundTripKeepsOtherRecipesAndDropsEmptyEntry() {
        // An entry for another recipe is kept in front of this recipe's entry and must survive
        // every later write.
        val other = """{"000012":[{"0":"Milk 250 ml"}]}"""
        shoplist.writeText("""{"IngredientsNew":[$other]}""")
        val a = open()
        row(a, 2).performClick()
        row(a, 4).performClick()
        // Ticking Tomato and then Salt appends this recipe's entry after the other one, keyed "0"
        // and "1" in tick order.
        assertEquals("""{"IngredientsNew":[$other,{"000025":[{"0":"Tomato 1"},{"1":"Salt"}]}]}""", shoplist.readText())
        val b = open()
        // On reopening, the saved entry is matched back to its rows, so Tomato (row 2) and Salt
        // (row 4) are ticked again.
        assertEquals(listOf(false, true, false, true), (1..4).map { ticked(b, it) })
        row(b, 5).click(R.id.buttonAll)
        // The select-all click's effect on the rows and the button label is only checked after the
        // looper has been drained.
        idle()
        assertEquals(List(4) { true }, (1..4).map { ticked(b, it) })
        assertEquals("Deselect all", text(row(b, 5), R.id.buttonAll))
        val all = """{"000025":[{"0":"Eggs 3"},{"1":"Tomato 1"},{"2":"Bell pepper 1"},{"3":"Salt"}]}"""
        // Select-all rewrites this recipe's entry where it already is, listing all four items with
        // keys 0 to 3.
        assertEquals("""{"IngredientsNew":[$other,$all]}""", shoplist.readText())
        row(b, 5).click(R.id.buttonAll)
        // Deselecting all removes the entry entirely instead of leaving an empty array.
        assertEquals("""{"IngredientsNew":[$other]}""", shoplist.readText())
    }

    /** The header heart and a suggestion's heart toggle the wishlist in prefs and the DB. */
    @Test
    fun heartsToggleWishlistInPrefsAndDb() {
        val uid = signIn()
        val a = open()
        row(a, 0).click(R.id.buttonFavor)
        // The wishlist is one string of six-digit numbers joined together. The same string goes to
        // prefs and to Favorites/uid.
        assertEquals("000025", prefs("myfavoritesnew").getString("numbers", null))
        assertEquals("000025", db("Favorites/$uid"))
        row(a, 0).click(R.id.buttonFavor)
        // Toggling off leaves an empty string, not a missing key.
        assertEquals("", prefs("myfavoritesnew").getString("numbers", null))
        assertEquals("", db("Favorites/$uid"))
        suggestion(a, 0).click(R.id.buttonFavor)
        val more = "%06d".format(recipes[a.getMoreRecipes()[0]].number)
        assertEquals(more, prefs("myfavoritesnew").getString("numbers", null))
        assertEquals(more, db("Favorites/$uid"))
    }

    /** The recipe's heart and a suggestion's heart each start from the list the other left. */
    @Test
    fun recipeAndSuggestionHeartsKeepEachOthersFavorites() {
        val a = open()
        // Forces the first suggestion to recipes[2], so that the expected numbers are known.
        a.getMoreRecipes()[0] = 2
        row(a, 0).click(R.id.buttonFavor)
        idle()
        suggestion(a, 0).click(R.id.buttonFavor)
        // The suggestion's heart appends to the string the header heart left, num(1) then num(2),
        // instead of starting from an older copy.
        assertEquals(num(1) + num(2), prefs("myfavoritesnew").getString("numbers", null))
        row(a, 0).click(R.id.buttonFavor)
        // The header heart in turn removes only its own number and keeps the suggestion's.
        assertEquals(num(2), prefs("myfavoritesnew").getString("numbers", null))
    }

    /** Un-hearting a suggestion that is not the first wishlist number removes it from prefs. */
    @Test
    fun unheartingSuggestionRemovesItWhereverItIsInWishlist() {
        // Puts recipes[7] first and recipes 0 to 6 after it. This needs at least eight recipes,
        // and it places the first suggestion inside the string rather than at its start.
        val all = (listOf(7) + (0..6)).joinToString("") { num(it) }
        prefs("myfavoritesnew").edit().putString("numbers", all).commit()
        val a = open()
        suggestion(a, 0).click(R.id.buttonFavor)
        val more = "%06d".format(recipes[a.getMoreRecipes()[0]].number)
        assertEquals(all.replace(more, ""), prefs("myfavoritesnew").getString("numbers", null))
    }

    /** "I cooked it" toggles this recipe in prefs "mymade". */
    @Test
    fun madeTogglesRecipeInPrefs() {
        val a = open()
        row(a, 0).click(R.id.textMade)
        assertEquals("000025", prefs("mymade").getString("numbers", null))
        row(a, 0).click(R.id.textMade)
        assertEquals("", prefs("mymade").getString("numbers", null))
    }

    /** Un-ticking the wishlist or made drops every copy of this recipe and keeps the others. */
    @Test
    fun untickDropsEveryCopyOfRecipeFromWishlistAndMade() {
        // Both strings hold "000025" twice, and one untick must remove both copies.
        prefs("myfavoritesnew").edit().putString("numbers", "000025000012000025").commit()
        prefs("mymade").edit().putString("numbers", "000048000025000025").commit()
        val a = open()
        row(a, 0).click(R.id.buttonFavor)
        row(a, 0).click(R.id.textMade)
        assertEquals("000012", prefs("myfavoritesnew").getString("numbers", null))
        assertEquals("000048", prefs("mymade").getString("numbers", null))
    }

    /** Reviews are averaged in the header; only >= 4 stars with a body of 3+ chars are featured, two at most. */
    @Test
    fun reviewsAreAveragedAndUpToTwoGoodOnesFeatured() {
        // Stars 5, 4, 3, 4 and 5 sum to 21 over 5 reviews, giving 4.2. "ok" is too short and "Too
        // salty" has only 3 stars, which leaves three reviews that may be featured.
        ref("recipebook/user-posts/000025").setValue(
            mapOf("a" to review(5, "Great dish"), "b" to review(4, "ok"), "c" to review(3, "Too salty"), "d" to review(4, "Lovely"), "e" to review(5, "Superb"))
        )
        val header = row(open(), 0)
        assertEquals("4.2", text(header, R.id.textMark))
        assertEquals("(5)", text(header, R.id.textKol))
        assertEquals("5 reviews", text(header, R.id.textMarks))
        val featured = header.findViewById<ViewGroup>(R.id.reviewsLayout).let { l -> (0 until l.childCount).map { text(l.getChildAt(it), R.id.textBody) } }
        // Exactly two different featured bodies, drawn from the three that qualify.
        assertEquals(2, featured.toSet().size)
        assertTrue(featured.all { it in setOf("Great dish", "Lovely", "Superb") })
    }

    /** "read all" and "write" open their screens (write asks to sign in first); offline they only say so. */
    @Test
    fun readAndWriteReviewsNeedConnectionAndWriteNeedsSignIn() {
        ref("recipebook/user-posts/000025").setValue(mapOf("a" to review(5, "Great dish")))
        val a = open()
        val header = row(a, 0)
        header.click(R.id.buttonReadAll)
        // nextStartedActivity takes each started intent off the queue in turn. The later null
        // check therefore shows that neither offline click started anything.
        val read = shadowOf(a).nextStartedActivity
        assertEquals(FeedbacksActivity::class.java.name, read.component!!.className)
        assertEquals("000025", read.getStringExtra("numRecipe"))
        header.click(R.id.addLayout)
        val register = shadowOf(a).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, register.component!!.className)
        // Without a signed-in user, writing a review first opens registration and tells it the
        // request came from the recipe screen.
        assertEquals("Recipe", register.getStringExtra("fromActivity"))
        signIn()
        header.click(R.id.addLayout)
        assertEquals(WriteReviewActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Removing the active network makes both buttons show only the snackbar.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        header.click(R.id.buttonReadAll)
        header.click(R.id.addLayout)
        idle()
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals("No internet connection", text(a.window.decorView, com.google.android.material.R.id.snackbar_text))
    }

    /** Suggestion ratings that arrive after the footer was bound show there; a tapped suggestion opens in place, no longer taking the previous recipe's reviews. */
    @Test
    fun suggestionsShowLateRatingsAndOpenInPlace() {
        // Every recipe gets 4 and 5 stars, so each one rates as 2 reviews with an average of 4.5.
        for (i in recipes.indices) ref("recipebook/user-posts/${num(i)}").setValue(mapOf("a" to review(4, "Good"), "b" to review(5, "Fine")))
        // Only create() runs at this point, so the footer is bound before the later lifecycle
        // steps and before any ratings have arrived.
        val controller = Robolectric.buildActivity(RecipeActivity::class.java, intentFor(recipes[1])).create()
        val a = controller.get()
        val list = a.findViewById<RecyclerView>(R.id.recycle)
        // Measuring and laying out the list by hand binds the footer row without the activity's
        // own layout pass, and the 20000px height reaches position 6.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        assertEquals("0", text(suggestion(a, 0), R.id.textKol))
        controller.start().postCreate(null).resume().visible()
        idle()
        val card = suggestion(a, 0)
        // After start and resume the ratings arrive and the card is rebound with count 2 and mark
        // 4.5 for both of its recipes.
        assertEquals(listOf("2", "4.5", "2", "4.5"), listOf(R.id.textKol, R.id.textMark, R.id.textKol2, R.id.textMark2).map { text(card, it) })
        a.getMoreRecipes()[0] = 3
        // The tapped suggestion, now recipes[3], replaces the recipe in this same activity.
        card.click(R.id.cardRecipe)
        idle()
        assertEquals("Greek salad", text(row(a, 0), R.id.textTitle))
        // Changing the reviews of the recipe that was shown before must leave the new header at
        // 4.5. That shows the old review listener no longer updates it.
        ref("recipebook/user-posts/${num(1)}").setValue(mapOf("a" to review(1, "Bad")))
        idle()
        assertEquals("4.5", text(row(a, 0), R.id.textMark))
    }

    /** A restart and an opened suggestion leave no second listener behind, and a closed screen takes no more database changes. */
    @Test
    fun restartReloadAndCloseDropTheOldListeners() {
        val uid = signIn()
        val nodes = recipes.indices.map { num(it) }
        val controller = Robolectric.buildActivity(RecipeActivity::class.java, intentFor(recipes[1])).setup()
        val a = controller.get()
        idle()
        // The stop and start cycle must not leave a second set of listeners registered.
        controller.stop().start()
        // Replaces the shared list with two "Test" recipes, so the suggestion opened next is
        // recipe 99.
        HomeActivity.recipes = arrayListOf(recipe("1/1/1/1/600"), recipe("1/1/1/1/600"))
        a.getMoreRecipes()[0] = 0
        suggestion(a, 0).click(R.id.cardRecipe)
        idle()
        for (node in nodes) ref("recipebook/user-posts/$node").setValue(mapOf("a" to review(5, "Good")))
        idle()
        // Review writes to every old node leave the counts at zero, so no listener remains on the
        // earlier suggestions.
        assertEquals(List(4) { 0 }, a.getKolCounts())
        controller.pause().stop().destroy()
        // These writes reach the Favorites, IngredientsNew and review nodes only after destroy.
        // The asserts below show that none of them changes the closed activity or the file.
        ref("Favorites/$uid").setValue(nodes[3])
        val remote = """{"IngredientsNew":[{"000099":[{"0":"Salt"}]}]}"""
        ref("IngredientsNew/$uid").setValue(remote)
        ref("recipebook/user-posts/000099").setValue(mapOf("a" to review(5, "Good")))
        idle()
        assertEquals(List(4) { 0 }, a.getKolCounts())
        assertTrue(a.getWishlistNumbersValue().isNullOrEmpty())
        assertFalse(shoplist.exists() && shoplist.readText() == remote)
    }

    /** Each screen keeps its own views: after a second recipe screen was opened and closed, the first one's snackbar shows on it. */
    @Test
    fun snackbarShowsOnItsOwnScreen() {
        val a = open()
        // A second recipe screen runs its whole lifecycle. The snackbar from the first screen must
        // still attach to the first screen's own window.
        Robolectric.buildActivity(RecipeActivity::class.java, intentFor(recipes[2])).setup().pause().stop().destroy()
        row(a, 2).performClick()
        idle()
        assertEquals("Added to shopping list", text(a.window.decorView, com.google.android.material.R.id.snackbar_text))
    }

    /** Calendar and plan ask for WRITE_CALENDAR, then insert an event titled with the recipe. */
    @Test
    fun calendarButtonsAskPermissionThenInsertEvent() {
        val a = open()
        row(a, 0).click(R.id.textCalendar)
        // The request is recorded by Robolectric and is also started as an
        // ACTION_REQUEST_PERMISSIONS intent.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(WRITE_CALENDAR), request.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).grantPermissions(WRITE_CALENDAR)
        // Grants the permission and then calls onRequestPermissionsResult directly to simulate the
        // user allowing it.
        a.onRequestPermissionsResult(request.requestCode, arrayOf(WRITE_CALENDAR), intArrayOf(PERMISSION_GRANTED))
        val event = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, event.action)
        assertEquals("vnd.android.cursor.item/event", event.type)
        // The title quotes the recipe title followed by a space, exactly as the activity builds
        // it.
        assertEquals("Cook \"Vegetable omelette \"", event.getStringExtra("title"))
        // The permission is already granted, so the footer's plan button starts the event at once.
        row(a, 6).click(R.id.buttonPlanFooter)
        assertEquals("Plan to cook \"Vegetable omelette \"", shadowOf(a).nextStartedActivity.getStringExtra("title"))
    }

    /** The share item shortens the recipe's dynamic link and offers it in a share chooser. */
    @Test
    fun shareOpensChooserWithShortLink() {
        val a = open()
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionShare, 0)
        // Shortening the link completes later on the main thread, so the chooser exists only after
        // idle().
        idle()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("https://recipes\\.example/link/\\w+")))
    }

    /** A loaded banner sits at the bottom under the list; a failed one is replaced there by a MAX banner. */
    @Test
    fun bannerSitsUnderListOrFallsBackToMax() {
        // Checks that the banner is inside adContainer with a real height, that the container
        // starts where the list ends, and that the banner and container both reach the bottom of
        // their parent.
        fun assertAtBottom(a: RecipeActivity, banner: View) {
            val container = a.findViewById<View>(R.id.adContainer)
            assertSame(container, banner.parent)
            assertTrue(banner.height > 0)
            assertEquals(listOf(container.top, container.height, (container.parent as View).height),
                listOf(a.findViewById<View>(R.id.recycle).bottom, banner.bottom, container.bottom))
        }
        // AdNetwork.fill is global. It is set back to false after the first screen, so the second
        // screen's banner fails and is replaced by the MAX banner.
        AdNetwork.fill = true
        val a = open()
        assertAtBottom(a, a.adView!!)
        AdNetwork.fill = false
        val b = open()
        assertNull(b.adView)
        assertAtBottom(b, b.maxAdView!!)
    }

    /** No ads while premium or a reward under a day old; an older reward brings them back. */
    @Test
    fun noAdsWhilePremiumOrRewardWithinADay() {
        fun adViews() = open().findViewById<ViewGroup>(R.id.adContainer).childCount
        // Any saved premium value hides ads.
        prefs("premium").edit().putString("numbers", "1").commit()
        assertEquals(0, adViews())
        prefs("premium").edit().clear().commit()
        // A reward one minute old is under a day, so the ad container stays empty.
        prefs("reward").edit().putString("numbers", "${System.currentTimeMillis() - 60_000}").commit()
        assertEquals(0, adViews())
        // 90,000,000 ms is 25 hours, more than the 86,400,000 ms in a day, so one ad view is
        // added.
        prefs("reward").edit().putString("numbers", "${System.currentTimeMillis() - 90_000_000}").commit()
        assertEquals(1, adViews())
    }

    /** A VIEW link without the list extra shows the recipe at its "num"; the shared page and short links don't open the screen. */
    @Test
    fun linkWithoutExtraOpensRecipeAtNum() {
        // Checks only which activity the manifest resolves for a VIEW intent. It does not start
        // anything.
        fun resolved(link: String) = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)?.activityInfo?.name
        assertEquals(RecipeActivity::class.java.name, resolved("https://recipes.example/recipe?num=3"))
        assertNull(resolved("https://recipes.example/recipe000037.html"))
        assertNull(resolved("https://recipes.example/link/1"))
        // The intent carries no "numRecipe" extra, so the recipe comes from the link's num
        // parameter and shows the same title as recipes[3] in the suggestion test.
        val a = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://recipes.example/recipe?num=3")))
        assertEquals("Greek salad", text(row(a, 0), R.id.textTitle))
    }

    /** The recipe is indexed by its link with name, ingredients and steps, and image. */
    @Test
    fun recipeIsIndexedByItsLink() {
        val a = open()
        // The index is keyed by the recipe link built from the six-digit number.
        val item = FirebaseAppIndex.getInstance(a).indexed["https://recipes.example/recipe000025"]!!
        assertEquals("Vegetable omelette", item.name)
        // Ingredients and then steps are each followed by ", ", and a newline separates the two
        // parts.
        assertEquals(
            "Eggs 3, Tomato 1, Bell pepper 1, Salt, \n1. Beat the eggs with salt., 2. Fry the diced vegetables for 3 minutes., " +
                "3. Pour in the eggs and cook covered for 5 minutes., ",
            item.description
        )
        assertEquals("https://images.recipes.example/jpg/images/img000025.jpg", item.image)
    }

    /** Author, category and calorie links open their screens; the up button scrolls back to the top. */
    @Test
    @Config(qualifiers = "w411dp-h640dp")
    fun linksOpenScreensAndUpScrollsToTop() {
        val a = open()
        row(a, 0).click(R.id.nameUser)
        assertEquals("u7F3kq9LmA", shadowOf(a).nextStartedActivity.getStringExtra("userUid"))
        row(a, 0).click(R.id.categoryLayout)
        val category = shadowOf(a).nextStartedActivity
        assertEquals(CategoryActivity::class.java.name, category.component!!.className)
        assertEquals(100, category.getIntExtra("num", 0))
        val list = a.findViewById<RecyclerView>(R.id.recycle)
        // Scrolls to the footer so that row 6 is laid out before its buttons are clicked.
        list.scrollToPosition(6)
        idle()
        row(a, 6).click(R.id.buttonKcal)
        assertEquals(KcalActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val layout = list.layoutManager as LinearLayoutManager
        assertTrue(layout.findFirstVisibleItemPosition() > 0)
        // The up button in the footer must bring the first visible position back to 0.
        row(a, 6).click(R.id.buttonUp)
        idle()
        assertEquals(0, layout.findFirstVisibleItemPosition())
    }

    @Test
    fun padNumberZeroPadsToSixCharacters() {
        // Built without any lifecycle calls, because padNumber needs no views.
        val a = Robolectric.buildActivity(RecipeActivity::class.java).get()
        // Values shorter than six digits are zero-padded. "1234567" is already longer, so it is
        // returned unchanged.
        assertEquals(listOf("000042", "000007", "123456", "1234567"), listOf("42", "7", "123456", "1234567").map(a::padNumber))
    }
}
