/*
 * Declares the JNA binding to the native PageScanApi library. Each method stands for a native PSA_
 * function called with the stdcall convention, and each nested Structure class mirrors one of the
 * library's C structs field by field. Most functions return an int status:
 * PsaException.assertSuccess treats any nonzero value as failure and then asks the library for its
 * last error. Data the library produces comes in two steps. A Prepare, Request or Read call
 * reports a size through a by-reference argument, the caller allocates a byte array of that size,
 * and a matching Get call fills it. Events reach Java through the stdcall callback interfaces
 * installed with the PSA_Setup functions.
 */
package de.lanvotia.fullpage;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.List;

/**
 * Internal datatypes and functions of the PageScanApi.
 */
interface PageScanApiNative extends StdCallLibrary {
    //===========================================================================================//
    //==                                     callback types                                    ==//
    //===========================================================================================//

    interface TOnDebug extends StdCallLibrary.StdCallCallback {
        /**
         * JNA converts each native char pointer into a Java String before this method runs, and a
         * null pointer arrives as null. The handler therefore gets copies and never holds native
         * memory.
         */
        void callback(int level, String fileName, String functionName, int lineNumber,
                      String message, String data);
    }

    /**
     * Installed either through PSA_SetupOnDevicePlugCallback or through the OnDevicePlug slot of
     * TPSANotification.
     */
    interface TOnDevicePlug extends StdCallLibrary.StdCallCallback {
        /**
         * The plug state arrives as a single byte, not as a Java boolean, matching a one-byte
         * native parameter.
         */
        void callback(byte plugged);
    }

    interface TOnDocumentInsert extends StdCallLibrary.StdCallCallback {
        /**
         * The status arrives as a pointer to a native int rather than as a plain int, so the
         * handler reads it with getValue().
         */
        void callback(IntByReference status);
    }

    /**
     * This callback and the OCR, barcode and MSR callbacks below take no arguments. A handler only
     * learns that the event happened and must fetch any details with separate calls.
     */
    interface TOnDocumentRemove extends StdCallLibrary.StdCallCallback {
        void callback();
    }

    interface TOnOcrPresent extends StdCallLibrary.StdCallCallback {
        void callback();
    }

    interface TOnBarcodePresent extends StdCallLibrary.StdCallCallback {
        void callback();
    }

    interface TOnMsrPresent extends StdCallLibrary.StdCallCallback {
        void callback();
    }

    interface TOnTouchDisplay extends StdCallLibrary.StdCallCallback {
        /**
         * The touch position arrives as two C floats, with the touch type as an int ahead of them.
         */
        void callback(int touchType, float x, float y);
    }

    //===========================================================================================//
    //==                                   tool methods                                        ==//
    //===========================================================================================//

    /**
     *  Retrieves the code and error message of the last error occured in the PageScanApi
     * @param pErrorId Error-id of the last PageScanApi-error
     * @param pErrorMessage buffer receiving the error message
     * @param bufferSize buffer size for pErrorMessage
     */
    void PSA_GetLastPSAError(	IntByReference pErrorId,
                                 byte[] pErrorMessage, int bufferSize);

	
	/**
	 * Sets a custom error-message in the PageScanApi.
	 * 
	 * @param errorId error-id
	 * @param funcName name of the function to report the error
	 * @param msg The message-string.
	 */
	void PSA_SetLastPSAError(int errorId, String funcName, String msg);


    /**
     * Installs a callback receiving the debug-messages of the PageScanApi.
     * 
     * @param f callback function to hook
     * @param maxLevel highest log level passed to the callback
     */
    void PSA_SetupDebug(TOnDebug f, int maxLevel);

    //===========================================================================================//
    //==                                   Device control                                      ==//
    //===========================================================================================//

    int PSA_ConnectToDevice();

    /**
     * Connection and reset calls report only an int status, where zero means success.
     */
    int PSA_DisconnectFromDevice();

    int PSA_ResetDevice();


    /**
     * This call and PSA_IsDevicePlugged answer with a one-byte flag instead of a status code, so
     * there is no out-parameter to read.
     */
    byte PSA_IsDeviceConnected();

    byte PSA_IsDevicePlugged();

