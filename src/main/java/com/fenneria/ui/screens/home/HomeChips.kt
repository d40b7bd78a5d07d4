/*
 * Two small chips for the home screens: a selectable filter chip that reports its value on tap,
 * and a read-only label showing one currency rate.
 */
package com.fenneria.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenneria.data.CurrencyRate
import com.fenneria.ui.components.fmtNum
import com.fenneria.ui.theme.Brand

/** One filter chip: [option] is (value, label); it is highlighted when its value is [selected]. */
@Composable
internal fun ChipOption(option: Pair<Int?, String>, selected: Int?, onSelect: (Int?) -> Unit) {
    // Selection is plain equality of values, so a null option is active when selected is null;
    // e.g. option (null, "All") with selected null is highlighted.
    val active = option.first == selected
    Text(
        option.second,
        color = if (active) Brand.white else Brand.text,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (active) Brand.blue else Brand.surface)
            .border(1.dp, if (active) Brand.blue else Brand.border, RoundedCornerShape(12.dp))
            .clickable { onSelect(option.first) }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** A currency rate: how many USDT one unit of the currency is worth. */
@Composable
internal fun RateChip(r: CurrencyRate) {
    // The label is the code, then rate_rub formatted by fmtNum, then USDT; the chip has no click
    // action.
    Text(
        "1 ${r.code} = ${fmtNum(r.rate_rub)} USDT",
        color = Brand.muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Brand.surface2).padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
