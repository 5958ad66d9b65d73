/*
 * Binds the Windows SetupAPI library through JNA to walk the device interfaces of a class and read
 * device registry properties. A caller gets a device set from SetupDiGetClassDevs, enumerates its
 * interfaces by index, asks each one for its detail record to learn the device path, and then
 * reads properties such as SPDRP_BUSNUMBER through SetupDiGetDeviceRegistryProperty. Every later
 * call takes the HDEVINFO handle returned by the first.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface Setupapi extends StdCallLibrary {

    static final Setupapi INSTANCE = Native.loadLibrary("setupapi", Setupapi.class, W32API.UNICODE_OPTIONS);

    /**
     * DIGCF flags are single bits combined with bitwise OR; asking for present device interfaces
     * only gives DIGCF_PRESENT | DIGCF_DEVICEINTERFACE = 0x12.
     */
    public static final int DIGCF_DEFAULT = 0x00000001; // only valid with DIGCF_DEVICEINTERFACE
    public static final int DIGCF_PRESENT = 0x00000002;
    public static final int DIGCF_ALLCLASSES = 0x00000004;
    public static final int DIGCF_PROFILE = 0x00000008;
    public static final int DIGCF_DEVICEINTERFACE = 0x00000010;
    /**
     * SPDRP codes select which registry property SetupDiGetDeviceRegistryProperty returns; each is
     * an index rather than a bit, so they are not combined.
     */
    public static final int SPDRP_CAPABILITIES = 0x0000000F; // (read-only)
    public static final int SPDRP_CLASS = 0x00000007; // (read/write)
    public static final int SPDRP_CLASSGUID = 0x00000008; // (read/write)
    public static final int SPDRP_COMPATIBLEIDS = 0x00000002; // (read/write)
    public static final int SPDRP_CONFIGFLAGS = 0x0000000A; // (read/write)
    public static final int SPDRP_DEVICEDESC = 0x00000000; // (read/write)
    public static final int SPDRP_DRIVER = 0x00000009; // (read/write)
    public static final int SPDRP_FRIENDLYNAME = 0x0000000C; // (read/write)
    public static final int SPDRP_HARDWAREID = 0x00000001; // (read/write)
    public static final int SPDRP_LOWERFILTERS = 0x00000012; // (read/write)
    public static final int SPDRP_MFG = 0x0000000B; // (read/write)
    public static final int SPDRP_UPPERFILTERS = 0x00000011; // (read/write)
    public static final int SPDRP_ADDRESS = 0x0000001C; // (read-only)
    /**
     * HidPnPInfo reads this property into a 4-byte buffer and decodes it as a little-endian DWORD.
     */
    public static final int SPDRP_BUSNUMBER = 0x00000015; // (read-only)
    public static final int SPDRP_BUSTYPEGUID = 0x00000013; // (read-only)
    public static final int SPDRP_CHARACTERISTICS = 0x0000001B; // (read-only) FILE_CHARACTERISTIC_*
    public static final int SPDRP_DEVTYPE = 0x00000019; // (read-only)
    public static final int SPDRP_ENUMERATOR_NAME = 0x00000016; // (read-only)
    public static final int SPDRP_EXCLUSIVE = 0x0000001A; // (read-only)
    public static final int SPDRP_LEGACYBUSTYPE = 0x00000014; // (read-only)
    public static final int SPDRP_LOCATION_INFORMATION = 0x0000000D; // (read-only)
    public static final int SPDRP_PHYSICAL_DEVICE_OBJECT_NAME = 0x0000000E; // (read-only)
    public static final int SPDRP_SECURITY = 0x00000017; // (read/write)
    public static final int SPDRP_SERVICE = 0x00000004; // (read/write)
    public static final int SPDRP_UI_NUMBER = 0x00000010; // (read-only)
    public static final int SPDRP_UI_NUMBER_DESC_FORMAT = 0X0000001D; // (read/write)

    /**
     * The enumerator bytes are passed as they are, so they must already end with a zero byte.
     */
    HDEVINFO SetupDiGetClassDevsA(
            // OPTIONAL
            Pointer ClassGuid,
            // OPTIONAL, chaîne ANSI terminée par un zéro (la bibliothèque convertit les String en unicode)
            byte[] Enumerator,
            // OPTIONAL
            W32API.HWND hwndParent,
            // DWORD
            int Flags);

    HDEVINFO SetupDiGetClassDevsW(
            // OPTIONAL
            Pointer ClassGuid,
            // OPTIONAL
            WString Enumerator,
            // OPTIONAL
            W32API.HWND hwndParent,
            // DWORD
            int Flags);

    HDEVINFO SetupDiGetClassDevs(
            // OPTIONAL
            GUID ClassGuid,
            // OPTIONAL
            String Enumerator,
            // OPTIONAL
            W32API.HWND hwndParent,
            // DWORD
            int Flags);

    /**
     * Returns nonzero while MemberIndex names an existing interface; callers count MemberIndex up
     * from 0 and stop at the first zero result.
     */
    int SetupDiEnumDeviceInterfaces(
            // __in
            HDEVINFO DeviceInfoSet,
            // __in_opt
            SPDevInfoData DeviceInfoData,
            // __in, LPGUID
            GUID InterfaceClassGuid,
            // __in, DWORD
            int MemberIndex,
            // __out
            SPDeviceInterfaceData DeviceInterfaceData);

    /**
     * Used in two calls: with no detail record and a size of 0 it only fills RequiredSize and
     * fails with ERROR_INSUFFICIENT_BUFFER, then the record is grown with setDevicePathLength and
     * the call is repeated with the required size.
     */
    int SetupDiGetDeviceInterfaceDetail(
            // __in
            HDEVINFO DeviceInfoSet,
            // __in
            SPDeviceInterfaceData DeviceInterfaceData,
            // __out_bcount_opt
            SPDeviceInterfaceDetailData DeviceInterfaceDetailData,
            // __in
            int DeviceInterfaceDetailDataSize,
            // __out_opt
            IntByReference RequiredSize,
            // __out_opt   
            SPDevInfoData DeviceInfoData);

    /**
     * Returns nonzero on success; RequiredSize reports the bytes the property needs, which
     * HidPnPInfo uses both to detect a missing property (0) and to regrow a buffer that was too
     * small, e.g. 300 bytes needed against its 256-byte string buffer.
     */
    int SetupDiGetDeviceRegistryProperty(
            // __in
            HDEVINFO DeviceInfoSet,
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
            IntByReference RequiredSize);

}
