/*
 * Provides the place-selection UI: a field that shows the current city and district and opens a
 * picker, a bottom sheet that moves from a city step to a district step, and a list that serves
 * either step. The sheet holds one piece of state, the city whose districts are open, where null
 * means the city step. That state is handed to LocationPickerSheetContent, which the sheet's
 * AnimatedContent calls with whichever step is active. PlaceList filters its items by name, marks
 * the selected id and reports a tapped id through onPick. districtWord chooses a one, few or many
 * form for a district count.
 */
package com.fenneria.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.fenneria.data.City
import com.fenneria.data.District
import com.fenneria.ui.Loc
import com.fenneria.ui.theme.Brand

/** A tappable "Place" row showing the chosen city & district, or a prompt to
 *  pick a city. */
@Composable
fun LocationSelectField(
    cityName: String?,
    districtName: String?,
    onClick: () -> Unit,
) {
    // Read here because the click lambda runs outside composition, where composition locals can't
    // be read; clearing focus first drops focus from any text field before the picker is opened.
    val focus = LocalFocusManager.current
    // Both names must be non-blank, so a city with a null or blank district still shows the
    // prompt; this check is also what keeps the !! calls below from throwing.
    val chosen = !cityName.isNullOrBlank() && !districtName.isNullOrBlank()
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            Loc.t("product.place"),
            color = Brand.muted,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.size(6.dp))
        // Clip comes before background and clickable so both the fill and the ripple follow the
        // 16dp corners; padding comes last so the whole padded area is tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Brand.surface)
                .clickable {
                    focus.clearFocus()
                    onClick()
                }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative only, with no content description; the tint switches to blueSoft once a
            // place is chosen.
            Icon(
                imageVector = Icons.Filled.Place,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (chosen) Brand.blueSoft else Brand.muted,
            )
            // weight(1f) takes the leftover width so the trailing arrow stays pinned to the end.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                // City sits on a small muted line above the bold district, so the district reads
                // as the main value.
                if (chosen) {
                    Text(
                        text = cityName!!,
                        color = Brand.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = districtName!!,
                        color = Brand.text,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // Shown whenever either name is missing or blank.
                    Text(
                        text = Loc.t("product.pick_city"),
                        color = Brand.text,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = Brand.muted,
            )
        }
    }
}

/**
 * A two-step city/district picker in a modal bottom sheet.
 *
 *   1. City list (the live-city catalog), with a search field.
 *   2. The city's districts — tap one and both are returned at once.
 *      A back arrow returns to the city list.
 *
 * @param cities          The live-city catalog.
 * @param selectedDistrictId A pre-selected district to highlight, or null.
 * @param onPick          Called with the chosen city + district.
 * @param onDismiss       Called to close without a choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationPickerSheet(
    cities: List<LiveCity>,
    selectedDistrictId: Int?,
    onPick: (City, District) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully at once instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The content receives this same state object, so it can switch steps by writing it, and the
    // value lasts across recompositions while the sheet stays in composition.
    val stepCity = remember { mutableStateOf<LiveCity?>(null) }
    // Rebuilt only when cities, the selected district or onPick change; onDismiss is not a key,
    // and stepCity keeps its value across rebuilds because it is remembered separately.
    val content = remember(cities, selectedDistrictId, onPick) {
        LocationPickerSheetContent(cities, selectedDistrictId, onPick, stepCity)
    }

    // Closing by swipe, scrim tap or back goes straight to onDismiss, and no pick is reported.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Brand.surface,
    ) {
        // navigationBarsPadding keeps the last rows above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // LocationPickerSheetContent draws each step: the cities, or the chosen city's districts.
            AnimatedContent(
                targetState = stepCity.value,
                transitionSpec = {
                    if (targetState != null) {
                        // Moving forward to districts, the new step enters from a full width to
                        // the right while the old one drifts left by a third; on a 1080px-wide
                        // sheet it ends at -360px.
                        slideInHorizontally { it } togetherWith slideOutHorizontally { -it / 3 }
                    } else {
                        // Moving back to cities is the mirror image: the city list enters from the
                        // left and the district list slides right by a third.
                        slideInHorizontally { -it } togetherWith slideOutHorizontally { it / 3 }
                    }
                },
                label = "place-step",
                content = { active -> content(this, active) },
            )
        }
    }
}

/**
 * A titled list of selectable places, with a back arrow on the district step and a search field
 * on the city step (the one without a back arrow). Selected rows show a check + a soft blue tint.
 * Rows are keyed by the place id; [secondaryText] turns each item's count into its second line
 * (or its trailing text when [secondaryOnEnd]).
 */
