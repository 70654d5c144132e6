/*
 * Drives scans from PPM pictures laid into the device folder, 128 x 90 pixels at one pixel per
 * millimetre, and checks the images, clipping, document checks, ambient-light figures, thumbnails
 * and read-out data that follow. Each test starts connected at Low, where the glass becomes 756 x
 * 531 pixels, so a source position scales by 756 / 128 ≈ 5.91 across and 531 / 90 = 5.9 down.
 * Encoder settings changed by a test go back to 80 and 5 afterwards.
 */
package de.lanvotia.fullpage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scanning a 128 x 90 pixel picture of the glass (a pixel a millimetre): an 86 x 54 mm document with a red mark.
 */
class ScanTest {

	/**
	 * Rectangles are x, y, width, height in source pixels, so MARK lies inside BOX, spanning
	 * 14..24 across and 30..50 down.
	 */
	static final int[] BOX = { 10, 20, 86, 54 };
	static final int[] MARK = { 14, 30, 10, 20 };
	static final int PAPER = 0xC8C8C8, RED = 0xFF0000;
	// the glass at Low: 756 x 531 pixels; the document box from (60, 118), 507 x 319 pixels
	static final int WIDTH = 756, HEIGHT = 531;

	@BeforeEach
	void connect() throws Exception {
		Device.connect();
		resolution( ScanResolution.Low );
	}

	@AfterEach
	void defaults() {
		Api.setJpegQuality( 80 );
		Api.setPngCompression( 5 );
	}

	static void resolution( ScanResolution resolution ) throws PsaException {
		ScanSettings settings = Api.getScanSettings();
		settings.resolution = resolution;
		Api.setScanSettings( settings );
	}

	/**
	 * name picks the light: document.ppm serves the visible image, document.uv.ppm and
	 * document.ir.ppm the others; Device.write renames from a .part file, so the picture appears
	 * under its name only once complete.
	 */
	static void lay( String name, int glass, int[] box, int paper, int[] mark, int markColour ) throws Exception {
		Device.write( name, Device.ppm( 128, 90, glass, box, paper, mark, markColour ) );
	}

	static void lay() throws Exception {
		lay( "document.ppm", 0, BOX, PAPER, MARK, RED );
	}

	static byte[] bytes( ImageFileType type, ImageClipping clipping ) throws PsaException {
		return Api.getImageBytes( LightSource.Visible, ImageOptimize.Best, type, clipping ).data;
	}

	static void assertColour( int expected, BufferedImage image, int x, int y, int tolerance ) {
		int actual = image.getRGB( x, y );
		// Checks blue, green and red one byte at a time against the tolerance; the loop stops at
		// 24 bits, so alpha is ignored.
		for ( int shift = 0; shift < 24; shift += 8 ) {
			int difference = ( ( expected >> shift ) & 0xFF ) - ( ( actual >> shift ) & 0xFF );
			assertTrue( Math.abs( difference ) <= tolerance, String.format( "%06X at %d,%d", actual & 0xFFFFFF, x, y ) );
		}
	}

	/**
	 * Rebuilds an image from packed RGB triples in row order, starting at offset so a PPM header
	 * can be skipped.
	 */
	static BufferedImage fromRgb( byte[] rgb, int offset, int width, int height ) {
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		for ( int i = 0; i < width * height; i++ ) {
			int p = offset + i * 3;
			image.setRGB( i % width, i / width, ( rgb[ p ] & 0xFF ) << 16 | ( rgb[ p + 1 ] & 0xFF ) << 8 | ( rgb[ p + 2 ] & 0xFF ) );
		}
		return image;
	}

	@Test
	void scanSettingsAndScan() throws Exception {
		ScanSettings settings = new ScanSettings();
		settings.infrared.use = true;
		settings.infrared.ambientLightElimination = true;
		settings.visible.use = true;
		settings.ultraviolet.ambientLightElimination = true;
		settings.ultravioletVisible.use = true;
		settings.resolution = ScanResolution.High;
		Api.setScanSettings( settings );
		ScanSettings back = Api.getScanSettings();
		// Only the flags set true come back true; ultraviolet keeps its ambient-light flag
		// although it is not used, so each flag is stored on its own.
		assertArrayEquals( new boolean[] { true, true, true, false, false, true, true, false },
				new boolean[] { back.infrared.use, back.infrared.ambientLightElimination, back.visible.use,
						back.visible.ambientLightElimination, back.ultraviolet.use, back.ultraviolet.ambientLightElimination,
						back.ultravioletVisible.use, back.ultravioletVisible.ambientLightElimination } );
		assertEquals( ScanResolution.High, back.resolution );

		assertFalse( Api.isDocumentPresent() );
		assertEquals( "PSA_Scan: no document on the glass", assertThrows( PsaException.class, Api::scan ).getMessage() );
		lay();
		assertTrue( Api.isDocumentPresent() );
		Api.scan();
	}

