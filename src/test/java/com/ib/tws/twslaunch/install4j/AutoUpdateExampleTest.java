/*
 * Runs the example's main as a single-file source program in a child JVM, one per job, with
 * install4j's runtime directory set to a prepared directory. Each test then checks the printed
 * output and exit code, and the updater.log or restarter.log written under the child's working
 * directory. run builds the command from the current JVM's java binary and class path, so each job
 * sees only the system properties that test passes. workDir is both the child's working directory
 * and the place log reads from, so a test must call run before log.
 */
package com.ib.tws.twslaunch.install4j;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job through the example in a child JVM, as the launcher starts the service, with the
 * stand-in installation's updater and restarter, and reads what those were handed.
 */
class AutoUpdateExampleTest {

    /**
     * Loopback address as text, used both in the proxy host property and in the expected
     * -Dhttps.proxyHost option, so the two strings match exactly.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * JUnit injects a fresh directory for each test, so logs written by one test's child JVM are
     * never read by another test.
     */
    @TempDir
    Path workDir;

    /**
     * Resolved against the test JVM's working directory; a relative path would otherwise resolve
     * against workDir, where the child runs.
     */
    private static final Path STAND_IN_RUNTIME_DIR = Path.of("stubs/installation/.install4j").toAbsolutePath();

    /**
     * Passed as install4j.runtimeDir on every run; aMissingUpdaterLogFailsTheCheck replaces it
     * before calling run.
     */
    private Path runtimeDir = STAND_IN_RUNTIME_DIR;

