/*
 * Exposes one Windows HID device, found through a device path in HidPnPInfo, as a UsbDevice by
 * calling kernel32 and hid.dll through JNA. Capabilities, attributes and the product and vendor
 * strings are read lazily through short-lived handles opened with no access rights, then cached. A
 * synchronous read/write handle opened by doConnect serves writes, flushes and internalRead. A
 * separate overlapped read-only handle is opened for each asynchronous read by openFileEx and
 * closed by closeFileEx, either in asynchRead's finally block or through afterRead after doRead.
 * Incoming reports lose their first byte, and outgoing data is cut into output-report-sized
 * frames.
 */
package com.fenvodex.communication.win32HIDUSB;

import com.fenvodex.communication.UsbController;
import com.fenvodex.communication.UsbDevice;
import com.fenvodex.communication.win32HIDUSB.JNA.ArrayBytesStructure;
import com.fenvodex.communication.win32HIDUSB.JNA.HIDD_ATTRIBUTES;
import com.fenvodex.communication.win32HIDUSB.JNA.HIDP_CAPS;
import com.fenvodex.communication.win32HIDUSB.JNA.HIDapi;
import com.fenvodex.communication.win32HIDUSB.JNA.HidPnPInfo;
import com.fenvodex.communication.win32HIDUSB.JNA.Kernel32;
import com.fenvodex.communication.win32HIDUSB.JNA.W32API;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public class HIDDevice extends UsbDevice {


	/**
	 * Result codes that readFileEx compares against the value returned by WaitForSingleObject; as
	 * a Java int, WAIT_FAILED is -1.
	 */
	static final int					WAIT_TIMEOUT								= 0x102;
	static final int					WAIT_IO_COMPLETION 	                        = 0x00C0;
	static final int					WAIT_FAILED 	                        	= 0xFFFFFFFF;
	/**
	 * Used as an index, so byte 0 of every output frame that doWrite builds is set to 0.
	 */
	static final int					USB_REPORT_ID 	                        	= 0;

	private HIDP_CAPS 					hidCapabilities;
	private HIDD_ATTRIBUTES				hidAttributes;
	
	/**
	 * Synchronous handle opened by doConnect or openFile and set back to INVALID_HANDLE_VALUE by
	 * closeFile.
	 */
	private W32API.HANDLE				hidFileHandle;
	/**
	 * Overlapped read handle; INVALID_HANDLE_VALUE means none is open, which openFileEx tests
	 * before reusing it.
	 */
	private W32API.HANDLE 				asynchHandle;
	private HidPnPInfo					pnPInfo;

	private String						vendorName									= "";
	private String						productName									= "";

	/**
	 * Driver input-buffer count read back after each synchronous open; closeFile resets it to 0,
	 * so the next doConnect skips HidD_SetNumInputBuffers and keeps the driver's value.
	 */
	private int							numInputBuffers								= 0;
	/**
	 * Same role as numInputBuffers for the overlapped handle; closeFileEx resets it to 0.
	 */
	private int							numOverlappedBuffers						= 0;
	/**
	 * True when the synchronous handle got GENERIC_READ | GENERIC_WRITE, false when the
	 * zero-access fallback open was used.
	 */
	private boolean						hasReadWriteAccess;
	/**
	 * Created once by getOverL and reused, along with hevent, by every ReadFileEx call.
	 */
	private Kernel32.OVERLAPPED 		overL 										= null;
	private W32API.HANDLE				hevent										= null;
	/**
	 * Written by the ReadFileEx completion routine, possibly from another thread, and reset to 0
	 * before each overlapped read.
	 */
	private volatile int				nbreBytesInBuffer 							= 0;
	/**
	 * Native buffer for synchronous reads, allocated once at the input report length and cleared
	 * before each read.
	 */
	private Pointer						dataRead									= null;
	private Pointer						dataReadEx;
	
	/**
	 * Completion routine passed to ReadFileEx; it only stores the number of bytes the read
	 * transferred.
	 */
	private class ReadFileExCallBack implements Kernel32.OVERLAPPED_COMPLETION_ROUTINE {

		@Override
		public void callback(int errorCode, int number, Kernel32.OVERLAPPED overlapped) {
			HIDDevice.this.setNbreBytesInBuffer(number);
			
		}
		
	}

	/**
	 * Constructeur du périférique usb HID en mode synchrone
	 * @param dispatcher - la classe de contrôle du dispatcher HID
	 * @throws Exception - probleme
	 */
	public HIDDevice(UsbController dispatcher) throws Exception {
		super(dispatcher);
		vendorName = "";
		productName = "";
		numInputBuffers = 0;
		numOverlappedBuffers = 0;
		// Starting as INVALID_HANDLE_VALUE makes the first openFileEx create a handle instead of
		// returning a stale one.
		asynchHandle = W32API.INVALID_HANDLE_VALUE;
	}

	/**
	 * constructeur du périférique HID en mode synchrone
	 * @param pnPInfo - le lien vers l'ensemble des données
	 * @param dispatcher - la classe de contrôle du dispatcher HID
	 * @throws Exception -  probleme
	 */
	public HIDDevice(HidPnPInfo pnPInfo, UsbController dispatcher) throws Exception {
		this(dispatcher);
		this.pnPInfo = pnPInfo;
		// Probes the device: it must open with either read/write or zero access. The handle is
		// closed again at once, and a failure aborts construction, which the controller catches to
		// skip the device.
		if (openFile()) {
			close();
		} else
			throw new Exception("Le device ne peut pas être ouvert");
	}

	/**
	 * Efface toute les données qui on été lu sur le périférique
	 */
	public void clearHID() {
		hidCapabilities = null;
		hidAttributes = null;
	}

	/**
	 * Accesseur de la classe des capabilités du péripérique
	 * @return - la classe HID_CAPS
	 */
	public synchronized HIDP_CAPS getCaps() {
		// Cached until clearHID. If the open fails, an HIDP_CAPS that was never filled is still
		// cached and returned.
		if (hidCapabilities == null) {
			hidCapabilities = new HIDP_CAPS();

			// Desired access 0 lets the device be queried without read or write rights.
			W32API.HANDLE fileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), 0, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
			if (!W32API.INVALID_HANDLE_VALUE.equals(fileHandle)) {
				PointerByReference lpData = new PointerByReference();
				// The preparsed data is only valid while fileHandle is open and must be freed
				// after HidP_GetCaps, before the handle closes.
				HIDapi.INSTANCE.HidD_GetPreparsedData(fileHandle, lpData);
				if (lpData.getValue() != null) {
					HIDapi.INSTANCE.HidP_GetCaps(lpData.getValue(), hidCapabilities);
					HIDapi.INSTANCE.HidD_FreePreparsedData(lpData.getValue());
				}
				Kernel32.INSTANCE.CloseHandle(fileHandle);
			}
		}
		return hidCapabilities;
	}

	/**
	 * getAtributes
	 * @return - les attributs du périférique
	 */
	public synchronized HIDD_ATTRIBUTES getAttributes() {
		if (hidAttributes == null) {
			hidAttributes = new HIDD_ATTRIBUTES();
			// HidD_GetAttributes needs the size field set to the structure size before the call.
			hidAttributes.size = hidAttributes.size();

			W32API.HANDLE fileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), 0, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
			if (!W32API.INVALID_HANDLE_VALUE.equals(fileHandle)) {
				HIDapi.INSTANCE.HidD_GetAttributes(fileHandle, hidAttributes);
				Kernel32.INSTANCE.CloseHandle(fileHandle);
			}
		}
		return hidAttributes;
	}

	@Override
	public synchronized String getProductName() {
		// Queried at most once: connect() must succeed, and afterwards productName is never empty
		// again.
		if (productName.isEmpty() && connect()) {
			byte[] lpProductString = new byte[506];
			// Set before the query so that a failed open or string read leaves "undefined", which
			// also stops later retries.
			productName = "undefined";
			W32API.HANDLE fileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), 0, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
			if (!W32API.INVALID_HANDLE_VALUE.equals(fileHandle)) {
				if (HIDapi.INSTANCE.HidD_GetProductString(fileHandle, lpProductString, lpProductString.length))
					productName = convertToString(lpProductString);
				Kernel32.INSTANCE.CloseHandle(fileHandle);
			}
		}
		return productName;
	}

	@Override
	public synchronized String getVendorName() {
		// Same once-only pattern as getProductName: "undefined" stays if the open or the
		// manufacturer-string query fails.
		if (vendorName.isEmpty() && connect()) {
			byte[] lpManufacturerString = new byte[506];
			vendorName = "undefined";
			W32API.HANDLE fileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), 0, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
			if (!W32API.INVALID_HANDLE_VALUE.equals(fileHandle)) {
				if (HIDapi.INSTANCE.HidD_GetManufacturerString(fileHandle, lpManufacturerString, lpManufacturerString.length))
					vendorName = convertToString(lpManufacturerString);
				Kernel32.INSTANCE.CloseHandle(fileHandle);
			}
		}
		return vendorName;
	}

	/**
	 * accesseur de pnPinfo
	 * @return - pnPinfo
	 */
	public HidPnPInfo getInfo() {
		return pnPInfo;
	}

	/**
	 * Returns the open overlapped handle if there is one. Otherwise it opens the device read-only
	 * with FILE_FLAG_OVERLAPPED, which ReadFileEx needs. It returns INVALID_HANDLE_VALUE when the
	 * device is unplugged or the open fails.
	 */
	private synchronized W32API.HANDLE openFileEx() {
		if (isPluggedIn()) {
			if (!W32API.INVALID_HANDLE_VALUE.equals(asynchHandle))
				return asynchHandle;
			asynchHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), W32API.GENERIC_READ, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, W32API.FILE_FLAG_OVERLAPPED | W32API.FILE_FLAG_NO_BUFFERING, new W32API.HANDLE());

			if (!W32API.INVALID_HANDLE_VALUE.equals(asynchHandle)) {
				// A nonzero count is applied before the driver's actual count is read back into
				// the field.
				if (numOverlappedBuffers != 0)
					HIDapi.INSTANCE.HidD_SetNumInputBuffers(asynchHandle, numOverlappedBuffers);
				IntByReference lpNumberBuffers = new IntByReference();
				HIDapi.INSTANCE.HidD_GetNumInputBuffers(asynchHandle, lpNumberBuffers);
				numOverlappedBuffers = lpNumberBuffers.getValue();
				return asynchHandle;
			}
		}
		asynchHandle = W32API.INVALID_HANDLE_VALUE;
		return asynchHandle;
	}

	/**
	 * Used only by the constructor's probe. It tries read/write first, then falls back to zero
	 * access, which still allows attribute queries.
	 */
	private synchronized boolean openFile() {
		
		hidFileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), W32API.GENERIC_READ | W32API.GENERIC_WRITE, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
		hasReadWriteAccess = !W32API.INVALID_HANDLE_VALUE.equals(hidFileHandle);
		if (!hasReadWriteAccess)
			hidFileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), 0, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
		return !W32API.INVALID_HANDLE_VALUE.equals(hidFileHandle);
	}

	/**
	 * The same OVERLAPPED is reused for each read, so its status fields and offsets are reset on
	 * every call. The event is manual-reset (true) and starts non-signalled (false).
	 */
	private Kernel32.OVERLAPPED getOverL() {
		if (overL == null)
			overL = new Kernel32.OVERLAPPED();
		if (hevent == null)
			hevent = Kernel32.INSTANCE.CreateEvent(null, true, false, null);
		
		overL.Internal = new W32API.ULONG_PTR();
		overL.InternalHigh = new W32API.ULONG_PTR();
		overL.Offset = 0;
		overL.OffsetHigh = 0;
		overL.hEvent = hevent;
		
		return overL;
	}

	/**
	 * modifieur de la taille du buffer HID
	 * @param nbreBytesInBuffer - le nombre d'octets du buffer
	 */
	public synchronized void setNbreBytesInBuffer(int nbreBytesInBuffer) {
		this.nbreBytesInBuffer = nbreBytesInBuffer;
	}

	/**
	 * accesseur à la taille du buffer
	 * @return nbreBytesInbuffer - le nombre d'octet du buffer
	 */
	public synchronized int getNbreBytesInBuffer() {
		return this.nbreBytesInBuffer;
	}
	
	@Override
	protected void cancelAsynchRead() {
		cancelIO(asynchHandle);
	}
	
	/**
	 * Lecture en mode astynchrone
	 * @param waitTimeout - attente que la lecture en termine
	 * @return - les données lues
	 */
	@Override
	public byte[] asynchRead(int waitTimeout) {
		// Each call opens a fresh overlapped handle, and the finally block closes it whatever the
		// outcome.
		asynchHandle = openFileEx();
		
		try {
			if (readFileEx(asynchHandle, waitTimeout)) {
				if (isPluggedIn()) {
					// Copies the full input report length whatever the callback recorded, then
					// drops byte 0. For example, a 65-byte report yields 64 bytes.
					byte[] initData = dataReadEx.getByteArray(0, this.getCaps().inputReportByteLength);
					byte[] read = new byte[initData.length - 1];
					System.arraycopy(initData, 1, read, 0, read.length);
					return read;
				}
			}
		} finally {
			closeFileEx();
		}
		// Returned on a timeout, on a failed read or when the device is no longer plugged in.
		return new byte[0];
	}



	/**
	 * Reads nothing while a write is in progress, when the handle is invalid or when capabilities
	 * are missing. A new report-sized buffer is allocated for each call.
	 */
	private synchronized boolean readFileEx(W32API.HANDLE fileHandle, int waitTimeout) {
		if (!(isInWrite()) && fileHandle != W32API.INVALID_HANDLE_VALUE && this.getCaps() != null) {
			// Lecture des données
		
			dataReadEx = new Memory(getCaps().inputReportByteLength);
			int returnValue = 0;
			this.setNbreBytesInBuffer(returnValue);
			
			ReadFileExCallBack callback = new ReadFileExCallBack();
			
			// A nonzero result means ReadFileEx queued the read; the wait below is on the file
			// handle itself.
			if (Kernel32.INSTANCE.ReadFileEx(fileHandle, dataReadEx, getCaps().inputReportByteLength, getOverL(), callback) != 0) {
				returnValue = Kernel32.INSTANCE.WaitForSingleObject(fileHandle, waitTimeout);
				// Any other wait result, such as the object being signalled, counts as success.
				// Any outstanding I/O is cancelled before returning true.
				if ((returnValue != HIDDevice.WAIT_IO_COMPLETION) && (returnValue != HIDDevice.WAIT_TIMEOUT) && (returnValue != HIDDevice.WAIT_FAILED)) {
					cancelIO(fileHandle);
					return true;
				} else if (returnValue == HIDDevice.WAIT_TIMEOUT) {
					cancelIO(fileHandle);
				}
			}
		}
		return false;
	}

	/**
	 * Blocking WriteFile on the synchronous handle with no OVERLAPPED. It returns the bytes
	 * actually written, or 0 when connect() fails.
	 */
	private synchronized int writeFile(byte[] dataToWrite) {
		if (connect()) {
			IntByReference numberOfBytesWritten = new IntByReference();
			ArrayBytesStructure outputData = new ArrayBytesStructure(dataToWrite);

			Kernel32.INSTANCE.WriteFile(hidFileHandle, outputData, dataToWrite.length, numberOfBytesWritten, null);
			return numberOfBytesWritten.getValue();
		}
		return 0;
	}

	/**
	 * Because numOverlappedBuffers is reset here, the next openFileEx keeps the driver's buffer
	 * count.
	 */
	private void closeFileEx() {
		if (!W32API.INVALID_HANDLE_VALUE.equals(asynchHandle))
			Kernel32.INSTANCE.CloseHandle(asynchHandle);
		numOverlappedBuffers = 0;
		asynchHandle = W32API.INVALID_HANDLE_VALUE;
	}

	private void closeFile() {
		if (!W32API.INVALID_HANDLE_VALUE.equals(hidFileHandle))
			Kernel32.INSTANCE.CloseHandle(hidFileHandle);
		numInputBuffers = 0;
		hidFileHandle = W32API.INVALID_HANDLE_VALUE;
	}

	private void cancelIO(W32API.HANDLE fileHandle) {
		if (!W32API.INVALID_HANDLE_VALUE.equals(fileHandle))
			Kernel32.INSTANCE.CancelIo(fileHandle);
	}

	/**
	 * Reads one input report synchronously and returns it without byte 0. For example, 9 bytes
	 * read become 8 returned bytes; nothing read gives an empty array.
	 */
	private synchronized byte[] internalRead() {

		if (connect()) {
			if (isInWrite() || this.getCaps() == null)
				return new byte[0];

			// Lecture des données
			if (this.dataRead == null)
				this.dataRead = new Memory(getCaps().inputReportByteLength);
			this.dataRead.clear(getCaps().inputReportByteLength);
			IntByReference numberOfBytesRead = new IntByReference();
			int result = Kernel32.INSTANCE.ReadFile(hidFileHandle, this.dataRead, getCaps().inputReportByteLength, numberOfBytesRead, null);
			// A read that fails because the device was disconnected also closes the device.
			if (result == 0 && Native.getLastError() == W32API.ERROR_DEVICE_NOT_CONNECTED)
				close();
			if (numberOfBytesRead.getValue() > 0) {
				byte[] initData = dataRead.getByteArray(0, numberOfBytesRead.getValue());
				byte[] read = new byte[initData.length - 1];
				System.arraycopy(initData, 1, read, 0, read.length);
				return read;
			}
		}
		return new byte[0];
	}
	
	//********************************************************************************************************
	//****  IMPLEMENTATION DE UsbDevice

	@Override
	public int getDeviceID() {
		return getInfo().getDeviceID();
	}

	@Override
	public int getBusNumber() {
		return getInfo().getBusNumber();
	}

	@Override
	public int getVendorID() {
		return getAttributes().vendorID;
	}

	@Override
	public int getProductID() {
		return getAttributes().productID;
		
	}

	@Override
	public int getVersionNumber() {
		return getAttributes().versionNumber;
	}
	
	

	@Override
	protected boolean doConnect() {
		// Opens only when no synchronous handle is held, so a repeated connect on an open device
		// just returns true.
		if (W32API.INVALID_HANDLE_VALUE.equals(hidFileHandle)) {
			hidFileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), W32API.GENERIC_READ | W32API.GENERIC_WRITE, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
			hasReadWriteAccess = !W32API.INVALID_HANDLE_VALUE.equals(hidFileHandle);
			if (!hasReadWriteAccess)
				hidFileHandle = Kernel32.INSTANCE.CreateFile(pnPInfo.getDevicePath(), 0, W32API.FILE_SHARE_READ | W32API.FILE_SHARE_WRITE, null, W32API.OPEN_EXISTING, 0, new W32API.HANDLE());
			if (W32API.INVALID_HANDLE_VALUE.equals(hidFileHandle))
				return false;

			if (numInputBuffers != 0)
				HIDapi.INSTANCE.HidD_SetNumInputBuffers(hidFileHandle, numInputBuffers);
			IntByReference lpNumberBuffers = new IntByReference();
			HIDapi.INSTANCE.HidD_GetNumInputBuffers(hidFileHandle, lpNumberBuffers);
			numInputBuffers = lpNumberBuffers.getValue();
		}
		return true;
	}

	@Override
	protected boolean doClose() {
		closeFile();
		return true;
	}

	@Override
	protected int doWrite(byte[] dataToWrite) {
		int result = 0;
		int rowIndex = 0;
		int successResult;
		// With a zero output report length, as in an unfilled HIDP_CAPS, the loop does not run and
		// 0 is returned.
		int sizeRow = getCaps().outputReportByteLength;
		boolean toTerminate = false;

		while ((rowIndex < dataToWrite.length) && (!toTerminate) && (sizeRow != 0)) {

			// Each frame is outputReportByteLength bytes long: byte 0 is 0, byte 1 is the payload
			// count, and bytes 2 onward carry up to sizeRow-2 data bytes.
			byte[] dataToWriteRow = new byte[sizeRow];
			dataToWriteRow[HIDDevice.USB_REPORT_ID] = 0;

			int numByToWriteInRow = 0;
			// For example, with sizeRow 65 and 100 bytes of data, the first frame carries 63 bytes
			// and the second 100-63=37, since 63+63 exceeds 100.
			if ((rowIndex + sizeRow - 2) <= dataToWrite.length) {
				numByToWriteInRow = sizeRow - 2;
			} else {
				numByToWriteInRow = dataToWrite.length - rowIndex;
			}
			if (numByToWriteInRow < 0)
				break;
			System.arraycopy(dataToWrite, rowIndex, dataToWriteRow, 2, numByToWriteInRow);
			dataToWriteRow[1] = (byte) numByToWriteInRow;

			successResult = writeFile(dataToWriteRow);

			if (successResult == 0) {
				toTerminate = true;
			} else {
				// The two header bytes are removed from the written count, capped at the payload,
				// so result counts confirmed payload bytes. A write of 0 stops the loop.
				rowIndex = rowIndex + Math.min(successResult - 2, numByToWriteInRow);
				result = rowIndex;
			}
		}
		return result;
	}

	@Override
	protected byte[] doRead(int timeout) {
		// the asynchronous handle is closed later by afterRead()
		asynchHandle = openFileEx();
		
		// After a successful overlapped read, the bytes returned come from a separate synchronous
		// internalRead, not from dataReadEx.
		if (readFileEx(asynchHandle, timeout)) {
			if (isPluggedIn())
				return internalRead();
		}
		return new byte[0];
	}

	@Override
	protected boolean doFlushQueue() {
		// Flushing needs the synchronous handle, so it connects first and returns false if that
		// fails.
		if (connect()) {
			return HIDapi.INSTANCE.HidD_FlushQueue(hidFileHandle);
		}
		return false;
	}

	@Override
	public void afterRead() {
		// Pairs with doRead, which leaves its overlapped handle open.
		closeFileEx();
	}

}
