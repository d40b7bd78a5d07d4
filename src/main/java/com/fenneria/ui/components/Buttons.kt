/*
 * Two shared button styles built on a clickable rounded Box. The primary one fills its width,
 * blocks taps while disabled or loading, and swaps its text for a spinner while loading. The
 * secondary one is outlined on the surface colour and has no disabled or loading state.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenneria.ui.theme.Brand

/** The main call to action: a full-width blue button; while [loading] it shows a spinner. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // active is true only when enabled and not loading; it chooses the bright or dark blue fill
    // and gates the click, so a loading button ignores taps even when enabled.
    val active = enabled && !loading
    // The minimum height of 50 dp keeps the button's size when the spinner replaces the text.
    Box(
        modifier.fillMaxWidth().heightIn(min = 50.dp).clip(RoundedCornerShape(14.dp))
            .background(if (active) Brand.blue else Brand.blueDark)
            .clickable(enabled = active, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the text; otherwise the text colour follows enabled
        // alone, white when enabled and muted when not.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Brand.white, strokeWidth = 2.dp)
        else Text(text, color = if (enabled) Brand.white else Brand.muted, fontWeight = FontWeight.SemiBold)
    }
}

/** A secondary action: an outlined button on the surface colour. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Every tap calls onClick, since this button has no enabled flag.
    Box(
        modifier.fillMaxWidth().heightIn(min = 46.dp).clip(RoundedCornerShape(14.dp))
            .background(Brand.surface)
            .border(1.dp, Brand.border, RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Brand.blueSoft, fontWeight = FontWeight.SemiBold)
    }
}
