// The start: plays the Dart half of the app against the app running in Robolectric (Android's stand-in
// host). It creates the Application named in the manifest, launches MainActivity (whose FlutterActivity
// creates the engine and configures it), then plays the input lines, from the file named on the
// command line or from standard input, through DartSide.
package start;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("start.input", args[0]);
        // Android's default handler, to which the app's own hands an uncaught exception on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("FATAL EXCEPTION: " + t.getName() + ": " + e));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        DartSide dart = DartSide.launch(System.out);
        String input = System.getProperty("start.input");
        try (BufferedReader in = new BufferedReader(
                input != null ? new FileReader(input) : new InputStreamReader(System.in))) {
            dart.playAll(in);
        }
    }
}
