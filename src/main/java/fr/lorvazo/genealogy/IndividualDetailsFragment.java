/*
 * Shows one focus individual and their relatives as typed cards in a RecyclerView, and lets the
 * user walk the family tree from card to card. A stack of xrefs records the path: the start xref
 * comes from the arguments, each tapped relative is pushed, and Back pops and rebuilds the
 * previous person from scratch. A tap keeps the tapped card, turns it into the focus card, removes
 * every other card, and appends the new relatives half a second later through a shared Handler.
 * The root view's tag picks a one-column list or a 2- or 6-span grid, and scrolling sets the
 * toolbar subtitle to the nearest section title above the top row.
 */
package fr.lorvazo.genealogy;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.helpers.IndividualStack;
import fr.lorvazo.genealogy.ui.DetailsRecyclerAdapter;
import fr.lorvazo.genealogy.ui.RecyclerCell;
import fr.lorvazo.genealogy.ui.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.gedcom4j.model.Association;
import org.gedcom4j.model.Individual;
import org.gedcom4j.model.IndividualEvent;

public class IndividualDetailsFragment extends Fragment {

    private static final String ARG_XREF = "xref";
    /**
     * Screen classes read from the root view's tag; static but never reassigned, so they act as
     * constants.
     */
    private static int LAYOUT_NORMAL = 1;
    private static int LAYOUT_SW600DP = 2;
    private static int LAYOUT_SW600DP_LAND = 3;
    private View rootView;
    private RecyclerView mRecyclerView;
    private DetailsRecyclerAdapter adapter;
    /**
     * Xrefs from the start individual to the one most recently asked for; the top is what Back
     * pops, and it is saved as a Serializable across instance-state restores.
     */
    private IndividualStack stack;
    /**
     * Subtitle resource last sent to the toolbar, 0 until a section title scrolls into reach; each
     * scroll compares against it so the toolbar is only updated on a change.
     */
    private int previousSubtitleResId;
    private int layoutSize;
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the delayed
     * relative insertion, and its pending callbacks are dropped on Back and in onDestroy.
     */
    private final Handler handler = new Handler();

    public IndividualDetailsFragment() {
    }

    /**
     * Stores the start xref in the arguments bundle, which onCreateView reads when no saved stack
     * exists.
     */
    public static IndividualDetailsFragment newInstance(String xref) {
        IndividualDetailsFragment f = new IndividualDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_XREF, xref);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is returned unchanged, with its list and stack as they
        // were, so nothing is rebuilt.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_individual_details, container, false);

