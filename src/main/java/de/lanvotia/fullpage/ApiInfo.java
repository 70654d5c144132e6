/*
 * Holds version and build details of the native page-scan library, copied from a native info
 * structure plus a separately supplied library version string.
 */
package de.lanvotia.fullpage;

import com.sun.jna.Native;

public class ApiInfo {
    public String dllCompileDate;
    public String dllCompileTime;
    public String dllVersion;

    public int apiVersion;
    public int apiNumber;

    ApiInfo (PageScanApiNative.TPSAAPIInfo info, String dllVersion) {
        // Native.toString reads the fixed-size native buffer up to its first zero terminator.
        this.dllCompileDate = Native.toString(info.CompileDate);
        this.dllCompileTime = Native.toString(info.CompileTime);
        this.apiVersion = info.Version;
        this.apiNumber = info.Number;
        this.dllVersion = dllVersion;
    }
}
