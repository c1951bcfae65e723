/*
 * Checks persistence and bookkeeping rules under Robolectric. Stats folds each completion into a
 * streak and a per-kind best time, and Snapshot.playable rejects certain saved values.
 * SessionClock formats seconds, and StudioStore reads a version-1 save file from a temporary
 * folder. The save test writes its JSON by hand, so it pins the on-disk field names as well as the
 * migration.
 */
package com.brivivik.shudu.game

import com.brivivik.shudu.engine.BoardKind
import com.brivivik.shudu.engine.Difficulty
import com.brivivik.shudu.engine.SudokuRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun statsCountStreakAndBestThreeStarTime() {
        val key = Stats.key(BoardKind.six, Difficulty.noon)
        // Local helper so each record call fixes difficulty and kind to the same Stats key.
        fun Stats.on(day: String, yesterday: String, seconds: Int, stars: Int) =
            record(day, yesterday, seconds, stars, Difficulty.noon, BoardKind.six)
        val first = Stats().on("2026-12-01", "2026-11-30", 300, 2)
        // A two-star finish counts and starts the streak but sets no best time.
        assertEquals(Stats(1, 1, "2026-12-01", emptyMap()), first)
        // A second finish on the same day leaves the streak at 1, and its three-star 200 seconds
        // becomes the best.
        val sameDay = first.on("2026-12-01", "2026-11-30", 200, 3)
        assertEquals(1, sameDay.streak)
        assertEquals(mapOf(key to 200), sameDay.bestSeconds)
        // The next day keeps the streak going, and the slower 250 leaves the best at 200.
        val nextDay = sameDay.on("2026-12-02", "2026-12-01", 250, 3)
        assertEquals(2, nextDay.streak)
        assertEquals(200, nextDay.bestSeconds[key])
        // When the given previous day is not the last played day, the streak restarts at 1. Four
        // records give four completions.
        val afterGap = nextDay.on("2026-12-05", "2026-12-04", 150, 3)
        assertEquals(1, afterGap.streak)
        assertEquals(150, afterGap.bestSeconds[key])
        assertEquals(4, afterGap.completions)
    }

    @Test
    fun onlyPlayableSavesAreKept() {
        val solution = SudokuRules.sampleSolution
        // Every third cell is empty, so cells 0, 3, 6 and so on are open and index 1 is a given.
        val givens = solution.mapIndexed { i, v -> if (i % 3 == 0) -1 else v }
        val good = Snapshot(givens, solution, givens, List(81) { 0 }, 0, Difficulty.noon, BoardKind.nine, 0, 3, false, 10.0, "", emptyList())
        assertTrue(Snapshot.playable(good))
        // Each copy breaks one rule: a values list one short, selection 81 past the last cell,
        // four hints, a negative mistake count, a solution with a repeated digit, a given cleared
        // in values, the digit 10, and notes of 1 shl 16 (65536), a bit above any digit.
        val bad = listOf(
            good.copy(values = givens.drop(1)),
            good.copy(selected = 81),
            good.copy(hintsLeft = 4),
            good.copy(mistakes = -1),
            good.copy(solution = solution.toMutableList().also { it[0] = it[1] }),
            good.copy(values = givens.toMutableList().also { it[1] = -1 }),
            good.copy(values = givens.toMutableList().also { it[0] = 10 }),
            good.copy(notes = List(81) { 65536 }),
        )
        for (snapshot in bad) assertFalse(Snapshot.playable(snapshot))
    }

    @Test
    fun clockFormat() {
        // Seconds are truncated, so 125.9 reads 02:05. Minutes do not roll into hours, so 3700 is
        // 61:40, and negative values clamp to zero.
        assertEquals("02:05", SessionClock.string(125.9))
        assertEquals("61:40", SessionClock.string(3700.0))
        assertEquals("00:00", SessionClock.string(-3.0))
        assertEquals("2分5秒", SessionClock.spoken(125.0))
    }

    @Test
    fun versionOneSaveLoadsAndMigrates() {
        val solution = SudokuRules.sampleSolution
        // Version 1 marks empty cells with 0; here every fourth cell is empty.
        val cells = solution.mapIndexed { i, v -> if (i % 4 == 0) 0 else v }
        File(folder.root, "studio.json").writeText(
            """{"version":1,"sawColdOpen":true,"scriptWatch":"off","snapshot":{"givens":$cells,"solution":$solution,
            "values":$cells,"notes":${List(81) { 0 }},"selected":4,"difficulty":"night","mistakes":1,"hintsLeft":2,
            "notesMode":false,"banked":42.0,"caption":"","undo":[]}}"""
        )
        // Loading migrates at once: the lobby kind falls back to 1-6, and the watch setting is
        // read as stored.
        val studio = StudioStore(folder.root)
        assertEquals(BoardKind.six, studio.selectedKind)
        assertEquals(ScriptWatch.off, studio.scriptWatch)
        studio.resume()
        val session = studio.session!!
        // The version-1 snapshot has no kind field and loads as a 1-9 game, with its zeros turned
        // into -1.
        assertEquals(BoardKind.nine, session.kind)
        assertEquals(-1, session.values[0])
        assertEquals(1, session.mistakes)
        // Leaving writes the save back in the current form, so a fresh store reads -1 too.
        studio.leaveToLobby()
        assertEquals(-1, StudioStore(folder.root).snapshot!!.givens[0])
    }
}
