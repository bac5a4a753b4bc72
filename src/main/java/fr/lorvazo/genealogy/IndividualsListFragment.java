/*
 * Lists the individuals returned by MyGedcom as cards and hands a tapped card's xref to the host
 * activity through IndividualsListListener, which the host must implement or onAttach throws. A
 * toolbar action slides a search panel in and out; the search button or the keyboard's search
 * action reads the last and first name fields and reloads the list filtered by them, and closing
 * the panel clears both fields and reloads the unfiltered list. Each reload builds a new adapter
 * over the returned list and shows a help view when it is empty. The root view's tag picks one
 * column, or two or three grid columns.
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

import org.gedcom4j.model.Individual;
import org.gedcom4j.model.IndividualEventType;

public class IndividualsListFragment extends Fragment {
    /**
     * Screen classes taken from the root view's tag; static and never reassigned here, so they
     * serve as constants.
     */
    private static int LAYOUT_NORMAL = 1;
    private static int LAYOUT_SW600DP = 2;
    private static int LAYOUT_SW600DP_LAND = 3;
    private View rootView;
    private RecyclerView mRecyclerView;
    private EditText lastName;
    private EditText firstName;
    private ImageButton searchButton;
    /**
     * Whether the search panel is open; it drives the panel animation and the menu icon, which is
     * re-set from it whenever the menu is built.
     */
    private Boolean searchVisible = false;
    private View searchLayout;
    private int layoutSize;
    /**
     * Host activity set in onAttach and cleared in onDetach; row clicks check it for null.
     */
    private IndividualsListListener listener;

    /**
     * Fails as soon as the fragment is attached to a host that cannot receive row clicks, before
     * any view is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IndividualsListListener) {
            listener = (IndividualsListListener) context;
        } else {
            throw new ClassCastException("Activity must implement IndividualsListListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static IndividualsListFragment newInstance() {
        return new IndividualsListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view kept from an earlier call is reused with its list and search state, but the
        // toolbar title is set again on every call.
        if (rootView != null) {
            ((MainActivity) getActivity()).toolbarSetTitle(R.string.title_individuals_list, 0);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_individuals_list, container, false);

        String tag = (String) rootView.getTag();
        if ("layout_sw600dp".equals(tag)) {
            layoutSize = LAYOUT_SW600DP;
        } else if ("layout_sw600dp_land".equals(tag)) {
            layoutSize = LAYOUT_SW600DP_LAND;
        } else {
            layoutSize = LAYOUT_NORMAL;
        }

        // Needed for onCreateOptionsMenu to be called, which adds the search toggle.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).toolbarSetTitle(R.string.title_individuals_list, 0);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.addItemDecoration(
                new VerticalSpaceItemDecoration(
                        getResources().getDimensionPixelSize(R.dimen.vertical_cards_space)));
        // One column normally, 2 on sw600dp and 3 in sw600dp landscape; the tag has already been
        // narrowed to these three values.
        if (layoutSize == LAYOUT_NORMAL) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if (layoutSize == LAYOUT_SW600DP) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else if (layoutSize == LAYOUT_SW600DP_LAND) {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        }

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        lastName = (EditText) rootView.findViewById(R.id.lastname);
        firstName = (EditText) rootView.findViewById(R.id.firstname);

        searchLayout = rootView.findViewById(R.id.searchLayout);
        // The panel starts hidden, matching searchVisible starting false.
        searchLayout.setVisibility(View.GONE);

        searchButton = (ImageButton) rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        // Only the first-name field hooks the keyboard's search action, running the same search as
        // the button; any other action falls through to the default handling.
        firstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // Starts with no filter on either name.
        refreshList(null, null);
        return rootView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.individuals_list, menu);
        // Keeps the icon in step with searchVisible when the menu is built: the close icon while
        // the panel is open, the search icon otherwise. The toggle is taken to be the menu's first
        // item.
        menu.getItem(0).setIcon(searchVisible ? R.drawable.ic_close_white_24dp : R.drawable.ic_search_white_24dp);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                searchVisible = !searchVisible;
                if (searchVisible) {
                    item.setIcon(R.drawable.ic_close_white_24dp);

                    // Opening: the panel is moved up by its resource height, made visible, then
                    // slid down to 0. The listener is cleared because the animator keeps the one
                    // set by the last close, whose end callback would otherwise hide the panel and
                    // clear the fields after this slide.
                    searchLayout.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.individual_search_height));
                    searchLayout.setVisibility(View.VISIBLE);
                    searchLayout.animate().translationY(0).setListener(null);

                    // Focus goes to the last-name field before the keyboard is asked for, so the
                    // keyboard opens on it.
                    lastName.requestFocus();
                    setKeyboardVisible(true);
                } else {
                    item.setIcon(R.drawable.ic_search_white_24dp);

                    // Closing slides the panel up by its measured height; only when the slide ends
                    // is it hidden, both fields emptied and the unfiltered list reloaded.
                    searchLayout.animate().translationY(-searchLayout.getHeight()).setListener(new Animator.AnimatorListener() {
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

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Shows the keyboard for the last-name field, or hides it using that field's window token.
     */
    private void setKeyboardVisible(boolean visible) {
        if (visible) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(lastName, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(lastName.getWindowToken(), 0);
        }
    }

    /**
     * Whitespace-only fields become null, the same value the unfiltered reload passes; other text
     * is passed untrimmed, so '  ab ' stays '  ab '.
     */
    private void performSearch() {
        setKeyboardVisible(false);
        String last = lastName.getText().toString();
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
     * The parameters shadow the EditText fields of the same names, so here lastName and firstName
     * are the search strings. Each call installs a new adapter, so every row is rebound from the
     * new list.
     */
    private void refreshList(String lastName, String firstName) {
        List<Individual> list = MyGedcom.getInstance().getIndividualsList(lastName, firstName);

        // The help view shows only when the query returns no individual.
        if (list.size() > 0) {
            rootView.findViewById(R.id.help_individuals_list_empty).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.help_individuals_list_empty).setVisibility(View.VISIBLE);
        }

        MyRecyclerAdapter adapter = new MyRecyclerAdapter(list);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Binds one card per individual; rows are recycled, so each bind sets every optional view to
     * visible or gone and resets the name padding instead of relying on the previous bind.
     */
    class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.CustomViewHolder> {
        private List<Individual> list;


        public MyRecyclerAdapter(List<Individual> list) {
            this.list = list;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_individuals_list_item, null);
            return new CustomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomViewHolder customViewHolder, int position) {
            final Individual indiv = list.get(position);
            customViewHolder.name.setText(MyGedcom.formattedName(indiv, true));
            if (MyGedcom.isMale(indiv)) {
                customViewHolder.name.setBackgroundResource(R.color.material_blue_500);
                customViewHolder.occupation.setBackgroundResource(R.color.material_blue_500);
            } else {
                customViewHolder.name.setBackgroundResource(R.color.material_pink_A200);
                customViewHolder.occupation.setBackgroundResource(R.color.material_pink_A200);
            }

            String occup = MyGedcom.getOccupation(indiv);
            // With an occupation line the name's bottom padding is cut to a quarter of its top
            // padding, for example 16 px top gives 4 px bottom; without it bottom equals top
            // again, undoing an earlier bind.
            if (occup != null) {
                customViewHolder.name.setPadding(customViewHolder.name.getPaddingLeft(), customViewHolder.name.getPaddingTop(), customViewHolder.name.getPaddingRight(), customViewHolder.name.getPaddingTop() / 4);
                customViewHolder.occupation.setText(occup);
                customViewHolder.occupation.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.name.setPadding(customViewHolder.name.getPaddingLeft(), customViewHolder.name.getPaddingTop(), customViewHolder.name.getPaddingRight(), customViewHolder.name.getPaddingTop());
                customViewHolder.occupation.setVisibility(View.GONE);
            }

            // The birth row and its hint label appear only for a non-null, non-empty date.
            String birthDate = MyGedcom.getEventDate(indiv, IndividualEventType.BIRTH, true);
            if (birthDate != null && birthDate.length() > 0) {
                customViewHolder.birthDate.setText(birthDate);
                customViewHolder.birthDate.setVisibility(View.VISIBLE);
                customViewHolder.birthHint.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.birthDate.setVisibility(View.GONE);
                customViewHolder.birthHint.setVisibility(View.GONE);
            }

            // The death row's visibility follows isDead alone, not whether a death date was found.
            if (MyGedcom.isDead(indiv)) {
                String deathDate = MyGedcom.getEventDate(indiv, IndividualEventType.DEATH, true);
                customViewHolder.deathDate.setText(deathDate);
                customViewHolder.deathDate.setVisibility(View.VISIBLE);
                customViewHolder.deathHint.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.deathDate.setVisibility(View.GONE);
                customViewHolder.deathHint.setVisibility(View.GONE);
            }

            // Four cases: married with children uses the plural for the count, so 3 gives the
            // married_n_children form for 3 with 3 filled in; married alone uses a fixed string;
            // children alone use n_children; neither hides the line.
            Boolean isMarried = MyGedcom.isMarried(indiv);
            int numChildren = MyGedcom.numChildren(indiv);
            if (isMarried && numChildren > 0) {
                customViewHolder.marriedChildren.setText(getResources().getQuantityString(R.plurals.married_n_children, numChildren, numChildren));
                customViewHolder.marriedChildren.setVisibility(View.VISIBLE);
            } else if (isMarried) {
                customViewHolder.marriedChildren.setText(R.string.married_no_child);
                customViewHolder.marriedChildren.setVisibility(View.VISIBLE);
            } else if (numChildren > 0) {
                customViewHolder.marriedChildren.setText(getResources().getQuantityString(R.plurals.n_children, numChildren, numChildren));
                customViewHolder.marriedChildren.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.marriedChildren.setVisibility(View.GONE);
            }

            customViewHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is null after onDetach, and a click then does nothing.
                    if (listener != null) {
                        listener.onIndividualClick(indiv.xref);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (null != list ? list.size() : 0);
        }

        /**
         * Looks up the card's views once per holder so binding does not search the view tree each
         * time.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            protected ViewGroup item;
            protected TextView name;
            protected TextView occupation;
            protected TextView birthDate;
            protected TextView birthHint;
            protected TextView deathDate;
            protected TextView deathHint;
            protected TextView marriedChildren;

            public CustomViewHolder(View view) {
                super(view);
                item = (ViewGroup) view.findViewById(R.id.item);
                name = (TextView) view.findViewById(R.id.individual_name);
                occupation = (TextView) view.findViewById(R.id.individual_occupation);
                birthDate = (TextView) view.findViewById(R.id.birth_date);
                birthHint = (TextView) view.findViewById(R.id.birth_hint);
                deathDate = (TextView) view.findViewById(R.id.death_date);
                deathHint = (TextView) view.findViewById(R.id.death_hint);
                marriedChildren = (TextView) view.findViewById(R.id.married_children);
            }
        }
    }

    /**
     * Implemented by the host activity; receives the xref of the tapped individual.
     */
    public interface IndividualsListListener {
        void onIndividualClick(String xref);
    }
}
