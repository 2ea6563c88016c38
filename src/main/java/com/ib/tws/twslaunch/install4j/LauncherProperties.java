/*
 * Reads the launcher's settings from JVM system properties once, when the class is first
 * initialized, and exposes them through static getters. Values are fixed for the life of the JVM,
 * so later System.setProperty calls are not seen. String settings are null when their property is
 * unset.
 */
package com.ib.tws.twslaunch.install4j;

public class LauncherProperties {

    private static final String updateDownloadUrl = System.getProperty("updateDownloadUrl");
    /**
     * Boolean.getBoolean yields true only when the property equals "true", ignoring case; an
     * absent property or any other text gives false.
     */
    private static final boolean skipUpdateCheck = Boolean.getBoolean("skipUpdateCheck");
    private static final boolean nightlyEnabled = Boolean.getBoolean("nightlyEnabled");
    /**
     * System property keys are case-sensitive, so "CHANNEL" here and "channel" on the next line
     * are two independent settings.
     */
    private static final String channelNameArg = System.getProperty("CHANNEL");
    private static final String channelName = System.getProperty("channel");
    private static final String jtsConfigDir = System.getProperty("jtsConfigDir");
    private static final String apiPort = System.getProperty("apiPort");
    /**
     * The session identifier comes from the property named "restart".
     */
    private static final String sessionId = System.getProperty("restart");
    private static final String installDir = System.getProperty("installDir");
    private static final String exeName = System.getProperty("exeName");

    /**
     * The private constructor prevents instances; all access goes through the static members.
     */
    private LauncherProperties() {}

    public static String getUpdateDownloadUrl() {
        return updateDownloadUrl;
    }

    public static boolean isSkipUpdateCheck() {
        return skipUpdateCheck;
    }

    public static boolean isNightlyEnabled() {
        return nightlyEnabled;
    }

    public static String getChannelNameArg() {
        return channelNameArg;
    }

    public static String getChannelName() {
        return channelName;
    }

    public static String getJtsConfigDir() {
        return jtsConfigDir;
    }

    public static String getApiPort() {
        return apiPort;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getInstallDir() {
        return installDir;
    }

    public static String getExeName() {
        return exeName;
    }

    /**
     * Renders every setting in a fixed order, with unset strings printed as "null", e.g.
     * "[updateDownloadUrl=null,skipUpdateCheck=false,nightlyEnabled=false,...]".
     */
    public static String formatProperties() {
        final StringBuilder buf = new StringBuilder();
        buf.append("[");
        buf.append("updateDownloadUrl=");
        buf.append(updateDownloadUrl);
        buf.append(",skipUpdateCheck=");
        buf.append(skipUpdateCheck);
        buf.append(",nightlyEnabled=");
        buf.append(nightlyEnabled);
        buf.append(",channelNameArg=");
        buf.append(channelNameArg);
        buf.append(",channelName=");
        buf.append(channelName);
        buf.append(",jtsConfigDir=");
        buf.append(jtsConfigDir);
        buf.append(",apiPort=");
        buf.append(apiPort);
        buf.append(",sessionId=");
        buf.append(sessionId);
        buf.append(",installDir=");
        buf.append(installDir);
        buf.append(",exeName=");
        buf.append(exeName);
        buf.append("]");
        return buf.toString();
    }
}
