package twslaunch.autoupdate;

/**
 * The auto-update service that the launcher creates and calls.
 */
public interface IAutoUpdateService {

    /**
     * Returns the preferred channel specified using the {@code channel} system property.
     * @return the preferred channel
     * @throws IllegalArgumentException if the property is not set or holds an invalid channel
     */
    PreferredChannel getPreferredChannel();

    /**
     * Indicates whether the nightly channel should be available as one of the preferred channels.
     * @return {@code true} if the nightly channel is enabled
     */
    boolean isNightlyChannelEnabled();

    /**
     * Restarts the JVM.
     * No login parameters are specified when restarting the JVM.
     * @param channel the preferred channel
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    void restartJvm(PreferredChannel channel) throws AutoUpdateException;

    /**
     * Restarts the JVM.
     * No login parameters are specified when restarting the JVM.
     * @param channel the preferred channel
     * @param skipUpdateCheck indicates whether to skip update check on startup
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    void restartJvm(PreferredChannel channel, boolean skipUpdateCheck) throws AutoUpdateException;

    /**
     * Restarts the JVM.
     * The specified login name is passed to the restarter as the session identifier.
     * @param obfuscatedLoginName the obfuscated login name
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    void restartJvm(String obfuscatedLoginName) throws AutoUpdateException;

    /**
     * Restarts the JVM.
     * The specified login name is passed to the restarter as the session identifier.
     * @param obfuscatedLoginName the obfuscated login name
     * @param skipUpdateCheck indicates whether to skip update check on startup
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    void restartJvm(String obfuscatedLoginName, boolean skipUpdateCheck) throws AutoUpdateException;

    /**
     * Synchronously runs the updater.
     * The update is checked using the channel passed through the {@code CHANNEL} command-line argument.
     * If the argument is not specified or invalid the channel from the {@code channel} system property is used.
     *
     * @throws InstalledLaunchersRunningException if other launchers are running
     * @throws UpdateFailedException if the update failed
     */
    void checkForUpdate() throws InstalledLaunchersRunningException, UpdateFailedException;

    /**
     * Indicates whether any other installed launchers are running in addition to this launcher.
     * @return {@code true} if another launcher is running
     */
    boolean areInstalledLaunchersRunning();
}
