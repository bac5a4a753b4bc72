package fr.lorvazo.genealogy;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadGedcomTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void startsOnTheLoadScreenWithTheDrawer() throws Exception {
        Screen screen = new Screen(storage.getRoot()).grant().start();

        assertEquals("Load a GEDCOM file", screen.title());
        Menu drawer = ((NavigationView) screen.activity.findViewById(R.id.navigation)).getMenu();
        assertEquals(Arrays.asList("Families", "Individuals", "GEDCOM file"), Arrays.asList(
                drawer.getItem(0).getTitle(), drawer.getItem(1).getTitle(), drawer.getItem(2).getTitle()));
        assertEquals(Arrays.asList("No GEDCOM file found on the storage", "Browse"), screen.texts());
    }
}
