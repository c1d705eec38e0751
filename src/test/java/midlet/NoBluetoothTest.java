package midlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A phone without a Bluetooth stack: no emulator stack is chosen and no radio runs.
 */
public class NoBluetoothTest {

    @Test
    public void bluetoothErrorThenExit() throws Exception {
        Phone.start("en", false);
        Phone.dismiss("Error", "Bluetooth is not available. The application will now exit.");
        Phone.assertTrueSoon("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BoeBotMidlet));
    }
}
