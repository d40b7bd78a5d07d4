/*
 * Shows a user's public profile inside a modal bottom sheet. UserProfileSheet loads the profile
 * through Api once per target in a LaunchedEffect and keeps three remembered values, profile,
 * loading and error, which together pick what the sheet shows: a spinner, the error text passed to
 * ErrorText, or ProfileBody. ProfileBody lays out the avatar with its online dot, the name, bio,
 * status and role pills, join and last-seen lines and an activity card, built from the small
 * private composables below. The time helpers turn server timestamps into Instants and fall back
 * to fixed text when parsing fails.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenneria.data.Api
import com.fenneria.data.UserPublicProfile
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.theme.Brand
import java.util.Locale

/**
 * Модалка профиля пользователя.
 * Загружает профиль по userId, а если его нет — по username.
 */
@Composable
fun UserProfileSheet(
    api: Api,
    target: ProfileTarget,
    onDismiss: () -> Unit,
) {
    val sheet = rememberModalBottomSheetState()
    // The three states are reset together at the start of every load. loading starts as true, so
    // the first frame shows the spinner rather than an empty sheet.
    var profile by remember { mutableStateOf<UserPublicProfile?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on target, so a new target cancels the running load and starts again. The reset below
    // clears the previous user's profile and error before the new request finishes.
    LaunchedEffect(target) {
        loading = true
        error = null
        profile = null
        runCatching {
            // userId wins whenever it is set. The username is used only when userId is null and
            // the username is not blank; a null userId with a username of only spaces throws, and
            // that message ends up in error.
            profile = when {
                target.userId != null -> api.userProfile(target.userId)
                !target.username.isNullOrBlank() -> api.userProfileByUsername(target.username)
                else -> throw IllegalStateException("Нет данных профиля")
            }
        }.onFailure { error = it.message }
        // onFailure does not rethrow, so loading is cleared after both a successful and a failed
        // request.
        loading = false
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = Brand.bg) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Профиль", color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(16.dp))

            // Order matters: loading hides everything else, then error beats profile. If nothing
            // is loading, there is no error and profile is null, only the title is shown.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.padding(24.dp),
                    color = Brand.blue,
                )
                // The !! is needed because properties delegated with by cannot be smart-cast after
                // the null check.
                error != null -> ErrorText(error!!)
                profile != null -> ProfileBody(profile!!)
            }
        }
    }
}

