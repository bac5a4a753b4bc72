/*
 * Checks the MyGedcom queries and helpers, the stored-file preference and IndividualStack
 * directly, with no screen: name search, family order, event dates and places, sex, marriage,
 * child counts, relatives, media lookup and the back stack. load() lays out the storage, stores
 * the file as a path relative to the storage root, and loads the singleton from the matching
 * absolute path, so every test sees the same eight individuals and four families.
 */
package fr.lorvazo.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fr.lorvazo.genealogy.gedcom.FamilyByHusbandLastNameFirstNameComparator;
import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.helpers.IndividualStack;
import fr.lorvazo.genealogy.helpers.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gedcom4j.model.Family;
import org.gedcom4j.model.FamilyEventType;
import org.gedcom4j.model.Individual;
import org.gedcom4j.model.IndividualEventType;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs, on trees/family.ged. */
@RunWith(RobolectricTestRunner.class)
public class GedcomRulesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private MyGedcom gedcom;

    @Before
    public void load() throws Exception {
        // No start or open follows; only the files that withTree puts in the storage are used.
        new Screen(storage.getRoot()).withTree();
        Preferences.setGedcomFile(context, "/trees/family.ged");
        gedcom = MyGedcom.getInstance();
        gedcom.load(storage.getRoot() + "/trees/family.ged");
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndMatchesPartsOfNames() {
        // The first argument is the last name and the second the first name, with null meaning no
        // filter. "BER" finds Bérard and "ierr" finds Pierre, so matching ignores accents and case
        // and accepts any part of a name.
        assertEquals("[@I5@]", xrefs(gedcom.getIndividualsList("BER", null)));
        assertEquals("[@I2@]", xrefs(gedcom.getIndividualsList(null, "ÉLO")));
        assertEquals("[@I3@]", xrefs(gedcom.getIndividualsList("upon", "ierr")));
        // a name without GIVN and SURN is found by the whole parts of its basic form
        assertEquals("[@I6@]", xrefs(gedcom.getIndividualsList("zola", "LOUIS")));
        assertEquals("[@I6@]", xrefs(gedcom.getIndividualsList("zola", null)));
        assertEquals("[@I6@]", xrefs(gedcom.getIndividualsList(null, "louis")));
        // Petit is Claire's name, and she is the wife in both @F3@ and @F4@.
        assertEquals("[@F3@, @F4@]", sorted(gedcom.getFamiliesList("petit", null)));
    }

    @Test
    public void familiesSortByHusbandAndThoseWithoutOneComeLast() {
        List<Family> families = gedcom.getFamiliesList(null, null);
        assertEquals("@F1@", families.get(0).xref);
        assertEquals("@F4@", families.get(3).xref);
        FamilyByHusbandLastNameFirstNameComparator order = new FamilyByHusbandLastNameFirstNameComparator();
        // Two families without a husband give 1 - 1 = 0. @F4@ against @F1@ gives 1 - 0 = 1, so the
        // family without a husband sorts after.
        assertEquals(0, order.compare(gedcom.getFamily("@F4@"), gedcom.getFamily("@F4@")));
        assertTrue(order.compare(gedcom.getFamily("@F4@"), gedcom.getFamily("@F1@")) > 0);
    }

    @Test
    public void eventDatesKeepTheFirstDatedEventAndTheFirstPartOfThePlace() {
        Individual jean = gedcom.getIndividual("@I1@");
        // The third argument adds the place after a comma. Paul's birth has only a date, so
        // nothing is added. Marie's death has no date, so it gives an empty string.
        assertEquals("1 JAN 1900, Lyon", MyGedcom.getEventDate(jean, IndividualEventType.BIRTH, true));
        assertEquals("1 JAN 1900", MyGedcom.getEventDate(jean, IndividualEventType.BIRTH, false));
        assertEquals("5 MAY 1950", MyGedcom.getEventDate(gedcom.getIndividual("@I7@"), IndividualEventType.BIRTH, true));
        assertEquals("", MyGedcom.getEventDate(gedcom.getIndividual("@I4@"), IndividualEventType.DEATH, true));
        assertEquals("10 JUN 1924, Lyon",
                MyGedcom.getFamilyEventDate(gedcom.getFamily("@F1@"), FamilyEventType.MARRIAGE, true));
    }

    @Test
    public void sexMarriageChildrenAndOccupation() {
        assertTrue(MyGedcom.isMale(gedcom.getIndividual("@I1@")));
        assertFalse(MyGedcom.isMale(gedcom.getIndividual("@I2@")));
        // An individual with no sex recorded counts as male.
        assertTrue(MyGedcom.isMale(new Individual()));
        assertTrue(MyGedcom.isMarried(gedcom.getIndividual("@I3@")));
        // Claire (@I8@) has a spouse through @F3@, as relativesAreFoundThroughTheFamilies shows,
        // yet she is not married: having a spouse alone does not make isMarried true.
        assertFalse(MyGedcom.isMarried(gedcom.getIndividual("@I8@")));
        assertEquals(1, MyGedcom.numChildren(gedcom.getIndividual("@I3@")));
        assertEquals(0, MyGedcom.numChildren(gedcom.getIndividual("@I8@")));
        assertEquals("Farmer", MyGedcom.getOccupation(gedcom.getIndividual("@I1@")));
        // Élodie has no occupation, which gives null rather than an empty string.
        assertNull(MyGedcom.getOccupation(gedcom.getIndividual("@I2@")));
    }

    @Test
    public void relativesAreFoundThroughTheFamilies() {
        Individual pierre = gedcom.getIndividual("@I3@");
        assertEquals("@I1@", MyGedcom.getFather(pierre).xref);
        assertEquals("@I2@", MyGedcom.getMother(pierre).xref);
        // Jean has no father in the tree, which gives null.
        assertNull(MyGedcom.getFather(gedcom.getIndividual("@I1@")));
        assertEquals("@I5@", MyGedcom.getSpouse(pierre).xref);
        assertEquals("@I3@", MyGedcom.getSpouse(gedcom.getIndividual("@I8@")).xref);
        // Pierre's siblings leave him out, so only Marie is returned.
        assertEquals("[@I4@]", xrefs(MyGedcom.getSiblings(pierre)));
        assertEquals("[@I7@]", xrefs(MyGedcom.getChildren(pierre)));
    }

    @Test
    public void mediaIsFoundByFileNameBesideTheGedcomFile() {
        File jean = new File(storage.getRoot(), "trees/jean.png");
        assertEquals(jean, MyGedcom.getFirstMedia(context, gedcom.getIndividual("@I1@").multimedia));
        assertEquals(new File(storage.getRoot(), "trees/wedding.png"),
                MyGedcom.getMediaFile(context, gedcom.getFamily("@F1@").events.get(0).multimedia.get(0)));
        // Once jean.png is deleted, both lookups give null instead of a file that does not exist.
        assertTrue(jean.delete());
        assertNull(MyGedcom.getFirstMedia(context, gedcom.getIndividual("@I1@").multimedia));
        assertNull(MyGedcom.getMediaFile(context, gedcom.getIndividual("@I1@").multimedia.get(0)));
    }

    @Test
    public void theFolderOfTheStoredFile() {
        assertEquals("/trees", Preferences.getGedcomPath(context));
        Preferences.setGedcomFile(context, "/family.ged");
        // A file at the storage root has the empty string as its folder, not "/".
        assertEquals("", Preferences.getGedcomPath(context));
    }

    @Test
    public void pushingThePreviousPersonGoesBack() {
        IndividualStack stack = new IndividualStack();
        stack.push("@I3@");
        stack.push("@I1@");
        // Pushing the person just below the top goes back instead: [@I3@, @I1@] becomes [@I3@], so
        // the size is 1. Then [@I3@, @I1@, @I2@] pops @I2@ and leaves @I1@ on top.
        stack.push("@I3@");
        assertEquals(1, stack.size());
        stack.push("@I1@");
        stack.push("@I2@");
        assertEquals("@I2@", stack.pop());
        assertEquals("@I1@", stack.peek());
    }

    private static String xrefs(List<Individual> individuals) {
        // The xrefs are kept in the returned order, so the assertions that use this also check the
        // order.
        List<String> xrefs = new ArrayList<>();
        for (Individual individual : individuals) {
            xrefs.add(individual.xref);
        }
        return xrefs.toString();
    }

    /** The families' xrefs in order, as the search gives them in no set order. */
    private static String sorted(List<Family> families) {
        List<String> xrefs = new ArrayList<>();
        for (Family family : families) {
            xrefs.add(family.xref);
        }
        Collections.sort(xrefs);
        return xrefs.toString();
    }
}
