/*
 * Restores the activity result registry from the state saved under
 * "android:support:activity-result" once a context is available. It reads the same parallel lists
 * of keys and request codes that the save side writes, plus the launched keys and pending results.
 * It then rebuilds both lookup maps, key to code and code to key.
 */
package androidx.activity

import androidx.room.concurrent.FileLock
import com.melritix.flipegramtv.MainActivity

public class ComponentActivityExternalSyntheticLambda2(
    public val /* synthetic */ activity: MainActivity
) {
    public fun onContextAvailable() {
        val bundle = (activity.mSavedStateRegistryController.lockChannel as FileLock).consumeRestoredStateForKey("android:support:activity-result")
        if (bundle != null) {
            val activityResultRegistry = activity.mActivityResultRegistry
            val mKeyToRc = activityResultRegistry.mKeyToRc
            val mRcToKey = activityResultRegistry.mRcToKey
            val mPendingResults = activityResultRegistry.mPendingResults
            val integerArrayList = bundle.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS")
            val stringArrayList = bundle.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")
            // Both lists are required. If either is missing, nothing is restored, including
            // launched keys and pending results.
            if (stringArrayList != null && integerArrayList != null) {
                activityResultRegistry.mLaunchedKeys = bundle.getStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS")
                mPendingResults.putAll(bundle.getBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT"))
                var i = 0
                // Index i links key i with code i, the same order used when saving.
                while (i < stringArrayList.size) {
                    val str = stringArrayList.get(i)
                    // Drop a stale request code for this key unless a result is still pending for it
                    if (mKeyToRc.containsKey(str)) {
                        val remove = mKeyToRc.remove(str) as Int?
                        if (!mPendingResults.containsKey(str)) {
                            mRcToKey.remove(remove)
                        }
                    }
                    val intValue = integerArrayList.get(i) as Int
                    // Both maps are updated, so a lookup works from either side.
                    mRcToKey.put(intValue, stringArrayList.get(i))
                    activityResultRegistry.mKeyToRc.put(stringArrayList.get(i), intValue)
                    ++i
                }
            }
        }
    }
}
