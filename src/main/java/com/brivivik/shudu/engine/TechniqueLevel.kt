/*
 * Three technique tiers, with ordinals 0 to 2 in declaration order.
 */
package com.brivivik.shudu.engine

enum class TechniqueLevel {
    naked,
    hidden,
    deeper
}
