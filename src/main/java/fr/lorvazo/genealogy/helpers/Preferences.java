/*
 * Reads and writes the chosen GEDCOM file path in the app's default shared preferences, and
 * derives the directory that holds it.
 */
package fr.lorvazo.genealogy.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class Preferences {

	private static final String PREF_GEDCOM_FILE = "gedcom_file";

	public static String getGedcomFile(Context ctx) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Returns null when no file has been chosen yet.
		return prefs.getString(PREF_GEDCOM_FILE, null);
	}

	public static String getGedcomPath(Context ctx) {
		String completePath = getGedcomFile(ctx);
		// Expects a stored path that contains a separator; for example, "/genealogy/tree.ged"
		// gives "/genealogy".
		return completePath.substring(0, completePath.lastIndexOf(File.separator));
	}

	public static void setGedcomFile(Context ctx, String path) {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		final SharedPreferences.Editor editor = sp.edit();
		editor.putString(PREF_GEDCOM_FILE, path);
		// apply stores the value asynchronously, but later reads in this process already see it.
		editor.apply();
	}

}
