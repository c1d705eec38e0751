package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import midlet.config.ConfigStore;

/**
 * The jobs that reach the robot, in the order a user does them: each test goes on from the
 * screen that the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RobotJobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // The radio has to run before the robot joins it; startRobot returns only after "BoeBot
        // ready", so robotAddress can be read from then on.
        Phone.startRadioAndRobot();
        // With Bluetooth on, the MIDlet uses the emulator stack and joins the same radio as the
        // robot.
        Phone.start("en", true);
    }

    @AfterClass
    public static void stopRobot() throws Exception {
        Phone.stopAll();
    }

    @Test
    public void a_connectWithoutAddressAsksForSearch() throws Exception {
        Phone.select("Main menu", "Connection");
        Phone.dismiss("Error", "No robot is configured yet. Please search for your robot first.");
        Phone.waitFor("Select device");
        // Stopped at once, the search finds nothing; the next one searches again.
        Phone.assertTrueSoon("search started", () -> Phone.display().getCurrent().getTicker() != null);
        Phone.command("Stop search");
        Phone.dismiss("Information", "No device found.");
        // The dismissed alert leads back to Settings; Change device starts a new search, which
        // Back leaves so that the next test begins at Settings.
        Phone.select("Settings", "Change device");
        Phone.waitFor("Select device");
        Phone.command("Back");
        Phone.waitFor("Settings");
    }

    @Test
    public void b_changeDeviceStoresTheRobotsAddress() throws Exception {
        String robot = Phone.robotAddress();
        Phone.select("Settings", "Change device");
        // select takes the first item containing the text, so the address is matched in the
        // parenthesised form the device list shows.
        Phone.select("Select device", "(" + robot + ")");
        Phone.select("Select service", "BoeBot");
        Phone.dismiss("Information", "Robot configured. You can now connect.");
        Phone.waitFor("Main menu");
        // The stored address is the printed Bluetooth address with ":1" appended.
        assertEquals(robot + ":1", ConfigStore.getAddress());
    }

    @Test
    public void c_connectPingsTheRobotAndDriveWaitsForTheLink() throws Exception {
        List mainMenu = (List) Phone.waitFor("Main menu");
        // The robot menu is read from the MIDlet and selected directly, because Phone.select would
        // wait for its "Robot" title, which only comes once the link is up.
        List robotMenu = BoeBotMidlet.getRobotMenu((BoeBotMidlet) MIDletBridge.getCurrentMIDlet());
        mainMenu.setSelectedIndex(0, true);
        Phone.display().commandAction(List.SELECT_COMMAND, mainMenu);
        // Drive, picked at once, comes before the link is up.
        robotMenu.setSelectedIndex(0, true);
        Phone.display().commandAction(List.SELECT_COMMAND, robotMenu);
        Phone.dismiss("Warning", "Not connected to the robot.");
        // The first packet of a new link is the PING with sequence 0.
        Phone.waitForRobot("PING seq 0");
        Phone.assertTrueSoon("connected ticker", () -> robotMenu.getTicker() != null
                && robotMenu.getTicker().getString().equals("Connected"));
        Phone.waitFor("Robot");
    }

    @Test
    public void d_driveSendsMotorCommands() throws Exception {
        Phone.select("Robot", "Drive");
        // The drive canvas has no title and waitFor compares String.valueOf of the title, so a
        // null title matches "null".
        assertTrue(Phone.waitFor("null") instanceof DriveCanvas);
        // Each call expects the robot's next MOTOR line to carry these values; NUM2 tapped gives
        // left 120 right 80, while NUM2 held 750 ms gives left 200 right 0.
        drive(Canvas.KEY_NUM2, 0, "left 120 right 80");
        drive(Canvas.KEY_NUM8, 0, "left 80 right 120");
        drive(Canvas.KEY_NUM4, 0, "left 80 right 200");
        drive(Canvas.KEY_NUM2, 700, "left 200 right 0");
        drive(Canvas.KEY_NUM6, 0, "left 200 right 80");
        drive(Canvas.KEY_NUM5, 0, "left 100 right 100");
        // After the pause the robot must print a further left 100 right 100, beyond the one that
        // NUM5 produced.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitForRobot("left 100 right 100");
        Phone.command("Back");
    }

    @Test
    public void e_disconnectClosesTheLink() throws Exception {
        Phone.select("Robot", "Disconnection");
        Phone.waitForRobot("CLOSE");
        Phone.waitFor("Main menu");
        Phone.waitForRobot("disconnected");
    }

    @Test
    public void f_robotGoneDropsTheLink() throws Exception {
        Phone.select("Main menu", "Connection");
        Phone.waitForRobot("PING seq 0");
        // Killing the robot process after the PING takes away an established link.
        Phone.stopRobot();
        Phone.dismiss("Information", "The connection to the robot was lost.");
        Phone.waitFor("Main menu");
    }

    @Test
    public void g_connectWithoutRobotFails() throws Exception {
        Phone.select("Main menu", "Connection");
        Phone.dismiss("Error", "Could not connect to the robot.");
        Phone.waitFor("Main menu");
    }

    @Test
    public void h_serviceSearchOnAGoneRobotEnds() throws Exception {
        Phone.select("Main menu", "Settings");
        Phone.select("Settings", "Change device");
        // robotAddress still works with the robot gone, since it reads the output kept from its
        // start.
        Phone.select("Select device", "(" + Phone.robotAddress() + ")");
        Phone.dismiss("Information", "The device offers no serial port service.");
        Phone.waitFor("Select device");
    }

    /** Presses a key on the drive screen, like a user, and waits for the robot to get it. */
    private static void drive(int key, long holdMillis, String motors) throws Exception {
        // A hold of 0 still keeps the key down for 50 ms.
        Phone.key(key, 50 + holdMillis);
        // Waiting for "MOTOR seq" first moves the cursor to the next MOTOR line, so the motor
        // values are matched in that line and not in an earlier one.
        Phone.waitForRobot("MOTOR seq");
        Phone.waitForRobot(motors);
    }
}