	@Test
	void imagesInEveryFormat() throws Exception {
		lay();
		Api.scan();
		ImageData raw = Api.getImageBytes( LightSource.Visible, ImageOptimize.Best, ImageFileType.Raw, ImageClipping.None );
		assertArrayEquals( new int[] { WIDTH, HEIGHT, WIDTH * HEIGHT * 3 }, new int[] { raw.width, raw.height, raw.data.length } );
		// (112, 236) maps back to about (18.96, 40) in the source, inside the mark, so the raw
		// pixel is exactly red.
		assertColour( RED, fromRgb( raw.data, 0, WIDTH, HEIGHT ), 112, 236, 0 );

		byte[] ppm = bytes( ImageFileType.Ppm, ImageClipping.None );
		String header = "P6\n756 531\n255\n";
		assertEquals( header, new String( ppm, 0, header.length(), StandardCharsets.US_ASCII ) );
		assertColour( RED, fromRgb( ppm, header.length(), WIDTH, HEIGHT ), 112, 236, 0 );

		for ( ImageFileType type : new ImageFileType[] { ImageFileType.Bmp, ImageFileType.Png, ImageFileType.Jpeg } ) {
			BufferedImage image = ImageIO.read( new ByteArrayInputStream( bytes( type, ImageClipping.None ) ) );
			assertArrayEquals( new int[] { WIDTH, HEIGHT }, new int[] { image.getWidth(), image.getHeight() }, type.name() );
			// JPEG is lossy, so each channel may drift by up to 40; (400, 300) maps to about
			// (67.7, 50.8), paper outside the mark, and (20, 20) to about (3.4, 3.4), bare black
			// glass.
			int tolerance = type == ImageFileType.Jpeg ? 40 : 0;
			assertColour( RED, image, 112, 236, tolerance );
			assertColour( PAPER, image, 400, 300, tolerance );
			assertColour( 0, image, 20, 20, tolerance );
		}

		BufferedImage whole = Api.getImage( LightSource.Visible, ImageClipping.None, ImageOptimize.None );
		assertArrayEquals( new int[] { WIDTH, HEIGHT }, new int[] { whole.getWidth(), whole.getHeight() } );
		BufferedImage document = Api.getImage( LightSource.Visible, ImageClipping.Document );
		assertArrayEquals( new int[] { 507, 319 }, new int[] { document.getWidth(), document.getHeight() } );
		// The crop starts at the box origin (60, 118), so (52, 118) here is (112, 236) in the full
		// image, the same red pixel.
		assertColour( RED, document, 52, 118, 0 );
		assertColour( PAPER, document, 0, 0, 0 );
		BufferedImage face = Api.getImage( LightSource.Visible, ImageClipping.Face );
		assertArrayEquals( new int[] { 162, 224 }, new int[] { face.getWidth(), face.getHeight() } );
		assertColour( RED, face, 32, 55, 0 );
	}

	@Test
	void encodingSettingsExposureAndUnscannedLight() throws Exception {
		lay();
		Api.scan();
		Api.setJpegQuality( 10 );
		int coarse = bytes( ImageFileType.Jpeg, ImageClipping.Document ).length;
		Api.setJpegQuality( 95 );
		assertTrue( coarse < bytes( ImageFileType.Jpeg, ImageClipping.Document ).length );
		Api.setPngCompression( 0 );
		int stored = bytes( ImageFileType.Png, ImageClipping.Document ).length;
		Api.setPngCompression( 9 );
		// Level 9 must shrink the flat-coloured clip below a tenth of the level-0 size.
		assertTrue( bytes( ImageFileType.Png, ImageClipping.Document ).length < stored / 10 );

		// The factor takes effect with the next scan: paper 0xC8 = 200 times 1.2 gives 240 = 0xF0.
		Api.setExposureFactor( LightSource.Visible, 1.2 );
		Api.scan();
		assertColour( 0xF0F0F0, Api.getImage( LightSource.Visible, ImageClipping.None ), 400, 300, 0 );

		assertEquals( Result.Fail, assertThrows( PsaException.class, () -> Api.getImageBytes(
				LightSource.UltravioletVisible, ImageOptimize.Best, ImageFileType.Png, ImageClipping.None ) ).result );
	}

	@Test
	void clipping() throws Exception {
		// At Default the 86 x 54 mm box is recognised as Id1 and measured back in millimetres
		// within 1 mm.
		resolution( ScanResolution.Default );
		lay();
		Api.scan();
		assertEquals( DocumentShape.Id1, Api.getClippedDocumentShape() );
		Pair<Double> size = Api.getClippedDocumentSizeMillimeters();
		assertEquals( 85.6, size.x, 1 );
		assertEquals( 54, size.y, 1 );

		// With no box the picture is all black glass; the file still exists, so the scan runs but
		// finds nothing to clip.
		lay( "document.ppm", 0, null, 0, null, 0 );
		Api.scan();
		assertEquals( DocumentShape.NoClippingFound, Api.getClippedDocumentShape() );
	}

