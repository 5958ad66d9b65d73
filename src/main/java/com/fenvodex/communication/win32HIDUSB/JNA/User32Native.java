/*
 * Binds user32 through JNA for sending window messages, moving or destroying windows, and running
 * a message loop that retrieves, translates and dispatches MSG records.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.List;

public interface User32Native extends W32API {

    User32Native instance = Native.loadLibrary("user32", User32Native.class, DEFAULT_OPTIONS);

    public static class POINT extends Structure {

        public int x;
        public int y;

        @Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"x", "y"});
        }
    }

    /**
     * Field order follows the native message record that GetMessage and PeekMessage fill.
     */
    public static class MSG extends Structure {

        public HWND hWnd;
        public int message;
        public WPARAM wParam;
        public LPARAM lParam;
        public int time;
        public POINT pt;

        @Override
        protected List getFieldOrder() {
            return Arrays.asList(new String[]{"hWnd", "message", "wParam", "lParam", "time", "pt"});
        }
    }

    /**
     * Marker type so that a Java callback can be passed to SendMessageA as a stdcall function
     * pointer.
     */
    public interface HOOKPROC extends StdCallLibrary.StdCallCallback {
        // nothing to do here

    }

    public LRESULT SendMessageA(HWND hWnd, int Msg, WPARAM wParam, LPARAM lParam);

    public int SendMessageA(HWND hWnd, int config, WPARAM wParam, String text);
    

    public int SendMessageA(HWND hWnd, int config, WPARAM wParam, Pointer pointer);

    public int SetWindowPos(HWND hHwnd, int hHwndInsertAfter, int hX, int hY, int hCX, int hCY, int hFlags);

    public boolean DestroyWindow(HWND hWnd);
    
    public int SendMessageA(HWND hWnd, int config, WPARAM wParam, HOOKPROC callbackRef);
    
    
    public interface CallBack extends HOOKPROC {
        
        public LRESULT callback(HWND hWnd, WPARAM wParam, LPARAM lParam);
    }
    
    /**
     * Returns a positive value for an ordinary message, 0 once a quit message arrives and -1 on
     * error, so a loop must not treat every nonzero result as success.
     */
    public int GetMessage(MSG message, HWND hWnd, int MsgFilterMin, int MsgFilterMax);
    /**
     * Unlike GetMessage it returns at once; RemoveMsg decides whether the message is taken off the
     * queue.
     */
    public boolean PeekMessage(MSG msg, HWND hWnd, int MsgFilterMin, int MsgFilterMax, int RemoveMsg);
    public boolean TranslateMessage(MSG msg);
    public LRESULT DispatchMessage(MSG msg);
    
}
