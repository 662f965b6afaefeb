/*
 * Actions a channel can take when its buffer is full, chosen in createChannel.
 */
package channels;

import zb.a_2;
import zb.b_2;

public enum BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST;

    private static final a_2 entries = b_2.a(values());
}
