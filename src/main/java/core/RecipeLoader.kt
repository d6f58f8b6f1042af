/*
 * Parses the bundled recipe JSON array into Recipe objects in array order, in one pass on the
 * calling thread.
 */
package core

import android.content.Context
import org.json.JSONArray

/**
 * Reads the recipes shipped in assets/recipes.json, a JSON array of recipe objects.
 */
class RecipeLoader(private val context: Context) {
    fun loadRecipes(): ArrayList<Recipe> {
        // use closes the reader even if reading throws.
        val json = context.assets.open("recipes.json").bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        val recipes = ArrayList<Recipe>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            // id and index both take the array position i. uid, author and category use opt
            // getters, which give an empty string or 0 when missing, while the other getters throw
            // JSONException.
            recipes.add(
                Recipe(
                    i, i, item.getInt("number"), item.getString("title"),
                    item.getString("ingredients"), item.getString("directions"),
                    item.getString("nutrition"), item.optString("uid"), item.optString("author"),
                    item.optInt("category")
                )
            )
        }
        return recipes
    }
}
