import java.util.Locale;

import com.ib.tws.twslaunch.install4j.Install4jAutoUpdateService;

import twslaunch.autoupdate.IAutoUpdateService;
import twslaunch.autoupdate.PreferredChannel;

/**
 * Does the launcher's part: creates the auto-update service and calls the job named by the first
 * argument. Every setting comes from system properties (see the README).
 * <pre>
 * check                      check for an update
 * restart CHANNEL [SKIP]     restart on a channel, optionally skipping the next update check
 * login NAME                 restart for a login name
 * channel                    print the preferred channel and whether nightly is enabled
 * launchers                  print whether other launchers are running
 * </pre>
 */
public class AutoUpdateExample {

    /**
     * Any failure, including a missing argument, ends in the catch below, which prints "Failed: "
     * and exits with 1.
     */
    public static void main(String[] args) {
        final IAutoUpdateService service = new Install4jAutoUpdateService();
        try {
            switch (args[0]) {
                case "check":
                    service.checkForUpdate();
                    System.out.println("Update check done");
                    break;
                case "restart":
                    // Locale.ROOT keeps "nightly" mapping to NIGHTLY under a Turkish default
                    // locale. An unknown name makes valueOf throw IllegalArgumentException.
                    final PreferredChannel channel = PreferredChannel.valueOf(args[1].toUpperCase(Locale.ROOT));
                    if (args.length > 2) {
                        // parseBoolean gives true only for "true" in any case, so a mistyped SKIP
                        // does not skip.
                        service.restartJvm(channel, Boolean.parseBoolean(args[2]));
                    } else {
                        service.restartJvm(channel);
                    }
                    System.out.println("Restarter started");
                    break;
                case "login":
                    service.restartJvm(args[1]);
                    System.out.println("Restarter started");
                    break;
                case "channel":
                    System.out.println("Preferred channel: " + service.getPreferredChannel());
                    System.out.println("Nightly enabled: " + service.isNightlyChannelEnabled());
                    break;
                case "launchers":
                    System.out.println("Other launchers running: " + service.areInstalledLaunchersRunning());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown job: " + args[0]);
            }
        } catch (final Exception e) {
            // The tests match this exact prefix and the exit code.
            System.out.println("Failed: " + e);
            System.exit(1);
        }
    }
}
