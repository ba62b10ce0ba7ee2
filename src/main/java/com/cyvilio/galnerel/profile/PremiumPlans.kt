/*
 * Renders the premium subscription paywall from a StudyUiState snapshot, in English or Chinese
 * depending on the chosen language. PremiumPaywall keeps the chosen plan id ("monthly" or
 * "yearly") as local remembered state and looks up the matching entries in state.premiumPlans. It
 * shows PlanChoice rows and checkout only when membership payments are enabled. No purchase work
 * happens here: back, purchase, restore and manage are handed to the caller through callbacks, and
 * purchase receives the selected plan id string. PlanChoice is a stateless row that draws the
 * selection and reports taps back to the parent.
 */
package com.cyvilio.galnerel.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvilio.galnerel.study.Ink
import com.cyvilio.galnerel.study.PaperCard
import com.cyvilio.galnerel.study.PrimaryAction
import com.cyvilio.galnerel.study.StudyUiState
import com.cyvilio.galnerel.study.t

@Composable
fun PremiumPaywall(state: StudyUiState, onBack: () -> Unit, onPurchase: (String) -> Unit, onRestore: () -> Unit, onManage: () -> Unit) {
    // Only an exact "zh-CN" switches the close button and the two headings to Chinese; any other
    // value falls back to English.
    val chinese = state.preferences.appLanguage == "zh-CN"
    // The yearly plan starts selected. remember keeps the choice across recompositions, but it
    // resets once the screen leaves composition.
    var selectedPlan by remember { mutableStateOf("yearly") }
    // firstOrNull yields null when the store list has no entry with this id; if ids repeat, the
    // first one wins.
    val monthlyPlan = state.premiumPlans.firstOrNull { it.id == "monthly" }
    val yearlyPlan = state.premiumPlans.firstOrNull { it.id == "yearly" }
    // Any selection other than "monthly" resolves to the yearly entry, so this is null whenever
    // the selected plan has not been loaded.
    val selectedPurchasePlan = if (selectedPlan == "monthly") monthlyPlan else yearlyPlan
    // Padding comes after verticalScroll, so the margins scroll along with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        TextButton(onClick = onBack) { Text(if (chinese) "关闭" else "Close") }
        Spacer(Modifier.height(8.dp))
        Text(if (chinese) "解锁 i悦读高级会员" else "Unlock iReadly Premium", modifier = Modifier.fillMaxWidth(), color = Ink.navy, fontSize = 33.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(if (chinese) "每天学习更多故事" else "Learn more stories each day", modifier = Modifier.fillMaxWidth(), color = Ink.muted, fontSize = 17.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        PaperCard(color = Ink.blueMist) {
            listOf(
                t(state, "Continue to another story today", "今天继续学习下一个故事"),
                t(state, "Study beyond the daily story limit", "突破每日故事数量限制"),
                t(state, "New stories as they are published", "新故事发布后即可学习")
            ).forEach { benefit ->
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // RoundedCornerShape(50) is a percentage, giving the check mark a fully
                    // rounded pill background.
                    Text("✓", modifier = Modifier.background(Ink.blue, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontSize = 16.sp)
                    Text(benefit, color = Ink.navy, fontSize = 15.sp)
                }
            }
        }
        // The comparison with true is needed because premiumMembership may be null; a null
        // membership or a false flag shows the unavailable message instead.
        if (state.premiumMembership?.paymentEnabled == true) {
            PlanChoice(
                title = t(state, "Monthly Plan", "月度方案"),
                price = monthlyPlan?.formattedPrice ?: "$1.99",
                cadence = t(state, "Billed monthly", "按月扣费"),
                selected = selectedPlan == "monthly",
                onClick = { selectedPlan = "monthly" }
            )
            PlanChoice(
                title = t(state, "Yearly Plan", "年度方案"),
                price = yearlyPlan?.formattedPrice ?: "$19.99",
                cadence = t(state, "Billed yearly", "按年扣费"),
                selected = selectedPlan == "yearly",
                onClick = { selectedPlan = "yearly" }
            )
            // This pricing note is fixed text and does not read the plan data, so it can differ
            // from the formatted store prices above.
            Text(t(state, "PayPal: US $1.99/month or US $19.99/year. Google Play displays your local price at checkout.", "PayPal：每月 1.99 美元或每年 19.99 美元。Google Play 结账时会显示当地价格。"), color = Ink.muted, fontSize = 12.sp)
            // This warning only covers the selected plan. For example, with only the yearly plan
            // loaded, it appears after tapping Monthly.
            if (selectedPurchasePlan == null) {
                Text(t(state, "Plans are not available on this device yet.", "此设备目前无法获取订阅方案。"), color = Ink.muted, fontSize = 13.sp)
            }
            // Trial text appears only when the selected plan carries a description.
            selectedPurchasePlan?.trialDescription?.let { description ->
                Text(description, color = Ink.muted, fontSize = 13.sp)
            }
            // The callback gets the plan id, not the plan object. The button is enabled only when
            // the selected plan exists and no load is in progress.
            PrimaryAction(t(state, "Continue to checkout", "前往结账"), { onPurchase(selectedPlan) }, selectedPurchasePlan != null && !state.loading)
        } else {
            Text(t(state, "New subscriptions are temporarily unavailable.", "暂时无法开通新订阅。"), modifier = Modifier.fillMaxWidth(), color = Ink.muted, textAlign = TextAlign.Center)
        }
        // Restore and manage are shown even when new subscriptions are disabled.
        TextButton(onClick = onRestore, modifier = Modifier.fillMaxWidth()) { Text(t(state, "Restore purchases", "恢复购买")) }
        TextButton(onClick = onManage, modifier = Modifier.fillMaxWidth()) { Text(t(state, "Manage subscription", "管理订阅")) }
        Text(
            t(state, 
                "Subscriptions renew automatically unless canceled. Google Play offers PayPal where billing choice is available. Your account receives Premium after payment is verified.",
                "订阅会自动续订，除非取消。在支持付款方式选择的地区，Google Play 会提供 PayPal 选项。付款验证成功后，账号将获得高级权益。"
            ),
            modifier = Modifier.fillMaxWidth(),
            color = Ink.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Holds no state of its own; the parent decides selected and updates it from onClick.
 */
@Composable
private fun PlanChoice(title: String, price: String, cadence: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) Ink.blue else Ink.hairline, shape)
            .background(Ink.paper, shape)
            .clickable(onClick = onClick)
            .padding(18.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The glyph prefix marks the choice like a radio button, alongside the thicker blue
        // border.
        Text((if (selected) "◉  " else "○  ") + title, color = Ink.navy, fontSize = 17.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold)
        Column(horizontalAlignment = Alignment.End) {
            Text(price, color = Ink.navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(cadence, color = Ink.muted, fontSize = 12.sp)
        }
    }
}
