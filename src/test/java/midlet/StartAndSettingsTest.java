/*
 * Runs a first start of the MIDlet with the radio on and no robot, checking the records written to
 * the "Configuration" record store and the Settings screens. The tests run in name order on one
 * MIDlet, each going on from the screen the one before left.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import midlet.config.ConfigStore;

/**
 * A first start, and the settings that need no robot, with the radio on and no robot about.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndSettingsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // No robot is started, so every device search finds nothing.
        Phone.startRadio();
        // The locale "en-GB" is stored as "en", only its first two letters counting.
        Phone.start("en-GB", true);
    }

    @AfterClass
    public static void stopRadio() throws Exception {
        Phone.stopAll();
    }

    @Test
    public void a_firstStartWritesTheDefaults() throws Exception {
        Phone.waitFor("Main menu");
        // The flags record holds one byte per flag, device cache first and interrupted search
        // second: device cache off and interruptible search are the first-start defaults.
        assertArrayEquals("NY".getBytes(), stored(ConfigStore.RECORD_FLAGS));
        assertNull(ConfigStore.getAddress());
        assertEquals("en", new String(stored(ConfigStore.RECORD_LOCALE)));
    }

    @Test
    public void b_searchWithNoDeviceAboutSaysSo() throws Exception {
        Phone.select("Main menu", "Settings");
        Phone.select("Settings", "Change device");
        Phone.dismiss("Information", "No device found.");
        Phone.waitFor("Settings");
    }

    @Test
    public void c_advancedOptionsChangeFlagLabelAndRecord() throws Exception {
        Phone.select("Settings", "Advanced options");
        List options = Phone.select("Advanced options", "Device cache off");
        Phone.assertTrueSoon("device cache on", () -> options.getString(0).equals("Device cache on"));
        // Turning the device cache on changes the first byte from N to Y.
        assertArrayEquals("YY".getBytes(), stored(ConfigStore.RECORD_FLAGS));

        options.setSelectedIndex(1, true);
        Phone.command("Disable");
        // The item's label changes as soon as the command is given.
        assertEquals("Search cannot be interrupted", options.getString(1));
        assertFalse(ConfigStore.isFlagSet(ConfigStore.FLAG_INT_SEARCH));
        Phone.command("Enable");
        assertEquals("Search can be interrupted", options.getString(1));
        // Back to YY after Enable, whatever was written in between.
        assertArrayEquals("YY".getBytes(), stored(ConfigStore.RECORD_FLAGS));
        Phone.command("Back");
        Phone.waitFor("Settings");
        Phone.command("Back");
    }

    @Test
    public void d_exitClosesTheStoreAndEndsTheMidlet() throws Exception {
        Phone.select("Main menu", "Exit");
        Phone.assertTrueSoon("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BoeBotMidlet));
        // The private static recordStore field is read by reflection; null shows that exit closed
        // the store.
        java.lang.reflect.Field store = ConfigStore.class.getDeclaredField("recordStore");
        store.setAccessible(true);
        assertNull(store.get(null));
    }

    /** The record as the phone's record store holds it. */
    private static byte[] stored(int record) throws Exception {
        // false opens the store only if it exists and does not create it.
        RecordStore store = RecordStore.openRecordStore("Configuration", false);
        try {
            return store.getRecord(record);
        } finally {
            store.closeRecordStore();
        }
    }
}
