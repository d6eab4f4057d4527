/*
 * Exercises the settings screen, which is reached as the launcher screen's menu opens it. It
 * checks the list of preferences and the version summary, the unit and transport-mode labels, and
 * the feedback mail chooser. It also checks that the eleventh tap on the version offers an import,
 * which stores eleven places and closes the screen when accepted. Preference listeners are called
 * directly instead of through their dialogs.
 */
package at.trycatch.distance

import android.content.DialogInterface
import android.content.Intent
import android.preference.ListPreference
import android.preference.PreferenceFragment
import androidx.appcompat.app.AlertDialog
import at.trycatch.distance.activity.MainActivity
import at.trycatch.distance.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    /** Opens settings the way the launcher screen's menu does. */
    fun open(): Pair<SettingsActivity, PreferenceFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The preferences live in a framework PreferenceFragment placed in the content view.
        return screen to screen.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    @Test
    fun showsThePreferencesAndTheVersion() {
        val fragment = open().second
        // The screen holds exactly these four keys, in this order.
        assertEquals(listOf("unit", "transport_mode", "version", "feedback"),
                (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it).key })
        assertEquals("1.5 (12)", fragment.findPreference("version").summary)
    }

    @Test
    fun unitAndTransportModeShowTheirLabels() {
        val fragment = open().second
        val unit = fragment.findPreference("unit") as ListPreference
        assertTrue(settings.useKilometers())
        // as the list's dialog does
        if (unit.onPreferenceChangeListener.onPreferenceChange(unit, "mi")) unit.value = "mi"
        assertEquals("Miles", unit.summary)
        // Setting the unit value to mi is what makes the settings report miles.
        assertFalse(settings.useKilometers())
        val mode = fragment.findPreference("transport_mode")
        // Only the listener is called here and the value is never set, so the Cycling summary
        // comes from the listener alone.
        mode.onPreferenceChangeListener.onPreferenceChange(mode, "bicycling")
        assertEquals("Cycling", mode.summary)
    }

    @Test
    fun feedbackStartsAMailChooser() {
        val (screen, fragment) = open()
        fragment.findPreference("feedback").onPreferenceClickListener.onPreferenceClick(fragment.findPreference("feedback"))
        val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps the mail intent; the scheme-specific part of its URI is the recipient.
        assertEquals("feedback@app.example", mail.data!!.schemeSpecificPart)
        assertEquals("Distance Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /**
     * Calls the version preference's click listener the given number of times.
     */
    fun tapVersion(fragment: PreferenceFragment, times: Int) = repeat(times) {
        fragment.findPreference("version").let { it.onPreferenceClickListener.onPreferenceClick(it) }
    }

    @Test
    fun theEleventhTapOnTheVersionOffersTheImport() {
        val (screen, fragment) = open()
        // Ten taps show no dialog.
        tapVersion(fragment, 10)
        assertNull(ShadowDialog.getLatestDialog())
        // The eleventh tap opens the import dialog, which is declined here.
        tapVersion(fragment, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // One more tap after declining still imports nothing.
        tapVersion(fragment, 1)
        assertEquals(0, stored().size)

        // A second settings screen needs eleven taps of its own. Accepting there imports eleven
        // places and finishes that screen, while the first screen stays open.
        val (again, other) = open()
        tapVersion(other, 11)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { again.isFinishing }
        assertTrue(again.isFinishing)
        assertEquals(11, stored().size)
        assertFalse(screen.isFinishing)
    }
}
