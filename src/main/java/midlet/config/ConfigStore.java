package midlet.config;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Configuration class.
 */
public final class ConfigStore {
    /**
     * Counter for flag index assignments.
     */
    private static short nextIndex = 0;

    /**
     * The index of the first flag.
     */
    public static final short FLAG_START = nextIndex;

    /**
     * Flag which defines whether device cache should be enabled by default.
     */
    public static final short FLAG_DEV_CACHE = nextIndex++;

    /**
     * Flag which defines whether a running search can be interrupted.
     */
    public static final short FLAG_INT_SEARCH = nextIndex++;

    /**
     * The number of flags. Must always be last in list.
     */
    public static final short FLAG_COUNT = nextIndex;

    /**
     * The upper limit for the index (not being a valid flag).
     */
    private static final short FLAG_LIMIT = nextIndex;

    /**
     * The record store used to persist the configuration.
     */
    private static RecordStore recordStore = null;

    /**
     * Counter for record assignments.
     */
    private static int recordCounter = 0;

    /**
     * The flags stored as an array of bytes in the RMS.
     */
    public static final int RECORD_FLAGS = ++recordCounter;

    /**
     * The record holding the robot's Bluetooth address.
     */
    public static final int RECORD_ADDRESS = ++recordCounter;

    /**
     * The record holding the current locale.
     */
    public static final int RECORD_LOCALE = ++recordCounter;

    /**
     * The number of records used.
     */
    public static final int RECORD_COUNT = recordCounter;

    /**
     * Whether running on Sony P910. On this device the canvas must re-layout
     * itself in the paint() handler because the size change is notified after
     * that.
     */
    public static boolean isSonyP910 = System.getProperty(
            "microedition.platform").indexOf("SonyEricsson") >= 0
            && System.getProperty("microedition.platform").indexOf("P910") >= 0;

    /**
     * Whether running on Nokia 6600.
     */
    public static boolean isNokia6600 = System.getProperty(
            "microedition.platform").indexOf("Nokia") >= 0
            && System.getProperty("microedition.platform").indexOf("6600") >= 0;

    /**
     * The flags.
     */
    private static byte[] flagBytes = new byte[FLAG_LIMIT];

    /**
     * The labels for the flag values,
     */
    private static String[][] labels = new String[FLAG_LIMIT][2];

    /**
     * The robot's Bluetooth address.
     */
    private static byte[] addressBytes;

    /**
     * The locale.
     */
    private static byte[] localeBytes;

    static {
        // Initialize the flag defaults.
        flagBytes[FLAG_DEV_CACHE] = 'N';
        // Only 'Y' counts as set in isFlagSet(). Any other byte reads as off.
        flagBytes[FLAG_INT_SEARCH] = 'Y';

        // Initialize address buffer.
        addressBytes = "\ufffd\ufffdnulladdress:xx\ufffd\ufffd".getBytes();

        // Make sure Locale is known.
        localeBytes = Language.matchLanguage(
                System.getProperty("microedition.locale")).getBytes();
    }

    /**
     * Returns the byte array associated with a record.
     *
     * @param record The record to translate.
     * @return The byte array associated with this record.
     */
    private static byte[] recordFor(final int record) {
        // Returns the live arrays, so loadRecords() fills the same arrays the getters read.
        if (record == ConfigStore.RECORD_FLAGS) {
            return flagBytes;
        } else if (record == ConfigStore.RECORD_ADDRESS) {
            return addressBytes;
        } else if (record == ConfigStore.RECORD_LOCALE) {
            return localeBytes;
        }
        // Ids outside 1..RECORD_COUNT have no backing array.
        return null;
    }

    /**
     * Stub.
     */
    private ConfigStore() {
        // Nothing to do.
    }

