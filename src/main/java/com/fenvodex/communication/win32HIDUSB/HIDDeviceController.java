/*
 * Lists the HID devices currently present on Windows through SetupAPI, creating one HIDDevice for
 * each interface. doInit fetches the HID class GUID into hidGUID, and initDevlist relies on it
 * having run first. For each interface index, the detail data is fetched in two steps, first for
 * its size and then for the device path, and then wrapped in HidPnPInfo. Devices whose
 * construction throws, because they cannot be opened, are reported on standard error and left out
 * of the list.
 */
package com.fenvodex.communication.win32HIDUSB;

import com.fenvodex.communication.DevicePlugChangeListener;
import com.fenvodex.communication.UsbController;
import com.fenvodex.communication.UsbDevice;
import com.fenvodex.communication.win32HIDUSB.JNA.GUID;
import com.fenvodex.communication.win32HIDUSB.JNA.HDEVINFO;
import com.fenvodex.communication.win32HIDUSB.JNA.HIDapi;
import com.fenvodex.communication.win32HIDUSB.JNA.HidPnPInfo;
import com.fenvodex.communication.win32HIDUSB.JNA.SPDevInfoData;
import com.fenvodex.communication.win32HIDUSB.JNA.SPDeviceInterfaceData;
import com.fenvodex.communication.win32HIDUSB.JNA.SPDeviceInterfaceDetailData;
import com.fenvodex.communication.win32HIDUSB.JNA.Setupapi;
import com.fenvodex.communication.win32HIDUSB.JNA.W32API;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;

public class HIDDeviceController extends UsbController {

	private GUID hidGUID;

	/**
	 * constructeur explicite du controlleur
	 * @param listener - le listener (évènement)
	 * @throws Exception - probleme survenu d'un dispositif usb
	 */
	public HIDDeviceController(DevicePlugChangeListener listener) throws Exception {
		super(listener);
	}

	/**
	 * Constructeur du controlleur
	 * @throws Exception - erreur survenu d'un dispositif usb
	 */
	public HIDDeviceController() throws Exception {
		this(null);
	}

	public GUID getHidGUID() {
		return hidGUID;
	}

	@Override
	protected void initDevlist(ArrayList<UsbDevice> list) {

		SPDeviceInterfaceDetailData deviceInterfaceDetailData = new SPDeviceInterfaceDetailData();
		int memberIndex = 0;
		int result = 0;
		SPDevInfoData lpDeviceInfoData = new SPDevInfoData();
		// Asks only for devices that are present now and expose the HID interface class.
		HDEVINFO hardwareDeviceInfoSet = Setupapi.INSTANCE.SetupDiGetClassDevs(hidGUID, null, null, Setupapi.DIGCF_PRESENT | Setupapi.DIGCF_DEVICEINTERFACE);
		if (hardwareDeviceInfoSet != null && !W32API.INVALID_HANDLE_VALUE.equals(hardwareDeviceInfoSet)) {
			// memberIndex counts up until SetupDiEnumDeviceInterfaces returns 0, which ends the
			// enumeration.
			do {
				SPDeviceInterfaceData deviceInterfaceData = new SPDeviceInterfaceData();
				// SetupAPI requires cbSize to be set to the structure size before each call.
				deviceInterfaceData.cbSize = deviceInterfaceData.size();
				result = Setupapi.INSTANCE.SetupDiEnumDeviceInterfaces(hardwareDeviceInfoSet, null, hidGUID, memberIndex, deviceInterfaceData);

				if (result != 0) {
					IntByReference bufferSize = new IntByReference();
					bufferSize.setValue(0);
					// This first call passes no buffer and only retrieves the size needed for the
					// detail data.
					Setupapi.INSTANCE.SetupDiGetDeviceInterfaceDetail(hardwareDeviceInfoSet, deviceInterfaceData, null, 0, bufferSize, null);
					if (bufferSize.getValue() != 0) {

						deviceInterfaceDetailData = new SPDeviceInterfaceDetailData();
						deviceInterfaceDetailData.cbSize = deviceInterfaceDetailData.size();
						// Sizes the detail structure to the reported length so the second call can
						// hold the full device path.
						deviceInterfaceDetailData.setDevicePathLength(bufferSize.getValue());

						IntByReference intBuf = new IntByReference();
						lpDeviceInfoData.cbSize = lpDeviceInfoData.size();
						// This second call fills in both the device path and lpDeviceInfoData,
						// which HidPnPInfo then keeps together with the device-info set.
						if (Setupapi.INSTANCE.SetupDiGetDeviceInterfaceDetail(hardwareDeviceInfoSet, deviceInterfaceData, deviceInterfaceDetailData, bufferSize.getValue(), intBuf, lpDeviceInfoData) != 0) {
							HidPnPInfo info = new HidPnPInfo(hardwareDeviceInfoSet, lpDeviceInfoData, deviceInterfaceDetailData.getDevicePath());
							try {
								// The HIDDevice constructor tries to open the device and throws if
								// it cannot be opened.
								list.add(new HIDDevice(info, this));
							} catch (Exception e) {
								System.err.println("erreur controllée : " + e.getMessage());
							}
						}
					}
				}
				memberIndex++;
			} while (result != 0);
		}
	}

	@Override
	protected void doInit() {
		hidGUID = new GUID();
		HIDapi.INSTANCE.HidD_GetHidGuid(hidGUID);

	}

}
