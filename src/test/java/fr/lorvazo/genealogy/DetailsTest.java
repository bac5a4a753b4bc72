/*
 * Robolectric tests of the details screens: a family with its members and events, an individual
 * with parents, spouse, children, siblings, related people and events, the subtitle that names the
 * section scrolled past, photos and the event gallery, the tablet grid, and the back stack of
 * focused people, also across activity recreation. Each test starts from the tree loaded in
 * openTheTree and drives the app only through Screen. The class runs on an h2000dp screen, and the
 * subtitle test shrinks it to h240dp so the list can scroll.
 */
package fr.lorvazo.genealogy;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DetailsTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Screen screen;

    private static final String PIERRE = "[Father, Dupont, Jean \u271D, Farmer, Mother, Martin, Élodie, "
            + "Dupont, Pierre, Baker, Born, 4 APR 1925, Lyon, married, 1 child, Wife, Bérard, Anne, "
            + "Children, Dupont, Paul, Siblings, Dupont, Marie \u271D, "
            + "Related people, Louis Zola, Priest, Godfather, Chosen at the baptism, Events, Birth, Lyon, 4 APR 1925]";

    @Before
    public void openTheTree() throws Exception {
        screen = new Screen(storage.getRoot()).withTree().grant().open();
    }

    @Test
    public void aFamilyShowsItsParentsChildrenAndEvents() {
        // The family card lists Élodie as the wife, so tapping her name opens the family whose
        // title names Jean, the husband.
        screen.tap("4 families");
        screen.tap("Martin, Élodie");

        assertEquals("Family of Dupont, Jean", screen.title());
        assertEquals("[Husband, Dupont, Jean \u271D, Farmer, Born, 1 JAN 1900, Lyon, Died, 2 FEB 1970, Paris, "
                + "Wife, Martin, Élodie, Born, 3 MAR 1902, Children, "
                + "Dupont, Pierre, Baker, Born, 4 APR 1925, Lyon, married, 1 child, Dupont, Marie \u271D, Born, 6 JUN 1927, Died, "
                + "Events, Marriage, Lyon, 10 JUN 1924, Big wedding]", screen.texts().toString());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void theSubtitleFollowsTheSectionOnTop() {
        screen.tap("4 families");
        screen.tap("Martin, Élodie");
        RecyclerView recycler = screen.activity.findViewById(R.id.recycler);

        // 500 pixels down puts the Children section at the top, and 10000 reaches the end, where
        // Events is the last section. Scrolling back to the start leaves no section above the top,
        // so there is no subtitle.
        recycler.scrollBy(0, 500);
        screen.settle();
        assertEquals("Children", screen.subtitle());
        recycler.scrollBy(0, 10000);
        screen.settle();
        assertEquals("Events", screen.subtitle());
        recycler.scrollBy(0, -10000);
        screen.settle();
        assertEquals(null, screen.subtitle());
    }

    @Test
    public void tappingRelativesMovesTheFocusAndBackReturns() {
        screen.tap("8 individuals");
        screen.tap("Dupont, Pierre");
        assertEquals(PIERRE, screen.texts().toString());
        final RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.activity.findViewById(R.id.recycler)).getAdapter();
        // notified starts at Pierre's item count and follows only range inserts and removes, so
        // after the tap it matches the new count only if the adapter announced its change as
        // ranges.
        final int[] notified = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                notified[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified[0] -= count;
            }
        });

        screen.tap("Dupont, Jean \u271D");
        assertEquals(adapter.getItemCount(), notified[0]);
        assertEquals("Dupont, Jean", screen.title());
        assertEquals("[Dupont, Jean \u271D, Farmer, Born, 1 JAN 1900, Lyon, Died, 2 FEB 1970, Paris, married, 2 children, "
                + "Wife, Martin, Élodie, Children, Dupont, Pierre, Baker, Dupont, Marie \u271D, "
                + "Events, Birth, Lyon, 1 JAN 1900, Death, Paris, 2 FEB 1970]", screen.texts().toString());
        screen.tap("Dupont, Marie \u271D");
        assertEquals("Dupont, Marie", screen.title());
        // Back pops the focus in reverse order: Marie to Jean, then Jean to Pierre.
        screen.activity.onBackPressed();
        screen.settle();
        assertEquals("Dupont, Jean", screen.title());
        screen.activity.onBackPressed();
        screen.settle();
        assertEquals(PIERRE, screen.texts().toString());

        screen.tap("Louis Zola");
        assertEquals("[Louis Zola, Priest]", screen.texts().toString());
        // recreate replaces the activity, so the new one is fetched before it is read. The
        // associated person must keep the focus, and two backs then lead to Pierre and to the
        // Individuals list.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();
        assertEquals("[Louis Zola, Priest]", screen.texts().toString());
        screen.activity.onBackPressed();
        screen.settle();
        assertEquals(PIERRE, screen.texts().toString());
        screen.activity.onBackPressed();
        screen.settle();
        assertEquals("Individuals", screen.title());
    }

    @Test
    public void cardsAndEventsShowTheirImagesAndTheGallery() {
        screen.tap("4 families");
        screen.tap("Martin, Élodie");
        // Two levels above the name's text is the card that holds the photo.
        ImageView photo = ((View) screen.find("Dupont, Jean \u271D", 0).getParent().getParent()).findViewById(R.id.main_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // the 1280 pixels wide photo is decoded at the 320 pixels of the screen
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // Tapping the marriage event's image opens the gallery, which holds one image, also
        // decoded at the screen width.
        screen.tap(R.id.event_image);

        LinearLayout gallery = screen.activity.findViewById(R.id.gallery);
        assertEquals(1, gallery.getChildCount());
        assertEquals(320, ((BitmapDrawable) ((ImageView) gallery.getChildAt(0)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h2400dp-port")
    public void tabletsLayTheCardsInColumnsAndMoreInLandscape() {
        screen.tap("8 individuals");
        // Portrait on a 600dp-wide tablet gives 2 columns in the list and in the details. After
        // turning to a w2600dp landscape and recreating, there are 6, and Pierre's texts show that
        // the focus was kept.
        assertEquals(2, columns());
        screen.tap("Dupont, Pierre");
        assertEquals(2, columns());

        RuntimeEnvironment.setQualifiers("w2600dp-h1800dp-land");
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();
        assertEquals(6, columns());
        assertEquals(PIERRE, screen.texts().toString());
    }

    private int columns() {
        RecyclerView recycler = screen.activity.findViewById(R.id.recycler);
        return ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }
}
