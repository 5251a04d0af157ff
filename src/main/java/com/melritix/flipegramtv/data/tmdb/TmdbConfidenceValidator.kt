/*
 * Decides whether a TMDB candidate really matches a title and year parsed elsewhere. evaluateMatch
 * scores the parsed title against both the candidate's title and its original title and keeps the
 * better score. It rejects the candidate if that score is below the threshold, or if both years
 * are valid and differ by more than one. Scores come from normalizeForComparison, then
 * stripLeadingArticles, then a Levenshtein ratio. The object keeps no state, and each rejection is
 * logged with Log.w.
 */
package com.melritix.flipegramtv.data.tmdb

import android.util.Log
import java.text.Normalizer
import java.util.regex.Pattern
import kotlin.math.abs

object TmdbConfidenceValidator {

    private const val TAG = "TmdbConfidenceValidator"
    /**
     * Default cutoff for evaluateMatch: the edit distance may be at most 30% of the longer
     * normalized title.
     */
    const val TMDB_SIMILARITY_THRESHOLD = 0.70

    data class ValidationResult(
        val isAccepted: Boolean,
        val similarity: Double,
        val reason: String
    )

    /**
     * Example: "Amélie!" becomes "amelie". NFD splits an accented letter into its base letter plus
     * a combining mark, which \p{M} removes. Other characters outside [a-z0-9 ] become spaces, so
     * a title written only in non-Latin letters normalizes to "".
     */
    fun normalizeForComparison(text: String): String {
        if (text.isBlank()) return ""
        val lower = text.trim().lowercase()
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        val withoutDiacritics = Pattern.compile("\\p{M}").matcher(normalized).replaceAll("")
        val cleaned = withoutDiacritics.replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ")
        return cleaned.trim()
    }

    /**
     * Only one leading article is removed, and only when whitespace follows it, so a lone "the"
     * stays unchanged.
     */
    fun stripLeadingArticles(text: String): String {
        val articles = arrayOf("the", "a", "an", "el", "la", "los", "las", "un", "una", "unos", "unas", "le", "les", "das", "der", "die")
        val regex = Pattern.compile("^(" + articles.joinToString("|") + ")\\s+", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        return regex.matcher(text).replaceAll("").trim()
    }

    /**
     * Uses two rows: cost holds distances for the previous prefix of lhs and newCost for the
     * current one, so memory grows only with rhs.
     */
    fun levenshteinDistance(lhs: String, rhs: String): Int {
        if (lhs == rhs) return 0
        if (lhs.isEmpty()) return rhs.length
        if (rhs.isEmpty()) return lhs.length

        val lhsLength = lhs.length
        val rhsLength = rhs.length
        var cost = IntArray(rhsLength + 1) { it }
        var newCost = IntArray(rhsLength + 1)

        for (i in 0 until lhsLength) {
            // Turning i+1 characters of lhs into an empty prefix of rhs takes i+1 deletions.
            newCost[0] = i + 1
            for (j in 0 until rhsLength) {
                val substitutionCost = if (lhs[i] == rhs[j]) 0 else 1
                newCost[j + 1] = minOf(
                    newCost[j] + 1,
                    cost[j + 1] + 1,
                    cost[j] + substitutionCost
                )
            }
            // The rows are swapped instead of allocated again, so after the last pass cost holds
            // the final row.
            val tmp = cost
            cost = newCost
            newCost = tmp
        }
        return cost[rhsLength]
    }

    /**
     * Calcula similitud entre dos títulos.
     *
     * Estrategias (se toma el máximo):
     *  1. Levenshtein normal sobre título normalizado.
     *  2. Levenshtein sobre título sin artículos iniciales ("The X" vs "X").
     */
    fun calculateTitleSimilarity(titleA: String, titleB: String): Double {
        val a = normalizeForComparison(titleA)
        val b = normalizeForComparison(titleB)
        // Two empty titles count as identical, while one empty title never matches.
        if (a.isEmpty() && b.isEmpty()) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0

        val aStripped = stripLeadingArticles(a)
        val bStripped = stripLeadingArticles(b)
        // "The Matrix" against "Matrix" returns 1.0 here.
        if (aStripped == bStripped && aStripped.isNotEmpty()) return 1.0

        val maxLen = maxOf(a.length, b.length)
        // Example: "matrix" against "matrx" has distance 1 and maxLen 6, so the score is 1 - 1/6 ≈
        // 0.83.
        val rawSim = (1.0 - levenshteinDistance(a, b) / maxLen.toDouble()).coerceIn(0.0, 1.0)

        val maxStrLen = maxOf(aStripped.length, bStripped.length)
        val strippedSim = if (maxStrLen > 0)
            (1.0 - levenshteinDistance(aStripped, bStripped) / maxStrLen.toDouble()).coerceIn(0.0, 1.0)
        else 0.0

        return maxOf(rawSim, strippedSim)
    }

    fun evaluateMatch(
        originalTitle: String,
        parsedYear: String?,
        selectedTmdbTitle: String,
        selectedTmdbOriginalTitle: String? = null,
        selectedTmdbYear: String? = null,
        minSimilarity: Double = TMDB_SIMILARITY_THRESHOLD
    ): ValidationResult {
        // Comparing with the original title stops a localized TMDB title from causing a rejection,
        // and a blank original title adds 0.
        val titleSim = maxOf(
            calculateTitleSimilarity(originalTitle, selectedTmdbTitle),
            if (!selectedTmdbOriginalTitle.isNullOrBlank())
                calculateTitleSimilarity(originalTitle, selectedTmdbOriginalTitle) else 0.0
        )

        if (titleSim < minSimilarity) {
            val reason = "Rechazado por baja similitud ($titleSim < $minSimilarity): '$originalTitle' vs tmdb='$selectedTmdbTitle' (orig='$selectedTmdbOriginalTitle')"
            Log.w(TAG, reason)
            return ValidationResult(false, titleSim, reason)
        }

        // The parsed year must be exactly four digits. For the TMDB year only the first four
        // characters are kept, so "2001-05-16" gives 2001. If either year is invalid, the year
        // check is skipped.
        val parsedYearInt = parsedYear?.trim()?.takeIf { it.length == 4 && it.all { c -> c.isDigit() } }?.toIntOrNull()
        val tmdbYearInt = selectedTmdbYear?.trim()?.take(4)?.takeIf { it.length == 4 && it.all { c -> c.isDigit() } }?.toIntOrNull()

        if (parsedYearInt != null && tmdbYearInt != null) {
            val yearDiff = abs(parsedYearInt - tmdbYearInt)
            // The allowed gap is one year: 1999 against 2000 passes, but 1999 against 2001 is
            // rejected.
            if (yearDiff > 1) {
                val reason = "Rechazado por discrepancia de año (parsed=$parsedYearInt, tmdb=$tmdbYearInt, diff=$yearDiff > 1): '$originalTitle' vs tmdb='$selectedTmdbTitle'"
                Log.w(TAG, reason)
                return ValidationResult(false, titleSim, reason)
            }
        }

        return ValidationResult(true, titleSim, "Aceptado (sim=$titleSim)")
    }
}
