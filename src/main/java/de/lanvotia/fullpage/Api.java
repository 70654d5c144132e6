/*
 * Wraps a native scanner library, loaded through JNA, in static Java methods that pass each native
 * status code to PsaException.assertSuccess. A static initializer first copies the library build
 * matching the process bitness out of the jar into a temp directory and loads it. It then builds
 * one callback proxy per event kind; the setup methods register those proxies with the native side
 * and swap in the user handler that each proxy forwards to. Most data reads take two steps: a
 * native prepare or request call reports a size, Java allocates a byte array of that size, and a
 * second call fills it. Image helpers convert AWT images to packed RGB bytes for the device
 * display, and decode BMP files or gray thumbnails back into BufferedImage. jpegQuality and
 * pngCompression are shared settings read by every JPEG or PNG export.
 */
package de.lanvotia.fullpage;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * This is a representation of the PSA API wrapped into static calls.
 */
public class Api {

	/**
	 * Bound once in the static initializer, and every public method goes through it. If loading
	 * fails, the class fails to initialize and no method can run.
	 */
	static PageScanApiNative NATIVEINSTANCE;

	/**
	 * Receives the formatted log lines from debugProxy; when it is null, native log messages are
	 * still formatted and then dropped.
	 */
	private static LogHandler useHandler;
	/**
	 * Held in a static field so the callback object stays reachable for as long as native code may
	 * call it, because JNA does not keep a registered callback alive on its own.
	 */
	private static PageScanApiNative.TOnDebug debugProxy;

	/**
	 * User handler that proxyOnDocumentInsertHandler forwards to; it may be null, in which case
	 * insert events are ignored.
	 */
	private static OnDocumentInsert useOnDocumentInsertHandler;
	/**
	 * Each proxy field here is created once in the static initializer and registered by the
	 * matching setup method. It stays strongly referenced so it is not garbage collected while
	 * registered.
	 */
	private static PageScanApiNative.TOnDocumentInsert proxyOnDocumentInsertHandler;

	private static OnDocumentRemove useOnDocumentRemoveHandler;
	private static PageScanApiNative.TOnDocumentRemove proxyOnDocumentRemoveHandler;

	private static OnOcr useOnOcrHandler;
	private static PageScanApiNative.TOnOcrPresent proxyOnOcrHandler;

	private static OnBarcode useOnBarcodeHandler;
	private static PageScanApiNative.TOnBarcodePresent proxyOnBarcodeHandler;

	private static OnMsr useOnMsrHandler;
	private static PageScanApiNative.TOnMsrPresent proxyOnMsrHandler;

	private static OnTouchDisplay useOnTouchHandler;
	private static PageScanApiNative.TOnTouchDisplay proxyOnTouchHandler;

	/**
	 * Quality passed to every JPEG prepare call in getImageBytes at the time of the call.
	 */
	private static short jpegQuality = 80;

	/**
	 * Compression level passed to every PNG prepare call in getImageBytes at the time of the call.
	 */
	private static short pngCompression = 5;

	private static OnDevicePlug useOnDevicePlugHandler;
	private static PageScanApiNative.TOnDevicePlug proxyOnDevicePlugHandler;

	/**
	 * Reads /res/pagescanjar.properties from the classpath. An IOException while loading is
	 * swallowed, so the result holds whatever was read, possibly nothing.
	 */
	static Properties getJarSettings() {
		InputStream stm = null;
		Properties props = new Properties();
		try {
			stm = PageScanApiNative.class.getResourceAsStream( "/res/pagescanjar.properties" );
			props.load( stm );
		}
		catch ( IOException e ) {
		}
		finally {
			if ( stm != null ) {
				try {
					stm.close();
				}
				catch ( IOException e ) {
				}
			}
		}

		return props;
	}

