/*
 * Defines the app palette as named colors, each built by rgb from three channel fractions between
 * 0 and 1, held in a singleton initialised on first access.
 */
package com.brivivik.shudu.ui

object Theme {
        val theater = rgb(0.102, 0.078, 0.157)

        /**
         * Each channel sits above theater's, e.g. 0.160 against 0.102.
         */
        val theaterLift = rgb(0.160, 0.120, 0.240)

        val cream = rgb(0.969, 0.933, 0.855)

        val emptyPaper = rgb(1.000, 0.976, 0.941)

        /**
         * Darker on every channel than emptyPaper, e.g. 0.941 against 1.000.
         */
        val givenPaper = rgb(0.941, 0.886, 0.800)

        val peer = rgb(0.984, 0.894, 0.710)

        val same = rgb(0.945, 0.761, 0.380)

        /**
         * A lighter form of ng, with every channel higher, e.g. 0.930 against 0.620.
         */
        val ngWash = rgb(0.930, 0.550, 0.500)

        val ink = rgb(0.145, 0.110, 0.086)

        val pencil = rgb(0.361, 0.290, 0.227)

        val grease = rgb(0.031, 0.243, 0.235)

        val gold = rgb(0.918, 0.722, 0.310)

        val ng = rgb(0.620, 0.141, 0.133)

        val peach = rgb(0.949, 0.643, 0.533)

        /**
         * Night, morning and noon each come as a top and bottom pair.
         */
        val nightTop = rgb(0.140, 0.180, 0.360)

        val nightBottom = rgb(0.300, 0.360, 0.580)

        val morningTop = rgb(1.000, 0.780, 0.580)

        val morningBottom = rgb(0.990, 0.910, 0.720)

        val noonTop = rgb(0.990, 0.740, 0.400)

        val noonBottom = rgb(0.930, 0.500, 0.300)
}
