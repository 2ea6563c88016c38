package twslaunch.autoupdate;

/**
 * Thrown when the update check or the update itself failed.
 */
public class UpdateFailedException extends AutoUpdateException {

    public UpdateFailedException(String message) {
        super(message);
    }

    /**
     * Wraps I/O failures such as a missing updater log. Printed as this class followed by the
     * cause.
     */
    public UpdateFailedException(Throwable cause) {
        super(cause);
    }
}
