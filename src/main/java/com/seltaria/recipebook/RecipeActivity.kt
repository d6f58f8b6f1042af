/*
 * Shows one recipe as a RecyclerView of a header with image, nutrition and reviews, one checkable
 * row per ingredient, a select-all row, and a footer with steps and four suggestions. Ingredient
 * checks go to a shoplist JSON file, and the wishlist and made list go to SharedPreferences; the
 * shoplist and wishlist are also mirrored to per-user Realtime Database nodes whose listeners can
 * replace the local state. Reviews and suggestion ratings arrive by database listeners that
 * refresh single rows. onCreate and reloadRecipe must resolve the recipe and pad its number before
 * preferences, the list and Firebase are set up.
 */
package com.seltaria.recipebook

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.Indexable
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import core.Recipe
import core.RecipeLoader
import core.ViewIdGenerator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.floor

/**
 * Every method reads the shown recipe as recipeList[0]. Adapter row positions are derived from
 * ingredients.size, so ingredients, checkedState and the adapter must be rebuilt together, as
 * setupRecycler followed by loadShoplist does.
 */
class RecipeActivity : AppCompatActivity() {
    private lateinit var recipeList: ArrayList<Recipe>
    private lateinit var mAuth:FirebaseAuth
    /**
     * One map per review, keyed by keyRating, keyName, keyBody, keyUid and keyImage; refilled by
     * recipeListener and read by bindHeader.
     */
    private lateinit var reviewsList:ArrayList<HashMap<String, String>>
    private lateinit var mAdapter:RecipeAdapter
    private lateinit var mRecyclerView: RecyclerView
    /**
     * The whole shoplist as {"IngredientsNew": ingredientsArray}, rebuilt by saveShoplist and
     * replaced by loadShoplistItems.
     */
    private lateinit var ingredientsObject:JSONObject
    /**
     * One object per recipe, shaped {numRecipe: [{"0": text}, {"1": text}, ...]}, shared with
     * other recipes' saved checks.
     */
    private var ingredientsArray=JSONArray()
    /**
     * The saved entry for this recipe, found by loadShoplistItems; an empty array when none is
     * saved.
     */
    private var recipeIngredients=JSONArray()
    /**
     * Position of this recipe's entry in ingredientsArray, or -1 while none exists, which tells
     * saveShoplist to append rather than replace.
     */
    private var ingredientsIndex:Int=-1
    /**
     * Ingredient index to checked flag. loadShoplistItems puts a key for every index of
     * ingredients, and the adapter reads them with !!, so a missing key throws.
     */
    private var checkedState=HashMap<Int, Boolean>()
    private var shoplistRef: DatabaseReference? = null
    private var shoplistListener: ValueEventListener? = null
    /**
     * Set when saveShoplist writes to shoplistRef, so the listener in loadShoplist ignores the
     * echo of that write once and then clears the flag.
     */
    private var shoplistSynced=false
    /**
     * Four indices into HomeActivity.recipes; footer row n shows suggestion n beside suggestion n
     * + 2.
     */
    private lateinit var moreRecipes:ArrayList<Int>
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Average stars per suggestion, parallel to moreRecipes and filled by loadReviewCounts.
     */
    private var kolStars=ArrayList<Float>()
    /**
     * Review count per suggestion, parallel to moreRecipes.
     */
    private var kolCounts=ArrayList<Int>()
    /** The suggestions' review listeners, removed before the next suggestions are loaded. */
    private val reviewCountListeners=ArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private lateinit var settings:SharedPreferences
    private lateinit var madeSettings:SharedPreferences
    private lateinit var sp:SharedPreferences
    private lateinit var appContext:Context
    /**
     * Whether numRecipe is in wishlistNumbers; drives the header heart.
     */
    private var isFavorite=false
    /**
     * Whether numRecipe is in madeNumbers; drives the colour of the header's made label.
     */
    private var isMade=false
    private var recipeIndex=0
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private lateinit var mDatabase: DatabaseReference
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var myRef: DatabaseReference
    private lateinit var recipeListener: ValueEventListener
    private var recipeTitle=""
    private val ingredients=ArrayList<String>()
    private val directions=ArrayList<String>()
    private var numRecipe=""
    private var language=""
    /**
     * Concatenated six-character recipe numbers, e.g. "000012000345" for recipes 12 and 345;
     * madeNumbers uses the same format.
     */
    private var wishlistNumbers:String?=""
    private var madeNumbers:String?=""
    private val prefsFavoritesName = "myfavoritesnew"
    /**
     * These key constants share one value but live in different preference files, so they do not
     * collide.
     */
    private val keyWishlist = "numbers"
    private val prefsMadeName = "mymade"
    private val keyMade = "numbers"
    private val prefsPremiumName = "premium"
    private val keyPremium = "numbers"
    /**
     * The two request codes tell onRequestPermissionsResult which calendar button asked for the
     * permission.
     */
    private val calendarRequestCode = 20
    private val calendarDescriptionRequestCode = 21
    /**
     * Keys of each review map in reviewsList, also exposed through the getters near the end of the
     * class.
     */
    private var keyName="NAME"
    private var keyRating="RATING"
    private var keyImage="IMAGE"
    private var keyBody="BODY"
    private var keyUid="UID"

