package com.fenneria.ui.screens.disputes

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenneria.AppViewModel
import com.fenneria.data.DisputeReason
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.theme.Brand

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** My purchases (buyer view) with an "open dispute" dialog. */
@Composable
fun MyOrdersScreen(vm: AppViewModel) {
    val refreshing = vm.ordersRefreshing.collectAsState()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.bg),
        contentPadding = PaddingValues(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        item {
            LaunderSectionHeader("Мои заказы", "найденные и купленные карты")
        }
        item {
            loadStateItem(
                vm = vm,
                state = vm.purchases.collectAsState(),
                reload = { vm.refreshPurchases() },
                contentType = "purchases",
            ) { orders ->
                if (orders.isEmpty()) {
                    SectionCard {
                        LaunderEmpty(
                            title = "Пока пусто",
                            subtitle = "Оформите заказ, и он появится здесь для отслеживания.",
                        )
                    }
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) { orders.forEach { order -> LaunderMyOrderRow(order = order) } }
                }
            }
        }
    }
}

@Composable
private fun LaunderMyOrderRow(order: PurchaseOrderOut) {
    Surface(
        color = Brand.surface2,
        contentColor = Brand.text,
        shape = RoundedCornerShape(Radii.md),
        border = BorderStroke(1.dp, Brand.border),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            modifier = Modifier.padding(Spacing.sm),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "Заказ ${order.code}",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = Brand.text,
                    )
                    Text(
                        text = "${order.products.size} позиция(й)",
                        style = MaterialTheme.typography.bodySmall,
                        color = Brand.muted,
                    )
                }
                PillKPISmall(
                    label = "Сумма",
                    value = "${order.subtotalUsd.format2()} ${order.currency}",
                    accent = Brand.gold,
                    ok = "В работе"
                        .contains("закрыт", ignoreCase = true),
                )
            }
            order.products.forEach { p ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = p.card.title,
                        style = MaterialTheme.typography.bodySmall,
                        color = Brand.muted,
                    )
                    Text(
                        text = "${p.priceUsd.format2()} x1",
                        style = MaterialTheme.typography.bodySmall,
                        color = Brand.muted,
                    )
                }
            }
            LaunderDivider()
        }
    }
}

@Composable
private fun PillKPISmall(label: String, value: String, accent: Color, ok: Boolean) {
    LaunderPill(
        text = "$label · $value",
        tone = if (ok) PillTone.Ok else PillTone.Warn,
    )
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
    var reason by remember { mutableStateOf(reasonOptions.first().key) }
    var text by remember { mutableStateOf("") }
    var media by remember { mutableStateOf<Pair<String, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                busy = true
                try {
                    val r = vm.uploadDisputeMedia(ctx, uri)
                    media = r["filename"].orEmpty() to r["mime"].orEmpty()
                } catch (e: Exception) {
                    err = e.message ?: "Не удалось загрузить"
                } finally {
                    busy = false
                }
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Brand.surface,
        confirmButton = {
            PrimaryButton(
                "Отправить",
                onClick = {
                    scope.launch {
                        busy = true
                        err = null
                        try {
                            val d = withContext(Dispatchers.IO) {
                                vm.openDispute(
                                    purchaseId = order.id,
                                    reason = reason,
                                    text = text,
                                    mediaFilename = media?.first.orEmpty(),
                                    mediaContentType = media?.second.orEmpty(),
                                )
                            }
                            onCreated(d.id)
                        } catch (e: Exception) {
                            err = e.message ?: "Не удалось создать спор"
                        } finally {
                            busy = false
                        }
                    }
                },
                loading = busy,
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
                    val selected = r.key == reason
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) Brand.blue.copy(alpha = 0.18f)
                                else Brand.surface2,
                            )
                            .clickable { reason = r.key }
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
                    value = text,
                    onValueChange = { text = it },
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
                    if (media == null) "Прикрепить фото или видео" else "Файл прикреплён ✓",
                    onClick = {
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                        )
                    },
                )
                ErrorText(err)
            }
        },
    )
}
