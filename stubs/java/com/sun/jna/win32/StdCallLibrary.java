package com.sun.jna.win32;

import com.sun.jna.Callback;
import com.sun.jna.Library;

/**
 * Test-only stand-in for JNA's interface of this name: off Windows JNA refuses the stdcall convention,
 * so the library's declarations bind with the C convention, as they do on 64-bit Windows.
 */
public interface StdCallLibrary extends Library {
    interface StdCallCallback extends Callback {
    }
}