    /**
     * Rows are the header at 0, one row per entry of items, the select-all row second to last and
     * the footer last.
     */
    inner class RecipeAdapter(private val items: ArrayList<String>?) : RecyclerView.Adapter<RecipeAdapter.RecipeViewHolder>() {

        /**
         * Ingredient rows use the default view type 0 from RecyclerView.Adapter, which these three
         * values avoid.
         */
        val headerType = 1
        val footerType = 2
        val buttonRowType = 3

        /**
         * Only the fields of the holder's own view type are bound; reading another type's lateinit
         * field throws UninitializedPropertyAccessException, and the two ingredient fields stay
         * null on other types.
         */
        inner class RecipeViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
            lateinit var title: TextView
            lateinit var imageRecipe: SelectableRoundedImageView
            lateinit var prot: TextView
            lateinit var fat: TextView
            lateinit var carb: TextView
            lateinit var kcal: TextView
            lateinit var kcalLayout: ConstraintLayout
            lateinit var mark: TextView
            lateinit var kol: TextView
            lateinit var rating: RatingBar
            lateinit var portions: TextView
            lateinit var portionLayout: ConstraintLayout
            lateinit var rateView: View
            lateinit var calend: TextView
            lateinit var made: TextView
            lateinit var favor: ImageView
            lateinit var authorPhoto: ImageView
            lateinit var authorName: TextView
            lateinit var authorLayout: RelativeLayout
            lateinit var buttonRead: TextView
            lateinit var buttonWrite: ConstraintLayout
            lateinit var kolMarks: TextView
            lateinit var reviewsLayout: LinearLayout
            lateinit var imageCategory: ImageView
            lateinit var nameCategory: TextView
            lateinit var categoryLayout: CardView
            lateinit var buttonPlanFooter: TextView
            lateinit var directionLayout: LinearLayout
            lateinit var moreLayout: LinearLayout
            lateinit var buttonUp: ImageView
            lateinit var buttonAll: TextView
            var stepText: TextView? = null
            var ingredientIcon: ImageView? = null

            init {
                if (viewType == headerType) {
                    title = view.findViewById(R.id.textTitle)
                    imageRecipe = view.findViewById(R.id.imageRecipe)
                    prot = view.findViewById(R.id.textProt)
                    fat = view.findViewById(R.id.textFat)
                    carb = view.findViewById(R.id.textCarb)
                    kcal = view.findViewById(R.id.textKcal)
                    kcalLayout = view.findViewById(R.id.kcalLayout)
                    mark = view.findViewById(R.id.textMark)
                    kol = view.findViewById(R.id.textKol)
                    rating = view.findViewById(R.id.ratingBar)
                    portions = view.findViewById(R.id.kolPortion)
                    portionLayout = view.findViewById(R.id.portionLayout)
                    rateView = view.findViewById(R.id.rateView)
                    calend = view.findViewById(R.id.textCalendar)
                    made = view.findViewById(R.id.textMade)
                    favor = view.findViewById(R.id.buttonFavor)
                    authorPhoto = view.findViewById(R.id.photoUser)
                    authorName = view.findViewById(R.id.nameUser)
                    authorLayout = view.findViewById(R.id.authorLayout)
                    buttonRead = view.findViewById(R.id.buttonReadAll)
                    buttonWrite = view.findViewById(R.id.addLayout)
                    kolMarks = view.findViewById(R.id.textMarks)
                    reviewsLayout = view.findViewById(R.id.reviewsLayout)
                    imageCategory = view.findViewById(R.id.imageCategory)
                    nameCategory = view.findViewById(R.id.nameCategory)
                    categoryLayout = view.findViewById(R.id.categoryLayout)
                } else if (viewType == footerType) {
                    buttonPlanFooter = view.findViewById(R.id.buttonPlanFooter)
                    directionLayout = view.findViewById(R.id.directionsLayout)
                    moreLayout = view.findViewById(R.id.moreLayout)
                    buttonUp = view.findViewById(R.id.buttonUp)
                } else if (viewType == buttonRowType) {
                    buttonAll = view.findViewById(R.id.buttonAll)
                } else {
                    stepText = view.findViewById(R.id.textItem)
                    ingredientIcon = view.findViewById(R.id.imageItem)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view: View = when (viewType) {
                headerType -> inflater.inflate(R.layout.recipe_header, parent, false)
                footerType -> inflater.inflate(R.layout.footer_recipe, parent, false)
                buttonRowType -> inflater.inflate(R.layout.recipe_first, parent, false)
                else -> inflater.inflate(R.layout.recipe_ing, parent, false)
            }
            return RecipeViewHolder(view, viewType)
        }

        /**
         * Adds three rows for the header, select-all and footer. With five ingredients there are 8
         * rows: header 0, ingredients 1 to 5, select-all 6, footer 7; with none, the three rows
         * sit at 0, 1 and 2.
         */
        override fun getItemCount(): Int {
            if (items == null) return 3
            return if (items.size != 0) items.size + 3 else 3
        }

        /**
         * Every position between the header and the last two rows falls through to the default
         * type, which onCreateViewHolder inflates as an ingredient row.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> headerType
                position == itemCount - 2 -> buttonRowType
                position == itemCount - 1 -> footerType
                else -> super.getItemViewType(position)
            }
        }

        /**
         * Dispatches by the same positions as getItemViewType, so each bind function receives a
         * holder of its own type.
         */
        override fun onBindViewHolder(
            holder: RecipeViewHolder,
            i: Int
        ) {
            if (i == 0) {
                bindHeader(holder)
            } else if (i == itemCount - 1) {
                bindFooter(holder)
            } else if (i == itemCount - 2) {
                bindButtonRow(holder)
            } else {
                // Row i holds ingredient i - 1 because the header occupies row 0.
                bindIngredient(i - 1, holder)
            }
        }

        /**
         * Fills the header from recipeList[0], reviewsList and the favourite and made flags. It
         * runs again each time recipeListener calls notifyItemChanged(0), so reviewsLayout and the
         * rating texts are reset before being filled.
         */
        private fun bindHeader(holder: RecipeViewHolder) {
            holder.title.text = recipeTitle
            loadRecipeImage(numRecipe, holder.imageRecipe)

            // The nutrition string is split on "/" as protein/fat/carb/kcal/weight; all five parts
            // are needed, as index 4 is read.
            val nut = recipeList[0].nutrition.split("/")
            // Any part that is not a number makes toFloat throw, as nothing here catches it.
            if (nut.size > 4) {
                // Servings are 70% of the weight divided by 200, truncated and at least 1: weight
                // 600 gives 2.1, so 2; weight 150 gives 0.525, so 0, raised to 1.
                var portionsKol = (nut[4].toFloat() * 0.7 / 200).toInt()
                if (portionsKol < 1) portionsKol = 1
                // Each value is rounded half up to one decimal by roundUp2, e.g. 12.35 shows as
                // 12.4.
                holder.prot.text = String.format(getString(R.string.proteinWithValue, roundUp2(nut[0].toFloat(), 1).toString()))
                holder.fat.text = String.format(getString(R.string.fatWithValue, roundUp2(nut[1].toFloat(), 1).toString()))
                holder.carb.text = String.format(getString(R.string.carbWithValue, roundUp2(nut[2].toFloat(), 1).toString()))
                holder.kcal.text = String.format(getString(R.string.kcalWithValue, roundUp2(nut[3].toFloat(), 1).toString()))
                holder.portions.text = portionsKol.toString()
            } else {
                holder.kcalLayout.visibility = View.GONE
                holder.portionLayout.visibility = View.GONE
            }

            // The rating area opens the feedback list only when there is at least one review.
            if (reviewsList.isNotEmpty()) {
                holder.rateView.setOnClickListener { openFeedbacks() }
            }

            if (reviewsList.isEmpty()) {
                holder.buttonRead.visibility = View.GONE
            } else {
                holder.buttonRead.visibility = View.VISIBLE
                holder.buttonRead.setOnClickListener { openFeedbacks() }
            }

            holder.buttonWrite.setOnClickListener { openWriteReview() }
            // Clearing first keeps rebinds from stacking views; the empty rating layout goes in as
            // a placeholder, and the rating texts start at zero.
            holder.reviewsLayout.removeAllViews()

            val reviewRate = View.inflate(appContext, R.layout.recipe_rating, null)
            holder.reviewsLayout.addView(reviewRate)
            holder.rating.setStar(0f)
            holder.mark.text = "0"
            holder.kolMarks.text = String.format(getString(R.string.textMarksWithValue), 0)
            if (reviewsList.size > 0) {
                val goodReview = ArrayList<Int>()
                var marks = 0f
                for (u in reviewsList.indices) {
                    // The rating is stored as text and parsed with toLong, so a review without a
                    // numeric rating makes this throw. Example: ratings 5, 4 and 3 sum to 12 and
                    // average 4.0.
                    marks += reviewsList[u][keyRating].toString().toLong().toFloat()
                    // Excerpt candidates need a rating of at least 4 and a body of at least three
                    // characters.
                    if (reviewsList[u][keyRating].toString().toLong() >= 4L) {
                        if (reviewsList[u][keyBody].toString().length >= 3) {
                            goodReview.add(u)
                        }
                    }
                }
                val kolRew = reviewsList.size
                holder.kol.text =
                    String.format(getString(R.string.kolWithRounds), kolRew)
                marks /= kolRew
                holder.rating.setStar(marks)
                holder.mark.text = String.format(roundUp2(marks, 1).toString())
                holder.kolMarks.text =
                    String.format(getString(R.string.textMarksWithValue), kolRew)

                if (goodReview.size > 0) {
                    // Once good reviews exist, the placeholder is dropped and up to two of them
                    // are shown.
                    holder.reviewsLayout.removeAllViews()
                    for (n in 0..1) {
                        if (goodReview.size > 0) {
                            val rewView = View.inflate(appContext, R.layout.recipe_review, null)
                            // Picking a random index and removing it means the two excerpts are
                            // never the same review.
                            val indd = (0 until goodReview.size).random()
                            val u = goodReview.removeAt(indd)
                            rewView.findViewById<TextView>(R.id.textName).text =
                                reviewsList[u][keyName].toString()
                            rewView.findViewById<TextView>(R.id.textBody).text =
                                reviewsList[u][keyBody].toString()
                            rewView.findViewById<TextView>(R.id.textMark).text =
                                reviewsList[u][keyRating].toString()
                            // An excerpt is added only while the context is alive, so on a
                            // finishing screen the layout can stay empty.
                            if(isContextAlive(appContext)){
                                Glide.with(appContext)
                                    .load(reviewsList[u][keyImage].toString())
                                    .apply(
                                        RequestOptions()
                                            .placeholder(ContextCompat.getDrawable(appContext, R.drawable.ic_avatar_placeholder))
                                            .centerCrop()
                                            .dontAnimate()
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    )
                                    .into(rewView.findViewById<ImageView>(R.id.photoUser))

                                holder.reviewsLayout.addView(rewView)
                            }

                        }
                    }
                }
            } else {
                holder.mark.text = "0"
                holder.kol.text = "(0)"
                holder.kolMarks.text =
                    String.format(getString(R.string.textMarksWithValue), "0")
            }

            holder.calend.setOnClickListener { requestCalendarPermission() }
            holder.made.setOnClickListener { toggleMade(holder.made) }

            holder.favor.setOnClickListener { toggleWishlist(holder.favor) }
            // Filled blue heart for a wishlisted recipe, red outline otherwise; toggleWishlist and
            // toggleMoreFavorite use the same pairing.
            if (isFavorite) {
                holder.favor.setImageResource(R.drawable.ic_favorite_filled)
                holder.favor.setColorFilter(
                    ContextCompat.getColor(
                        appContext,
                        R.color.colorBlue
                    )
                )
            } else {
                holder.favor.setImageResource(R.drawable.ic_favorite_outline)
                holder.favor.setColorFilter(
                    ContextCompat.getColor(
                        appContext,
                        R.color.colorRed
                    )
                )
            }
            if (isMade) {
                holder.made.setTextColor(
                    ContextCompat.getColor(
                        appContext,
                        R.color.colorGreen
                    )
                )
            } else {
                holder.made.setTextColor(
                    ContextCompat.getColor(
                        appContext,
                        R.color.colorGray
                    )
                )
            }

            holder.authorLayout.visibility = View.GONE
            // The author block appears only for recipes whose uid has more than two characters.
            if (recipeList[0].uid.length > 2) {
                holder.authorLayout.visibility = View.VISIBLE
                holder.authorName.text = recipeList[0].author
                holder.authorName.setOnClickListener { openUserRecipes() }
                // The photo URL is read once from Users/<uid>/photoUrl; keepSynced keeps that node
                // cached locally.
                val photoRef = mDatabase.child("Users").child(recipeList[0].uid).child("photoUrl")
                photoRef.keepSynced(true)
                photoRef.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // The Activity can be gone when the read returns, so Glide is started only
                        // while it is alive.
                        if (dataSnapshot.value != null && isContextAlive(this@RecipeActivity)) {
                            Glide.with(this@RecipeActivity)
                                .load(dataSnapshot.value.toString())
                                .apply(
                                    RequestOptions()
                                        .placeholder(ContextCompat.getDrawable(appContext, R.drawable.ic_avatar_placeholder))
                                )
                                .into(holder.authorPhoto)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                })
            }

            // Categories 100 to 103 map to the Breakfast, Supper, Launch and Dinner string pairs;
            // another positive value keeps an empty image name and the layout's own label.
            if (recipeList[0].category > 0) {
                var categoryImage = ""
                when (recipeList[0].category) {
                    100 -> {
                        categoryImage = getString(R.string.imageBreakfast)
                        holder.nameCategory.text = getString(R.string.categoryBreakfast)
                    }
                    101 -> {
                        categoryImage = getString(R.string.imageSupper)
                        holder.nameCategory.text = getString(R.string.categorySupper)
                    }
                    102 -> {
                        categoryImage = getString(R.string.imageLaunch)
                        holder.nameCategory.text = getString(R.string.categoryLaunch)
                    }
                    103 -> {
                        categoryImage = getString(R.string.imageDinner)
                        holder.nameCategory.text = getString(R.string.categoryDinner)
                    }
                }
                // The category's image string goes through the same padded-number URL building as
                // a recipe image.
                loadRecipeImage(categoryImage, holder.imageCategory)
                // Opens CategoryActivity with the category number as the "num" extra.
                holder.categoryLayout.setOnClickListener {
                    val intent = Intent(this@RecipeActivity, CategoryActivity::class.java)
                    intent.putExtra("num", recipeList[0].category)
                    startActivity(intent)
                }
            } else {
                holder.categoryLayout.visibility = View.GONE
            }
        }

        /**
         * Fills the footer: the calendar button, one view per step, a link to KcalActivity, and
         * two rows of suggested recipes from moreRecipes.
         */
        private fun bindFooter(holder: RecipeViewHolder) {
            holder.buttonPlanFooter.setOnClickListener {
                requestCalendarDescriptionPermission()
            }
            holder.directionLayout.removeAllViews()
            for (step in directions.indices) {
                val stepView = View.inflate(appContext, R.layout.recipe_step, null)
                val stepNumber = stepView.findViewById<TextView>(R.id.textStepNumber)
                stepNumber.text =
                    String.format(getString(R.string.stepWithNumber), (step + 1).toString())
                // Text up to the first ". " is dropped: "1. Boil water" shows "Boil water". With
                // no ". ", indexOf gives -1 and the text starts at its second character.
                val dotIndex = directions[step].indexOf(". ")
                val stepValue = stepView.findViewById<TextView>(R.id.textStepValue)
                stepValue.text = String.format(
                    getString(R.string.stepValue),
                    directions[step].substring(dotIndex + 2, directions[step].length)
                )
                holder.directionLayout.addView(stepView)
                // The calorie link goes after the second step, or after the only step when there
                // are fewer than two, and is left out for Spanish locales or for recipes without
                // steps.
                if ((directions.size < 2 || step == 1) && language != "es") {
                    val kcalView = View.inflate(appContext, R.layout.recipe_kcal, null)
                    kcalView.findViewById<TextView>(R.id.buttonKcal).setOnClickListener { openKcal() }
                    holder.directionLayout.addView(kcalView)
                }
            }


            holder.moreLayout.removeAllViews()

            // Wishlist numbers with "*" inserted after a recipe number
            var favoritesNumbers = ""
            if (wishlistNumbers != null) {
                // Inserting from the last boundary down keeps the earlier offsets valid. Each pass
                // builds on the previous one, so every number gets its "*".
                favoritesNumbers = wishlistNumbers!!
                // Example: "000012000345" has length 12, so inserts go at 12 and then at 6, giving
                // "000012*000345*". The stars make contains() match whole entries: without them
                // "012000" would match across the two numbers.
                for (i in wishlistNumbers!!.length / 6 downTo 1) {
                    favoritesNumbers = StringBuilder(favoritesNumbers).insert(i * 6, "*").toString()
                }
            }

            // Toggles a suggested recipe. favoritesNumbers stays in the starred form, and the
            // stored value is always written with the stars stripped. wishlistNumbers follows it,
            // so that the recipe's own heart starts from the current list.
            fun toggleMoreFavorite(position: Int, view: ImageView) {
                val editor = settings.edit()
                val numMore = padNumber(HomeActivity.recipes[moreRecipes[position]].number.toString())
                if (favoritesNumbers.contains(numMore)) {
                    view.setImageResource(R.drawable.ic_favorite_outline)
                    view.setColorFilter(ContextCompat.getColor(appContext, R.color.colorRed))
                    // Removing "number*" drops exactly that entry from the starred form; the
                    // stored copy below is the same text without stars.
                    val withoutRecipe = favoritesNumbers.replace("$numMore*", "")
                    favoritesNumbers = withoutRecipe
                    val newNumbers = withoutRecipe.replace("*", "")
                    wishlistNumbers = newNumbers
                    editor.putString(keyWishlist, newNumbers)
                    editor.apply()
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
                    mFirebaseAnalytics.logEvent("dell_from_wishlist", params)
                    // favoritesRef is set only for a signed-in user, by loadFavorites, so changes
                    // made while signed out stay in preferences.
                    if (favoritesRef != null) favoritesRef!!.setValue(newNumbers)
                    showSnackbar(getText(R.string.wishlistRemoved) as String)
                } else {
                    view.setImageResource(R.drawable.ic_favorite_filled)
                    view.setColorFilter(ContextCompat.getColor(appContext, R.color.colorBlue))
                    val newNumbers = favoritesNumbers.replace("*", "") + numMore
                    wishlistNumbers = newNumbers
                    editor.putString(keyWishlist, newNumbers)
                    editor.apply()
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, params)
                    if (favoritesRef != null) favoritesRef!!.setValue(newNumbers)
                    // The star keeps the starred form consistent for later taps on this or the
                    // other suggestions.
                    favoritesNumbers = "$favoritesNumbers$numMore*"
                    showSnackbar(getText(R.string.wishlistAdded) as String)
                }
            }

            // Two rows of two suggestions: row 0 shows positions 0 and 2, row 1 shows positions 1
            // and 3.
            for (i2 in 0..1) {
                val moreView = View.inflate(appContext, R.layout.recipe_more, null)

                val ind = moreRecipes[i2]
                val numMore =
                    padNumber(HomeActivity.recipes[ind].number.toString())
                // padNumber leaves an already six-character number unchanged, so padding it twice
                // does nothing.
                loadRecipeThumb(numMore, moreView.findViewById(R.id.imageRecipe))

                moreView.findViewById<TextView>(R.id.textTitle).text =
                    HomeActivity.recipes[ind].title
                // Counts lines with trailing empty lines dropped, the same split
                // loadIngredientsList uses for the shown recipe.
                val ingredientsCount = HomeActivity.recipes[ind].ingredients.split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size
                val stepsCount = HomeActivity.recipes[ind].directions.split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size
                moreView.findViewById<TextView>(R.id.textInfo).text =
                    getString(R.string.ingredientsLabel) + " " + ingredientsCount + "\n" +
                            getString(R.string.stepsLabel) + " " + stepsCount

                val card = moreView.findViewById<CardView>(R.id.cardRecipe)
                // reloadRecipe indexes HomeActivity.recipes with this value, so the card opens the
                // right recipe only while a recipe's index equals its list position.
                card.setOnClickListener {
                    reloadRecipe(HomeActivity.recipes[moreRecipes[i2]].index)
                }

                val favorButton = moreView.findViewById<ImageView>(R.id.buttonFavor)
                if (favoritesNumbers.contains(padNumber(HomeActivity.recipes[ind].number.toString()))) {
                    favorButton.setImageResource(R.drawable.ic_favorite_filled)
                    favorButton.setColorFilter(ContextCompat.getColor(appContext, R.color.colorBlue))
                } else {
                    favorButton.setImageResource(R.drawable.ic_favorite_outline)
                    favorButton.setColorFilter(ContextCompat.getColor(appContext, R.color.colorRed))
                }
                favorButton.setOnClickListener { toggleMoreFavorite(i2, favorButton) }

                moreView.findViewById<TextView>(R.id.textKol).text = kolCounts[i2].toString()
                // Whole averages show without decimals and others with one: 4.0 shows "4", 4.25
                // shows "4.3".
                if (floor(kolStars[i2]) == kolStars[i2]) {
                    moreView.findViewById<TextView>(R.id.textMark).text =
                        String.format(roundUp2(kolStars[i2], 0).toString())
                } else {
                    moreView.findViewById<TextView>(R.id.textMark).text =
                        String.format(roundUp2(kolStars[i2], 1).toString())
                }

                // The second card of the row reads the same lists at position i2 + 2.
                val secondPosition = i2 + 2
                val ind2 = moreRecipes[secondPosition]
                val numMore2 = padNumber(HomeActivity.recipes[ind2].number.toString())
                loadRecipeThumb(numMore2, moreView.findViewById(R.id.imageRecipe2))

                moreView.findViewById<TextView>(R.id.textTitle2).text =
                    HomeActivity.recipes[ind2].title
                val ingredientsCount2 = HomeActivity.recipes[ind2].ingredients.split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size
                val stepsCount2 = HomeActivity.recipes[ind2].directions.split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size
                moreView.findViewById<TextView>(R.id.textInfo2).text =
                    getString(R.string.ingredientsLabel) + " " + ingredientsCount2 + "\n" +
                            getString(R.string.stepsLabel) + " " + stepsCount2

                val card2 = moreView.findViewById<CardView>(R.id.cardRecipe2)
                card2.setOnClickListener {
                    reloadRecipe(HomeActivity.recipes[moreRecipes[i2 + 2]].index)
                }

                val favorButton2 = moreView.findViewById<ImageView>(R.id.buttonFavor2)
                if (favoritesNumbers.contains(padNumber(HomeActivity.recipes[ind2].number.toString()))) {
                    favorButton2.setImageResource(R.drawable.ic_favorite_filled)
                    favorButton2.setColorFilter(ContextCompat.getColor(appContext, R.color.colorBlue))
                } else {
                    favorButton2.setImageResource(R.drawable.ic_favorite_outline)
                    favorButton2.setColorFilter(ContextCompat.getColor(appContext, R.color.colorRed))
                }
                favorButton2.setOnClickListener { toggleMoreFavorite(i2 + 2, favorButton2) }

                moreView.findViewById<TextView>(R.id.textKol2).text = kolCounts[secondPosition].toString()
                if (floor(kolStars[secondPosition]) == kolStars[secondPosition]) {
                    moreView.findViewById<TextView>(R.id.textMark2).text =
                        String.format(roundUp2(kolStars[secondPosition], 0).toString())
                } else {
                    moreView.findViewById<TextView>(R.id.textMark2).text =
                        String.format(roundUp2(kolStars[secondPosition], 1).toString())
                }

                holder.moreLayout.addView(moreView)
            }

            holder.buttonUp.setOnClickListener { scrollToTop() }
        }

