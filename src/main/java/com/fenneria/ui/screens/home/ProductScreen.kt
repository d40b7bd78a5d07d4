/*
 * Shows one product and drives buying it. ProductScreen loads the product, cities, comments and
 * purchase rules for the productId and shows a loading or error text until the product arrives.
 * ProductContent then works on a MutableState of that product, so likes and the reload after a
 * purchase can replace it. liveCities keeps only the cities with at least one stocked district for
 * the chosen variant, and the location sheet picks from that list. Buying needs a picked district;
 * createOrderAction then sets the order states that lead through the purchase rules gate to the
 * order dialog.
 */
package com.fenneria.ui.screens.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenneria.AppViewModel
import com.fenneria.data.City
import com.fenneria.data.CommentOut
import com.fenneria.data.District
import com.fenneria.data.Product
import com.fenneria.data.ProductVariant
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.PurchaseRule
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.AppSettings
import com.fenneria.ui.Loc
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.ImageLightbox
import com.fenneria.ui.components.LiveCity
import com.fenneria.ui.components.LocationPickerSheet
import com.fenneria.ui.components.LocationSelectField
import com.fenneria.ui.components.OperatorPickerDialog
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.PurchaseRulesGate
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.components.TelegramMark
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.components.ThumbImage
import com.fenneria.ui.components.fmtPrice
import com.fenneria.ui.components.fmtPriceAlt
import com.fenneria.ui.screens.news.fmtNewsDate
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * Cities where [variant] (or, without variants, the product) can be collected, each with its
 * districts and the stock there.
 */
internal fun liveCities(cities: List<City>, p: Product, variant: ProductVariant?): List<LiveCity> =
    cities.map { c ->
        LiveCity(c, c.districts.mapNotNull { d ->
            val n = if (variant != null) variant.stockIn(d.id) else if (d.id in p.district_ids) p.stock else 0
            // A district counts only with stock above zero. A variant uses its own per-district
            // stock; without one, the product's single stock applies to each district in
            // district_ids, e.g. stock 3 and district_ids [4,7] give districts 4 and 7 three each.
            // Cities left with no districts are then filtered out.
            if (n > 0) d to n else null
        })
    }.filter { it.districts.isNotEmpty() }

/** One product: photos, variants, where to collect, buying, the operator, likes and comments. */
@Composable
fun ProductScreen(vm: AppViewModel, productId: Int, onBack: () -> Unit, onOpenOrder: (Int?) -> Unit) {
    val product = remember { mutableStateOf<Product?>(null) }
    val cities = remember { mutableStateOf<List<City>>(emptyList()) }
    val comments = remember { mutableStateOf<List<CommentOut>>(emptyList()) }
    val rules = remember { mutableStateOf<List<PurchaseRule>>(emptyList()) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Four loads run in sequence; only a product failure is reported, and a failed load of cities,
    // comments or rules leaves that list empty.
    LaunchedEffect(productId) {
        runCatching { vm.api.product(productId) }.onSuccess { product.value = it }.onFailure { loadError.value = it.message }
        runCatching { vm.api.cities() }.onSuccess { cities.value = it }
        runCatching { vm.api.comments(productId) }.onSuccess { comments.value = it }
        runCatching { vm.api.purchaseRules() }.onSuccess { rules.value = it }
    }
    val loaded = product.value
    // Until the product loads, only the load error or the loading text is shown.
    if (loaded == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            if (loadError.value != null) ErrorText(loadError.value) else Text("Загрузка…", color = Brand.muted)
        }
        return
    }
    // From here on the product is known, so the actions work on a non-null state.
    val p = remember { mutableStateOf(loaded) }
    // cities goes as a plain list, so ProductContent recomposes when it arrives; comments and
    // rules go as states that ProductContent writes.
    ProductContent(vm, p, cities.value, comments, rules, onBack, onOpenOrder)
}

