/*
 * Shows the images of a list of GEDCOM multimedia records as a gallery of ImageViews. newInstance
 * resolves each record to a file through MyGedcom.getMediaFile, keeps only the records that
 * resolve, and stores their absolute paths in the fragment arguments. onCreateView then decodes
 * each stored path and appends one ImageView per path to the gallery layout.
 */
package fr.lorvazo.genealogy;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.lorvazo.genealogy.gedcom.MyGedcom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gedcom4j.model.Multimedia;

public class DisplayMediasFragment extends Fragment {

    private View rootView;
    private static final String ARG_MEDIAS = "medias";

    /**
     * Constructor
     */
    public DisplayMediasFragment() {
    }

    /**
     * Create a new Fragment with data
     */
    public static DisplayMediasFragment newInstance(Context context, List<Multimedia> medias) {
        DisplayMediasFragment frag = new DisplayMediasFragment();

        // Records for which getMediaFile returns null are dropped here. For example, three records
        // with one unresolved give two paths and two images.
        ArrayList<String> mediaFiles = new ArrayList<>();
        for (Multimedia media : medias) {
            File f = MyGedcom.getMediaFile(context, media);
            if (f != null) {
                mediaFiles.add(f.getAbsolutePath());
            }
        }
        // The paths are stored as plain strings in the arguments Bundle, so the views can be
        // rebuilt from them without the Multimedia objects.
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_MEDIAS, mediaFiles);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_display_medias, container, false);
        gallery = (LinearLayout) rootView.findViewById(R.id.gallery);

        ArrayList<String> paths = getArguments().getStringArrayList(ARG_MEDIAS);

        // The gallery order follows the order of the medias list given to newInstance. An empty
        // list leaves the gallery with no children.
        for (String path : paths) {
            Log.d("GEN", "add path=" + path);
            // decodeImage returns null for an unreadable or non-image file. The ImageView is still
            // added, just empty.
            Bitmap bitmap = MyGedcom.decodeImage(getActivity(), path);
            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(10, 10, 10, 10);
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(bitmap);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // CENTER_CROP fills the MATCH_PARENT bounds and crops whichever dimension overflows,
            // instead of leaving empty bands.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            gallery.addView(imageView);
            Log.d("GEN", "added");
        }

        return rootView;
    }

    /**
     * Assigned in onCreateView; receives the ImageView added for each path.
     */
    LinearLayout gallery;
}
