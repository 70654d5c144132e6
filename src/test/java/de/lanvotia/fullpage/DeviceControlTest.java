/*
 * Exercises the device-control calls of Api against a device kept as a folder. Each test begins
 * with Device.connect, which empties that folder, connects when needed and resets, and each ends
 * by switching logging off so a list from Device.log stops growing. The tests cover log levels,
 * connection states and the Result each wrong state raises, identity and resolution figures, typed
 * property reads with fallbacks, the clock, configuration and firmware uploads, and LED and buzzer
 * settings read back and logged.
 */
package de.lanvotia.fullpage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeviceControlTest {

	@BeforeEach
	void connect() throws Exception {
		Device.connect();
	}

	@AfterEach
	void quiet() {
		Api.setLogging( null, LogLevel.Off );
	}

	/**
	 * Holds the list's lock while streaming, since the list from Device.log is synchronized and
	 * the library may append from another thread; a line matches only if it carries both the level
	 * word and the text.
	 */
	private static boolean logged( List<String> lines, String level, String text ) {
		synchronized ( lines ) {
			return lines.stream().anyMatch( l -> l.contains( level ) && l.contains( text ) );
		}
	}

	@Test
	void loggingSendsFailuresAndKeepsToTheLevel() throws Exception {
		List<String> lines = Device.log( LogLevel.Info );
		// DeviceVid holds an integer, so reading it as a double fails, and the failure reaches the
		// log as an ERROR line even at level Info.
		assertThrows( PsaException.class, () -> Api.getPropertyDouble( PropertyKey.DeviceVid ) );
		assertTrue( logged( lines, "ERROR", "PSA_GetPropertyDouble: no double property 0x14" ), lines::toString );

		// At Warn the INFO line that useBuzzer writes, as ledsAndBuzzer shows, is filtered out, so
		// nothing arrives.
		lines = Device.log( LogLevel.Warn );
		Api.useBuzzer();
		assertTrue( lines.isEmpty(), lines::toString );
	}

	@Test
	void connection() throws Exception {
		assertTrue( Api.isDeviceConnected() );
		assertTrue( Api.isDevicePlugged() );
		Api.setAutoReset( true );
		assertTrue( Api.getAutoReset() );
		Api.setAutoReset( false );
		assertFalse( Api.getAutoReset() );
		Api.resetDevice();
		assertTrue( Api.isDeviceConnected() );
		// A reset keeps the connection, so a second connect reports Device_AlreadyConnected rather
		// than succeeding.
		assertEquals( Result.Device_AlreadyConnected, assertThrows( PsaException.class, Api::connectToDevice ).result );

		Api.disconnectFromDevice();
		assertFalse( Api.isDeviceConnected() );
		assertEquals( Result.Device_NotConnected, assertThrows( PsaException.class, Api::getBatteryChargeLevel ).result );

		// Unplugging deletes the folder itself, so the device counts as absent and connecting
		// fails with Device_NotFound and a message naming where it looked.
		Device.unplug();
		assertFalse( Api.isDevicePlugged() );
		PsaException notFound = assertThrows( PsaException.class, Api::connectToDevice );
		assertEquals( Result.Device_NotFound, notFound.result );
		assertTrue( notFound.getMessage().startsWith( "PSA_ConnectToDevice: no device at" ), notFound.getMessage() );
	}

	@Test
	void deviceInformation() throws Exception {
		ApiInfo api = Api.getApiInfo();
		assertEquals( "1.0.0", api.dllVersion );
		assertEquals( 1, api.apiVersion );
		DeviceInfo device = Api.getDeviceInfo();
		assertEquals( 0x1209, device.vid );
		assertEquals( 0x0001, device.pid );
		assertEquals( 0xEFF, device.features );
		assertEquals( api.dllCompileDate, device.compileDate );
		// The compile date reads as a three-letter word, a day padded with a space to two
		// characters, and a four-digit year.
		assertTrue( device.compileDate.matches( "\\w{3} [ \\d]\\d \\d{4}" ), device.compileDate );

		assertEquals( 100, Api.getBatteryChargeLevel() );
		Device.write( "battery", "42" );
		assertEquals( 42, Api.getBatteryChargeLevel() );

		// Rows give width, height and pixels per metre for Low, Default and High; each step
		// doubles all three, so every row spans the same glass, for example 756 / 5906 m ≈ 128 mm
		// by 531 / 5906 m ≈ 90 mm.
		int[][] expected = { { 756, 531, 5906 }, { 1512, 1063, 11811 }, { 3024, 2126, 23622 } };
		ScanResolution[] resolutions = { ScanResolution.Low, ScanResolution.Default, ScanResolution.High };
		for ( int i = 0; i < 3; i++ ) {
			ResolutionInfo info = Api.getResolutionInfo( resolutions[ i ] );
			assertArrayEquals( expected[ i ], new int[] { info.imageWidth, info.imageHeight, info.pixelPerMeterX } );
			assertEquals( info.pixelPerMeterX, info.pixelPerMeterY );
		}

		ScanSettings settings = Api.getScanSettings();
		settings.resolution = ScanResolution.High;
		Api.setScanSettings( settings );
		assertEquals( 23622, (int)Api.getCurrentPixelPerMeter().x );
		assertEquals( 23622, (int)Api.getCurrentPixelPerMeter().y );
	}

	@Test
	void properties() throws Exception {
		assertEquals( "1.0.0", Api.getProperty( PropertyKey.DllVersionString ) );
		assertEquals( "STANDIN-0001", Api.getPropertyString( PropertyKey.DeviceSerialNumber ) );
		assertEquals( 1, Api.getProperty( PropertyKey.DeviceSupportColor, -1 ) );
		assertEquals( 0x1209, Api.getProperty( PropertyKey.DeviceVid, -1 ) );

		// Without a fallback the general getter returns a string property as text and null for an
		// integer one; with a fallback the overload follows the fallback's type and returns the
		// fallback when the property has another type, while getPropertyDouble throws instead.
		assertNull( Api.getProperty( PropertyKey.DeviceVid ) );
		assertEquals( "none", Api.getProperty( PropertyKey.DevicePcbRevision, "none" ) );
		assertEquals( 7, Api.getProperty( PropertyKey.DeviceSerialNumber, 7 ) );
		assertEquals( 2.5, Api.getProperty( PropertyKey.DeviceVid, 2.5 ) );
		assertEquals( Result.Fail, assertThrows( PsaException.class, () -> Api.getPropertyDouble( PropertyKey.DeviceVid ) ).result );
	}

	@Test
	void clock() throws Exception {
		GregorianCalendar set = new GregorianCalendar( 2028, Calendar.FEBRUARY, 29, 13, 45, 30 );
		// The set time is a leap day, and reading back allows up to five seconds of drift because
		// the clock keeps running between the two calls.
		Api.setRealTimeClock( set );
		long drift = Api.getRealTimeClock().getTimeInMillis() - set.getTimeInMillis();
		assertTrue( drift >= 0 && drift < 5000, "drift " + drift );

		// a Julian leap day: no such date on the device's Gregorian calendar
		GregorianCalendar invalid = new GregorianCalendar( 1500, Calendar.FEBRUARY, 29 );
		assertEquals( Result.Fail, assertThrows( PsaException.class, () -> Api.setRealTimeClock( invalid ) ).result );
	}

	@Test
	void configurationAndUpdates() throws Exception {
		// After Device.connect empties the folder and resets, there is no configuration yet, so
		// reading it throws.
		assertEquals( "Zero length configuration.", assertThrows( PsaException.class, Api::getPentaConfig ).getMessage() );
		Api.setPentaConfig( new byte[] { 1, 2, 3 } );
		assertArrayEquals( new byte[] { 1, 2, 3 }, Api.getPentaConfig() );
		Api.updateDevice( DeviceUpdateType.Configuration, new byte[] { 9, 8 } );
		assertArrayEquals( new byte[] { 9, 8 }, Api.getPentaConfig() );

		List<String> lines = Device.log( LogLevel.Info );
		// The two records and their newlines come to 15 + 1 + 11 + 1 = 28 bytes, the count the
		// INFO line reports; input that does not begin as Intel HEX is rejected.
		Api.updateFirmware( ":020000040000FA\n:00000001FF\n".getBytes( StandardCharsets.US_ASCII ) );
		assertTrue( logged( lines, "INFO", "firmware: 28 bytes of Intel HEX" ), lines::toString );
		assertThrows( PsaException.class, () -> Api.updateFirmware( new byte[] { 0x7F, 'E', 'L', 'F' } ) );
	}

	@Test
	void ledsAndBuzzer() throws Exception {
		// LED 0 is set disabled, green and permanent, LED 1 enabled, purple and flashing, with
		// each timing raised by the index, so the read-back loop can tell the two apart.
		for ( int i = 0; i < 2; i++ ) {
			LedSettings led = new LedSettings();
			led.Enabled = i == 1;
			led.Color = i == 1 ? LedColor.Purple : LedColor.Green;
			led.Usage = i == 1 ? LedUsage.Flashing : LedUsage.Permanent;
			led.Duration = 1000 + i;
			led.HighTime = 200 + i;
			led.LowTime = 300 + i;
			Api.setStatusLed( i == 1, led );
		}
		for ( int i = 0; i < 2; i++ ) {
			LedSettings led = Api.getStatusLed( i == 1 );
			assertEquals( i == 1, led.Enabled );
			assertEquals( i == 1 ? LedColor.Purple : LedColor.Green, led.Color );
			assertEquals( i == 1 ? LedUsage.Flashing : LedUsage.Permanent, led.Usage );
			assertArrayEquals( new int[] { 1000 + i, 200 + i, 300 + i }, new int[] { led.Duration, led.HighTime, led.LowTime } );
		}

		BuzzerSettings buzzer = new BuzzerSettings();
		buzzer.Volume = 70;
		buzzer.Duration = 500;
		buzzer.HighTime = 100;
		buzzer.LowTime = 50;
		Api.setBuzzer( buzzer );
		BuzzerSettings back = Api.GetBuzzer();
		assertArrayEquals( new int[] { 70, 500, 100, 50 }, new int[] { back.Volume, back.Duration, back.HighTime, back.LowTime } );

		List<String> lines = Device.log( LogLevel.Info );
		Api.useStatusLed( true );
		Api.setExtStatusLed( LedColor.Red );
		Api.useBuzzer();
		// The log shows enum settings as numbers, colour 5 and usage 3 for LED 1's purple and
		// flashing, and useStatusLed(true) reports LED 1's stored values.
		assertTrue( logged( lines, "INFO", "status LED 1: enabled 1, color 5, usage 3, duration 1001, high 201, low 301" ), lines::toString );
		assertTrue( logged( lines, "INFO", "external status LED: pattern 1" ), lines::toString );
		assertTrue( logged( lines, "INFO", "buzzer: volume 70, duration 500, high 100, low 50" ), lines::toString );
	}
}
