/*
 * Shows one family, identified by the xref given to newInstance, as a flat list of RecyclerCell
 * items drawn by DetailsRecyclerAdapter. The list holds husband and wife cells, then a Children
 * section title with one cell per child, then an Events section title with one cell per family
 * event. The layout tag chooses a single-column list or a 2- or 6-column grid whose span sizes
 * depend on each cell's type. While scrolling, the toolbar subtitle follows the nearest section
 * title at or above the first visible cell. The toolbar title names the family after the husband
 * or, without one, the wife.
 */
package fr.lorvazo.genealogy;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.ui.DetailsRecyclerAdapter;
import fr.lorvazo.genealogy.ui.RecyclerCell;
import fr.lorvazo.genealogy.ui.VerticalSpaceItemDecoration;

import java.util.ArrayList;

import org.gedcom4j.model.Family;
import org.gedcom4j.model.FamilyEvent;
import org.gedcom4j.model.Individual;

public class FamilyDetailsFragment extends Fragment {

    private View rootView;
    private static final String ARG_XREF = "xref";
    private static int LAYOUT_NORMAL = 1;
    private static int LAYOUT_SW600DP = 2;
    private static int LAYOUT_SW600DP_LAND = 3;
    private int layoutSize;
    private DetailsRecyclerAdapter adapter;
    private int previousSubtitleResId;

    private Family family;

    /**
     * Constructor
     */
    public FamilyDetailsFragment() {
    }

    /**
     * Create a new Fragment with data
     */
    public static FamilyDetailsFragment newInstance(String xref) {
        FamilyDetailsFragment frag = new FamilyDetailsFragment();
        Bundle args = new Bundle();
        // Only the xref is stored in the arguments; onCreateView looks the Family up again from
        // MyGedcom.
        args.putString(ARG_XREF, xref);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_family_details, container, false);

        String tag = (String) rootView.getTag();
        if ("layout_sw600dp".equals(tag)) {
            layoutSize = LAYOUT_SW600DP;
        } else if ("layout_sw600dp_land".equals(tag)) {
            layoutSize = LAYOUT_SW600DP_LAND;
        } else {
            layoutSize = LAYOUT_NORMAL;
        }

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        // GridLayoutManager extends LinearLayoutManager, so one variable serves all three modes
        // and findFirstVisibleItemPosition works in each.
        LinearLayoutManager llm = null;
        if (layoutSize == LAYOUT_SW600DP) {
            llm = new GridLayoutManager(getActivity(), 2);
        } else if (layoutSize == LAYOUT_SW600DP_LAND) {
            llm = new GridLayoutManager(getActivity(), 6);
        } else {
            llm = new LinearLayoutManager(getActivity());
        }

        if (layoutSize == LAYOUT_SW600DP || layoutSize == LAYOUT_SW600DP_LAND) {
            ((GridLayoutManager) llm).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int columns = 1;
                    // Span widths per cell type come from integer resources: 7 for parent, 8 for
                    // child, 6 for event and 3 for section title. Any other type takes one column.
                    // adapter is read at layout time, after it has been assigned below.
                    switch (adapter.list.get(position).type) {

                        case 7: // family parent
                            columns = getResources().getInteger(R.integer.span_family_parent);
                            break;

                        case 8: // family child
                            columns = getResources().getInteger(R.integer.span_family_child);
                            break;

                        case 6: // event info
                            columns = getResources().getInteger(R.integer.span_individual);
                            break;

                        case 3: // section title
                            columns = getResources().getInteger(R.integer.span_title);
                            break;
                    }
                    return columns;
                }
            });
        }

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.vertical_cards_space)));
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts with an empty list that displayFamily fills through adapter.list. The
        // span lookup and getCurrentTitle therefore read the same list the adapter displays.
        adapter = new DetailsRecyclerAdapter(getActivity(), new ArrayList<RecyclerCell>());
        adapter.setOnItemClickListener(new DetailsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int type, String xref) {
            }
        });
        mRecyclerView.setAdapter(adapter);

        final LinearLayoutManager manager = llm;
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The current section is computed on every scroll, but the toolbar is called only
                // when the section's string id changes. For example, scrolling from the child
                // cells into the event cells switches the subtitle once.
                int firstVisibleItem = manager.findFirstVisibleItemPosition();
                int resid = getCurrentTitle(firstVisibleItem);
                if (resid != previousSubtitleResId) {
                    previousSubtitleResId = resid;
                    ((MainActivity) getActivity()).toolbarChangeSubtitle(resid);
                }
            }
        });

        String xref = getArguments().getString(ARG_XREF);
        family = MyGedcom.getInstance().getFamily(xref);

        displayFamily();

        return rootView;
    }

    /**
     * Walks back from the first visible position to the nearest section title (type 3) and returns
     * its string id, or 0 if no title lies above. For cells [husband, wife, Children title, child,
     * child, Events title, event] with first visible 4, it checks 4, 3 and 2 and returns the
     * Children title; with first visible 1 it checks 1 and 0 and returns 0. A position of -1 skips
     * the loop and also gives 0.
     */
    private int getCurrentTitle(int firstVisibleItem) {
        int titleStrId = 0;
        for (int i = firstVisibleItem; i >= 0; i--) {
            // section title cell
            if (adapter.list.get(i).type == 3) {
                titleStrId = adapter.list.get(i).titleStrId;
                break;
            }
        }
        return titleStrId;
    }

    private void displayFamily() {
        // title takes the husband's name if there is a husband, otherwise the wife's. With
        // neither, the toolbar title is left unchanged.
        String title = null;
        if (family.husband != null) {
            title = MyGedcom.formattedName(family.husband, false);
            adapter.list.add(new RecyclerCell(7, family.husband, R.string.husband));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
        }
        if (family.wife != null) {
            if (title == null) {
                title = MyGedcom.formattedName(family.wife, false);
            }
            adapter.list.add(new RecyclerCell(7, family.wife, R.string.wife));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
        }
        // family_title is a format string filled with the chosen name.
        if (title != null) {
            ((MainActivity) getActivity()).toolbarSetTitle(
                    String.format(getResources().getString(R.string.family_title), title), null);
        }


        // Section titles are added only when there are children or events, so a family with
        // neither shows only its parents.
        if (family.children.size() > 0) {
            adapter.list.add(new RecyclerCell(3, R.string.children));
            for (Individual child : family.children) {
                adapter.list.add(new RecyclerCell(8, child));
                mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            }
        }

        if (family.events.size() > 0) {
            adapter.list.add(new RecyclerCell(3, R.string.events));
            for (FamilyEvent event : family.events) {
                adapter.list.add(new RecyclerCell(6, event));
                mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            }

        }
    }


    private RecyclerView mRecyclerView;
}
