/*
 * Receive side: an iterator, receive taking a d_2, and poll.
 */
package channels;

import xb.d_2;

public interface ReceiveChannel<E> {
    public ChannelIterator<E> iterator();

    public Object receive(d_2<? super E> c);

    public Object poll();
}
