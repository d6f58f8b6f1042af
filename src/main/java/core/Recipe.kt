package core

import java.io.Serializable

/**
 * One recipe of the loaded list. id and index are its position in that list; ingredients and
 * directions hold one item a line, and nutrition is "protein/fat/carbs/kcal/weight".
 */
class Recipe(
    val id: Int,
    val index: Int,
    val number: Int,
    val title: String,
    val ingredients: String,
    val directions: String,
    val nutrition: String,
    val uid: String,
    val author: String,
    val category: Int
) : Serializable
