/*
 * Balance screen with three tabs over remembered MutableState values: top-up (the active request
 * or a form to create one, plus the user's requests), history of operations, and promo codes.
 * reload fills cards, requests, operations, the active request and currency rates from the API
 * when the screen opens and again on each topupNotice emission. Actions run in the screen's
 * coroutine scope and hand these states, together with the error state, to cancelTopup,
 * createTopupRequest and redeemPromo. The form also shows the typed amount converted to a second
 * currency through USDT using the loaded rates.
 */
package com.fenneria.ui.screens.balance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenneria.AppViewModel
import com.fenneria.data.CurrencyRate
import com.fenneria.data.PaymentCard
import com.fenneria.data.TopupRequest
import com.fenneria.data.Transaction
import com.fenneria.ui.AppSettings
import com.fenneria.ui.Loc
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.components.convertFromUsdt
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.components.fmtMoney
import com.fenneria.ui.components.toUsdt
import com.fenneria.ui.screens.news.fmtNewsDate
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/** Loads the cards, the user's requests and operations, the active request and the rates. */
internal suspend fun reload(
    model: AppViewModel,
    cards: MutableState<List<PaymentCard>>,
    topups: MutableState<List<TopupRequest>>,
    txns: MutableState<List<Transaction>>,
    active: MutableState<TopupRequest?>,
    rates: MutableState<List<CurrencyRate>>,
) {
    // Each call is wrapped on its own, so a failing request leaves its state as it was and does
    // not stop the later ones; the calls run one after another, and the rates are also passed to
    // AppSettings.setRates.
    runCatching { model.api.cards() }.onSuccess { cards.value = it }
    runCatching { model.api.myTopups() }.onSuccess { topups.value = it }
    runCatching { model.api.myTransactions() }.onSuccess { txns.value = it }
    runCatching { model.api.myActiveTopup() }.onSuccess { active.value = it }
    runCatching { model.api.rates() }.onSuccess { rates.value = it; AppSettings.setRates(it) }
}

/** A request's status in the user's words (an unknown one as it is). */
internal fun statusLabel(status: String): String = Loc.t("status.$status").takeUnless { it.startsWith("status.") } ?: status

