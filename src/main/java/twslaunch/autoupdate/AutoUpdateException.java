package twslaunch.autoupdate;

/**
 * Thrown when the auto-update service fails.
 */
public class AutoUpdateException extends Exception {

    public AutoUpdateException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), so it shows the cause's class.
     */
    public AutoUpdateException(Throwable cause) {
        super(cause);
    }
}
