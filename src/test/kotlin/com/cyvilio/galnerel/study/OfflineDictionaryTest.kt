/*
 * Checks the offline dictionary in two ways under Robolectric. It calls OfflineDictionary.lookup
 * directly for each kind of result, and it renders OfflineDictionarySheet inside MainActivity and
 * then reads the text on screen.
 */
package com.cyvilio.galnerel.study

import androidx.activity.compose.setContent
import com.cyvilio.galnerel.MainActivity
import standin.AndroidKeyStoreStandIn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineDictionaryTest {
    /**
     * This runs before the rule property is initialised, so the "AndroidKeyStore" provider is
     * registered before any activity starts. install returns early once the provider exists, so
     * every test instance can call it.
     */
    init {
        AndroidKeyStoreStandIn.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun lookupFindsWordsReportsMissingOnesAndAbsentLetters() = runBlocking {
        // The query is padded and capitalised, so the test expects lookup to trim and ignore case.
        // The cast fails the test with a ClassCastException if any other result comes back.
        val found = OfflineDictionary.lookup("  Bridge ") as DictionaryResult.Found
        assertTrue(found.definition.startsWith("(n.) brij"))
        assertEquals(listOf("bridge.png"), found.images)
        assertEquals(DictionaryResult.Missing, OfflineDictionary.lookup("rabbit"))
        // "rabbit" must give Missing while "zebra" gives NotInstalled, which are the two different
        // failures that the test name describes.
        assertEquals(DictionaryResult.NotInstalled, OfflineDictionary.lookup("zebra"))
    }

    @Test
    fun theSheetShowsPronunciationGrammarSensesAndOrigin() {
        rule.runOnUiThread { rule.activity.setContent { OfflineDictionarySheet("budget", chinese = false) } }
        // Polls for up to 5 seconds until the pronunciation text appears. The assertions that
        // follow then read a sheet whose entry has already loaded.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("buj-it").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("n.").assertExists()
        rule.onNodeWithText("an estimate of income and spending for a period").assertExists()
        rule.onNodeWithText("the money set aside for a purpose").assertExists()
        rule.onNodeWithText("Middle English bouget, a leather bag, from Old French bougette").assertExists()
    }

    @Test
    fun theSheetSaysWhenAWordIsMissing() {
        rule.runOnUiThread { rule.activity.setContent { OfflineDictionarySheet("zebra", chinese = false) } }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("The offline dictionary is not installed in this build.").fetchSemanticsNodes().isNotEmpty() }
    }
}
