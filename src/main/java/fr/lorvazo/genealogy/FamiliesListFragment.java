/*
 * Lists every family of the loaded GEDCOM data in a RecyclerView and lets the user filter the list
 * by last and first name. onCreateView chooses a one-column list or a two- or three-column grid
 * from the inflated layout's tag, wires the search controls and loads the unfiltered list. The
 * toolbar search action slides a search panel in or out; closing it clears both fields and reloads
 * the full list. Each load asks MyGedcom for a new list and installs a fresh adapter. Tapping a
 * family card sends its xref to the host activity through FamiliesListListener.
 */
package fr.lorvazo.genealogy;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.ui.VerticalSpaceItemDecoration;

import java.util.List;

import org.gedcom4j.model.Family;
import org.gedcom4j.model.FamilyEvent;
import org.gedcom4j.model.FamilyEventType;
import org.gedcom4j.model.Individual;
import org.gedcom4j.model.IndividualEventType;

public class FamiliesListFragment extends Fragment {

    private View rootView;
    /**
     * These layout modes are compared against layoutSize, which is set once per inflated view from
     * the view's tag.
     */
    private static int LAYOUT_NORMAL = 1;
    private static int LAYOUT_SW600DP = 2;
    private static int LAYOUT_SW600DP_LAND = 3;
    private int layoutSize;

    private View searchLayout;
    /**
     * True while the search panel is shown. onCreateOptionsMenu reads it so that a rebuilt menu
     * shows the matching close or search icon.
     */
    private Boolean searchVisible = false;
    private EditText lastName;
    private EditText firstName;
    private ImageButton searchButton;

    private FamiliesListListener listener;

