/*
 * Builds the Bundle saved for one registry key, picking one of three kinds of payload by classId.
 * Branch 1 flattens a Compose saveable registry into parcelable lists. Branch 0 writes the
 * activity's result registry as parallel lists. The else branch first writes flow values and
 * nested provider bundles into its payload, then bundles every entry. Each branch reads its
 * payload's state at the moment saveState is called.
 */
package androidx.activity

import android.os.Bundle
import android.os.Parcelable
import androidx.compose.runtime.saveable.SaveableStateRegistryImpl
import androidx.core.os.bundleOf
import androidx.savedstate.SavedStateRegistry
import com.melritix.flipegramtv.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request

public class ComponentActivityExternalSyntheticLambda1(
    public val /* synthetic */ classId: Int,
    public val /* synthetic */ payload: Any
) : SavedStateRegistry.SavedStateProvider {
    @Suppress("UNCHECKED_CAST")
    public override fun saveState(): Bundle {
        val bundle: Bundle
        val bundle2: Bundle
        when (classId) {
            1 -> {
                bundle = Bundle()
                val componentActivity = payload as SaveableStateRegistryImpl
                val iterator = componentActivity.performSave().entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val value = entry.value as List<*>
                    // A Bundle only takes an ArrayList. A list that already is one is stored as
                    // is, and any other list is copied.
                    bundle.putParcelableArrayList(entry.key as String, (if (value is ArrayList<*>) {
                        value
                    } else {
                        ArrayList(value)
                    }) as ArrayList<Parcelable>)
                }
                return bundle
            }
            0 -> {
                bundle2 = Bundle()
                val componentActivity2 = payload as MainActivity
                // Keys and codes come from the same map, so entry i of the keys list matches entry
                // i of the codes list. The restore side pairs them by that index.
                bundle2.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", ArrayList(componentActivity2.mActivityResultRegistry.mKeyToRc.values))
                bundle2.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", ArrayList(componentActivity2.mActivityResultRegistry.mKeyToRc.keys))
                bundle2.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", ArrayList(componentActivity2.mActivityResultRegistry.mLaunchedKeys))
                // The pending results are cloned, so later changes to the live Bundle leave the
                // saved copy alone.
                bundle2.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", componentActivity2.mActivityResultRegistry.mPendingResults.clone() as Bundle)
                return bundle2
            }
            else -> {
                // Write the current values of flows and nested providers, then bundle all regular entries
                val builder = payload as Request.Builder
                // Each map is copied by toMap before the loop, so calls to set that change entries
                // do not disturb the iteration.
                for ((key, value) in (builder.headers as LinkedHashMap<*, *>).toMap()) {
                    builder.set((value as MutableStateFlow<*>).value, key as String)
                }
                for ((key, value) in (builder.url as LinkedHashMap<*, *>).toMap()) {
                    builder.set((value as SavedStateRegistry.SavedStateProvider).saveState(), key as String)
                }
                val tags = builder.tags as LinkedHashMap<*, *>
                val tuples: Array<Pair<String, Any?>>
                // With no entries, bundleOf gets no pairs and returns an empty Bundle.
                if (tags.isEmpty()) {
                    tuples = emptyArray()
                } else {
                    val list = ArrayList<Pair<String, Any?>>(tags.size)
                    for ((key, value) in tags) {
                        list.add(Pair(key as String, value))
                    }
                    tuples = list.toTypedArray()
                }
                return bundleOf(*tuples)
            }
        }
    }
}
