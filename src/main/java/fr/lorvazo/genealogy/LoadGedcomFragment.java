/*
 * Lets the user pick a GEDCOM file and passes its path to the host activity through
 * LoadGedcomListener. When the view is created, the fragment checks the storage permission. If it
 * is granted, it scans at once; if not, it asks first and scans from onRequestPermissionsResult.
 * The scan walks external storage in a background task. displayFilesInList then fills the list and
 * shows a browse button that opens a file dialog as a second way in. Both ways remove the external
 * storage root from the path before passing it on.
 */
package fr.lorvazo.genealogy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.lorvazo.genealogy.ui.SimpleFileDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class LoadGedcomFragment extends Fragment {

    /**
     * Request code checked in onRequestPermissionsResult. MainActivity uses 2 for its own request,
     * so the two answers stay apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private ListView mListView;
    /**
     * Kept because the permission answer and the scan result arrive later, and they must find the
     * progress bar, text and browse button again.
     */
    private View rootView;

    /**
     * The path handed over is relative to external storage, e.g. /Download/tree.ged.
     * MainActivity.loadGedcomFile puts the root back in front before loading.
     */
    public interface LoadGedcomListener {
        public void onFileClick(String filepath);
    }

    private LoadGedcomListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means the click handlers can call listener without checking its
        // type.
        if(context instanceof LoadGedcomListener)
            listener = (LoadGedcomListener) context;
        else
            throw new ClassCastException("Activity must implement LoadGedcomListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to an activity it has left.
        listener = null;
    }

    public static LoadGedcomFragment newInstance() {
        return new LoadGedcomFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_load_gedcom, container, false);
        mListView = (ListView) rootView.findViewById(R.id.list);
        ((MainActivity)getActivity()).toolbarSetTitle(R.string.load_gedcom, 0);
        // Runs on every view creation, so coming back from the back stack or turning the screen
        // checks and scans storage again.
        testStoragePermission();
        return rootView;
    }

    private void testStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d("GEN", "Permission OK");
            searchGedFiles();
        }
        else {
            Log.d("GEN", "Permission NOT OK");
            // No explanation needed, we can request the permission.
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's own request code is handled. The answer gets here because
        // MainActivity passes results on to super.
        switch (requestCode ) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("GEN", "Permission Granted");
                    searchGedFiles();
                }
                else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Log.d("GEN", "Permission NOT Granted");
                    // On denial the scan never runs, so the spinner is hidden here and the text
                    // explains the empty list. The browse button is not made visible on this path.
                    rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    ((TextView)rootView.findViewById(R.id.text)).setText(R.string.no_permissions_no_file);
                }
                return;
            }
        }
    }

    private void searchGedFiles() {
        new AsyncTask<Void, Void, Collection<File>>() {

            @Override
            protected Collection<File> doInBackground(Void... params) {
                // Recursive search. The regex keeps names ending in .ged, case-sensitive, so
                // TREE.GED is skipped. TrueFileFilter descends into every subdirectory.
                return FileUtils.listFiles(
                        Environment.getExternalStorageDirectory(), new RegexFileFilter(".*\\.ged$"), TrueFileFilter.TRUE);
            }

            @Override
            protected void onPostExecute(Collection<File> files) {
                Log.d("GEN", "found .ged: "+files.size());
                // A screen left or turned during the scan is gone; its new view scans again.
                if (isAdded()) {
                    displayFilesInList(files);
                }
            }
        }.execute();
    }

    private void displayFilesInList(Collection<File> files) {
        // Final because the click listener reads it later. It also backs the adapter, so list
        // positions and indexes match.
        final List<String> names = new ArrayList<>();
        for (File file: files) {
            // Strips the storage root. With a root of /storage/emulated/0, the file
            // /storage/emulated/0/Download/tree.ged is listed and returned as /Download/tree.ged.
            names.add(file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().
                    getAbsolutePath(), ""));
        }

        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names);
        mListView.setAdapter(itemsAdapter);

        // The scan is over, so the spinner goes whether or not anything was found.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

        Button btnBrowse = (Button) rootView.findViewById(R.id.btn_browse);
        // Made visible only once a scan has finished, including scans that found nothing.
        btnBrowse.setVisibility(View.VISIBLE);
        btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseFiles();
            }
        });

        // With no match, only the message changes. The list keeps its layout visibility and gets
        // no click listener.
        if(files.size() > 0) {
            ((TextView)rootView.findViewById(R.id.text)).setText(R.string.select_gedcom_file_to_load);
            mListView.setVisibility(View.VISIBLE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes names in adapter order, so the stripped path of the tapped
                    // row is the one passed on.
                    listener.onFileClick(names.get(position));
                }
            });
        } else {
            ((TextView)rootView.findViewById(R.id.text)).setText(R.string.no_gedcom_found);
        }
    }

    private void browseFiles() {
        SimpleFileDialog fileOpenDialog =  new SimpleFileDialog(getActivity(), "FileOpen",
                new SimpleFileDialog.SimpleFileDialogListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                        // The code in this function will be executed when the dialog OK button is pushed
                        Log.d("GEN", "chosen: " + chosenDir);
                        // Same root stripping as the list, so both the list and the dialog give
                        // the host the same relative form.
                        listener.onFileClick(chosenDir.replace(
                                Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
                    }
                });

        //You can change the default filename using the public variable "Default_File_Name"
        fileOpenDialog.Default_File_Name = "";
        fileOpenDialog.chooseFile_or_Dir();
    }
}
