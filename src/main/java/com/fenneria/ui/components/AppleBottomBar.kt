/*
 * Draws a floating, rounded bar of equal-width tabs above the navigation bar. The tab whose route
 * equals currentRoute is tinted and gets a faint blue background, and tapping any tab passes its
 * route to onNavigate. Each tab's icon can carry a red badge whose count comes from the badges
 * map, keyed by the same route strings.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.ui.theme.Brand

/** One tab of the bottom bar: the route it opens, its label and icon. */
data class BottomTab(val route: String, val label: String, val icon: ImageVector)

/**
 * The floating bottom bar (about 80 dp tall with its margins; screens leave ~110 dp for it).
 * [badges] maps a tab's route to an unread count shown on its icon.
 */
@Composable
fun AppleBottomBar(
    tabs: List<BottomTab>,
    currentRoute: String,
    onNavigate: (String) -> Unit,
    badges: Map<String, Int> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    /**
     * Padding before clip works as an outer margin around the bar, while the padding after the
     * border is the inner space between the bar's edge and the tabs.
     */
    Row(
        modifier.navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp).fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Brand.surface.copy(alpha = 0.96f))
            .border(1.dp, Brand.border, RoundedCornerShape(26.dp))
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs are drawn in list order; if two tabs share a route, both are highlighted together.
        tabs.forEach { tab ->
            val selected = tab.route == currentRoute
            val tint = if (selected) Brand.blueSoft else Brand.muted
            // weight(1f) gives every tab an equal share of the row whatever its label length; the
            // unselected background is the surface colour at zero alpha, so it shows as
            // transparent.
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(20.dp))
                    .background(if (selected) Brand.blue.copy(alpha = 0.16f) else Brand.surface.copy(alpha = 0f))
                    .clickable(role = Role.Tab) { onNavigate(tab.route) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    // The icon has no description of its own; the label text below names the tab.
                    Icon(tab.icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                    // A route missing from badges counts as zero, and zero or negative counts show
                    // no badge.
                    val count = badges[tab.route] ?: 0
                    if (count > 0) {
                        // The badge is pinned to the icon's top-end corner and shifted 8 dp right
                        // and 4 dp up so it overlaps the icon edge.
                        Box(
                            Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-4).dp)
                                .clip(CircleShape).background(Brand.red).padding(horizontal = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Counts above 99 are capped in the label: 150 shows as "99+", while
                            // 99 shows as "99".
                            Text(if (count > 99) "99+" else count.toString(), color = Brand.white, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // One line only, so a long label cannot wrap and make one tab taller than the
                // others.
                Text(tab.label, color = tint, fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}