	static {
		// XXX: Maybe we should consider putting this logic in a separate class.

		Properties settings = getJarSettings();

		// Process bitness, not OS bitness, picks the library build, because a 64-bit JVM can only
		// load a 64-bit library and a 32-bit JVM only a 32-bit one.
		boolean is64BitProcess = Platform.is64Bit();
		String version = settings.getProperty( "version" );

		// The directory name carries both bitness and jar version, such as PageScanApi.x64 plus
		// the version under java.io.tmpdir, so builds for different architectures or jar versions
		// never share a file.
		File dirName = new File(
				System.getProperty( "java.io.tmpdir" ),
				"PageScanApi." + ( is64BitProcess ? "x64" : "x86" ) + "." + version );

		// The mkdirs result is not checked. If the directory cannot be created, opening the output
		// file fails and the later load reports the problem.
		if ( !dirName.exists() ) {
			dirName.mkdirs();
		}

		// The extracted file always gets this fixed name, which the loadLibrary call below must
		// match.
		File dllPath = new File( dirName, "PageScanApi.native.dll" );

		String dllResourcePath;

		if ( is64BitProcess ) {
			dllResourcePath = "/res/PageScanApi.x64." + version + "/PageScanAPI.dll";
		}
		else {
			dllResourcePath = "/res/PageScanApi.x86." + version + "/PageScanAPI.dll";
		}

		InputStream stm = null;
		FileOutputStream outFile = null;

		try {
			// Any error during the copy, including a missing resource that leaves stm null, is
			// swallowed by the inner catch. A failed extraction therefore shows up only as a
			// failure of System.load below.
			stm = PageScanApiNative.class.getResourceAsStream( dllResourcePath );
			try {
				outFile = new FileOutputStream( dllPath );
				// Copies in 4096-byte chunks. read returns -1 at end of stream, and the sz < 1
				// test also stops on a zero-length read.
				byte[] buf = new byte[ 4096 ];
				while ( true ) {
					int sz = stm.read( buf, 0, buf.length );
					if ( sz < 1 )
						break;
					outFile.write( buf, 0, sz );
				}
			}
			catch (Exception ex) {
				// don't handle error here - will throw an error while loading DLL
			}
		}
		finally {
			// Closing in the finally flushes and releases the output file before System.load opens
			// it.
			if (outFile != null) {
				try {
					outFile.close();
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
			if ( stm != null ) {
				try {
					stm.close();
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}

		// Loading by absolute path makes the freshly extracted file the one that is used, rather
		// than any same-named library on the search path.
		System.load( dllPath.toString() );

		// The DLL is already loaded from the temp directory, so JNA binds it by its short file name.
		NATIVEINSTANCE = Native.loadLibrary( "PageScanApi.native.dll", PageScanApiNative.class );

		useHandler = null;
		debugProxy = new PageScanApiNative.TOnDebug() {

			@Override
			public void callback(int Level, String FileName, String Function,
					int LineNumber, String Message, String Data) {
				// Every label is five characters wide, so the bracketed parts line up across
				// levels.
				String levelText = "?????";
				switch ( LogLevel.fromInt( Level ) ) {
				case Off:
					levelText = "OFF  ";
					break;
				case Fatal:
					levelText = "FATAL";
					break;
				case Error:
					levelText = "ERROR";
					break;
				case Warn:
					levelText = "WARN ";
					break;
				case Info:
					levelText = "INFO ";
					break;
				case Debug:
					levelText = "DEBUG";
					break;
				case Trace:
					levelText = "TRACE";
					break;
				}

				String text = String.format(
						"%s [%s:%d] %s : %s",
						levelText,
						FileName,
						LineNumber,
						Function,
						Message );

				// The handler is read on every callback, so setLogging can swap it without
				// rebuilding this proxy.
				if ( useHandler != null )
					useHandler.log( text );
			}
		};

		useOnDocumentInsertHandler = null;
		// Forwards the insert event, with no arguments, to the current handler if one is set.
		proxyOnDocumentInsertHandler = new PageScanApiNative.TOnDocumentInsert() {
			@Override
			public void callback(IntByReference WaitForDocMode) {
				if ( useOnDocumentInsertHandler != null ) {
					useOnDocumentInsertHandler.onDocumentInsertEvent();
				}
			}
		};

		useOnDocumentRemoveHandler = null;
		proxyOnDocumentRemoveHandler = new PageScanApiNative.TOnDocumentRemove() {
			@Override
			public void callback() {
				if ( useOnDocumentRemoveHandler != null ) {
					useOnDocumentRemoveHandler.onDocumentRemoveEvent();
				}
			}
		};

		useOnOcrHandler = null;
		// The proxy does not receive the OCR text from native code. It reads the text itself
		// through getOcrDevice while still inside the native callback, and turns a failed read
		// into a null argument so the handler is still called.
		proxyOnOcrHandler = new PageScanApiNative.TOnOcrPresent() {
			@Override
			public void callback() {
				if ( useOnOcrHandler != null ) {
					try {
						useOnOcrHandler.onOcrEvent( getOcrDevice() );
					} catch ( PsaException ex ) {
						useOnOcrHandler.onOcrEvent( null );
					}
				}
			}
		};

		useOnBarcodeHandler = null;
		// Same pattern as the OCR proxy: getBarcode runs inside the callback, and both a failed
		// read and a missing barcode reach the handler as null.
		proxyOnBarcodeHandler = new PageScanApiNative.TOnBarcodePresent() {
			@Override
			public void callback() {
				if ( useOnBarcodeHandler != null ) {
					try {
						useOnBarcodeHandler.onBarcodeEvent( getBarcode() );
					} catch ( PsaException ex ) {
						useOnBarcodeHandler.onBarcodeEvent( null );
					}
				}
			}
		};

		useOnMsrHandler = null;
		// Fetches the bytes through getMsr inside the callback. A PsaException becomes a null
		// argument, which is also what getMsr returns when nothing was found.
		proxyOnMsrHandler = new PageScanApiNative.TOnMsrPresent() {
			@Override
			public void callback() {
				if ( useOnMsrHandler != null ) {
					try {
						useOnMsrHandler.onMsrEvent( getMsr() );
					} catch ( PsaException ex ) {
						useOnMsrHandler.onMsrEvent( null );
					}
				}
			}
		};

		useOnTouchHandler = null;
		// Maps the native touch flag through TouchType.fromInt and passes the relative coordinates
		// through unchanged.
		proxyOnTouchHandler = new PageScanApiNative.TOnTouchDisplay() {
			@Override
			public void callback(int TouchDown, float RelativeX, float RelativeY) {
				if ( useOnTouchHandler != null ) {
					useOnTouchHandler.onTouchDisplayEvent(
							TouchType.fromInt( TouchDown ),
							RelativeX,
							RelativeY );
				}
			}
		};

		useOnDevicePlugHandler = null;
		// Any nonzero native byte counts as plugged in, so 1 and 255 both give true.
		proxyOnDevicePlugHandler = new PageScanApiNative.TOnDevicePlug() {
			@Override
			public void callback(byte PluggedIn) {
				if ( useOnDevicePlugHandler != null ) {
					useOnDevicePlugHandler.onPlugEvent( PluggedIn != 0 );
				}
			}
		};

		// One shared ISO-8859-1 encoder for display text. Unmappable characters are replaced
		// instead of reported, so text outside Latin-1 still yields a byte per character rather
		// than an error.
		enc = Charset.forName("ISO-8859-1").newEncoder().onUnmappableCharacter( CodingErrorAction.REPLACE );
	}

	// -------------------------------------------------------------------------
	//
	// INTERNAL CONVENIENCE CODE
	//
	// -------------------------------------------------------------------------

	static PsaError getLastPsaError() {
		// The 1024-byte buffer bounds the message, and Native.toString reads it only up to the
		// first NUL byte.
		IntByReference outError = new IntByReference( 0 );
		byte[] p = new byte[1024];

		NATIVEINSTANCE.PSA_GetLastPSAError( outError, p, p.length );
		String s = Native.toString( p );

		return new PsaError( Result.fromInt( outError.getValue() ), s );
	}

	/**
	 * Records an error on the native side so that a later getLastPsaError returns it. The native
	 * call takes the function name before the message, the reverse of this method's parameter
	 * order.
	 */
	static void setLastPsaError( Result result, String message, String Function ) {
		NATIVEINSTANCE.PSA_SetLastPSAError(result.nativeValue, Function, message);
	}

	// -------------------------------------------------------------------------
	//
	// PUBLIC API
	//
	// -------------------------------------------------------------------------

	public static void setLogging( LogHandler handler, LogLevel maxLevel ) {
		// Detaches the native logger before swapping useHandler, so no callback runs while the
		// handler changes. It then reattaches debugProxy with the requested level.
		NATIVEINSTANCE.PSA_SetupDebug( null, LogLevel.Off.nativeValue );
		useHandler = handler;
		NATIVEINSTANCE.PSA_SetupDebug( debugProxy, maxLevel.nativeValue );
	}

	public static void connectToDevice() throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ConnectToDevice()
		);
	}

	public static void disconnectFromDevice() throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_DisconnectFromDevice()
		);
	}

