/*
 * Runs a search with the trimmed query, then publishes the results and switches the view model's
 * state to the search page.
 */
package com.cyvilio.galnerel.listening

import kotlinx.coroutines.flow.update

internal suspend fun ListeningViewModel.searchAndPublish(query: String, returnPage: ListeningPage) {
    // The stored query is exactly the text that was searched.
    val cleanQuery = query.trim()
    val results = repository.search(cleanQuery)
    // Copying the current state keeps every other field.
    mutableState.update {
        it.copy(
            page = ListeningPage.SEARCH,
            query = cleanQuery,
            searchResults = results,
            searchReturnPage = returnPage,
        )
    }
}
