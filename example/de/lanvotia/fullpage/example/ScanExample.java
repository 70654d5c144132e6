/*
 * Connects to the scanner, prints device and driver details, waits until a document lies on the
 * glass and scans it once. From that single scan it saves two visible-light clips into the folder
 * named by the first argument, or the working directory: the whole document as PNG and the face as
 * JPEG. It then prints the OCR text and the clipped shape and size, shows a message and
 * disconnects, with every query made after connecting and every image read after the scan.
 */
package de.lanvotia.fullpage.example;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import de.lanvotia.fullpage.Api;
import de.lanvotia.fullpage.ApiInfo;
import de.lanvotia.fullpage.DeviceInfo;
import de.lanvotia.fullpage.ImageClipping;
import de.lanvotia.fullpage.ImageData;
import de.lanvotia.fullpage.ImageFileType;
import de.lanvotia.fullpage.ImageOptimize;
import de.lanvotia.fullpage.LightSource;
import de.lanvotia.fullpage.LogLevel;
import de.lanvotia.fullpage.Pair;

/**
 * Scans the document on the glass and writes its picture (PNG) and face (JPEG) into the folder given as the
 * argument.
 */
public class ScanExample {

	public static void main( String[] args ) throws Exception {
		File folder = new File( args.length > 0 ? args[ 0 ] : "." );
		folder.mkdirs();

		Api.setLogging( System.out::println, LogLevel.Info );
		Api.connectToDevice();

		DeviceInfo device = Api.getDeviceInfo();
		System.out.printf( "Device %04X:%04X, version %d, built %s %s%n",
				device.vid, device.pid, device.version, device.compileDate, device.compileTime );
		ApiInfo api = Api.getApiInfo();
		System.out.printf( "Driver %s, API %d, built %s %s%n",
				api.dllVersion, api.apiVersion, api.dllCompileDate, api.dllCompileTime );

		// The callback is registered before the presence check, so a document laid down between
		// the check and the await still releases the latch.
		final CountDownLatch placed = new CountDownLatch( 1 );
		Api.setupOnDocumentCallback( placed::countDown );
		if ( !Api.isDocumentPresent() ) {
			System.out.println( "Place a document on the glass." );
			placed.await();
		}

		Api.scan();
		write( new File( folder, "document.png" ),
				Api.getImageBytes( LightSource.Visible, ImageOptimize.Best, ImageFileType.Png, ImageClipping.Document ) );
		write( new File( folder, "face.jpg" ),
				Api.getImageBytes( LightSource.Visible, ImageOptimize.Best, ImageFileType.Jpeg, ImageClipping.Face ) );

		System.out.println( "MRZ: " + Api.getOcrPc() );
		Pair<Double> size = Api.getClippedDocumentSizeMillimeters();
		System.out.printf( "Shape: %s, %.1f x %.1f mm%n", Api.getClippedDocumentShape(), size.x, size.y );

		Api.showDisplay( "Thank you" );
		Api.disconnectFromDevice();
	}

	static void write( File file, ImageData image ) throws Exception {
		// Writes the encoded bytes as they come, creating or overwriting the file.
		Files.write( file.toPath(), image.data );
		System.out.println( "Wrote " + file );
	}
}
