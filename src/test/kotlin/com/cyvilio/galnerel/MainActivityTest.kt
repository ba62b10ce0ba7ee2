package com.cyvilio.galnerel

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithTheSplashThenShowsSignIn() {
        rule.onNodeWithText("Words come alive in stories.").assertIsDisplayed()
        rule.mainClock.advanceTimeBy(3_500)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Forgot password?").fetchSemanticsNodes().isNotEmpty() }
    }
}
