package com.cyvilio.galnerel.listening

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.study.Ink

@Composable
private fun ListeningLink(
    icon: ListeningIcon,
    title: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tap area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 44dp box keeps every title at the same start offset, whatever the icon's
        // shape.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // The icon is decorative because the title beside it names the row.
            Icon(listeningIcon(icon), null, Modifier.size(26.dp), tint = Ink.navy)
        }
        // weight(1f) takes the spare width, which pushes the chevron to the end edge.
        Text(
            title,
            Modifier.weight(1f).padding(start = 14.dp),
            color = Ink.navy,
            fontSize = 19.sp,
            fontFamily = FontFamily.Serif,
        )
        Icon(listeningIcon(ListeningIcon.Chevron), null, Modifier.size(22.dp), tint = Ink.muted)
    }
}

/**
 * Every ListeningPage value must appear in both branches. With no else, a new page will not
 * compile until it has a title in each language.
 */
private fun pageTitle(
    page: ListeningPage,
    isChinese: Boolean,
): String =
    if (isChinese) {
        when (page) {
            ListeningPage.HOME -> "收听"
            ListeningPage.SEARCH -> "搜索"
            ListeningPage.TRENDING -> "热门"
            ListeningPage.SHOWS -> "节目"
            ListeningPage.CHANNELS -> "频道"
            ListeningPage.CATEGORIES -> "分类"
            ListeningPage.FOLLOWING -> "已关注"
            ListeningPage.DOWNLOADS -> "已下载"
            ListeningPage.SAVED -> "已保存单集"
            ListeningPage.PLAYER -> "正在播放"
            ListeningPage.LOCAL -> "本地音频"
            // LOCAL and LOCAL_CATEGORY share one Chinese title, but their English titles differ.
            ListeningPage.LOCAL_CATEGORY -> "本地音频"
            ListeningPage.BROWSE -> "播客"
            ListeningPage.SHOW -> "播客详情"
            ListeningPage.EPISODE -> "单集详情"
        }
    } else {
        when (page) {
            ListeningPage.HOME -> "Listening"
            ListeningPage.SEARCH -> "Search"
            ListeningPage.TRENDING -> "Trending"
            ListeningPage.SHOWS -> "Shows"
            ListeningPage.CHANNELS -> "Channels"
            ListeningPage.CATEGORIES -> "Categories"
            ListeningPage.FOLLOWING -> "Following"
            ListeningPage.DOWNLOADS -> "Downloads"
            ListeningPage.SAVED -> "Saved Episodes"
            ListeningPage.PLAYER -> "Now Playing"
            ListeningPage.LOCAL -> "Local"
            ListeningPage.LOCAL_CATEGORY -> "Local audio"
            ListeningPage.BROWSE -> "Podcasts"
            ListeningPage.SHOW -> "Podcast Details"
            ListeningPage.EPISODE -> "Episode Details"
        }
    }

@Composable
private fun SearchEntry(
    isChinese: Boolean,
    onClick: () -> Unit,
) {
    val label = if (isChinese) "搜索播客" else "Search podcasts"
    // The border and tap area both enclose the padding, because padding comes last.
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, Ink.hairline, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(listeningIcon(ListeningIcon.Search), null, Modifier.size(23.dp), tint = Ink.muted)
        Text(label, Modifier.padding(start = 12.dp), color = Ink.muted, fontSize = 16.sp)
    }
}
