/*
 * Draws the top bar: the brand mark at the left, then a language dropdown and a two-option
 * currency selector at the right. Both controls read the current value from AppSettings while
 * composing and write choices back through AppSettings.setLang and setCurrency. Only LanguageMenu
 * keeps local state, a remembered flag for whether its menu is open.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.ui.AppSettings
import com.fenneria.ui.Loc
import com.fenneria.ui.theme.Brand

/** Top bar: language switcher + currency toggle. */
@Composable fun TopSwitcherBar() {
    Row(
        Modifier.fillMaxWidth().background(Brand.bg.copy(alpha = 0.95f))
            .statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        BrandLogoMark(30)
        // The weight(1f) spacer takes all leftover width, pushing the two controls to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        LanguageMenu()
        // A Spacer with 4.dp horizontal padding on each side measures 8.dp wide, giving an 8.dp
        // gap between the two controls.
        Spacer(Modifier.padding(horizontal = 4.dp))
        CompactCurrencyToggle()
    }
}

@Composable fun LanguageMenu() {
    // Remembered so the open flag survives recomposition; clicking the chip sets it true, and
    // dismissing or picking an item sets it false.
    var open by remember { mutableStateOf(false) }
    val current = AppSettings.lang.value
    // The Box holds both the chip and the menu, so the DropdownMenu is positioned relative to the
    // chip.
    Box {
        Row(
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The chip shows the flag, the uppercased code such as "EN", and a down arrow.
            Text(Loc.flag(current), fontSize = 13.sp)
            Text(current.uppercase(), color = Brand.text.copy(alpha = 0.85f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text("▾", color = Brand.muted, fontSize = 10.sp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each entry in Loc.supported becomes one item, and the entry whose code equals
            // current is drawn semibold; picking an item stores its code before closing the menu.
            Loc.supported.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            Loc.flag(item.code) + "  " + item.code.uppercase(),
                            fontWeight = if (item.code == current) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    },
                    onClick = { AppSettings.setLang(item.code); open = false },
                )
            }
        }
    }
}

@Composable fun CompactCurrencyToggle() {
    val current = AppSettings.currency.value
    // Maps "PLN" to "zł" and leaves any other code, such as "USDT", unchanged.
    fun label(code: String) = if (code == "PLN") "zł" else code
    Row(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There are always exactly these two options; if current matches neither, no option is
        // highlighted.
        listOf("PLN", "USDT").forEach { code ->
            val active = current == code
            // A click calls setCurrency even when the option is already active.
            Box(
                Modifier.clip(RoundedCornerShape(9.dp))
                    .background(if (active) Brand.blue else Color.Transparent)
                    .clickable { AppSettings.setCurrency(code) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // The active option gets white text on Brand.blue, and the inactive one 60%-alpha
                // text on a transparent background.
                Text(label(code), color = if (active) Brand.white else Brand.text.copy(alpha = 0.60f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
