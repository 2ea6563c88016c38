package com.ib.tws.twslaunch.install4j;

import com.install4j.api.ProcessInfo;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.macos.MacProcesses;
import com.install4j.api.windows.WinProcesses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import twslaunch.autoupdate.AutoUpdateException;
import twslaunch.autoupdate.IAutoUpdateService;
import twslaunch.autoupdate.InstalledLaunchersRunningException;
import twslaunch.autoupdate.PreferredChannel;
import twslaunch.autoupdate.UpdateFailedException;

/**
 * Implementation of the {@code IAutoUpdateService} interface using the install4j {@code ApplicationLauncher} API.
 */
public class Install4jAutoUpdateService implements IAutoUpdateService {

    private static final Logger logger = LogManager.getLogger(Install4jAutoUpdateService.class);

    /**
     * Relative to the JVM's working directory, so the updater log is looked up there and not under
     * the install directory.
     */
    private static final String INSTALL4J_DIR = ".install4j";
    private static final String UPDATER_LOG_ERROR_MARKER = "[ERROR]";

    /**
     * Resolved once at class load. hasUpdateLogError reads this path after the updater exits, and
     * a missing file surfaces as an IOException.
     */
    private static final File updaterLogPath = new File(INSTALL4J_DIR, "updater.log");

    /**
     * One shared callback that only logs. The launches here are blocking, so it carries no result
     * back to the caller.
     */
    private static final LauncherCallback launcherCallback = new LauncherCallback();

    public Install4jAutoUpdateService() {
        logger.info("Install4jAutoUpdateService props={}", LauncherProperties.formatProperties());
    }

    /**
     * Returns the preferred channel specified using the {@code channel} system property.
     * @return the preferred channel
     * @throws IllegalArgumentException if the property is not set or holds an invalid channel
     */
    public PreferredChannel getPreferredChannel() {
        // The CHANNEL command-line value is ignored here. Only the 'channel' system property
        // counts, and an unset or invalid value throws IllegalArgumentException.
        return getChannel(false);
    }

    /**
     * Indicates whether the nightly channel should be available as one of the preferred channels.
     * @return {@code true} if the nightly channel is enabled
     */
    public boolean isNightlyChannelEnabled() {
        return LauncherProperties.isNightlyEnabled();
    }

    /**
     * Restarts the JVM.
     * No login parameters are specified when restarting the JVM.
     * @param channel the preferred channel
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    public void restartJvm(PreferredChannel channel) throws AutoUpdateException {
        restartJvm(channel, false);
    }

    /**
     * Restarts the JVM.
     * No login parameters are specified when restarting the JVM.
     * @param channel the preferred channel
     * @param skipUpdateCheck indicates whether to skip update check on startup
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    public void restartJvm(PreferredChannel channel, boolean skipUpdateCheck)
            throws AutoUpdateException {
        if (channel == null) {
            throw new AutoUpdateException("channel is null");
        }
        final String[] args = RestarterArgsBuilder.custom()
            .channel(channel)
            .customJtsConfigDir(LauncherProperties.getJtsConfigDir())
            .apiPort(LauncherProperties.getApiPort())
            .skipUpdateCheck(skipUpdateCheck)
            .build();
        // Runs the restarter and blocks until it has been started.
        restartJvm(args);
    }

    /**
     * Restarts the JVM.
     * The specified login name is passed to the restarter as the session identifier.
     * @param obfuscatedLoginName the obfuscated login name
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    public void restartJvm(String obfuscatedLoginName) throws AutoUpdateException {
        restartJvm(obfuscatedLoginName, false);
    }

    /**
     * Restarts the JVM.
     * The specified login name is passed to the restarter as the session identifier.
     * @param obfuscatedLoginName the obfuscated login name
     * @param skipUpdateCheck indicates whether to skip update check on startup
     * @throws AutoUpdateException if there is an error restarting the JVM
     */
    public void restartJvm(String obfuscatedLoginName, boolean skipUpdateCheck)
            throws AutoUpdateException {
        if (obfuscatedLoginName == null) {
            throw new AutoUpdateException("obfuscatedLoginName is null");
        }
        // getPreferredChannel throws IllegalArgumentException if the channel property is unset or
        // invalid. That exception is not wrapped in AutoUpdateException.
        final String[] args = RestarterArgsBuilder.custom()
            .channel(getPreferredChannel())
            .customJtsConfigDir(LauncherProperties.getJtsConfigDir())
            .sessionId(obfuscatedLoginName)
            .apiPort(LauncherProperties.getApiPort())
            .skipUpdateCheck(skipUpdateCheck)
            .build();
        restartJvm(args);
    }