    /** Runs the example's job (words split on spaces) with -D properties; returns its output and exit code. */
    private String run(String job, String... properties) throws Exception {
        // Uses the running JVM's java binary and class path, so the child loads the same classes,
        // with the runtime directory property first.
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dinstall4j.runtimeDir=" + runtimeDir));
        for (final String property : properties) {
            // Each property becomes a -D option placed before the source file, so it is a JVM
            // system property and not a program argument; channel=stable gives -Dchannel=stable.
            command.add("-D" + property);
        }
        // The path is made absolute because the child's working directory is workDir, not this
        // JVM's.
        command.add(Path.of("example/AutoUpdateExample.java").toAbsolutePath().toString());
        // Words after the source file become args, so "restart beta true" gives args restart, beta
        // and true.
        command.addAll(List.of(job.split(" ")));
        // Merging stderr into stdout lets one read capture everything and keeps the child from
        // blocking on an unread error pipe.
        final Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes());
        // Appending exit=N lets tests check output and status with one endsWith, as in "Update
        // check done\nexit=0".
        return output + "exit=" + process.waitFor();
    }

    private String log(String name) throws IOException {
        // Reads from workDir/.install4j, the folder under the child's working directory, not from
        // runtimeDir.
        return Files.readString(workDir.resolve(".install4j").resolve(name));
    }

    /**
     * Binds a free ephemeral port and closes it on return, so connecting to the port is then very
     * likely refused.
     */
    private static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void checkHandsTheUpdaterItsVariablesAndFailsOnAnErrorLine() throws Exception {
        // The channel, jtsConfigDir, restart and apiPort properties arrive as -V variables in that
        // order, with restart as sessionId and jtsConfigDir as customJtsConfigDir.
        assertTrue(run("check", "channel=stable", "jtsConfigDir=cfg", "restart=s1", "apiPort=4001").endsWith("exit=0"));
        assertTrue(log("updater.log").startsWith(
            "[INFO] updater args: -Vchannel=stable -VcustomJtsConfigDir=cfg -VsessionId=s1 -VapiPort=4001 "));
        // A Turkish default locale must not turn the i of nightly into a dotted or dotless one.
        assertTrue(run("check", "channel=nightly", "nightlyEnabled=true", "user.language=tr").endsWith("exit=0"));
        assertTrue(log("updater.log").startsWith("[INFO] updater args: -Vchannel=nightly "));

        // An HTTP proxy on a closed port makes the update fail; this must surface as
        // UpdateFailedException, exit 1 and an ERROR line in the log.
        final String output = run("check", "channel=stable", "updateDownloadUrl=http://updates.example.com/",
            "http.proxyHost=" + LOOPBACK, "http.proxyPort=" + deadPort());
        assertTrue(output.contains("Failed: twslaunch.autoupdate.UpdateFailedException: Update failed."), output);
        assertTrue(output.endsWith("exit=1"));
        assertTrue(log("updater.log").contains("\n[ERROR] "));
    }

    @Test
    void restartOnAChannelHandsTheRestarterNoSessionId() throws Exception {
        // restart=s1 is set but no sessionId is passed, and the third word becomes
        // -VskipUpdateCheck=true.
        assertTrue(run("restart beta true", "jtsConfigDir=cfg", "apiPort=4001", "restart=s1").endsWith("exit=0"));
        assertTrue(log("restarter.log").startsWith(
            "restarter args: -Vchannel=beta -VcustomJtsConfigDir=cfg -VapiPort=4001 -VskipUpdateCheck=true "));
    }

    @Test
    void restartForALoginHandsTheRestarterThePreferredChannelAndTheLogin() throws Exception {
        // The channel property is lower-cased from Beta to beta, CHANNEL is ignored for a login
        // restart, and skipUpdateCheck defaults to false.
        assertTrue(run("login xyz", "channel=Beta", "CHANNEL=stable").endsWith("exit=0"));
        assertTrue(log("restarter.log").startsWith("restarter args: -Vchannel=beta -VsessionId=xyz -VskipUpdateCheck=false "));
        assertTrue(run("login xyz", "channel=nightly", "nightlyEnabled=true", "user.language=tr").endsWith("exit=0"));
        assertTrue(log("restarter.log").startsWith("restarter args: -Vchannel=nightly "));
    }

    @Test
    void channelPrintsThePreferredChannelAndTheNightlyFlag() throws Exception {
        // The channel job prints the enum constant name, NIGHTLY, not the raw property value.
        assertTrue(run("channel", "channel=nightly", "nightlyEnabled=true")
            .contains("Preferred channel: NIGHTLY\nNightly enabled: true\nexit=0"));
    }

    @Test
    void aValidChannelArgumentWinsTheCheckAndAnyOtherFallsBackToTheChannelProperty() throws Exception {
        // Only a valid, enabled CHANNEL overrides the property: bogus falls back to stable, and
        // nightly without nightlyEnabled falls back to beta.
        run("check", "CHANNEL=beta", "channel=stable");
        assertTrue(log("updater.log").contains(" -Vchannel=beta "));
        run("check", "CHANNEL=bogus", "channel=stable");
        assertTrue(log("updater.log").contains(" -Vchannel=stable "));
        run("check", "CHANNEL=nightly", "channel=beta");
        assertTrue(log("updater.log").contains(" -Vchannel=beta "));
    }

    @Test
    void anUnsetOrInvalidChannelFailsEachJobItsOwnWay() throws Exception {
        // The same bad channel fails each job differently: channel names the value, check wraps it
        // in UpdateFailedException, login throws IllegalArgumentException.
        assertTrue(run("channel", "channel=bogus").contains(
            "Failed: java.lang.IllegalArgumentException: Invalid preferred channel 'bogus' specified in the 'channel' system property"));
        assertTrue(run("check").contains(
            "Failed: twslaunch.autoupdate.UpdateFailedException: Error resolving the preferred channel"));
        assertTrue(run("login xyz").contains(
            "Failed: java.lang.IllegalArgumentException: Error resolving the preferred channel"));
    }

    @Test
    void proxyOptionsComeFirstAndOnlyWhenAProxyResolvesForTheUpdateUrl() throws Exception {
        // A listening loopback socket serves as the proxy, so connections to it are accepted.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            final String host = "http.proxyHost=" + LOOPBACK;
            final String port = "http.proxyPort=" + proxy.getLocalPort();
            assertTrue(run("check", "channel=stable", "updateDownloadUrl=http://updates.example.com/", host, port)
                .endsWith("exit=0"));
            // Proxy options precede the -V variables, and the http proxy host and port are
            // repeated as https ones.
            assertTrue(log("updater.log").startsWith("[INFO] updater args: -Dinstall4j.noProxy=true"
                + " -Dinstall4j.noProxyAutoDetect=true -Dinstall4j.clearProxyCache=true -Dinstall4j.showConnectError=true"
                + " -D" + host + " -D" + port + " -Dhttps.proxyHost=" + LOOPBACK + " -Dhttps.proxyPort=" + proxy.getLocalPort()
                + " -Vchannel=stable "));
            // Without updateDownloadUrl the same proxy properties add no options at all.
            run("check", "channel=stable", host, port);
            assertTrue(log("updater.log").startsWith("[INFO] updater args: -Vchannel=stable "));
        }
    }

    @Test
    void aMissingUpdaterLogFailsTheCheck() throws Exception {
        // A private runtime directory holding only i4jparams.conf and an updater script that exits
        // without writing a log.
        runtimeDir = Files.createDirectory(workDir.resolve("runtime"));
        Files.copy(STAND_IN_RUNTIME_DIR.resolve("i4jparams.conf"), runtimeDir.resolve("i4jparams.conf"));
        assertTrue(Files.writeString(runtimeDir.resolve("updater"), "#!/bin/sh\n").toFile().setExecutable(true));
        // The absent .install4j/updater.log surfaces as a FileNotFoundException wrapped in
        // UpdateFailedException, with exit 1.
        assertTrue(run("check", "channel=stable").endsWith(
            "Failed: twslaunch.autoupdate.UpdateFailedException: java.io.FileNotFoundException: .install4j/updater.log"
            + " (No such file or directory)\nexit=1"));
    }
}
