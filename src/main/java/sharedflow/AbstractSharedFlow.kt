package sharedflow

import kotlin.coroutines.Continuation

@Suppress("UNCHECKED_CAST")
abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
    private var slots: Array<S?>? = null // allocated when needed
    private var numSlots = 0 // number of allocated (!free) slots
    private var nextIndex = 0 // oracle for the next free slot index

    protected fun allocateSlot(): S {
        // Actually create slot under lock
        synchronized(this) {
            val slots = when (val curSlots = slots) {
                null -> newArray(2).also { slots = it }
                else -> if (numSlots >= curSlots.size) {
                    // The array is full, so capacity doubles. copyOf pads the new half with nulls,
                    // and the loop below fills those lazily.
                    curSlots.copyOf(2 * curSlots.size).also { slots = it }
                } else {
                    curSlots
                }
            }
            var index = nextIndex
            var slot: S
            // Scan circularly from nextIndex. After any growth, numSlots is below the array size,
            // so a free slot is reached.
            while (true) {
                slot = slots[index]
                    ?: newSlot().also { slots[index] = it }
                index++
                if (index >= slots.size) index = 0
                if ((slot as AbstractSharedFlowSlot<Any>).allocateLocked(this)) break
            }
            // The next search starts just past the slot taken, wrapping to 0 at the end.
            nextIndex = index
            numSlots++
            return slot
        }
    }

    protected abstract fun newSlot(): S

    protected abstract fun newArray(size: Int): Array<S?>

    protected fun freeSlot(slot: S) {
        // Release slot under lock, resume the returned continuations outside of it
        val resumes: Array<Continuation<Unit>?>
        synchronized(this) {
            numSlots--
            if (numSlots == 0) nextIndex = 0 // all slots are free again
            resumes = (slot as AbstractSharedFlowSlot<Any>).freeLocked(this)
        }
        // Continuations resume after the lock is released, so resumed code never runs while this
        // flow is locked.
        for (r in resumes) {
            r?.resumeWith(Result.success(Unit))
        }
    }

    protected fun getSlots(): Array<S?>? = slots
}
