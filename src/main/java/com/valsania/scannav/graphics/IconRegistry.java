/*
 * Maps icon names to drawables loaded from the app's assets under icons/. Each icon is scaled by
 * screen density and, in registries built by createScaled, also by the symbol-size preference. The
 * constructor reads icons/iconalign.lst to learn each icon's anchor. loadIcon then creates missing
 * entries, loads and resizes the PNG once, and sets the drawable bounds so the anchor sits at the
 * origin. Entries and their drawables stay cached in one map per registry instance.
 */
package com.valsania.scannav.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.valsania.scannav.ScanNavActivity;
import com.valsania.scannav.geo.DisplayScale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class IconRegistry {
	/**
	 * getSymbolNames returns this same array to callers, not a copy.
	 */
	static String[] symbolNames = {
			"Defaut", "Ancre", "Bal_Plage", "Bal_Plage_Babord",
			"Bal_Plage_Tribord", "Card_Est", "Card_Nord", "Card_Pyl_Est",
			"Card_Pyl_Nord", "Card_Pyl_Sud", "Card_Pyl_West", "Card_Sud",
			"Card_West", "Danger", "Danger_Bouee", "Epave", "Epave_2",
			"Escales", "Etoile", "Fanion_Bleu", "Fanion_Jaune", "Fanion_Rouge",
			"Fanion_Vert", "Harbor", "Harbor1", "Lat_Bouee_Rouge",
			"Lat_Bouee_Verte", "Lat_Perche_Rouge", "Lat_Perche_Verte", "MOB",
			"MarkSpec", "MarkSpec_Bouee", "Peche", "Phare", "googlemark",
			"googlewpt", "guidemed", "ma_stw", "ma_stw_label", "mark-1",
			"mark-2", "mark-3", "mark-4", "mark-5", "mark-6", "mark-7",
			"mark-8", "marker_black", "marker_blue", "marker_cyan",
			"marker_epave", "marker_epavesmall", "marker_green",
			"marker_light", "marker_magenta", "marker_obstruction",
			"marker_obstruction_small", "marker_red", "marker_white",
			"marker_yellow", "photo" };
	/**
	 * Created lazily by getInstance; createScaled builds separate registries and never replaces
	 * it.
	 */
	private static IconRegistry instance = null;

	/**
	 * Effective bitmap scale: the screen density for the singleton, and density times the
	 * symbol-size percentage for createScaled.
	 */
	private float scale = 1;
	private float baseScale = 1;

	private final HashMap cache = new HashMap();

	public static IconRegistry createScaled() {
		final IconRegistry registry = new IconRegistry();

		final Context context = ScanNavActivity.getAppContext();
		if (context != null) {
			final SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			// The preference is a percentage, so density 2 with a preference of 150 gives scale 3.
			registry.scale = registry.baseScale
					* ((float) settings.getInt("pref_symbolsize", 100) / 100);
			if (registry.cache != null) {
				// Icons drawn at the old scale are dropped; the anchors read from the list stay.
				for (Object entry : registry.cache.values())
					((IconEntry) entry).drawable = null;
			}
		}
		return registry;
	}

	public static IconRegistry getInstance() {
		if (instance == null) {
			instance = new IconRegistry();
		}
		return instance;
	}

	private IconRegistry() {
		// Starts at screen density, so on a density-1 screen loadIcon skips resizing.
		baseScale = (float) DisplayScale.getInstance().getDensity();
		scale = baseScale;

		final Context context = ScanNavActivity.getAppContext();

		if (context != null) {
			try {
				final InputStream stream = context.getResources().getAssets()
						.open("icons/iconalign.lst");
				final BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream));

				// Each line that parseLine accepts adds or replaces the entry for its name; an
				// IOException ends loading and keeps the entries already read.
				for (;;) {
					final String line = reader.readLine();
					if (line == null) {
						break;
					}

					IconEntry entry;

					entry = parseLine(line);
					if (entry != null) {
						cache.put(entry.name, entry);
					}
				}
				stream.close();
			} catch (final IOException e) {
			}
		}
	}

	public Drawable loadIcon(final String name) {
		IconEntry entry = (IconEntry) cache.get(name);

		// Names not in the list get an entry centred on the bitmap with zero offsets.
		if (entry == null) {
			entry = new IconEntry(this, name);
			cache.put(name, entry);
		}

		// The asset is read only until one load succeeds; after that the cached drawable is
		// returned.
		if (entry.drawable == null) {
			entry.drawable = null;

			final Context context = ScanNavActivity.getAppContext();

			if (context != null) {
				// A missing asset throws IOException, which is swallowed: the drawable stays null,
				// null is returned, and the next call tries again.
				final String fileName = "icons/" + name + ".png";

				try {
					InputStream stream;

					stream = context.getResources().getAssets().open(fileName);
					final BitmapDrawable drawable = new BitmapDrawable(context
							.getResources(), stream);
					stream.close();

					final Bitmap bmp = drawable.getBitmap();
					int yMin = 0;
					int yMax = bmp.getHeight();
					int xMin = 0;
					int xMax = bmp.getWidth();

					int h = drawable.getMinimumHeight();
					int w = drawable.getMinimumWidth();

					Bitmap scaledBmp;

					// Resizes by scale, so a 32×32 bitmap at scale 1.5 becomes 48×48, and the
					// bounds below use the new size.
					if (entry.owner.scale != 1) {
						h = Math.round(bmp.getHeight() * entry.owner.scale);
						w = Math.round(bmp.getWidth() * entry.owner.scale);

						scaledBmp = Bitmap.createScaledBitmap(bmp, w, h, true);

						yMin = 0;
						yMax = h;
						xMin = 0;
						xMax = w;

						entry.drawable = new BitmapDrawable(context
								.getResources(), scaledBmp);
					} else {
						entry.drawable = drawable;
					}

					int centerX = 0;
					int centerY = 0;

					// The anchor is in pixels, and the bounds are shifted by it so the anchor
					// lands at the drawing origin; a 48×48 centred icon gets bounds
					// (-24,-24,24,24).
					switch (entry.align) {
					case CENTERED:
						centerX = (xMin + xMax) / 2;
						centerY = (yMin + yMax) / 2;
						break;

					case OFFSET:
						// List offsets are scaled as well: offset (4,30) at scale 1.5 gives anchor
						// (6,45) and, for a 48×48 icon, bounds (-6,-45,42,3).
						centerX = (int) (entry.offsetX * entry.owner.scale);
						centerY = (int) (entry.offsetY * entry.owner.scale);
						break;

					case TOPLEFT:
						centerX += 0;
						centerY += 0;
						break;

					case BOTTOMLEFT:
						// A bottom-left anchor gives bounds (0,-h,w,0), so the icon extends up and
						// to the right of the point.
						centerX += 0;
						centerY += yMax;
						break;
					}

					entry.drawable.setBounds(xMin - centerX, yMin - centerY,
							xMax - centerX, yMax - centerY);
				} catch (final IOException e) {
				}
			}
		}

		return entry.drawable;
	}

	public String[] getSymbolNames() {
		return symbolNames;
	}

	public IconEntry parseLine(final String line) {
		final String parts[] = line.split(";");

		if (parts.length < 2) {
			return null;
		}

		final String left = parts[0].trim();
		final String leftArgs[] = left.split(" ");

		int xOffset = 0;
		int yOffset = 0;
		IconAlignment align = IconAlignment.CENTERED;

		// Exactly two space-separated tokens become an OFFSET anchor. Any other count stays
		// centred with zero offsets, including an empty left part or numbers split by two spaces.
		// Non-numeric tokens throw NumberFormatException.
		switch (leftArgs.length) {

		case 2:
			xOffset = Integer.parseInt(leftArgs[0]);
			yOffset = Integer.parseInt(leftArgs[1]);
			align = IconAlignment.OFFSET;
			break;

		default:
			break;
		}

		// The extension after the last dot is dropped so the name matches loadIcon's keys; "5
		// 20;Ancre.png" yields Ancre with OFFSET (5,20).
		String fileName = parts[1].trim();
		final int pos = fileName.lastIndexOf(".");

		if (pos >= 0) {
			fileName = fileName.substring(0, pos);
		}

		return new IconEntry(this, fileName, align, xOffset, yOffset);
	}
}
