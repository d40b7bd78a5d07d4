/*
 * Compose screen for a prize wheel: it loads the wheel status once from vm.api and draws either a
 * server-supplied wheel image or a canvas fallback split into colored sectors. Pressing the button
 * launches spinWheel, which asks the server for the result and animates the shared angle so the
 * chosen sector stops under the top pointer. It then reports the outcome and reloads the profile
 * and the status. Screen state is handed to spinWheel as setter lambdas, so the suspend function
 * updates the composable without holding its state directly.
 */
package com.fenneria.ui.screens.casino

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fenneria.AppViewModel
import com.fenneria.data.WheelStatus
import com.fenneria.data.toMediaUrl
import com.fenneria.ui.components.ErrorText
import com.fenneria.ui.components.PrimaryButton
import com.fenneria.ui.theme.Brand
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Колесо удачи. Сектора берём с сервера. */
@Composable
fun WheelScreen(vm: AppViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<WheelStatus?>(null) }
    // Shared by the canvas and the image so both turn together; it is never reset, so each spin
    // continues from where the previous one stopped.
    val angle = remember { Animatable(0f) }
    var spinning by remember { mutableStateOf(false) }
    var resultText by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // A failed load shows its error; status stays null and the spin button stays disabled.
        runCatching { vm.api.wheelStatus() }.onSuccess { status = it }.onFailure { error = it.message }
    }
    // Null status gives an empty list, and the canvas then draws eight unlabeled slices.
    val sectors = (status?.sectors ?: emptyList()).map { it.jsonObject }

    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Brand.text) }
        }
        Text("Колесо удачи", color = Brand.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        // Any period other than "weekly", including a missing status, shows the daily text.
        Text(if (status?.period == "weekly") "Раз в неделю" else "Раз в день", color = Brand.muted)
        Spacer(Modifier.weight(1f))

        val screenW = LocalConfiguration.current.screenWidthDp.dp
        // Width minus margins, clamped: a 360dp screen gives 320dp, while a 600dp screen is capped
        // at 380dp.
        val wheelSize = (screenW - 40.dp).coerceIn(220.dp, 380.dp)
        Box(Modifier.size(wheelSize), contentAlignment = Alignment.Center) {
            // Своя картинка колеса, если задана.
            val faceUrl = status?.image_url?.toMediaUrl()
            // Keyed on faceUrl, so a new URL resets this to false and the canvas shows again until
            // the new image succeeds.
            var faceOk by remember(faceUrl) { mutableStateOf(false) }
            // Подгонка совпадения кадра и отрисованного колеса.
            val faceScale = (status?.image_scale ?: 1f).coerceIn(0.5f, 1.6f)
            // Offsets are fractions of the box size (applied at translationX/Y), so 0.1 on a 320dp
            // wheel shifts the image by 32dp.
            val faceDx = (status?.image_offset_x ?: 0f).coerceIn(-0.3f, 0.3f)
            val faceDy = (status?.image_offset_y ?: 0f).coerceIn(-0.3f, 0.3f)
            val faceRot = status?.image_rotation ?: 0f

            // Нарисованное колесо, пока картинка не загрузилась.
            if (!faceOk) {
                androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                    // At least eight slices: five server sectors still draw eight 45° slices, the
                    // last three unlabeled; spinWheel uses the same count, so the landing angle
                    // matches this drawing.
                    val n = sectors.size.coerceAtLeast(8)
                    val sweep = 360f / n
                    rotate(angle.value, Offset(size.width / 2, size.height / 2)) {
                        val palette = listOf(Color(0xFF2962FF), Color(0xFF1A3FB8), Color(0xFF8E2DE2), Color(0xFF38EF7D), Color(0xFFFFC861), Color(0xFFFF6B6B), Color(0xFF11998E), Color(0xFFDD2476))
                        for (i in 0 until n) {
                            // Angles run clockwise from 3 o'clock, so starting at -90° puts sector
                            // 0 at the top, under the pointer, with later sectors following
                            // clockwise.
                            drawArc(
                                color = palette[i % palette.size],
                                startAngle = -90f + i * sweep,
                                sweepAngle = sweep,
                                useCenter = true,
                                size = Size(size.width, size.height),
                            )
                            // The text sits on the slice's bisector at 65% of the radius; for n =
                            // 8 and i = 0 that is -67.5°.
                            val label = sectors.getOrNull(i)?.get("label")?.jsonPrimitive?.contentOrNull.orEmpty()
                            if (label.isNotBlank()) {
                                val mid = -90f + i * sweep + sweep / 2
                                val rad = Math.toRadians(mid.toDouble())
                                val r = size.width / 2 * 0.65f
                                val cx = size.width / 2 + (r * cos(rad)).toFloat()
                                val cy = size.height / 2 + (r * sin(rad)).toFloat()
                                // The native canvas draws text in pixels; the +10 roughly centers
                                // the baseline vertically, and a new Paint is built for each label
                                // on every redraw.
                                drawContext.canvas.nativeCanvas.drawText(
                                    label, cx, cy + 10,
                                    android.graphics.Paint().apply {
                                        color = android.graphics.Color.WHITE
                                        textSize = 32f
                                        isAntiAlias = true
                                        isFakeBoldText = true
                                        textAlign = android.graphics.Paint.Align.CENTER
                                    },
                                )
                            }
                        }
                    }
                }
            }
            if (faceUrl != null) {
                AsyncImage(
                    model = faceUrl,
                    contentDescription = "Колесо",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .graphicsLayer {
                            // faceRot is a fixed extra turn that lines up the image's own sectors
                            // with the drawn ones; the spin angle is added on top.
                            rotationZ = angle.value + faceRot
                            scaleX = faceScale
                            scaleY = faceScale
                            translationX = size.width * faceDx
                            translationY = size.height * faceDy
                        },
                    contentScale = ContentScale.Fit,
                    onSuccess = { faceOk = true },
                    onError = { faceOk = false },
                )
            }
            // Указатель сверху колеса.
            androidx.compose.foundation.Canvas(Modifier.size(32.dp).align(Alignment.TopCenter)) {
                val path = androidx.compose.ui.graphics.Path().apply {
                    moveTo(size.width / 2, size.height); lineTo(0f, 0f); lineTo(size.width, 0f); close()
                }
                drawPath(path, Brand.white)
            }
        }

        resultText?.let {
            Spacer(Modifier.size(12.dp))
            Text(it, color = Brand.green, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        }
        ErrorText(error)
        Spacer(Modifier.weight(1f))

        Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            // Only an explicit true enables spinning; a missing or failed status disables the
            // button and shows the already-spun text.
            val canSpin = status?.can_spin == true
            val label = if (canSpin) "Крутить" else "Сегодня уже крутили"
            PrimaryButton(
                text = label,
                enabled = canSpin && !spinning,
                loading = spinning,
                onClick = {
                    spinning = true; error = null; resultText = null
                    scope.launch { spinWheel(vm, sectors, angle, { resultText = it }, { status = it }, { error = it }, { spinning = it }) }
                },
            )
        }
        Spacer(Modifier.size(32.dp))
    }
}

