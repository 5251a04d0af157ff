/*
 * Creates the initial MutableState for a value restored from a saved name, with switching_field
 * choosing whether it holds the plain string, a navigation tab or a search filter.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.mutableStateOf
import com.melritix.flipegramtv.ui.home.XuperNavTab

public final class SearchScreenKtExternalSyntheticLambda11(
    @JvmField val savedName: String?,
    @JvmField val switching_field: Int
) : Function0<Any> {
    override fun invoke(): Any {
        when (switching_field) {
            // The name is wrapped as is, null included.
            0 -> return mutableStateOf(savedName)
            1 -> {
                // A null or unknown name falls back to DESTACADOS; matching is exact and
                // case-sensitive against enum names.
                var xuperNavTab: XuperNavTab? = null
                if (savedName != null) {
                    for (entry in XuperNavTab.entries) {
                        if (entry.name == savedName) {
                            xuperNavTab = entry
                            break
                        }
                    }
                }
                return mutableStateOf(if (xuperNavTab != null) xuperNavTab else XuperNavTab.DESTACADOS)
            }
            else -> {
                var searchFilter: SearchFilter? = null
                // A null name never equals an enum name, so it yields ALL like any unknown name.
                for (searchFilter2 in SearchFilter.values()) {
                    if (searchFilter2.name == savedName) {
                        searchFilter = searchFilter2
                        break
                    }
                }
                return mutableStateOf(if (searchFilter != null) searchFilter else SearchFilter.ALL)
            }
        }
    }
}
