/*
 * Send side: send an element, or close with a cause.
 */
package channels;

public interface SendChannel<E> {
    public Object send(E element);

    public boolean close(Throwable cause);
}
