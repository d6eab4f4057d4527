/*
 * Exercises the upgrade offer on a place screen: the dialog's text, the purchase flow and the
 * reward that unlocks driving time for twelve hours. It also checks how found purchases set
 * premium. The screen's purchase and reward components are reached through private fields, and a
 * spied billing client lets the launched flow be verified. That client reports a launched flow as
 * cancelled with no purchase, so a purchase by itself unlocks nothing.
 */
package at.trycatch.distance

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import at.trycatch.distance.activity.LocationActivity
import at.trycatch.distance.component.PurchaseComponent
import at.trycatch.distance.component.RewardAdComponent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpgradeTest : AppTest() {
    /** The place screen of a stored place, with the current location as origin, once it shows. */
    fun open(): LocationActivity {
        settings.setLastKnownLocation(fix(47.07, 15.44))
        return openPlace(store(place())[0].id).also { screen -> waitUntil { text(screen, R.id.tvDistance).isNotEmpty() } }
    }

    fun upgradeDialog(screen: LocationActivity): AlertDialog {
        val button = screen.findViewById<Button>(R.id.btnUpgrade)
        // The upgrade button must be visible before it is tapped.
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun theUpgradeButtonOffersTwelveHours() {
        val dialog = upgradeDialog(open())
        // The message is the upgrade string formatted with 12 hours.
        assertEquals(app.getString(R.string.dialog_upgrade_message, 12L), dialog.findViewById<TextView>(R.id.tvMessage)!!.text.toString())
    }

    @Test
    fun purchaseLaunchesTheBillingFlowAndAnUnpaidOneLeavesItLocked() {
        val screen = open()
        val component: PurchaseComponent = field(screen, "purchaseComponent")
        // The spy keeps the real client's behaviour and only records calls, so the launched flow
        // still comes back USER_CANCELED with no purchase.
        val client = spy(field<BillingClient>(component, "billingClient"))
        setField(component, "billingClient", client)
        upgradeDialog(screen).findViewById<View>(R.id.tvPurchase)!!.performClick()
        verify(client).launchBillingFlow(any(), any())
        assertFalse(settings.isPremium)
        assertFalse(settings.isDrivingTimeEnabled)
    }

    @Test
    fun aRewardUnlocksDrivingTimeForTwelveHours() {
        val screen = open()
        // Empties the started-service queue, so the check below sees only a service that the
        // reward started.
        while (shadowOf(app).nextStartedService != null) continue
        field<RewardAdComponent>(screen, "mRewardAd").onRewarded(null)
        assertTrue(settings.isDrivingTimeEnabled)
        // Once unlocked, the upgrade button is hidden.
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.btnUpgrade).visibility)
        assertNotNull(shadowOf(app).nextStartedService)

        // Moves the unlock time back 12 h and 1 s, that is 43,200,000 + 1,000 ms, just past the
        // window, so driving time reads as locked again.
        prefs().edit().putLong("driving_unlocked", System.currentTimeMillis() - 12 * 3600_000L - 1000).commit()
        assertFalse(settings.isDrivingTimeEnabled)
    }

    @Test
    fun purchasesFoundSetPremiumOnlyForTheUnlock() {
        val component: PurchaseComponent = field(open(), "purchaseComponent")
        // Delivers one purchase with the given product id and response code.
        fun found(response: Int, product: String) =
                component.onPurchasesUpdated(response, listOf(Purchase("{\"productId\":\"$product\"}", "")))
        found(BillingClient.BillingResponse.OK, "driving_time_unlock_v1")
        assertTrue(settings.isPremium)
        // A USER_CANCELED update leaves premium as it was.
        found(BillingClient.BillingResponse.USER_CANCELED, "other")
        assertTrue(settings.isPremium)
        // An OK update without the unlock product clears premium.
        found(BillingClient.BillingResponse.OK, "other")
        assertFalse(settings.isPremium)
    }
}
