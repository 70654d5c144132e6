package de.lanvotia.fullpage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in's device folder, as the tests lay it out.
 */
final class Device {

	static final File DIR = new File( System.getenv( "PAGESCAN_DEVICE" ) );

	/** An empty, plugged device, connected and reset. */
	static void connect() throws Exception {
		plug();
		if ( !Api.isDeviceConnected() )
			Api.connectToDevice();
		Api.resetDevice();
	}

	static void plug() {
		DIR.mkdirs();
		for ( File f : DIR.listFiles() )
			f.delete();
	}

	static void unplug() {
		plug();
		DIR.delete();
	}

	static File file( String name ) {
		return new File( DIR, name );
	}

	static void write( String name, byte[] data ) throws IOException {
		File part = file( name + ".part" );
		Files.write( part.toPath(), data );
		part.renameTo( file( name ) );
	}

	static void write( String name, String text ) throws IOException {
		write( name, text.getBytes( StandardCharsets.UTF_8 ) );
	}

	/** The lines that the library logs up to maxLevel, from now on. */
	static List<String> log( LogLevel maxLevel ) {
		final List<String> lines = Collections.synchronizedList( new ArrayList<String>() );
		Api.setLogging( lines::add, maxLevel );
		return lines;
	}

	/**
	 * A P6 picture of width x height pixels: gray glass around a document box of the given colour
	 * (x, y, w, h), and inside it a mark of another colour (mx, my, mw, mh).
	 */
	static byte[] ppm( int width, int height, int glass, int[] box, int document, int[] mark, int markColour ) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = String.format( "P6\n%d %d\n255\n", width, height ).getBytes( StandardCharsets.US_ASCII );
		out.write( header, 0, header.length );
		for ( int y = 0; y < height; y++ ) {
			for ( int x = 0; x < width; x++ ) {
				int rgb = inside( box, x, y ) ? ( inside( mark, x, y ) ? markColour : document ) : glass;
				out.write( rgb >> 16 );
				out.write( rgb >> 8 );
				out.write( rgb );
			}
		}
		return out.toByteArray();
	}

	private static boolean inside( int[] r, int x, int y ) {
		return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
	}
}
