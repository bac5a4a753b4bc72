/*
 * Robolectric tests of start-up and loading: the load screen and drawer, the storage permission
 * prompt, the GEDCOM files found on storage, browsing with the file dialog, a stored file loaded
 * at the next start, the two error dialogs, and the drawer before and after a file is loaded. Each
 * test builds its storage first and either grants the permission up front with grant() or answers
 * the prompt with answerPermission. Preferences holds the file as a path relative to the storage
 * root.
 */
package fr.lorvazo.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.NavigationView;
import android.view.Gravity;
import android.view.Menu;

import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.helpers.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadGedcomTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * The GEDCOM file screen once a file is loaded: the file's name, then its counts, which also
     * open the lists.
     */
    private static final String LOADED = "[family.ged, 4 families, 8 individuals]";

    @Test
    public void startsOnTheLoadScreenWithTheDrawer() throws Exception {
        Screen screen = new Screen(storage.getRoot()).grant().start();

        assertEquals("Load a GEDCOM file", screen.title());
        Menu drawer = ((NavigationView) screen.activity.findViewById(R.id.navigation)).getMenu();
        assertEquals(Arrays.asList("Families", "Individuals", "GEDCOM file"), Arrays.asList(
                drawer.getItem(0).getTitle(), drawer.getItem(1).getTitle(), drawer.getItem(2).getTitle()));
        // With the permission granted but nothing in the storage, no file is found and only Browse
        // is offered.
        assertEquals(Arrays.asList("No GEDCOM file found on the storage", "Browse"), screen.texts());
    }

    @Test
    public void tappingAFoundFileStoresAndLoadsIt() throws Exception {
        Screen screen = new Screen(storage.getRoot()).withTree().grant().start();
        assertEquals("[Select the GEDCOM file to load, Browse, /trees/family.ged]", screen.texts().toString());

        // Tapping a found file both stores its path and loads it, ending on the GEDCOM file
        // screen.
        screen.tap("/trees/family.ged");

        assertEquals("/trees/family.ged", Preferences.getGedcomFile(screen.activity));
        assertEquals("GEDCOM file", screen.title());
        assertEquals(LOADED, screen.texts().toString());
        screen.tap("8 individuals");
        assertEquals("Individuals", screen.title());
    }

    @Test
    public void allowingStorageAtThePromptListsTheFiles() throws Exception {
        Screen screen = new Screen(storage.getRoot()).withTree().start();

        // Without grant() the start shows the permission prompt; allowing it lists the files as if
        // the permission had been granted before.
        screen.answerPermission(true);

        assertEquals("[Select the GEDCOM file to load, Browse, /trees/family.ged]", screen.texts().toString());
    }

    @Test
    public void refusingStorageAtThePromptSaysSo() throws Exception {
        Screen screen = new Screen(storage.getRoot()).withTree().start();

        screen.answerPermission(false);

        assertEquals("[Without the storage permission no file can be read]", screen.texts().toString());
    }

    @Test
    public void browsingWalksTheFoldersAndLoadsTheChosenFile() throws Exception {
        Screen screen = new Screen(storage.getRoot()).withTree().grant().start();
        // The dialog reads the folder when it opens, so a folder made after start is still listed.
        new File(storage.getRoot(), "empty").mkdir();

        screen.tap("Browse");
        // At the root there is no "..", folders come before files, and each folder name ends with
        // "/".
        assertEquals("[empty/, trees/]", screen.dialogItems().toString());
        screen.tapDialogItem("trees/");
        // Inside a folder, ".." comes first, then the files sorted by name.
        assertEquals("[.., family.ged, jean.png, wedding.png]", screen.dialogItems().toString());
        screen.tapDialogItem("..");
        screen.tapDialogItem("trees/");
        screen.tapDialogItem("family.ged");

        assertEquals("/trees/family.ged", Preferences.getGedcomFile(screen.activity));
        assertEquals(LOADED, screen.texts().toString());
    }

    @Test
    public void turningTheScreenDuringTheScanStillListsTheFiles() throws Exception {
        Screen screen = new Screen(storage.getRoot()).withTree().grant();
        // setup() brings the activity up and recreate follows at once, while the file scan may
        // still be running; after settle the new activity must still list the file.
        screen.controller = Robolectric.buildActivity(MainActivity.class).setup();

        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();

        assertEquals("[Select the GEDCOM file to load, Browse, /trees/family.ged]", screen.texts().toString());
    }

    @Test
    public void aStoredFileIsLoadedAtTheNextStart() throws Exception {
        // The path is stored before the start, so the file loads without the picker.
        Preferences.setGedcomFile(RuntimeEnvironment.getApplication(), "/trees/family.ged");
        Screen screen = new Screen(storage.getRoot()).withTree().grant().start();

        assertEquals(LOADED, screen.texts().toString());
    }

    @Test
    public void aStoredFileIsNotLoadedWhenStorageIsRefused() throws Exception {
        Preferences.setGedcomFile(RuntimeEnvironment.getApplication(), "/trees/family.ged");
        Screen screen = new Screen(storage.getRoot()).withTree().start();

        screen.answerPermission(false);

        // With a stored file but storage refused, nothing is loaded and the screen shows no text.
        assertFalse(MyGedcom.getInstance().loaded);
        assertEquals(Collections.emptyList(), screen.texts());
    }

    @Test
    public void aMissingFileSaysNotFoundAndLeadsBackToThePicker() throws Exception {
        Preferences.setGedcomFile(RuntimeEnvironment.getApplication(), "/trees/gone.ged");
        Screen screen = new Screen(storage.getRoot()).grant().start();

        // A stored path with no file behind it gives a dialog naming the path; OK leads back to
        // the load screen.
        screen.find("File not found", 0);
        screen.find("/trees/gone.ged", 0);
        screen.tap("OK");

        assertEquals("Load a GEDCOM file", screen.title());
    }

    @Test
    public void aFileTheParserRefusesSaysParseError() throws Exception {
        // The test expects the parser to refuse this file, which has a level-0 NOTE with no xref.
        Files.write(new File(storage.getRoot(), "bad.ged").toPath(),
                "0 HEAD\n1 CHAR UTF-8\n0 NOTE no id\n0 TRLR\n".getBytes("UTF-8"));
        Preferences.setGedcomFile(RuntimeEnvironment.getApplication(), "/bad.ged");
        Screen screen = new Screen(storage.getRoot()).grant().start();

        screen.find("This file could not be read as GEDCOM", 0);
        screen.tap("OK");

        // After OK, the picker lists the bad file too, as the only GEDCOM file on the storage.
        assertEquals("[Select the GEDCOM file to load, Browse, /bad.ged]", screen.texts().toString());
    }

    @Test
    public void theDrawerListsOnlyOnceAFileIsLoadedAndClosesOnBack() throws Exception {
        Screen screen = new Screen(storage.getRoot()).withTree().grant().start();
        NavigationView drawer = screen.activity.findViewById(R.id.navigation);

        // Before any file is loaded, the Families item leaves the load screen in place.
        drawer.getMenu().performIdentifierAction(R.id.navig_families_list, 0);
        screen.settle();
        assertEquals("Load a GEDCOM file", screen.title());

        screen.tap("/trees/family.ged");
        drawer.getMenu().performIdentifierAction(R.id.navig_families_list, 0);
        screen.settle();
        assertEquals("Families", screen.title());
        // After loading, the GEDCOM file item leads to the load screen.
        drawer.getMenu().performIdentifierAction(R.id.navig_gedcom_file, 0);
        screen.settle();
        assertEquals("Load a GEDCOM file", screen.title());

        android.support.v4.widget.DrawerLayout layout = screen.activity.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.LEFT);
        screen.settle();
        // With the drawer open, the first back only closes the drawer and the screen stays; the
        // second back goes to Families.
        screen.activity.onBackPressed();
        screen.settle();
        assertFalse(layout.isDrawerOpen(Gravity.LEFT));
        assertEquals("Load a GEDCOM file", screen.title());
        screen.activity.onBackPressed();
        screen.settle();
        assertEquals("Families", screen.title());
    }
}
