/*
 * Waiter that passes each e(cause, index) call on to its queue.
 */
package channels;

import rc.h3_2;
import rc.p_2;

import wc.i0_2;

final class ChannelWaiter<E> implements h3_2 {
    public p_2<LookUpTable<? extends E>> queue;

    @Override
    public void e(i0_2<?> cause, int index) {
        queue.e(cause, index);
    }
}
