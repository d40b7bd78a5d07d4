package com.fenneria.ui.screens.disputes

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.R
import com.fenneria.data.DisputeReason
import com.fenneria.data.OpenDisputeIn
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.ImageLightbox
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.theme.Brand
import kotlinx.coroutines.launch

/**
 * История покупок покупателя с формой открытия спора.
 *
 * @param openOrderId если задан — после загрузки сразу открываем заказ с этим id.
 */
@Composable
fun MyOrdersScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onOpenDispute: (disputeId: Int) -> Unit,
    openOrderId: Int? = null,
) {
    val scope = rememberCoroutineScope()
    // null means not loaded yet, and the list shows "…". An empty list means loaded with nothing
    // to show.
    var orders by remember { mutableStateOf<List<PurchaseOrderOut>?>(null) }
    var reasons by remember { mutableStateOf<List<DisputeReason>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var disputeFor by remember { mutableStateOf<PurchaseOrderOut?>(null) }
    /** Заказ, «открытый» на экране детали. null — на экране списка. Возврат к списку
     *  идёт через BackHandler. */
    var opened by remember { mutableStateOf<PurchaseOrderOut?>(null) }
    var didAutoOpen by remember { mutableStateOf(false) }
    /** Заказ, удаления которого ждём подтверждения. */
    var deleteFor by remember { mutableStateOf<PurchaseOrderOut?>(null) }

    // Загружает заказы; при первой загрузке открывает заказ openOrderId, если он задан.
    suspend fun load() {
        runCatching { vm.api.myOrders() }
            .onSuccess { list ->
                orders = list
                error = null
                // The flag is set even when openOrderId is not in the list, so auto-open runs only
                // on the first successful load. Later reloads after a delete or a dispute never
                // reopen an order, and a missing id is not retried.
                if (!didAutoOpen && openOrderId != null) {
                    didAutoOpen = true
                    list.firstOrNull { it.id == openOrderId }?.let { opened = it }
                }
            }
            .onFailure {
                error = it.localizedMessage ?: it.message ?: "Ошибка"
                // A failed reload keeps the previous list and only adds the error. Only a first
                // failure swaps null for an empty list, so the "…" placeholder gives way to the
                // error item.
                if (orders == null) orders = emptyList()
            }
    }

    // Runs once while the screen stays composed. Reasons are requested only after the orders load
    // ends, whether it succeeds or fails. If that request fails, reasons stay empty and no error
    // is shown.
    LaunchedEffect(Unit) {
        load()
        // Причины спора — отдельно: сбой этого запроса не должен прятать сами заказы.
        runCatching { vm.api.disputeReasons() }.onSuccess { reasons = it }
    }

    // Only enabled in detail view. From the list, system back goes to the outer handler.
    BackHandler(enabled = opened != null) { opened = null }

    Column(Modifier.fillMaxSize().background(Brand.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mirrors the BackHandler: from detail it returns to the list, and from the list it
            // leaves the screen.
            IconButton(onClick = { if (opened != null) opened = null else onBack() }) {
                Icon(Icons.Filled.ArrowBack, stringResource(R.string.back), tint = Brand.text)
            }
            Text(
                opened?.product_name ?: "Мои покупки",
                color = Brand.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // Copied to a local val because the delegated var cannot be smart-cast.
        val o = opened
        if (o != null) {
            // The dispute dialog opens over the detail view, and opened is left unchanged.
            OrderDetail(o, onOpenDispute) { disputeFor = o }
        } else {
            val list = orders
            when {
                list == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("…", color = Brand.muted)
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The empty-list text is still followed by the error item, if there is one.
                    if (list.isEmpty()) {
                        item {
                            Text(stringResource(R.string.my_orders_empty), color = Brand.muted)
                        }
                    }
                    // The order id is the item key, so ids must be unique in the list. LazyColumn
                    // throws on duplicate keys.
                    items(list, key = { it.id }) { o ->
                        OrderRow(o, onClick = { opened = o }, onDelete = { deleteFor = o })
                    }
                    // The error stays at the end of the list until a successful load or a delete
                    // attempt clears it.
                    error?.let { message ->
                        item {
                            Text(message, color = Brand.red)
                        }
                    }
                }
            }
        }
    }

    // Подтверждение удаления заказа из списка.
    deleteFor?.let { o ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            containerColor = Brand.surface,
            title = { Text(stringResource(R.string.order_delete_confirm_title)) },
            text = {
                Text(
                    "«${o.product_name}» пропадёт из вашего списка. Данные о заказе останутся у поддержки.",
                    color = Brand.muted,
                )
            },
            confirmButton = {
                Text("Удалить", color = Brand.red, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // The dialog closes before the request starts. The order stays captured in
                        // o, so the lambda does not depend on deleteFor.
                        deleteFor = null
                        scope.launch {
                            error = null
                            // The list reloads only on success. On failure it stays as it was and
                            // the error shows under it.
                            runCatching { vm.api.deleteMyOrder(o.id) }
                                .onFailure { error = it.localizedMessage ?: it.message ?: "Ошибка" }
                                .onSuccess { load() }
                        }
                    }.padding(12.dp))
            },
            dismissButton = {
                Text("Отмена", color = Brand.muted,
                    modifier = Modifier.clickable { deleteFor = null }.padding(12.dp))
            },
        )
    }

    disputeFor?.let { o ->
        OpenDisputeDialog(vm, o, reasons, { disputeFor = null }) { disputeId ->
            disputeFor = null
            // The reload is launched, not awaited, so onOpenDispute runs at once. The scope from
            // rememberCoroutineScope is cancelled when this screen leaves composition, so the
            // reload may not finish.
            scope.launch { load() }
            onOpenDispute(disputeId)
        }
    }
}

