/*
 * Turns a deletion dialog's buttons into calls on its state: ids 0 and 1 call onDismiss, and every
 * other id calls onConfirm.
 */
package com.melritix.flipegramtv

class MainActivityLambda96(
    private val state: MainViewModel.DeletionConfirmationDialogState,
    private val classId: Int
) : Function0<Unit> {

    override fun invoke() {
    when (classId) {
        0 -> {
            state.onDismiss()
        }
        1 -> {
            state.onDismiss()
        }
        else -> {
            state.onConfirm()
        }
    }
}
}
