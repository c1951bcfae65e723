/*
 * Lists five fixed moods; declaration order sets each ordinal.
 */
package com.brivivik.shudu.game

enum class Mood { steady, proud, wince, bow, think }
