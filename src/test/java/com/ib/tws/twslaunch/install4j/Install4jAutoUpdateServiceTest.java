/*
 * Exercises the service inside this JVM, with install4j's Util, WinProcesses and MacProcesses
 * statics faked through Mockito so that platform and process lists are chosen by each test. The
 * three static mocks are opened before and closed after every test, since a static mock stays
 * active on its thread until closed. serviceWith sets properties and then loads fresh service
 * classes. runningOnWindows and runningOnMacOS set the platform and the processes that launcher
 * detection reads.
 */
package com.ib.tws.twslaunch.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import com.install4j.api.Util;
import com.install4j.api.macos.MacProcesses;
import com.install4j.api.windows.WinProcesses;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import twslaunch.autoupdate.AutoUpdateException;
import twslaunch.autoupdate.IAutoUpdateService;
import twslaunch.autoupdate.InstalledLaunchersRunningException;
import twslaunch.autoupdate.PreferredChannel;

/**
 * Calls the service in this JVM, with only install4j's platform and process statics faked, since
 * Windows and macOS can't run here.
 */
class Install4jAutoUpdateServiceTest {

    /**
     * The current directory serves as the install directory, and LAUNCHER is the executable path
     * under it for the exeName launcher.
     */
    private static final String INSTALL_DIR = new File("").getAbsolutePath();
    private static final String LAUNCHER = new File(INSTALL_DIR, "launcher").getAbsolutePath();

    private MockedStatic<Util> util;
    private MockedStatic<WinProcesses> winProcesses;
    private MockedStatic<MacProcesses> macProcesses;

    @BeforeEach
    void fakePlatform() {
        util = mockStatic(Util.class);
        winProcesses = mockStatic(WinProcesses.class);
        macProcesses = mockStatic(MacProcesses.class);
    }

    @AfterEach
    void closeFakes() {
        util.close();
        winProcesses.close();
        macProcesses.close();
    }

    /**
     * LauncherProperties reads the system properties once, when its class loads, so the service's
     * classes are loaded afresh after the given name/value pairs are set.
     */
    private static IAutoUpdateService serviceWith(String... properties) throws Exception {
        // Clears these properties first so values set by an earlier call do not leak into this
        // service.
        for (final String name : new String[] {"installDir", "exeName", "skipUpdateCheck"}) {
            System.clearProperty(name);
        }
        // properties holds name, value pairs read two at a time; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        // Location of the compiled main classes, from which the child loader defines the service
        // classes again.
        final URL classes = Install4jAutoUpdateService.class.getProtectionDomain().getCodeSource().getLocation();
        final ClassLoader loader = new URLClassLoader(new URL[] {classes}, Install4jAutoUpdateServiceTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside the service's package go to the parent, so the interface and
                // exceptions stay shared; classes in the package are defined anew by this loader,
                // with fresh static state.
                if (!name.startsWith(AppId.class.getPackageName())) {
                    return super.loadClass(name, resolve);
                }
                // Holding the loading lock and checking findLoadedClass first keeps a class from
                // being defined twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    final Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        // Returns through the shared interface, since the freshly loaded class is not the test's
        // Install4jAutoUpdateService.
        return (IAutoUpdateService) loader.loadClass(Install4jAutoUpdateService.class.getName())
            .getConstructor().newInstance();
    }

    private void runningOnWindows(String... modules) {
        // Only isWindows is stubbed; other Util statics keep Mockito's defaults, false for
        // booleans.
        util.when(Util::isWindows).thenReturn(true);
        winProcesses.when(WinProcesses::getRunningProcesses).thenReturn(Arrays.stream(modules)
            .map(module -> new WinProcesses.Info(1, module)).toArray(WinProcesses.Info[]::new));
    }

    private void runningOnMacOS(String... modules) {
        // isWindows is stubbed to false explicitly because an earlier runningOnWindows in the same
        // test left it true.
        util.when(Util::isWindows).thenReturn(false);
        util.when(Util::isMacOS).thenReturn(true);
        macProcesses.when(MacProcesses::getRunningProcesses).thenReturn(Arrays.stream(modules)
            .map(module -> new MacProcesses.Info(1, module, "launcher", "launcher", false)).toArray(MacProcesses.Info[]::new));
    }

    @Test
    void otherLaunchersAreFoundUnderTheInstallDirAndBlockTheCheck() throws Exception {
        final IAutoUpdateService service = serviceWith("installDir", INSTALL_DIR, "exeName", "launcher");
        // One process at the launcher path is this launcher, so it counts as none; two mean
        // another is running.
        runningOnWindows(LAUNCHER);
        assertFalse(service.areInstalledLaunchersRunning());
        runningOnWindows(LAUNCHER, LAUNCHER);
        assertTrue(service.areInstalledLaunchersRunning());
        assertThrows(InstalledLaunchersRunningException.class, service::checkForUpdate);
        // On macOS a process under .install4jX does not count, while one under .install4j does.
        runningOnMacOS(LAUNCHER, INSTALL_DIR + "/.install4jX/updater");
        assertFalse(service.areInstalledLaunchersRunning());
        runningOnMacOS(LAUNCHER, INSTALL_DIR + "/.install4j/updater");
        assertTrue(service.areInstalledLaunchersRunning());
    }

    @Test
    void noLauncherIsFoundWithoutInstallDirOrExeName() throws Exception {
        // Two launcher processes run, yet without both properties no launcher is found.
        runningOnWindows(LAUNCHER, LAUNCHER);
        assertFalse(serviceWith("exeName", "launcher").areInstalledLaunchersRunning());
        assertFalse(serviceWith("installDir", INSTALL_DIR).areInstalledLaunchersRunning());
    }

    @Test
    void aSkippedCheckReturnsBeforeLookingForLaunchers() throws Exception {
        runningOnWindows(LAUNCHER, LAUNCHER);
        // Returns without throwing although two launchers run, so the skip is checked before
        // launcher detection.
        serviceWith("installDir", INSTALL_DIR, "exeName", "launcher", "skipUpdateCheck", "true").checkForUpdate();
    }

    @Test
    void aNullChannelOrLoginIsRejected() {
        // Built directly, without serviceWith, since the null checks do not depend on the
        // properties.
        final IAutoUpdateService service = new Install4jAutoUpdateService();
        // A null argument surfaces as AutoUpdateException naming the parameter, not as
        // NullPointerException.
        assertEquals("channel is null", assertThrows(AutoUpdateException.class,
            () -> service.restartJvm((PreferredChannel) null)).getMessage());
        assertEquals("obfuscatedLoginName is null", assertThrows(AutoUpdateException.class,
            () -> service.restartJvm((String) null)).getMessage());
    }
}
