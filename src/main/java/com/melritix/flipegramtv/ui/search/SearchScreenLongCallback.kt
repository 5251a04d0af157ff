/*
 * This (Long) -> Unit callback has a private constructor, so the shared instances first and second
 * are the only ones available.
 */
package com.melritix.flipegramtv.ui.search

// Callback que ignora el valor recibido
class SearchScreenLongCallback private constructor(private val classId: Int) : (Long) -> Unit {
    operator override fun invoke(value: Long) {
    }

    companion object {
        val first = SearchScreenLongCallback(0)
        val second = SearchScreenLongCallback(1)
    }
}
