package midlet.connection;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.List;

import midlet.BoeBotMidlet;
import midlet.config.ConfigStore;
import midlet.config.Language;

/**
 * Manager for device searching
 */
public final class DeviceDiscovery implements DiscoveryListener {

    // CLASS FIELDS
    // =============================================

    private static final String unknownServiceLabel =
        Language.getMessage("label.service-unknown");

    /** Text that to be used when a device name is unknown */
    private static final String unknownDeviceLabel =
        Language.getMessage("label.device-unknown");
        

    /**
     * The inquiry and the service search each run on their own thread. Each blocks in wait() on
     * deviceList or serviceRecords until the matching DiscoveryListener callback, or a stop
     * method, calls notify on the same Vector.
     */
    private BoeBotMidlet midlet;

    private LocalDevice localDevice;
    private DiscoveryAgent agent;
    private int searchTransactionId;

    /**
     * Parallel to serviceChoices: list entry i is the label for record i. resolveServiceNames and
     * getServiceUrl rely on this.
     */
    private Vector serviceRecords;
    /**
     * Parallel to deviceChoices: list entry i shows device i. refreshDeviceNames and getDevice
     * rely on this.
     */
    private Vector deviceList;

    private List deviceChoices;
    private List serviceChoices;

    private Thread inquiryThread;
    private Thread serviceThread;

    /** Marks that the running tasks have been asked to stop */
    private volatile boolean cancelled;

    public DeviceDiscovery(BoeBotMidlet midlet) throws BluetoothStateException {
        this.midlet = midlet;
        this.localDevice = LocalDevice.getLocalDevice();
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        this.agent = localDevice.getDiscoveryAgent();

        // -1 means no service search transaction is known, and stopServiceSearch skips the cancel
        // call while it holds -1.
        this.searchTransactionId = -1;

        this.serviceRecords = new Vector();
        this.deviceList = new Vector();
    }

    /** <p>Constructs a new string from the given one, copying the content up to
     * the first NUL (ASCII 0) character.</p>
     * @param raw a string to process
     * @return a string from start to first NUL
     */
    private static String trimToNul(final String raw) {
        // Stops at the first NUL, so "Bot\0xyz" yields "Bot". A string without NUL is copied
        // whole, an empty one yields "", and a null argument throws.
        final StringBuffer b = new StringBuffer();
        final int length = raw.length();
        char c;

        for (int i = 0; i < length; i++) {
            if ((c = raw.charAt(i)) == 0) {
                break;
            } else {
                b.append(c);
            }
        }

        return b.toString();
    }

    /** Starts to search for services of the Boebot
     * @param device A Remote/Discovered device to find services */
    private void searchDeviceServices(final RemoteDevice device) {        
        // Runs on the service thread. After starting the search it blocks until
        // serviceSearchCompleted notifies serviceRecords, or until stopServiceSearch does so
        // without FLAG_INT_SEARCH.
        final UUID[] uuidSet = {
            new UUID(0x1101) // "Serial Port" service
        };

        // Search for the services
        try {
            synchronized (serviceRecords) {
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                searchTransactionId = agent.searchServices(
                    null, uuidSet, device, this);

                // Waits in the same hold of the lock, so the completion cannot come before the
                // wait. A search that fails to start is not waited for.
                Thread.yield();
                try {
                    serviceRecords.wait();
                } catch (Exception e) {
                }
            }
        } catch (BluetoothStateException ex) {
            System.out.println("BluetoothStateException: " + ex.getMessage());
        }
    } // searchDeviceServices

    /** Stars running the device discovery */
    private void runInquiry() {
        // Holds the deviceList lock throughout, and the wait() below releases it so the callbacks
        // and stopDiscovery can take it. cancelled is checked between steps so a stop request ends
        // the cached-device phase early.
        final boolean useCache = ConfigStore.isFlagSet(
            ConfigStore.FLAG_DEV_CACHE);
        
        synchronized (deviceList) {
            deviceList.removeAllElements();
            if (useCache) {
                if (cancelled) { return; }

                RemoteDevice[] retrieved = agent.retrieveDevices(DiscoveryAgent.CACHED);
                if (retrieved != null) {
                    for (int i = 0; i < retrieved.length && !cancelled; i++) {
                        addDevice(retrieved[i]);
                    }
                }

                if (cancelled) { return; }

                
                retrieved = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
                if (retrieved != null) {
                    for (int i = 0; i < retrieved.length && !cancelled; i++) {
                        addDevice(retrieved[i]);
                    }
                }
            }

            if (cancelled) { return; }

            try {
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                try {
                    // Woken by inquiryCompleted or stopDiscovery. With FLAG_INT_SEARCH the stop
                    // goes through cancelInquiry, which makes the stack call inquiryCompleted.
                    deviceList.wait();
                } catch (Exception e) {
                }
            } catch (BluetoothStateException ex) {
                System.out.println("Unable to find new devices");
            }
        }
    }

