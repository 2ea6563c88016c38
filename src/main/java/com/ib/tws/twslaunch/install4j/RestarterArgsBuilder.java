/*
 * Builds the restarter's install4j "-V" variable arguments from values stored by chained setters.
 * Each setter keeps its value and returns the same builder, and build() turns the stored values
 * into a string array.
 */
package com.ib.tws.twslaunch.install4j;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import twslaunch.autoupdate.PreferredChannel;

public class RestarterArgsBuilder {

    private PreferredChannel channel;
    private String customJtsConfigDir;
    private String sessionId;
    private String apiPort;
    private boolean skipUpdateCheck;

    private RestarterArgsBuilder() { }

    /**
     * Each call returns a fresh builder, so settings never carry over between builds.
     */
    public static RestarterArgsBuilder custom() {
        return new RestarterArgsBuilder();
    }

    public RestarterArgsBuilder channel(PreferredChannel channel) {
        this.channel = channel;
        return this;
    }

    public RestarterArgsBuilder customJtsConfigDir(String customJtsConfigDir) {
        this.customJtsConfigDir = customJtsConfigDir;
        return this;
    }

    public RestarterArgsBuilder sessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public RestarterArgsBuilder apiPort(String apiPort) {
        this.apiPort = apiPort;
        return this;
    }

    public RestarterArgsBuilder skipUpdateCheck(boolean skipUpdateCheck) {
        this.skipUpdateCheck = skipUpdateCheck;
        return this;
    }

    public String[] build() {
        // Insertion order is kept, so the arguments always come out as channel, config dir,
        // session, port, then the skip flag.
        final Set<String> args = new LinkedHashSet<>();
        // A channel must be set before build(), or this line throws NullPointerException; NIGHTLY,
        // for example, becomes "-Vchannel=nightly".
        args.add("-Vchannel=" + channel.name().toLowerCase(Locale.ROOT));
        // Null options are left out entirely rather than passed as the text "null".
        if (customJtsConfigDir != null) {
            args.add("-VcustomJtsConfigDir=" + customJtsConfigDir);
        }
        if (sessionId != null) {
            args.add("-VsessionId=" + sessionId);
        }
        if (apiPort != null) {
            args.add("-VapiPort=" + apiPort);
        }
        // Always emitted, even when false, e.g. "-VskipUpdateCheck=false".
        args.add("-VskipUpdateCheck=" + skipUpdateCheck);
        return args.toArray(new String[0]);
    }
}