	@Test
	void documentChecks() throws Exception {
		lay();
		Api.scan();
		assertEquals( 0, Api.estimateDocumentMotion( LightSource.Visible ) );
		// The box moves 5 source pixels right without a new scan, so the estimate should be about
		// 5 * 756 / 128 ≈ 29.5 pixels at Low.
		lay( "document.ppm", 0, new int[] { 15, 20, 86, 54 }, PAPER, MARK, RED );
		assertEquals( 5 * WIDTH / 128.0, Api.estimateDocumentMotion( LightSource.Visible ), 1.5 );
		assertFalse( Api.checkUvDullness() );
		assertFalse( Api.checkB900Ink() );

		// Dark paper under ultraviolet and a dark stripe inside the box under infrared, read only
		// after scanning again, turn both checks true.
		lay( "document.uv.ppm", 0, BOX, 0x505050, null, 0 );
		lay( "document.ir.ppm", 0, BOX, PAPER, new int[] { 20, 68, 60, 2 }, 0 );
		Api.scan();
		assertTrue( Api.checkUvDullness() );
		assertTrue( Api.checkB900Ink() );
	}

	@Test
	void ambientLightAndThumbnails() throws Exception {
		lay();
		// The analysis reads the glass without a scan: black glass gives 0, glass of 0x20 = 32
		// gives 32 / 255, and the infrared picture's glass of 16 gives 16 / 255.
		Api.ambientLightAnalyze( ScanResolution.Low, LightSource.Visible );
		assertEquals( 0, Api.ambientLightEstimateArtifacts(), 1e-9 );
		lay( "document.ppm", 0x202020, BOX, PAPER, MARK, RED );
		Api.ambientLightAnalyze( ScanResolution.Low, LightSource.Visible );
		assertEquals( 32 / 255.0, Api.ambientLightEstimateArtifacts(), 0.002 );
		lay( "document.ir.ppm", 0x101010, BOX, PAPER, null, 0 );
		Api.ambientLightAnalyze( ScanResolution.Low, LightSource.Infrared );
		assertEquals( 16 / 255.0, Api.ambientLightEstimateArtifacts(), 0.002 );

		// The thumbnail is a quarter of Low: 756 / 4 = 189, 531 / 4 = 132.75 cut to 132, and 5906
		// / 4 = 1476.5 cut to 1476.
		ResolutionInfo info = Api.thumbnailGetResolutionInfo();
		assertArrayEquals( new int[] { 189, 132, 1476, 1476 },
				new int[] { info.imageWidth, info.imageHeight, info.pixelPerMeterX, info.pixelPerMeterY } );
		ImageData gray = Api.thumbnailRequestRaw();
		assertArrayEquals( new int[] { 189, 132, 189 * 132 }, new int[] { gray.width, gray.height, gray.data.length } );
		assertEquals( PixelFormat.Gray8Bits, gray.pixelFormat );
		// Row 88, column 103 maps to about (69.8, 60) in the source, paper outside the mark, so
		// 200; byte 0 is the glass corner, 32 from the last visible picture.
		assertEquals( 200, gray.data[ 88 * 189 + 103 ] & 0xFF );
		assertEquals( 32, gray.data[ 0 ] & 0xFF );
		assertEquals( 32 / 255.0, Api.thumbnailAmbientEstimateArtifacts(), 0.002 );

		// The thumbnail exposure applies to the next request: the same paper pixel rises from 200
		// to 240.
		Api.thumbnailSetExposureFactor( 1.2 );
		BufferedImage brighter = Api.thumbnailRequest();
		assertEquals( BufferedImage.TYPE_BYTE_GRAY, brighter.getType() );
		assertEquals( 240, brighter.getRaster().getSample( 103, 88, 0 ) );
	}

	@Test
	void ocrBarcodeAndCard() throws Exception {
		String mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10";
		Device.write( "document.mrz", mrz );
		lay();
		Api.scan();
		// The file goes before reading: getOcrPc still returns the text from the scan, while
		// getOcrDevice reads the folder now and gives null until the file returns.
		Device.file( "document.mrz" ).delete();
		assertEquals( mrz, Api.getOcrPc() );
		assertNull( Api.getOcrDevice() );
		Device.write( "document.mrz", "IDUTO" );
		assertEquals( "IDUTO", Api.getOcrDevice() );

		// With no barcode file the result is null; afterwards the barcode comes back as UTF-16LE
		// bytes.
		assertNull( Api.getBarcode() );
		Device.write( "document.barcode", "Straße 42" );
		assertArrayEquals( "Straße 42".getBytes( StandardCharsets.UTF_16LE ), Api.getBarcode() );

		Device.write( "card.msr", "%B4111111111111111^DOE/JOHN^2512?" );
		assertArrayEquals( "%B4111111111111111^DOE/JOHN^2512?".getBytes( StandardCharsets.UTF_16LE ), Api.getMsr() );
		assertFalse( Device.file( "card.msr" ).exists() );
	}
}
