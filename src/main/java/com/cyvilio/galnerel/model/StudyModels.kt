package com.cyvilio.galnerel.model

/**
 * Whether [answers][answers] covers every question exactly once: all questions
 * answered and no answer picked for two questions.
 */
fun ExerciseResponse.isComplete(answers: Map<String, String>): Boolean =
    questions.isNotEmpty() &&
        questions.all { answers[it.id] != null } &&
        questions.mapNotNull { answers[it.id] }.distinct().size == questions.size

/**
 * The vocabulary card with the given id, or null when the story has no card for it.
 */
fun StoryDetail.cardFor(vocabularyId: String): VocabularyCard? =
    vocabulary.firstOrNull { it.id == vocabularyId }

/**
 * A history item's score as a percentage of `maxScore`; 0 when `maxScore` is not positive.
 */
fun HistoryItem.accuracyPercent(): Int =
    if (maxScore > 0) score * 100 / maxScore else 0
