package channels;

import gc.l_2;
import sb.i0_2;

public final class ChannelKt {
    /**
     * Creates a [Channel] with the specified [capacity] and [onBufferOverflow].
     *
     * @param capacity either a positive channel capacity, -2 for the default capacity, -1 for a single-element
     *   buffer that drops the oldest value, 0 for no buffer or [Integer.MAX_VALUE] for an unlimited buffer.
     * @param onBufferOverflow configures an action on buffer overflow; with a capacity of -1 only
     *   [BufferOverflow.SUSPEND] is accepted, [IllegalArgumentException] is thrown otherwise.
     * @param onUndeliveredElement an optional function handed to the created channel.
     */
    public static <E> Channel<E> createChannel(int capacity, BufferOverflow onBufferOverflow, l_2<? super E, i0_2> onUndeliveredElement) {
        // Apart from -1, SUSPEND picks BufferedChannel and any other overflow action picks
        // CommonOption. Integer.MAX_VALUE always gets BufferedChannel.
        return switch (capacity) {
            // With a drop action the default size is not used, and the buffer gets capacity 1.
            case -2 ->
                (onBufferOverflow == BufferOverflow.SUSPEND) ?
                        new BufferedChannel<E>(Channel.FACTORY.getCHANNEL_DEFAULT_CAPACITY(), onUndeliveredElement) :
                        new CommonOption<E>(1, onBufferOverflow, onUndeliveredElement);
            case -1 -> {
                if (!(onBufferOverflow == BufferOverflow.SUSPEND)) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow".toString());
                }
                // The caller's SUSPEND is replaced by DROP_OLDEST with capacity 1, so the result
                // always has that setting.
                yield new CommonOption<>(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            }
            // Capacity 0 with a drop action becomes capacity 1.
            case 0 ->
                (onBufferOverflow == BufferOverflow.SUSPEND) ?
                        new BufferedChannel<>(0, onUndeliveredElement) :
                        new CommonOption<>(1, onBufferOverflow, onUndeliveredElement);
            // onBufferOverflow is ignored for this capacity.
            case Integer.MAX_VALUE ->
                new BufferedChannel<>(Integer.MAX_VALUE, onUndeliveredElement);
            // Every other value is passed through unchanged as the capacity, including negatives
            // below -2.
            default ->
                (onBufferOverflow == BufferOverflow.SUSPEND) ?
                        new BufferedChannel<>(capacity, onUndeliveredElement) :
                        new CommonOption<>(capacity, onBufferOverflow, onUndeliveredElement);
        };
    }

    /**
     * Variant with default arguments: each set bit of [mask] replaces the matching argument with its default.
     */
    public static Channel createChannel$default(int capacity, BufferOverflow onBufferOverflow, l_2 onUndeliveredElement, int mask, Object marker) {
        // Example: mask 5 sets capacity to 0 and onUndeliveredElement to null but keeps the given
        // onBufferOverflow.
        if ((mask & 1) != 0) {
            capacity = 0;
        }
        if ((mask & 2) != 0) {
            onBufferOverflow = BufferOverflow.SUSPEND;
        }
        if ((mask & 4) != 0) {
            onUndeliveredElement = null;
        }
        return createChannel(capacity, onBufferOverflow, onUndeliveredElement);
    }
}