    /**
     * The flag is one byte. PSA_GetAutoReset reads the setting back by writing it into a
     * ByteByReference, and returns its status separately.
     */
    int PSA_SetAutoReset(byte enable);

    int PSA_GetAutoReset(ByteByReference pEnable);

    /**
     * The byte count travels as a NativeLong, which is JNA's mapping of C long and is 32 bits on
     * Windows. A length that doesn't fit that type can't be expressed here.
     */
    int PSA_UpdateFirmware(byte[] data, NativeLong length, int timeoutMs, byte unknown);


    //===========================================================================================//
    //==                               Device Flash control                                    ==//
    //===========================================================================================//

    int PSA_RequestPentaConfig(IntByReference pLength);

    /**
     * This call takes no length, so pData must be at least as large as the length
     * PSA_RequestPentaConfig reported. Call that function first.
     */
    int PSA_GetPentaConfig(byte[] pData);

    /**
     * Unlike the Get call, the Set call states explicitly how many bytes of pData to send.
     */
    int PSA_SetPentaConfig(byte[] pData, int length);


    //===========================================================================================//
    //==                                 Device functions                                      ==//
    //===========================================================================================//

    int PSA_UpdateDevice(int eUpdateType, byte[] pData, int dataLength);

    //===========================================================================================//
    //==                                 Device Information                                    ==//
    //===========================================================================================//

    //MUST BE MANUALLY SYNCHRONIZED WITH THE C CODE AT ALL TIMES!!

    //the structs of the library use 1 byte packing
    public class TPSAAPIInfo extends Structure {
        {
            // ALIGN_NONE turns off JNA's field padding to match the library's 1-byte packing. The
            // packed layout is 12 + 9 + 4 + 4 = 29 bytes. Default alignment would push Version to
            // offset 24 and give 32 bytes, which would misread Version and Number.
            this.setAlignType(ALIGN_NONE);
        }

        /**
         * JNA copies these fixed-size arrays as raw bytes. Their lengths must equal the C
         * declarations, because any difference moves every later field.
         */
        public byte[] CompileDate = new byte[12];
        public byte[] CompileTime = new byte[9];
        public int Version;
        public int Number;

        @Override
        protected List<String> getFieldOrder() {
            // JNA lays out the fields in the order of this list, not in declaration order. The
            // strings must match the field names exactly and follow the C struct's order.
            return Arrays.asList("CompileDate", "CompileTime", "Version", "Number");
        }
    }

    public class TPSADeviceInfo extends Structure {
        {
            // The packed layout is 21 bytes of date and time text and then seven one-byte Support
            // flags. That puts Version at offset 28 and Number at 32, for 36 bytes in total.
            this.setAlignType(ALIGN_NONE);
        }

        public byte[] CompileDate = new byte[12];
        public byte[] CompileTime = new byte[9];
        /**
         * Each Support_ field is a single byte. Declaring one as boolean or int would change the
         * struct size and shift Version and Number.
         */
        public byte Support_UV;
        public byte Support_Color;
        public byte Support_Barcode;
        public byte Support_MSR;
        public byte Support_Display;
        public byte Support_ExtStatusLed;
        public byte Support_ExtBuzzer;
        public int Version;
        public int Number;

        @Override
        protected List<String> getFieldOrder() {
            // A flag added here in a different position than in the C struct would shift both
            // trailing ints.
            return Arrays.asList("CompileDate", "CompileTime", "Support_UV", "Support_Color", "Support_Barcode", "Support_MSR", "Support_Display", "Support_ExtStatusLed", "Support_ExtBuzzer", "Version", "Number");
        }
    }

    /**
     * JNA copies the returned C string into a Java String, decoding it with its default charset.
     */
    String PSA_GetDllVersion();

    /**
     * JNA writes the Structure to native memory before the call and reads it back afterwards, so
     * pInfo holds the library's values on return.
     */
    int PSA_GetAPIInfo(PageScanApiNative.TPSAAPIInfo pInfo);


    /**
     * Filled the same way as PSA_GetAPIInfo, but into the larger TPSADeviceInfo layout.
     */
    int PSA_GetSystemInfo(PageScanApiNative.TPSADeviceInfo pInfo);