/**
 * Runs one spin against the server: fetch the result, animate to its sector, then show the outcome
 * and refresh data; the UI is reached only through the setter lambdas.
 */
private suspend fun spinWheel(
    vm: AppViewModel,
    sectors: List<JsonObject>,
    angle: Animatable<Float, *>,
    setResult: (String) -> Unit,
    setStatus: (WheelStatus) -> Unit,
    setError: (String?) -> Unit,
    setSpinning: (Boolean) -> Unit,
) {
    // Any exception from the spin, the animation or the refreshes shows its message, and finally
    // always clears spinning so the button becomes usable again.
    try {
        val res = vm.api.wheelSpin()
        // A missing or non-integer sector_index falls back to sector 0.
        val index = (res.result as? JsonObject)?.get("sector_index")?.jsonPrimitive?.intOrNull ?: 0
        // Clamped to the known sectors; with none, idx is 0, sector is null and the label is
        // empty.
        val idx = index.coerceIn(0, (sectors.size - 1).coerceAtLeast(0))
        val sector = sectors.getOrNull(idx)
        val label = sector?.get("label")?.jsonPrimitive?.contentOrNull.orEmpty()
        val n = sectors.size.coerceAtLeast(8)
        // Six full turns minus the offset of the sector's middle from the top, which brings that
        // middle under the pointer; for n = 8 and idx = 2, target = 2160 − 90 − 22.5 = 2047.5, and
        // 2047.5 mod 360 = 247.5 = 360 − 112.5.
        val target = 360f * 6 - (idx * (360f / n)) - (360f / n / 2)
        val from = angle.value
        // Whole turns already done plus target plus one turn: the angle only grows, so toInt
        // truncation rounds down; from = 2047.5 gives 1800 + 2047.5 + 360 = 4207.5, again 247.5
        // mod 360, at least five turns ahead.
        val to = (from / 360f).toInt() * 360f + target + 360f
        // Suspends for the full 3.2 s, so the result text appears only once the wheel stops.
        angle.animateTo(to, animationSpec = tween(3200, easing = FastOutSlowInEasing))
        // A win of zero or less shows the empty message whatever the sector label says.
        setResult(if (res.win <= 0) "Увы, пусто…" else "Выигрыш: $label!")
        // The prize changed the balance and the spin the status: both are read again.
        vm.refreshMe()
        setStatus(vm.api.wheelStatus())
    } catch (e: Exception) { setError(e.message) } finally { setSpinning(false) }
}
