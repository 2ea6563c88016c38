package twslaunch.autoupdate;

/**
 * Thrown when an update is checked for while other installed launchers are running.
 */
public class InstalledLaunchersRunningException extends AutoUpdateException {

    /**
     * Carries no cause, and its message is always this fixed text.
     */
    public InstalledLaunchersRunningException() {
        super("Other installed launchers are running");
    }
}
