package midlet;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import midlet.config.ConfigStore;

/**
 * Choosing a language rebuilds the screens in it, stores it, and the device and service search
 * go on working on the rebuilt screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageChangeTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startRadioAndRobot();
        Phone.start("en", true);
    }

    @AfterClass
    public static void stopRobot() throws Exception {
        Phone.stopAll();
    }

    @Test
    public void a_italianRebuildsTheScreensAndSearchWorks() throws Exception {
        Phone.select("Main menu", "Settings");
        Phone.select("Settings", "Language");
        Phone.select("Language", "Italiano");
        Phone.select("Menu principale", "Impostazioni");
        assertEquals("it", ConfigStore.getLocale());
        Phone.select("Impostazioni", "Cambia dispositivo");
        Phone.select("Scegli dispositivo", Phone.robotAddress());
        Phone.select("Scegli servizio", "BoeBot");
        Phone.dismiss("Informazione", "Robot configurato. Ora puoi connetterti.");
    }

    @Test
    public void b_restartComesUpInItalian() throws Exception {
        Phone.select("Menu principale", "Esci");
        // A new process would begin with the phone's language: so does this one, and only the
        // stored record can bring Italian back.
        ConfigStore.setLocale("en");
        Phone.start("en", true);
        Phone.waitFor("Menu principale");
    }
}
