/*
 * Shared Compose building blocks for the fenneria UI, all drawn in Brand colours. GlassCard is the
 * common bordered, flat surface, and KpiTile builds on it to show a label over a large value.
 * BadgePill draws a tinted capsule. OperatorPickerDialog lists operators as tappable rows and
 * passes the chosen row's url to onPick. Each row's accent colour and icon come from the two
 * read-only palettes above, chosen by the row's position.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenneria.data.OperatorItem
import com.fenneria.ui.Loc
import com.fenneria.ui.theme.Brand

// Assign a color + icon per operator slot so they stay consistent.
private val operatorColors = listOf(
    Brand.blueSoft,
    Color(0xFFE53935),   // red
    Color(0xFF43A047),   // green
    Color(0xFFFFA726),   // orange
    Color(0xFF8E24AA),   // purple
    Color(0xFF00ACC1),   // cyan
)
/**
 * Holds four icons against six colours, and both lists are indexed modulo their own size, so they
 * cycle apart. Index 5 gets cyan with LocationCity, and index 6 wraps to blueSoft with Place.
 */
private val operatorIcons: List<ImageVector> = listOf(
    Icons.Filled.Place,
    Icons.Filled.LocationCity,
    Icons.Filled.Place,
    Icons.Filled.LocationCity,
)

/** Rounded surface card with a thin border; clickable when [onClick] is given. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The same shape is used for the clip and for the Card, so the background and the border
    // follow one 18dp outline.
    val shape = RoundedCornerShape(18.dp)
    val mod = modifier.clip(shape).background(Brand.surface)
    // The onClick overload of Card is the one that makes the card clickable, so the two calls
    // cannot be merged by passing a null handler.
    if (onClick != null) {
        // A pressedElevation of 0dp keeps the clickable card flat when pressed, matching the
        // non-clickable branch.
        Card(
            onClick = onClick,
            modifier = mod,
            shape = shape,
            colors = CardDefaults.cardColors(containerColor = Brand.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
            border = BorderStroke(1.dp, Brand.border),
        ) {
            // Both branches wrap content in the same 14dp-padded Column, so callers lay children
            // out vertically either way.
            Column(Modifier.padding(14.dp)) { content() }
        }
    } else {
        Card(
            modifier = mod,
            shape = shape,
            colors = CardDefaults.cardColors(containerColor = Brand.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, Brand.border),
        ) {
            Column(Modifier.padding(14.dp)) { content() }
        }
    }
}

/** Full-width card showing a small label above a large bold value. */
@Composable
fun KpiTile(label: String, value: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is chained after the caller's modifier, so the tile always spans the available
    // width whatever the caller passes.
    GlassCard(modifier.fillMaxWidth()) {
        Text(label, color = Brand.muted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.size(4.dp))
        Text(
            value,
            color = Brand.text,
            style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Bold),
        )
    }
}

/** Brand-coloured pill badge. */
@Composable
fun BadgePill(text: String, color: Color = Brand.blue) {
    // A 999dp corner radius is larger than any pill height here, so the shape draws fully rounded
    // ends. The fill uses 15% alpha and the border 35% alpha of the same colour, and the text uses
    // it at full strength.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.15f),
        border = androidx.compose.foundation.BorderStroke(1.dp, color.copy(alpha = 0.35f)),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Operator picker dialog with colorful icon circles per option.
 */
@Composable
fun OperatorPickerDialog(
    operators: List<OperatorItem>,
    onDismiss: () -> Unit,
    onPick: (url: String) -> Unit,
) {
    // confirmButton is empty, so the dialog's only actions are tapping a row or Cancel. Tapping a
    // row calls onPick but not onDismiss, so closing the dialog after a pick is left to the
    // caller. With an empty operators list, only the title and Cancel appear.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = {
            Text(
                Loc.t("operator.choose"),
                color = Brand.text,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                operators.forEachIndexed { i, op ->
                    val c = operatorColors[i % operatorColors.size]
                    // The icon is picked by position, not by operator, so reordering the list
                    // changes each operator's icon and colour.
                    val ico = operatorIcons[i % operatorIcons.size]
                    // clickable comes after clip and before padding, so the ripple stays inside
                    // the rounded corners and the padded area is also tappable.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(Brand.surface2)
                            .clickable { onPick(op.url) }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .clip(CircleShape)
                                .background(c.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // contentDescription is null because the label text next to the icon
                            // already names the option.
                            Icon(ico, contentDescription = null,
                                 Modifier.size(22.dp),
                                 tint = c)
                        }
                        Text(op.label,
                             color = Brand.text,
                             fontWeight = FontWeight.SemiBold,
                             style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Loc.t("common.cancel")) }
        },
        containerColor = Brand.surface,
    )
}
