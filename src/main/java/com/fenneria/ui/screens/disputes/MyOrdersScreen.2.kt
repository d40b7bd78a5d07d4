package com.fenneria.ui.screens.disputes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.data.PurchaseOrderOut
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.components.GlassCard
import com.fenneria.ui.components.fmtDisplay
import com.fenneria.ui.theme.Brand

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
            val img = o.productGallery().firstOrNull()?.let { toMediaUrl(it) }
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