    /**
     * Ignores a device already listed. The name is read only from the local cache (false), so
     * discovery is not held up by a remote name request. Unnamed devices get the unknown label and
     * are retried in refreshDeviceNames. Both lists are appended together to keep their indexes
     * aligned, so setListViews must have been called.
     */
    private void addDevice(final RemoteDevice dev) {
        for (Enumeration d = deviceList.elements(); d.hasMoreElements(); ) {
            final RemoteDevice devToCheck = (RemoteDevice) d.nextElement();

            if (dev.equals(devToCheck) ||
                dev.getBluetoothAddress() == devToCheck.getBluetoothAddress()) {
                return;
            }
        }

        String friendlyName = null;

        try {
            friendlyName = dev.getFriendlyName(false);
        } catch (Exception e) { // Name not available yet; resolved later in refreshDeviceNames
        }
        if (friendlyName == null || friendlyName.length() == 0) {
            // + More or less this means that there was an error
            friendlyName = unknownDeviceLabel;
        }
        final String listElement = trimToNul(friendlyName) + " (" +
                                   dev.getBluetoothAddress() + ")";

        deviceList.addElement(dev);
        deviceChoices.append(listElement, null);
        Thread.yield();
    }

    /** Finds friendly name for devices in {@link #deviceList},
     * and updates the {@link #deviceChoices} accordingly.
     */
    private void refreshDeviceNames() {
        // i follows the position in deviceChoices, which matches deviceList. Only entries still
        // showing the unknown label are retried, first from the cache and then by asking the
        // device itself (true), which can take a while.
        int i = 0;
        for (Enumeration d = deviceList.elements(); d.hasMoreElements(); ) {
            final RemoteDevice devToCheck = (RemoteDevice) d.nextElement();
            // entries starting with the unknown label have not been named yet
            if (deviceChoices.getString(i).startsWith(unknownDeviceLabel)) {
                // Try to resolve the friendly name
                String friendlyName = null;
                try {
                    friendlyName = devToCheck.getFriendlyName(false);
                } catch (Exception e) {}
                if (friendlyName == null || friendlyName.length() == 0) {
                    try {
                        friendlyName = devToCheck.getFriendlyName(true);
                    } catch (Exception e) {}
                }
                if (friendlyName == null || friendlyName.length() == 0) {
                    // + More or less this means that there was an error
                    friendlyName = unknownDeviceLabel;
                }
                final String listElement = trimToNul(friendlyName) + " (" +
                                       devToCheck.getBluetoothAddress() + ")";
                deviceChoices.set(i, listElement, null);
                Thread.yield();
            }
            i++;
        }
    } // refreshDeviceNames

    // CALLBACKS FROM AGENTS
    // =============================================

    /**
     * A remote device is found!
     * @param dev
     * @param _class
     * @see DiscoveryAgent#startInquiry
     */
    public final void deviceDiscovered(RemoteDevice dev, DeviceClass _class) {
        addDevice(dev);
    }

    /**
     * Wakes up the thread waiting for the inquiry to finish.
     *
     * @param discType
     * @see #deviceDiscovered
     */
    public final void inquiryCompleted(final int discType) {
        synchronized(deviceList) {
            deviceList.notify();
        }
    }

    public final void serviceSearchCompleted(final int transID,
                                             final int respCode) {
        synchronized (serviceRecords) {
            serviceRecords.notify();
        }
    }

    public final void servicesDiscovered(final int transID,
                                         final ServiceRecord[] serviceRecords) {

        // The parameter serviceRecords shadows the field, which is reached through
        // this.serviceRecords.
        for (int i = 0; i < serviceRecords.length; i++) {
            final ServiceRecord record = serviceRecords[i];

            // Extract the channel number
            final String url =  record.getConnectionURL(
                ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                false
            );
            String text = unknownServiceLabel;

            int start = url.lastIndexOf(':');
            start++;
            int end;
            if (start > 0 && (end = url.indexOf(';', start)) > start) {
                text = Language.getMessage("label.channel")
                       + url.substring(start, end);
            }

            serviceChoices.append(text, null);
            // Added right after its label so that index i of serviceChoices names record i.
            this.serviceRecords.addElement(serviceRecords[i]);

            Thread.yield();
        }
    } // servicesDiscovered

