/*
 * Holds the fast-speed choices and labels a speed, such as 2f as "2x".
 */
@file:JvmName("NativeBridgeKt")

package com.privaza.port

val FAST_SPEEDS = listOf(1.5f, 2f, 3f, 4f)

fun speedLabel(value: Float) = "${if (value == value.toInt().toFloat()) value.toInt() else value}x"
