package com.cyvilio.galnerel.library

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Spacer item that leaves 20dp of room below the end of the list.
internal val listBottomSpacer: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.padding(bottom = 20.dp))
}
