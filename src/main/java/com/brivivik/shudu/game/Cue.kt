/*
 * Six named cues, with ordinals 0 to 5 in declaration order.
 */
package com.brivivik.shudu.game

enum class Cue {
    tick,
    house,
    ng,
    stumble,
    clapper,
    premiere
}
