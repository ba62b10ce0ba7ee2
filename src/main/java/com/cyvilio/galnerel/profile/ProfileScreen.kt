/*
 * Draws the scrolling profile page from StudyUiState. Preference, membership and account actions
 * go to StudyViewModel, the Wi-Fi switch goes to the caller's callback, and cache clearing goes to
 * ImageCacheRepository. The screen holds only two pieces of local state. One is the image cache
 * summary, loaded when the screen enters and replaced by whatever clear() returns. The other is
 * the password typed for account deletion.
 */
package com.cyvilio.galnerel.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilio.galnerel.data.ImageCacheInfo
import com.cyvilio.galnerel.data.ImageCacheRepository
import com.cyvilio.galnerel.study.Eyebrow
import com.cyvilio.galnerel.study.Heading
import com.cyvilio.galnerel.study.Ink
import com.cyvilio.galnerel.study.LabelValue
import com.cyvilio.galnerel.study.PaperCard
import com.cyvilio.galnerel.study.PreferenceSwitch
import com.cyvilio.galnerel.study.PrimaryAction
import com.cyvilio.galnerel.study.SectionTitle
import com.cyvilio.galnerel.study.StudyUiState
import com.cyvilio.galnerel.study.StudyViewModel
import com.cyvilio.galnerel.study.languageOptions
import com.cyvilio.galnerel.study.levelOptions
import com.cyvilio.galnerel.study.message
import com.cyvilio.galnerel.study.t
import kotlinx.coroutines.launch

/**
 * The profile: account, points, premium membership, study preferences, downloads, the image
 * cache, sign out and account deletion.
 */
