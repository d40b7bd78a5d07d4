/*
 * Shows one screen that switches between login and registration, keeping the form fields, the
 * error text and the loading flag in remembered Compose state. In register mode the submit button
 * first checks that an invite code is present. It then launches a coroutine that calls
 * vm.api.login or vm.api.register and, on success, passes the returned token and user to
 * vm.onAuthorized. Any failure becomes the shown error, and loading is cleared after either
 * outcome. A language menu sits over the top end of the full-size box.
 */
package com.fenneria.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenneria.AppViewModel
import com.fenneria.data.RegisterIn
import com.fenneria.ui.Loc
import com.fenneria.ui.components.BrandLogoMark
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.LanguageMenu
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.components.TextFieldX
import com.fenneria.ui.theme.Brand

import kotlinx.coroutines.launch

@Composable
fun AuthScreen(vm: AppViewModel) {
    // True means login mode. Toggling only flips this flag and clears the error, so username,
    // password and refCode keep their values across modes.
    var isLogin by remember { mutableStateOf(true) }
    // The scope belongs to this composition, so a request still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var refCode by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // The Box exists so the LanguageMenu row can be aligned on top of the scrolling column.
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Brand.blueGlow, Brand.bg), radius = 1100f))) {
        // imePadding comes before verticalScroll, so the scrollable area shrinks above the
        // keyboard and the lower fields and button can still be scrolled into view.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
        ) {
            Spacer(Modifier.size(40.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandLogoMark(size = 56)
                Spacer(Modifier.size(14.dp))
                Column {
                    Text("True", color = Brand.text, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.displayMedium)
                    Text(Loc.t("auth.tagline"), color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
                }
            }

            Spacer(Modifier.size(36.dp))

            Text(
                if (isLogin) Loc.t("auth.login_title") else Loc.t("auth.register_title"),
                color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.size(20.dp))

            TextFieldX(username, { username = it }, label = Loc.t("auth.username"))
            Spacer(Modifier.size(12.dp))
            TextFieldX(password, { password = it }, label = Loc.t("auth.password"), isPassword = true)
            // The invite field shows only when registering. A value typed earlier stays in refCode
            // after switching to login, where it is not sent.
            if (!isLogin) {
                Spacer(Modifier.size(12.dp))
                // Each edit is uppercased, so typing "ab12" stores "AB12". Surrounding spaces are
                // removed only at submit.
                TextFieldX(refCode, { refCode = it.uppercase() }, label = Loc.t("auth.invite_code"))
            }

            ErrorText(error)

            Spacer(Modifier.size(20.dp))
            // The error is cleared on every click. A blank invite, such as "   ", sets the message
            // and returns before loading is set, so no request is sent.
            PrimaryButton(
                text = if (isLogin) Loc.t("auth.login_btn") else Loc.t("auth.register_btn"),
                loading = loading,
                onClick = {
                    error = null
                    if (!isLogin && refCode.isBlank()) { error = Loc.t("auth.invite_required"); return@PrimaryButton }
                    loading = true
                    scope.launch {
                        // runCatching turns any thrown exception into onFailure. An exception with
                        // a null message falls back to the fixed default text.
                        runCatching {
                            // Only the username is trimmed; the password is sent exactly as typed.
                            // Both calls return a value that exposes access_token and user, which
                            // are read in onSuccess.
                            if (isLogin) vm.api.login(username.trim(), password)
                            else vm.api.register(RegisterIn(username.trim(), password, refCode.trim()))
                        }
                            .onSuccess { vm.onAuthorized(it.access_token, it.user) }
                            .onFailure { error = it.message ?: "Ошибка" }
                        // This runs after either outcome, so the button always leaves its loading
                        // state once the call finishes.
                        loading = false
                    }
                },
            )

            Spacer(Modifier.size(8.dp))
            // Switching modes drops any stale error but leaves the entered values untouched.
            TextButton(onClick = { isLogin = !isLogin; error = null }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    if (isLogin) Loc.t("auth.to_register") else Loc.t("auth.to_login"),
                    color = Brand.blueSoft,
                )
            }

            Spacer(Modifier.height(40.dp))
            Text(
                Loc.t("auth.promo_hint"),
                color = Brand.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth(),
            )
        }

        // The language picker stays reachable without logging in.
        Row(
            modifier = Modifier.align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LanguageMenu()
        }
    }
}