/**
 * Blank entries are dropped. If none remain, the single product_image is used when it is not
 * blank. For example, ["", "a"] gives ["a"], and [] with product_image "b" gives ["b"]. If neither
 * has a value, the result is empty.
 */
private fun PurchaseOrderOut.productGallery(): List<String> =
    product_images.filter { it.isNotBlank() }.ifEmpty { listOfNotNull(product_image?.takeIf { it.isNotBlank() }) }

// One order row card with its product image, texts, status pill and delete action.
@Composable
private fun OrderRow(
    o: PurchaseOrderOut,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    GlassCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only the first gallery entry is shown; when the gallery is empty, the placeholder
            // box is drawn instead.
            val img = o.productGallery().firstOrNull()?.toMediaUrl()
            if (img != null) {
                AsyncImage(
                    model = img,
                    contentDescription = o.product_name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brand.surface),
                )
                Spacer(Modifier.size(10.dp))
            } else {
                // The placeholder keeps the same 56dp size and spacer so the text column lines up
                // with rows that have an image.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brand.surface2),
                    contentAlignment = Alignment.Center,
                ) { Text("📦", style = MaterialTheme.typography.titleLarge) }
                Spacer(Modifier.size(10.dp))
            }
            // Weight takes the leftover width, keeping the amount and status column pinned to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(o.product_name, color = Brand.text, fontWeight = FontWeight.SemiBold)
                // A null or blank variant label adds no line rather than an empty gap.
                o.variant_label?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Куплено ${formatWhen(o.created_at)}",
                    color = Brand.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Null parts are dropped before joining, so district "A" and city "B" give "A ·
                // B", city alone gives just "B", and neither gives an empty string with no line
                // drawn.
                val loc = listOfNotNull(o.stash?.district_name, o.stash?.city_name).joinToString(" · ")
                if (loc.isNotBlank()) {
                    Text(loc, color = Brand.blueSoft, style = MaterialTheme.typography.bodySmall)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(fmtDisplay(o.amount), color = Brand.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(4.dp))
                // Issued when the order is automatic or has a stash; otherwise still in processing.
                val issued = o.is_auto || o.stash != null
                StatusPill(
                    if (issued) "Выдано" else "В обработке",
                    if (issued) Brand.green else Brand.blueSoft,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight pushes the delete action to the right; this label has no handler, so tapping
            // it falls through to the card's onClick.
            Text(
                "Открыть ›",
                color = Brand.muted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f),
            )
            // Its own clickable consumes the tap, so deleting does not also open the order through
            // the card's onClick.
            Text(
                "Удалить",
                color = Brand.red.copy(alpha = 0.9f),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onDelete() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun PhotoSection(title: String, urls: List<String>, onOpen: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Brand.text, fontWeight = FontWeight.SemiBold)
        // An empty list takes the row branch and renders no tiles, leaving only the title and
        // hint.
        if (urls.size == 1) {
            // If toMediaUrl returns null, no image is drawn here, but the title and hint still
            // show.
            urls[0].toMediaUrl()?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.35f)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brand.surface)
                        .clickable { onOpen(0) },
                    contentScale = ContentScale.Crop,
                )
            }
        } else {
            // несколько фото — горизонтальная лента
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onOpen receives the position in urls, not a position among resolved URLs.
                items(urls.size) { i ->
                    val url = urls[i].toMediaUrl()
                    AsyncImage(
                        model = url,
                        contentDescription = "$title ${i + 1}",
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Brand.surface)
                            .clickable { onOpen(i) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        Text("Нажмите, чтобы открыть", color = Brand.muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun StatusPill(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) { Text(text, color = color, style = MaterialTheme.typography.labelSmall) }
}

private fun formatWhen(iso: String): String = runCatching {
    // 2024-05-01T12:34:56 → 01.05.2024, 12:34
    val date = iso.substringBefore('T')
    // Without a 'T' the time is empty and only the date is shown, e.g. "2024-05-01" gives
    // "01.05.2024". take(5) drops the seconds.
    val time = iso.substringAfter('T', "").take(5)
    // Destructuring throws when the date has fewer than three dash-separated parts, so runCatching
    // returns iso unchanged. Extra parts are ignored.
    val (y, m, d) = date.split("-")
    "$d.$m.$y" + (if (time.length == 5) ", $time" else "")
}.getOrElse { iso }

@Composable
private fun OrderDetail(order: PurchaseOrderOut, onOpenDispute: (Int) -> Unit, onStartDispute: () -> Unit) {
        val context = LocalContext.current
        val gallery = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Фото товара идёт отдельной секцией перед карточкой заказа.
            val productImages = order.productGallery()
            if (productImages.isNotEmpty()) PhotoSection("Товар", productImages) { gallery.value = productImages to it }

            // Product info
            GlassCard(Modifier.fillMaxWidth()) {
                Text(order.product_name, style = MaterialTheme.typography.titleMedium, color = Brand.text, fontWeight = FontWeight.Bold)
                // Variant label: пустой или отсутствующий блок просто не покажется.
                order.variant_label?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.size(4.dp))
                    Text(it, color = Brand.blueSoft, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.size(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(fmtDisplay(order.amount), color = Brand.text, fontWeight = FontWeight.Bold)
                    // is_auto — выдаётся с самой покупки,
                    // плашка сразу «Выдано», даже если stash-карточка ещё не прицепилась.
                    val issued = order.is_auto || order.stash != null
                    StatusPill(
                        if (issued) "Выдано" else "В обработке",
                        if (issued) Brand.green else Brand.blueSoft,
                    )
                }
                Spacer(Modifier.size(4.dp))
                Text("Куплено ${formatWhen(order.created_at)}", style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                if (!order.is_auto) Text("Код: ${order.code}", style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                if (order.product_description.isNotBlank()) {
                    Spacer(Modifier.size(8.dp))
                    Text(order.product_description, style = MaterialTheme.typography.bodyMedium, color = Brand.text)
                }
            }

            val stash = order.stash
            if (stash != null) {
                val stashPhotos = stash.images.filter { it.isNotBlank() }
                if (stashPhotos.isNotEmpty()) PhotoSection("Фото клада", stashPhotos) { gallery.value = stashPhotos to it }
                GlassCard(Modifier.fillMaxWidth()) {
                    Text("Клад", color = Brand.text, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(8.dp))
                    val area = listOfNotNull(stash.district_name, stash.city_name).joinToString(" · ")
                    if (area.isNotBlank()) Text(area, color = Brand.blueSoft, fontWeight = FontWeight.Bold)
                    if (stash.address.isNotBlank()) { Spacer(Modifier.size(4.dp)); Text(stash.address, style = MaterialTheme.typography.bodyMedium, color = Brand.text) }
                    if (stash.description.isNotBlank()) { Spacer(Modifier.size(8.dp)); Text("Как найти", style = MaterialTheme.typography.labelSmall, color = Brand.muted); Spacer(Modifier.size(2.dp)); Text(stash.description, style = MaterialTheme.typography.bodyMedium, color = Brand.text) }
                    if (stash.lat != null && stash.lng != null) {
                        Spacer(Modifier.size(8.dp))
                        // Открываем внешнее приложение по geo:-интенту.
                        SecondaryButton("Открыть на карте", onClick = {
                            val label = stash.address.ifBlank { "${stash.lat},${stash.lng}" }
                            val uri = Uri.parse("geo:${stash.lat},${stash.lng}?q=${stash.lat},${stash.lng}(${Uri.encode(label)})")
                            try { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Throwable) {}
                        })
                    }
                }
            } else {
                GlassCard(Modifier.fillMaxWidth()) { Text("Администратор скоро выложит товар, следи за обновлениями.", style = MaterialTheme.typography.bodyMedium, color = Brand.muted) }
            }

            if (order.dispute_id != null) {
                SecondaryButton("Открыть переписку по спору", { order.dispute_id?.let(onOpenDispute) })
            } else {
                SecondaryButton("Открыть спор", onStartDispute)
            }
        }

        gallery.value?.let { (imgs, start) -> ImageLightbox(imgs, start) { gallery.value = null } }
    }

@Composable
private fun OpenDisputeDialog(
    vm: AppViewModel,
    order: PurchaseOrderOut,
    reasons: List<DisputeReason>,
    onDismiss: () -> Unit,
    onCreated: (Int) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fallback reasons when the server sent none
    val reasonOptions = reasons.ifEmpty {
        listOf(
            DisputeReason("not_found", "Не нашёл клад"),
            DisputeReason("quality", "Проблема с качеством"),
            DisputeReason("quantity", "Не тот вес или количество"),
            DisputeReason("other", "Другое"),
        )
    }
    val reason = remember { mutableStateOf(reasonOptions.first().key) }
    val text = remember { mutableStateOf("") }
    val media = remember { mutableStateOf<Pair<String, String>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            scope.launch { uploadMediaPicked(busy, ctx, uri, vm, media, err) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Brand.surface,
        confirmButton = {
            PrimaryButton(
                "Отправить",
                onClick = {
                    err.value = null
                    scope.launch { openDisputeSubmit(busy, vm, order, reason, text, media, onCreated, err) }
                },
                loading = busy.value,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = {
            Text(
                "Спор по заказу ${order.code}",
                color = Brand.text,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Что случилось?",
                    color = Brand.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                reasonOptions.forEach { r ->
                    val selected = r.key == reason.value
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) Brand.blue.copy(alpha = 0.18f)
                                else Brand.surface2,
                            )
                            .clickable { reason.value = r.key }
                            .padding(
                                horizontal = 12.dp,
                                vertical = 9.dp,
                            ),
                    ) {
                        Text(
                            r.label,
                            color = if (selected) Brand.blueSoft else Brand.text,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    placeholder = { Text("Опишите проблему") },
                    maxLines = 4,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Brand.text,
                        unfocusedTextColor = Brand.text,
                        focusedContainerColor = Brand.surface2,
                        unfocusedContainerColor = Brand.surface2,
                        focusedBorderColor = Brand.blue,
                        unfocusedBorderColor = Brand.border,
                        cursorColor = Brand.blueSoft,
                    ),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                SecondaryButton(
                    if (media.value == null) "Прикрепить фото или видео" else "Файл прикреплён ✓",
                    onClick = {
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                        )
                    },
                )
                ErrorText(err.value)
            }
        },
    )
}

private suspend fun openDisputeSubmit(
    busy: MutableState<Boolean>,
    vm: AppViewModel,
    order: PurchaseOrderOut,
    reason: MutableState<String>,
    text: MutableState<String>,
    media: MutableState<Pair<String, String>?>,
    onCreated: (Int) -> Unit,
    error: MutableState<String?>,
) {
    busy.value = true
    // Any exception from the request is caught here, so busy is always cleared below and the
    // failure message goes to error instead of escaping.
    runCatching {
        vm.api.openDispute(
            OpenDisputeIn(
                order.id,
                reason.value,
                text.value.trim(),
                media.value?.first,
                media.value?.second,
            )
        )
    }.onSuccess { onCreated(it.id) }
        .onFailure { error.value = it.message }
    busy.value = false
}

private suspend fun uploadMediaPicked(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    vm: AppViewModel,
    media: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        val r = context.contentResolver
        // Falls back to image/jpeg when the type is unknown, which also picks the .jpg name.
        val mime = r.getType(uri) ?: "image/jpeg"
        // A null stream throws inside runCatching and shows up as an error.
        val bytes = r.openInputStream(uri)!!.use { it.readBytes() }
        val name = when {
            // Any video is named .mp4 whatever its actual container.
            mime.startsWith("video/") -> "dispute.mp4"
            mime == "image/gif" -> "dispute.gif"
            mime == "image/png" -> "dispute.png"
            else -> "dispute.jpg"
        }
        vm.api.uploadChat(bytes, name, mime)
    }.onSuccess { u ->
        media.value = u.url to (u.media_type ?: "image")
    }.onFailure { error.value = it.message }
    busy.value = false
}
