/*
 * Turns each top-up notice from a flow into temporary banner text, held in Compose state that the
 * UI observes.
 */
package com.fenneria.ui

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Shows the top-up banner for five seconds, then clears it.
internal class TopupBannerCollector(
    private val topupBanner: MutableState<String?>,
) : FlowCollector<AppViewModel.TopupNotice> {

    override suspend fun emit(value: AppViewModel.TopupNotice) {
        // An amount of 12.5 is formatted as "+12.50 USDT" before being inserted into the localized
        // template.
        topupBanner.value =
            String.format(Loc.t("notify.topup.desc"), "+%.2f USDT".format(value.amount))
        // Because emit suspends here, the next notice is handled only after this banner has been
        // cleared.
        delay(5_000)
        topupBanner.value = null
    }
}
