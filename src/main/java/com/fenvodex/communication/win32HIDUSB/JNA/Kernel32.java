/*
 * Declares, for JNA, the kernel32.dll functions used for HID input and output: opening and closing
 * a device handle, reads and writes that take an OVERLAPPED structure, cancelling pending I/O,
 * creating events and waiting on a handle.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Fonctions de kernel32.dll utilisées pour les entrées-sorties HID
 */
public interface Kernel32 extends W32API {

    /**
     * Bound once, when the interface is first used; DEFAULT_OPTIONS picks the Unicode (W) entry
     * points for String arguments, so CreateFile resolves to CreateFileW, unless the w32.ascii
     * system property is true.
     */
    Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class, DEFAULT_OPTIONS);

    HANDLE CreateFile(String fileName, int desiredAccess, int shareMode, SECURITY_ATTRIBUTES securityAttributes,
            int creationDisposition, int flagsAndAttributes, HANDLE templateFile);

    boolean CloseHandle(HANDLE handle);

    int ReadFileEx(HANDLE file, Pointer buffer, int numberOfBytesToRead, OVERLAPPED overlapped,
            OVERLAPPED_COMPLETION_ROUTINE completionRoutine);

    int WaitForSingleObject(HANDLE handle, int milliseconds);

    boolean WriteFile(HANDLE file, ArrayBytesStructure buffer, int numberOfBytesToWrite,
            IntByReference numberOfBytesWritten, OVERLAPPED overlapped);

    boolean CancelIo(HANDLE file);

    int ReadFile(HANDLE file, Pointer buffer, int numberOfBytesToRead, IntByReference numberOfBytesRead,
            OVERLAPPED overlapped);

    HANDLE CreateEvent(SECURITY_ATTRIBUTES securityAttributes, boolean manualReset, boolean initialState, String name);
}
