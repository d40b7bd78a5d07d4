/*
 * Shared Compose pieces for screens (a title row, a gradient logo tile, a styled text field, an
 * error line and a section header) plus helpers that format money amounts. The display helpers
 * take a USDT amount, read the target currency from AppSettings and its rate from rateFor, divide
 * through convertFromUsdt, and pass the result to fmtMoney. fmtMoney picks a Polish or Russian
 * number format and appends a currency suffix. fmtPrice and fmtPriceAlt skip conversion when a
 * price is already in the target currency. The number formats are shared top-level instances, and
 * fmtMoney changes digits only on a clone.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.fenneria.ui.AppSettings
import com.fenneria.ui.theme.Brand

import java.text.NumberFormat
import java.util.Locale

// ────────────────────────────────
// Общие компоненты
// ────────────────────────────────

@Composable
fun ScreenTitle(title: String, subtitle: String? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all remaining width, which pushes the trailing content
        // to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineLarge, color = Brand.text, fontWeight = FontWeight.Bold)
            // A null, empty or whitespace-only subtitle draws nothing, so no blank gap appears
            // under the title.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
            }
        }
        trailing?.invoke()
    }
}

@Composable
fun BrandLogoMark(size: Int = 44) {
    // Clip comes before background so the gradient follows the 12dp rounded corners; size sets
    // both sides in dp.
    Box(
        Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Brush.linearGradient(listOf(Brand.blue, Brand.blueDark))),
        contentAlignment = Alignment.Center
    ) {
        Text("T", style = MaterialTheme.typography.headlineLarge, color = Brand.white, fontWeight = FontWeight.ExtraBold)
    }
}

/** Поле ввода. Вводимое значение отдаётся как есть — видишь ровно то, что печатаешь (кроме пароля). */
@Composable
fun TextFieldX(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    singleLine: Boolean = true
) {
    // fillMaxWidth is appended to the caller's modifier, so the field always spans the width; the
    // text state stays with the caller through value and onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Brand.surface,
            unfocusedContainerColor = Brand.surface,
            focusedBorderColor = Brand.blue,
            unfocusedBorderColor = Brand.border,
            focusedLabelColor = Brand.blueSoft,
            unfocusedLabelColor = Brand.muted,
            cursorColor = Brand.blueSoft,
            focusedTextColor = Brand.text,
            unfocusedTextColor = Brand.text
        )
    )
}

@Composable
fun ErrorText(text: String?) {
    // Like the subtitle, a null or blank error adds neither text nor its top padding.
    if (!text.isNullOrBlank()) {
        Text(text, style = MaterialTheme.typography.bodySmall, color = Brand.red,
            modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
fun Section(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.padding(horizontal = 20.dp)) {
        // The header is uppercased with the device's default locale before drawing.
        Text(
            title.uppercase(Locale.getDefault()),
            style = MaterialTheme.typography.labelSmall,
            color = Brand.muted,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp, bottom = 8.dp)
        )
        content()
    }
}

// ────────────────────────────────
// Формат сумм:
//   • fmtMoney(value) — в USDT: «1 234,56 USDT» (базовая валюта приложения).
//   • fmtDisplay/fmtAlt — основная и вторая валюта (по настройкам), с пересчётом из USDT.
//   • fmtPrice — показываем в своей валюте (price vs priceUsdt).
//   • fmtNum — только число.
// ────────────────────────────────

private val rubFmt = NumberFormat.getInstance(Locale("ru", "RU"))
/**
 * fmtNum uses rubFmt directly, while fmtMoney only formats clones of these two instances.
 */
private val plnFmt = NumberFormat.getInstance(Locale("pl", "PL"))

/** USDT → отображаемая валюта. */
fun convertFromUsdt(value: Double, currency: String, rateRub: Double?): Double =
    when (currency.uppercase()) {
        "USDT" -> value
        else -> {
            // A null or non-positive rate returns the amount unchanged, so it shows as if it were
            // already in that currency. Example: 10 USDT with rate 0.01 gives 10 / 0.01 = 1000.
            val rate = rateRub ?: return value
            if (rate <= 0.0) value else value / rate
        }
    }

/** Отображаемая валюта → USDT. */
fun toUsdt(amount: Double, currency: String, rateRub: Double?): Double =
    when (currency.uppercase()) {
        "USDT" -> amount
        else -> {
            // This is the inverse of convertFromUsdt: 1000 with rate 0.01 gives 1000 × 0.01 = 10
            // USDT. A null or non-positive rate treats the amount as USDT already.
            val rate = rateRub ?: return amount
            if (rate <= 0.0) amount else amount * rate
        }
    }

/**
 * The output has grouping but no currency suffix and uses the Russian format's default fraction
 * digits.
 */
fun fmtNum(value: Double): String = rubFmt.format(value)

fun fmtMoney(value: Double, currency: String): String {
    // PLN is matched case-insensitively and gets Polish formatting; every other currency uses
    // Russian formatting.
    val f = (if (currency.uppercase() == "PLN") plnFmt else rubFmt).clone() as NumberFormat
    // This sets two fraction digits on a copy, so fmtNum's rubFmt keeps its default decimals.
    f.minimumFractionDigits = 2; f.maximumFractionDigits = 2
    val n = f.format(value)
    // The suffix is "zł" for PLN and "USDT" for USDT; any other code is appended exactly as
    // passed, in its original case.
    return when (currency.uppercase()) {
        "PLN" -> "$n zł"
        "USDT" -> "$n USDT"
        else -> "$n $currency"
    }
}

/** Формат в USDT — базовая валюта. */
fun fmtMoney(value: Double): String = fmtMoney(value, "USDT")

/** USDT → основная валюта, «число валюта». */
fun fmtDisplay(usdtValue: Double): String {
    // The currency and its rate are read on every call, so output follows the current settings;
    // for USDT the rate is ignored.
    val cur = AppSettings.currency.value
    return fmtMoney(convertFromUsdt(usdtValue, cur, AppSettings.rateFor(cur)), cur)
}

/** USDT → вторая валюта. */
fun fmtAlt(usdtValue: Double): String {
    // Same path as fmtDisplay, but with the second currency from settings.
    val cur = AppSettings.altCurrency
    return fmtMoney(convertFromUsdt(usdtValue, cur, AppSettings.rateFor(cur)), cur)
}

/** Цена: если её валюта совпадает с основной — как есть, иначе — через USDT. */
fun fmtPrice(value: Double, priceCurrency: String, usdtValue: Double): String {
    val cur = AppSettings.currency.value
    // The currency match is case-insensitive. On a match, the raw price is formatted as is, with
    // no trip through USDT. Otherwise only usdtValue is used and value is ignored.
    return if (cur.equals(priceCurrency, ignoreCase = true)) {
        fmtMoney(value, cur)
    } else {
        fmtDisplay(usdtValue)
    }
}

/** То же, но для второй валюты. */
fun fmtPriceAlt(value: Double, priceCurrency: String, usdtValue: Double): String {
    val cur = AppSettings.altCurrency
    // Mirrors fmtPrice for the second currency, falling back to fmtAlt.
    return if (cur.equals(priceCurrency, ignoreCase = true)) {
        fmtMoney(value, cur)
    } else {
        fmtAlt(usdtValue)
    }
}
