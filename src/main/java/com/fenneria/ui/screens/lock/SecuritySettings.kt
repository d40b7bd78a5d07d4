/*
 * Shows the app's passcode status as a tappable card and, on tap, opens a dialog for setting or
 * removing the main passcode and a duress code through AppViewModel. The card and the dialog read
 * hasPasscode (and the dialog also reads hasDuress) inside remember blocks keyed on a local
 * version counter. Those values are therefore read again only after that counter is bumped
 * following a change. The dialog's onChanged callback also bumps the card's counter. Both codes go
 * through the same digit-only field and the same ordered checks before reaching the view model.
 */
package com.fenneria.ui.screens.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.fenneria.AppViewModel
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.theme.Brand

/**
 * Compact entry showing the current security state; opens the full dialog.
 */
@Composable
fun SecuritySettingsCard(vm: AppViewModel) {
    // Dialog visibility. Setting it to false removes SecurityDialog from composition, so its typed
    // fields, error and info start empty on the next open.
    var open by remember { mutableStateOf(false) }
    // Bumped only by the dialog's onChanged, which forces the remember below to read the view
    // model again.
    var version by remember { mutableStateOf(0) }
    // Cached until version changes, so without onChanged the card would keep showing the status it
    // had before the dialog edited it.
    val hasPass = remember(version) { vm.hasPasscode }

    // clickable sits before padding, so the padded margin of the card also opens the dialog.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Brand.surface)
            .clickable { open = true }
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Пароль на приложение", color = Brand.text, fontWeight = FontWeight.SemiBold)
                Text(
                    if (hasPass) "Включён · калькулятор-замок" else "Не задан",
                    color = if (hasPass) Brand.green else Brand.muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text("⚙", color = Brand.muted)
        }
    }

    // onChanged fires after each set or remove in the dialog, keeping the card's label in step
    // with the dialog.
    if (open) SecurityDialog(vm, onClose = { open = false }, onChanged = { version++ })
}

