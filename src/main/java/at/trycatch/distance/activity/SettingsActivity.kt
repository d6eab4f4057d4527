/*
 * Shows SettingsFragment over the whole content area.
 */
package at.trycatch.distance.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import at.trycatch.distance.fragment.SettingsFragment

/**
 * Hosts SettingsFragment, a framework preference fragment.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager restores the fragment itself, so replacing it
        // again would only rebuild it.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }
}
