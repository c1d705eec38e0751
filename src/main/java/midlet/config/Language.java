package midlet.config;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.List;

/**
 * Language support.
 */
public final class Language {
    private static MessageBundle messages;

    /**
     * The current language.
     */
    private static String currentLanguage;

    /**
     * The supported languages. The key used is the Locale result (ISO-639)
     * while the value is how it's localized.
     */
    private static final Hashtable LANGUAGES = new Hashtable();
    static {
        // Keys must be at least two letters, because matchLanguage() compares the first two.
        LANGUAGES.put("en", "English");
        LANGUAGES.put("it", "Italiano");
    }

    /**
     * Stub.
     */
    private Language() {
        // Nothing to do.
    }

    /**
     * Matches the given locale to our language file.
     *
     * @param locale The locale of this device (ISO-639).
     * @return The closest match.
     */
    public static String matchLanguage(final String locale) {
        // Enumerate all known languages and find best match per device locale.
        for (Enumeration e = LANGUAGES.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // Compares the first two chars ignoring case, so "IT-it" matches "it". A locale
            // shorter than two chars, or none (the property may be null), never matches.
            if (locale != null && key.regionMatches(true, 0, locale, 0, 2)) {
                return key;
            }
        }

        // Fall back to English if no language found.
        return "en";
    }

    /**
     * Populates the list with all currently supported languages. The
     * currently selected language appears currently selected.
     *
     * @param list The list to populate.
     */
    public static void populateList(final List list) {
        // Enumerate all known languages and populate list.
        for (Enumeration e = LANGUAGES.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            int index = list.append((String) LANGUAGES.get(key), null);
            // Compares references, so only a currentLanguage taken from these keys, as
            // matchLanguage() and selectByIndex() return, is preselected.
            if (key == currentLanguage) {
                list.setSelectedIndex(index, true);
            }
        }
    }

    /**
     * Selects the language at the given index.
     *
     * @param index The index of the language to choose.
     */
    public static void selectByIndex(final int index) {
        // Enumerate all known languages and find the index-th one.
        int i = 0;
        // Relies on the table enumerating in the same order as in populateList(). An index out of
        // range does nothing.
        for (Enumeration e = LANGUAGES.keys(); e.hasMoreElements(); i++) {
            String key = (String) e.nextElement();
            if (i == index) {
                setLanguage(key);
                return;
            }
        }
    }

    /**
     * Loads the messages for the given language.
     *
     * @param lang The language to load.
     */
    public static void setLanguage(final String lang) {
        currentLanguage = lang;
        messages = new MessageBundle();
        try {
            // For "it" this loads "/messages_it.properties". On IOException the bundle stays empty
            // and getMessage() returns null.
            messages.load("/messages_" + lang + ".properties");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the currently used language. The language is expressed as a
     * two-letter code (ISO 639).
     *
     * @return The currently used language.
     */
    public static String getLanguage() {
        return currentLanguage;
    }

    /**
     * Returns the string with the given key.
     *
     * @param key The key of the string to get.
     * @return The localized string.
     */
    public static String getMessage(final String key) {
        // setLanguage() must have run first, since messages is null until then.
        return messages.get(key);
    }
}