    /**
     * Synchronously runs the updater.
     * The update is checked using the channel passed through the {@code CHANNEL} command-line argument.
     * If the argument is not specified or invalid the channel from the {@code channel} system property is used.
     *
     * @throws InstalledLaunchersRunningException if other launchers are running
     * @throws UpdateFailedException if the update failed
     */
    public void checkForUpdate()
            throws InstalledLaunchersRunningException, UpdateFailedException {
        // The skip flag is checked before the running-launcher check, so a skipped check never
        // fails because other launchers are running.
        if (LauncherProperties.isSkipUpdateCheck()) {
            logger.info("Skipping update check.");
            return;
        }
        if (areInstalledLaunchersRunning()) {
            throw new InstalledLaunchersRunningException();
        }
        PreferredChannel channel = null;
        try {
            // The invalid-channel IllegalArgumentException is turned into the checked
            // UpdateFailedException so callers see a single failure type.
            channel = getChannel(true);
        } catch (final IllegalArgumentException e) {
            throw new UpdateFailedException(e.getMessage());
        }
        final String jtsConfigDir = LauncherProperties.getJtsConfigDir();
        final String apiPort = LauncherProperties.getApiPort();
        final String sessionId = LauncherProperties.getSessionId();
        logger.info("Checking for update [channel={},customJtsConfigDir={},apiPort={}]...",
            channel.name().toLowerCase(Locale.ROOT), jtsConfigDir, apiPort);
        // Insertion order is kept, so every -D proxy option comes before the -V variables on the
        // updater command line.
        final Set<String> args = new LinkedHashSet<>();
        final InetSocketAddress proxyAddress = resolveProxyAddress();
        if (proxyAddress != null) {
            // When a proxy is found, install4j's own proxy detection is turned off and the
            // resolved host and port are passed explicitly for both http and https.
            args.add("-Dinstall4j.noProxy=true");
            args.add("-Dinstall4j.noProxyAutoDetect=true");
            args.add("-Dinstall4j.clearProxyCache=true");
            args.add("-Dinstall4j.showConnectError=true");
            args.add("-Dhttp.proxyHost=" + proxyAddress.getHostString());
            args.add("-Dhttp.proxyPort=" + proxyAddress.getPort());
            args.add("-Dhttps.proxyHost=" + proxyAddress.getHostString());
            args.add("-Dhttps.proxyPort=" + proxyAddress.getPort());
        }
        args.add("-Vchannel=" + channel.name().toLowerCase(Locale.ROOT));
        if (jtsConfigDir != null) {
            args.add("-VcustomJtsConfigDir=" + jtsConfigDir);
        }
        if (sessionId != null) {
            args.add("-VsessionId=" + sessionId);
        }
        if (apiPort != null) {
            args.add("-VapiPort=" + apiPort);
        }
        try {
            // Blocking launch. The exit code is only logged by the callback, so failure is
            // detected afterwards from the updater log file.
            ApplicationLauncher.launchApplication(AppId.UPDATER.getId(), args.toArray(new String[0]), true,
                launcherCallback);
            // Any line in the log starting with the error marker counts as a failed update, even
            // if the updater exited normally.
            if (hasUpdateLogError()) {
                final String msg = "Update failed. Check log file for details: " + updaterLogPath.getAbsolutePath();
                logger.error(msg);
                throw new UpdateFailedException(msg);
            }
        } catch (final IOException e) {
            logger.error(e);
            throw new UpdateFailedException(e);
        }
    }

    /**
     * Indicates whether any other installed launchers are running in addition to this launcher.
     * @return {@code true} if another launcher is running
     */
    public boolean areInstalledLaunchersRunning() {
        final String installDir = LauncherProperties.getInstallDir();
        final String exeName = LauncherProperties.getExeName();
        // A missing installDir or exeName makes the method report "not running" instead of
        // blocking the update.
        if (installDir == null) {
            logger.error("'installDir' system property is null");
            return false;
        }
        if (exeName == null) {
            logger.error("'exeName' system property is null");
            return false;
        }
        String exePathPrefix;
        String customAppsPathPrefix;
        try {
            // Canonical paths are used so the comparison with process module paths is not thrown
            // off by relative segments or differing path forms.
            exePathPrefix = new File(installDir, exeName).getCanonicalPath();
            // The trailing separator makes only files inside .install4j match, not a sibling whose
            // name merely starts with ".install4j".
            customAppsPathPrefix = new File(installDir, INSTALL4J_DIR).getCanonicalPath() + File.separatorChar;
        } catch (final IOException e) {
            logger.error(e.getMessage());
            return false;
        }
        logger.debug("exePathPrefix: {}", exePathPrefix);
        logger.debug("customAppsPathPrefix: {}", customAppsPathPrefix);
        ProcessInfo[] runningProcesses;
        if (Util.isWindows()) {
            runningProcesses = WinProcesses.getRunningProcesses();
        } else if (Util.isMacOS()) {
            runningProcesses = MacProcesses.getRunningProcesses();
        } else {
            // Platforms other than Windows and macOS are never reported as having launchers
            // running.
            return false;
        }
        // Used only for debug logging. Sorting makes the list easier to scan.
        final List<String> moduleNames = Arrays.stream(runningProcesses).
            map(pi -> pi.getModuleName()).
            sorted().
            collect(Collectors.toList());
        logger.debug("moduleNames={}", moduleNames);
        boolean result = false;
        int mainLauncherCount = 0;
        for (final ProcessInfo pi : runningProcesses) {
            final String module = pi.getModuleName();
            // The current process also matches the main executable, so only a second match counts.
            // For example, one matching process means only this launcher; two means another is
            // running.
            if (module.startsWith(exePathPrefix)) {
                if (++mainLauncherCount > 1) {
                    logger.info("Found another launcher running: {}", module);
                    result = true;
                    break;
                }
            } else if (module.startsWith(customAppsPathPrefix)) {
                logger.info("Found another launcher running: {}", module);
                result = true;
                break;
            }
        }
        return result;
    }