    int PSA_GetSystemInfoFlags(IntByReference pFlags);

    int PSA_GetSystemVidPid(IntByReference pVID, IntByReference pPID);

    int PSA_GetDeviceType();


    //===========================================================================================//
    //==                                        Resolution.                                     ==//
    //===========================================================================================//
    int PSA_GetResolutionInfo(int iResolution, IntByReference pPixelPerMeterX, IntByReference pPixelPerMeterY, IntByReference pImageWidth, IntByReference pImageHeight);

    /**
     * The percentage comes back through pPercent, while the int return stays the status code.
     */
    int PSA_GetBatteryChargeLevel(IntByReference pPercent);


    //===========================================================================================//
    //==                                    Date and Time related                              ==//
    //===========================================================================================//

    int PSA_GetRealTimeClock(IntByReference pDay, IntByReference pMonth, IntByReference pYear, IntByReference pHour, IntByReference pMinute, IntByReference pSecond);

    /**
     * The six parts are passed as separate ints, in the same order in which PSA_GetRealTimeClock
     * writes them.
     */
    int PSA_SetRealTimeClock(int Day, int Month, int Year, int Hour, int minute, int second);

    //===========================================================================================//
    //==                                  Firmware Information                                 ==//
    //===========================================================================================//

    byte PSA_HasPropertyString(int id);

    /**
     * Reports through pSize how large the byte array for PSA_GetPropertyString must be for this
     * id.
     */
    int PSA_GetPropertyStringSize(int id, IntByReference pSize);

    /**
     * Size tells the library how much room pValue has. Allocate pValue from the size that
     * PSA_GetPropertyStringSize reported.
     */
    int PSA_GetPropertyString(int id, byte[] pValue, int Size);

    /**
     * Each value type has a Has and a Get call. The Has call answers with a one-byte flag for the
     * id, and the Get call writes the value through its reference argument.
     */
    byte PSA_HasPropertyInt(int id);

    int PSA_GetPropertyInt(int id, IntByReference pValue);

    byte PSA_HasPropertyUInt(int id);

    /**
     * IntByReference holds a signed Java int, so unsigned values above Integer.MAX_VALUE read as
     * negative. Integer.toUnsignedLong recovers them, for example -1 becomes 4294967295.
     */
    int PSA_GetPropertyUInt(int id, IntByReference pValue);

    byte PSA_HasPropertyDouble(int id);

    int PSA_GetPropertyDouble(int id, DoubleByReference pValue);

    //===========================================================================================//
    //==                                     LED and Buzzer                                    ==//
    //===========================================================================================//

    //MUST BE MANUALLY SYNCHRONIZED WITH THE C CODE AT ALL TIMES!!

    //the structs of the library use 1 byte packing
    public class TPSAStatusLEDSettings extends Structure {
        {
            // The packed layout is three one-byte fields followed by three ints, 15 bytes in
            // total. Default alignment would move Duration to offset 4 and make the struct 16
            // bytes.
            this.setAlignType(ALIGN_NONE);
        }

        /**
         * ByValue makes JNA copy the whole struct into the call instead of passing a pointer,
         * which the Set function's signature requires. The plain class is passed by pointer so
         * that the Get call can fill it.
         */
        public static class ByValue extends TPSAStatusLEDSettings implements Structure.ByValue {
        }

