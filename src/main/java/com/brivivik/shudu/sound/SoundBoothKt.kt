package com.brivivik.shudu.sound

/** A small helper so note tables read as (frequency to offset, duration). */
internal infix fun Pair<Double, Double>.to(duration: Double) = Triple(first, second, duration)
