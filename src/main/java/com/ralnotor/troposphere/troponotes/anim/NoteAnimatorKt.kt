@file:JvmName("NoteAnimatorKt")

package com.ralnotor.troposphere.troponotes.anim

import com.ralnotor.troposphere.utils.dp

/**
 * Every translation range is height minus this value.
 */
var MIN_HEIGHT = dp(70)
const val MIN_ANIMATION_DURATION = 100f
const val EXPAND_ANIMATION_DURATION = 300L
const val COLLAPSE_ANIMATION_DURATION = 250L
