// Device stand-in (host side, test class path): what one step on the device (device.Phone) showed and
// said: the lines the console prints, and the same things as lists for the tests.
package device;

import android.app.Notification;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Step {

    /** The command this step ran. */
    public final String command;
    /** Everything that happened, in order, as the console prints it. */
    public final List<String> lines = new ArrayList<String>();

    /** Texts the app spoke during the step (the vocalizer stand-in's "speak[lang]: text" log, text part). */
    public final List<String> spoken = new ArrayList<String>();
    /** AppMsg, toast and dialog texts that appeared during the step. */
    public final List<String> messages = new ArrayList<String>();
    /** Activities of other apps the app started (a call, an SMS compose, a browser, settings, ...). */
    public final List<Intent> intents = new ArrayList<Intent>();
    /** Services of the app started ("started: Name") and stopped ("stopped: Name"). */
    public final List<String> services = new ArrayList<String>();
    /** Notifications posted or updated during the step. */
    public final List<Notification> notifications = new ArrayList<Notification>();
    /** Alarms set with AlarmManager during the step, as text. */
    public final List<String> alarms = new ArrayList<String>();
    /** Rows added to the phone's calendar during the step: title, start, end. */
    public final List<String> calendar = new ArrayList<String>();
    /** Permissions the app asked for during the step. */
    public final List<String> permissionsAsked = new ArrayList<String>();
    /** Error lines the app logged (Log.e / Log.wtf) during the step. */
    public final List<String> errors = new ArrayList<String>();

    /** The top card's texts after the step ("" when no top card is open). */
    public String topCard = "";
    /** The texts of each bottom card laid out in the card list after the step. */
    public List<String> bottomCards = new ArrayList<String>();
    /** The map stand-in's text after the step ("" when there is no map). */
    public String map = "";

    Step(String command) {
        this.command = command;
    }

    void line(String s) {
        lines.add(s);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (String s : lines) {
            if (b.length() > 0) b.append('\n');
            b.append(s);
        }
        return b.toString();
    }
}