        // The layout resource variant carries a tag naming its screen class; any other or missing
        // tag means the one-column layout.
        String tag = (String)rootView.getTag();
        if ("layout_sw600dp".equals(tag)) {
            layoutSize = LAYOUT_SW600DP;
        } else if ("layout_sw600dp_land".equals(tag)) {
            layoutSize = LAYOUT_SW600DP_LAND;
        } else {
            layoutSize = LAYOUT_NORMAL;
        }

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        // Declared as LinearLayoutManager, the parent of GridLayoutManager, so the scroll listener
        // can call findFirstVisibleItemPosition whichever of the three is chosen.
        final LinearLayoutManager layoutManager;
        if (layoutSize == LAYOUT_SW600DP) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        } else if (layoutSize == LAYOUT_SW600DP_LAND) {
            layoutManager = new GridLayoutManager(getActivity(), 6);
        } else {
            layoutManager = new LinearLayoutManager(getActivity());
        }

        // Span widths per cell type come from integer resources, out of 2 spans on sw600dp and 6
        // in landscape; an unknown type takes 1 span. The lookup reads the adapter field at call
        // time, so it follows whichever adapter displayIndividual last installed.
        if (layoutSize == LAYOUT_SW600DP || layoutSize == LAYOUT_SW600DP_LAND) {
            ((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int spanSize = 1;
                    switch (adapter.list.get(position).type) {
                        case 1: // parent / spouse card
                            spanSize = getResources().getInteger(R.integer.span_parent);
                            break;

                        case 3: // section title
                            spanSize = getResources().getInteger(R.integer.span_title);
                            break;

                        case 2: // focus individual
                        case 6: // event
                            spanSize = getResources().getInteger(R.integer.span_individual);
                            break;

                        case 4: // child / sibling
                        case 5: // association
                            spanSize = getResources().getInteger(R.integer.span_family);
                            break;
                    }
                    return spanSize;
                }
            });
        }

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(
                new VerticalSpaceItemDecoration(
                        getResources().getDimensionPixelSize(R.dimen.vertical_cards_space)));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Finds the section the top row belongs to and pushes its title only when it differs from
        // the last one sent; rows above the first title give 0.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int resid = getCurrentTitle(firstVisibleItem);
                if (resid != previousSubtitleResId) {
                    previousSubtitleResId = resid;
                    ((MainActivity)getActivity()).toolbarChangeSubtitle(resid);
                }
            }
        });

        // A fresh start seeds the stack with the argument xref; a restore redisplays the saved
        // stack's top, and falls back to the argument xref if no stack was saved.
        if (savedInstanceState == null) {
            stack = new IndividualStack();
            String xref = getArguments().getString(ARG_XREF);
            stack.push(xref);
            displayIndividual(xref, false);
        } else {
            stack = (IndividualStack) savedInstanceState.getSerializable("stack");

            if (stack != null) {
                String currentXref = stack.peek();
                displayIndividual(currentXref, false);
            } else {
                stack = new IndividualStack();
                String xref = getArguments().getString(ARG_XREF);
                stack.push(xref);
                displayIndividual(xref, false);
            }
        }



        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the navigation path is saved; the list is rebuilt from the stack's top on restore.
        outState.putSerializable("stack", stack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending relative insertion so it cannot touch the list or the views after the
        // fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true when it handled Back by going to the previous individual, and false when only
     * the start individual is left, leaving Back to the caller.
     */
    public Boolean onBackPressed() {
        Log.d("GEN", "onBackPressed in fragment");
        if (stack.size() > 1) {
            popDisplay();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks up from the first visible row to the nearest section-title cell (type 3) and returns
     * its string resource, or 0 when none is above. A first position of -1, as for an empty list,
     * skips the loop and gives 0.
     */
    private int getCurrentTitle(int firstVisibleItem) {
        for (int i = firstVisibleItem; i >= 0 ; i--) {
            if (adapter.list.get(i).type == 3) {
                return adapter.list.get(i).titleStrId;
            }
        }
        return 0;
    }

    /**
     * Display the individual with the given xref into the RecyclerView
     * @param xref  Xref of the individual
     * @param update If true, only add the relatives, not the focus
     */
    private void displayIndividual(String xref, Boolean update) {
        Individual individual = MyGedcom.getInstance().getIndividual(xref);

        ((MainActivity)getActivity()).toolbarSetTitle(MyGedcom.formattedName(individual, false), null);

        // With update false a new adapter over an empty list replaces the old one and the focus
        // cell goes first; with update true the list is expected to hold only the focus cell, as
        // changeDisplayIndividual leaves it, and relatives are added around it.
        if (!update) {
            adapter = new DetailsRecyclerAdapter(getActivity(), new ArrayList<RecyclerCell>());
            adapter.setOnItemClickListener(new DetailsRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int type, String xref) {
                    // Parent, spouse, child, sibling and association cards all report
                    // TYPE_INDIV and change the focus.
                    if (type == DetailsRecyclerAdapter.TYPE_INDIV) {
                        changeDisplayIndividual(xref);
                    }
                }
            });
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.getAdapter().notifyDataSetChanged();

            // Focus individual (the one clicked by the user)
            adapter.list.add(new RecyclerCell(2, individual));
            mRecyclerView.getAdapter().notifyItemInserted(0);
        }

        // Mother: "top" at first position
        Individual mother = MyGedcom.getMother(individual);
        if (mother != null) {
            adapter.list.add(0, new RecyclerCell(1, mother, R.string.mother));
            mRecyclerView.getAdapter().notifyItemInserted(0);
        }

        // Father: "top" at first position
        Individual father = MyGedcom.getFather(individual);
        // Also inserted at index 0, after the mother, so the order becomes father, mother, focus.
        if (father != null) {
            adapter.list.add(0, new RecyclerCell(1, father, R.string.father));
            mRecyclerView.getAdapter().notifyItemInserted(0);
        }

        // Spouse: just after the focus individual
        Individual spouse = MyGedcom.getSpouse(individual);
        // At this point the focus cell is the last cell, so appending places the spouse right
        // after it; the label follows the spouse's sex.
        if (spouse != null) {
            adapter.list.add(new RecyclerCell(1, spouse, MyGedcom.isMale(spouse) ? R.string.husband : R.string.wife));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
        }

        // Children: at end
        List<Individual> children = MyGedcom.getChildren(individual);
        // Each section adds a title cell followed by its cells, each notified at the new last
        // index; an empty section adds nothing.
        if (children.size() > 0) {
            adapter.list.add(new RecyclerCell(3, R.string.children));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            for (Individual child : children) {
                adapter.list.add(new RecyclerCell(4, child));
                mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            }
        }

        List<Individual> siblings = MyGedcom.getSiblings(individual);
        if (siblings.size() > 0) {
            adapter.list.add(new RecyclerCell(3, R.string.siblings));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            for (Individual sibling : siblings) {
                adapter.list.add(new RecyclerCell(4, sibling));
                mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            }
        }

        List<Association> assos = MyGedcom.getAssociations(individual);
        if (assos.size() > 0) {
            adapter.list.add(new RecyclerCell(3, R.string.related));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            for (Association asso : assos) {
                // Only associations whose entity type is missing or INDI get a card.
                if (asso.associatedEntityType == null || "INDI".equals(asso.associatedEntityType.toString())) {
                    adapter.list.add(new RecyclerCell(5, asso));
                    mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
                }
            }
        }


        List<IndividualEvent> events = MyGedcom.getEvents(individual);
        if (events.size() > 0) {
            adapter.list.add(new RecyclerCell(3, R.string.events));
            mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            for (IndividualEvent event : events) {
                adapter.list.add(new RecyclerCell(6, event));
                mRecyclerView.getAdapter().notifyItemInserted(adapter.list.size() - 1);
            }
        }

        MyGedcom.debugIndividualEventsNotes(individual);
    }

    /**
     * This method is called when user clic on a "Parent" card.
     * Build the new display
     *
     * @param xref The new "focus" individual
     */
    private void changeDisplayIndividual(final String xref) {
        // Pushed first, so Back from the new focus pops it and rebuilds the individual shown now.
        stack.push(xref);

        // Find the person in the list
        int pos = -1;
        int size = adapter.list.size();
        // The first cell whose person has this xref is replaced by a focus cell (type 2) and
        // rebound in place, so the tapped card stays on screen as the new focus.
        for (int i = 0; i < size; i++) {
             RecyclerCell element = adapter.list.get(i);
             if (element.person != null && xref.equals(element.person.xref)) {
                 pos = i;
                 adapter.list.set(pos, new RecyclerCell(2, element.person));
                 mRecyclerView.getAdapter().notifyItemChanged(pos);
                 break;
             }
        }

        if (pos == -1) {
            Log.d("GEN", "Person NOT FOUND");
        } else {
            // Every other cell is removed, leaving only the new focus at index 0. In the middle
            // case the tail goes first so the head's indexes stay valid: with 8 cells and pos 3,
            // cells 4 to 7 go, then 0 to 2.
            if (pos == 0) {
                removeRange(1, size - 1);
            } else if (pos == size - 1) {
                removeRange(0, size - 2);
            } else {
                removeRange(pos + 1, size - 1);
                removeRange(0, pos - 1);
            }

            // Relatives are added 500 ms later, so they appear after the removal has run rather
            // than together with it. Back and the end of the screen cancel them.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayIndividual(xref, true);
                }
            }, 500);
        }
    }

    /**
     * Removes from end down to start inclusive so each index still points at the intended cell,
     * notifying each removal; an empty range such as (1, 0) does nothing.
     */
    private void removeRange(int start, int end) {
        for (int i = end; i >= start; i--) {
            adapter.list.remove(i);
            mRecyclerView.getAdapter().notifyItemRemoved(i);
        }
    }

    private void popDisplay() {
        // Cancels a pending relative insertion first, so the relatives of the abandoned focus
        // cannot be appended to the rebuilt list; the previous xref is then shown with a full
        // rebuild.
        handler.removeCallbacksAndMessages(null);
        stack.pop();
        String oldXref = stack.peek();
        displayIndividual(oldXref, false);
    }

}
