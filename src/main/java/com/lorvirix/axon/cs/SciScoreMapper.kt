/*
 * Maps a pair of answers, each an integer from 0 to 10, to one of four ranked categories. getScore
 * scans scoreMap for the row that matches both answers, then turns that row's label into a number
 * through descMap, so the two tables must use identical label strings. The instance holds no
 * mutable state, and both tables are built anew for each SciScoreMapper created.
 */
package com.lorvirix.axon.cs

class SciScoreMapper {

    /**
     * Holds exactly one row for each of the 121 pairs with q1 and q2 in 0..10, so every in-range
     * pair has a label. Raising either answer never moves the label toward At Risk, and swapping
     * the two answers gives the same label; for example (3, 7) and (7, 3) are both "Good, but be
     * aware".
     */
    val scoreMap = listOf<ScoreTuple>(
            ScoreTuple(0, 0, "At Risk"),
            ScoreTuple(0, 1, "At Risk"),
            ScoreTuple(0, 2, "At Risk"),
            ScoreTuple(0, 3, "At Risk"),
            ScoreTuple(0, 4, "At Risk"),
            ScoreTuple(0, 5, "At Risk"),
            ScoreTuple(0, 6, "Be Aware"),
            ScoreTuple(0, 7, "Be Aware"),
            ScoreTuple(0, 8, "Be Aware"),
            ScoreTuple(0, 9, "Be Aware"),
            ScoreTuple(0, 10, "Be Aware"),

            ScoreTuple(1, 0, "At Risk"),
            ScoreTuple(1, 1, "At Risk"),
            ScoreTuple(1, 2, "At Risk"),
            ScoreTuple(1, 3, "At Risk"),
            ScoreTuple(1, 4, "At Risk"),
            ScoreTuple(1, 5, "At Risk"),
            ScoreTuple(1, 6, "Be Aware"),
            ScoreTuple(1, 7, "Be Aware"),
            ScoreTuple(1, 8, "Be Aware"),
            ScoreTuple(1, 9, "Be Aware"),
            ScoreTuple(1, 10, "Be Aware"),

            ScoreTuple(2, 0, "At Risk"),
            ScoreTuple(2, 1, "At Risk"),
            ScoreTuple(2, 2, "At Risk"),
            ScoreTuple(2, 3, "At Risk"),
            ScoreTuple(2, 4, "At Risk"),
            ScoreTuple(2, 5, "Be Aware"),
            ScoreTuple(2, 6, "Be Aware"),
            ScoreTuple(2, 7, "Be Aware"),
            ScoreTuple(2, 8, "Be Aware"),
            ScoreTuple(2, 9, "Good, but be aware"),
            ScoreTuple(2, 10, "Good, but be aware"),

            ScoreTuple(3, 0, "At Risk"),
            ScoreTuple(3, 1, "At Risk"),
            ScoreTuple(3, 2, "At Risk"),
            ScoreTuple(3, 3, "At Risk"),
            ScoreTuple(3, 4, "Be Aware"),
            ScoreTuple(3, 5, "Be Aware"),
            ScoreTuple(3, 6, "Be Aware"),
            ScoreTuple(3, 7, "Good, but be aware"),
            ScoreTuple(3, 8, "Good, but be aware"),
            ScoreTuple(3, 9, "Good, but be aware"),
            ScoreTuple(3, 10, "Good, but be aware"),

            ScoreTuple(4, 0, "At Risk"),
            ScoreTuple(4, 1, "At Risk"),
            ScoreTuple(4, 2, "At Risk"),
            ScoreTuple(4, 3, "Be Aware"),
            ScoreTuple(4, 4, "Be Aware"),
            ScoreTuple(4, 5, "Be Aware"),
            ScoreTuple(4, 6, "Good, but be aware"),
            ScoreTuple(4, 7, "Good, but be aware"),
            ScoreTuple(4, 8, "Good, but be aware"),
            ScoreTuple(4, 9, "Good, but be aware"),
            ScoreTuple(4, 10, "All Good"),

            ScoreTuple(5, 0, "At Risk"),
            ScoreTuple(5, 1, "At Risk"),
            ScoreTuple(5, 2, "Be Aware"),
            ScoreTuple(5, 3, "Be Aware"),
            ScoreTuple(5, 4, "Be Aware"),
            ScoreTuple(5, 5, "Good, but be aware"),
            ScoreTuple(5, 6, "Good, but be aware"),
            ScoreTuple(5, 7, "Good, but be aware"),
            ScoreTuple(5, 8, "Good, but be aware"),
            ScoreTuple(5, 9, "Good, but be aware"),
            ScoreTuple(5, 10, "All Good"),


            ScoreTuple(6, 0, "Be Aware"),
            ScoreTuple(6, 1, "Be Aware"),
            ScoreTuple(6, 2, "Be Aware"),
            ScoreTuple(6, 3, "Be Aware"),
            ScoreTuple(6, 4, "Good, but be aware"),
            ScoreTuple(6, 5, "Good, but be aware"),
            ScoreTuple(6, 6, "Good, but be aware"),
            ScoreTuple(6, 7, "Good, but be aware"),
            ScoreTuple(6, 8, "Good, but be aware"),
            ScoreTuple(6, 9, "All Good"),
            ScoreTuple(6, 10, "All Good"),

            ScoreTuple(7, 0, "Be Aware"),
            ScoreTuple(7, 1, "Be Aware"),
            ScoreTuple(7, 2, "Be Aware"),
            ScoreTuple(7, 3, "Good, but be aware"),
            ScoreTuple(7, 4, "Good, but be aware"),
            ScoreTuple(7, 5, "Good, but be aware"),
            ScoreTuple(7, 6, "Good, but be aware"),
            ScoreTuple(7, 7, "Good, but be aware"),
            ScoreTuple(7, 8, "Good, but be aware"),
            ScoreTuple(7, 9, "All Good"),
            ScoreTuple(7, 10, "All Good"),

            ScoreTuple(8, 0, "Be Aware"),
            ScoreTuple(8, 1, "Be Aware"),
            ScoreTuple(8, 2, "Be Aware"),
            ScoreTuple(8, 3, "Good, but be aware"),
            ScoreTuple(8, 4, "Good, but be aware"),
            ScoreTuple(8, 5, "Good, but be aware"),
            ScoreTuple(8, 6, "Good, but be aware"),
            ScoreTuple(8, 7, "Good, but be aware"),
            ScoreTuple(8, 8, "All Good"),
            ScoreTuple(8, 9, "All Good"),
            ScoreTuple(8, 10, "All Good"),

            ScoreTuple(9, 0, "Be Aware"),
            ScoreTuple(9, 1, "Be Aware"),
            ScoreTuple(9, 2, "Good, but be aware"),
            ScoreTuple(9, 3, "Good, but be aware"),
            ScoreTuple(9, 4, "Good, but be aware"),
            ScoreTuple(9, 5, "Good, but be aware"),
            ScoreTuple(9, 6, "All Good"),
            ScoreTuple(9, 7, "All Good"),
            ScoreTuple(9, 8, "All Good"),
            ScoreTuple(9, 9, "All Good"),
            ScoreTuple(9, 10, "All Good"),

            ScoreTuple(10, 0, "Be Aware"),
            ScoreTuple(10, 1, "Be Aware"),
            ScoreTuple(10, 2, "Good, but be aware"),
            ScoreTuple(10, 3, "Good, but be aware"),
            ScoreTuple(10, 4, "All Good"),
            ScoreTuple(10, 5, "All Good"),
            ScoreTuple(10, 6, "All Good"),
            ScoreTuple(10, 7, "All Good"),
            ScoreTuple(10, 8, "All Good"),
            ScoreTuple(10, 9, "All Good"),
            ScoreTuple(10, 10, "All Good")
    )

    /**
     * Ranks the four labels from 1 for the best to 4 for the worst. Keys are matched by exact
     * string, so renaming a label in scoreMap without changing it here makes the lookup in
     * getScore come back null.
     */
    val descMap = mapOf("All Good" to 1,
            "Good, but be aware" to 2,
            "Be Aware" to 3,
            "At Risk" to 4 )

    // Returns the rank of the category for the two answers (1 = all good, 4 = at risk)
    fun getScore(q1: Int, q2: Int) : Int {
        // first walks the list in order and stops at the matching row; because each pair appears
        // once, the order of rows does not change the result. An answer outside 0..10, such as
        // getScore(11, 0), matches no row, and first throws NoSuchElementException.
        var s = scoreMap.first { tuple -> tuple.q1 == q1 && tuple.q2 == q2 }
        // Converts the label to its rank: getScore(4, 10) finds "All Good" and returns 1, while
        // getScore(2, 5) finds "Be Aware" and returns 3. The !! turns a missing key into a
        // NullPointerException instead of a null result.
        return descMap[s.desc]!!
    }

    /**
     * One table row: the two answer values and the label text, which must be a key of descMap.
     */
    data class ScoreTuple(val q1: Int, val q2: Int, val desc: String)
}
