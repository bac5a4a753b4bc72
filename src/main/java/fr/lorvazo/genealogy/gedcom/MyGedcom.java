/*
 * Holds the one parsed GEDCOM tree for the app and offers static helpers that read names, events,
 * relatives and media from gedcom4j model objects. The instance methods need load to have run
 * first, since they all go through parser, which stays null until then. The list methods return a
 * sorted copy of every record when both names are null; otherwise they pass the search to
 * MyFinder, whose matches come back unsorted. The static helpers need no loaded state, and the
 * media lookups resolve file names against the directory of the GEDCOM path stored in Preferences.
 */
package fr.lorvazo.genealogy.gedcom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import fr.lorvazo.genealogy.helpers.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gedcom4j.comparators.IndividualByLastNameFirstNameComparator;
import org.gedcom4j.model.Association;
import org.gedcom4j.model.Family;
import org.gedcom4j.model.FamilyChild;
import org.gedcom4j.model.FamilyEvent;
import org.gedcom4j.model.FamilyEventType;
import org.gedcom4j.model.FamilySpouse;
import org.gedcom4j.model.FileReference;
import org.gedcom4j.model.Individual;
import org.gedcom4j.model.IndividualAttribute;
import org.gedcom4j.model.IndividualAttributeType;
import org.gedcom4j.model.IndividualEvent;
import org.gedcom4j.model.IndividualEventType;
import org.gedcom4j.model.Multimedia;
import org.gedcom4j.parser.GedcomParser;
import org.gedcom4j.parser.GedcomParserException;

public class MyGedcom {

	/**
	 * Created lazily on the first getInstance call and then shared by every caller.
	 */
	private static MyGedcom instance;
	/**
	 * True only after a load call returned normally; it is false during loading and after a load
	 * that threw.
	 */
	public Boolean loaded = false;
	/**
	 * Null until load runs; replaced by a fresh parser on each load.
	 */
	private GedcomParser parser = null;

	public static MyGedcom getInstance() {
		if (instance == null) {
			instance = new MyGedcom();
		}
		return instance;
	}

	private MyGedcom() {

	}

	public void load(final String file) throws IOException, GedcomParserException {
		// Cleared first so a load that throws leaves the flag false.
		this.loaded = false;

		this.parser = new GedcomParser();
		this.parser.load(file);

		// Parse errors are only logged; the load still completes and sets loaded.
		if (this.parser.errors.size() > 0) {
			for (String s : this.parser.errors) {
				Log.d("GEN", "ERROR: " + s);
			}
		}

		if (this.parser.warnings.size() > 0) {
			for (String s : this.parser.warnings) {
			}
		}

		debugGedCom();

		this.loaded = true;
	}

	/**
	 * Lists of families or individuals sorted by last name and first name
	 * Fit for ListAdapters
	 *
	 * @param lastName  String of last name
	 * @param firstName String of first name
	 * @return List<Family>
	 */
	public List<Family> getFamiliesList(String lastName, String firstName) {
		List<Family> families;
		if (lastName == null && firstName == null) {
			// Copies the map values so sorting does not touch the parsed tree.
			families = new ArrayList<Family>(this.parser.gedcom.families.values());
			Collections.sort(families, new FamilyByHusbandLastNameFirstNameComparator());
		} else {
			// A family matches when its husband or its wife matches, and each family is added at
			// most once.
			families = new MyFinder(this.parser.gedcom)
					.findFamiliesByName(lastName, firstName);
		}
		return families;
	}

	public Family getFamily(String xref) {
		// Returns null for an xref that is not in the tree.
		return this.parser.gedcom.families.get(xref);
	}

	public Individual getIndividual(String xref) {
		return this.parser.gedcom.individuals.get(xref);
	}

	public List<Individual> getIndividualsList(String lastName, String firstName) {
		List<Individual> individuals;
		if (lastName == null && firstName == null) {
			// Copies the values so the sort works on a separate list, ordered by last name, then
			// first name.
			individuals = new ArrayList<Individual>(this.parser.gedcom.individuals.values());
			Collections.sort(individuals, new IndividualByLastNameFirstNameComparator());
		} else {
			individuals = new MyFinder(this.parser.gedcom)
					.findByName(lastName, firstName);
		}
		return individuals;
	}

	public int getFamiliesCount() {
		return this.parser.gedcom.families.size();
	}

