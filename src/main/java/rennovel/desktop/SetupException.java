package rennovel.desktop;

/** Something in the first-start preparation failed; the message describes it. */
public final class SetupException extends Exception {
    /**
     * Exceptions are Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public SetupException(String message) {
        super(message);
    }

    public SetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
