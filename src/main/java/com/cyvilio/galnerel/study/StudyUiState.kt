/*
 * Holds in one immutable value everything the study screens show, from the current screen and a
 * notice or error down to loaded content, answers and preferences. Every property has a default,
 * so StudyUiState() alone is a valid starting state on the splash screen with no data present.
 */
package com.cyvilio.galnerel.study

import com.cyvilio.galnerel.data.PremiumPlan
import com.cyvilio.galnerel.model.AttemptResult
import com.cyvilio.galnerel.model.BookChapter
import com.cyvilio.galnerel.model.BookManifest
import com.cyvilio.galnerel.model.BootstrapUser
import com.cyvilio.galnerel.model.ExerciseResponse
import com.cyvilio.galnerel.model.HistoryItem
import com.cyvilio.galnerel.model.LibraryBook
import com.cyvilio.galnerel.model.LibraryResponse
import com.cyvilio.galnerel.model.MembershipPoints
import com.cyvilio.galnerel.model.PremiumMembership
import com.cyvilio.galnerel.model.ReviewItem
import com.cyvilio.galnerel.model.StoryDetail
import com.cyvilio.galnerel.model.TodayResponse
import com.cyvilio.galnerel.model.UserSettings
import com.cyvilio.galnerel.model.WordDetails
import com.cyvilio.galnerel.model.WordOfDay

/**
 * As a data class, it is updated with copy(), which changes only the named properties and keeps
 * the rest. A null single value or an empty list means that item is simply absent. The answers map
 * starts empty and holds one string per string key.
 */
data class StudyUiState(
    val screen: StudyScreen = StudyScreen.SPLASH,
    val notice: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val user: BootstrapUser? = null,
    val today: TodayResponse? = null,
    val wordOfDay: WordOfDay? = null,
    val story: StoryDetail? = null,
    val selectedCardId: String? = null,
    val wordDetails: WordDetails? = null,
    val exercise: ExerciseResponse? = null,
    val answers: Map<String, String> = emptyMap(),
    val result: AttemptResult? = null,
    val history: List<HistoryItem> = emptyList(),
    val historyCursor: String? = null,
    val library: LibraryResponse? = null,
    val membershipPoints: MembershipPoints? = null,
    val premiumPlans: List<PremiumPlan> = emptyList(),
    val premiumMembership: PremiumMembership? = null,
    val libraryBookmarksTab: Boolean = false,
    val selectedBook: LibraryBook? = null,
    val bookManifest: BookManifest? = null,
    val bookChapter: BookChapter? = null,
    val reviews: List<ReviewItem> = emptyList(),
    val settings: UserSettings? = null,
    val preferences: StudyPreferences = StudyPreferences(),
    val reviewFeedback: String? = null,
)