    public FamiliesListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FamiliesListListener, or attaching fails at once with
        // ClassCastException.
        if (context instanceof FamiliesListListener) {
            listener = (FamiliesListListener) context;
        } else {
            throw new ClassCastException("Activity must implement FamiliesListListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the card click handler checks for null before calling it.
        listener = null;
    }

    public static FamiliesListFragment newInstance() {
        return new FamiliesListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance. When onCreateView runs again, the
        // existing view is returned with its list, search fields and panel state intact, and only
        // the toolbar title is set again.
        if (rootView != null) {
            ((MainActivity) getActivity()).toolbarSetTitle(R.string.title_families_list, 0);
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_families_list, container, false);

        // Calling equals on the string literal tolerates a null tag. A null tag, or any value
        // other than the two sw600dp tags, falls back to LAYOUT_NORMAL.
        String tag = (String) rootView.getTag();
        if ("layout_sw600dp".equals(tag)) {
            layoutSize = LAYOUT_SW600DP;
        } else if ("layout_sw600dp_land".equals(tag)) {
            layoutSize = LAYOUT_SW600DP_LAND;
        } else {
            layoutSize = LAYOUT_NORMAL;
        }

        // sets the Title of the Toolbar
        ((MainActivity) getActivity()).toolbarSetTitle(R.string.title_families_list, 0);

        // the action menu
        setHasOptionsMenu(true);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.vertical_cards_space)));
        // LAYOUT_NORMAL uses a single-column list; the two sw600dp modes use grids of 2 and 3
        // columns.
        if (layoutSize == LAYOUT_NORMAL) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if (layoutSize == LAYOUT_SW600DP) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
        } else if (layoutSize == LAYOUT_SW600DP_LAND) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),3));
        }
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        lastName = (EditText) rootView.findViewById(R.id.lastname);
        firstName = (EditText) rootView.findViewById(R.id.firstname);
        searchLayout = rootView.findViewById(R.id.searchLayout);
        // The panel starts hidden, which matches the initial false of searchVisible.
        searchLayout.setVisibility(View.GONE);
        searchButton = (ImageButton) rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        // Only the IME search action on the first-name field runs the search. Any other action
        // returns false, so the editor's default handling still applies. The last-name field has
        // no such listener.
        firstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // Loads the unfiltered list. Because of the early return above, this runs only on the
        // first inflation.
        refreshList();

        return rootView;
    }

    /**
     * Same effect as refreshList(null, null): it fetches every family, shows the empty-list help
     * text when there are none, and replaces the adapter.
     */
    private void refreshList() {
        List<Family> list = MyGedcom.getInstance().getFamiliesList(null, null);
        if (list.size() > 0) {
            rootView.findViewById(R.id.help_families_list_empty).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.help_families_list_empty).setVisibility(View.VISIBLE);
        }
        MyRecyclerAdapter adapter = new MyRecyclerAdapter(list);
        mRecyclerView.setAdapter(adapter);
    }

    private RecyclerView mRecyclerView;

    // ***************************************************************************
    // *** menu actions **********************************************************
    // ***************************************************************************

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.families_list, menu);
        // Assumes the search action is the first item of the families_list menu. Its icon follows
        // searchVisible, so it shows close while the panel is open.
        MenuItem item = menu.getItem(0);
        item.setIcon(searchVisible ? R.drawable.ic_close_white_24dp : R.drawable.ic_search_white_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                searchVisible = !searchVisible;
                if (searchVisible) {
                    item.setIcon(R.drawable.ic_close_white_24dp);
                    // The panel starts one search-height above its place and animates down to 0.
                    // setListener(null) matters because the view's animator keeps the listener
                    // from an earlier hide. Without clearing it, that listener's onAnimationEnd
                    // would hide the panel and reset the list at the end of this show animation.
                    searchLayout.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.individual_search_height));
                    searchLayout.setVisibility(View.VISIBLE);
                    searchLayout.animate()
                            .translationY(0)
                            .setListener(null);
                    lastName.requestFocus();
                    setKeyboardVisible(true);
                } else {
                    item.setIcon(R.drawable.ic_search_white_24dp);
                    // Hiding slides the panel up by its actual height. Only when the animation
                    // ends is the panel set GONE, both fields emptied and the unfiltered list
                    // reloaded, so the panel stays visible while it moves.
                    searchLayout.animate()
                            .translationY(-searchLayout.getHeight())
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    searchLayout.setVisibility(View.GONE);
                                    lastName.setText("");
                                    firstName.setText("");
                                    refreshList(null, null);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the keyboard for lastName, or hides it using lastName's window token. Both paths go
     * through the activity's InputMethodManager, so this needs the fragment to be attached.
     */
    private void setKeyboardVisible(boolean visible) {
        if (visible) {
            InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(lastName, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(lastName.getWindowToken(), 0);
        }
    }

    /**
     * Performs a search on families
     */
    private void performSearch() {
        // The keyboard is hidden before the list is fetched again.
        setKeyboardVisible(false);
        String last = lastName.getText().toString();
        // A blank or whitespace-only field becomes null, meaning no filter on that name. A
        // non-blank value is passed as typed, without trimming. For example, last name "   " and
        // first name "Anne" lead to refreshList(null, "Anne").
        if ("".equals(last.trim())) {
            last = null;
        }
        String first = firstName.getText().toString();
        if ("".equals(first.trim())) {
            first = null;
        }
        refreshList(last, first);
    }


    /**
     * Fetches the families that match the given names, where null means no filter on that name. It
     * then toggles the empty-list help text and installs a new adapter over the result rather than
     * updating the old one.
     */
    private void refreshList(String lastName, String firstName) {
        List<Family> list = MyGedcom.getInstance().getFamiliesList(lastName, firstName);
        if (list.size() > 0) {
            rootView.findViewById(R.id.help_families_list_empty).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.help_families_list_empty).setVisibility(View.VISIBLE);
        }
        MyRecyclerAdapter adapter = new MyRecyclerAdapter(list);
        mRecyclerView.setAdapter(adapter);
    }

    // ***************************************************************************
    // *** the adapter and viewholder ********************************************
    // ***************************************************************************

    class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.CustomViewHolder> {
        /**
         * Holds the list returned by MyGedcom by reference; getItemCount treats null as an empty
         * list.
         */
        private List<Family> list;

        public MyRecyclerAdapter(List<Family> list) {
            this.list = list;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_families_list_item, null);
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
            // Visibility is set in both branches of each check because holders are recycled. A
            // holder last used for a family with a wife must hide wifeName when it is bound to a
            // family without one.
            final Family family = list.get(position);
            if (family != null) {
                if (family.husband != null) {
                    customViewHolder.husbandName.setText(MyGedcom.formattedName(family.husband, true));
                    customViewHolder.husbandName.setVisibility(View.VISIBLE);
                } else {
                    customViewHolder.husbandName.setVisibility(View.GONE);
                }
                if (family.wife != null) {
                    customViewHolder.wifeName.setText(MyGedcom.formattedName(family.wife, true));
                    customViewHolder.wifeName.setVisibility(View.VISIBLE);
                } else {
                    customViewHolder.wifeName.setVisibility(View.GONE);
                }
                // Only the first MARRIAGE event counts. With a date it shows married_on filled
                // with that date, without a date the plain married text, and with no marriage
                // event the line is hidden.
                Boolean marriageFound = false;
                for (FamilyEvent familyEvent : family.events) {
                    if (familyEvent.type == FamilyEventType.MARRIAGE) {
                        marriageFound = true;
                        if (familyEvent.date != null) {
                            customViewHolder.marriage.setText(String.format(getResources().getString(R.string.married_on), familyEvent.date));
                        } else {
                            customViewHolder.marriage.setText(R.string.married);
                        }
                        break;
                    }
                }
                customViewHolder.marriage.setVisibility(marriageFound ? View.VISIBLE : View.GONE);

                // Each child line starts with a newline, and substring(1) then drops the first
                // one. For two children the builder holds newline, Anne, newline, Paul, and the
                // view shows Anne and Paul on two lines.
                StringBuilder sbChildren = new StringBuilder();
                if (family.children.size() > 0) {
                    for (Individual child : family.children) {
                        sbChildren.append("\n");
                        // Uses the given name of the child's first name record, falling back to
                        // the formatted name, which is empty for a child with no name record.
                        if (!child.names.isEmpty() && child.names.get(0).givenName != null) {
                            sbChildren.append(child.names.get(0).givenName);
                        } else {
                            sbChildren.append(MyGedcom.formattedName(child, false));
                        }
                        // The death indication follows the name, then the born_on text, which is
                        // added only when getEventDate returns a non-empty birth date.
                        sbChildren.append(MyGedcom.deathIndication(child));
                        String birthdate = MyGedcom.getEventDate(child, IndividualEventType.BIRTH, false);
                        if (!"".equals(birthdate)) {
                            sbChildren.append(String.format(getResources().getString(R.string.born_on), birthdate));
                        }
                    }
                    customViewHolder.children.setText(sbChildren.substring(1));
                } else {
                    customViewHolder.children.setText(R.string.no_children);
                }

                // A new click listener is set on every bind so that the captured family matches
                // the current position. The xref is sent only while a listener is attached.
                customViewHolder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onFamilyClick(family.xref);
                        }
                    }
                });
            } else {
                Log.d("GEN", "family is null at pos: " + position);
            }
        }

        @Override
        public int getItemCount() {
            return (list != null ? list.size() : 0);
        }

        /**
         * Finds the card's child views once per holder, so binding does not search the view tree
         * each time.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected ViewGroup item;
            protected TextView husbandName;
            protected TextView wifeName;
            protected TextView marriage;
            protected TextView children;

            public CustomViewHolder(View view) {
                super(view);
                this.item = (ViewGroup) view.findViewById(R.id.item);
                this.husbandName = (TextView) view.findViewById(R.id.husbandName);
                this.wifeName = (TextView) view.findViewById(R.id.wifeName);
                this.marriage = (TextView) view.findViewById(R.id.marriage);
                this.children = (TextView) view.findViewById(R.id.children);
            }
        }
    }

    /**
     * Implemented by the host activity; receives the xref of the tapped family.
     */
    public interface FamiliesListListener {
        void onFamilyClick(String familyXref);
    }
}