    private static void restartJvm(String[] args) throws AutoUpdateException {
        logger.info("Restarting JVM [args={}]...", Arrays.toString(args));
        try {
            ApplicationLauncher.launchApplication(AppId.RESTARTER.getId(), args, true,
                launcherCallback);
        } catch (final IOException e) {
            logger.error(e);
            throw new AutoUpdateException(e);
        }
    }

    /**
     * With allowOverride, a valid CHANNEL argument wins. An invalid or unset one falls back to the
     * 'channel' system property, which must then be set and valid or an IllegalArgumentException
     * is thrown.
     */
    private static PreferredChannel getChannel(boolean allowOverride) {
        PreferredChannel channel = null;

        final String channelNameArg = LauncherProperties.getChannelNameArg();
        final String channelName = LauncherProperties.getChannelName();
        if (allowOverride) {
            try {
                channel = resolveChannel(channelNameArg);
            } catch (final IllegalArgumentException e) {
                logger.warn("Invalid preferred channel '{}' specified on the command-line. "
                    + "Attempting the read it from the 'channel' system property...",
                    channelNameArg);
            }
        }
        if (channel == null) {
            if (channelName == null) {
                final String msg = "Error resolving the preferred channel";
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
            try {
                channel = resolveChannel(channelName);
            } catch (final IllegalArgumentException e) {
                final String msg = String.format(
                    "Invalid preferred channel '%s' specified in the 'channel' system property",
                    channelName);
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
        }
        return channel;
    }

    private static PreferredChannel resolveChannel(String channelName)
            throws IllegalArgumentException {
        PreferredChannel channel = null;
        if (channelName != null) {
            // Matching is case-insensitive. An unknown name makes valueOf throw
            // IllegalArgumentException.
            channel = PreferredChannel.valueOf(channelName.toUpperCase(Locale.ROOT));
            // NIGHTLY is rejected unless it is enabled, in the same way as an unknown name.
            if (channel.equals(PreferredChannel.NIGHTLY)) {
                if (!LauncherProperties.isNightlyEnabled()) {
                    throw new IllegalArgumentException();
                }
            }
        }
        // Null input gives null, which tells the caller to fall back to another source.
        return channel;
    }

    private static boolean hasUpdateLogError() throws IOException {
        boolean result = false;
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                new InputStreamReader(new FileInputStream(updaterLogPath), StandardCharsets.UTF_8));
            // Stops at the first error line, so later lines are not read.
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith(UPDATER_LOG_ERROR_MARKER)) {
                    result = true;
                    break;
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

    private static InetSocketAddress resolveProxyAddress() {
        InetSocketAddress result = null;
        final String updateDownloadUrl = LauncherProperties.getUpdateDownloadUrl();
        if (updateDownloadUrl != null) {
            try {
                final URI updateDownloadUri = new URI(updateDownloadUrl);
                final List<Proxy> proxies = ProxySelector.getDefault().select(updateDownloadUri);
                // Only the first proxy the selector returns is used. A DIRECT entry has a null
                // address, so it yields no proxy.
                if (proxies != null && proxies.size() > 0) {
                    final Proxy proxy = proxies.get(0);
                    final SocketAddress sa = proxy.address();
                    if (sa instanceof InetSocketAddress) {
                        result = (InetSocketAddress) sa;
                        logger.info("Resolved a proxy for accessing '{}': {}", updateDownloadUrl, result);
                    }
                }
                if (result == null) {
                    logger.info("Proxy not found for accessing '{}'", updateDownloadUrl);
                }
            } catch (final URISyntaxException e) {
                logger.error("Error resolving a proxy for accessing '{}'",
                    updateDownloadUrl, e);
            }
        } else {
            // A missing URL is logged but is not fatal. The updater then runs without explicit
            // proxy options.
            logger.error("Error resolving a proxy: 'updateDownloadUrl' property is not set");
        }
        return result;
    }

    private static class LauncherCallback implements ApplicationLauncher.Callback {
        @Override
        public void exited(int exitValue) {
            logger.debug("exited({})", exitValue);
        }
        @Override
        public void prepareShutdown() {
            logger.debug("prepareShutdown()");
        }
    }
}