        /**
         * The label reads deselect when every ingredient is checked, including when there are no
         * ingredients, because isBatchSelected is then true.
         */
        private fun bindButtonRow(holder: RecipeViewHolder) {
            holder.buttonAll.setOnClickListener { toggleAllIngredients() }
            if (isBatchSelected()) {
                holder.buttonAll.text = getText(R.string.deselectAll)
            } else {
                holder.buttonAll.text = getText(R.string.selectAll)
            }

        }

        /**
         * i is the ingredient index, already shifted by onBindViewHolder.
         */
        private fun bindIngredient(i: Int, holder: RecipeViewHolder) {
            holder.stepText!!.text = items!![i]
            if (!checkedState[i]!!) {
                holder.ingredientIcon!!.setImageResource(R.drawable.ic_check_off)
            } else {
                holder.ingredientIcon!!.setImageResource(R.drawable.ic_check_on)
            }
            holder.itemView.setOnClickListener { toggleIngredient(i, holder) }
        }

        /**
         * Flips one ingredient and changes its icon directly instead of rebinding the row, saves
         * the whole shoplist, then rebinds the select-all row so its label follows.
         */
        private fun toggleIngredient(position: Int, holder: RecipeViewHolder) {
            if (checkedState[position]!!) {
                holder.ingredientIcon!!.setImageResource(R.drawable.ic_check_off)
                checkedState[position] = false
                showSnackbar(getString(R.string.dellIngInshoppingCart))
                saveShoplist()
                notifyItemChanged(itemCount - 2)
            } else {
                holder.ingredientIcon!!.setImageResource(R.drawable.ic_check_on)
                checkedState[position] = true
                showSnackbar(getString(R.string.addIngInshoppingCart))
                saveShoplist()
                notifyItemChanged(itemCount - 2)
            }
        }

    }

    /**
     * Splits the shown recipe's text by line, dropping trailing empty lines. directions is
     * appended to without clearing, so callers clear it first, as reloadRecipe does; in onCreate
     * it is still empty.
     */
    private fun loadIngredientsList() {
        ingredients.clear()
        recipeIndex = 0
        recipeTitle = recipeList[0].title
        directions.addAll(recipeList[0].directions.split("\n").dropLastWhile { it.isEmpty() })
        ingredients.addAll(recipeList[0].ingredients.split("\n").dropLastWhile { it.isEmpty() })
    }

    /**
     * Checked before every Glide load in this class; a null context counts as not alive.
     */
    private fun isContextAlive(context: Context?) : Boolean {
        if (context == null) return false
        // If it's an Activity, double check its state
        if (context is Activity) {
            return !context.isDestroyed && !context.isFinishing
        }
        // If it's an Application context or anything else, it's alive
        return true
    }

    /**
     * True when every key from 0 to size - 1 is checked; for an empty map the loop does not run
     * and the result is true. Keys must run from 0 without gaps, as loadShoplistItems writes them.
     */
    fun isBatchSelected(): Boolean {
        var allSelected = true
        for (i in 0 until checkedState.size) {
            if (!checkedState[i]!!) {
                allSelected = false
            }
        }
        return allSelected
    }

    /**
     * With every ingredient checked, unchecks them all; with any unchecked, checks them all.
     * Ingredient k sits in row k + 1, and checkedState.size + 1 is the select-all row: with 5
     * ingredients that is row 6.
     */
    private fun toggleAllIngredients() {
        val isBatchSelected = isBatchSelected()
        if (isBatchSelected) {
            for (i in 0 until checkedState.size) {
                checkedState[i] = false
                mAdapter.notifyItemChanged(i + 1)
            }
            saveShoplist()
            mAdapter.notifyItemChanged(checkedState.size + 1)
            showSnackbar(getString(R.string.dellIngInshoppingCart))
        } else {
            for (i in 0 until checkedState.size) {
                checkedState[i] = true
                mAdapter.notifyItemChanged(i + 1)
            }
            saveShoplist()
            mAdapter.notifyItemChanged(checkedState.size + 1)
            showSnackbar(getString(R.string.addIngInshoppingCart))
        }
    }

    /**
     * Lists the author's recipes, passing the uid as the "userUid" extra.
     */
    private fun openUserRecipes() {
        val intentPlan =
            Intent(this@RecipeActivity, UserRecipesListActivity::class.java)
        intentPlan.putExtra("userUid", recipeList[0].uid)
        startActivity(intentPlan)
    }

    /**
     * Adds or removes numRecipe in the made list and saves it; toggleWishlist uses the same string
     * format and the same removal loop.
     */
    private fun toggleMade(view: TextView) {
        val madeEditor = madeSettings.edit()
        if (!isMade) {
            view.setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
            isMade = true
            // No duplicate check is made here; the add runs only while isMade is false.
            madeNumbers = madeNumbers!! + numRecipe
            madeEditor.putString(keyMade, madeNumbers)
            madeEditor.apply()
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "add_to_made")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            mFirebaseAnalytics.logEvent("add_to_made", params)
            showSnackbar(getText(R.string.madeAdded) as String)
        } else {
            view.setTextColor(ContextCompat.getColor(this, R.color.colorGray))
            isMade = false
            val strOrig=madeNumbers!!
            var newStr=""
            // Rebuilds the list from six-character chunks, skipping every copy of numRecipe:
            // "000012000345" without "000345" becomes "000012". A trailing chunk shorter than six
            // characters is dropped.
            for (p in 0 until strOrig.length/6) {
                val ss = strOrig.substring(p * 6, p * 6 + 6)
                if (ss!= numRecipe) {
                    newStr+=ss
                }
            }
            // Preferences are written only when something was removed.
            if(newStr!=madeNumbers){
                madeNumbers=newStr
                madeEditor.putString(keyMade, newStr)
                madeEditor.apply()
            }
            showSnackbar(getText(R.string.madeRemoved) as String)
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_made")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            mFirebaseAnalytics.logEvent("dell_from_made", params)
        }
    }

    /**
     * Mirrors toggleMade for the wishlist, and also pushes the new list to favoritesRef when
     * signed in.
     */
    private fun toggleWishlist(view: ImageView) {
        val editor = settings.edit()
        // The footer's suggestion hearts are rebuilt from the changed list.
        mAdapter.notifyItemChanged(ingredients.size + 2)
        if (!isFavorite) {
            isFavorite = true
            view.setImageResource(R.drawable.ic_favorite_filled)
            view.setColorFilter(
                ContextCompat.getColor(
                    appContext,
                    R.color.colorBlue
                )
            )
            wishlistNumbers = wishlistNumbers!! + numRecipe
            editor.putString(keyWishlist, wishlistNumbers)
            editor.apply()
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, params)
            favoritesRef?.setValue(wishlistNumbers)
            showSnackbar(getText(R.string.wishlistAdded) as String)
        } else {
            view.setImageResource(R.drawable.ic_favorite_outline)
            view.setColorFilter(
                ContextCompat.getColor(
                    appContext,
                    R.color.colorRed
                )
            )
            isFavorite = false
            val strOrig=wishlistNumbers!!
            var newStr=""
            for (p in 0 until strOrig.length/6) {
                val ss = strOrig.substring(p * 6, p * 6 + 6)
                if (ss!= numRecipe) {
                    newStr+=ss
                }
            }
            if(newStr!=wishlistNumbers){
                wishlistNumbers=newStr
                editor.putString(keyWishlist, newStr)
                editor.apply()
            }
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            mFirebaseAnalytics.logEvent("dell_from_wishlist", params)
            favoritesRef?.setValue(wishlistNumbers)
            showSnackbar(getText(R.string.wishlistRemoved) as String)
        }
    }

    private fun openKcal() {
        startActivity(Intent(this, KcalActivity::class.java))
    }

    /**
     * The feedback list needs a connection; without one, only a snackbar is shown. The recipe
     * number and title go to FeedbacksActivity as extras.
     */
    private fun openFeedbacks() {
        val connectivityManager = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            val intent = Intent(this@RecipeActivity, FeedbacksActivity::class.java)
            intent.putExtra("numRecipe", numRecipe)
            intent.putExtra("titleRecipe", recipeTitle)
            startActivity(intent)
        } else {
            showSnackbar(getText(R.string.noInternet) as String)
        }
    }


    /**
     * Online and signed in opens the review editor; online but signed out opens registration,
     * marked as coming from "Recipe".
     */
    private fun openWriteReview() {
        val connectivityManager = this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            if (mAuth.currentUser != null) {
                val intent = Intent(this@RecipeActivity, WriteReviewActivity::class.java)
                intent.putExtra("numRecipe", numRecipe)
                intent.putExtra("titleRecipe", recipeTitle)
                startActivity(intent)
            } else {
                val intent = Intent(this@RecipeActivity, RegistrationActivity::class.java)
                intent.putExtra("fromActivity", "Recipe")
                startActivity(intent)
            }
        } else {
            showSnackbar(getText(R.string.noInternet) as String)
        }
    }

    /**
     * With ads enabled, loads an AdMob interstitial and places an adaptive AdMob banner in
     * adContainer. If the banner fails, both the interstitial and the banner switch to AppLovin
     * MAX; if it loads, the list is made to end above it.
     */
    private fun setupAds() {
        if (!hasAdsDisabled()) {
            loadInterstitial()

            val adContainer: ConstraintLayout? = findViewById(R.id.adContainer)
            adView = AdView(this@RecipeActivity)
            if (adContainer != null) {
                adContainer.addView(adView)
                // After addView the container has supplied ConstraintLayout params, so this cast
                // succeeds; the banner is pinned to the container's top, bottom and start.
                val params = adView!!.layoutParams as ConstraintLayout.LayoutParams
                params.topToTop = R.id.adContainer
                params.bottomToBottom = R.id.adContainer
                params.startToStart = R.id.adContainer
                adView!!.id = ViewCompat.generateViewId()
                adView!!.adUnitId = getString(R.string.bannerAdUnit)
                // getAdSize converts the screen width to dp for an anchored adaptive size.
                adView!!.setAdSize(getAdSize())

                val adRequest = AdRequest.Builder().build()
                adView!!.loadAd(adRequest)
                adView!!.adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // With this cleared, onResume no longer reloads the AdMob interstitial,
                        // and onBackPressed has none to show unless a pending load still stores
                        // one.
                        mInterstitialAd = null

                        adContainer.removeView(adView)
                        adView = null
                        loadMaxInterstitial()

                        maxAdView = MaxAdView(getString(R.string.maxBannerAdUnit), appContext)
                        maxAdView!!.id = ViewIdGenerator.generate()
                        val heightPx = resources.getDimensionPixelSize(R.dimen.maxAdHeight)
                        // The ConstraintLayout's addView converts these FrameLayout params into
                        // its own type, keeping full width and the heightPx height, which makes
                        // the cast below valid.
                        maxAdView?.layoutParams =
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
                        if (adContainer != null) {
                            adContainer.addView(maxAdView)
                            val maxParams = maxAdView!!.layoutParams as ConstraintLayout.LayoutParams
                            maxParams.topToTop = R.id.adContainer
                            maxParams.bottomToBottom = R.id.adContainer
                            maxParams.startToStart = R.id.adContainer
                            maxAdView!!.id = ViewCompat.generateViewId()

                            maxAdView!!.loadAd()
                            maxAdView!!.setListener(object : MaxAdViewAdListener {
                                override fun onAdLoaded(ad: MaxAd) {}

                                override fun onAdDisplayed(ad: MaxAd) {}

                                override fun onAdHidden(ad: MaxAd) {}

                                override fun onAdClicked(ad: MaxAd) {}

                                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}

                                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

                                override fun onAdExpanded(ad: MaxAd) {}

                                override fun onAdCollapsed(ad: MaxAd) {}
                            })
                        }
                        super.onAdFailedToLoad(adError)
                    }

                    override fun onAdLoaded() {
                        val set = ConstraintSet()
                        // bannerLayout is the same adContainer view, so the recycle view must be
                        // one of its children for this connection to apply.
                        set.clone(bannerLayout)
                        set.connect(R.id.recycle, ConstraintSet.BOTTOM, adView!!.id, ConstraintSet.TOP)
                        set.applyTo(bannerLayout)
                    }
                }
            }
        }
    }

    /**
     * Builds the URL from two string resources and the padded number, e.g. "12" ends in
     * images/img000012.webp, and loads it at 512 by 512 pixels with a placeholder.
     */
    private fun loadRecipeImage(num: String, image: ImageView) {
        // using Glide to download and load the image
        val paddedNum = padNumber(num)
        val imageUrl = "" + getText(R.string.imageHost) + getText(R.string.imagePath) + "images/img" + paddedNum + ".webp"
        if(isContextAlive(this@RecipeActivity)){
            Glide.with(this@RecipeActivity)
                    .load(imageUrl)
                    .apply(RequestOptions()
                            .placeholder(ContextCompat.getDrawable(appContext, R.drawable.ic_placeholder))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .override(512, 512))
                    .into(image)
        }
    }

    /**
     * Going through the float's decimal text keeps the value as printed: 1.15f rounds to 1.2 here,
     * while its exact binary value, just below 1.15, would round to 1.1.
     */
    fun roundUp2(f: Float, roundUp: Int): BigDecimal { // f is the value, roundUp is the number of decimal places
        return BigDecimal("" + f).setScale(roundUp, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * Writes the current checks into the shared shoplist. The checked ingredient texts become this
     * recipe's entry, which is added, replaced or removed in ingredientsArray; the whole JSON then
     * goes to shoplist.json and, when signed in, to shoplistRef.
     */
    fun saveShoplist() {
        val strings = ArrayList<String>()
        for (i in 0 until checkedState.size) {
            if (checkedState[i]!!) {
                strings.add(ingredients[i])
            }
        }
        val arr = JSONArray()
        for (i in strings.indices) {
            try {
                val obj = JSONObject()
                // Keys are positions among the checked items, not ingredient indices: checking
                // ingredients 1 and 3 stores {"0": text1} and {"1": text3}, which
                // loadShoplistItems matches back by text.
                obj.put(i.toString(), strings[i])
                arr.put(obj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val recipeEntry = JSONObject()
        try {
            recipeEntry.put(numRecipe, arr)
            if (ingredientsIndex >= 0) {
                if (arr.length() > 0) {
                    // An existing entry is replaced in place while it has items.
                    ingredientsArray.put(ingredientsIndex, recipeEntry)
                } else {
                    // With no items left, the entry is removed by copying every other entry.
                    // ingredientsIndex then points one past the end, so the next non-empty save
                    // appends through JSONArray.put at that index. Example: [A, B, C] with this
                    // recipe at 1 becomes [A, C] with index 2.
                    val remaining = JSONArray()
                    for (u in 0 until ingredientsArray.length()) {
                        if (u != ingredientsIndex) {
                            remaining.put(ingredientsArray.get(u))
                        }
                    }
                    ingredientsArray = JSONArray()
                    for (o in 0 until remaining.length()) {
                        ingredientsArray.put(remaining.get(o))
                    }
                    ingredientsIndex = ingredientsArray.length()
                }
            } else {
                // The first save for this recipe appends its entry, even when empty, and records
                // where it went.
                ingredientsIndex = ingredientsArray.length()
                ingredientsArray.put(recipeEntry)
            }
            ingredientsObject = JSONObject()
            ingredientsObject.put("IngredientsNew", ingredientsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        try {
            val path = File("data/data/$packageName/shoplist.json")
            // The file is deleted and rewritten whole rather than updated.
            path.delete()
            val streamWriter = FileOutputStream(path)
            val stream = OutputStreamWriter(streamWriter)
            stream.write(ingredientsObject.toString())
            // Pushing to the server sets shoplistSynced, so the listener in loadShoplist skips the
            // echo of this write.
            if (shoplistRef != null) {
                shoplistRef!!.setValue(ingredientsObject.toString())
                shoplistSynced = true
            }
            stream.close()
        } catch (error: Throwable) {
            // A write failure is only reported in a snackbar; the in-memory state keeps the
            // change.
            val text = "Exception: $error"
            showSnackbar(text)
        }
    }


    /**
     * Each call builds a new adapter and layout manager over freshly split ingredients, which is
     * how reloadRecipe replaces the whole list.
     */
    private fun setupRecycler(){
        loadIngredientsList()
        mRecyclerView.setHasFixedSize(true)
        mAdapter = RecipeAdapter(ingredients)
        layoutManager = LinearLayoutManager(this)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = mAdapter

    }

    fun scrollToTop() {
        layoutManager.scrollToPosition(0)
    }

    fun setAppContext(context: Context){
        appContext=context
    }

    fun setFavorite(p:Boolean){
        isFavorite=p
    }

    /**
     * Listens to Favorites/<uid> for a signed-in user. The previous listener is removed first
     * because onStart and reloadRecipe both call this. It relies on mAuth and mDatabase from
     * initFirebase.
     */
    fun loadFavorites(){
        val mUser = mAuth.currentUser
        favoritesListener?.let { favoritesRef?.removeEventListener(it) }
        if (mUser != null) {
            favoritesRef = mDatabase.child("Favorites").child(mUser.uid)
            favoritesRef!!.keepSynced(true)
            favoritesListener = favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value != null) {
                        // A server value replaces the local wishlist, and isFavorite is recomputed
                        // from its six-character chunks; a null value leaves the local list as it
                        // is.
                        setWishlistNumbers(dataSnapshot.value!!.toString())

                        setFavorite(false)
                        if(wishlistNumbers!=null){
                            val strOrig=wishlistNumbers!!
                            for (p in 0 until strOrig.length/6) {
                                val ss = strOrig.substring(p * 6, p * 6 + 6)
                                if (ss== numRecipe) {
                                    setFavorite(true)
                                }
                            }
                        }
                     }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }
    fun setIngredientsObject(obj:JSONObject){
        ingredientsObject=obj
    }
    fun setLayoutManager(manager:LinearLayoutManager){
        layoutManager=manager
    }

    /**
     * Left-pads with zeros to six characters and leaves longer input as it is: "12" becomes
     * "000012", and "123456" is unchanged.
     */
    fun padNumber(num: String): String {
        var s = num
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        if (s.length < 6) s = "0$s"
        return s
    }

    fun setMoreRecipes(list:ArrayList<Int>){
        moreRecipes=list
    }

    fun setWishlistNumbers(m:String?){
        wishlistNumbers=m
    }

    /**
     * Swaps the screen to recipe i of HomeActivity.recipes without starting a new Activity. The
     * old review listener is removed here while myRef still points at it, since initFirebase below
     * replaces myRef.
     */
    fun reloadRecipe(i:Int){
        myRef.removeEventListener(recipeListener)
        reviewsList.clear()
        checkedState.clear()
        recipeList.clear()
        recipeList.add(HomeActivity.recipes[i])
        if(HomeActivity.recipes == null || HomeActivity.recipes.isEmpty()){
            HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
        }

        // Four new suggestions, drawn independently at random, so a repeat is possible; their
        // counters stay at zero until loadReviewCounts fills them.
        moreRecipes=ArrayList()
        kolCounts.clear()
        kolStars.clear()
        for (o in 0..3) {
            if (HomeActivity.recipes == null && HomeActivity.recipes.size <= 0) {
                HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
                moreRecipes.add((0 until 50).random())
            } else {
                moreRecipes.add((0 until HomeActivity.recipes.size - 1).random())
            }
            kolCounts.add(0)
            kolStars.add(0f)
        }

        // numRecipe must be set before loadPreferences, which compares against it, and before
        // initFirebase, which builds myRef from it.
        numRecipe = padNumber(recipeList[0].number.toString())
        language = Locale.getDefault().language

        ingredients.clear()
        reviewsList.clear()
        directions.clear()
        // Resetting these makes the next saveShoplist look up or append this recipe's own entry
        // rather than writing over the previous recipe's slot.
        shoplistSynced=false
        ingredientsIndex=-1
        loadPreferences()
        // setupRecycler must fill ingredients before loadShoplist builds checkedState from them,
        // and loadReviewCounts needs the new moreRecipes.
        setupRecycler()
        loadFavorites()
        setupToolbar()
        initFirebase()
        loadShoplist()
        loadReviewCounts()

    }

    /**
     * Reads the shoplist from IngredientsLoader, finds the first entry keyed by numRecipe, and
     * marks an ingredient checked when its text equals any saved item. A missing or malformed
     * "IngredientsNew" array is caught, leaving every ingredient unchecked.
     */
    fun loadShoplistItems() {
        ingredientsObject = JSONObject()
        ingredientsArray = JSONArray()
        recipeIngredients = JSONArray()
        appContext=this
        ingredientsObject = IngredientsLoader(appContext).load()

        try {
            ingredientsArray = ingredientsObject.getJSONArray("IngredientsNew")
            for (index in 0 until ingredientsArray.length()) {
                val ingredientsRecipe = ingredientsArray.getJSONObject(index)
                if (ingredientsRecipe.has(numRecipe)) {
                    recipeIngredients = ingredientsRecipe.getJSONArray(numRecipe)
                    ingredientsIndex = index
                    break
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        var savedIngredient = ""
        for (i in 0 until ingredients.size) {
            checkedState[i] = false
            for (j in 0 until recipeIngredients.length()) {
                try {
                    // Items were saved keyed by their own position, so entry j is read with key j.
                    savedIngredient = recipeIngredients.getJSONObject(j).getString(j.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    savedIngredient = ""
                }
                // Matching is by text, so two identical ingredient lines are both checked.
                // Example: saved "2 eggs" and "salt" with ingredients flour, 2 eggs and salt give
                // {0: false, 1: true, 2: true}.
                if (ingredients[i] == savedIngredient) {
                    checkedState[i] = true
                    break
                }
            }
        }
    }

    fun setShoplistSynced(z:Boolean){
        shoplistSynced=z
    }

    /**
     * Loads the local checks first, then, for a signed-in user, listens to IngredientsNew/<uid>.
     * The previous listener is removed so that reloadRecipe does not stack them.
     */
    private fun loadShoplist() {
        mDatabase = FirebaseDatabase.getInstance().reference
        val mUser = mAuth.currentUser
        loadShoplistItems() // loading shoplist from disk
        shoplistListener?.let { shoplistRef?.removeEventListener(it) }

        if (mUser != null){
            shoplistRef = mDatabase.child("IngredientsNew").child(mUser.uid)
            shoplistRef!!.keepSynced(true)
            shoplistListener = shoplistRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A change caused by this screen's own saveShoplist is skipped once.
                    if(!shoplistSynced) {
                        if (dataSnapshot.value != null) {
                            val shoplistText=dataSnapshot.value!!.toString()

                            // Server text of the expected shape replaces the local file, and the
                            // checks and the whole list are rebuilt from it; an empty or
                            // differently shaped server value is overwritten with the local JSON
                            // instead.
                            if(shoplistText.startsWith("{\"IngredientsNew\"")){
                                try {
                                    val path = File("data/data/$packageName/shoplist.json")
                                    path.delete()
                                    val streamWriter = FileOutputStream(path)
                                    val stream = OutputStreamWriter(streamWriter)
                                    stream.write(shoplistText)
                                    stream.close()
                                } catch (e: Throwable) { }
                                loadShoplistItems()
                                mAdapter.notifyDataSetChanged()
                            } else {
                                if(shoplistRef!=null ) shoplistRef!!.setValue(ingredientsObject.toString())
                            }
                        } else {
                            if(shoplistRef!=null ) shoplistRef!!.setValue(ingredientsObject.toString())
                        }
                    } else {
                        shoplistSynced=false
                    }
                }

                override fun onCancelled(error: DatabaseError) {}
            })
        }
    }

    /**
     * Same URL as loadRecipeImage, loaded at 256 by 256 pixels for the suggestion cards.
     */
    fun loadRecipeThumb(num: String, image: ImageView) {
        // using Glide to download and load the image
        val paddedNum = padNumber(num)
        val imageUrl = getText(R.string.imageHost).toString() + getText(R.string.imagePath) + "images/img" + paddedNum + ".webp"
        if(isContextAlive(this@RecipeActivity)){
            Glide.with(this@RecipeActivity)
                    .load(imageUrl)
                    .apply(RequestOptions()
                            .placeholder(ContextCompat.getDrawable(appContext, R.drawable.ic_placeholder))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .override(256, 256))
                    .into(image)
        }

    }

    fun setRecipeList(list:ArrayList<Recipe>){
        recipeList=list
    }

    /**
     * bannerLayout must exist before any snackbar, recipeList and numRecipe before
     * loadPreferences, setupRecycler before loadShoplist, and initFirebase before loadShoplist,
     * which reads mAuth.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe)
        val deepLinkData = intent.data

        reviewsList = ArrayList()
        checkedState=HashMap()
        bannerLayout=findViewById<ConstraintLayout>(R.id.adContainer)
        appContext=this

        mRecyclerView=findViewById(R.id.recycle)

        (intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>?)?.let { setRecipeList(it) }
        if(HomeActivity.recipes == null || HomeActivity.recipes.isEmpty()) HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
        // Without the extra, the screen comes from a deep link whose "num" query parameter indexes
        // HomeActivity.recipes: num=42 shows recipes[42]. With neither present, the !! calls
        // throw.
        if(!::recipeList.isInitialized) {
            HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
            setRecipeList(ArrayList())
            recipeList.add(HomeActivity.recipes[deepLinkData!!.getQueryParameter("num")!!.toInt()])
        }

        setMoreRecipes(ArrayList())
        // kolCounts and kolStars get one zero per suggestion here because loadReviewCounts sets
        // them by position instead of adding to them.
        for (i in 0..3) {
            if (HomeActivity.recipes == null && HomeActivity.recipes.size <= 0) {
                HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
                moreRecipes.add((0 until 50).random())
            } else {
                moreRecipes.add((0 until HomeActivity.recipes.size - 1).random())
            }
            kolCounts.add(0)
            kolStars.add(0f)
        }

        numRecipe= padNumber(recipeList[0].number.toString())
        language = Locale.getDefault().language


        ingredients.clear()
        loadPreferences()
        setupRecycler()
        setupToolbar()
        initFirebase()
        loadShoplist()
        setupAds()
        loadReviewCounts()
    }

    /**
     * Reattaches the favourites listener on every start; loadFavorites removes the previous one
     * first.
     */
    override fun onStart() {
        super.onStart()
        loadFavorites()
    }

    /**
     * The banner resumes and MAX refresh restarts; interstitials are reloaded only for the network
     * already in use.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
        maxAdView?.startAutoRefresh()
        if (!hasAdsDisabled()) {
            if (maxInterstitialAd != null) loadMaxInterstitial()
            if (mInterstitialAd != null) loadInterstitial()
        }
        if (HomeActivity.recipes == null || HomeActivity.recipes.isEmpty()) {
            HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
        }
    }

    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        super.onPause()
    }

    override fun onDestroy() {
        // The database listeners must be removed, or they keep calling into the finished screen.
        myRef.removeEventListener(recipeListener)
        favoritesListener?.let { favoritesRef?.removeEventListener(it) }
        shoplistListener?.let { shoplistRef?.removeEventListener(it) }
        for ((ref, listener) in reviewCountListeners) ref.removeEventListener(listener)
        System.gc()
        adView?.destroy()
        maxAdView?.destroy()
        super.onDestroy()
    }

    /**
     * Builds a Firebase Dynamic Link to this recipe's page, with the title, the first three
     * ingredients and a jpg image as preview, shortens it, and then offers the short link through
     * a share chooser. Only success has a listener, so a failed shortening shows nothing.
     */
    private fun shareRecipe() {
        val deepLink: Uri =
            Uri.parse(getString(R.string.domainDeeplink) + "recipe" + padNumber(numRecipe) + ".html")
        val uriPrefix = getString(R.string.domen_deeplink)
        var description = ""
        // Takes ingredients up to the third, one per line: a, b, c and d give a, b and c on three
        // lines.
        for (i in 0 until ingredients.size) {
            description += ingredients[i]
            if (i == 2) break
            description += "\n"
        }
        var imageUrl = getText(R.string.imageHost).toString()
        imageUrl += getText(R.string.imagePathJpg).toString() + "images/img" + padNumber(numRecipe) + ".jpg"
        val photoUri = Uri.parse(imageUrl)
        val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(deepLink)
            .setDomainUriPrefix(uriPrefix)
            .setAndroidParameters(
                DynamicLink.AndroidParameters.Builder(
                    packageName
                ).setMinimumVersion(getString(R.string.version_for_share_link).toInt()).build()
            )
            .setSocialMetaTagParameters(
                DynamicLink.SocialMetaTagParameters.Builder()
                    .setTitle(recipeTitle)
                    .setDescription(description)
                    .setImageUrl(photoUri)
                    .build()
            )
            .buildDynamicLink()
        val shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(dynamicLink.uri)
            .buildShortDynamicLink()
            .addOnSuccessListener { shortLink ->
                // Short link created
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shortLink.shortLink.toString())
                startActivity(Intent.createChooser(sharingIntent, getText(R.string.shareChooser)))
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "share_dynamic_link")
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe")
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params)
            }
    }

    /**
     * The first menu item shares; returning false lets the normal menu handling continue after
     * shareRecipe.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe, menu)
        val shareItem = menu.getItem(0)
        shareItem.setOnMenuItemClickListener {
            shareRecipe()
            false
        }
        return true
    }

    /**
     * Converts the screen width to dp for the adaptive banner: 1080 px at density 3.0 gives 360.
     */
    private fun getAdSize(): AdSize {
        val display = this.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Logs the screen view, points myRef at <dbRoot>/user-posts/<numRecipe>, where the reviews
     * live, and sets mAuth, which loadShoplist, loadFavorites and openWriteReview read. It must
     * run after setupRecycler, since updateAppIndex reads ingredients and directions.
     */
    private fun initFirebase() {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val params = Bundle()
        params.putString("full_text", "recipe screen")
        mFirebaseAnalytics.logEvent("recipe_screen", params)

        mDatabase = FirebaseDatabase.getInstance().reference
        myRef = mDatabase.child(getText(R.string.dbRoot).toString()).child("user-posts")
            .child(numRecipe)
        myRef.keepSynced(true)

        mAuth = FirebaseAuth.getInstance()

        recipeListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val kolReading = dataSnapshot.childrenCount.toInt()
                reviewsList.clear()
                if (kolReading > 0) {
                    // Each child is one review map; a missing field becomes the text "null"
                    // through toString.
                    val reviewMap = dataSnapshot.value as Map<*, *>?
                    val reviews: Array<Any?> =
                        reviewMap!!.values.toTypedArray()
                    for (u in 0 until kolReading) {
                        val ratingSingle =
                            HashMap<String, String>()
                        ratingSingle[keyRating] =
                            (reviews[u] as HashMap<*, *>)["starCount"].toString()
                        ratingSingle[keyName] =
                            (reviews[u] as HashMap<*, *>)["author"].toString()
                        ratingSingle[keyBody] =
                            (reviews[u] as HashMap<*, *>)["body"].toString()
                        ratingSingle[keyUid] =
                            (reviews[u] as HashMap<*, *>)["uid"].toString()
                        ratingSingle[keyImage] =
                            (reviews[u] as HashMap<*, *>)["photoUser"].toString()
                        reviewsList.add(ratingSingle)
                    }
                    // Only the header shows reviews, so only row 0 is rebound.
                    mAdapter.notifyItemChanged(0)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
        myRef.addValueEventListener(recipeListener)
        updateAppIndex()
    }

    /**
     * Indexes the recipe for on-device search with the title, the ingredients and steps joined by
     * ", ", the jpg image and the recipe URL.
     */
    private fun updateAppIndex() {
        var directionsText = "\n"
        for (i in 0 until directions.size) {
            directionsText = directionsText + directions[i] + ", "
        }
        var ingredientsText = ""
        for (i in 0 until ingredients.size) {
            ingredientsText = ingredientsText + ingredients[i] + ", "
        }
        val imageUrl = "" + getText(R.string.imageHost) + getText(R.string.imagePathJpg) + "images/img" + numRecipe + ".jpg"
        val recipeUrl = getText(R.string.domainDeeplink).toString() + "recipe" + padNumber(numRecipe)
        val recipeIndexable = Indexable.Builder()
            .setName(recipeTitle)
            .setDescription(ingredientsText + directionsText)
            .setImage(imageUrl)
            .setUrl(recipeUrl)
            .build()
        FirebaseAppIndex.getInstance(this).update(recipeIndexable)
    }

    /**
     * Loads the wishlist and made strings, keeping the current values when a key is absent, and
     * sets isFavorite and isMade by comparing each six-character chunk with numRecipe.
     */
    private fun loadPreferences(){

        settings = getSharedPreferences(prefsFavoritesName, Context.MODE_PRIVATE)
        if (settings.contains(keyWishlist)) wishlistNumbers = settings.getString(keyWishlist, "")
        madeSettings = getSharedPreferences(prefsMadeName, Context.MODE_PRIVATE)
        if (madeSettings.contains(keyMade)) madeNumbers = madeSettings.getString(keyMade, "")

        isFavorite=false
        if (wishlistNumbers != null) {
            for(i in 0 until wishlistNumbers!!.length/6){
                val s:String=wishlistNumbers!!.substring(i*6,i*6+6)
                if(s== numRecipe){
                    isFavorite=true
                }
            }
        }
        isMade=false
        if (madeNumbers != null) {
            for(i in 0 until madeNumbers!!.length/6){
                val s:String=madeNumbers!!.substring(i*6,i*6+6)
                if(s== numRecipe){
                    isMade=true
                }
            }
        }

    }

    private var mInterstitialAd: InterstitialAd? = null
    private var maxInterstitialAd: MaxInterstitialAd? = null

    /**
     * Stores the loaded ad for onBackPressed, or null on failure.
     */
    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            getString(R.string.interstitialAdUnit),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }
            }
        )

    }

    /**
     * Creates a new MAX interstitial on each call and starts loading it; onBackPressed shows it
     * once isReady.
     */
    private fun loadMaxInterstitial(){
        var retryAttempt = 0.0
        maxInterstitialAd = MaxInterstitialAd(getString(R.string.maxInterstitialAdUnit), this)
        maxInterstitialAd!!.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                retryAttempt = 0.0
            }

            override fun onAdDisplayed(ad: MaxAd) {}

            override fun onAdHidden(ad: MaxAd) {}

            override fun onAdClicked(ad: MaxAd) {}

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                retryAttempt++
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
        })
        maxInterstitialAd!!.loadAd()
    }

    /**
     * Ads are off when the premium preference holds any text, or when a reward was granted less
     * than a day ago.
     */
    private fun hasAdsDisabled(): Boolean {
        sp = getSharedPreferences(prefsPremiumName, Context.MODE_PRIVATE)
        var premiumText = ""
        if (sp.contains(keyPremium)) {
            premiumText = sp.getString(keyPremium, "")!!
        }
        if(premiumText.isEmpty() && hasRewardActive()) premiumText="1"
        return premiumText.isNotEmpty()
    }

    /**
     * Shows whichever interstitial is ready or loaded before the normal back handling finishes the
     * screen.
     */
    override fun onBackPressed() {
        if(maxInterstitialAd!=null && maxInterstitialAd!!.isReady) maxInterstitialAd!!.showAd()
        if(mInterstitialAd!=null){
            mInterstitialAd!!.show(this)
        }

        super.onBackPressed()
    }

    fun getWishlistNumbersValue():String?{
        return wishlistNumbers
    }

    private fun loadReviewCounts() {
        // Shared by all listeners: the adapter is refreshed once four results arrived
        var loadedCount = 0
        for ((ref, listener) in reviewCountListeners) ref.removeEventListener(listener)
        reviewCountListeners.clear()
        // Each suggestion gets a listener on its user-posts node; the pair is kept so that
        // onDestroy and the next call can remove it.
        for (position in 0 until moreRecipes.size) {
            var reviewsRef: DatabaseReference? = null
            if (HomeActivity.recipes.isNotEmpty()) {
                reviewsRef = mDatabase.child(getText(R.string.dbRoot).toString())
                    .child("user-posts").child(
                        padNumber(
                            HomeActivity.recipes[moreRecipes[position]].number
                                .toString()
                        )
                    )
            } else {
                HomeActivity.recipes = RecipeLoader(appContext).loadRecipes()
                reviewsRef = mDatabase.child(getText(R.string.dbRoot).toString())
                    .child("user-posts").child(
                        padNumber(
                            HomeActivity.recipes[moreRecipes[position]].number
                                .toString()
                        )
                    )
            }
            reviewsRef!!.keepSynced(true)
            kolCounts[position] = 0
            kolStars[position] = 0f
            reviewCountListeners.add(reviewsRef to reviewsRef.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val kolReading = dataSnapshot.childrenCount.toInt()
                    if (kolReading > 0) {
                        val reviewMap = dataSnapshot.value as Map<*, *>?
                        val reviews: Array<Any?> =
                            reviewMap!!.values.toTypedArray()
                        var marks = 0f
                        // The sum skips reviews without starCount, but the divisor counts them:
                        // stars 5 and 4 plus one unrated review give 9 / 3 = 3.0. starCount must
                        // be stored as a whole number, since it is cast to Long.
                        for (u in 0 until kolReading) {
                            if ((reviews[u] as HashMap<*, *>)["starCount"] != null) marks += ((reviews[u] as HashMap<*, *>)["starCount"] as Long)
                                .toFloat()

                        }
                        kolCounts[position] = kolReading
                        kolStars[position] =
                            marks / kolReading
                    }
                    // Results after the fourth still update kolCounts and kolStars, but they
                    // appear only when the footer is next rebound.
                    loadedCount++
                    if (loadedCount == 4) mAdapter.notifyItemChanged(ingredients.size + 2)
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            }))
        }

    }

    fun getNumRecipe():String{
        return numRecipe
    }
    fun getLayoutManager():LinearLayoutManager{
        return layoutManager
    }
    fun isFavoriteFlag():Boolean{
        return isFavorite
    }
    fun getShoplistRef():DatabaseReference?{
        return shoplistRef
    }
    fun getIngredientsObject():JSONObject{
        return ingredientsObject
    }
    fun getMoreRecipes():ArrayList<Int>{
        return moreRecipes
    }
    fun getKolCounts():ArrayList<Int>{
        return kolCounts
    }
    fun getKolStars():ArrayList<Float>{
        return kolStars
    }
    fun getAppContext():Context{
        return appContext
    }
    fun getLanguage():String{
        return language
    }
    fun getImageKey():String{
        return keyImage
    }
    fun getRatingKey():String{
        return keyRating
    }
    fun getNameKey():String{
        return keyName
    }
    fun getBodyKey():String{
        return keyBody
    }
    fun getUidKey():String{
        return keyUid
    }
    fun getRecipeList():ArrayList<Recipe>{
        return recipeList
    }
    fun isShoplistSynced():Boolean{
        return shoplistSynced
    }
    /**
     * Snackbars anchor to bannerLayout, which onCreate sets before anything can call this.
     */
    private fun showSnackbar(text: String) {
        Snackbar.make(bannerLayout!!, text, Snackbar.LENGTH_SHORT).show()
    }
    /**
     * Empties the title, tints the back icon white, and routes its tap through onBackPressed so
     * the interstitial logic runs too.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        val myDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_back, null)!!
        val wrapped = DrawableCompat.wrap(myDrawable)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(appContext, R.color.colorWhite))
        toolbar.navigationIcon = wrapped

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Opens the calendar app's new-event screen with the recipe title in the event's title and
     * description; without a calendar app, the ActivityNotFoundException is ignored.
     */
    private fun addCalendarEvent() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = "vnd.android.cursor.item/event"
            intent.putExtra("title", "${getText(R.string.calendarTitle)} \"$recipeTitle \"")
            intent.putExtra("description", "${getText(R.string.calendarDescription)} \"$recipeTitle \"")
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    /**
     * Same as addCalendarEvent, using the footer button's title and description strings.
     */
    private fun addCalendarEventDescription() {
        try {
            val intent = Intent(Intent.ACTION_INSERT)
            intent.type = "vnd.android.cursor.item/event"
            intent.putExtra("title", "${getText(R.string.calendarTitleDescription)} \"$recipeTitle \"")
            intent.putExtra("description", "${getText(R.string.calendarDescriptionDescription)} \"$recipeTitle \"")
            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    /**
     * On Android 6.0 and later, the event waits for WRITE_CALENDAR to be granted; earlier versions
     * add it directly.
     */
    private fun requestCalendarPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), calendarRequestCode)
            } else {
                addCalendarEvent()
            }
        } else {
            addCalendarEvent()
        }
    }

    private fun requestCalendarDescriptionPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_CALENDAR), calendarDescriptionRequestCode)
            } else {
                addCalendarEventDescription()
            }
        } else {
            addCalendarEventDescription()
        }
    }

    /**
     * A denied or cancelled request does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == calendarRequestCode || requestCode == calendarDescriptionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After the grant, the event of the button that asked is added.
                if (requestCode == calendarRequestCode) requestCalendarPermission() else requestCalendarDescriptionPermission()
            }
        }
    }

    /**
     * The reward preference holds a timestamp in milliseconds as text, and the reward counts for
     * one day: a stamp 23 hours old is active, one 25 hours old is not. A value of one character
     * or less counts as none, and non-numeric text makes toLong throw.
     */
    private fun hasRewardActive(): Boolean {
        val time99 = System.currentTimeMillis()
        var isResultActive=false
        val rewardPref= getSharedPreferences("reward", Context.MODE_PRIVATE)
        var numbers = ""
        if(rewardPref.contains("numbers")) numbers = rewardPref.getString("numbers", "")!!

        if(numbers.length>1){
            val timeS:String=numbers
            if ((time99 - timeS.toLong()) < TimeUnit.DAYS.toMillis(1))
                isResultActive=true
        }

        return isResultActive
    }

    /** This screen's own banner views, released with it. */
    var adView: AdView? = null
    /**
     * The AppLovin banner, created only after the AdMob banner fails to load.
     */
    var maxAdView: MaxAdView? = null
    /**
     * The adContainer layout, used as the snackbar anchor and for the banner's ConstraintSet.
     */
    var bannerLayout: ConstraintLayout? = null
}