    /**
     * Saves the current settings into the RMS.
     */
    public static void saveRecords() {
        // Make sure there is no currently open store and delete the existing
        // store.
        if (recordStore != null) {
            // While the store is open, the setters already write each change through, so there is
            // nothing to save.
            return;
        }

        // A fresh store makes addRecord() assign ids 1, 2, 3 in loop order, matching the RECORD_
        // constants.
        try {
            // Delete the existing store.
            RecordStore.deleteRecordStore("Configuration");
        } catch (RecordStoreException e) {
            // Nothing to worry about.
        }

        // (Re-)create the store.
        try {
            // The store stays open after saving, so later setFlag(), setAddress() and setLocale()
            // calls update it directly.
            recordStore = RecordStore.openRecordStore("Configuration", true);
        } catch (RecordStoreException e) {
            System.out.println("RS Failure");
            return;
        }

        for (int i = 1; i <= RECORD_COUNT; ++i) {
            // Re-add the key and data in a new record.
            byte[] temp = recordFor(i);

            try {
                recordStore.addRecord(temp, 0, temp.length);
            } catch (RecordStoreException e) {
                // Nothing to worry about.
            }
        }
    }

    /**
     * Attempts to load the records from the RMS. If the process was successful
     * <code>true</code> is returned, <code>false</code>, if it failed.
     *
     * @return Whether loading has been successful.
     */
    public static boolean loadRecords() {
        // An open store means the arrays are already current, so nothing is reread.
        if (recordStore != null) {
            return true;
        }

        try {
            // Open the existing store.
            recordStore = RecordStore.openRecordStore("Configuration", false);
        } catch (RecordStoreException e) {
            return false;
        }

        // Read all records from the store.
        for (int i = 1; i <= RECORD_COUNT; ++i) {
            // Verify the size is correct like we wrote earlier.
            byte[] temp = recordFor(i);
            try {
                int size = recordStore.getRecordSize(i);
                // Lengths must match the current arrays exactly. On a mismatch the store is
                // closed, so that saveRecords() writes it anew, and records before this one are
                // already loaded.
                if (size != temp.length) {
                    // This record could not be loaded...
                    closeRecords();
                    return false;
                }

                // Load the record's content into the correct array.
                recordStore.getRecord(i, temp, 0);
            } catch (RecordStoreException e) {
                closeRecords();
                return false;
            }
        }
        
        // Report success.
        return true;
    }

    /**
     * Closes the record store. Does nothing if currently no record store is
     * open.
     */
    public static void closeRecords() {
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Just close it.
        }

