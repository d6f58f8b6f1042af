package com.seltaria.recipebook

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.login.LoginFragment

/**
 * Hosts LoginFragment outside the main screen; the intent's extras become its arguments.
 */
class RegistrationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation. After recreation the fragment manager restores the
        // fragment, and replacing again would reset its state.
        if (savedInstanceState == null) {
            val fragment = LoginFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }
}