        public byte Enabled;
        public byte Color;
        public byte Usage;
        public int Duration;
        public int HighTime;
        public int LowTime;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Enabled", "Color", "Usage", "Duration", "HighTime", "LowTime");
        }
    }

    public class TPSABuzzerSettings extends Structure {
        {
            // With packing, Duration sits at offset 1 and the struct is 13 bytes. Default
            // alignment would place Duration at offset 4 and misplace all three ints.
            this.setAlignType(ALIGN_NONE);
        }

        public static class ByValue extends TPSABuzzerSettings implements Structure.ByValue {
        }

        public byte Enabled;
        public int Duration;
        public int HighTime;
        public int LowTime;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Enabled", "Duration", "HighTime", "LowTime");
        }
    }

    public class TPSABuzzerSettings2 extends Structure {
        {
            // Same packed 13-byte layout as TPSABuzzerSettings, but the leading byte is Volume
            // instead of Enabled.
            this.setAlignType(ALIGN_NONE);
        }

        public static class ByValue extends TPSABuzzerSettings2 implements Structure.ByValue {
        }

        public byte Volume;
        public int Duration;
        public int HighTime;
        public int LowTime;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Volume", "Duration", "HighTime", "LowTime");
        }
    }


    /**
     * The settings are copied by value into the call. active selects which of the two records is
     * set.
     */
    int PSA_SetStatusLEDSettings(byte active, PageScanApiNative.TPSAStatusLEDSettings.ByValue pSettings);

    /**
     * The struct is passed by pointer, and JNA reads the values back after the call for the record
     * selected by active.
     */
    int PSA_GetStatusLEDSettings(byte active, PageScanApiNative.TPSAStatusLEDSettings pSettings);

    int PSA_UseStatusLED(byte active);

    int PSA_SetExtStatusLED(int pattern);

    /**
     * The UV flag and usage are single bytes. maxDurationMS is a plain int.
     */
    int PSA_UseExtStatusLED(byte UV, byte usage, int maxDurationMS);

    /**
     * Every buzzer Set call takes the ByValue class and every Get call takes the plain class. The
     * Settings2 calls use the Volume layout instead of the Enabled layout.
     */
    int PSA_SetBuzzerSettings(PageScanApiNative.TPSABuzzerSettings.ByValue pSettings);

    int PSA_GetBuzzerSettings(PageScanApiNative.TPSABuzzerSettings pSettings);

    int PSA_SetExtBuzzerSettings(PageScanApiNative.TPSABuzzerSettings.ByValue pSettings);

    int PSA_GetExtBuzzerSettings(PageScanApiNative.TPSABuzzerSettings pSettings);

    int PSA_SetBuzzerSettings2(PageScanApiNative.TPSABuzzerSettings2.ByValue pSettings);

    int PSA_GetBuzzerSettings2(PageScanApiNative.TPSABuzzerSettings2 pSettings);

    int PSA_SetExtBuzzerSettings2(PageScanApiNative.TPSABuzzerSettings2.ByValue pSettings);

    int PSA_GetExtBuzzerSettings2(PageScanApiNative.TPSABuzzerSettings2 pSettings);

    int PSA_UseBuzzer();

    int PSA_UseExtBuzzer();

    //===========================================================================================//
    //==                                     Operation modes                                   ==//
    //===========================================================================================//

    int PSA_SetMode(int mode);

    int PSA_GetMode();

    //===========================================================================================//
    //==                                       Notification                                    ==//
    //===========================================================================================//

    public class TPSANotification extends Structure {
        {
            // The struct holds four consecutive function pointers. Pointer fields need no padding,
            // so ALIGN_NONE leaves this layout unchanged.
            this.setAlignType(ALIGN_NONE);
        }

        public static class ByValue extends TPSANotification implements Structure.ByValue {
        }

        /**
         * JNA turns each callback object into a native function pointer that the library may call
         * later. The Java object must stay strongly referenced for as long as it is registered, or
         * the garbage collector may free it.
         */
        public TOnDocumentInsert OnDocumentInsert;
        public TOnDevicePlug OnDevicePlug;
        public TOnBarcodePresent OnBarcodePresent;
        public TOnMsrPresent OnMsrPresent;

        @Override
        protected List<String> getFieldOrder() {
            // The order must match the C struct, because the library finds each handler by its
            // slot position.
            return Arrays.asList("OnDocumentInsert", "OnDevicePlug", "OnBarcodePresent", "OnMsrPresent");
        }
    }


    //===========================================================================================//
    //==                                       Events                                          ==//
    //===========================================================================================//

    void PSA_SetupOnDevicePlugCallback(PageScanApiNative.TOnDevicePlug func);

    /**
     * Registering hands a function pointer to the library. Keep a Java reference to func for as
     * long as it stays installed.
     */
    void PSA_SetupOnDocumentCallback(PageScanApiNative.TOnDocumentInsert func);

    void PSA_SetupOnDocumentRemoveCallback(PageScanApiNative.TOnDocumentRemove func);

    void PSA_SetupOnOcrCallback(PageScanApiNative.TOnOcrPresent func);

    /**
     * Reports the OCR type and how many bytes of text are ready. PSA_GetOcrOutputDevice then
     * copies the text into an array of that size.
     */
    int PSA_ReadOcrDevice(IntByReference pType, NativeLongByReference pTextOutputSize);

    /**
     * The size is passed by value as a NativeLong and gives the capacity of pTextOutput.
     */
    int PSA_GetOcrOutputDevice(byte[] pTextOutput, NativeLong pTextOutput_Size);

    void PSA_SetupOnBarcodeCallback(PageScanApiNative.TOnBarcodePresent func);

    void PSA_SetupOnMsrCallback(PageScanApiNative.TOnMsrPresent func);

    void PSA_SetupOnTouchDisplayCallback(PageScanApiNative.TOnTouchDisplay func);

    //===========================================================================================//
    //==                                   High Level Scan Control                             ==//
    //===========================================================================================//

    int PSA_Scan();


    //===========================================================================================//
    //==                                   Document Detection                                  ==//
    //===========================================================================================//

    int PSA_IsDocumentPresent(ByteByReference pPresent);

    /**
     * eSensor is the native sensor enumeration passed as a plain int. The same parameter appears
     * in the exposure, image and ambient-light calls.
     */
    int PSA_EstimateDocumentMotion(int eSensor, DoubleByReference pMaxAbsMovement);

    int PSA_CheckUvDullness(ByteByReference pDull);

    int PSA_CheckB900Ink(ByteByReference pInk);

    //===========================================================================================//
    //==                                   Capture image                                       ==//
    //===========================================================================================//


    //MUST BE MANUALLY SYNCHRONIZED WITH THE C CODE AT ALL TIMES!!

    //the structs of the library use 1 byte packing
    public class TPSAScanSettings extends Structure {
        {
            // Four one-byte light switches are followed by the int Resolution at offset 4, for 8
            // bytes. Default alignment gives the same 8 bytes, so packing matters only if the
            // fields change.
            this.setAlignType(ALIGN_NONE);
        }

        public static class ByValue extends TPSAScanSettings implements Structure.ByValue {
        }

        public byte ScanIRLight;
        public byte ScanUvOnlyLight;
        public byte ScanUV3Light;
        public byte ScanVisibleLight;

        public int Resolution;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("ScanIRLight", "ScanUvOnlyLight", "ScanUV3Light", "ScanVisibleLight", "Resolution");
        }
    }

    //MUST BE MANUALLY SYNCHRONIZED WITH THE C CODE AT ALL TIMES!!

    public class TPSAScanSettingsEx extends Structure {
        /**
         * No alignment override is set, so JNA uses the platform default. With six 4-byte ints
         * there is no padding, and the 24-byte layout equals a packed one.
         */
        public static class ByValue extends TPSAScanSettingsEx implements Structure.ByValue {
        }

        /**
         * These light fields are ints, unlike the bytes in TPSAScanSettings, so the two structs
         * have different sizes and can't stand in for each other.
         */
        public int ScanIRLight;
        public int ScanUvOnlyLight;
        public int ScanUV3Light;
        public int ScanVisibleLight;

        public int Resolution;

        public int ScanFlags;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("ScanIRLight", "ScanUvOnlyLight", "ScanUV3Light", "ScanVisibleLight", "Resolution", "ScanFlags");
        }
    }

    /**
     * Only the Ex pair carries ScanFlags. Each Set call passes its struct by value, and each Get
     * call fills the plain class through a pointer.
     */
    int PSA_SetScanSettings(PageScanApiNative.TPSAScanSettings.ByValue pSettings);

    int PSA_SetScanSettingsEx(PageScanApiNative.TPSAScanSettingsEx.ByValue pSettings);

    int PSA_GetScanSettings(PageScanApiNative.TPSAScanSettings pSettings);

    int PSA_GetScanSettingsEx(PageScanApiNative.TPSAScanSettingsEx pSettings);

    int PSA_SetExposureFactor(int eSensor, double factor);

    int PSA_GetCurrentPixelDensity(IntByReference pPixelDensityX, IntByReference pPixelDensityY);

    //===========================================================================================//
    //==                                 Images (raw, uncompressed)                            ==//
    //===========================================================================================//

    int PSA_PrepareRawImage(int eSensor, int eChannelsToScan, IntByReference pBytesPerPixel, IntByReference pWidth, IntByReference pHeight, NativeLongByReference pBufferSize);

    /**
     * Every raw Prepare call reports bytes per pixel, width, height and the buffer size needed for
     * the image. It must run before PSA_GetRawImage.
     */
    int PSA_PrepareRawFacialImage(int eSensor, int eChannelsToScan, IntByReference pBytesPerPixel, IntByReference pWidth, IntByReference pHeight, NativeLongByReference pBufferSize);

    int PSA_PrepareRawClippedDocumentImage(int eSensor, int eChannelsToScan, IntByReference pBytesPerPixel, IntByReference pWidth, IntByReference pHeight, NativeLongByReference pBufferSize);

    /**
     * This call has no sensor or channel argument, so it returns the image from the latest raw
     * Prepare call. Size gives the capacity of pBuffer as a NativeLong.
     */
    int PSA_GetRawImage(byte[] pBuffer, NativeLong Size);

    //===========================================================================================//
    //==                                   Images (.bmp)                                       ==//
    //===========================================================================================//

    int PSA_PrepareBmpImage(int eSensor, int eChannelsToScan, NativeLongByReference pBufferSize);

    int PSA_PrepareBmpFacialImage(int eSensor, int eChannelsToScan, NativeLongByReference pBufferSize);

    int PSA_PrepareBmpClippedDocumentImage(int eSensor, int eChannelsToScan, NativeLongByReference pBufferSize);

    /**
     * Same two-step pattern as the raw calls, with the buffer size taken from one of the BMP
     * Prepare calls.
     */
    int PSA_GetBmpImage(byte[] pBuffer, NativeLong Size);

    //===========================================================================================//
    //==                                  Images (.jpeg)                                       ==//
    //===========================================================================================//

    int PSA_PrepareJpegImage(int eSensor, int eChannelsToScan, short Quality, NativeLongByReference pBufferSize);

    /**
     * Quality is passed as a Java short, a signed 16-bit value matching a C short.
     */
    int PSA_PrepareJpegFacialImage(int eSensor, int eChannelsToScan, short Quality, NativeLongByReference pBufferSize);

    int PSA_PrepareJpegClippedDocumentImage(int eSensor, int eChannelsToScan, short Quality, NativeLongByReference pBufferSize);

    /**
     * Allocate pBuffer from the size that the preceding JPEG Prepare call reported.
     */
    int PSA_GetJpegImage(byte[] pBuffer, NativeLong Size);

    //===========================================================================================//
    //==                                  Images (.png)                                        ==//
    //===========================================================================================//

    int PSA_PreparePngImage(int eSensor, int eChannelsToScan, short compressionLevel, NativeLongByReference pBufferSize);

    /**
     * compressionLevel also travels as a 16-bit short.
     */
    int PSA_PreparePngFacialImage(int eSensor, int eChannelsToScan, short compressionLevel, NativeLongByReference pBufferSize);

    int PSA_PreparePngClippedDocumentImage(int eSensor, int eChannelsToScan, short compressionLevel, NativeLongByReference pBufferSize);

    /**
     * Allocate pBuffer from the size that the preceding PNG Prepare call reported.
     */
    int PSA_GetPngImage(byte[] pBuffer, NativeLong Size);


    //===========================================================================================//
    //==                                Document clipping / Anti perspective                   ==//
    //===========================================================================================//


    int PSA_GetClippedDocumentShape(IntByReference pFrame);

    /**
     * Both dimensions come back as doubles through the references, and the int return stays the
     * status code.
     */
    int PSA_GetClippedDocumentSizeMillimeters(DoubleByReference pWidth, DoubleByReference pHeight);


    //===========================================================================================//
    //==                            Ambient light / Thumbnail functions                        ==//
    //===========================================================================================//

    int PSA_AmbientLightAnalyze(int eSensor, int eHint);

    int PSA_AmbientLightEstimateArtifacts(DoubleByReference pArtifacts);

    int PSA_ThumbnailSetExposureFactor(double exposureFactor);

    /**
     * Thumbnails follow the same pattern. This call reports width, height and buffer size, and
     * PSA_ThumbnailGetImage fills an array of that size.
     */
    int PSA_ThumbnailRequest(IntByReference pWidth, IntByReference pHeight, NativeLongByReference pBufferSize);

    int PSA_ThumbnailGetImage(byte[] pBuffer, NativeLong Size);

    int PSA_ThumbnailAmbientEstimateArtifacts(DoubleByReference pArtifacts);

    int PSA_ThumbnailGetResolutionInfo(IntByReference pPixelPerMeterX, IntByReference pPixelPerMeterY, IntByReference pImageWidth, IntByReference pImageHeight);


    //===========================================================================================//
    //==                                        OCR                                            ==//
    //===========================================================================================//

    int PSA_ReadOcr(IntByReference pOcrType, IntByReference pAmountOfOCRs, NativeLongByReference pTextOutputSize);

    /**
     * The Pc variant pairs with PSA_GetOcrOutputPc, and PSA_ReadOcr pairs with PSA_GetOcrOutput.
     * Each Get call's array is sized from its own Read call.
     */
    int PSA_ReadOcrPc(IntByReference pOcrType, NativeLongByReference pTextOutputSize);

    int PSA_GetOcrOutputPc(byte[] pTextOutput, NativeLong pTextOutput_Size);

    int PSA_GetOcrOutput(byte[] pTextOutput, NativeLong Size);

    //===========================================================================================//
    //==                                      Barcode                                          ==//
    //===========================================================================================//

    int PSA_ReadBarcode(ByteByReference pBarcodeType, IntByReference pBarcodeValueLengthInChars, NativeLongByReference pBarcodeValueSizeInWChar);

    /**
     * Allocate pBarcode from the size that PSA_ReadBarcode reported. Size passes that capacity as
     * a NativeLong.
     */
    int PSA_GetBarcodeOutput(byte[] pBarcode, NativeLong Size);

    //===========================================================================================//
    //==                                         MSR                                           ==//
    //===========================================================================================//

    int PSA_ReadMsr(ByteByReference pMsrType, IntByReference pMsrDataLengthInChars, NativeLongByReference pMsrDataSizeInWChar);

    /**
     * Allocate pMsrData from the size that PSA_ReadMsr reported. Size passes that capacity as a
     * NativeLong.
     */
    int PSA_GetMsrOutput(byte[] pMsrData, NativeLong Size);

    //===========================================================================================//
    //==                                        Display                                        ==//
    //===========================================================================================//

    int PSA_SetDisplayText(byte[] pText);

    /**
     * Pixel data is passed as raw bytes with an explicit byte count, and each image is stored
     * under imageNumber together with a dimensions code.
     */
    int PSA_StoreDisplayImage(int imageNumber, int dimensions, byte[] pImage, int bytesPerImage, int ignoredParameter);

    int PSA_ClearDisplayImage(int imageNumber, int dimensions);

    int PSA_ShowDisplayImage(int imageNumber, int dimensions);

    int PSA_ShowDisplayImageNoStore(byte[] pImage, int bytesPerImage, int dimensions);

    int PSA_GetDisplayDimensions(IntByReference pWidth, IntByReference pHeight);

    /**
     * pMessage is a byte array, so the caller chooses its encoding, and JNA passes a pointer to
     * the array's bytes.
     */
    int PSA_ShowDisplayImageAndText(int imageNumber, int dimensions, byte[] pMessage);

    /**
     * The argument order differs from PSA_ShowDisplayImageNoStore, because dimensions comes before
     * bytesPerImage here. Both are ints, so swapping them still compiles but sends the values to
     * the wrong parameters.
     */
    int PSA_ShowDisplayImageNoStoreAndText(byte[] pImage, int dimensions, int bytesPerImage, byte[] pMessage);

    //===========================================================================================//
    //==                                  Document Detection PC                                ==//
    //===========================================================================================//

    int PSA_CheckDocumentPresentPc(int eSensor, ByteByReference pPresent);
}