@Composable
fun ProfileScreen(
    state: StudyUiState,
    model: StudyViewModel,
    imageCache: ImageCacheRepository,
    downloadOverWifiOnly: Boolean,
    onDownloadWifiOnlyChanged: (Boolean) -> Unit,
) {
    // This scope belongs to the composition, so a cache clear launched from it is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Stays null until info() returns, so the cache row is hidden rather than showing zero.
    var cacheInfo by remember { mutableStateOf<ImageCacheInfo?>(null) }
    // Kept only on this screen and passed to deleteAccount when the delete button is tapped.
    var deletePassword by remember { mutableStateOf("") }
    // Keyed on the repository instance, so it loads once, and loads again only if a different
    // ImageCacheRepository is passed.
    LaunchedEffect(imageCache) { cacheInfo = imageCache.info() }
    val preferences = state.preferences
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Eyebrow(t(state, "PROFILE", "我的"))
        // The heading prefers the display name, then the email, then an empty string when there is
        // no user.
        Heading(state.user?.displayName ?: state.user?.email.orEmpty())
        PaperCard {
            SectionTitle(t(state, "Account", "账号"))
            LabelValue(t(state, "Email", "邮箱"), state.user?.email.orEmpty())
            // The points rows appear only once membershipPoints has been loaded.
            state.membershipPoints?.let { points ->
                LabelValue(t(state, "Points", "积分"), points.balance.toString())
                LabelValue(t(state, "Earned · spent", "已获得 · 已使用"), "${points.earned} · ${points.spent}")
            }
        }
        PaperCard {
            val membership = state.premiumMembership
            SectionTitle(t(state, "Premium", "高级会员"))
            // Only the exact accountType "premium" counts. A null membership or any other value is
            // shown as free.
            LabelValue(t(state, "Membership", "会员类型"), if (membership?.accountType == "premium") t(state, "Premium", "高级会员") else t(state, "Free", "免费"))
            // Keeps at most the first ten characters, which for an ISO-8601 timestamp is its date
            // part.
            membership?.expiresAt?.let { LabelValue(t(state, "Paid through", "有效期至"), it.take(10)) }
            // The promotion button shows for free accounts and also while the membership is still
            // unknown.
            if (membership?.accountType != "premium") {
                PrimaryAction(t(state, "See Premium", "了解高级会员"), model::showPremiumPromotion)
            }
            // Refresh and cancel appear only when a PayPal subscription id is present.
            if (membership?.paypalSubscriptionId != null) {
                TextButton(onClick = RefreshPaypalPremiumAction(model)) { Text(t(state, "Refresh PayPal status", "刷新 PayPal 状态")) }
                TextButton(onClick = model::cancelPaypalPremium) { Text(t(state, "Cancel PayPal renewal", "取消 PayPal 自动续订")) }
            }
            // Restore and manage are offered whatever the membership state.
            TextButton(onClick = RestorePremiumAction(model)) { Text(t(state, "Restore purchases", "恢复购买")) }
            TextButton(onClick = ManagePremiumAction(model)) { Text(t(state, "Manage subscription", "管理订阅")) }
        }
        PaperCard {
            SectionTitle(t(state, "Study preferences", "学习偏好"))
            Text(t(state, "App language", "应用语言"), color = Ink.muted, fontSize = 13.sp)
            // Each option is a radio-style row. A filled dot marks the code equal to the current
            // preference, and a tap replaces only that field in a copy of the preferences.
            languageOptions.forEach { option ->
                TextButton(onClick = { model.updateProfilePreferences { it.copy(appLanguage = option.code) } }) {
                    Text((if (preferences.appLanguage == option.code) "●  " else "○  ") + option.native)
                }
            }
            Text(t(state, "English level", "英语水平"), color = Ink.muted, fontSize = 13.sp)
            // Level rows show the level code followed by its title.
            levelOptions.forEach { level ->
                TextButton(onClick = { model.updateProfilePreferences { it.copy(cefrLevel = level.code) } }) {
                    Text((if (preferences.cefrLevel == level.code) "●  " else "○  ") + level.code + "  " + t(state, level.title, level.chineseTitle))
                }
            }
            Text(t(state, "Translation language", "释义语言"), color = Ink.muted, fontSize = 13.sp)
            // Reuses the app language options, but the choice is stored in a separate field.
            languageOptions.forEach { option ->
                TextButton(onClick = { model.updateProfilePreferences { it.copy(translationLanguage = option.code) } }) {
                    Text((if (preferences.translationLanguage == option.code) "●  " else "○  ") + option.native)
                }
            }
            // Each switch writes its new value into a copy of the preferences.
            PreferenceSwitch(t(state, "Bilingual glosses", "双语释义"), preferences.bilingualGlosses) { on -> model.updateProfilePreferences { it.copy(bilingualGlosses = on) } }
            PreferenceSwitch(t(state, "Phonetics audio", "音标发音"), preferences.phoneticsAudio) { on -> model.updateProfilePreferences { it.copy(phoneticsAudio = on) } }
        }
        PaperCard {
            SectionTitle(t(state, "Downloads and storage", "下载与存储"))
            // This setting lives outside the study preferences; its value comes from the caller
            // and changes go back to it.
            PreferenceSwitch(t(state, "Download over Wi-Fi only", "仅在 Wi-Fi 下下载"), downloadOverWifiOnly, onDownloadWifiOnlyChanged)
            // Size is shown in MB with one decimal. For example, 3,145,728 bytes shows as "3.0
            // MB".
            cacheInfo?.let { info ->
                LabelValue(t(state, "Image cache", "图片缓存"), "${info.imageCount} · ${"%.1f".format(info.bytes / 1_048_576.0)} MB")
            }
            // clear() returns fresh cache info, which replaces the row once the coroutine
            // finishes.
            TextButton(onClick = { scope.launch { cacheInfo = imageCache.clear() } }) { Text(t(state, "Clear image cache", "清除图片缓存")) }
        }
        PaperCard {
            SectionTitle(t(state, "Account actions", "账号操作"))
            TextButton(onClick = model::signOut) { Text(t(state, "Sign out", "退出登录")) }
            OutlinedTextField(
                value = deletePassword,
                onValueChange = { deletePassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(t(state, "Password to delete account", "输入密码以删除账号")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // The button stays disabled until a password is typed. The check is non-empty, so
            // spaces alone enable it.
            TextButton(onClick = { model.deleteAccount(deletePassword) }, enabled = deletePassword.isNotEmpty()) {
                Text(t(state, "Delete account", "删除账号"), color = Ink.red)
            }
        }
        // Any error held in the state is shown in red at the foot of the page.
        state.error?.let { Text(message(state, it), color = Ink.red) }
    }
}
