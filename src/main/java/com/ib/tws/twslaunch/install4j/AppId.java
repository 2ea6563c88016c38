package com.ib.tws.twslaunch.install4j;

/**
 * The install4j applications of the installation that the service launches.
 */
public enum AppId {
    /**
     * The launched id is the lowercase string, not the constant name.
     */
    UPDATER("updater"),
    RESTARTER("restarter");

    private final String id;

    AppId(String id) {
        this.id = id;
    }

    /**
     * @return the install4j application id passed to {@code ApplicationLauncher.launchApplication}
     */
    public String getId() {
        return id;
    }
}