@Composable
internal fun PlaceList(
    title: String,
    emptyText: String,
    items: List<Triple<Int, String, Int>>,   // (id, name, count)
    selectedId: Int?,
    secondaryText: (Int) -> String,
    secondaryOnEnd: Boolean,
    onPick: (id: Int) -> Unit,
    chevron: Boolean = false,
    onBack: (() -> Unit)? = null,
) {
    // A list given a back arrow is the district step and gets no search field; a list without one
    // is searchable.
    val searchable = onBack == null
    // The query is held in this list's composition, so it starts empty again whenever this list
    // leaves composition.
    var query by remember { mutableStateOf("") }
    // Filter by name.
    val filtered = remember(items, query) {
        // The blank check runs on the raw query, so whitespace-only input shows every item;
        // otherwise the trimmed query is matched anywhere in the name, ignoring case, so " ber "
        // matches both "Berlin" and "Oberhausen".
        val q = query
        if (q.isBlank()) items
        else items.filter { (_, name, _) ->
            name.contains(q.trim(), ignoreCase = true)
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                // 40dp touch target with 8dp inner padding leaves a 24dp glyph; clipping to a
                // circle keeps the ripple round.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = Loc.t("product.back_to_cities"),
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onBack)
                        .padding(8.dp),
                    tint = Brand.text,
                )
            }
            Text(
                text = title,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                color = Brand.text,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }

        // Only the city step is searchable, so district lists are shown unfiltered.
        if (searchable) {
            // Single-line field; each edit updates query, which reruns the filter above on the
            // next composition.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(Loc.t("product.city_search"), color = Brand.muted) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = Brand.muted) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {}),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Brand.text,
                    unfocusedTextColor = Brand.text,
                    focusedContainerColor = Brand.surface2,
                    unfocusedContainerColor = Brand.surface2,
                    focusedBorderColor = Brand.blue,
                    unfocusedBorderColor = Brand.border,
                ),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // Covers both an empty item list and a query with no matches, and shows the same emptyText
        // in either case.
        if (filtered.isEmpty()) {
            Text(
                emptyText,
                color = Brand.muted,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
            )
        } else {
            // Capped at 420dp, so a long list scrolls inside the sheet while a short one takes
            // only its own height; ids must be unique within the filtered list, because LazyColumn
            // rejects two items with the same key.
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are the place ids; a row's click hands its id to onPick.
                items(
                    filtered.size,
                    key = PlaceListItemKey({ (it as Triple<*, *, *>).first!! }, filtered),
                    contentType = PlaceListItemContentType({ "place" }, filtered),
                ) { i ->
                    val (id, name, count) = filtered[i]
                    // A null selectedId highlights nothing; otherwise any row whose id equals it
                    // is highlighted.
                    val sel = selectedId != null && selectedId == id
                    // Same order as the field above: clip first so the background and ripple share
                    // the 16dp corners.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (sel) Brand.surface2 else Brand.surface)
                            .clickable(onClick = PlaceListItemClick(onPick, id))
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count is formatted once per row and placed either under the name or
                        // at the row's end, as secondaryOnEnd decides.
                        val extra = secondaryText(count)
                        // weight(1f) gives the name column the free width and pushes the trailing
                        // text and icon to the end.
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = name,
                                color = Brand.text,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                            if (!secondaryOnEnd) Text(extra, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                        }
                        if (secondaryOnEnd) {
                            Text(
                                text = extra,
                                color = Brand.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The check wins over the chevron, so a selected row never shows a chevron
                        // even when chevron is true.
                        if (sel) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Brand.blueSoft,
                            )
                        } else if (chevron) {
                            Icon(
                                imageVector = Icons.Filled.ChevronRight,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Brand.muted,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Picks the one / few / many plural form for a district count. */
internal fun districtWord(n: Int): String {
    // The form depends on the last digit and on the last two digits together.
    val mod10 = n % 10
    val mod100 = n % 100
    // Numbers that fall through both branches, such as 0, 5 to 20 and 25, take the many form; a
    // negative n gives negative remainders in Kotlin (-1 % 10 is -1), so it also lands there.
    return when {
        // 1, 21 and 101 give the one form, while 11 is excluded by the 11..19 range and gives
        // many.
        mod100 !in 11..19 && mod10 == 1 -> Loc.t("product.district_one")
        // 2, 3, 4, 22 and 104 give the few form, while 12 to 14 are excluded and give many.
        mod100 !in 11..19 && mod10 in 2..4 -> Loc.t("product.district_few")
        else -> Loc.t("product.district_many")
    }
}
