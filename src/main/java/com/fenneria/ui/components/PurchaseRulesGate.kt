/*
 * Shows a dialog that cannot be dismissed and walks the user through the purchase rules one at a
 * time, with a ticked checkbox needed before the button moves on. Two remembered values hold the
 * state: the current rule index and the checkbox flag. Each button press reports the current rule
 * through onAck. It then either moves to the next rule with the checkbox cleared or, on the last
 * rule, calls onDone. The caller must stop composing the gate after onDone, because the index
 * stays on the last rule and the dialog would keep showing.
 */
package com.fenneria.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fenneria.data.PurchaseRule
import com.fenneria.ui.theme.Brand

/**
 * Блок-гейт правил покупки: модальный диалог (без возможности закрыть),
 * по одному правилу за раз, прокручиваемый текст + обязательная галочка
 * согласия перед переходом дальше. Свой брендовый диалог (не стандартный
 * AlertDialog).
 */
@Composable
fun PurchaseRulesGate(
    rules: List<PurchaseRule>,
    onAck: (PurchaseRule) -> Unit,
    onDone: () -> Unit,
) {
    // An empty list shows nothing and never calls onDone, so the caller has to handle that case
    // itself.
    if (rules.isEmpty()) return
    // index and checked are remembered without keys, so if the caller passes a different list, the
    // position carries over instead of restarting at zero.
    var index by remember { mutableIntStateOf(0) }
    var checked by remember { mutableStateOf(false) }
    // getOrNull covers an index past the end of a list that has shrunk; for example, index 3
    // against a new two-item list renders nothing instead of throwing.
    val rule = rules.getOrNull(index) ?: return
    // For a single-rule list, index 0 equals lastIndex 0, so the first click calls onDone.
    val isLast = index == rules.lastIndex

    // onDismissRequest is empty and both dismiss flags are off, so the button is the only way out.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false, // нельзя просто закрыть — обязательно прочитать
            dismissOnClickOutside = false,
        ),
    ) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                .background(Brand.surface)
                .padding(20.dp),
        ) {
            // The counter is one-based: index 0 of a three-item list reads as rule 1 of 3.
            Text(
                "Правило ${index + 1} из ${rules.size}",
                color = Brand.muted, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.size(6.dp))
            // A blank title falls back to a generic heading.
            Text(
                rule.title.ifBlank { "Правила покупки" },
                color = Brand.text, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.size(10.dp))
            // Прокручиваемый текст: длинные правила не растягивают диалог за экран.
            Box(
                Modifier.fillMaxWidth().heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The scroll state is not keyed to index, so a rule that follows a scrolled one
                // may open partway down, limited to its own length.
                Text(
                    rule.text,
                    color = Brand.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.size(16.dp))
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.surface2)
                    .padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Checkbox(
                    checked = checked,
                    onCheckedChange = { checked = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Brand.blue,
                        uncheckedColor = Brand.muted,
                        checkmarkColor = Brand.white,
                    ),
                )
                // A null or blank ack_label falls back to the default consent wording.
                Text(
                    rule.ack_label?.takeUnless { it.isBlank() } ?: "Я прочитал(а) и согласен(на)",
                    color = Brand.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.size(14.dp))
            // The button works only while checked is true. onAck runs before onDone or the
            // advance, so the last rule is acknowledged too. Clearing checked makes each following
            // rule need its own tick.
            PrimaryButton(
                if (isLast) "Прочитал — продолжить" else "Прочитал — далее",
                onClick = {
                    onAck(rule)
                    if (isLast) onDone() else { index++; checked = false }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = checked,
            )
        }
    }
}
