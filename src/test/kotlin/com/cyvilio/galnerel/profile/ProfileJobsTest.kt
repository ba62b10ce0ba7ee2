/*
 * Drives MainActivity's Profile and premium screens through AppDriver on a tall screen against the
 * backend test servers. Covers account details, switching the app language, a billing attempt that
 * ends with an error from Google Play, sign-out, clearing the image cache and opening Play's
 * subscription page. Also covers keeping the Wi-Fi-only setting across activity recreation. The
 * paywall with payments disabled is rendered directly with setContent rather than reached by
 * navigation.
 */
package com.cyvilio.galnerel.profile

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithText
import com.cyvilio.galnerel.model.PremiumMembership
import com.cyvilio.galnerel.study.StudyUiState
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.cyvilio.galnerel.AppDriver
import com.cyvilio.galnerel.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Profile and premium jobs in MainActivity against the backend stand-in; no Play Store runs here. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ProfileJobsTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun profileShowsTheAccountAndSwitchesTheAppLanguage() {
        // A unique email lets the test find this account's own address on the Profile screen.
        val email = "profile-${System.nanoTime()}@example.com"
        app.signUpAndOnboard(email)
        app.click("Profile", substring = false)
        app.waitFor(email)
        app.waitFor("Free")
        // Picking Simplified Chinese must switch the UI, seen in a Chinese heading, and picking
        // English switches it back; performScrollTo brings each option on screen first.
        rule.onAllNodesWithText("简体中文", substring = true).onFirst().performScrollTo().performClick()
        app.waitFor("学习偏好")
        rule.onAllNodesWithText("English", substring = true).onFirst().performScrollTo().performClick()
        app.waitFor("Study preferences")
    }

    @Test
    fun aPurchaseEndsUnpaidWithTheBillingMessage() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        app.click("See Premium")
        app.waitFor("Unlock iReadly Premium")
        app.click("Restore purchases")
        app.waitFor("Google Play:")
    }

    @Test
    fun signOutReturnsToSignIn() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        app.click("Sign out")
        app.waitFor("Welcome back")
    }

    @Test
    fun manageOpensPlaySubscriptionsAndTheImageCacheClears() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        app.waitFor("Image cache")
        app.click("Clear image cache")
        // After clearing, the cache must report no entries and 0.0 MB.
        app.waitFor("0 · 0.0 MB")
        app.click("Manage subscription")
        rule.waitForIdle()
        val opened = shadowOf(rule.activity).nextStartedActivity
        // Manage subscription must start an activity whose data is Play's subscriptions page.
        assertTrue(opened.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
    }

    @Test
    fun theWifiOnlySettingIsKeptAcrossRestarts() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        val wifiSwitch = isToggleable() and hasAnySibling(hasText("Download over Wi-Fi only"))
        app.waitFor("Download over Wi-Fi only")
        rule.onNode(wifiSwitch).performScrollTo().performClick()
        // Turns the switch's off assertion into a boolean, so waitUntil can poll it until the
        // toggle has landed.
        val isOff = { runCatching { rule.onNode(wifiSwitch).assertIsOff() }.isSuccess }
        rule.waitUntil(10_000, isOff)
        // Recreates the activity; after the rebuild the switch must still read off.
        rule.activityRule.scenario.recreate()
        // Moves the compose test clock 3,500 ms forward before navigating again.
        rule.mainClock.advanceTimeBy(3_500)
        app.click("Profile", substring = false)
        app.waitFor("Download over Wi-Fi only")
        rule.waitUntil(10_000, isOff)
    }

    @Test
    fun disabledPaymentHidesCheckoutButKeepsRestoreAndManage() {
        // Builds a state with payments disabled and renders PremiumPaywall on its own with empty
        // callbacks, so only the paywall's own display rules are checked.
        val state = StudyUiState(premiumMembership = PremiumMembership(paymentEnabled = false))
        rule.runOnUiThread { rule.activity.setContent { PremiumPaywall(state, {}, {}, {}, {}) } }
        app.waitFor("New subscriptions are temporarily unavailable.")
        rule.onNodeWithText("Continue to checkout").assertDoesNotExist()
        app.waitFor("Restore purchases")
        app.waitFor("Manage subscription")
    }
}
