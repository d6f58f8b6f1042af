/*
 * Empty fragment and activity classes with no members of their own; each only inherits from
 * Fragment or AppCompatActivity.
 */
package com.seltaria.recipebook

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

// Screens that the main and recipe screens only create or start.

class MainFragment : Fragment()
class HomeFragment : Fragment()
class FavoritesFragment : Fragment()
class MiddleTabFragment : Fragment()
class ShoppingCartFragment : Fragment()
class ProfileFragment : Fragment()
class CategoryFragment : Fragment()

/**
 * These activities are only started by intent, and HomeActivityTest checks them by class name
 * alone.
 */
class AccountActivity : AppCompatActivity()
class SearchActivity : AppCompatActivity()
class SendRecipeActivity : AppCompatActivity()
class CategoryActivity : AppCompatActivity()
class UserRecipesListActivity : AppCompatActivity()
class KcalActivity : AppCompatActivity()
class FeedbacksActivity : AppCompatActivity()
class WriteReviewActivity : AppCompatActivity()