    /**
     * Replaces each channel label with the string value of attribute 0x100 read from the remote
     * record. Any failure, including a value that is not a String, leaves the channel label in
     * place.
     */
    private void resolveServiceNames() {
        final int[] attrSet = { 0x100 };

        for (int i = 0; i < serviceChoices.size(); i++) {
            final ServiceRecord rec =
                (ServiceRecord) serviceRecords.elementAt(i);

            try {
                rec.populateRecord(attrSet);
                final DataElement el = rec.getAttributeValue(attrSet[0]);
                final String text = (String) el.getValue();
                serviceChoices.set(i, trimToNul(text), null);
            } catch (Exception e) {}
        }
    }

    // ========================================
    
    public final void setListViews(final List deviceChoices, final List serviceChoices) {
        // Must be called before starting either search, since both write to these lists. Also
        // clears an earlier stop request.
        this.cancelled = false;
        this.serviceChoices = serviceChoices;
        this.deviceChoices = deviceChoices;
    }

    /** Start device discovering
     * @return true if was started, false if already started
     */
    public final boolean startDiscovery() {
        if (isDiscovering()) return false;

        deviceList.removeAllElements();

        // Cleared together with deviceList so the indexes stay aligned from the start.
        deviceChoices.deleteAll(); // Clean the device list
        cancelled = false;

        inquiryThread = new Thread(new Runnable() { 
            // Names are refreshed only after the inquiry ends, since resolving them may contact
            // each device.
            public final void run() {
                midlet.onDeviceSearchStarted();
                runInquiry();
                refreshDeviceNames();
                midlet.onDeviceSearchFinished();
            }
        });
        inquiryThread.start();
        return true;
    }

    /** Attemps to cancel the current running device discovery */
    public final void stopDiscovery() {
        if (!isDiscovering()) return;
        // Set before taking the lock, so a thread still reading cached devices, which holds the
        // lock, sees it and returns.
        cancelled = true;
        synchronized (deviceList) {
            if (ConfigStore.isFlagSet(ConfigStore.FLAG_INT_SEARCH)) {
                agent.cancelInquiry(this);
            } else {
                deviceList.notify();
            }
        }
        // isDiscovering reports false from here on, even while the old thread is still finishing.
        inquiryThread = null;
    }

    /** Starts a new service search on a remote device
     * @param device A Remote/Discovered device to find services
     * @return true on success, false if already being searching
     */
    public final boolean startServiceSearch(final RemoteDevice device) {
        if (isServiceSearching()) return false;

        serviceRecords.removeAllElements();

        serviceChoices.deleteAll();
        cancelled = false;
        serviceThread = new Thread(new Runnable() {
            public final void run() {
                midlet.onServiceSearchStarted();
                searchDeviceServices(device);
                resolveServiceNames();
                midlet.onServiceSearchFinished();
            }
        });
        serviceThread.start();
        return true;
    } // startServiceSearch

    /** Attemps to cancel the current running service search */
    public final void stopServiceSearch() {
        if (!isServiceSearching()) return;
        synchronized (serviceRecords) {
            // With FLAG_INT_SEARCH the transaction is cancelled and the stack then calls
            // serviceSearchCompleted, which wakes the waiting thread. Otherwise the thread is
            // woken directly.
            if (ConfigStore.isFlagSet(ConfigStore.FLAG_INT_SEARCH)) {
                if (searchTransactionId != -1) {
                    agent.cancelServiceSearch(searchTransactionId);
                }
                searchTransactionId = -1;
            } else {
                serviceRecords.notify();
            }
        }

        serviceThread = null;
    } // stopServiceSearch

    /**
     * Tells how if is service searching
     *
     * @return True if the agent is searching for services, false otherwise
     */
    public final boolean isServiceSearching() {
        return serviceThread != null && serviceThread.isAlive();
    }

    public final boolean isDiscovering() {
        return inquiryThread != null && inquiryThread.isAlive();
    }

    /**
     * Gets a discovered device.
     * @return The remote device found at <code>index</code>
     */
    public final RemoteDevice getDevice(final int index) {
        return (RemoteDevice) deviceList.elementAt(index);
    }

    /**
     * Gets the service URL.
     * @param index
     * @return Service URL from record in <code>index</code>
     * in {@link #serviceRecords}
     */
    public final String getServiceUrl(final int index) {
        return ((ServiceRecord) serviceRecords.elementAt(index))
            .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    } // getServiceUrl
}