/** The balance: top-up requests, the history of operations and promo codes. */
@Composable
fun BalanceScreen(vm: AppViewModel, onBack: () -> Unit) {
    // A null user, before it is loaded, shows a balance of 0.
    val user by vm.user.collectAsState()
    val scope = rememberCoroutineScope()
    // Opens on the Balance tab; tab, form and message states live only while this screen stays in
    // composition.
    val tab = remember { mutableStateOf(BalanceTab.Balance) }
    val cards = remember { mutableStateOf<List<PaymentCard>>(emptyList()) }
    val topups = remember { mutableStateOf<List<TopupRequest>>(emptyList()) }
    val txns = remember { mutableStateOf<List<Transaction>>(emptyList()) }
    val active = remember { mutableStateOf<TopupRequest?>(null) }
    val rates = remember { mutableStateOf<List<CurrencyRate>>(emptyList()) }
    // The deposit method starts as UsdtTrc20 and decides the currency of the amount field and of
    // the conversion.
    val depositMethod = remember { mutableStateOf(DepositMethod.UsdtTrc20) }
    // The amount is kept as the raw typed text and parsed on each recomposition below.
    val amount = remember { mutableStateOf("") }
    val promoCode = remember { mutableStateOf("") }
    // info holds success text in green and error holds failure text; tab switches and promo
    // attempts clear both.
    val info = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // loading belongs to the create-request button only; it is set here before launching.
    val loading = remember { mutableStateOf(false) }
    // Keyed on Unit, so the first load runs once per entry into composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { reload(vm, cards, topups, txns, active, rates) }
    // An approved top-up (the view model refreshes the balance) ends the active request here too.
    LaunchedEffect(Unit) { vm.topupNotice.collect { reload(vm, cards, topups, txns, active, rates) } }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.headlineSmall, color = Brand.text) }
            Text(Loc.t("balance.title"), color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BalanceTab.entries.forEach { t ->
                val sel = t == tab.value
                // The label key comes from the enum name: History reads "balance.tab.history".
                // Switching tabs clears error and info so a message does not carry over to another
                // tab.
                Text(Loc.t("balance.tab." + t.name.lowercase()), color = if (sel) Brand.white else Brand.text,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (sel) Brand.blue else Brand.surface)
                        .clickable { tab.value = t; error.value = null; info.value = null }.padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
        // weight(1f) gives the scrolling part all the remaining height, and the extra 110 dp at
        // the bottom keeps the last rows clear of the floating bottom bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(Loc.t("balance.current"), color = Brand.muted, style = MaterialTheme.typography.labelMedium)
                Text(fmtDisplay(user?.balance ?: 0.0), color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // The chip balance line appears only when AppSettings.chipPlay() is true.
                if (AppSettings.chipPlay()) Text("${AppSettings.chipName()}: ${fmtMoney(user?.chip_balance ?: 0.0, AppSettings.chipName())}", color = Brand.yellow)
            }
            ErrorText(error.value)
            info.value?.let { Text(it, color = Brand.green) }
            when (tab.value) {
                BalanceTab.Balance -> {
                    // A local copy, so the null check holds and the cancel lambda keeps this exact
                    // request even if active changes later.
                    val a = active.value
                    if (a != null) {
                        // The card is looked up by card_id and is null when the cards list lacks
                        // it, for example if loading cards failed; ActiveRequest then hides the
                        // card details.
                        ActiveRequest(a, cards.value.firstOrNull { it.id == a.card_id }) {
                            scope.launch { cancelTopup(vm, a, cards, topups, txns, active, rates, error) }
                        }
                    } else {
                        Text(Loc.t("balance.topup"), color = Brand.text, fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DepositMethod.entries.forEach { m ->
                                val sel = m == depositMethod.value
                                Text(m.title, color = if (sel) Brand.white else Brand.text,
                                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (sel) Brand.blue else Brand.surface)
                                        .clickable { depositMethod.value = m }.padding(horizontal = 12.dp, vertical = 8.dp))
                            }
                        }
                        TextFieldX(amount.value, { amount.value = it }, Loc.t("balance.amount") + ", " + depositMethod.value.currency, keyboard = KeyboardType.Decimal)
                        // A comma counts as the decimal point, so "12,5" parses as 12.5; text that
                        // does not parse gives null, which hides the conversion line.
                        val amt = amount.value.replace(',', '.').toDoubleOrNull()
                        if (amt != null) {
                            // The same amount in the other currency, through USDT.
                            val cur = depositMethod.value.currency
                            // Only two currencies are paired: USDT converts to PLN, and any other
                            // currency converts to USDT.
                            val other = if (cur == "USDT") "PLN" else "USDT"
                            // Each side gets its currency's rate_rub from the loaded rates, or
                            // null when that code is not in the list.
                            val usdt = toUsdt(amt, cur, rates.value.firstOrNull { it.code == cur }?.rate_rub)
                            val value = convertFromUsdt(usdt, other, rates.value.firstOrNull { it.code == other }?.rate_rub)
                            Text(Loc.t("balance.calc") + ": " + fmtMoney(value, other), color = Brand.muted)
                        }
                        // A missing, zero or negative amount shows the "balance.amount" text as
                        // the error and sends nothing; otherwise the error is cleared and loading
                        // is set before the launch, so the button spins at once.
                        PrimaryButton(Loc.t("balance.create_request"), onClick = {
                            val v = amt
                            if (v == null || v <= 0) { error.value = Loc.t("balance.amount"); return@PrimaryButton }
                            error.value = null
                            loading.value = true
                            scope.launch { createTopupRequest(vm, v, depositMethod, amount, cards, topups, txns, active, rates, error, loading) }
                        }, loading = loading.value)
                    }
                    Text(Loc.t("balance.my_requests"), color = Brand.text, fontWeight = FontWeight.SemiBold)
                    // The empty-list message shows only when there are no requests; the list
                    // itself then draws nothing.
                    if (topups.value.isEmpty()) Text(Loc.t("balance.no_requests"), color = Brand.muted)
                    // Each request shows display_amount in display_currency, falling back to
                    // amount in USDT; only "approved" is green.
                    topups.value.forEach { t ->
                        Line(fmtMoney(t.display_amount ?: t.amount, t.display_currency ?: "USDT") + " · " + fmtNewsDate(t.created_at),
                            statusLabel(t.status), if (t.status == "approved") Brand.green else Brand.muted)
                    }
                }
                BalanceTab.History -> {
                    Text(Loc.t("balance.ops_history"), color = Brand.text, fontWeight = FontWeight.SemiBold)
                    if (txns.value.isEmpty()) Text(Loc.t("balance.no_ops"), color = Brand.muted)
                    // A blank description falls back to kind; positive amounts get a "+" and
                    // green, while zero and negative amounts get no added sign and the plain text
                    // colour.
                    txns.value.forEach { t ->
                        Line(t.description.ifBlank { t.kind } + " · " + fmtNewsDate(t.created_at),
                            (if (t.amount > 0) "+" else "") + fmtMoney(t.amount), if (t.amount > 0) Brand.green else Brand.text)
                    }
                }
                BalanceTab.Promo -> {
                    TextFieldX(promoCode.value, { promoCode.value = it }, Loc.t("balance.enter_promo"))
                    // Messages are cleared before redeemPromo is launched, so only that attempt's
                    // result remains on screen.
                    PrimaryButton(Loc.t("balance.activate"), onClick = {
                        error.value = null
                        info.value = null
                        scope.launch { redeemPromo(vm, promoCode, info, txns, error) }
                    })
                }
            }
        }
    }
}

/**
 * Card for the request in progress: status, amount, the matched card's payment details if known,
 * the expiry, and a cancel button.
 */
@Composable
private fun ActiveRequest(t: TopupRequest, card: PaymentCard?, onCancel: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(Loc.t("balance.topup") + " · " + statusLabel(t.status), color = Brand.yellow, fontWeight = FontWeight.SemiBold)
        Text(fmtMoney(t.display_amount ?: t.amount, t.display_currency ?: "USDT"), color = Brand.text, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall)
        if (card != null) {
            Spacer(Modifier.size(6.dp))
            Text(card.title, color = Brand.muted, style = MaterialTheme.typography.labelMedium)
            card.number?.let { Text(it, color = Brand.blueSoft, fontWeight = FontWeight.Bold) }
            // Bank and holder are joined with " · ", keeping whichever exist; when both are null,
            // the joined text is blank and the line is skipped.
            listOfNotNull(card.bank, card.holder).joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text(it, color = Brand.muted) }
        }
        // The expiry line appears only when expires_at is set.
        t.expires_at?.let { Text("До " + fmtNewsDate(it), color = Brand.muted, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.size(8.dp))
        // The screen wires onCancel to launch cancelTopup for this request.
        SecondaryButton(Loc.t("common.cancel"), onCancel)
    }
}

/**
 * One row: the label takes all the free width and the value sits at the right in the given colour.
 */
@Composable
private fun Line(label: String, value: String, color: androidx.compose.ui.graphics.Color) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(12.dp)) {
        Text(label, color = Brand.text, modifier = Modifier.weight(1f))
        Text(value, color = color, fontWeight = FontWeight.SemiBold)
    }
}
