package com.fenneria.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.fenneria.data.AppSetting
import com.fenneria.data.CurrencyRate
import com.fenneria.data.User
import java.util.Locale

/** Глобальные настройки: язык, основная валюта, курсы валют. */
object AppSettings {
    private var prefs: SharedPreferences? = null
    val lang = mutableStateOf("ru")
    val currency = mutableStateOf("PLN")
    /** code → RUB за 1 единицу валюты. */
    val usdtRates = mutableStateOf(mapOf("USDT" to 1.0))
    /** Канал чата, ожидающий открытия. */
    val pendingChatChannel = mutableStateOf<String?>(null)
    /** Включены ли чипы и тестовый режим. */
    val chipsEnabled = mutableStateOf(false)
    val chipsTestMode = mutableStateOf(true)

    fun chipName(): String = if (chipsTestMode.value) "Тест жетон" else "TrueCoin"
    /**
     * Test mode alone enables chip play, even with chips disabled.
     */
    fun chipPlay(): Boolean = chipsEnabled.value || chipsTestMode.value
    /** Игровые средства по правилу: тест-режим или чипы вкл — играем чипами, иначе реальным балансом. */
    fun playFunds(user: User?): Double = if (user == null) 0.0 else if (chipPlay()) user.chip_balance else user.balance

    /** Применяет публичные настройки платформы (чипы/тест-режим). */
    fun applyPublic(rows: List<AppSetting>) {
        val m = rows.associate { it.key to it.value.trim() }
        // Only exactly "1" enables chips; values are trimmed first.
        if (m.containsKey("chips_enabled")) chipsEnabled.value = m["chips_enabled"] == "1"
        // Any value but "0" keeps test mode on; a missing key leaves the current value.
        if (m.containsKey("chips_test_mode")) chipsTestMode.value = m["chips_test_mode"] != "0"
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // A stored choice wins; otherwise the device locale maps to uk or en, else ru.
        lang.value = prefs?.getString("lang", deviceDefault()) ?: deviceDefault()
        currency.value = prefs?.getString("currency", "PLN") ?: "PLN"
    }
    /**
     * Before init, prefs is null: the value changes in memory but is not saved.
     */
    fun setLang(value: String) { lang.value = value; prefs?.edit()?.putString("lang", value)?.apply() }
    fun setCurrency(value: String) { currency.value = value; prefs?.edit()?.putString("currency", value)?.apply() }
    /** Карта «КОД → RUB за 1 ед.» (коды в верхнем регистре). */
    fun setRates(rates: List<CurrencyRate>) {
        val m = HashMap<String, Double>()
        m["USDT"] = 1.0
        // A later duplicate code overwrites an earlier one, and a USDT row replaces the 1.0
        // default.
        rates.forEach { m[it.code.uppercase()] = it.rate_rub }
        usdtRates.value = m
    }
    /** Альтернативная валюта: PLN ↔ USDT. */
    val altCurrency: String get() = if (currency.value.uppercase() == "USDT") "PLN" else "USDT"
    /**
     * The chosen currency while its rate is known, else USDT: amounts and bets then stay in USDT,
     * at rate 1.0, instead of USDT labelled as another currency.
     */
    val ratedCurrency: String get() = currency.value.let { if (rateFor(it) != null) it else "USDT" }
    /** Курс из карты по коду валюты (без учёта регистра); null, если его нет. */
    fun rateFor(code: String): Double? {
        val r = usdtRates.value
        return r[code.uppercase()]
    }

    private fun deviceDefault(): String = when (Locale.getDefault().language.lowercase()) {
        "uk" -> "uk"; "en" -> "en"; else -> "ru"
    }
}
