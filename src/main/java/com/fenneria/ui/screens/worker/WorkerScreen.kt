package com.fenneria.ui.screens.worker

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenneria.AppViewModel
import com.fenneria.data.WorkerStats
import com.fenneria.ui.Loc
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.ScreenTitle
import com.fenneria.ui.components.SecondaryButton
import com.fenneria.ui.components.Section
import com.fenneria.ui.components.fmtMoney
import com.fenneria.ui.screens.news.fmtNewsDate
import com.fenneria.ui.theme.Brand

/** The screen of a worker account (no tabs): its stash counts, earnings, payouts and a logout. */
@Composable
fun WorkerScreen(vm: AppViewModel) {
    var stats by remember { mutableStateOf<WorkerStats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { vm.api.workerMe() }.onSuccess { stats = it }.onFailure { error = it.message }
    }
    val s = stats
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 32.dp)) {
        item { ScreenTitle("Кабинет курьера", s?.username) }
        item { Column(Modifier.padding(horizontal = 20.dp)) { ErrorText(error) } }
        if (s != null) {
            item {
                Section("Клады") {
                    Card {
                        Line("Заложено", s.laid.toString()); Line("Свободно", s.free.toString())
                        Line("Выдано", s.issued.toString()); Line("Найдено", s.found.toString())
                        Line("Ненаход", s.lost.toString()); Line("Снято", s.removed.toString())
                        Line("К оплате", s.payable_stashes.toString())
                    }
                }
            }
            item {
                Section("Заработок") {
                    Card {
                        Line("Ставка за клад", fmtMoney(s.stash_rate)); Line("Штраф за ненаход", fmtMoney(s.fine_rate))
                        Line("Заработано", fmtMoney(s.earned)); Line("Штрафы", fmtMoney(s.fines))
                        Line("Выплачено", fmtMoney(s.paid)); Line("К выплате", fmtMoney(s.balance))
                    }
                }
            }
            if (s.payouts.isNotEmpty()) item {
                Section("Выплаты") {
                    Card { s.payouts.forEach { Line(it.created_at?.let(::fmtNewsDate) ?: it.comment, fmtMoney(it.amount)) } }
                }
            }
            if (s.top_districts.isNotEmpty()) item {
                Section("Районы") {
                    Card { s.top_districts.forEach { Line(listOfNotNull(it.city, it.district).joinToString(", "), it.count.toString()) } }
                }
            }
            if (s.recent.isNotEmpty()) item { Section("Последние клады") {} }
            items(s.recent, key = { it.id }) { st ->
                Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                    Card {
                        Line(listOfNotNull(st.product, st.variant).joinToString(" · "), st.status)
                        Text(listOfNotNull(st.city, st.district).joinToString(", "), color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        item {
            Column(Modifier.padding(20.dp)) { SecondaryButton(Loc.t("common.logout"), { vm.logout() }) }
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Brand.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = Brand.muted, modifier = Modifier.weight(1f))
        Text(value, color = Brand.text, fontWeight = FontWeight.SemiBold)
    }
}
