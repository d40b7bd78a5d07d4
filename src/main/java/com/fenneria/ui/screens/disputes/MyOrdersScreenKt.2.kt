package com.fenneria.ui.screens.disputes

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.ImageLightbox
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.theme.Brand

@Composable
private fun OrderDetail(order: PurchaseOrderOut, onOpenDispute: (Int) -> Unit, onStartDispute: () -> Unit) {
        val context = LocalContext.current
        val gallery = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }

        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Фото товара идёт отдельной секцией перед карточкой заказа.
            val productImages = productGallery(order)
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
