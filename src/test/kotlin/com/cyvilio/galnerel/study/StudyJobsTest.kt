package com.cyvilio.galnerel.study

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString
import com.cyvilio.galnerel.MainActivity
import org.conscrypt.Conscrypt
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.AndroidKeyStoreStandIn
import standin.StandInServer

/** The study jobs as a learner runs them in MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StudyJobsTest {
    init {
        StandInServer.startHttps(Conscrypt.newProvider())
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        rule.onRoot(useUnmergedTree = true).printToLog("SCREEN")
        println(rule.onRoot(useUnmergedTree = true).printToString())
        throw e
    }

    private fun click(text: String) {
        waitFor(text)
        rule.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }

    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(value)

    private fun passSplash() {
        waitFor("Words come alive")
        rule.mainClock.advanceTimeBy(3_500)
        waitFor("Welcome back")
    }

    private fun signUpAndOnboard(email: String) {
        passSplash()
        click("New to iReadly? Sign up")
        type("Name *", "Test Reader")
        type("Email address *", email)
        type("Password *", "secret-pass")
        type("Confirm password *", "secret-pass")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Create account")
        waitFor("Choose the app language")
        click("Continue")
        click("Intermediate")
        click("Continue")
        waitFor("Choose the translation language")
        click("Start learning")
        waitFor("A Morning at the Market")
    }

    @Test
    fun signUpValidatesThenOnboardsToToday() {
        passSplash()
        click("New to iReadly? Sign up")
        click("Create account")
        waitFor("Accept the terms to create an account.")
        rule.onNodeWithText("Enter your name.").assertExists()
        click("Already have an account? Sign in")
        signUpAndOnboardFromSignIn("new-${System.nanoTime()}@example.com")
        waitFor("Reviews due")
    }

    private fun signUpAndOnboardFromSignIn(email: String) {
        click("New to iReadly? Sign up")
        type("Name *", "Test Reader")
        type("Email address *", email)
        type("Password *", "secret-pass")
        type("Confirm password *", "secret-pass")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Create account")
        waitFor("Choose the app language")
        click("Continue")
        click("Intermediate")
        click("Continue")
        waitFor("Choose the translation language")
        click("Start learning")
        waitFor("A Morning at the Market")
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        passSplash()
        type("Email address *", "nobody@example.com")
        type("Password *", "wrong-pass")
        click("Sign in  →")
        waitFor("Email or password is incorrect.")
    }

    private fun clickExactly(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodesWithText(text).onLast()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun readAStoryOpenACardPractiseAndSeeHistory() {
        signUpAndOnboard("reader-${System.nanoTime()}@example.com")
        click("Read today's story")
        waitFor("Street markets open early in many towns.")
        clickExactly("ripe")
        waitFor("ready to eat")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Start practice")
        waitFor("Word bank")
        listOf("ripe", "budget", "haggle").forEach(::clickExactly)
        click("Submit answers")
        waitFor("3 of 3 answers correct")
        click("View history")
        waitFor("A Morning at the Market")
    }
}
