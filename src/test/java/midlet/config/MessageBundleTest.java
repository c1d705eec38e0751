/*
 * Loads a test properties resource from the class path and checks that MessageBundle parses it by
 * the properties-file rules.
 */
package midlet.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageBundleTest {

    @Test
    public void parsesThePropertiesFormat() throws Exception {
        MessageBundle bundle = new MessageBundle();
        // The leading slash names the resource from the class path root.
        bundle.load("/bundle-rules.properties");
        // Lines opening with # or ! are comments and give no key.
        assertNull(bundle.get("#"));
        assertNull(bundle.get("!"));
        assertEquals("one", bundle.get("equals"));
        assertEquals("two", bundle.get("colon"));
        assertEquals("three", bundle.get("blank"));
        assertEquals("four", bundle.get("spaced"));
        assertEquals("five", bundle.get("escaped=key"));
        assertEquals("a\tb\nc:d", bundle.get("escapes"));
        assertEquals("caf\u00e9", bundle.get("unicode"));
        // A continued value is joined to the next line with its leading blanks dropped.
        assertEquals("first second", bundle.get("continued"));
        assertEquals("end\\", bundle.get("backslash"));
        assertEquals("six", bundle.get("after"));
        // A key with nothing after it maps to an empty string, not to null.
        assertEquals("", bundle.get("empty"));
    }
}
