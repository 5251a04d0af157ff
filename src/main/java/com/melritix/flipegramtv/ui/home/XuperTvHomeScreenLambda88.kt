/*
 * Logs diagnostics each time the home content runs. When PerfDiagnostics is enabled it logs a
 * recomposition count; for the DESTACADOS tab it logs two focus lines with the active flag,
 * sidebar focus, list sizes and scroll position. It only reads its inputs and always returns Unit.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.util.PerfDiagnostics

class XuperTvHomeScreenLambda88(
    private val tab: XuperNavTab,
    private val isHomeActive: Boolean,
    private val categories: List<*>,
    private val history: List<*>,
    private val listState: LazyListState?,
    private val sidebarFocused: MutableState<Boolean>,
) : () -> Any? {
    override fun invoke(): Any? {
        if (PerfDiagnostics.isEnabled) {
            // incrementAndGet returns the new count, so starting from zero the first logged run
            // shows total=1 and the third shows total=3.
            val recompCount = PerfDiagnostics.contentRecompCount.incrementAndGet()
            "PERF_RECOMP".let { tag ->
                "Content [${tab.name}] recomposed: total=$recompCount".let { message ->
                    Log.i(tag, message)
                }
            }
        }
        // These lines are logged whether or not PerfDiagnostics is enabled. If listState is null,
        // both scroll fields print as null.
        if (tab == XuperNavTab.DESTACADOS) {
            "TEVEFLIPE_DETAIL_FOCUS".let { tag ->
                "HOME_COMPOSED: tab=DESTACADOS isHomeActive=${isHomeActive} isSidebarFocused=${sidebarFocused.value} categoriesCount=${categories.size} historyCount=${history.size}".let { message ->
                    Log.i(tag, message)
                }
            }
            "TEVEFLIPE_DETAIL_FOCUS".let { tag ->
                "HOME_FEED_STATE: firstVisibleIndex=${listState?.firstVisibleItemIndex} scrollOffset=${listState?.firstVisibleItemScrollOffset}".let { message ->
                    Log.i(tag, message)
                }
            }
        }
        return Unit
    }
}
