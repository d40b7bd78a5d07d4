package com.fenneria.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// ───────── Wheel ─────────
@Serializable
data class WheelStatus(
    val can_spin: Boolean,
    val next_at: String? = null,
    val period: String,
    // sectors хранятся как список JsonElement без фиксированной схемы.
    val sectors: List<JsonElement> = emptyList(),
    // Image/styling settings (optional)
    val image_url: String? = null,
    // Масштаб изображения.
    // Пример: 1.0f (по умолчанию) или 0.5f (в два раза меньше)
    val image_scale: Float = 1f,
    // Смещения изображения
    val image_offset_x: Float = 0f,
    val image_offset_y: Float = 0f,
    // Поворот картинки
    val image_rotation: Float = 0f
)
