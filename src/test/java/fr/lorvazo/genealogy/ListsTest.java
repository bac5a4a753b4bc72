/*
 * Robolectric tests of the two lists reached from the loaded file screen. They cover what each
 * family and individual card shows and in which order, the background by sex, and opening a card.
 * They also cover the search panel that the toolbar icon opens and closes, searching with its
 * button or the keyboard action, and the message shown when nothing matches. Each test starts from
 * the tree opened in openTheTree; one test edits the file and starts again to load the change.
 */
package fr.lorvazo.genealogy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ListsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Screen screen;

    private static final String ALL_FAMILIES = "[Dupont, Jean \u271D, Martin, Élodie, married on 10 JUN 1924, "
            + "Pierre born 4 APR 1925\nMarie \u271D born 6 JUN 1927, "
            + "Dupont, Pierre, Bérard, Anne, married, Paul born 5 MAY 1950, "
            + "Dupont, Pierre, Petit, Claire, no children, "
            + "Petit, Claire, no children]";

    @Before
    public void openTheTree() throws Exception {
        screen = new Screen(storage.getRoot()).withTree().grant().open();
    }

    @Test
    public void familiesAreListedByHusbandAndOpenOnTap() {
        screen.tap("4 families");

        assertEquals("Families", screen.title());
        assertEquals(ALL_FAMILIES, screen.texts().toString());
        screen.tap("Bérard, Anne");
        assertEquals("Family of Dupont, Pierre", screen.title());
    }

    @Test
    public void aChildWithoutANameIsListedByItsBirth() throws Exception {
        File tree = new File(storage.getRoot(), "trees/family.ged");
        // Adds a CHIL line to the record just before the trailer, which the expected text shows to
        // be Claire's family, and a new individual with a birth and no name. A new start then
        // loads the changed file.
        Files.write(tree.toPath(), new String(Files.readAllBytes(tree.toPath()), "UTF-8").replace("0 TRLR",
                "1 CHIL @I9@\n0 @I9@ INDI\n1 BIRT\n2 DATE 1 JAN 1960\n0 TRLR").getBytes("UTF-8"));
        screen = new Screen(storage.getRoot()).start();

        screen.tap("4 families");

        // The nameless child's text is its empty name followed by " born 1 JAN 1960", hence two
        // spaces after the comma.
        assertEquals(ALL_FAMILIES.replace("Claire, no children]", "Claire,  born 1 JAN 1960]"), screen.texts().toString());
    }

    @Test
    public void familiesAreSearchedOnHusbandOrWife() {
        screen.tap("4 families");
        screen.tap(R.id.action_search);
        // With the panel open, the search icon becomes the close icon.
        assertEquals(R.drawable.ic_close_white_24dp, searchIcon());

        search("MARTIN", "elo", false);
        assertEquals("[Dupont, Jean \u271D, Martin, Élodie, married on 10 JUN 1924, "
                + "Pierre born 4 APR 1925\nMarie \u271D born 6 JUN 1927]", cards());
        // A first name of one space filters nothing, so "berard" alone finds the family of Pierre
        // and Anne.
        search("berard", " ", true);
        assertEquals("[Dupont, Pierre, Bérard, Anne, married, Paul born 5 MAY 1950]", cards());
        // A blank last name and an empty first name show every family again.
        search(" ", "", false);
        assertEquals(ALL_FAMILIES, cards());
        // No match leaves the list empty and shows the message instead.
        search("Nobody", "", false);
        assertEquals("[]", cards());
        screen.find("No family to show. Open the search to change the names.", 0);

        // Closing the panel brings back the full list and clears the last name field.
        screen.tap(R.id.action_search);
        assertEquals(R.drawable.ic_search_white_24dp, searchIcon());
        assertEquals(ALL_FAMILIES, screen.texts().toString());
        assertEquals("", ((EditText) screen.activity.findViewById(R.id.lastname)).getText().toString());
    }

    @Test
    public void individualsAreListedByNameWithTheirLife() {
        screen.tap("8 individuals");

        // Louis Zola comes first. Individuals with no occupation or no dates, like Paul or Claire,
        // just have fewer texts, and Marie's death has no date, so "Died" stands alone.
        assertEquals("[Louis Zola, Priest, Bérard, Anne, married, 1 child, "
                + "Dupont, Jean \u271D, Farmer, Born, 1 JAN 1900, Lyon, Died, 2 FEB 1970, Paris, married, 2 children, "
                + "Dupont, Marie \u271D, Born, 6 JUN 1927, Died, "
                + "Dupont, Paul, Born, 5 MAY 1950, "
                + "Dupont, Pierre, Baker, Born, 4 APR 1925, Lyon, married, 1 child, "
                + "Martin, Élodie, Born, 3 MAR 1902, married, 2 children, "
                + "Petit, Claire]", screen.texts().toString());
        // Jean, a man, and Claire, a woman, get different backgrounds.
        assertEquals(0xFF2196F3, background("Dupont, Jean \u271D"));
        assertEquals(0xFFFF4081, background("Petit, Claire"));
        screen.tap("Dupont, Paul");
        assertEquals("Dupont, Paul", screen.title());
    }

    @Test
    public void individualsAreSearchedOnLastAndFirstName() {
        screen.tap("8 individuals");
        screen.tap(R.id.action_search);

        search("dupont", "PIER", false);
        assertEquals("[Dupont, Pierre, Baker, Born, 4 APR 1925, Lyon, married, 1 child]", cards());
        search("", "élodie", true);
        assertEquals("[Martin, Élodie, Born, 3 MAR 1902, married, 2 children]", cards());
        search("Nobody", "", false);
        assertEquals("[]", cards());
        screen.find("No individual to show. Open the search to change the names.", 0);

        screen.tap(R.id.action_search);
        // Closing the search shows all 8 individuals again.
        assertEquals(8, ((android.support.v7.widget.RecyclerView) screen.activity.findViewById(R.id.recycler))
                .getAdapter().getItemCount());
    }

    /** Types the names, then searches with the button or the keyboard's search action. */
    private void search(String last, String first, boolean fromKeyboard) {
        ((EditText) screen.activity.findViewById(R.id.lastname)).setText(last);
        EditText firstName = screen.activity.findViewById(R.id.firstname);
        firstName.setText(first);
        if (fromKeyboard) {
            firstName.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // settle() lets the screen catch up after the editor action, as these tests do after
            // other direct calls.
            screen.settle();
        } else {
            screen.tap(R.id.search_button);
        }
    }

    /** What the screen shows below the search fields. */
    private String cards() {
        return screen.texts(R.id.recycler).toString();
    }

    private int searchIcon() {
        Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);
        // Reads, through Robolectric's shadow, the id of the drawable resource the icon was
        // created from.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_search).getIcon()).getCreatedFromResId();
    }

    private int background(String name) {
        TextView view = screen.find(name, 0);
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
