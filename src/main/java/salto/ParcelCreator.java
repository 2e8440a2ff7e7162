package salto;

/**
 * Codes of the "SaltoKSEvents" device events; each is sent as its name.
 */
public enum ParcelCreator {
    /** A lock was found and the opening started. */
    PERIPHERAL_FOUND,
    /** The lock opened. */
    SUCCESS,
    /** The opening failed; the event carries a message. */
    ERROR
}
