package channels;

import xb.d_2;

/**
 * Iterator over the elements of a channel.
 */
public interface ChannelIterator<E> {
    /**
     * The wildcard lets hasNext accept a d_2 of Boolean or of any supertype.
     */
    Object hasNext(d_2<? super Boolean> c);

    E next();
}
