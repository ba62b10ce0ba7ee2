package com.cyvilio.galnerel.model

/**
 * Whether [answers][answers] covers every question exactly once: all questions
 * answered and no answer picked for two questions.
 */
fun isComplete(exercise: ExerciseResponse, answers: Map<String, String>): Boolean =
    exercise.questions.isNotEmpty() &&
        exercise.questions.all { answers[it.id] != null } &&
        exercise.questions.mapNotNull { answers[it.id] }.distinct().size == exercise.questions.size

/**
 * The vocabulary card with the given id, or null when the story has no card for it.
 */
fun StoryDetail.cardFor(vocabularyId: String): VocabularyCard? =
    vocabulary.firstOrNull { it.id == vocabularyId }

/**
 * A history item's score as a percentage of `maxScore`; 0 when `maxScore` is not positive.
 */
fun accuracyPercent(item: HistoryItem): Int =
    if (item.maxScore > 0) item.score * 100 / item.maxScore else 0