@Composable
private fun SecurityDialog(vm: AppViewModel, onClose: () -> Unit, onChanged: () -> Unit) {
    // The two entries must match before a passcode is saved.
    var pass1 by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // Kept separate from pass1/pass2, so partly typed main and duress codes don't overwrite each
    // other.
    var duress1 by remember { mutableStateOf("") }
    var duress2 by remember { mutableStateOf("") }
    // error and info are set independently, so both lines can show at once, for example after a
    // failed attempt that follows a success.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // The dialog's own counter. Each successful action bumps it, so hasPass and hasDuress are read
    // again and the right section swaps in.
    var version by remember { mutableStateOf(0) }
    val hasPass = remember(version) { vm.hasPasscode }
    val hasDuress = remember(version) { vm.hasDuress }

    Dialog(onDismissRequest = onClose) {
        // heightIn comes before verticalScroll, which caps the viewport at 620dp and lets taller
        // content scroll. padding comes after, so it scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Brand.bg.copy(alpha = 0.3f))
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Пароль и защита", color = Brand.text, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
            Text(
                "После установки кода приложение при запуске выглядит как калькулятор. " +
                    "Введите код и нажмите «=», чтобы войти.",
                color = Brand.muted, style = MaterialTheme.typography.bodySmall
            )

            // ---- App passcode ----
            Text("Код-пароль", color = Brand.text, fontWeight = FontWeight.SemiBold)
            // With a passcode set, only removal is offered. To change the code, the user removes
            // it first and then sets a new one.
            if (hasPass) {
                Text("Код установлен.", color = Brand.green, style = MaterialTheme.typography.bodySmall)
                DangerButton("Удалить код") {
                    // Passing null asks the view model to clear the code. Incrementing version
                    // then hides the duress section, because it depends on hasPass.
                    vm.setPasscode(null); info = "Код удалён"; error = null; version++; onChanged()
                }
            } else {
                CodeField("Новый код (цифры)", pass1) { pass1 = it }
                CodeField("Повторите код", pass2) { pass2 = it }
                PrimaryButton("Установить код", {
                    // The checks run in order, and the first failure wins. "0123" passes the
                    // length check but is rejected for its leading zero. "12345" against "1234"
                    // reaches the mismatch check.
                    val c = pass1.trim()
                    when {
                        c.length < 4 -> error = "Код должен быть не меньше 4 цифр"
                        // The message explains that the calculator lock can't key in a leading
                        // zero, so such a code could never be entered.
                        c.startsWith("0") ->
                            error = "Код не может начинаться с 0 — калькулятор не наберёт ведущий ноль"
                        c != pass2 -> error = "Коды не совпадают"
                        else -> { vm.setPasscode(c); pass1 = ""; pass2 = ""; info = "Код-пароль установлен"; error = null; version++; onChanged() }
                    }
                })
            }

            // ---- Duress code ----
            if (hasPass) {
                Spacer(Modifier.size(4.dp))
                Text("Тревожный код (стирание)", color = Brand.red, fontWeight = FontWeight.SemiBold)
                // The warning says that entering this code and pressing "=" deletes all of the
                // app's data.
                Text(
                    "Если ввести этот код на калькуляторе и нажать «=», все данные приложения " +
                        "будут удалены.",
                    color = Brand.muted, style = MaterialTheme.typography.bodySmall
                )
                if (hasDuress) {
                    Text("Тревожный код установлен.", color = Brand.yellow, style = MaterialTheme.typography.bodySmall)
                    DangerButton("Удалить тревожный код") {
                        vm.setDuress(null); info = "Тревожный код удалён"; error = null; version++; onChanged()
                    }
                } else {
                    CodeField("Тревожный код", duress1) { duress1 = it }
                    CodeField("Повторите код", duress2) { duress2 = it }
                    PrimaryButton("Установить тревожный код", {
                        val c = duress1.trim()
                        when {
                            c.length < 4 -> error = "Код должен быть не меньше 4 цифр"
                            c.startsWith("0") ->
                                error = "Код не может начинаться с 0 — калькулятор не наберёт ведущий ноль"
                            c != duress2 -> error = "Коды не совпадают"
                            // This check comes last and uses the view model's comparison, so a
                            // duress code equal to the main passcode is refused. Otherwise a
                            // single entry would match both codes.
                            vm.matchesPasscode(c) -> error = "Должен отличаться от основного"
                            else -> { vm.setDuress(c); duress1 = ""; duress2 = ""; info = "Тревожный код установлен"; error = null; version++; onChanged() }
                        }
                    })
                }
            }

            // These lines render only while non-null. Neither is cleared on its own, so a message
            // stays until a later action replaces it or clears it.
            error?.let { Text(it, color = Brand.red, style = MaterialTheme.typography.bodySmall) }
            info?.let { Text(it, color = Brand.green, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.size(2.dp))
            // This button closes the dialog in the same way as onDismissRequest, so unsaved field
            // contents are dropped.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.surface)
                    .clickable { onClose() }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) { Text("Закрыть", color = Brand.muted, fontWeight = FontWeight.Medium) }
        }
    }
}

@Composable
private fun CodeField(label: String, value: String, onChange: (String) -> Unit) {
    // Non-digits are stripped on every edit, so pasting "12a3" leaves "123". The digits are
    // masked, and a numeric password keyboard is requested.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Brand.text, unfocusedTextColor = Brand.text,
            cursorColor = Brand.blue, focusedBorderColor = Brand.blue,
            unfocusedBorderColor = Brand.border, focusedLabelColor = Brand.muted,
            unfocusedLabelColor = Brand.muted
        )
    )
}

@Composable
private fun DangerButton(text: String, onClick: () -> Unit) {
    // A full-width box with a faint red fill, used only for the destructive remove actions.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.red.copy(alpha = 0.16f))
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Brand.red, fontWeight = FontWeight.SemiBold) }
}
