package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.ptr.IntByReference;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * This class contains information about an HID device. It is recommended to use
 * this information to set up which device do you want to communicate.
 */
public class HidPnPInfo {

    private String address;
    private int busNumber;
    private String busType;
    private int capabilities;
    private String characteristics;
    private String classDescr;
    private String classGUID;
    private ArrayList<String> compatibleIDs;
    private int configFlags;
    private String devType;
    private String deviceDescr;
    private int deviceID;
    private String driver;
    private String enumeratorName;
    private int exclusive;
    private String friendlyName;
    private ArrayList<String> hardwareID;
    private String legacyBusType;
    private String locationInfo;
    private ArrayList<String> lowerFilters;
    private String mfg;
    private String physDevObjName;
    private String security;
    private String service;
    private int uiNumber;
    private String uiNumberFormat;
    private ArrayList<String> upperFilters;
    private String devicePath;

    /**
     * Constructor which uses a Win32 descriptor to read the bus number of the
     * device; the other attributes get default values.
     *
     * @warning this class do not verify if obtained information is correct or
     * not.
     * @param deviceInfoSet Set of devices the device belongs to.
     * @param devInfo Device information data.
     * @param devicePath Path of the device.
     */
    public HidPnPInfo(HDEVINFO deviceInfoSet, SPDevInfoData devInfo, String devicePath) {
        // Only deviceID, devicePath and busNumber come from the device. Every other field keeps
        // the empty default set below, so instances differ only through these three.
        deviceID = devInfo.devInst;
        this.devicePath = devicePath;
        address = "";
        // Gives 0 when the property cannot be read, which looks the same as bus number 0.
        busNumber = getRegistryPropertyDWord(deviceInfoSet, devInfo, Setupapi.SPDRP_BUSNUMBER);
        /**
         * Type of bus the device is on. Examples of bus types include PCI, PCI
         * Express, and USB.
         */
        busType = "";
        /**
         * Capabilities of the device.
         */
        capabilities = 0;
        /**
         * Additional information about characteristics of the device.
         */
        characteristics = "";
        /**
         * Enumerator-specified string that specifies the device's class.
         */
        classDescr = "";
        /**
         * String of the class GUID for the instance
         */
        classGUID = "";
        /**
         * List of strings that identify the compatible device
         */
        compatibleIDs = new ArrayList<>();
        /**
         * Configuration flags of the device.
         */
        configFlags = 0;
        // Not printed by toString, so it plays no part in equals or hashCode.
        devType = "";
        /**
         * String describing the device.
         */
        deviceDescr = "";
        /**
         * Driver key of the device.
         */
        driver = "";
        /**
         * Enumerator specific name of the device.
         */
        enumeratorName = "";
        exclusive = 0;
        /**
         * String containing the "user-friendly" name for the device.
         */
        friendlyName = "";
        /**
         * List of strings that identify the device.
         */
        hardwareID = new ArrayList<>();
        /**
         * Legacy bus type of the device.
         */
        legacyBusType = "";
        /**
         * String describing the device's physical location.
         */
        locationInfo = "";
        /**
         * List of strings specifying the driver name of the lower-filters of
         * the device.
         */
        lowerFilters = new ArrayList<>();
        /**
         * String containing the name of the manufacturer string for the device.
         */
        mfg = "";
        /**
         * Name of the physical device object.
         */
        physDevObjName = "";
        /**
         * String of an SDDL string representing access that is allowed to the
         * device.
         */
        security = "";
        /**
         * Name of the service for the device.
         */
        service = "";
        /**
         * UINT32 containing the device's UINumber value. A UINumber is an
         * arbitrary, driver-defined number that is set for a device by the INF
         * file for the device.
         */
        uiNumber = 0;
        /**
         * String containing a format string for converting an integer value to
         * a string suitable for displaying in a user interface
         */
        uiNumberFormat = "";
        /**
         * List of strings specifying the driver name of the upper-filters of
         * the device.
         */
        upperFilters = new ArrayList<>();
    }

