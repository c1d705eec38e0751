/*
 * Checks that Language.matchLanguage matches a locale by its first two letters in any case, and
 * gives "en" for unknown, too short or null input.
 */
package midlet.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void matchesTheFirstTwoLettersAndFallsBackToEnglish() {
        assertEquals("it", Language.matchLanguage("IT-it"));
        assertEquals("en", Language.matchLanguage("en-US"));
        assertEquals("en", Language.matchLanguage("de-DE"));
        assertEquals("en", Language.matchLanguage("i"));
        // A phone may give no locale at all.
        assertEquals("en", Language.matchLanguage(null));
    }
}
