/*
 * Checks that changes in the device folder reach the registered callbacks, and that display calls
 * leave the shown picture and text as display.ppm and display.txt in that folder. Callbacks arrive
 * on other threads, so the test waits on latches with a five-second limit and passes values back
 * through atomic references. Every handler is cleared after each test so that folder changes made
 * by later tests release no stale latch.
 */
package de.lanvotia.fullpage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.jna.Native;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EventsAndDisplayTest {

	@BeforeEach
	void connect() throws Exception {
		Device.connect();
	}

	@AfterEach
	void noHandlers() {
		Api.setupOnDevicePlugCallback( null );
		Api.setupOnDocumentCallback( null );
		Api.setupOnDocumentRemove( null );
		Api.setupOnOcr( null );
		Api.setupOnBarcode( null );
		Api.setupOnMsr( null );
		Api.setupOnTouchDisplay( null );
	}

	static void await( CountDownLatch latch, String what ) throws InterruptedException {
		assertTrue( latch.await( 5, TimeUnit.SECONDS ), what );
	}

	@Test
	void eventsFromTheDeviceFolder() throws Exception {
		// the record that hands the callbacks over: four packed function pointers
		assertEquals( 4 * Native.POINTER_SIZE, new PageScanApiNative.TPSANotification().size() );

		CountDownLatch unplugged = new CountDownLatch( 1 ), plugged = new CountDownLatch( 1 );
		// One handler serves both directions: true counts down the plugged latch, false the
		// unplugged one.
		Api.setupOnDevicePlugCallback( p -> ( p ? plugged : unplugged ).countDown() );
		File away = new File( Device.DIR.getPath() + ".away" );
		// Renaming the folder away reads as unplugging and drops the connection; renaming it back
		// reads as plugging in, but the connection has to be opened again by hand.
		assertTrue( Device.DIR.renameTo( away ) );
		await( unplugged, "unplugged" );
		assertFalse( Api.isDeviceConnected() );
		assertTrue( away.renameTo( Device.DIR ) );
		await( plugged, "plugged" );
		Api.connectToDevice();

		// The read latch starts at four, one count per OCR, barcode, card and touch handler, so it
		// opens once all four have fired, in any order.
		CountDownLatch inserted = new CountDownLatch( 1 ), removed = new CountDownLatch( 1 ), read = new CountDownLatch( 4 );
		AtomicReference<String> mrz = new AtomicReference<String>();
		AtomicReference<byte[]> barcode = new AtomicReference<byte[]>(), card = new AtomicReference<byte[]>();
		AtomicReference<String> touch = new AtomicReference<String>();
		Api.setupOnDocumentCallback( inserted::countDown );
		Api.setupOnDocumentRemove( removed::countDown );
		Api.setupOnOcr( text -> { mrz.set( text ); read.countDown(); } );
		Api.setupOnBarcode( data -> { barcode.set( data ); read.countDown(); } );
		Api.setupOnMsr( data -> { card.set( data ); read.countDown(); } );
		Api.setupOnTouchDisplay( ( type, x, y ) -> { touch.set( type + " " + x + " " + y ); read.countDown(); } );

		// The text files go in before the picture, so they already exist when the document
		// appears.
		Device.write( "document.mrz", "IDUTO<<ERIKSSON" );
		Device.write( "document.barcode", "Ωmega" );
		ScanTest.lay();
		await( inserted, "inserted" );
		// Deleting the picture counts as taking the document away.
		Device.file( "document.ppm" ).delete();
		await( removed, "removed" );
		Device.write( "card.msr", ";4111111111111111=2512?" );
		Device.write( "touch", "1 0.25 0.75" );
		await( read, "read" );
		assertEquals( "IDUTO<<ERIKSSON", mrz.get() );
		// Barcode and card data come back as the UTF-16LE bytes of the file's text, not the UTF-8
		// bytes Device.write stored.
		assertArrayEquals( "Ωmega".getBytes( StandardCharsets.UTF_16LE ), barcode.get() );
		assertArrayEquals( ";4111111111111111=2512?".getBytes( StandardCharsets.UTF_16LE ), card.get() );
		// The touch file's leading 1 arrives as type Down, with the coordinates passed through
		// unchanged.
		assertEquals( "Down 0.25 0.75", touch.get() );
	}

	static BufferedImage filled( int width, int height, int rgb ) {
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = image.createGraphics();
		g.setColor( new Color( rgb ) );
		g.fillRect( 0, 0, width, height );
		g.dispose();
		return image;
	}

	static byte[] rgb( int pixels, int rgb ) {
		byte[] data = new byte[ pixels * 3 ];
		for ( int i = 0; i < data.length; i++ )
			data[ i ] = (byte)( rgb >> ( 16 - i % 3 * 8 ) );
		return data;
	}

	static String shownText() throws Exception {
		// Read as ISO-8859-1, one byte per character, which the umlaut and sharp s in the display
		// texts rely on.
		return new String( Files.readAllBytes( Device.file( "display.txt" ).toPath() ), StandardCharsets.ISO_8859_1 );
	}

	static void assertShown( int rows, int colour, String text ) throws Exception {
		byte[] ppm = Files.readAllBytes( Device.file( "display.ppm" ).toPath() );
		// The width stays 320 in each case here, while the row count follows the image given, as
		// the 240-, 100-, 50-, 10- and 20-row cases show.
		String header = "P6\n320 " + rows + "\n255\n";
		assertEquals( header, new String( ppm, 0, header.length(), StandardCharsets.US_ASCII ) );
		assertArrayEquals( rgb( 320 * rows, colour ), Arrays.copyOfRange( ppm, header.length(), ppm.length ) );
		if ( text != null )
			assertEquals( text, shownText() );
	}

	@Test
	void display() throws Exception {
		Pair<Integer> dimensions = Api.getDisplayDimensions();
		assertArrayEquals( new int[] { 320, 240 }, new int[] { dimensions.x, dimensions.y } );
		Api.showDisplay( "Bitte warten" );
		assertEquals( "Bitte warten", shownText() );

		Api.storeDisplay( 1, 2, filled( 320, 240, 0x336699 ) );
		Api.showDisplay( 1, 2 );
		assertShown( 240, 0x336699, null );
		Api.showDisplay( 1, 2, "Grüße" );
		assertShown( 240, 0x336699, "Grüße" );
		// Clearing the stored slot makes showing it again throw.
		Api.clearDisplay( 1, 2 );
		assertThrows( PsaException.class, () -> Api.showDisplay( 1, 2 ) );

		Api.showDisplay( filled( 320, 100, 0x102030 ) );
		assertShown( 100, 0x102030, null );
		Api.showDisplay( filled( 320, 50, 0x405060 ), "Danke" );
		assertShown( 50, 0x405060, "Danke" );
		Api.storeDisplay( 3, 0, rgb( 320 * 10, 0x708090 ), 320, 10 );
		Api.showDisplay( 3, 0 );
		assertShown( 10, 0x708090, null );
		Api.showDisplay( rgb( 320 * 20, 0xA0B0C0 ), 320, 20, "Ende" );
		assertShown( 20, 0xA0B0C0, "Ende" );

		// Five bytes against the expected 320 * 10 * 3 = 9600 break the size rule the message
		// quotes.
		assertEquals( "Arguments do not satisfy condition width * height * 3 == data.length",
				assertThrows( PsaException.class, () -> Api.storeDisplay( 4, 0, new byte[ 5 ], 320, 10 ) ).getMessage() );
	}
}
