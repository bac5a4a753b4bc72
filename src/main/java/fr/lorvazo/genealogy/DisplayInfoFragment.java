/*
 * Shows a summary of the loaded genealogy data. While MyGedcom is not loaded it shows only a
 * progress view; otherwise it shows the current file name and the family and individual counts on
 * two buttons. Taps on those buttons go to the hosting activity through DisplayInfoListener, which
 * onAttach requires and onDetach clears. The view is built from the MyGedcom singleton's state at
 * the moment onCreateView runs, so the counts shown stay the same until the view is created again.
 */
package fr.lorvazo.genealogy;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.helpers.Preferences;

import java.io.File;

public class DisplayInfoFragment extends Fragment {

    private View rootView;

    private DisplayInfoListener listener;

    public DisplayInfoFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DisplayInfoListener. Attaching to any other context fails at
        // once with ClassCastException rather than later, on a tap.
        if (context instanceof DisplayInfoListener) {
            listener = (DisplayInfoListener) context;
        } else {
            throw new ClassCastException("Activity must implement DisplayInfoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the click handlers, which check for null, stop calling into an activity
        // the fragment has left.
        listener = null;
    }

    public static DisplayInfoFragment newInstance() {
        return new DisplayInfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_display_info, container, false);

        // sets the Title of the Toolbar
        ((MainActivity) getActivity()).toolbarSetTitle(R.string.title_activity_main, 0);

        // Exactly one of progress and loaded_info is visible: the info panel once data is loaded,
        // the progress view before that.
        if (MyGedcom.getInstance().loaded) {
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.loaded_info).setVisibility(View.VISIBLE);

            // current file
            String fname = new File(Preferences.getGedcomFile(getActivity())).getName();
            ((TextView) rootView.findViewById(R.id.currentFile)).setText(fname);

            // nb families
            Button btnFamilies = (Button) rootView.findViewById(R.id.numFamilies);
            // num_families is a format string whose placeholder takes the family count;
            // num_individuals below works the same way with the individual count.
            btnFamilies.setText(String.format(
                    getResources().getString(R.string.num_families), MyGedcom.getInstance().getFamiliesCount()));
            btnFamilies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFamiliesClick();
                    }
                }
            });

            Button btnIndividuals = (Button) rootView.findViewById(R.id.numIndividuals);
            btnIndividuals.setText(String.format(
                    getResources().getString(R.string.num_individuals), MyGedcom.getInstance().getIndividualsCount()));
            btnIndividuals.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIndividualsClick();
                    }
                }
            });
        } else {
            rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.loaded_info).setVisibility(View.GONE);
        }

        return rootView;
    }



    /**
     * Implemented by the host activity to react to taps on the two count buttons.
     */
    public interface DisplayInfoListener {
        void onFamiliesClick();
        void onIndividualsClick();
    }
}
