package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, as the test JVM's one phone, and drives it the way a
 * user does; starts BlueCove's emulator server and the Boe-Bot stand-in as processes of their own.
 */
final class Phone {

    static final long WAIT_MILLIS = 60000;

    private static Process radio;
    private static Process robot;
    private static final StringBuffer robotOutput = new StringBuffer();
    private static int robotRead;

    private Phone() {
    }

    /**
     * Starts the MIDlet as the phone does, with the phone's locale and Bluetooth stack. The record
     * stores are files in a home of this JVM's own, so they survive a restart of the MIDlet.
     */
    static void start(String locale, boolean bluetooth) throws Exception {
        if (!System.getProperty("user.home").startsWith(System.getProperty("java.io.tmpdir"))) {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", locale);
        if (bluetooth) {
            System.setProperty("bluecove.stack", "emulator");
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "midlet.BoeBotMidlet"});
    }

    /** Starts the radio that all emulated devices share. */
    static void startRadio() throws Exception {
        radio = java("com.intel.bluetooth.emu.EmuServer").start();
        Thread.sleep(2000);
    }

    static void startRadioAndRobot() throws Exception {
        startRadio();
        startRobot();
    }

    static void startRobot() throws Exception {
        robot = java("-Dbluecove.stack=emulator", "robot.BoeBotStandIn").redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        final BufferedReader lines = new BufferedReader(new InputStreamReader(robot.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = lines.readLine()) != null; ) {
                    robotOutput.append(line).append('\n');
                }
            } catch (Exception e) {
                // The robot has ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitForRobot("BoeBot ready");
    }

    static void stopRobot() throws Exception {
        if (robot != null) {
            robot.destroy();
            robot.waitFor();
        }
    }

    static void stopAll() throws Exception {
        stopRobot();
        if (radio != null) {
            radio.destroyForcibly().waitFor();
        }
    }

    private static ProcessBuilder java(String... args) throws Exception {
        String classpath = "target/test-classes" + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(classpath);
        command.addAll(java.util.Arrays.asList(args));
        return new ProcessBuilder(command).inheritIO();
    }

    /** Waits until the robot prints the text after what earlier calls waited for. */
    static void waitForRobot(String text) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (robotOutput.indexOf(text, robotRead) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("the robot did not print " + text + " but:\n" + robotOutput.substring(robotRead));
            }
            Thread.sleep(50);
        }
        robotRead = robotOutput.indexOf(text, robotRead) + text.length();
    }

    static String robotAddress() {
        return robotOutput.substring(robotOutput.indexOf(" at ") + 4, robotOutput.indexOf("\n"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the screen with this title is shown, and returns it. */
    static Displayable waitFor(String title) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        Displayable current;
        while ((current = display().getCurrent()) == null || !title.equals(String.valueOf(current.getTitle()))) {
            if (System.currentTimeMillis() > end) {
                fail("no screen " + title + ", but " + (current == null ? null : current.getTitle()));
            }
            Thread.sleep(50);
        }
        return current;
    }

    /** Waits for the alert with this title, checks its text, and dismisses it. */
    static void dismiss(String title, String text) throws Exception {
        Alert alert = (Alert) waitFor(title);
        assertEquals(text, alert.getString());
        display().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    /** Waits for the list, then picks the first item that holds the text. */
    static List select(String title, String item) throws Exception {
        List list = (List) waitFor(title);
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).contains(item)) {
                    list.setSelectedIndex(i, true);
                    display().commandAction(List.SELECT_COMMAND, list);
                    return list;
                }
            }
            if (System.currentTimeMillis() > end) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    items.append(list.getString(i)).append("; ");
                }
                fail(title + " has no " + item + " but " + items + " ticker " + list.getTicker());
            }
            Thread.sleep(50);
        }
    }

    /** Gives the shown screen the command with this label. */
    static void command(String label) throws Exception {
        Displayable current = display().getCurrent();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(current)) {
            if (label.equals(((Command) c).getLabel())) {
                display().commandAction((Command) c, current);
                return;
            }
        }
        fail(current.getTitle() + " has no command " + label);
    }

    /** Presses and releases a key on the shown canvas, holding it for the given time. */
    static void key(int key, long holdMillis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(holdMillis);
        display().keyReleased(key);
    }

    static void assertTrueSoon(String what, java.util.function.BooleanSupplier check) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!check.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
