/*
 * Gives UI tests a small set of learner actions over a ComposeTestRule. Each action first waits up
 * to ten seconds for its target text or field to appear. Higher steps chain lower ones, so
 * signUpAndOnboard runs splash, sign-up and onboarding in order and expects the app to start at
 * the splash. startStandIns prepares the HTTPS server, keystore and content providers, and has to
 * run before MainActivity starts.
 */
package com.cyvilio.galnerel

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import android.app.Application
import android.content.Intent
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.robolectric.Shadows.shadowOf
import androidx.startup.InitializationProvider
import org.conscrypt.Conscrypt
import org.robolectric.Robolectric
import standin.AndroidKeyStoreStandIn
import standin.MediaStoreStandIn
import standin.StandInServer

/** Drives MainActivity as a learner would: finds text, taps, types; the stand-ins serve it. */
class AppDriver(val rule: ComposeTestRule) {
    companion object {
        fun startStandIns() {
            // The server's TLS runs on a Conscrypt provider.
            StandInServer.startHttps(Conscrypt.newProvider())
            AndroidKeyStoreStandIn.install()
            // Android creates the manifest's providers when the process starts; Robolectric does not.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cyvilio.galnerel.androidx-startup")
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }
    }

    /**
     * On timeout the unmerged semantics tree is printed before the error is rethrown, so a failure
     * shows what was on screen.
     */
    fun waitFor(text: String, substring: Boolean = true) = try {
        // A fetch that meets a layout pass in progress counts as "not yet" and is tried again.
        rule.waitUntil(10_000) { runCatching { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
    } catch (error: Throwable) {
        println(rule.onRoot(useUnmergedTree = true).printToString())
        throw error
    }

    /** Taps the last node showing [text] (the one drawn on top, in a sheet or dialog), or the first. */
    fun click(text: String, substring: Boolean = true, first: Boolean = false) {
        waitFor(text, substring)
        // The unmerged tree is searched, so text inside a merged button is still found as its own
        // node.
        val nodes = rule.onAllNodesWithText(text, substring, useUnmergedTree = true)
        val node = if (first) nodes.onFirst() else nodes.onLast()
        // Scrolling fails for a node outside any scrollable container. That failure is ignored and
        // the click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(label: String, value: String) {
        // A field is matched by its label together with a set-text action, so plain text equal to
        // the label is not picked.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // onNode expects exactly one match, so two fields sharing a label would fail here.
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(value)
    }

    fun passSplash() {
        waitFor("Words come alive")
        // Moves the compose clock 3,500 ms so the splash ends without real waiting.
        rule.mainClock.advanceTimeBy(3_500)
        waitFor("Welcome back")
    }

    fun signUp(email: String, password: String = "secret-pass") {
        click("New to iReadly? Sign up")
        type("Name *", "Test Reader")
        type("Email address *", email)
        type("Password *", password)
        type("Confirm password *", password)
        // The sign-up form is expected to hold exactly one toggleable node, which is switched on
        // before submitting.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Create account")
    }

    /**
     * Keeps the default app and translation languages and picks Intermediate. Passing false for
     * untilToday stops before the Today screen, for tests where an opened file takes over.
     */
    fun onboard(untilToday: Boolean = true) {
        waitFor("Choose the app language")
        click("Continue")
        click("Intermediate")
        click("Continue")
        waitFor("Choose the translation language")
        click("Start learning")
        if (untilToday) waitFor("Read today's story")
    }

    /**
     * nanoTime gives each call a fresh email, so repeated sign-ups against one server do not
     * collide.
     */
    fun signUpAndOnboard(email: String = "reader-${System.nanoTime()}@example.com", untilToday: Boolean = true) {
        passSplash()
        signUp(email)
        onboard(untilToday)
    }

    fun back() = Espresso.pressBack()

    /** The next service intent with [action] that the app starts, waiting for it to be sent. */
    fun startedService(action: String): Intent {
        var found: Intent? = null
        // Each poll drains recorded services one by one until the action matches. Intents passed
        // over on the way are consumed and will not be seen again.
        rule.waitUntil(10_000) {
            val application = ApplicationProvider.getApplicationContext<Application>()
            found = generateSequence { shadowOf(application).nextStartedService }.firstOrNull { it.action == action }
            found != null
        }
        // Non-null here because waitUntil returns only after the lambda found a match, and throws
        // on timeout.
        return found!!
    }
}
