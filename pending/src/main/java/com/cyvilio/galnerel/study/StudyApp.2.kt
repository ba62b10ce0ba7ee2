package com.cyvilio.galnerel.study

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DesktopNavItem(icon: NavigationIcon, label: String, active: Boolean, onClick: () -> Unit) {
    // Order matters: the bottom padding comes first so the 8dp gap below each item is neither
    // tinted nor clickable, and the inner padding follows clickable so the whole pill takes taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(if (active) Ink.mist else Ink.paper, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description: the label beside it names the item.
        Icon(navigationIcon(icon, active), null, Modifier.size(20.dp), if (active) Ink.forest else Ink.muted)
        Text(label, Modifier.padding(start = 14.dp), if (active) Ink.deepForest else Ink.muted, fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
private fun BottomTab(scope: RowScope, icon: NavigationIcon, label: String, active: Boolean, onClick: () -> Unit) {
    // weight is a RowScope extension, so the scope is passed in; weight(1f) gives every tab an
    // equal share of the row.
    Column(
        modifier = with(scope) { Modifier.weight(1f) }.clickable(onClick = onClick).padding(horizontal = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(navigationIcon(icon, active), null, Modifier.size(22.dp), if (active) Ink.forest else Ink.muted)
        // One line with ellipsis, so a long label cannot make one tab taller than the rest.
        Text(
            label,
            color = if (active) Ink.forest else Ink.muted,
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
        )
    }
}
