// Device stand-in (host side, test class path): the console front end of the phone (device.Phone). A
// person uses the app through it, one line at a time, from standard input until `quit` or the end of
// input; after each line it prints what the app showed and said. It is a JUnit class so that it runs in
// Robolectric's Android, and runs only when asked: -Ddevice.console=true (its name also keeps it out of
// surefire's default test set). Commands:
//   type <text>            write in the command box and press done
//   say <text>             speak to the open microphone (say alone: silence, the recognizer gives up)
//   write <field> = <text> tap a text field (its id or the label in its row) and write in it
//   tap <id or text>       tap a view; tap notification [words] opens a notification (or its action)
//   back                   the back key
//   swipe up|down          drag a finger up (see what is below) or down the screen
//   push text <text> | push node <json> [| message] | push message <category> | <message> [| <link>]
//   gps <lat> <lng>        the phone's position
//   contact <name> <number>  add someone to the contact book
//   headset in|out|button  plug, unplug, press the headset button
//   network on|off         the phone's network comes up or goes away
//   battery <percent> [charging|full]  the battery's charge, plugged in and charging or full
//   wait <seconds>         let time pass
//   allow | deny           answer the system permission dialog (or Google's consent screen)
//   grant <PERMISSION>     switch a permission on in the phone's Settings app
//   launch                 open the app from the launcher
//   screen                 the visible texts
//   shot <file.png>        a picture of the screen
//   quit
package device;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Console {

    @Test
    public void run() throws Exception {
        Assume.assumeTrue("the device console runs only with -Ddevice.console=true", Boolean.getBoolean("device.console"));
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Phone phone = new Phone();
        out.println(phone.start());
        while (true) {
            out.print("> ");
            out.flush();
            String line = in.readLine();
            if (line == null) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equalsIgnoreCase("quit")) break;
            try {
                out.println(phone.run(line));
            } catch (Throwable t) {
                out.println("error: " + t);
                t.printStackTrace(out);
            }
        }
        out.println();
    }
}
