package twslaunch.autoupdate;

/**
 * The release channels that a user can prefer. NIGHTLY is offered only when the nightly channel is
 * enabled.
 */
public enum PreferredChannel {
    /**
     * Names stay uppercase. Callers uppercase text with Locale.ROOT before valueOf.
     */
    STABLE,
    BETA,
    NIGHTLY
}
