package com.cyvilio.galnerel.listening

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import com.cyvilio.galnerel.study.Ink

// Snackbar styled with the app's ink colours for the listening screens.
internal val listeningSnackbar: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        snackbarData = data,
        containerColor = Ink.deepForest,
        contentColor = Ink.paper,
    )
}
