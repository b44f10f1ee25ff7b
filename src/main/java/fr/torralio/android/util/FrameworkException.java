package fr.torralio.android.util;

/**
 * A checked exception, so callers must catch or declare it. It carries only a message, never a
 * cause.
 */
public class FrameworkException extends Exception {

    /**
     * Constructs a new <code>FrameworkException</code> with the current
     * stack trace and the specified detail message.
     *
     * @param detailMessage
     *                   the detail message for this exception.
     */
    public FrameworkException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new <code>FrameworkException</code> with the current
     * stack trace and a <code>null</code> detail message.
     */
    public FrameworkException() {
        super();
    }
}
