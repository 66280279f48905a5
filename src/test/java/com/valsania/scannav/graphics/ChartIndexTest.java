/*
 * Writes small chart files into a temporary folder through TestCharts, loads them with
 * MLChart.load either fully or index-only, and checks parsed metadata, tile placement, the outline
 * in Mercator metres, the scale, and drawing. Failures collect their messages in the static
 * MLChart.pendingErrors, which each test that expects one resets to empty so the next check starts
 * fresh. The later tests turn loaded charts into ChartReference catalogue lines and back, then let
 * ChartManager read a curlib.mlb catalogue and pick charts by target scale and the chart-priority
 * preference.
 */
package com.valsania.scannav.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.valsania.scannav.AppTestBase;
import com.valsania.scannav.R;
import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.TestCharts;
import com.valsania.scannav.charts.ChartManager;
import com.valsania.scannav.charts.ChartReference;
import com.valsania.scannav.geo.GeoUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The chart index parser (MLChart.load) and the per-folder catalogue (curlib.mlb). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartIndexTest extends AppTestBase {
	/**
	 * Chart limits in degrees, west, north, east, south, used by most generated indexes.
	 */
	static final double W = -1.3, N = 46.25, E = -1.0, S = 46.05;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Activity activity;

	@Before
	public void context() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScanNavActivity.setForegroundActivity(activity);
	}

	/**
	 * The two ARGB colours are passed to TestCharts.write for the chart's tiles.
	 */
	File chart(String name, String index) throws IOException {
		return TestCharts.write(new File(tmp.getRoot(), name), index, 0xffff0000, 0xff0000ff);
	}

	/**
	 * The chart is returned even when loading fails, so the caller can still inspect it.
	 */
	MLChart load(File file, boolean parseOnly, boolean expected) {
		MLChart chart = new MLChart();
		assertEquals(expected, chart.load(file.getPath(), parseOnly));
		return chart;
	}

	/** Chart outline in Mercator metres. */
	static RectF outline(MLChart chart) {
		RectF r = new RectF();
		// The outline path's bounds, computed exactly.
		chart.getPath().computeBounds(r, true);
		return r;
	}

	@Test
	public void indexGivesMetadataOutlineTilesAndCalibration() throws Exception {
		// ORIGSCALE is read as hex (0x1F4 is 500), UNKNOWN is ignored without failing the load,
		// and the COMMENT block keeps its lines up to the closing marker.
		String index = "SCNV 1\nORIGSCALE=0x1F4\nSCANRES=254.5 254.5\nSCANDT=2019\nREVDT=2024\nUNKNOWN=1\n"
				+ "GREF=0 0 256 256 1000 -78000 2775000 -60000 2763000\n"
				+ "COMMENT<<\nline 1\nline 2\n>>\nNavPt=0 0\nNavPt=128 0\nNavPt=128 256\nNavPt=0 256\n"
				+ "<<MAP\nFICHIER=tile.png\nTAILLE=128 256\nTRANSF=0 0 0 0 43000000 00000000\nTRANSF=0 0 0 0 00000000 43800000\n>>\n"
				+ "<<MAP\nTAILLE=1 1\n>>\n";
		File file = chart("bay.snmap", index);
		MLChart chart = load(file, false, true);
		assertEquals("bay", chart.getChartName());
		assertEquals(500, chart.getOrigScale());
		assertEquals(254.5f, chart.getScanResolution(), 0);
		assertEquals("2019", chart.getScanDate());
		assertEquals("2024", chart.getRevisionDate());
		assertEquals("line 1\nline 2\n", chart.getComment());
		// One tile (the block without FICHIER adds none), placed by the last TRANSF (y negated) and sized by TAILLE.
		assertEquals(1, chart.children.size());
		float[] v = new float[9];
		chart.children.get(0).getMatrix().getValues(v);
		assertEquals(0, v[Matrix.MTRANS_X], 0);
		// The TRANSF translation with its y sign turned over.
		assertEquals(-256, v[Matrix.MTRANS_Y], 0);
		// TAILLE gives 128 wide and 256 high, stacked above the negated offset: y from -512 to
		// -256.
		assertEquals(new RectF(0, -512, 128, -256), chart.children.get(0).getBounds());
		// The outline (western half) lands on the georeferenced corners, north up.
		double north = GeoUtils.latToMercatorY(N), south = GeoUtils.latToMercatorY(S);
		RectF r = outline(chart);
		assertEquals(GeoUtils.degreesToMeters(W), r.left, 1);
		// The NavPt corners span x 0..128 of a 256-pixel-wide calibration, so the outline ends at
		// the middle longitude.
		assertEquals(GeoUtils.degreesToMeters((W + E) / 2), r.right, 1);
		assertEquals(north, r.top, 1);
		assertEquals(south, r.bottom, 1);
		// Image pixels per Mercator metre: positive, or the chart choice and centring turn round.
		assertEquals(256 / (south - north), chart.getScale(), 1e-6);
		// The index alone (parseOnly) gives the same outline and no tiles.
		MLChart parsed = load(file, true, true);
		assertTrue(parsed.children.isEmpty());
		assertEquals(r, outline(parsed));
	}

	@Test
	public void indexErrorsFailTheLoadWithAMessageOrAreSkipped() throws Exception {
		String good = TestCharts.index("Coast", 50000, W, N, E, S);
		File bad = chart("bad.snmap", good.replace("SCNV", "SCN"));
		// Changing the leading SCNV tag fails even an index-only load, with the path, the message
		// and a newline.
		load(bad, true, false);
		assertEquals(bad.getPath() + ": " + activity.getText(R.string.msg_badchartformat) + "\n", MLChart.pendingErrors);
		MLChart.pendingErrors = "";
		// The native check refuses every key, even after the map block has been read.
		File locked = chart("locked.snmap", good + "KEY=ABCD-1234\n");
		// The key line comes after the map block, so the refusal happens at its late position.
		load(locked, false, false);
		assertEquals(locked.getPath() + ": " + activity.getText(R.string.msg_protectedchart) + "\n", MLChart.pendingErrors);
		MLChart.pendingErrors = "";
		// A malformed line is reported and skipped.
		MLChart chart = load(chart("odd.snmap", good.replace("ORIGSCALE=50000", "ORIGSCALE=big")), false, true);
		// The malformed value leaves the scale at 0 while the load still succeeds, with an error
		// prefixed by the file path.
		assertEquals(0, chart.getOrigScale());
		assertTrue(MLChart.pendingErrors.startsWith(tmp.getRoot() + "/odd.snmap: "));
		// Without a map block, or with one that never ends, nothing loads.
		load(chart("nomap.snmap", good.substring(0, good.indexOf("<<MAP"))), true, false);
		// Dropping every closing marker leaves the map block open to the end of the file.
		load(chart("open.snmap", good.replace(">>\n", "")), true, false);
		// A plain (not zipped) index is read too.
		File plain = new File(tmp.getRoot(), "plain.snmap");
		// Written raw in ISO-8859-1 rather than through TestCharts.write.
		Files.write(plain.toPath(), good.getBytes("ISO-8859-1"));
		assertEquals(outline(load(chart("zip.snmap", good), true, true)), outline(load(plain, true, true)));
	}

	/** Draws the chart onto a SIZE x SIZE bitmap through the given calibration, image pixel on bitmap pixel. */
	static Bitmap draw(MLChart chart, Matrix calibration) {
		Bitmap bmp = Bitmap.createBitmap(TestCharts.SIZE, TestCharts.SIZE, Bitmap.Config.ARGB_8888);
		Matrix m = new Matrix();
		// Inverting the calibration, then flipping y, undoes the y negation of tile placement, so
		// each image pixel falls on the same bitmap pixel.
		calibration.invert(m);
		m.postScale(1, -1);
		Canvas canvas = new Canvas(bmp);
		canvas.setMatrix(m);
		chart.draw(canvas);
		return bmp;
	}

	@Test
	public void chartsAreDrawnAfterAnIndexOnlyLoadAndWhateverTheirFirstCorner() throws Exception {
		String index = TestCharts.index("Coast", 50000, W, N, E, S);
		MLChart full = load(chart("coast.snmap", index), false, true);
		// The first drawing of an index-only load reads the tiles and leaves the chart in place.
		MLChart parsed = load(chart("coast.snmap", index), true, true);
		// This pixel carries the first colour given to TestCharts.write.
		assertEquals(0xffff0000, draw(parsed, full.getMatrix()).getPixel(128, 64));
		assertEquals(outline(full), outline(parsed));
		// A calibration from another pixel than 0,0 gives no image size: the chart is drawn still.
		MLChart shifted = load(chart("shifted.snmap", index.replace("GREF=0 0 ", "GREF=1 1 ")), false, true);
		assertEquals(0xffff0000, draw(shifted, shifted.getMatrix()).getPixel(128, 64));
	}

	@Test
	public void catalogueLinesFlattenRelativeToTheFolderAndReadBack() throws Exception {
		File folder = tmp.newFolder("Lib");
		MLChart chart = load(TestCharts.write(new File(folder, "coast.snmap"), TestCharts.index("Coast", 50000, W, N, E, S), 0, 0), true, true);
		ChartReference ref = new ChartReference(chart);
		String line = ref.flatten(folder.getPath());
		// The folder prefix is stripped, leaving the file name first.
		assertTrue(line, line.startsWith("coast.snmap;"));
		ChartReference back = ChartReference.unflatten(line, folder.getPath());
		assertEquals(chart.getFilePath(), back.getName());
		assertEquals(chart.getScale(), back.getScale(), 1e-6);
		assertEquals(chart.getBounds2(), back.getBounds2());
		// Paths outside the folder stay absolute; a comma decimal is read; short lines are dropped.
		assertTrue(ref.flatten("/elsewhere").startsWith(chart.getFilePath() + ";"));
		// "0,5" is read as 0.5, and the last field gives the four bounds.
		ChartReference abs = ChartReference.unflatten("/x/a.snmap;0,5;1 2 3 4", folder.getPath());
		assertEquals("/x/a.snmap", abs.getName());
		assertEquals(0.5f, abs.getScale(), 0);
		assertEquals(new Rect(1, 2, 3, 4), abs.getBounds2());
		// Fewer than three fields give null.
		assertNull(ChartReference.unflatten("a.snmap;0.5", folder.getPath()));
	}

	@Test
	public void managerReadsTheCatalogueAndPicksChartsByScaleAndPriority() throws Exception {
		File folder = tmp.newFolder("Lib");
		MLChart coast = load(TestCharts.write(new File(folder, "coast.snmap"), TestCharts.index("Coast", 50000, W, N, E, S), 0, 0), true, true);
		MLChart ocean = load(TestCharts.write(new File(folder, "ocean.snmap"), TestCharts.index("Ocean", 500000, -2.5, 47.2, 0.5, 45.2), 0, 0), true, true);
		try (FileWriter w = new FileWriter(new File(folder, "curlib.mlb"))) {
			// The trailing "broken" line is dropped, so only two charts count.
			w.write(new ChartReference(coast).flatten(folder.getPath()) + "\n" + new ChartReference(ocean).flatten(folder.getPath()) + "\nbroken\n");
		}
		ChartManager manager = new ChartManager();
		assertTrue(manager.loadFolder(folder.getPath(), true));
		assertEquals(2, manager.chartCount());
		// A view near the middle of the coast chart, at 0.003 px/m: coast (0.008) is nearer than ocean (0.0008).
		float x = (float) GeoUtils.degreesToMeters(-1.15), y = (float) GeoUtils.latToMercatorY(46.15);
		RectF view = new RectF(x - 1000, y - 1000, x + 1000, y + 1000);
		// Coast is 0.008 / 0.003 ≈ 2.7 times the target and ocean 0.003 / 0.0008 = 3.75 times
		// below it, so coast is nearer.
		assertEquals("Coast", name(manager.selectCharts(0.003f, view)));
		// At this point the value reported is the coast chart's scale.
		assertEquals(coast.getScale(), manager.chartValueAt(-1.15, 46.15), 1e-6);
		// Priority -50 halves the target scale, and ocean (0.0015 / 0.0008 = 1.9) wins.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("pref_chartspriority", -50).commit();
		assertEquals("Ocean", name(manager.selectCharts(0.003f, view)));
		// Restores the neutral priority before clearing the folder.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("pref_chartspriority", 0).commit();
		manager.clearFolder(folder.getPath());
		// Clearing the folder also deletes its catalogue file.
		assertFalse(new File(folder, "curlib.mlb").exists());
	}

	/** The name of the single chart of a selection. */
	static String name(MLGroup group) {
		// A selection must hold exactly one chart.
		assertEquals(1, group.children.size());
		return ((MLChart) group.children.get(0)).getChartName();
	}
}
