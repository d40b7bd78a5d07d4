package com.fenneria.ui.screens.disputes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.R
import com.fenneria.data.DisputeReason
import com.fenneria.data.PurchaseOrderOut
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
                    list.firstOrNull { it.order_id == openOrderId }?.let { opened = it }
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
                    // order_id is the item key, so ids must be unique in the list. LazyColumn
                    // throws on duplicate keys.
                    items(list, key = { it.order_id }) { o ->
                        Card(
                            onClick = { opened = o },
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                Brand.surface.copy(alpha = 0.35f),
                                contentColor = Brand.text,
                            ),
                        ) {
                            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The spacer is added only with the image, so text starts at
                                    // the card edge when there is no image.
                                    if (o.product_image != null) {
                                        AsyncImage(mediaUrl(o.product_image), o.product_name,
                                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                                            contentScale = ContentScale.Crop)
                                        Spacer(Modifier.width(10.dp))
                                    }
                                    Column(Modifier.weight(1f)) {
                                        Text(o.product_name, color = Brand.text, fontWeight = FontWeight.SemiBold,
                                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        stringResource(R.string.my_orders_number, o.order_id),
                                        color = Brand.text.copy(alpha = 0.45f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(
                                        stringResource(R.string.my_orders_seller, o.seller_name),
                                        color = Brand.text.copy(alpha = 0.6f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    }
                                    IconButton(onClick = { deleteFor = o }) {
                                        Icon(Icons.Filled.Delete, null, tint = Brand.muted)
                                    }
                                }
                                Spacer(Modifier.height(10.dp))
                                // Статус — отдельной строкой под текстом.
                                StatusPill(o.status, Brand.muted)
                            }
                        }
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
                            runCatching { vm.api.deleteMyOrder(o.order_id) }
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