@Composable
private fun ProductContent(
    vm: AppViewModel,
    product: MutableState<Product>,
    cities: List<City>,
    comments: MutableState<List<CommentOut>>,
    rules: MutableState<List<PurchaseRule>>,
    onBack: () -> Unit,
    onOpenOrder: (Int?) -> Unit,
) {
    val p = product.value
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only active variants are offered; an empty list means the product is bought without a
    // variant.
    val active = p.variants.filter { it.is_active }
    // Starts on the first active variant with stock, else the first active one, else null; e.g.
    // active [A stock 0, B stock 2] starts on B. Remembered once, so later stock changes do not
    // move the selection.
    val variantId = remember { mutableStateOf(active.firstOrNull { it.stock > 0 }?.id ?: active.firstOrNull()?.id) }
    // Looked up by id on each recomposition; if the chosen variant is no longer active after a
    // reload, variant is null and the product's own price and stock apply.
    val variant = active.firstOrNull { it.id == variantId.value }
    val pickedDistrict = remember { mutableStateOf<Pair<City, District>?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    // zl means paying from the balance and chips means paying with chips; the chip row below
    // switches between them.
    val payMode = remember { mutableStateOf("zl") }
    val order = remember { mutableStateOf<PurchaseOrderOut?>(null) }
    val orderCode = remember { mutableStateOf<String?>(null) }
    val showRules = remember { mutableStateOf(false) }
    val showOrderDialog = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val orderLoading = remember { mutableStateOf(false) }
    val gallery = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val showOperators = remember { mutableStateOf(false) }
    val commentText = remember { mutableStateOf("") }
    // Chips pay for goods only when chips are on for real (not in test mode).
    val chipsCanBuy = AppSettings.chipsEnabled.value && !AppSettings.chipsTestMode.value
    // Recomputed on every recomposition from the current variant, so changing the variant changes
    // which cities the picker offers.
    val live = liveCities(cities, p, variant)
    // Stock at the picked district: the variant's stock there, or the product's stock when there
    // is no variant; 0 when nothing is picked.
    val stockHere = pickedDistrict.value?.let { (_, d) -> variant?.stockIn(d.id) ?: p.stock } ?: 0

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.headlineSmall, color = Brand.text) }
            Text(p.name, color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, modifier = Modifier.weight(1f, fill = false))
            p.telegram_url?.let { url ->
                Spacer(Modifier.size(8.dp))
                // runCatching swallows any exception from startActivity, such as no app to open
                // the link.
                TelegramMark(24.dp) { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 110.dp)) {
            // Uses images when it is non-empty, otherwise image_url if it is set; entries that
            // toMediaUrl maps to null are dropped.
            val photos = p.images.ifEmpty { listOfNotNull(p.image_url) }.mapNotNull { it.toMediaUrl() }
            if (photos.isNotEmpty()) {
                LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Tapping a thumbnail opens the lightbox at that index over the full photo
                    // list.
                    itemsIndexed(photos) { i, url ->
                        ThumbImage(url, p.name, Modifier.size(220.dp).clip(RoundedCornerShape(18.dp))
                            .clickable { gallery.value = photos to i })
                    }
                }
                Spacer(Modifier.size(12.dp))
            }
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(p.description, color = Brand.text, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.size(8.dp))
                // The like toggle runs likeProductAction with the product state, which it can
                // replace.
                Text((if (p.is_liked) "♥ " else "♡ ") + p.likes_count, color = if (p.is_liked) Brand.red else Brand.muted,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .clickable { scope.launch { likeProductAction(vm, p, product) } }.padding(vertical = 6.dp))
                if (active.isNotEmpty()) {
                    Spacer(Modifier.size(12.dp))
                    Text(Loc.t("product.variant"), color = Brand.muted, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.size(6.dp))
                    active.forEach { v ->
                        val n = v.stockIn(pickedDistrict.value?.second?.id)
                        val sel = v.id == variantId.value
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(RoundedCornerShape(12.dp))
                                .background(if (sel) Brand.surface2 else Brand.surface)
                                .clickable { variantId.value = v.id }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(v.label, color = Brand.text, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                            Text(fmtPrice(v.price, p.price_currency, v.price_usdt), color = Brand.blueSoft, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.size(8.dp))
                            // A stock of zero or less shows the out-of-stock text in red.
                            Text(if (n > 0) "$n ${Loc.t("home.pcs")}" else Loc.t("product.out_of_stock"),
                                color = if (n > 0) Brand.green else Brand.red, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
            // Tapping the field sets showPicker, which shows LocationPickerSheet below.
            LocationSelectField(pickedDistrict.value?.first?.name, pickedDistrict.value?.second?.name) { showPicker.value = true }
            Column(Modifier.padding(horizontal = 20.dp)) {
                // Shown when no city has stock for the current variant.
                if (live.isEmpty()) Text(Loc.t("product.sold_out"), color = Brand.red, modifier = Modifier.padding(top = 6.dp))
                if (chipsCanBuy) {
                    Spacer(Modifier.size(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both chips get the same selected value, 0 for zl and 1 otherwise, so
                        // exactly one matches its own option value and is highlighted.
                        ChipOption(0 to Loc.t("common.balance"), if (payMode.value == "zl") 0 else 1) { payMode.value = "zl" }
                        ChipOption(1 to AppSettings.chipName(), if (payMode.value == "zl") 0 else 1) { payMode.value = "chips" }
                    }
                }
                ErrorText(error.value)
                Spacer(Modifier.size(12.dp))
                // Price and USDT price come from the selected variant, or from the product when
                // none is selected.
                val price = variant?.price ?: p.price
                val priceUsdt = variant?.price_usdt ?: p.price_usdt
                // A missing district is caught on click with an error text. The button is disabled
                // only when a district is picked and it has no stock.
                PrimaryButton(
                    Loc.t("product.buy") + " " + fmtPrice(price, p.price_currency, priceUsdt),
                    onClick = {
                        val picked = pickedDistrict.value
                        if (picked == null) { error.value = Loc.t("product.pick_district"); return@PrimaryButton }
                        error.value = null
                        orderLoading.value = true
                        scope.launch {
                            // createOrderAction receives every order state, so the rules gate and
                            // the dialog below show whatever it sets. After it returns, the
                            // product is reloaded whatever the outcome.
                            createOrderAction(vm, p, variant, picked, chipsCanBuy, payMode, order, orderCode, rules,
                                showRules, showOrderDialog, error, orderLoading)
                            // The stock shown follows the purchase.
                            runCatching { vm.api.product(p.id) }.onSuccess { product.value = it }
                        }
                    },
                    enabled = pickedDistrict.value == null || stockHere > 0,
                    loading = orderLoading.value,
                )
                // Approximate price in the alternate currency, formatted by fmtPriceAlt from the
                // same price pair.
                Text("≈ " + fmtPriceAlt(price, p.price_currency, priceUsdt), color = Brand.muted,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                Spacer(Modifier.size(10.dp))
                SecondaryButton(Loc.t("common.operator"), {
                    // A list of operators opens the picker dialog; otherwise a single operator_url
                    // opens directly; with neither, an error text is shown.
                    when {
                        p.operators.isNotEmpty() -> showOperators.value = true
                        !p.operator_url.isNullOrBlank() -> runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.operator_url))) }
                        else -> error.value = Loc.t("product.no_operator")
                    }
                })
                Spacer(Modifier.size(20.dp))
                // The heading shows how many comments are loaded.
                Text(Loc.t("news.comments") + " · ${comments.value.size}", color = Brand.text, fontWeight = FontWeight.SemiBold)
                comments.value.forEach { c ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(Brand.surface).padding(10.dp)) {
                        Row {
                            Text(c.user.username, color = Brand.blueSoft, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text(fmtNewsDate(c.created_at), color = Brand.muted, style = MaterialTheme.typography.labelSmall)
                        }
                        Text(c.text, color = Brand.text)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { TextFieldX(commentText.value, { commentText.value = it }, Loc.t("news.write_comment")) }
                    Text(Loc.t("news.send"), color = Brand.blueSoft, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            val t = commentText.value.trim()
                            // postCommentAction gets the field and the list states and updates
                            // them itself; the field is not cleared here.
                            if (t.isNotEmpty()) scope.launch { postCommentAction(vm, p, t, commentText, comments) }
                        }.padding(12.dp))
                }
            }
        }
    }

    // Picking stores the city and district, clears any error such as the pick-district prompt, and
    // closes the sheet.
    if (showPicker.value) {
        LocationPickerSheet(live, pickedDistrict.value?.second?.id, onPick = { c, d ->
            pickedDistrict.value = c to d
            error.value = null
            showPicker.value = false
        }, onDismiss = { showPicker.value = false })
    }
    if (showRules.value) {
        // Each acknowledged rule goes through ackPurchaseRuleAction with the order. When the gate
        // is done, the rules are emptied for this screen and the order dialog opens.
        PurchaseRulesGate(rules.value, onAck = { rule -> scope.launch { ackPurchaseRuleAction(vm, rule, order) } }, onDone = {
            showRules.value = false
            rules.value = emptyList()
            showOrderDialog.value = true
        })
    }
    // Dismissing only closes the dialog. The confirm button also opens the order, passing null if
    // no order was set.
    if (showOrderDialog.value) {
        AlertDialog(
            onDismissRequest = { showOrderDialog.value = false },
            containerColor = Brand.surface,
            title = { Text("Заказ создан", color = Brand.text, fontWeight = FontWeight.Bold) },
            text = { Text("Код заказа: ${orderCode.value.orEmpty()}", color = Brand.text) },
            confirmButton = {
                TextButton(onClick = { showOrderDialog.value = false; onOpenOrder(order.value?.id) }) { Text("Открыть заказ") }
            },
        )
    }
    // Picking an operator closes the dialog and opens its url; any startActivity failure is
    // swallowed.
    if (showOperators.value) {
        OperatorPickerDialog(p.operators, onDismiss = { showOperators.value = false }, onPick = { url ->
            showOperators.value = false
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        })
    }
    // The lightbox opens at the tapped index, and closing it clears gallery.
    gallery.value?.let { (imgs, start) -> ImageLightbox(imgs, start) { gallery.value = null } }
}
