package com.cyvilio.galnerel.study

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.activity.compose.setContent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.cyvilio.galnerel.App
import com.cyvilio.galnerel.data.MemorySessionStore
import com.cyvilio.galnerel.AppDriver
import com.cyvilio.galnerel.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The study jobs as a learner runs them in MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StudyJobsTest {
    init {
        AppDriver.startStandIns()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Must be declared after rule, because it wraps the rule and property initialisers run in
     * order.
     */
    private val app = AppDriver(rule)

    @Test
    fun signUpValidatesThenOnboardsToToday() {
        app.passSplash()
        app.click("New to iReadly? Sign up")
        app.click("Create account")
        // An empty form is submitted first. Once the terms message shows, the name message must
        // already be there as well.
        app.waitFor("Accept the terms to create an account.")
        rule.onNodeWithText("Enter your name.").assertExists()
        app.click("Already have an account? Sign in")
        app.signUp("new-${System.nanoTime()}@example.com")
        app.onboard()
        app.waitFor("Reviews due")
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        app.passSplash()
        app.type("Email address *", "nobody@example.com")
        app.type("Password *", "wrong-pass")
        // The two spaces before the arrow are part of the button text being matched.
        app.click("Sign in  →")
        app.waitFor("Email or password is incorrect.")
    }

    @Test
    fun readAStoryOpenACardPractiseAndSeeHistory() {
        app.signUpAndOnboard()
        app.click("Read today's story")
        app.waitFor("Street markets open early in many towns.")
        app.click("ripe", substring = false)
        app.waitFor("ready to eat")
        app.back()
        app.click("Start practice")
        app.waitFor("Word bank")
        // All three words are picked before submitting, and the result line then needs every one
        // of them to be right.
        listOf("ripe", "budget", "haggle").forEach { app.click(it, substring = false) }
        app.click("Submit answers")
        app.waitFor("3 of 3 answers correct")
        app.click("View history")
        app.waitFor("A Morning at the Market")
    }

    @Test
    fun aSignedInSessionIsRestoredAfterARestart() {
        app.signUpAndOnboard()
        // recreate destroys and rebuilds the activity. The splash appears again, and after it the
        // home screen must show without a new sign-in.
        rule.activityRule.scenario.recreate()
        app.waitFor("Words come alive")
        // Moves the Compose test clock forward 3.5 s, so the splash's delay passes without real
        // waiting.
        rule.mainClock.advanceTimeBy(3_500)
        app.waitFor("Read today's story")
    }

    @Test
    fun resetPasswordSendsTheLinkMessage() {
        // The same address is used for the sign-up and the reset. BackendStandIn answers
        // EMAIL_NOT_FOUND for an address it does not know.
        val email = "reset-${System.nanoTime()}@example.com"
        app.signUpAndOnboard(email)
        app.click("Profile", substring = false)
        app.click("Sign out")
        app.click("Forgot password?")
        app.type("Email address *", email)
        app.click("Send reset link")
        app.waitFor("If this address has an account, a reset email is on its way.")
    }

    @Test
    fun reviewsAndTheLevelPickerFollowAFinishedStory() {
        // Onboarding is stepped through by hand here so that the Elementary level can be chosen.
        app.passSplash()
        app.signUp("level-${System.nanoTime()}@example.com")
        app.waitFor("Choose the app language")
        app.click("Continue")
        app.click("Elementary")
        app.click("Continue")
        app.click("Start learning")
        app.click("Read today's story")
        app.click("Start practice")
        app.waitFor("Word bank")
        listOf("playful", "feed").forEach { app.click(it, substring = false) }
        app.click("Submit answers")
        app.waitFor("2 of 2 answers correct")
        // BackendStandIn makes a finished story's cards due at once, with dueAt = now. A new card
        // is at stage 0, which is even, so it comes back as a word-bank question built from its
        // definition.
        app.click("Continue to review schedule")
        app.waitFor("Which word means “liking to play”?")
        app.click("playful", substring = false, first = true)
        app.waitFor("Correct · next review")
        app.click("Study", substring = false)
        app.waitFor("Choose another level")
    }

    @Test
    fun deleteAccountRemovesItAndReturnsToSignIn() {
        app.signUpAndOnboard()
        app.click("Profile", substring = false)
        app.type("Password to delete account", "secret-pass")
        app.click("Delete account", substring = false)
        app.waitFor("Your account and study data were deleted.")
    }

    @Test
    fun theWordOfTheDayCardOpensItsSheet() {
        app.signUpAndOnboard()
        app.click("serendipity", substring = false)
        app.waitFor("Featured meaning")
    }

    @Test
    fun aCardLeadsToTheOfflineDictionaryAndToWordDetails() {
        app.signUpAndOnboard()
        app.click("Read today's story")
        app.click("ripe", substring = false)
        app.click("Look up in offline dictionary")
        app.waitFor("PRONUNCIATION GUIDE")
        app.waitFor("fully grown and ready to be eaten")
        app.back()
        app.click("Details  →")
        app.waitFor("Meaning")
        app.waitFor("US", substring = false)
        app.waitFor("UK", substring = false)
    }

    @Test
    fun debugBuildsOfferTheServerPickerFromTheSplash() {
        // Replaces the activity's content with App on a fresh MemorySessionStore and with
        // debugMode = true. The test can then expect the debug-only server picker whatever the
        // build type.
        rule.runOnUiThread { rule.activity.setContent { App(store = MemorySessionStore(), debugMode = true) } }
        app.waitFor("Words come alive")
        rule.onNodeWithContentDescription("iReadly logo. Long press to choose server.").performTouchInput { longClick() }
        app.waitFor("Server environment")
        app.waitFor("Use selected server")
    }
}
