/*
 * Renders one step of a two-step location picker inside animated content. With no city chosen, it
 * lists every city with its district count, and picking one stores that city in the shared
 * stepCity state. With a city chosen, it lists that city's districts with their counts and hands
 * the picked city and district to onPick. Going back clears stepCity.
 */
package com.fenneria.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenneria.data.City
import com.fenneria.data.District
import com.fenneria.ui.Loc

// Animated step of the location picker: the city list, or the districts of the chosen city.
internal class LocationPickerSheetContent(
    private val cities: List<LiveCity>,
    private val selectedDistrictId: Int?,
    private val onPick: (City, District) -> Unit,
    private val stepCity: MutableState<LiveCity?>,
) {
    /**
     * The animated content supplies the current stepCity value as state, so each change to
     * stepCity swaps the list shown.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, state: LiveCity?) {
        // Picks are matched back to items by id. In the city list, an id with no match sets
        // stepCity to null. In the district list, it calls nothing. The remember keys rebuild each
        // pick callback when its list or handler changes.
        if (state == null) PlaceList(
            title = Loc.t("product.city"),
            emptyText = Loc.t("product.no_cities"),
            items = cities.map { Triple(it.city.id, it.city.name, it.districts.size) },
            selectedId = null,
            secondaryText = remember { { n: Int -> "$n ${districtWord(n)}" } },
            secondaryOnEnd = true,
            onPick = remember(cities) { { id -> stepCity.value = cities.firstOrNull { it.city.id == id } } },
            chevron = true,
        ) else PlaceList(
            title = state.city.name,
            emptyText = Loc.t("product.no_districts"),
            items = state.districts.map { (d, n) -> Triple(d.id, d.name, n) },
            selectedId = selectedDistrictId,
            secondaryText = remember { { n: Int -> "$n ${Loc.t("home.pcs")}" } },
            secondaryOnEnd = false,
            onPick = remember(state, onPick) {
                { id -> state.districts.firstOrNull { it.first.id == id }?.first?.let { onPick(state.city, it) } }
            },
            // Going back returns to the city list.
            onBack = remember { { stepCity.value = null } },
        )
    }
}
