/*
 * Tests ConfigStore without a running emulator: a dynamic proxy stands in for MicroEmulator and
 * returns an in-memory record store manager for getRecordStoreManager and null for every other
 * call, so RecordStore works inside the test JVM. All tests share ConfigStore's static state and
 * that one in-memory store.
 */
package midlet.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class ConfigStoreTest {

    @BeforeClass
    public static void phone() {
        System.setProperty("microedition.platform", "MicroEmulator-2.0");
        // "it-IT" is the locale ConfigStore falls back to while no record holds one.
        System.setProperty("microedition.locale", "it-IT");
        final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                ConfigStoreTest.class.getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? records : null));
        // The labels are built in English, the language that labelsFollowTheFlags expects.
        Language.setLanguage("en");
        ConfigStore.initLabels();
    }

    @Test
    public void flagsOutsideTheTableAndNullValuesAreRefused() {
        // FLAG_COUNT lies outside the flag table, so it and the null values each must throw
        // IllegalArgumentException.
        for (Runnable call : new Runnable[] {
                () -> ConfigStore.isFlagSet(ConfigStore.FLAG_COUNT),
                () -> ConfigStore.setFlag(ConfigStore.FLAG_COUNT, true),
                () -> ConfigStore.setAddress(null),
                () -> ConfigStore.setLocale(null)}) {
            try {
                call.run();
                // Reached only when the call was not refused.
                fail();
            } catch (IllegalArgumentException expected) {
                // Refused.
            }
        }
    }

    @Test
    public void labelsFollowTheFlags() {
        ConfigStore.setFlag(ConfigStore.FLAG_DEV_CACHE, true);
        assertEquals("Device cache on", ConfigStore.getLabel(ConfigStore.FLAG_DEV_CACHE));
        ConfigStore.setFlag(ConfigStore.FLAG_DEV_CACHE, false);
        assertEquals("Device cache off", ConfigStore.getLabel(ConfigStore.FLAG_DEV_CACHE));
        ConfigStore.setFlag(ConfigStore.FLAG_INT_SEARCH, true);
        assertEquals("Search can be interrupted", ConfigStore.getLabel(ConfigStore.FLAG_INT_SEARCH));
        ConfigStore.setFlag(ConfigStore.FLAG_INT_SEARCH, false);
        assertEquals("Search cannot be interrupted", ConfigStore.getLabel(ConfigStore.FLAG_INT_SEARCH));
    }

    @Test
    public void recordsSurviveCloseAndReload() throws Exception {
        // With no store yet, the address is null and the locale comes from the phone's "it-IT".
        assertFalse("no store yet", ConfigStore.loadRecords());
        assertNull(ConfigStore.getAddress());
        assertEquals("it", ConfigStore.getLocale());
        // saveRecords creates the store and keeps it open, so the setters below write through to
        // it.
        ConfigStore.saveRecords();
        ConfigStore.setFlag(ConfigStore.FLAG_DEV_CACHE, true);
        ConfigStore.setAddress("0B1000000000:1");
        ConfigStore.setLocale("en");
        ConfigStore.closeRecords();

        // Changes while the store is closed are not stored.
        ConfigStore.setFlag(ConfigStore.FLAG_DEV_CACHE, false);
        ConfigStore.setAddress("0B1000000001:2");
        ConfigStore.setLocale("it");
        // The reload brings back the values written before the close.
        assertTrue(ConfigStore.loadRecords());
        assertTrue(ConfigStore.isFlagSet(ConfigStore.FLAG_DEV_CACHE));
        assertEquals("0B1000000000:1", ConfigStore.getAddress());
        assertEquals("en", ConfigStore.getLocale());
        ConfigStore.closeRecords();

        // A store whose records don't fit is written anew with the values in use.
        RecordStore.deleteRecordStore("Configuration");
        // A store holding one 1-byte record does not match the layout ConfigStore expects.
        RecordStore broken = RecordStore.openRecordStore("Configuration", true);
        broken.addRecord(new byte[1], 0, 1);
        broken.closeRecordStore();
        // The load fails on it, and the values last loaded stay in use.
        assertFalse(ConfigStore.loadRecords());
        ConfigStore.saveRecords();
        ConfigStore.closeRecords();
        // The rewritten store loads again, holding the address kept from before.
        assertTrue(ConfigStore.loadRecords());
        assertEquals("0B1000000000:1", ConfigStore.getAddress());
        ConfigStore.closeRecords();
    }
}
