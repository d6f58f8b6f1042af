package com.seltaria.recipebook

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Reads the shopping list that RecipeActivity.saveShoplist writes, from the same path.
 */
class IngredientsLoader(private val context: Context) {
    /**
     * A missing file gives an empty object; text that is not a JSON object makes JSONObject throw.
     */
    fun load(): JSONObject {
        val file = File("data/data/${context.packageName}/shoplist.json")
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }
}