    /**
     * Converts a byte array into a String, dropping zero bytes and trimming
     * the result.
     *
     * @param b Original byte array to convert.
     *
     * @return Converted result in string
     */
    private String convertToString(byte[] b) {
        // tmp keeps the full input length, so the bytes after the packed non-zero ones stay zero.
        // trim() removes them, since it strips every char up to U+0020, including U+0000. For
        // wide-character ASCII text this packing turns each UTF-16 unit into one byte: 41 00 42 00
        // becomes "AB".
        byte[] tmp = new byte[b.length];
        ByteBuffer bf = ByteBuffer.wrap(tmp);
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0) {
                bf.put(b[i]);
            }
        }
        try {
            // ISO-8859-1 maps each byte to exactly one char, and every Java platform must support
            // it, so the fallback is not expected to run.
            return new String(tmp, "ISO-8859-1").trim();
        } catch (UnsupportedEncodingException e) {
            return new String(tmp).trim();
        }
    }

    /**
     * The native result is ignored. A RequiredSize above zero is taken as the sign that the
     * property was read, and an unread property yields 0.
     */
    private int getRegistryPropertyDWord(HDEVINFO deviceInfoSet, SPDevInfoData devInfo, int method) {
        IntByReference propRegDataType = new IntByReference();
        propRegDataType.setValue(0);
        IntByReference sizeNeeded = new IntByReference();
        sizeNeeded.setValue(0);
        byte[] prop = new byte[4];
        SetupDiGetDeviceRegistryProperty(deviceInfoSet, devInfo, method, propRegDataType, prop, prop.length, sizeNeeded);
        // Example: the bytes 02 00 00 00 are read as 2.
        if (sizeNeeded.getValue() > 0) {
            // Registry DWORDs are stored little-endian
            return ByteBuffer.wrap(prop).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        return 0;
    }

    private String getRegistryPropertyString(HDEVINFO deviceInfoSet, SPDevInfoData devInfo, int method) {
        IntByReference propRegDataType = new IntByReference();
        propRegDataType.setValue(0);
        IntByReference sizeNeeded = new IntByReference();
        sizeNeeded.setValue(0);
        // The first read goes into 256 bytes. When RequiredSize reports more, the property is read
        // again into a buffer of exactly that size.
        byte[] prop = new byte[256];
        SetupDiGetDeviceRegistryProperty(deviceInfoSet, devInfo, method, propRegDataType, prop, prop.length, sizeNeeded);
        if (sizeNeeded.getValue() > 0) {
            if (sizeNeeded.getValue() > prop.length) {
                prop = new byte[sizeNeeded.getValue()];
                SetupDiGetDeviceRegistryProperty(deviceInfoSet, devInfo, method, propRegDataType, prop, prop.length, sizeNeeded);
            }
            // The whole buffer is converted, so the zero padding after the value is dropped by
            // convertToString.
            return convertToString(prop);
        }
        return "";
    }

    /**
     * Returns an empty list when nothing can be read, never null.
     */
    private ArrayList<String> getRegistryPropertyArrayString(HDEVINFO deviceInfoSet, SPDevInfoData devInfo, int method) {
        IntByReference propRegDataType = new IntByReference();
        propRegDataType.setValue(0);
        IntByReference sizeNeeded = new IntByReference();
        sizeNeeded.setValue(0);
        byte[] prop = new byte[2048];
        ArrayList<String> arrayToReturn = new ArrayList<>();
        SetupDiGetDeviceRegistryProperty(deviceInfoSet, devInfo, method, propRegDataType, prop, prop.length, sizeNeeded);
        if (sizeNeeded.getValue() > 0) {
            if (sizeNeeded.getValue() > prop.length) {
                prop = new byte[sizeNeeded.getValue()];
                SetupDiGetDeviceRegistryProperty(deviceInfoSet, devInfo, method, propRegDataType, prop, prop.length, sizeNeeded);
            }
            //Handle array of strings separated by double zero bytes
            int start = 0;
            // A segment ends at each pair of consecutive zero bytes. Example: 41 00 42 00 00 00 43
            // 00 00 00 00 00 yields "AB" (bytes 0 to 2), then "C" (bytes 5 to 6, 00 43). The last
            // lone 00 at byte 9 converts to "" and is dropped.
            for (int i = 0; i < prop.length; i++) {
                if (prop[i] == 0 && i < prop.length - 1 && prop[i + 1] == 0) {
                    int length = i - start;
                    // A length of zero or less arises inside a run of zeros, just after start has
                    // moved past a separator; such positions add nothing and leave start where it
                    // is.
                    if (length > 0) {
                        byte[] tmp = new byte[length];
                        System.arraycopy(prop, start, tmp, 0, tmp.length);
                        String result = convertToString(tmp);
                        // A segment made only of zero bytes converts to an empty string. The check
                        // keeps padding from adding blank entries.
                        if (!result.isEmpty()) {
                            arrayToReturn.add(result);
                        }
                        start = i + 2;
                    }
                }
            }
        }
        return arrayToReturn;
    }
    
    /**
     * Discards the native BOOL result, so callers judge success only by RequiredSize.
     */
    private void SetupDiGetDeviceRegistryProperty(HDEVINFO deviceInfoSet,
             // __in
            SPDevInfoData DeviceInfoData,
             // __in
            int Property,
             // __out_opt
            IntByReference PropertyRegDataType,
            // __out_opt
            byte[] PropertyBuffer,
            // __in   
            int PropertyBufferSize,
            // __out_opt
            IntByReference RequiredSize) {
                Setupapi.INSTANCE.SetupDiGetDeviceRegistryProperty(deviceInfoSet, DeviceInfoData, Property, PropertyRegDataType, PropertyBuffer, PropertyBufferSize, RequiredSize);
    }
    
    // GET METHOD
    /**
     * Get address attribute
     *
     * @return Device address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get BusNumber attribute
     *
     * @return bus number
     */
    public int getBusNumber() {
        return busNumber;
    }

    /**
     * Get bus attribute
     *
     * @return bus name
     */
    public String getBusType() {
        return busType;
    }

    /**
     * Get capabilities attribute
     *
     * @return Devices capabilities
     */
    public int getCapabilities() {
        return capabilities;
    }

    /**
     * Getter to obtain the device characteristics.
     *
     * @return Information about device characteristics.
     */
    public String getCharacteristics() {
        return characteristics;
    }

    /**
     * Getter to obtain the class of the device.
     *
     * @return Information about device class.
     */
    public String getClassDescr() {
        return classDescr;
    }

    /**
     * Getter to obtain the class GUID of the device.
     *
     * @return Information about device class GUID.
     */
    public String getClassGUID() {
        return classGUID;
    }

    /**
     * Getter to obtain compatible ID of the device.
     *
     * @return Information about device compatible IDs.
     */
    public ArrayList<String> getCompatibleIDs() {
        // Returns the internal list itself, as the other list getters do. Changes made through it
        // alter toString, equals and hashCode.
        return compatibleIDs;
    }

    /**
     * Getter to obtain Config flags of the device.
     *
     * @return Information about device configuration flags.
     */
    public int getConfigFlags() {
        return configFlags;
    }

    /**
     * Getter to obtain Device type of the device.
     *
     * @return Information about device device type.
     */
    public String getDevType() {
        return devType;
    }

    /**
     * Getter to obtain Device description of the device.
     *
     * @return Information about device description.
     */
    public String getDeviceDescr() {
        return deviceDescr;
    }

    /**
     * Getter to obtain Device ID of the device.
     *
     * @return Device instance of the device.
     */
    public int getDeviceID() {
        return deviceID;
    }

    /**
     * Getter to obtain Device Path of the device.
     *
     * @return Information about device path.
     */
    public String getDevicePath() {
        return devicePath;
    }

    /**
     * Getter to obtain driver name of the device.
     *
     * @return Information about device driver name.
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Getter to obtain enumerator name of the device.
     *
     * @return Information about enumerator.
     */
    public String getEnumeratorName() {
        return enumeratorName;
    }

    /**
     * Getter to obtain exclusive attribute of the device.
     *
     * @return Information about exclusive attribute.
     */
    public int getExclusive() {
        return exclusive;
    }

    /**
     * Getter to obtain Friendly name of the device.
     *
     * @return Information about device Friendly name.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Getter to obtain Hardware ID of the device.
     *
     * @return Information about device hardware IDs.
     */
    public ArrayList<String> getHardwareID() {
        return hardwareID;
    }

    /**
     * Getter to obtain bus type of the device.
     *
     * @return Information about device bus type.
     */
    public String getLegacyBusType() {
        return legacyBusType;
    }

    /**
     * Getter to obtain device location information of the device.
     *
     * @return Information about device location.
     */
    public String getLocationInfo() {
        return locationInfo;
    }

    /**
     * Getter to obtain lower filters of the device.
     *
     * @return Information about device lower filters.
     */
    public ArrayList<String> getLowerFilters() {
        return lowerFilters;
    }

    /**
     * Getter to obtain mfg description of the device.
     *
     * @return Information about MFG description.
     */
    public String getMfg() {
        return mfg;
    }

    /**
     * Getter to obtain Physical device object attributes of the device.
     *
     * @return Information about physical device object attributes.
     */
    public String getPhysDevObjName() {
        return physDevObjName;
    }

    /**
     * Getter to obtain Security attributes of the device.
     *
     * @return Information about device security.
     */
    public String getSecurity() {
        return security;
    }

    /**
     * Getter to obtain service name of the device.
     *
     * @return Information about service provided.
     */
    public String getService() {
        return service;
    }

    /**
     * Getter to obtain UI number of the device.
     *
     * @return Information about user interface.
     */
    public int getUiNumber() {
        return uiNumber;
    }

    /**
     * Getter to obtain UI number format of the device.
     *
     * @return Information about user interface format.
     */
    public String getUiNumberFormat() {
        return uiNumberFormat;
    }

    /**
     * Getter to obtain upper filters of the device.
     *
     * @return Information about device upper filters.
     */
    public ArrayList<String> getUpperFilters() {
        return upperFilters;
    }

    /*
     * toString method to obtain the object attributes and device attributes in
     * one string.
     *
     * @return String which recap all class attributes and others non accessible
     * attributes
     */
    @Override
    public String toString() {
        // Every field except devType is printed. Because equals and hashCode are built on this
        // text, adding or removing a line changes which differences make two instances unequal.
        StringBuilder sb = new StringBuilder();
        sb.append("Address : "); // SPDRP_ADDRESS
        sb.append(this.getAddress());
        sb.append("\nBusNumber : "); // SPDRP_BUSNUMBER
        sb.append(this.getBusNumber());
        sb.append("\nBusType : "); // SPDRP_BUSTYPEGUID
        sb.append(this.getBusType());
        sb.append("\nCapabilities : "); // SPDRP_CAPABILITIES
        sb.append(this.getCapabilities());
        sb.append("\nCharacteristics : "); // SPDRP_CHARACTERISTICS
        sb.append(this.getCharacteristics());
        sb.append("\nClassDescr : "); // SPDRP_CLASS
        sb.append(this.getClassDescr());
        sb.append("\nClassGUID : "); // SPDRP_CLASSGUID
        sb.append(this.getClassGUID());
        sb.append("\nDeviceID : ");
        sb.append(this.getDeviceID());
        sb.append("\nDevicePath : ");
        sb.append(this.getDevicePath());
        sb.append("\nDriver : "); // SPDRP_DRIVER
        sb.append(this.getDriver());
        sb.append("\nEnumeratorName : "); // SPDRP_ENUMERATOR_NAME
        sb.append(this.getEnumeratorName());
        sb.append("\nExclusive : "); // SPDRP_EXCLUSIVE
        sb.append(this.getExclusive());
        sb.append("\nFriendlyName : "); // SPDRP_FRIENDLYNAME
        sb.append(this.getFriendlyName());
        sb.append("\nHardwareID : "); // SPDRP_HARDWAREID
        sb.append(this.getHardwareID());
        sb.append("\nLegacyBusType : "); // SPDRP_LEGACYBUSTYPE
        sb.append(this.getLegacyBusType());
        sb.append("\nLocationInfo : "); // SPDRP_LOCATION_INFORMATION
        sb.append(this.getLocationInfo());
        sb.append("\nLowerFilters : "); // SPDRP_LOWERFILTERS
        sb.append(this.getLowerFilters());
        sb.append("\nMfg : "); // SPDRP_MFG
        sb.append(this.getMfg());
        sb.append("\nPhysDevObjName : "); // SPDRP_PHYSICAL_DEVICE_OBJECT_NAME
        sb.append(this.getPhysDevObjName());
        sb.append("\nSecurity : "); // SPDRP_SECURITY
        sb.append(this.getSecurity());
        sb.append("\nService : "); // SPDRP_SERVICE
        sb.append(this.getService());
        sb.append("\nUiNumber : "); // SPDRP_UI_NUMBER
        sb.append(this.getUiNumber());
        sb.append("\nUiNumberFormat : "); // SPDRP_UI_NUMBER_DESC_FORMAT
        sb.append(this.getUiNumberFormat());
        sb.append("\nUpperFilters : "); // SPDRP_UPPERFILTERS
        sb.append(this.getUpperFilters());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Check for null
        if (o == null) {
            return false;
        } else // Check if they are of the same Class
        {
            // Compares exact classes rather than using instanceof, so a subclass instance is never
            // equal to a plain HidPnPInfo.
            if (getClass() != o.getClass()) {
                return false;
            } else {
                HidPnPInfo hpi = (HidPnPInfo) o;
                // Two instances are equal exactly when their toString output matches, including
                // devicePath and deviceID.
                return toString().equals(hpi.toString());
            }
        }

    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both derive from the same string.
        return toString().hashCode();
    }
}
