/*
 * Shows the product catalog home screen with currency rate chips, city and district filter chips
 * and a two-column grid of product cards. Cities and rates are fetched once when the screen enters
 * composition. Products are refetched whenever the selected city or district changes, and
 * pull-to-refresh reloads all three lists through reloadAll. All of this state lives in remembered
 * MutableState holders that the effects, the refresh callback and the UI share. Each card works
 * out its displayed price, stock and option line from the product's active variants.
 */
package com.fenneria.ui.screens.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenneria.AppViewModel
import com.fenneria.data.City
import com.fenneria.data.CurrencyRate
import com.fenneria.data.Product
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.Loc
import com.fenneria.ui.components.BadgePill
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.ScreenTitle
import com.fenneria.ui.components.TelegramMark
import com.fenneria.ui.components.ThumbImage
import com.fenneria.ui.components.fmtPrice
import com.fenneria.ui.components.fmtPriceAlt
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(vm: AppViewModel, onProduct: (Int) -> Unit) {
    // These holders are kept with remember, so they survive recomposition but start empty again
    // each time the screen re-enters composition.
    val cities = remember { mutableStateOf<List<City>>(emptyList()) }
    val rates = remember { mutableStateOf<List<CurrencyRate>>(emptyList()) }
    val products = remember { mutableStateOf<List<Product>>(emptyList()) }
    val selectedCity = remember { mutableStateOf<Int?>(null) }
    val selectedDistrict = remember { mutableStateOf<Int?>(null) }
    // Loading starts as true so the "nothing found" message is not shown before the first product
    // fetch has finished.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once per composition. Each call has its own runCatching, so a
    // failed cities request does not stop the rates request, and a failure leaves the previous
    // value in place.
    LaunchedEffect(Unit) {
        runCatching { vm.api.cities() }.onSuccess { cities.value = it }
        runCatching { vm.api.rates() }.onSuccess { rates.value = it }
    }
    // Changing either filter cancels this effect and restarts it with the new values. A failed
    // request keeps the previous product list on screen.
    LaunchedEffect(selectedCity.value, selectedDistrict.value) {
        loading.value = true
        runCatching { vm.api.products(selectedCity.value, selectedDistrict.value) }.onSuccess { products.value = it }
        loading.value = false
    }

    // The list is recomputed only when the cities or the selected city change. If no city is
    // selected or the id is not in the list, the result is empty and the district row is hidden.
    val districts = remember(cities.value, selectedCity.value) {
        cities.value.firstOrNull { it.id == selectedCity.value }?.districts ?: emptyList()
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                // The flag is cleared after reloadAll returns, and reloadAll swallows request
                // failures, so the refresh indicator stops even when requests fail.
                refreshing.value = true
                reloadAll(vm, cities, rates, selectedCity, selectedDistrict, products)
                refreshing.value = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
     Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The count comes from the current list, so it still shows the previous result while a new
        // fetch is running.
        ScreenTitle("True", Loc.t("home.catalog") + " · " + products.value.size + " " + Loc.t("home.items"))

        // The rates row and its spacer appear only once at least one rate has loaded.
        if (rates.value.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(rates.value) { r -> RateChip(r) }
            }
            Spacer(Modifier.size(8.dp))
        }

        // The leading null entry stands for "no filter", which is passed straight to the products
        // request as a null id.
        val cityOptions: List<Pair<Int?, String>> = buildList {
            add(null to Loc.t("home.all_cities")); cities.value.forEach { add(it.id to it.name) }
        }
        val districtOptions: List<Pair<Int?, String>> = buildList {
            add(null to Loc.t("home.all_districts")); districts.forEach { add(it.id to it.name) }
        }

        // Choosing a city also clears the district, so the product query never pairs the new city
        // with a district id from the old one.
        ChipsRow(cityOptions, selectedCity.value) { selectedCity.value = it; selectedDistrict.value = null }
        if (districts.isNotEmpty()) {
            ChipsRow(districtOptions, selectedDistrict.value) { selectedDistrict.value = it }
        }
        Spacer(Modifier.size(8.dp))

        // The empty message needs both an empty list and a finished load. During the first load
        // the grid is shown with no items instead.
        if (products.value.isEmpty() && !loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(Loc.t("home.nothing"), color = Brand.muted)
            }
        } else {
            // weight(1f) gives the grid the Column's remaining height. The 110dp bottom padding
            // lets the last cards scroll that far past the end.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id ties item state to each product across reloads. Lazy grids require
                // keys to be unique, so ids must not repeat within the list.
                items(products.value, key = { it.id }) { p -> ProductCard(p) { onProduct(p.id) } }
            }
        }
     }
    }
}

