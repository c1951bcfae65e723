package com.brivivik.shudu.engine

import kotlin.random.Random

/**
 * Deterministic SplitMix64 generator: the same seed always yields the same sequence.
 */
class SplitMix64(var state: ULong) : Random() {
    /**
     * Uses the top bitCount bits of one 64-bit output; zero bits give 0.
     */
    override fun nextBits(bitCount: Int): Int =
        if (bitCount == 0) 0 else (nextULong().toLong() ushr (64 - bitCount)).toInt()

    fun nextULong(): ULong {
        // The state advances by a fixed odd constant each call, and the result is then mixed.
        state += 0x9E3779B97F4A7C15uL
        var z = state
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        return z xor (z shr 31)
    }
}