	public int getIndividualsCount() {
		return this.parser.gedcom.individuals.size();
	}

	public void debugHead() {
		Log.d("GEN", "placeHierarchy: " + this.parser.gedcom.header.placeHierarchy);
	}

	public static String removeSlashes(String formattedName) {
		// For example "Jean /Dupont/" becomes "Jean  Dupont ", then "Jean Dupont ", then "Jean
		// Dupont" after the trim.
		return formattedName.replace("/", " ").replace("  ", " ").trim();
	}

	/**
	 * Returns the date of the first event of the given type that has one, optionally followed by
	 * its place, or an empty string if none has a date.
	 */
	public static String getEventDate(Individual ind, IndividualEventType type,
									  Boolean withPlace) {
		StringBuilder stringBuilder = new StringBuilder();
		for (IndividualEvent e : ind.events) {
			if (e.type == type && e.date != null) {
				// Drops the first line break together with the rest of the line that follows it.
				stringBuilder.append(e.date.toString().replaceFirst("\\n.*", ""));
				if (withPlace && e.place != null) {
					// Adds the separator only when the date text was not empty.
					if (stringBuilder.length() > 0) {
						stringBuilder.append(", ");
					}
					// Keeps the text before the first comma, so "Lyon, Rhône, France" gives
					// "Lyon".
					stringBuilder.append(e.place.placeName.split(",")[0]);
				}
				break;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Any death event counts, even one with no date or place.
	 */
	public static Boolean isDead(Individual ind) {
		for (IndividualEvent event : ind.events) {
			if (event.type == IndividualEventType.DEATH) {
				return true;
			}
		}
		return false;
	}

	public static Boolean isMale(Individual ind) {
		// An individual with no sex recorded counts as male, so getSpouse returns the wife for
		// them.
		return (ind.sex == null) || "M".equals(ind.sex.toString());
	}

	public static String getOccupation(Individual ind) {
		// Returns null when there is no occupation; otherwise it joins every description with ",
		// ".
		List<IndividualAttribute> occups = ind.getAttributesOfType(IndividualAttributeType.OCCUPATION);
		if (occups.size() == 0) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (IndividualAttribute s : occups) {
			if (stringBuilder.length() > 0) {
				stringBuilder.append(", ");
			}
			stringBuilder.append(s.description);
		}
		return stringBuilder.toString();
	}

	public static Boolean areMarried(Family family) {
		for (FamilyEvent event : family.events) {
			if (event.type == FamilyEventType.MARRIAGE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any family where the individual is a spouse has a marriage event.
	 */
	public static Boolean isMarried(Individual ind) {
		for (FamilySpouse family : ind.familiesWhereSpouse) {
			if (areMarried(family.family)) {
				return true;
			}
		}
		return false;
	}

	public static String getFamilyEventDate(Family fam, FamilyEventType type,
											Boolean withPlace) {
		StringBuilder stringBuilder = new StringBuilder();

		for (FamilyEvent e : fam.events) {
			if (e.type == type && e.date != null) {
				stringBuilder.append(e.date.toString().replaceFirst("\\n.*", ""));
				if (withPlace && e.place != null) {
					if (stringBuilder.length() > 0) {
						stringBuilder.append(", ");
					}
					stringBuilder.append(e.place.placeName.split(",")[0]);
				}
				break;
			}
		}
		return stringBuilder.toString();
	}

	public static String deathIndication(Individual ind) {
		// The leading space lets the cross be appended directly after a name.
		return isDead(ind) ? " \u271D" : "";
	}

	/**
	 * Sums the children of every family where the individual is a spouse.
	 */
	public static int numChildren(Individual individual) {
		int count = 0;
		for (FamilySpouse familySpouse : individual.familiesWhereSpouse) {
			count += familySpouse.family.children.size();
		}
		return count;
	}

	/**
	 * Children are not deduplicated across families, unlike in getSiblings.
	 */
	public static List<Individual> getChildren(Individual individual) {
		List<Individual> children = new ArrayList<Individual>();
		for (FamilySpouse familySpouse : individual.familiesWhereSpouse) {
			children.addAll(familySpouse.family.children);
		}
		return children;
	}

	/**
	 * Returns the partner from the first spouse family that has one, skipping families where that
	 * partner is missing.
	 */
	public static Individual getSpouse(Individual individual) {
		for (FamilySpouse familySpouse : individual.familiesWhereSpouse) {
			if (isMale(individual) && familySpouse.family.wife != null) {
				return familySpouse.family.wife;
			} else if (!isMale(individual) && familySpouse.family.husband != null) {
				return familySpouse.family.husband;
			}
		}
		return null;
	}

	public static List<Individual> getSiblings(Individual individual) {
		// Keying by xref keeps a child who appears in several parent families only once; HashMap
		// iteration means the result has no set order.
		Map<String, Individual> siblings = new HashMap<String, Individual>();
		for (FamilyChild familyChild : individual.familiesWhereChild) {
			for (Individual child : familyChild.family.children) {
				if (!child.xref.equals(individual.xref)) {
					siblings.put(child.xref, child);
				}
			}
		}
		return new ArrayList<Individual>(siblings.values());
	}

	/**
	 * Uses only the first family where the individual is a child; the result is null when there is
	 * no such family or when that family has no husband.
	 */
	public static Individual getFather(Individual indiv) {
		List<FamilyChild> families = indiv.familiesWhereChild;
		if (families == null || families.size() == 0) {
			return null;
		}
		if (families.size() == 1) {
			return families.get(0).family.husband;
		} else {
			return families.get(0).family.husband;
		}
	}

	/**
	 * Uses only the first family where the individual is a child; the result is null when there is
	 * no such family or when that family has no wife.
	 */
	public static Individual getMother(Individual indiv) {
		List<FamilyChild> families = indiv.familiesWhereChild;
		if (families == null || families.size() == 0) {
			return null;
		}
		if (families.size() == 1) {
			return families.get(0).family.wife;
		} else {
			return families.get(0).family.wife;
		}
	}

	public static List<IndividualEvent> getEvents(Individual individual) {
		return individual.events;
	}

	/**
	 * Returns the first existing file across all references of all media, or null.
	 */
	public static File getFirstMedia(Context context, List<Multimedia> medias) {
		for (Multimedia media : medias) {
			Log.d("GEN", "** media: " + media.toString());
			for (FileReference fileref : media.fileReferences) {
				// extracts the filename
				String completeFilename = fileref.referenceToFile.toString().replaceFirst("(?s)\\n.*", "").replace("\\", "/");
				String filename = new File(completeFilename).getName();
				// Looks for the bare file name in the GEDCOM file's directory, which is read as a
				// path below the external storage root.
				File media_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
										   + Preferences
						.getGedcomPath(context) + File.separator + filename);
				if (media_file.exists()) {
					return media_file;
				}
			}
		}
		return null;
	}

	/**
	 * Does the same lookup as getFirstMedia, but for a single media record.
	 */
	public static File getMediaFile(Context context, Multimedia media) {
		for (FileReference fileref : media.fileReferences) {
			// extracts the filename
			String completeFilename = fileref.referenceToFile.toString().replaceFirst("(?s)\\n.*", "").replace("\\", "/");
			String filename = new File(completeFilename).getName();
			File media_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
									   + Preferences.getGedcomPath(context) + File.separator +
									   filename);
			if (media_file.exists()) {
				return media_file;
			}
		}
		return null;
	}

	/**
	 * Decodes an image file, halved as long as it stays as wide as the screen, so that camera
	 * photos don't fill the memory. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeImage(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The sample size is the largest power of two not above imageWidth / screenWidth; for
		// example, 4000 / 1080 = 3, giving 2 and a 2000-pixel decode. An unreadable file gives
		// outWidth -1, so the quotient is 0 and the sample size is clamped to 1.
		options.inSampleSize = Math.max(1, Integer.highestOneBit(
				options.outWidth / context.getResources().getDisplayMetrics().widthPixels));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static List<Association> getAssociations(Individual individual) {
		return individual.associations;
	}

	public static String formattedName(Individual indiv, Boolean deathIndication) {
		// gedcom4j's formattedName keeps the slashes around the surname, so they are stripped
		// before the optional death cross is added.
		return removeSlashes(indiv.formattedName()) + (deathIndication ? deathIndication(indiv) : "");
	}

	public static void debugFamily(Family family) {
		Log.d("GEN", family.xref);
	}

	public static void debugEventsNotes(Family family) {
	}

	public static void debugIndividualEventsNotes(Individual indiv) {

	}

	private void debugGedCom() {
	}
}