/** Загружает всё заново (pull-to-refresh). */
private suspend fun reloadAll(
    vm: AppViewModel,
    cities: MutableState<List<City>>,
    rates: MutableState<List<CurrencyRate>>,
    selectedCity: MutableState<Int?>,
    selectedDistrict: MutableState<Int?>,
    products: MutableState<List<Product>>,
) {
    // Requests run one after another and each can fail on its own. Products use the filter values
    // current at call time, and loading is not touched here.
    runCatching { vm.api.cities() }.onSuccess { cities.value = it }
    runCatching { vm.api.rates() }.onSuccess { rates.value = it }
    runCatching { vm.api.products(selectedCity.value, selectedDistrict.value) }.onSuccess { products.value = it }
}

/**
 * Renders one horizontal chip row, passing each value and label pair to ChipOption together with
 * the current selection and the callback.
 */
@Composable
private fun ChipsRow(items: List<Pair<Int?, String>>, selected: Int?, onSelect: (Int?) -> Unit) {
    LazyRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(items) { (value, label) -> ChipOption(value to label, selected, onSelect) }
    }
}

/**
 * Renders one product as a clickable card: cover image, name with an optional Telegram icon, the
 * price block, an option summary, and stock and like badges.
 */
@Composable
internal fun ProductCard(p: Product, onClick: () -> Unit) {
    GlassCard(onClick = onClick) {
        // Фото, если есть
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.1f)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(listOf(Brand.surface2, Brand.bg))),
            contentAlignment = Alignment.Center,
        ) {
            // The first entry of images is used. When images is null or empty, image_url is used
            // instead. If neither gives a URL, a box emoji is shown.
            val cover = (p.images?.firstOrNull() ?: p.image_url)?.toMediaUrl()
            if (cover != null) {
                ThumbImage(cover, p.name, Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)), 480)
            } else {
                Text("📦", style = MaterialTheme.typography.displayLarge)
            }
        }
        Spacer(Modifier.size(10.dp))
        // Название + маленькая иконка Telegram (открывает url из поля telegram_url)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.name, Modifier.weight(1f, fill = false), color = Brand.text,
                style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The Telegram icon appears only when telegram_url is non-null, and tapping it hands
            // that URL to openTelegram.
            p.telegram_url?.let { url ->
                Spacer(Modifier.size(6.dp))
                val ctx = LocalContext.current
                TelegramMark(20.dp) {
                    openTelegram(ctx, url)
                }
            }
        }
        Spacer(Modifier.size(4.dp))

        // Цена — у самого дешёвого активного варианта в наличии (иначе у самого дешёвого активного),
        // остаток — сумма по активным. Если активных вариантов нет, берутся цена и остаток самого товара.
        val active = p.variants.filter { it.is_active }
        val inStock = active.filter { it.stock > 0 }
        // Example: active variants A (price 100, stock 0) and B (price 150, stock 3) give cheapest
        // B at 150 and a card stock of 3. If B also had stock 0, cheapest would fall back to A at
        // 100 and the stock badge would read "none".
        val cheapest = inStock.minByOrNull { it.price } ?: active.minByOrNull { it.price }
        val cardPrice = cheapest?.price ?: p.price
        // The USDT price is taken from the same variant as the main price, so both values describe
        // one option. The product's own prices are used only when no active variant exists.
        val cardPriceUsdt = cheapest?.price_usdt ?: p.price_usdt
        val cardStock = if (active.isEmpty()) p.stock else active.sumOf { it.stock }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The "from" prefix is shown only when active variants exist, since the price is then
            // the minimum across them.
            if (active.isNotEmpty()) Text(Loc.t("home.from") + " ", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            Text(fmtPrice(cardPrice, p.price_currency, cardPriceUsdt), color = Brand.blueSoft,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            val oldP = p.old_price
            // The struck-through old price belongs to the product itself, so it is shown only when
            // no active variant overrides the price. A missing USDT old price is passed as 0.0.
            if (active.isEmpty() && oldP != null) {
                Spacer(Modifier.size(6.dp))
                Text(fmtPrice(oldP, p.price_currency, p.old_price_usdt ?: 0.0), color = Brand.muted,
                    style = MaterialTheme.typography.bodySmall, textDecoration = TextDecoration.LineThrough)
            }
        }
        // Та же сумма в другой валюте
        Text("≈ ${fmtPriceAlt(cardPrice, p.price_currency, cardPriceUsdt)}",
            color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        // Опции — короткой строкой
        if (active.isNotEmpty()) {
            // Lists the labels of all active variants, including ones with zero stock, ellipsized
            // to one line.
            Text(active.joinToString(" · ") { it.label },
                color = Brand.blueSoft.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.size(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A positive stock shows the count on a green badge. Zero or less shows the "none"
            // text on a red badge.
            val stockTxt = if (cardStock > 0) "$cardStock " + Loc.t("home.pcs") else Loc.t("home.none")
            BadgePill(stockTxt, if (cardStock > 0) Brand.green else Brand.red)
            BadgePill((if (p.is_liked) "❤️" else "🤍") + " " + p.likes_count, Brand.red)
        }
    }
}

/**
 * Any exception from starting the view activity is swallowed, for example when no app can open the
 * URI, so the tap simply does nothing.
 */
private fun openTelegram(ctx: Context, url: String?) {
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
