/*
 * Draws a working calculator that doubles as the unlock entry. Each key press goes through onKey
 * into digit entry, operator chaining or evaluation, and these all update remembered Compose state
 * that the display Text reads. Pressing "=" with no pending operation sends the typed operand to
 * vm.submitLockCode. An UNLOCKED or DURESS result resets the calculator, while WRONG lets the
 * press act as an ordinary equals. CalcKey draws each key of the five rows and picks its colors
 * from the label.
 */
package com.fenneria.ui.screens.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenneria.AppViewModel

private val Orange = Color(0xFFFF9F0A)
private val KeyGray = Color(0xFF333333)
private val KeyLight = Color(0xFFA5A5A5)

@Composable
fun LockScreen(vm: AppViewModel) {
    var display by remember { mutableStateOf("0") }   // what's shown
    var current by remember { mutableStateOf("0") }   // operand being typed
    // Left operand held once an operator is pressed; it is null after AC or after "=" finishes a
    // calculation.
    var accumulator by remember { mutableStateOf<Double?>(null) }
    var pendingOp by remember { mutableStateOf<String?>(null) }
    // True right after "=" shows a result, so the next digit starts a new operand instead of
    // appending to that result.
    var justEvaluated by remember { mutableStateOf(false) }

    // Whole values below 1e15 print without a fraction, e.g. 5.0 gives "5" while 2.5 stays "2.5".
    // The bound keeps toLong within range.
    fun fmt(v: Double): String =
        if (v == Math.rint(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()

    // Division by zero yields 0.0, and an unknown operator returns the right operand unchanged.
    fun compute(a: Double, b: Double, op: String): Double = when (op) {
        "+" -> a + b
        "−" -> a - b
        "×" -> a * b
        "÷" -> if (b == 0.0) 0.0 else a / b
        else -> b
    }

    fun clearAll() {
        display = "0"; current = "0"; accumulator = null; pendingOp = null; justEvaluated = false
    }

    fun inputDigit(d: String) {
        if (justEvaluated) { current = "0"; justEvaluated = false }
        // A second "." is ignored. A lone "0" is replaced by a digit, so "0" then "7" gives "7",
        // while "0" then "." gives "0.".
        current = when {
            d == "." -> if (current.contains(".")) current else "$current."
            current == "0" -> d
            else -> current + d
        }
        display = current
    }

    fun applyOp(o: String) {
        val acc = accumulator
        // Chaining applies the earlier operation first, so "2 + 3 ×" shows 5 and keeps 5 as the
        // left operand. With no operand typed since that operator (the display still shows the
        // left one), the new operator only replaces it.
        if (acc != null && pendingOp != null && !justEvaluated) {
            // After applyOp resets current to "0", display still shows the left operand, so the
            // two match once the user types a new operand.
            if (display == current) {
                val r = compute(acc, current.toDoubleOrNull() ?: 0.0, pendingOp!!)
                accumulator = r; display = fmt(r)
            }
        } else {
            // The typed operand, or the result just produced by "=", becomes the left operand;
            // text that does not parse counts as 0.
            accumulator = current.toDoubleOrNull() ?: 0.0
        }
        pendingOp = o; justEvaluated = false; current = "0"
    }

    fun evaluate() {
        // calculator decoy first: "code=" with no pending operation
        if (pendingOp == null) {
            // Only current is submitted, so typing "1234" then "=" submits "1234". Right after a
            // calculation, current holds the result text, so a further "=" submits that text.
            when (vm.submitLockCode(current)) {
                AppViewModel.LockResult.UNLOCKED, AppViewModel.LockResult.DURESS -> { clearAll(); return }
                AppViewModel.LockResult.WRONG -> { /* fall through to normal behavior */ }
            }
        }
        val acc = accumulator
        val op = pendingOp
        if (acc != null && op != null) {
            val r = compute(acc, current.toDoubleOrNull() ?: 0.0, op)
            // The result also goes into current so a following operator uses it as the left
            // operand. Clearing pendingOp sends the next bare "=" to the lock check again.
            display = fmt(r); current = fmt(r); accumulator = null; pendingOp = null
            justEvaluated = true
        }
    }

    // "±" adds or removes a leading minus but leaves "0" as it is. "%" divides by 100, e.g. "50"
    // becomes "0.5". Any other label is taken as a digit or ".".
    fun onKey(label: String) {
        when (label) {
            "AC" -> clearAll()
            "±" -> { current = if (current.startsWith("-")) current.drop(1) else if (current != "0") "-$current" else current; display = current }
            "%" -> { current = fmt((current.toDoubleOrNull() ?: 0.0) / 100); display = current }
            "÷", "×", "−", "+" -> applyOp(label)
            "=" -> evaluate()
            else -> inputDigit(label)
        }
    }

    // The last row has three keys, and "0" takes weight 2.04 so it spans about two keys plus the
    // gap between them.
    val rows = listOf(
        listOf("AC", "±", "%", "÷"),
        listOf("7", "8", "9", "×"),
        listOf("4", "5", "6", "−"),
        listOf("1", "2", "3", "+"),
        listOf("0", ".", "=")
    )

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).systemBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // Always looks like a calculator — no indication it's the lock.
            Text(
                text = display,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp),
                color = Color.White,
                fontSize = 64.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.End,
                maxLines = 1
            )
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { label ->
                        CalcKey(
                            label = label,
                            modifier = Modifier.weight(if (label == "0") 2.04f else 1f),
                            onClick = { onKey(label) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CalcKey(label: String, modifier: Modifier, onClick: () -> Unit) {
    // Function keys are light gray with black text, operators and "=" are orange, and digits are
    // dark gray.
    val bg = when (label) {
        "AC", "±", "%" -> KeyLight
        "÷", "×", "−", "+", "=" -> Orange
        else -> KeyGray
    }
    val fg = when (label) {
        "AC", "±", "%" -> Color.Black
        else -> Color.White
    }
    Box(
        modifier = modifier.height(72.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = label, color = fg, fontSize = 30.sp, fontWeight = FontWeight.Medium)
    }
}