        // Clearing the reference lets saveRecords() and loadRecords() open the store again.
        recordStore = null;
    }

    /**
     * Calls back the information that the record with the given id has changed.
     *
     * @param record The id of the record.
     * @param position The position in the record that has changed.
     */
    private static void notifyChange(final int record, final int position) {
        // The registered listeners are only walked, not called.
        for (Enumeration e = changeListeners.elements(); e.hasMoreElements(); ) {
            // Listeners are only enumerated, so a change has no effect beyond the store update.
            e.nextElement();
        }
    }

    private static Vector changeListeners = new Vector();

    /**
     * Returns whether a certain flag is set. If the flag is not a valid value
     * {@link IllegalArgumentException} is thrown.
     *
     * @param flag The flag.
     * @return Whether the flag is set.
     */
    public static boolean isFlagSet(final int flag) {
        // Only the upper bound is checked. A negative flag makes the array access throw
        // ArrayIndexOutOfBoundsException.
        if (flag >= FLAG_LIMIT) {
            throw new IllegalArgumentException();
        }

        if (flagBytes[flag] == 'Y') {
            return true;
        }
        return false;
    }

    /**
     * Sets a flag to the given state. If the flag is not a valid value
     * {@link IllegalArgumentException} is thrown.
     *
     * @param flag The flag to set.
     * @param isSet Whether the flag should be turned on or off.
     */
    public static void setFlag(final int flag, final boolean isSet) {
        if (flag >= FLAG_LIMIT) {
            throw new IllegalArgumentException();
        }

        // The whole flag array is rewritten, so the record length stays FLAG_LIMIT as
        // loadRecords() expects.
        flagBytes[flag] = isSet ? (byte) 'Y' : (byte) 'N';
        if (recordStore != null) {
            // Update the RMS store.
            try {
                recordStore.setRecord(RECORD_FLAGS, flagBytes, 0,
                        flagBytes.length);
            } catch (Exception e) {
                // Nothing to worry about.
            }
        }

        notifyChange(RECORD_FLAGS, flag);
    }

    /**
     * Initializes the configuration's internationalized labels.
     */
    public static void initLabels() {
        // FLAG_DEV_CACHE has no second label, so getLabel() appends on/off to it. FLAG_INT_SEARCH
        // picks one of two texts by state.
        labels[FLAG_DEV_CACHE][0] = Language.getMessage("label.devcache");

        labels[FLAG_INT_SEARCH][0] = Language.getMessage("label.cantintsearch");
        labels[FLAG_INT_SEARCH][1] = Language.getMessage("label.canintsearch");
    }

    /**
     * Returns the appropriate label of a given flag.
     *
     * @param flag The flag to query.
     * @return The label with the flag's value in it.
     */
    public static String getLabel(final int flag) {
        // initLabels() must have run after a language was loaded. A flag without labels yields a
        // label of "null".
        if (labels[flag][1] == null) {
            // Return the normal label with either 'on' or 'off' appended.
            return labels[flag][0]
                    + " "
                    + (isFlagSet(flag) ? Language.getMessage("label.on")
                            : Language.getMessage("label.off"));
        }

        // Return the appropriate text.
        if (isFlagSet(flag)) {
            return labels[flag][1];
        }
        return labels[flag][0];
    }

    /**
     * Returns the robot's stored Bluetooth address, or <code>null</code> if none is
     * set.
     *
     * @return The robot's stored Bluetooth address.
     */
    public static String getAddress() {
        String result = new String(addressBytes);

        // Strip the padding.
        int firstNull = result.indexOf((byte) 0);
        // The address must be followed by at least one zero char. Text without a zero, or one
        // starting with a zero, yields null.
        if (firstNull > 0) {
            return result.substring(0, firstNull);
        }
        return null;
    }

    /**
     * Sets the robot's Bluetooth address. If the address is <code>null</code>,
     * {@link IllegalArgumentException} is thrown.
     *
     * @param address The robot's Bluetooth address.
     */
    public static void setAddress(final String address) {
        if (address == null) {
            throw new IllegalArgumentException();
        }

        // Build address string.
        StringBuffer bld = new StringBuffer(address);
        while (bld.length() < addressBytes.length) {
            bld.append((char) 0);
        }

        addressBytes = bld.toString().getBytes();
        if (recordStore != null) {
            // Update the RMS store.
            try {
                recordStore.setRecord(RECORD_ADDRESS, addressBytes, 0,
                        addressBytes.length);
            } catch (Exception e) {
                // Nothing to worry about.
            }
        }

        notifyChange(RECORD_ADDRESS, 0);
    }

    /**
     * Returns the locale used.
     *
     * @return The locale used by the MIDlet.
     */
    public static String getLocale() {
        return new String(localeBytes);
    }

    /**
     * Sets the locale.
     *
     * @param locale The Language used.
     */
    public static void setLocale(final String locale) {
        if (locale == null) {
            throw new IllegalArgumentException();
        }

        // loadRecords() accepts the stored locale only if its length equals the default picked at
        // class init, two bytes for "en" or "it".
        localeBytes = locale.getBytes();
        if (recordStore != null) {
            // Update the RMS store.
            try {
                recordStore.setRecord(RECORD_LOCALE, localeBytes, 0,
                        localeBytes.length);
            } catch (Exception e) {
                // Nothing to worry about.
            }
        }

        notifyChange(RECORD_LOCALE, 0);
    }
}
