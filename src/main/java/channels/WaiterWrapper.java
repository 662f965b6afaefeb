/*
 * Holds one waiter fixed at construction and prints it as WaiterEB(...).
 */
package channels;

import rc.h3_2;

final class WaiterWrapper {
    public final h3_2 waiter;

    public WaiterWrapper(h3_2 waiter) {
        this.waiter = waiter;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + waiter + ")";
    }
}
