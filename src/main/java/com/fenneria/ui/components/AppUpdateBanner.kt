/*
 * Renders an in-app update prompt from the state that AppUpdate publishes, and routes the user's
 * taps back to AppUpdate. AppUpdateHost collects the Ui state, runs a check on entry and then
 * every ten minutes, and picks a layout from the force flag: a centred card over a dimmed
 * backdrop, or a compact card pinned near the bottom. UpdateCard turns the current phase into a
 * subtitle and a button label. Its button calls either openInstallPermission or start, and the
 * close icon calls dismiss.
 */
package com.fenneria.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenneria.FenneRia
import com.fenneria.ui.Loc
import com.fenneria.ui.theme.Brand
import com.fenneria.update.AppUpdate
import kotlinx.coroutines.delay

/**
 * Mounts the update checker and the in-app update card. A soft card can be
 * dismissed; a forced update cannot be dismissed and is shown over a dimmed
 * full-screen backdrop.
 */
@Composable
fun AppUpdateHost() {
  val context = LocalContext.current
  val updater = FenneRia.instance.appUpdate
  // Every new Ui value triggers a recomposition, and everything below reads only from this
  // snapshot.
  val ui by updater.ui.collectAsState()

  // This effect is declared before the early return on Hidden, so it stays in the composition and
  // keeps checking even while nothing is shown. Because it is keyed on Unit, it starts once and is
  // cancelled only when the host leaves composition.
  LaunchedEffect(Unit) {
    updater.check()
    // Re-check periodically while the app is open.
    while (true) {
      // 10 × 60 × 1000 = 600,000 ms, so checks run ten minutes apart.
      delay(10 * 60 * 1000L)
      updater.check()
    }
  }

  val visible = ui.phase != AppUpdate.Phase.Hidden
  // A Hidden phase produces no layout at all; this is the only way the card goes away, for example
  // after dismiss moves the state there.
  if (!visible) return

  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // A forced update gets no close icon, because UpdateCard also checks force before drawing it.
    if (ui.force) {
      // Full-screen dimmed backdrop with no dismiss action.
      Box(
        Modifier
          .fillMaxSize()
          .background(Color.Black.copy(alpha = 0.62f))
          .clickable(enabled = false) {},
      )
      // The card is centred and inset 22dp on each side, and uses the full layout with up to four
      // subtitle lines.
      Box(
        Modifier
          .align(Alignment.Center)
          .padding(horizontal = 22.dp, vertical = 0.dp)
          .fillMaxWidth(),
      ) {
        UpdateCard(ui = ui, updater = updater, context = context, compact = false)
      }
    } else {
      // The slide lambdas return the full height, so the card slides in from its own height below
      // its resting place and leaves the same way.
      AnimatedVisibility(
        visible = true,
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .navigationBarsPadding()
          .padding(horizontal = 12.dp, vertical = 78.dp),
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
      ) {
        UpdateCard(ui = ui, updater = updater, context = context, compact = true)
      }
    }
  }
}

@Composable
private fun UpdateCard(
  ui: AppUpdate.Ui,
  updater: AppUpdate,
  context: Context,
  compact: Boolean,
) {
  val downloading = ui.phase == AppUpdate.Phase.Downloading
  val installing = ui.phase == AppUpdate.Phase.Installing
  val needPerm = ui.phase == AppUpdate.Phase.NeedPermission
  val failed = ui.phase == AppUpdate.Phase.Failed
  // While downloading or installing, the action button is disabled and the close icon is hidden.
  val busy = downloading || installing

  // The phase is a single value, so at most one of these flags is true. For example, progress
  // 0.427 gives "42%", because toInt truncates.
  val actionLabel = when {
    needPerm -> Loc.t("update.permission_btn")
    failed -> Loc.t("update.retry")
    installing -> Loc.t("update.installing")
    downloading -> "${(ui.progress * 100).toInt()}%"
    else -> Loc.t("update.action")
  }
  val subtitle = when {
    needPerm -> Loc.t("update.permission")
    failed -> Loc.t("update.failed")
    installing -> Loc.t("update.installing")
    downloading -> Loc.t("update.downloading")
    // Release notes that are not blank replace the formatted version subtitle; otherwise
    // versionName is put into the localized template.
    ui.notes.isNotBlank() -> ui.notes
    else -> String.format(Loc.t("update.subtitle"), ui.versionName)
  }

  Column(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(20.dp))
      .background(Brand.surface)
      .padding(14.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        Modifier
          .size(42.dp)
          .clip(CircleShape)
          .background(Brand.blue.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          Icons.Filled.SystemUpdateAlt,
          contentDescription = null,
          modifier = Modifier.size(22.dp),
          tint = Brand.blueSoft,
        )
      }
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text(
          Loc.t("update.title"),
          color = Brand.text,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleSmall,
        )
        Text(
          subtitle,
          color = Brand.muted,
          maxLines = if (compact) 2 else 4,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      // Dismiss (soft updates only, while not busy).
      if (!ui.force && !busy) {
        Icon(
          Icons.Filled.Close,
          contentDescription = Loc.t("update.later"),
          modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .clickable { updater.dismiss() }
            .padding(4.dp),
          tint = Brand.muted,
        )
      }
    }
    if (downloading) {
      Spacer(Modifier.height(12.dp))
      // Progress is clamped before it is drawn, so 1.03 shows as a full bar and a negative value
      // as an empty one.
      LinearProgressIndicator(
        progress = ui.progress.coerceIn(0f, 1f),
        modifier = Modifier
          .fillMaxWidth()
          .height(4.dp)
          .clip(RoundedCornerShape(4.dp)),
        color = Brand.blue,
        trackColor = Brand.border,
      )
    }
    Spacer(Modifier.height(12.dp))
    Box(
      Modifier
        .fillMaxWidth()
        .height(44.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(if (busy) Brand.blueDark else Brand.blue)
        .clickable(enabled = !busy) {
          // Only NeedPermission opens the install-permission screen. Every other clickable phase,
          // including Failed (shown as retry), goes through start.
          if (needPerm) updater.openInstallPermission(context) else updater.start(context)
        },
      contentAlignment = Alignment.Center,
    ) {
      Text(
        actionLabel,
        color = Brand.white,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}