@Composable
private fun ProfileBody(p: UserPublicProfile) {
    // аватар + онлайн-точка в углу
    Box(contentAlignment = Alignment.BottomEnd) {
        ProfileAvatarBubble(p.username, p.avatar_url, size = 72)
        // BottomEnd alignment in the parent Box pins this 14dp dot to the avatar's lower-right
        // corner. The 2dp border in the sheet colour draws a ring that separates it from the
        // avatar.
        Box(
            Modifier
                .size(14.dp)
                .clip(CircleShape)
                .background(if (p.is_online) Brand.green else Brand.muted)
                .border(2.dp, Brand.bg, CircleShape),
        )
    }
    Spacer(Modifier.height(10.dp))

    Text(p.username, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)

    // The bio and its spacer are skipped when bio is null, empty or only whitespace.
    if (!p.bio.isNullOrBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(
            p.bio,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusPill(online = p.is_online)
        // Only the exact strings admin and moderator get a badge: red for admin, blueSoft for
        // moderator. Any other role shows just the status pill.
        if (p.role == "admin" || p.role == "moderator") {
            val tone = if (p.role == "admin") Brand.red else Brand.blueSoft
            Text(
                p.role.uppercase(Locale.getDefault()),
                color = tone,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(tone.copy(alpha = 0.15f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    Text("На сайте с ${formatDate(p.created_at)}", color = Brand.muted, fontSize = 12.sp)
    // The last-seen line appears only while the user is offline, because the pill already says
    // online.
    if (!p.is_online) {
        Text(
            "Был(а) ${relativeTime(p.last_seen_at)}",
            color = Brand.muted.copy(alpha = 0.85f),
            fontSize = 11.sp,
        )
    }

    Spacer(Modifier.height(16.dp))
    // блок «Активность»
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(listOf(Brand.surface, Brand.surface2)),
            )
            .border(1.dp, Brand.border, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Активность", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Both values come straight from the profile and are shown as plain integers with no
            // formatting.
            StatCell("Раундов", p.casino_stats.rounds_total.toString())
            StatCell("Рефералы", p.referrals_count.toString())
        }
    }
}

/**
 * Локальный аватар с fallback'ом на инициал.
 */
@Composable
private fun ProfileAvatarBubble(name: String, avatarUrl: String?, size: Int) {
    // A null avatarUrl skips the conversion and goes straight to the initial fallback. A null from
    // toMediaUrl is treated the same way.
    val media = avatarUrl?.toMediaUrl()
    if (media != null) {
        AsyncImage(
            model = media,
            contentDescription = name,
            modifier = Modifier
                .size(size.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            Modifier
                .size(size.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Brand.blue, Brand.blueDark))),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name.take(1).uppercase(),
                color = Color.White,
                fontSize = (size / 3).sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

@Composable
private fun StatusPill(online: Boolean) {
    // The same tone tints the pill background at 12% alpha, the dot and the label, so online and
    // offline are told apart by colour as well as by text.
    val tone = if (online) Brand.green else Brand.muted
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(tone.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(tone))
        Text(
            if (online) "Онлайн" else "Оффлайн",
            color = tone,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
private fun StatCell(title: String, value: String, color: Color = Color.White) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text(title, color = Brand.muted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * Maps a game key to a label with an emoji. Unknown keys are returned unchanged.
 */
private fun gameLabel(key: String): String = when (key) {
    "olympus" -> "⚡ Olympus Fortune"
    "durak" -> "🃏 Дурак"
    "poker" -> "♠ Покер"
    "wheel" -> "🎡 Колесо"
    "spin" -> "🎰 Спин"
    "books" -> "📚 Книги"
    else -> key
}

private fun formatDate(iso: String): String = try {
    // Normalises the timestamp before parsing: a space between date and time becomes T, and Z is
    // appended when it is missing. A value like yyyy-MM-dd HH:mm:ss is therefore read as UTC and
    // then shown in the device's zone as d MMM yyyy with Russian month names.
    val ts = iso.replace(" ", "T").let { if (it.endsWith("Z")) it else "${it}Z" }
        .let { java.time.Instant.parse(it) }
    java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy", Locale("ru"))
        .format(java.time.ZonedDateTime.ofInstant(ts, java.time.ZoneId.systemDefault()))
} catch (e: Throwable) {
    // If parsing fails, the first ten characters are returned, which is the date part of an
    // ISO-style string.
    iso.take(10)
}

private fun relativeTime(iso: String): String {
    return try {
        // Uses the same normalisation as formatDate, so both functions read a given timestamp the
        // same way.
        val instant = java.time.Instant.parse(iso.replace(" ", "T").let { if (it.endsWith("Z")) it else "${it}Z" })
        val diffMin = java.time.temporal.ChronoUnit.MINUTES.between(instant, java.time.Instant.now())
        // Bands by whole minutes elapsed. 45 gives the minutes form, and 150 gives 150/60 = 2 in
        // the hours form. From 1440 minutes (one day) on, the full date from formatDate is shown.
        // A timestamp in the future gives a negative difference, which falls into the just-now
        // band.
        when {
            diffMin < 1 -> "только что"
            diffMin < 60 -> "$diffMin мин назад"
            diffMin < 1440 -> "${diffMin / 60} ч назад"
            else -> formatDate(iso)
        }
    } catch (e: Throwable) {
        "давно"
    }
}
