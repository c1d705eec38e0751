package midlet.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** Stream connection to the BoeBot
 **/
public final class BluetoothStream {

    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private String url;

    public BluetoothStream(final String url) {
        this.url = url;
    }

    public final InputStream getInputStream() {
        return input;
    }

    public final OutputStream getOutputStream() {
        return output;
    }

    /** Opens the connection to the device */
    public final boolean open() throws IOException {
        // Open up the connection
        try {
            // Returns false when permission is refused or a stream is null. An IOException from
            // opening propagates. After a false return part of the connection may already be open,
            // and close() releases whatever is still set.
            connection = (StreamConnection) Connector.open(url);
        } catch (SecurityException se) {
            return false;
        }
        
        // Check that we have a connection
        if (connection == null) {
            return false;
        }

        // Get the input stream
        input = connection.openInputStream();
        if (input == null) {
            return false;
        }

        // Open the output stream
        output = connection.openOutputStream();
        if (output == null) {
            return false;
        }
        
        return true;
    } // open

    public final void close() throws IOException {
        // Closes output, input, then the connection, attempting each even if an earlier one
        // failed. A field is cleared only when its close succeeds, and only the last IOException
        // is rethrown.
        IOException e = null;

        if (output != null) {
            try {
                output.close();
                output = null;
            } catch (IOException ex) {
                e = ex;
            }
        }

        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException ex) {
                e = ex;
            }
        }

        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (IOException ex) {
                e = ex;
            }
        }

        if (e != null) {
            throw e;
        }
        
    } // close
}
