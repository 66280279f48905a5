/*
 * Builds tiny chart files for the tests: index() writes the index text with its outline and map
 * block, and write() renders a two-colour tile and zips it with that text, so callers pair them as
 * write(file, index(...), north, south).
 */
package com.valsania.scannav;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes small chart files (.snmap: a zip of an "index" text and one PNG tile) for the tests.
 * Read-only for other test classes.
 */
public final class TestCharts {
	/** Side of the square tile, in pixels. */
	public static final int SIZE = 256;

	/**
	 * Holds only static helpers.
	 */
	private TestCharts() {
	}

	/**
	 * Index of a north-up chart whose SIZE x SIZE image spans west..east and north..south
	 * (degrees), with its outline on the image corners unless the first extra line is a NavPt. Extra lines
	 * go before the map block.
	 */
	public static String index(String name, int origScale, double west, double north, double east, double south,
			String... extra) {
		StringBuilder b = new StringBuilder("SCNV 1\nMAPNAME=" + name + "\nORIGSCALE=" + origScale + "\n");
		// Bounds are degrees times 60000, rounded: west -1.3 gives -78000, north 46.2 gives
		// 2772000.
		b.append(String.format(Locale.US, "GREF=0 0 %d %d 1000 %d %d %d %d\n", SIZE, SIZE, Math.round(west * 60000),
				Math.round(north * 60000), Math.round(east * 60000), Math.round(south * 60000)));
		// Extra NavPt lines replace the outline on the image corners.
		if (extra.length == 0 || !extra[0].startsWith("NavPt="))
			b.append("NavPt=0 0\nNavPt=" + SIZE + " 0\nNavPt=" + SIZE + " " + SIZE + "\nNavPt=0 " + SIZE + "\n");
		for (String line : extra)
			b.append(line).append('\n');
		// The map block always comes last, naming tile.png as the image.
		b.append("<<MAP\nFICHIER=tile.png\nTAILLE=" + SIZE + " " + SIZE + "\nTRANSF=0 0 0 0 00000000 00000000\n>>\n");
		return b.toString();
	}

	/**
	 * Writes a chart zip holding the index and tile.png, whose northern half has the colour north
	 * and southern half the colour south (ARGB). MLChart draws a tile's first row at its southern
	 * edge (tiles are stored bottom-up), so north is the lower half of the PNG.
	 */
	public static File write(File file, String index, int north, int south) throws IOException {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		// Rows y < 128 take the south colour and rows 128..255 the north colour, matching the
		// bottom-up storage.
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				img.setRGB(x, y, y < SIZE / 2 ? south : north);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// Creates folders such as TEST1 for nested chart paths; the result is not checked, as the
		// folder may already exist.
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("index"));
			// ISO-8859-1 maps each char to one byte, which keeps the index as the plain text built
			// above.
			zip.write(index.getBytes(StandardCharsets.ISO_8859_1));
			zip.putNextEntry(new ZipEntry("tile.png"));
			zip.write(png.toByteArray());
		}
		return file;
	}
}