	public static void resetDevice() throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ResetDevice()
		);
	}

	/**
	 * Any nonzero native result counts as connected, and this call never throws PsaException.
	 */
	public static boolean isDeviceConnected()  {
		return NATIVEINSTANCE.PSA_IsDeviceConnected() != 0;
	}

	public static void setAutoReset( boolean enabled ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetAutoReset( (byte)( enabled? 1 : 0 ) )
		);
	}

	/**
	 * The out-byte starts at 0, so the result reads false unless the native call writes a nonzero
	 * value.
	 */
	public static boolean getAutoReset() throws PsaException {
		ByteByReference enabled = new ByteByReference( (byte)0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetAutoReset( enabled )
		);

		return enabled.getValue() != 0;
	}

	public static boolean isDevicePlugged() {
		return NATIVEINSTANCE.PSA_IsDevicePlugged() != 0;
	}

	/**
	 * The line count passed to native code is the number of ':' bytes anywhere in data. For
	 * example, data holding three ':' bytes passes 3, and an empty array passes length 0 and count
	 * 0.
	 */
	public static void updateFirmware( byte[] data ) throws PsaException {
		int lines = 0;
		for ( byte b : data ) {
			if ( b == (byte)':' ) {
				lines += 1;
			}
		}

		// The final byte argument is always passed as 0 from here.
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_UpdateFirmware(
						data,
						new NativeLong( data.length ),
						lines,
						(byte)0 )
		);
	}

	/**
	 * Sends the whole buffer with its length; a null buffer throws NullPointerException before
	 * native code is reached.
	 */
	public static void updateDevice( DeviceUpdateType updType, byte[] buffer ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_UpdateDevice( updType.nativeValue, buffer, buffer.length )
		);
	}

	/**
	 * Two-step read: RequestPentaConfig reports the size, and a zero size becomes a Fail
	 * exception. Otherwise GetPentaConfig fills an array of exactly that size.
	 */
	public static byte[] getPentaConfig() throws PsaException {
		IntByReference nbytes = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_RequestPentaConfig( nbytes )
		);

		if ( nbytes.getValue() == 0 ) {
			throw new PsaException( Result.Fail, "Zero length configuration." );
		}

		byte[] data = new byte[ nbytes.getValue() ];

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetPentaConfig( data )
		);

		return data;
	}

	public static void setPentaConfig( byte[] data ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetPentaConfig( data, data.length )
		);
	}

	public static ApiInfo getApiInfo() throws PsaException {
		PageScanApiNative.TPSAAPIInfo info = new PageScanApiNative.TPSAAPIInfo();

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetAPIInfo( info )
		);

		String dllVersion = new String( NATIVEINSTANCE.PSA_GetDllVersion() );

		return new ApiInfo( info, dllVersion );
	}

	/**
	 * Combines three native queries into one DeviceInfo. The first failing query throws, and the
	 * later queries are not made.
	 */
	public static DeviceInfo getDeviceInfo() throws PsaException {
		PageScanApiNative.TPSADeviceInfo nativeInfo = new PageScanApiNative.TPSADeviceInfo();
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetSystemInfo( nativeInfo )
		);

		IntByReference flags = new IntByReference( 0 );
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetSystemInfoFlags( flags )
		);

		IntByReference vid = new IntByReference( 0 );
		IntByReference pid = new IntByReference( 0 );
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetSystemVidPid( vid, pid )
		);

		DeviceInfo info = new DeviceInfo();
		// VID and PID are narrowed to short, so values above 0x7FFF read as negative; for example,
		// 0x8001 becomes -32767.
		info.vid = (short)vid.getValue();
		info.pid = (short)pid.getValue();
		// Native.toString stops at the first NUL byte of the fixed-size date and time fields.
		info.compileDate = Native.toString( nativeInfo.CompileDate );
		info.compileTime = Native.toString( nativeInfo.CompileTime );
		info.features = flags.getValue();
		info.version = nativeInfo.Version;
		info.number = nativeInfo.Number;

		return info;
	}

	/**
	 * The native call takes ppmX, ppmY, width, height in that order, while ResolutionInfo takes
	 * width, height, ppmX, ppmY.
	 */
	public static ResolutionInfo getResolutionInfo( ScanResolution resolution ) throws PsaException {
		IntByReference imageWidth = new IntByReference( 0 );
		IntByReference imageHeight = new IntByReference( 0 );
		IntByReference ppmX = new IntByReference( 0 );
		IntByReference ppmY = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetResolutionInfo(
						resolution.nativeValue,
						ppmX,
						ppmY,
						imageWidth,
						imageHeight) );

		return new ResolutionInfo(
				imageWidth.getValue(),
				imageHeight.getValue(),
				ppmX.getValue(),
				ppmY.getValue() );
	}

	public static int getBatteryChargeLevel() throws PsaException {
		IntByReference level = new IntByReference();

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetBatteryChargeLevel( level )
		);

		return level.getValue();
	}

	/**
	 * The native call takes day, month, year in that order and reports a 1-based month. Calendar
	 * months are 0-based, so native month 3 becomes Calendar value 2, which is March.
	 */
	public static GregorianCalendar getRealTimeClock() throws PsaException {
		IntByReference year = new IntByReference( 0 );
		IntByReference month = new IntByReference( 0 );
		IntByReference day = new IntByReference( 0 );
		IntByReference hour = new IntByReference( 0 );
		IntByReference minute = new IntByReference( 0 );
		IntByReference second = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetRealTimeClock(
						day,
						month,
						year,
						hour,
						minute,
						second ) );

		return new GregorianCalendar(
				year.getValue(),
				month.getValue() - 1,
				day.getValue(),
				hour.getValue(),
				minute.getValue(),
				second.getValue() );
	}

	/**
	 * Mirror of getRealTimeClock: it adds 1 to Calendar.MONTH and sends HOUR_OF_DAY, the 0 to 23
	 * hour, so 2:30 PM goes out as 14 and 30.
	 */
	public static void setRealTimeClock( GregorianCalendar dateTime ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetRealTimeClock(
						dateTime.get( Calendar.DAY_OF_MONTH ),
						dateTime.get( Calendar.MONTH ) + 1,
						dateTime.get( Calendar.YEAR ),
						dateTime.get( Calendar.HOUR_OF_DAY ),
						dateTime.get( Calendar.MINUTE ),
						dateTime.get( Calendar.SECOND ) ) );
	}

	public static boolean hasPropertyString( PropertyKey key ) {
		return NATIVEINSTANCE.PSA_HasPropertyString( key.nativeValue ) != 0;
	}

	/**
	 * Asks for the buffer size first. A size of 0 or less returns an empty string without making
	 * the second native call.
	 */
	public static String getPropertyString( PropertyKey key ) throws PsaException {
		IntByReference BufferSize = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetPropertyStringSize(
						key.nativeValue,
						BufferSize) );

		if( BufferSize.getValue() <= 0 )
			return "";

		byte[] buffer = new byte[ BufferSize.getValue() ];

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetPropertyString(
						key.nativeValue,
						buffer,
						BufferSize.getValue() ) );

		// Native.toString cuts the buffer at its first NUL, so a terminator counted in the size
		// does not appear in the string.
		return Native.toString( buffer );
	}

	public static boolean hasPropertyInt( PropertyKey key ) {
		return NATIVEINSTANCE.PSA_HasPropertyInt( key.nativeValue ) != 0;
	}

	public static int getPropertyInt( PropertyKey key ) throws PsaException {
		IntByReference theVal = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetPropertyInt( key.nativeValue, theVal ) );

		return theVal.getValue();
	}

	public static boolean hasPropertyUInt( PropertyKey key ) {
		return NATIVEINSTANCE.PSA_HasPropertyUInt( key.nativeValue ) != 0;
	}

	/**
	 * Unsigned values arrive in a signed int, so anything above Integer.MAX_VALUE reads as
	 * negative; for example, 0xFFFFFFFF reads as -1.
	 */
	public static int getPropertyUInt( PropertyKey key ) throws PsaException {
		IntByReference theVal = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetPropertyUInt( key.nativeValue, theVal ) );

		return theVal.getValue();
	}

	public static boolean hasPropertyDouble( PropertyKey key ) {
		return NATIVEINSTANCE.PSA_HasPropertyDouble( key.nativeValue ) != 0;
	}

	public static double getPropertyDouble( PropertyKey key ) throws PsaException {
		DoubleByReference theVal = new DoubleByReference( 0.0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetPropertyDouble( key.nativeValue, theVal ) );

		return theVal.getValue();
	}

	/**
	 * Returns null when the key has no string value. A key that exists but fails to read throws
	 * instead.
	 */
	public static String getProperty( PropertyKey key ) throws PsaException {
		if ( hasPropertyString( key ) ) {
			return getPropertyString( key );
		}
		return null;
	}

	/**
	 * Unlike the one-argument form, this returns onDefault when the key has no string value.
	 */
	public static String getProperty( PropertyKey key, String onDefault ) throws PsaException {
		if ( hasPropertyString( key ) ) {
			return getPropertyString( key );
		}
		return onDefault;
	}

	/**
	 * The signed value wins when both kinds exist. Otherwise the unsigned value is returned, with
	 * the signed-int wrap described at getPropertyUInt.
	 */
	public static int getProperty( PropertyKey key, int onDefault ) throws PsaException {
		if ( hasPropertyInt( key ) ) {
			return getPropertyInt( key );
		} else if ( hasPropertyUInt( key )) {
			return getPropertyUInt( key );
		}
		return onDefault;
	}

	/**
	 * Falls back to onDefault when no double value exists; int or string values are never
	 * converted.
	 */
	public static double getProperty( PropertyKey key, double onDefault ) throws PsaException {
		if ( hasPropertyDouble( key ) ) {
			return getPropertyDouble( key );
		}
		return onDefault;
	}

	/**
	 * Unregister, swap, re-register: clearing the native callback first keeps events away from the
	 * proxy while the handler field changes. The proxy is registered again even for a null
	 * handler, and then simply drops events.
	 */
	public static void setupOnDevicePlugCallback( OnDevicePlug handler ) {
		NATIVEINSTANCE.PSA_SetupOnDevicePlugCallback( null );

		useOnDevicePlugHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnDevicePlugCallback( proxyOnDevicePlugHandler );
	}

	public static void setupOnDocumentCallback( OnDocumentInsert handler ) {
		NATIVEINSTANCE.PSA_SetupOnDocumentCallback( null );

		useOnDocumentInsertHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnDocumentCallback( proxyOnDocumentInsertHandler );
	}

	public static void setupOnDocumentRemove( OnDocumentRemove handler ) {
		NATIVEINSTANCE.PSA_SetupOnDocumentRemoveCallback( null );

		useOnDocumentRemoveHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnDocumentRemoveCallback( proxyOnDocumentRemoveHandler );
	}

	public static void setupOnOcr( OnOcr handler ) {
		NATIVEINSTANCE.PSA_SetupOnOcrCallback( null );

		useOnOcrHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnOcrCallback( proxyOnOcrHandler );
	}

	/**
	 * Returns null unless the read result is the MRZ code 4 and the reported size is nonzero.
	 * Otherwise it fetches exactly size bytes and converts them up to the first NUL.
	 */
	public static String getOcrDevice() throws PsaException {
		NativeLongByReference sizeRef = new NativeLongByReference();
		IntByReference ocrResultRef = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ReadOcrDevice(
						ocrResultRef,
						sizeRef ) );

		NativeLong size = sizeRef.getValue();

		if (( ocrResultRef.getValue() != 4 /* MRZ */ ) || ( size.longValue() == 0 ))
			return null;

		byte[] mrzBytes = new byte[ size.intValue() ];

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetOcrOutputDevice(
						mrzBytes,
						size ) );

		return Native.toString( mrzBytes );
	}

	public static void setupOnBarcode( OnBarcode handler ) {
		NATIVEINSTANCE.PSA_SetupOnBarcodeCallback( null );

		useOnBarcodeHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnBarcodeCallback( proxyOnBarcodeHandler );
	}

	/**
	 * A barcode counts as present only when the found flag is nonzero and the reported buffer size
	 * is positive. Otherwise null is returned without the second native call.
	 */
	public static byte[] getBarcode() throws PsaException {
		ByteByReference BarcodeFound = new ByteByReference( (byte)0 );
		IntByReference BarcodeLength = new IntByReference( 0 );
		NativeLongByReference BarcodeBufferSize = new NativeLongByReference(
				new NativeLong( 0 ) );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ReadBarcode(
						BarcodeFound,
						BarcodeLength,
						BarcodeBufferSize ) );

		NativeLong size = BarcodeBufferSize.getValue();
		if (( BarcodeFound.getValue() != 0 ) && ( size.longValue() > 0 )) {

			byte[] BarcodeBuffer = new byte[ size.intValue() * 2 ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetBarcodeOutput(
							BarcodeBuffer,
							size ) );

			return BarcodeBuffer;
		}
		return null;
	}

	public static void setupOnMsr( OnMsr handler ) {
		NATIVEINSTANCE.PSA_SetupOnMsrCallback( null );

		useOnMsrHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnMsrCallback( proxyOnMsrHandler );
	}

	/**
	 * Same two-step pattern as getBarcode: both a nonzero found flag and a positive size are
	 * needed, or the result is null.
	 */
	public static byte[] getMsr() throws PsaException {
		ByteByReference MsrFound = new ByteByReference( (byte)0 );
		IntByReference MsrLength = new IntByReference( 0 );
		NativeLongByReference MsrBufferSize = new NativeLongByReference(
				new NativeLong( 0 ) );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ReadMsr(
						MsrFound,
						MsrLength,
						MsrBufferSize ) );

		NativeLong size = MsrBufferSize.getValue();
		if (( MsrFound.getValue() != 0 ) && ( size.longValue() > 0 )) {
			byte[] MsrBuffer = new byte[ size.intValue() * 2 ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetMsrOutput(
							MsrBuffer,
							size ) );

			return MsrBuffer;
		}
		return null;
	}

	public static void setupOnTouchDisplay( OnTouchDisplay handler ) {
		NATIVEINSTANCE.PSA_SetupOnTouchDisplayCallback( null );

		useOnTouchHandler = handler;

		NATIVEINSTANCE.PSA_SetupOnTouchDisplayCallback( proxyOnTouchHandler );
	}

	/**
	 * Reads the present flag into a byte that starts at 0, and any nonzero value means true.
	 */
	public static boolean isDocumentPresent() throws PsaException {
		ByteByReference isit = new ByteByReference( (byte)0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_IsDocumentPresent( isit )
		);

		return isit.getValue() != 0;
	}

	/**
	 * Each light field is a bit mask, and each of its two flags becomes one boolean. For example,
	 * a mask holding Use but not AmbientLightElimination gives use true and
	 * ambientLightElimination false.
	 */
	public static ScanSettings getScanSettings() throws PsaException {
		PageScanApiNative.TPSAScanSettingsEx s = new PageScanApiNative.TPSAScanSettingsEx();

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetScanSettingsEx( s )
		);

		ScanSettings settings = new ScanSettings();
		settings.infrared.use = ( s.ScanIRLight & ScanLightFlags.Use ) != 0;
		settings.infrared.ambientLightElimination = ( s.ScanIRLight & ScanLightFlags.AmbientLightElimination ) != 0;
		settings.visible.use = ( s.ScanVisibleLight & ScanLightFlags.Use ) != 0;
		settings.visible.ambientLightElimination = ( s.ScanVisibleLight & ScanLightFlags.AmbientLightElimination ) != 0;
		settings.ultraviolet.use = ( s.ScanUvOnlyLight & ScanLightFlags.Use ) != 0;
		settings.ultraviolet.ambientLightElimination = ( s.ScanUvOnlyLight & ScanLightFlags.AmbientLightElimination ) != 0;
		settings.ultravioletVisible.use = ( s.ScanUV3Light & ScanLightFlags.Use ) != 0;
		settings.ultravioletVisible.ambientLightElimination = ( s.ScanUV3Light & ScanLightFlags.AmbientLightElimination ) != 0;
		settings.resolution = ScanResolution.fromInt( s.Resolution );
		// scanFlags is reported as 0 whatever the native struct holds.
		settings.scanFlags = 0;

		return settings;
	}

	public static void scan() throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_Scan()
		);
	}

	public static void setScanSettings( ScanSettings settings ) throws PsaException {
		// ByValue makes JNA pass the struct contents rather than a pointer to them, as the native
		// setter takes it by value.
		PageScanApiNative.TPSAScanSettingsEx.ByValue s = new PageScanApiNative.TPSAScanSettingsEx.ByValue();
		// Rebuilds each mask by OR-ing Use and AmbientLightElimination, or None for each unset
		// flag, which is the reverse of getScanSettings.
		s.ScanIRLight = ( settings.infrared.use? ScanLightFlags.Use : ScanLightFlags.None ) | ( settings.infrared.ambientLightElimination? ScanLightFlags.AmbientLightElimination : ScanLightFlags.None );
		s.ScanVisibleLight = ( settings.visible.use? ScanLightFlags.Use : ScanLightFlags.None ) | ( settings.visible.ambientLightElimination? ScanLightFlags.AmbientLightElimination : ScanLightFlags.None );
		s.ScanUvOnlyLight = ( settings.ultraviolet.use? ScanLightFlags.Use : ScanLightFlags.None ) | ( settings.ultraviolet.ambientLightElimination? ScanLightFlags.AmbientLightElimination : ScanLightFlags.None );
		s.ScanUV3Light = ( settings.ultravioletVisible.use? ScanLightFlags.Use : ScanLightFlags.None ) | ( settings.ultravioletVisible.ambientLightElimination? ScanLightFlags.AmbientLightElimination : ScanLightFlags.None );
		s.Resolution = settings.resolution.nativeValue;
		s.ScanFlags = 0;

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetScanSettingsEx( s )
		);
	}

	public static void setExposureFactor( LightSource light, double factor ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetExposureFactor( light.nativeValue, factor ) );
	}

	public static double estimateDocumentMotion( LightSource light ) throws PsaException {
		// Starts at -1.0, so a successful call that writes no delta returns -1.0.
		DoubleByReference delta = new DoubleByReference( -1.0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_EstimateDocumentMotion( light.nativeValue, delta ) );

		return delta.getValue();
	}

	public static boolean checkUvDullness() throws PsaException {
		ByteByReference isDull = new ByteByReference( (byte)0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_CheckUvDullness( isDull ) );

		return isDull.getValue() != 0;
	}

	public static boolean checkB900Ink() throws PsaException {
		ByteByReference isGoodInk = new ByteByReference( (byte)0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_CheckB900Ink( isGoodInk ) );

		return isGoodInk.getValue() != 0;
	}

	public static int getJpegQuality() {
		return jpegQuality;
	}

	public static void setJpegQuality( int quality ){
		// Narrowed to short with no range check, so values outside -32768 to 32767 wrap; for
		// example, 70000 becomes 4464.
		jpegQuality = (short)quality;
	}

	public static int getPngCompression() {
		return pngCompression;
	}

	public static void setPngCompression( int compression ) {
		// Cast through byte first, so only the low 8 bits survive as a signed value: 5 stays 5,
		// 300 becomes 44 and 200 becomes -56.
		pngCompression = (short)(byte)compression;
	}

	public static DocumentShape getClippedDocumentShape() throws PsaException {
		// Starts as Unknown, so a success that writes no value maps back to Unknown.
		IntByReference shape = new IntByReference( DocumentShape.Unknown.nativeValue );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetClippedDocumentShape( shape ) );

		return DocumentShape.fromInt( shape.getValue() );
	}

	public static Pair<Double> getClippedDocumentSizeMillimeters() throws PsaException {
		DoubleByReference widthMm = new DoubleByReference( 0.0 );
		DoubleByReference heightMm = new DoubleByReference( 0.0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetClippedDocumentSizeMillimeters( widthMm, heightMm ) );

		return new Pair<Double>( widthMm.getValue(), heightMm.getValue() );
	}

	/**
	 * Every branch prepares the image first, which reports its byte size, then allocates exactly
	 * that many bytes and fetches them. Clipping Document and Face pick the clipped or facial
	 * variants, and any other clipping picks the full image.
	 */
	public static ImageData getImageBytes(LightSource light, ImageOptimize optimize, ImageFileType fileType, ImageClipping clipping) throws PsaException {
		ImageData imageData = new ImageData();
		imageData.fileType = fileType;

		NativeLongByReference size = new NativeLongByReference( new NativeLong( 0 ) );
		IntByReference width = new IntByReference( 0 );
		IntByReference height = new IntByReference( 0 );

		// A fileType without a case leaves data null and returns an ImageData with only fileType
		// set.
		switch ( fileType ) {
		case Raw:
			IntByReference bpp = new IntByReference();
			switch ( clipping ) {
			case Document:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareRawClippedDocumentImage(
								light.nativeValue,
								optimize.nativeValue,
								bpp,
								width,
								height,
								size ) );
				break;
			case Face:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareRawFacialImage(
								light.nativeValue,
								optimize.nativeValue,
								bpp,
								width,
								height,
								size ) );
				break;
			default:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareRawImage(
								light.nativeValue,
								optimize.nativeValue,
								bpp,
								width,
								height,
								size ) );
				break;
			}

			// Raw output is the pixel buffer as returned by native code, tagged Rgb24Bits with the
			// width and height reported by the prepare call.
			imageData.data = new byte[ size.getValue().intValue() ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetRawImage(
							imageData.data,
							size.getValue() ) );

			imageData.width = width.getValue();
			imageData.height = height.getValue();
			imageData.pixelFormat = PixelFormat.Rgb24Bits;
			break;
		case Ppm:
			bpp = new IntByReference();
			switch ( clipping ) {
			case Document:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareRawClippedDocumentImage(
								light.nativeValue,
								optimize.nativeValue,
								bpp,
								width,
								height,
								size ) );
				break;
			case Face:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareRawFacialImage(
								light.nativeValue,
								optimize.nativeValue,
								bpp,
								width,
								height,
								size ) );
				break;
			default:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareRawImage(
								light.nativeValue,
								optimize.nativeValue,
								bpp,
								width,
								height,
								size ) );
				break;
			}

			// Binary PPM header prepended to the raw pixels; for example, 640 by 480 gives
			// "P6\n640 480\n255\n", which is 15 bytes. This branch does not set width, height or
			// pixelFormat on the result.
			byte[] header = String.format( "P6\n%d %d\n255\n",
					width.getValue(),
					height.getValue() ).getBytes();

			byte[] data = new byte[ size.getValue().intValue() ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetRawImage(
							data,
							size.getValue() ) );

			// Header and pixels are joined into one array, header first.
			imageData.data = new byte[ header.length + data.length ];
			System.arraycopy( header, 0, imageData.data, 0, header.length );
			System.arraycopy( data, 0, imageData.data, header.length, data.length );

			break;
		case Bmp:
			switch ( clipping ) {
			case Document:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareBmpClippedDocumentImage(
								light.nativeValue,
								optimize.nativeValue,
								size ) );
				break;
			case Face:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareBmpFacialImage(
								light.nativeValue,
								optimize.nativeValue,
								size ) );
				break;
			default:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareBmpImage(
								light.nativeValue,
								optimize.nativeValue,
								size ) );
				break;
			}

			// BMP bytes are kept exactly as native code returns them, and no width or height is
			// set on the result.
			imageData.data = new byte[ size.getValue().intValue() ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetBmpImage(
							imageData.data,
							size.getValue() ) );
			break;
		// PNG reads the shared pngCompression at call time, so a setPngCompression call affects
		// every later export.
		case Png:
			switch ( clipping ) {
			case Document:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PreparePngClippedDocumentImage(
								light.nativeValue,
								optimize.nativeValue,
								pngCompression,
								size ) );
				break;
			case Face:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PreparePngFacialImage(
								light.nativeValue,
								optimize.nativeValue,
								pngCompression,
								size ) );
				break;
			default:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PreparePngImage(
								light.nativeValue,
								optimize.nativeValue,
								pngCompression,
								size ) );
				break;
			}

			imageData.data = new byte[ size.getValue().intValue() ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetPngImage(
							imageData.data,
							size.getValue() ) );
			break;
		// JPEG likewise reads the shared jpegQuality at call time.
		case Jpeg:
			switch ( clipping ) {
			case Document:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareJpegClippedDocumentImage(
								light.nativeValue,
								optimize.nativeValue,
								jpegQuality,
								size ) );
				break;
			case Face:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareJpegFacialImage(
								light.nativeValue,
								optimize.nativeValue,
								jpegQuality,
								size ) );
				break;
			default:
				PsaException.assertSuccess(
						NATIVEINSTANCE.PSA_PrepareJpegImage(
								light.nativeValue,
								optimize.nativeValue,
								jpegQuality,
								size ) );
				break;
			}

			imageData.data = new byte[ size.getValue().intValue() ];

			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_GetJpegImage(
							imageData.data,
							size.getValue() ) );
			break;
		}
		return imageData;
	}

	/**
	 * After the prepare, getImageBytes performs its own BMP prepare and fetch, and ImageIO decodes
	 * the returned file. An IOException from decoding is wrapped in PsaException.
	 */
	public static BufferedImage getImage( LightSource light, ImageClipping clipping, ImageOptimize optimize ) throws PsaException {
		NativeLongByReference size = new NativeLongByReference( new NativeLong( 0 ) );
		switch ( clipping ) {
		case Document:
			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_PrepareBmpClippedDocumentImage(
							light.nativeValue,
							optimize.nativeValue,
							size ) );
			break;
		case Face:
			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_PrepareBmpFacialImage(
							light.nativeValue,
							optimize.nativeValue,
							size ) );
			break;
		default:
			PsaException.assertSuccess(
					NATIVEINSTANCE.PSA_PrepareBmpImage(
							light.nativeValue,
							optimize.nativeValue,
							size ) );
			break;
		}

		ImageData data = getImageBytes( light, optimize, ImageFileType.Bmp, clipping );

		try {
			return ImageIO.read( new ByteArrayInputStream( data.data ) );
		} catch ( IOException e ) {
			throw new PsaException( e );
		}
	}

	public static BufferedImage getImage( LightSource light, ImageClipping clipping ) throws PsaException {
		// Defaults optimize to ImageOptimize.Best.
		return getImage( light, clipping, ImageOptimize.Best );
	}

	public static Pair<Integer> getCurrentPixelPerMeter() throws PsaException {
		IntByReference x = new IntByReference( 0 );
		IntByReference y = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetCurrentPixelDensity( x, y ) );

		return new Pair<Integer>( x.getValue(), y.getValue() );
	}

	/**
	 * PC-side counterpart of getOcrDevice. The result starts as 0, and any value other than the
	 * MRZ code 4, or a zero size, yields null.
	 */
	public static String getOcrPc() throws PsaException {
		IntByReference res = new IntByReference( 0 /* NONE */ );
		NativeLongByReference size = new NativeLongByReference( new NativeLong( 0 ) );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ReadOcrPc( res, size ) );

		if (( res.getValue() != 4 /* MRZ */ ) || ( size.getValue().intValue() == 0 ))
			return null;

		byte[] mrzBytes = new byte[ size.getValue().intValue() ];

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetOcrOutputPc(
						mrzBytes,
						size.getValue() ) );

		return Native.toString( mrzBytes );
	}

	public static void setStatusLed( boolean active, LedSettings settings ) throws PsaException {
		// Color and Usage are narrowed to bytes and Enabled becomes 1 or 0. active is sent to
		// native code as 1 or 0 alongside the struct.
		PageScanApiNative.TPSAStatusLEDSettings.ByValue s = new PageScanApiNative.TPSAStatusLEDSettings.ByValue();
		s.Color = (byte)settings.Color.nativeValue;
		s.Duration = settings.Duration;
		s.HighTime = settings.HighTime;
		s.LowTime = settings.LowTime;
		s.Usage = (byte)settings.Usage.nativeValue;
		s.Enabled = (byte)( settings.Enabled? 1 : 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetStatusLEDSettings(
						(byte)( active? 1 : 0 ), s ) );
	}

	/**
	 * Fills a fresh struct by reference and converts it back into LedSettings field by field.
	 */
	public static LedSettings getStatusLed( boolean active ) throws PsaException {
		LedSettings settings = new LedSettings();
		PageScanApiNative.TPSAStatusLEDSettings s = new PageScanApiNative.TPSAStatusLEDSettings();

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetStatusLEDSettings(
						(byte)( active? 1 : 0 ), s ) );

		settings.Enabled = s.Enabled != 0;
		// Masking with 0xFF reads the byte as unsigned before the enum lookup; for example, a
		// stored byte of -56 becomes 200.
		settings.Color = LedColor.fromInt( s.Color & 0xFF );
		settings.Duration = s.Duration;
		settings.HighTime = s.HighTime;
		settings.LowTime = s.LowTime;
		settings.Usage = LedUsage.fromInt( s.Usage & 0xFF );

		return settings;
	}

	public static void useStatusLed( boolean active ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_UseStatusLED(
						(byte)( active? 1 : 0 ) ) );
	}

	public static void setExtStatusLed( LedColor color ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetExtStatusLED( color.nativeValue ) );
	}

	public static void setBuzzer( BuzzerSettings settings ) throws PsaException {
		PageScanApiNative.TPSABuzzerSettings2.ByValue s = new PageScanApiNative.TPSABuzzerSettings2.ByValue();
		// Volume is narrowed to a byte, and GetBuzzer reads it back unsigned, so 200 round-trips
		// as 200 while 300 comes back as 44.
		s.Volume = (byte)settings.Volume;
		s.Duration = settings.Duration;
		s.HighTime = settings.HighTime;
		s.LowTime = settings.LowTime;

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetBuzzerSettings2( s ) );
	}

	public static BuzzerSettings GetBuzzer() throws PsaException {
		BuzzerSettings settings = new BuzzerSettings();
		PageScanApiNative.TPSABuzzerSettings2 s = new PageScanApiNative.TPSABuzzerSettings2();

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_GetBuzzerSettings2( s ) );

		settings.Volume = s.Volume & 0xFF;
		settings.Duration = s.Duration;
		settings.HighTime = s.HighTime;
		settings.LowTime = s.LowTime;

		return settings;
	}

	public static void useBuzzer() throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_UseBuzzer() );
	}

	/**
	 * Returns the image itself when it is already TYPE_3BYTE_BGR. Otherwise it draws the image
	 * into a new BGR image of the same size, which needs the width and height to be known when
	 * getWidth(null) is called.
	 */
	static BufferedImage toBufferedImage( Image img ){
		if ( img instanceof BufferedImage && ((BufferedImage)img).getType() == BufferedImage.TYPE_3BYTE_BGR ){
			return (BufferedImage) img;
		}

		BufferedImage bimage = new BufferedImage( img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_3BYTE_BGR );		
		Graphics2D bGr = bimage.createGraphics();
		bGr.drawImage( img, 0, 0, null );
		bGr.dispose();

		return bimage;
	}

	static byte[] imageToRawRgb(Image image, Pair<Integer> dims) {
		BufferedImage bim = toBufferedImage( image );
		// In TYPE_3BYTE_BGR the raster bytes run blue, green, red for each pixel, so the loop
		// swaps the first and third byte of every triple. For example, B,G,R of 10,20,30 becomes
		// 30,20,10 in RGB order. upper rounds the length down to whole pixels.
		byte[] orig = ( (DataBufferByte)bim.getRaster().getDataBuffer() ).getData();
		byte[] data = new byte[ orig.length ];

		int upper = ( data.length / 3 ) * 3;
		for ( int index = 0; index < upper; index += 3 ) {
			data[ index + 0 ] = orig[ index + 2 ];
			data[ index + 1 ] = orig[ index + 1 ];
			data[ index + 2 ] = orig[ index + 0 ];
		}

		// dims is an out parameter that receives the width in x and the height in y when it is not
		// null.
		if ( dims != null ) {
			dims.x = bim.getWidth();
			dims.y = bim.getHeight();
		}

		return data;
	}

	/**
	 * Converts the image to packed RGB and stores it at the given page and position, passing the
	 * byte length and the height to native code.
	 */
	public	static void storeDisplay( int page, int position, Image image ) throws PsaException {
		Pair<Integer> dims = new Pair<Integer>( 0, 0 );
		byte[] data = imageToRawRgb( image, dims );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_StoreDisplayImage(
						page, position, data, data.length, dims.y ) );
	}

	public static void storeDisplay( int page, int position, byte[] data, int width, int height ) throws PsaException  {
		// Packed RGB needs exactly three bytes per pixel; for example, 320 by 240 needs 230400
		// bytes. Any other length is rejected through PsaException.assertTrue before native code
		// is called.
		PsaException.assertTrue( (width * height * 3 == data.length),
				"Arguments do not satisfy condition width * height * 3 == data.length" );
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_StoreDisplayImage(
						page, position, data, data.length, height ) );
	}

	static CharsetEncoder enc;

	/**
	 * ISO-8859-1 maps every char to one byte, so len bytes hold the text and the extra byte is the
	 * NUL; for example, "Hi" becomes H, i, 0.
	 */
	static byte[] stringToNullTerminatedLatin1( String message ) {
		int len = message.length();

		byte[] b = new byte[ len + 1 ];
		ByteBuffer bbuf = ByteBuffer.wrap(b);
		enc.encode(CharBuffer.wrap(message), bbuf, true );
		// Written explicitly so the terminator stays in place even when encoding fills fewer bytes
		// than len.
		b[ len ] = 0;
		return b;
	}

	public static void showDisplay( String message ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_SetDisplayText( stringToNullTerminatedLatin1( message ) ) );
	}

	/**
	 * Shows an image stored earlier with storeDisplay at the same page and position.
	 */
	public static void showDisplay( int page, int position) throws PsaException  {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ShowDisplayImage(page,position) );
	}

	public static void showDisplay( Image image ) throws PsaException  {
		Pair<Integer> dims = new Pair<Integer>( 0, 0 );
		byte[] data = imageToRawRgb( image, dims );

		// Shows the converted image directly without storing it. Arguments go in the order data,
		// length, height, as in storeDisplay.
		PsaException.assertSuccess( NATIVEINSTANCE.PSA_ShowDisplayImageNoStore(
			data, data.length, dims.y ) );
	}

	/**
	 * The width lands in x and the height in y.
	 */
	public static Pair<Integer> getDisplayDimensions() throws PsaException {
		Pair<Integer> dims = new Pair<Integer>( 0, 0 );

		IntByReference w = new IntByReference( 0 );
		IntByReference h = new IntByReference( 0 );

		PsaException.assertSuccess(
			 	NATIVEINSTANCE.PSA_GetDisplayDimensions( w, h ) );

		dims.x = w.getValue();
		dims.y = h.getValue();

		return dims;
	}

	/**
	 * Shows a stored image together with text encoded as NUL-terminated Latin-1.
	 */
	public static void showDisplay( int page, int position, String message ) throws PsaException {
		PsaException.assertSuccess( NATIVEINSTANCE.PSA_ShowDisplayImageAndText(
				page, position, stringToNullTerminatedLatin1( message ) ) );
	}

	public static void showDisplay( Image image, String message ) throws PsaException {
		Pair<Integer> dims = new Pair<Integer>( 0, 0 );
		byte[] data = imageToRawRgb( image, dims );

		// This native call takes the height before the byte length, the reverse of
		// PSA_StoreDisplayImage.
		PsaException.assertSuccess( NATIVEINSTANCE.PSA_ShowDisplayImageNoStoreAndText(
				data, dims.y, data.length, stringToNullTerminatedLatin1( message ) ) );
	}

	/**
	 * Sends caller-supplied packed RGB together with the text, and only height and data.length
	 * reach native code.
	 */
	public static void showDisplay( byte[] data, int width, int height, String message ) throws PsaException {
		PsaException.assertSuccess( NATIVEINSTANCE.PSA_ShowDisplayImageNoStoreAndText(
			data, height, data.length, stringToNullTerminatedLatin1( message ) ) );
	}

	/**
	 * Parameter order flips here: the Java method takes resolution first, while the native call
	 * takes light first.
	 */
	public static void ambientLightAnalyze( ScanResolution resolution, LightSource light ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_AmbientLightAnalyze(
						light.nativeValue, resolution.nativeValue ) );
	}

	/**
	 * The result starts at 0.0, which is what returns if native code writes nothing on success.
	 */
	public static double ambientLightEstimateArtifacts() throws PsaException {
		DoubleByReference res = new DoubleByReference( 0.0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_AmbientLightEstimateArtifacts( res ) );

		return res.getValue();
	}

	public static void thumbnailSetExposureFactor( double factor ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailSetExposureFactor( factor ) );
	}

	/**
	 * Same request-then-fetch sequence as the image calls. The result is tagged Raw and Gray8Bits,
	 * one byte per pixel.
	 */
	public static ImageData thumbnailRequestRaw() throws PsaException {
		IntByReference Width = new IntByReference( 0 );
		IntByReference Height = new IntByReference( 0 );
		NativeLongByReference size = new NativeLongByReference( new NativeLong( 0 ) );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailRequest(
						Width, Height, size ) );

		byte[] imageBuffer = new byte[ size.getValue().intValue() ];

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailGetImage(
						imageBuffer, size.getValue() ) );

		ImageData data = new ImageData();
		data.data = imageBuffer;
		data.width = Width.getValue();
		data.height = Height.getValue();
		data.fileType = ImageFileType.Raw;
		data.pixelFormat = PixelFormat.Gray8Bits;

		return data;
	}

	public static BufferedImage thumbnailRequest() throws PsaException {
		IntByReference Width = new IntByReference( 0 );
		IntByReference Height = new IntByReference( 0 );
		NativeLongByReference size = new NativeLongByReference( new NativeLong( 0 ) );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailRequest(
						Width, Height, size ) );

		byte[] imageBuffer = new byte[ size.getValue().intValue() ];

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailGetImage(
						imageBuffer, size.getValue() ) );

		// A TYPE_BYTE_GRAY raster holds exactly width times height bytes, such as 19200 for 160 by
		// 120, and the copy needs the native size to fit in it.
		BufferedImage image = new BufferedImage(
				Width.getValue(), Height.getValue(), BufferedImage.TYPE_BYTE_GRAY );
		byte[] data = ( (DataBufferByte)image.getRaster().getDataBuffer() ).getData();
		System.arraycopy( imageBuffer, 0, data, 0, imageBuffer.length );

		return image;
	}

	/**
	 * Native order is ppm X, ppm Y, width, height, while ResolutionInfo takes width and height
	 * first.
	 */
	public static ResolutionInfo thumbnailGetResolutionInfo() throws PsaException {
		IntByReference ImageWidth = new IntByReference( 0 );
		IntByReference ImageHeight = new IntByReference( 0 );
		IntByReference PixelPerMeterX = new IntByReference( 0 );
		IntByReference PixelPerMeterY = new IntByReference( 0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailGetResolutionInfo(
						PixelPerMeterX, PixelPerMeterY, ImageWidth, ImageHeight ) );

		return new ResolutionInfo(
				ImageWidth.getValue(),
				ImageHeight.getValue(),
				PixelPerMeterX.getValue(),
				PixelPerMeterY.getValue() );
	}

	public static double thumbnailAmbientEstimateArtifacts() throws PsaException {
		DoubleByReference res = new DoubleByReference( 0.0 );

		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ThumbnailAmbientEstimateArtifacts( res ) );

		return res.getValue();
	}

	/**
	 * Clears the image stored at the given page and position.
	 */
	public static void clearDisplay( int page, int position ) throws PsaException {
		PsaException.assertSuccess(
				NATIVEINSTANCE.PSA_ClearDisplayImage( page, position ) );
	}
}
