/*
 * Hosts every screen of the app in one container and wires the navigation drawer, the toolbar and
 * the fragment callbacks together. At start it does one of two things. If Preferences holds a
 * GEDCOM path, it loads that file once storage access is settled; otherwise it opens the file
 * chooser. Loading runs in a background task on the MyGedcom singleton and ends either on the info
 * screen or in an error dialog. clearBackStack empties the back stack and puts the info screen
 * back as its base. List and detail screens opened after that are pushed on top, so Back returns
 * through them. Every screen change except the chooser and the media screen sends a screen view to
 * the analytics tracker.
 */
package fr.lorvazo.genealogy;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.lorvazo.genealogy.gedcom.MyGedcom;
import fr.lorvazo.genealogy.helpers.Preferences;

import java.io.IOException;
import java.util.List;

import org.gedcom4j.model.Multimedia;
import org.gedcom4j.parser.GedcomParserException;

public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, FamiliesListFragment.FamiliesListListener,
                IndividualsListFragment.IndividualsListListener, LoadGedcomFragment.LoadGedcomListener,
                DisplayInfoFragment.DisplayInfoListener {

    private GenApp application;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Taken from the application object. Each navigation helper sets a screen name on it and sends
     * a hit.
     */
    private Tracker mTracker;

    private static final String TAG_DISPLAY_INFO = "display_info";
    private static final String TAG_FAMILIES_LIST = "families_list";
    private static final String TAG_FAMILY_DETAILS = "family_details";
    private static final String TAG_INDIVIDUALS_LIST = "individuals_list";
    private static final String TAG_INDIVIDUAL_DETAILS = "individuals_details";
    private static final String TAG_LOAD_GEDCOM = "load_gedcom";
    private static final String TAG_DISPLAY_MEDIAS = "display_medias";

    /**
     * Different from LoadGedcomFragment's code 1, so the switch in onRequestPermissionsResult
     * reacts only to the activity's own request.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        application = (GenApp) getApplication();
        mTracker = application.getTracker();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                                    R.string.open_drawer, R.string.close_drawer);
        // Using the toggle as drawer listener keeps the toolbar's drawer icon in step with opening
        // and closing.
        drawer.setDrawerListener(mDrawerToggle);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);

        // On recreation the fragment manager restores the previous screens, so no first screen is
        // added and no load is started again.
        if(savedInstanceState != null) return;

        // Fragments - general routine
        // if there's already a filename in Prefs, load it otherwise ask for one
        String filename = Preferences.getGedcomFile(this);
        // A stored path means a file was chosen before. It is loaded straight away once the
        // permission is settled; with no stored path, the chooser opens instead.
        if(filename != null) {
            testStoragePermission();
        }
        else {
            queryGedcomFile(true);
        }
    }

    private void testStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.d("GEN", "Permission OK");
            loadGedcomFile();
        } else {
            Log.d("GEN", "Permission NOT OK");
            // No explanation needed, we can request the permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            else
                loadGedcomFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the answers to the fragments' own requests on to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("GEN", "Permission Granted");
                    loadGedcomFile();
                } else {
                    // permission denied
                    Log.d("GEN", "Permission NOT Granted");
                }
                return;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore, so the drawer icon matches whether the drawer came back open.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        drawer.closeDrawer(Gravity.LEFT);
        switch(menuItem.getItemId()) {
            case R.id.navig_families_list:
                menuViewFamilies();
                break;
            case R.id.navig_individuals_list:
                menuViewIndividuals();
                break;
            case R.id.navig_gedcom_file:
                // The chooser is pushed on the back stack, so Back returns to the screen below it.
                queryGedcomFile(true);
        }
        // Returning true marks the tapped item as selected. The drawer was already closed before
        // the switch.
        return true;
    }

    @Override
    public void onBackPressed() {
        if(drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        }
        else {
            Boolean handled = false;

            // if displaying an individual, let its fragment handle the back press first
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            // Only the individual details screen gets first say. Its onBackPressed returns true
            // when it used the press; false lets the activity pop the back stack or finish.
            if(f instanceof IndividualDetailsFragment) {
                handled = ((IndividualDetailsFragment) f).onBackPressed();
            }

            if(!handled) super.onBackPressed();
        }
    }

    public void loadGedcomFile() {
        // Emptied before the background load starts, so earlier list and detail screens are gone
        // and the info screen shows while the file is read.
        clearBackStack();
        // Asynchronous Gedcom file loading
        new AsyncTask<Void, Void, Exception> () {

            @Override
            protected Exception doInBackground(Void... params) {
                Exception error = null;
                try {
                    // The stored path is relative to external storage, e.g. /Download/tree.ged, so
                    // the root is put back in front. Preferences is read here on the worker
                    // thread, after onFileClick has stored the new value.
                    MyGedcom.getInstance().load(Environment.getExternalStorageDirectory().
                            getAbsolutePath() + Preferences.getGedcomFile(MainActivity.this));
                } catch(IOException e) {
                    error = e;
                    e.printStackTrace();
                } catch(GedcomParserException e) {
                    error = e;
                }
                // The exception is returned, not thrown, so onPostExecute on the UI thread can
                // pick the message. null means success.
                return error;
            }

            @Override
            protected void onPostExecute(Exception error) {
                if(error == null) {
                    MyGedcom.getInstance().debugHead();
                    // Cleared again so the info screen is rebuilt after the load, instead of
                    // staying the one created before the load finished.
                    clearBackStack();
                } else if(error instanceof IOException) {
                    // Both error branches show the stored path in a dialog whose OK button leads
                    // back to the chooser.
                    dlgError(R.string.file_not_found);
                } else if(error instanceof GedcomParserException) {
                    dlgError(R.string.parse_error);
                }
            }
        }.execute();
    }

    public void toolbarSetTitle(int stringRidTitle, int stringRidSubtitle) {
        getSupportActionBar().setTitle(stringRidTitle);
        getSupportActionBar().setSubtitle(stringRidSubtitle);
    }

    public void toolbarSetTitle(String title, String subtitle) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    public void toolbarChangeSubtitle(int stringResid) {
        getSupportActionBar().setSubtitle(stringResid);
    }

    //////////////////// DRAWER

    private void menuViewFamilies() {
        // Ignored until MyGedcom reports loaded, so the lists never open before a file has been
        // read.
        if(!MyGedcom.getInstance().loaded) return;
        clearBackStack();
        // Pushed above the info screen that clearBackStack put underneath, so Back from the list
        // returns there.
        listFamilies(true);
    }

    private void menuViewIndividuals() {
        if(!MyGedcom.getInstance().loaded) return;
        clearBackStack();
        listIndividuals(true);
    }

    //////////// BUTTON LISTENERS
    @Override
    public void onFamilyClick(String xref) {
        viewFamily(xref, true);
    }

    @Override
    public void onIndividualClick(String xref) {
        viewIndividual(xref, true);
    }

    @Override
    public void onFileClick(String filepath) {
        Log.d("GEN", "filepath: "+ filepath);
        // Stored first because loadGedcomFile reads the path from Preferences, not from an
        // argument.
        Preferences.setGedcomFile(this, filepath);
        loadGedcomFile();
        popBackStack();
    }

    @Override
    public void onFamiliesClick() {
        menuViewFamilies();
    }

    @Override
    public void onIndividualsClick() {
        menuViewIndividuals();
    }

    public void onMultimediaClick(List<Multimedia> mediasList) {
        viewMultimedia(mediasList, true);
    }

    //////////// FRAGMENT UTILITIES
    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
            // Popping the first entry with POP_BACK_STACK_INCLUSIVE also removes every entry above
            // it, so any number of stacked screens go in one call.
            fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Rebuilds the base screen outside the back stack, so Back from it leaves the activity.
        displayInfo(false);
    }

    private void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
    }

    private void displayInfo(Boolean backStack) {
        // Analytics
        mTracker.setScreenName("DisplayInfo");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        // passing String as tag will allow to identify the fragment
        tr.replace(R.id.container, DisplayInfoFragment.newInstance(), TAG_DISPLAY_INFO);
        if(backStack) tr.addToBackStack(null);
        // Allows a commit after state is saved. This runs from loadGedcomFile's onPostExecute,
        // which can arrive while the activity is in the background, and a plain commit throws
        // IllegalStateException there.
        tr.commitAllowingStateLoss();
    }

    private void listFamilies(Boolean backStack) {
        // Analytics
        mTracker.setScreenName("ListFamilies");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        // passing String as tag will allow to identify the fragment
        tr.replace(R.id.container, FamiliesListFragment.newInstance(), TAG_FAMILIES_LIST);
        if(backStack) tr.addToBackStack(null);
        // Plain commit, since these helpers run from taps or callbacks while the activity is in
        // front.
        tr.commit();
    }

    private void viewFamily(String xref, Boolean backStack) {
        // Analytics
        mTracker.setScreenName("ViewFamily");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.container, FamilyDetailsFragment.newInstance(xref), TAG_FAMILY_DETAILS);
        if(backStack) tr.addToBackStack(null);
        tr.commit();
    }

    private void listIndividuals(Boolean backStack) {
        // Analytics
        mTracker.setScreenName("ListIndividuals");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        // passing String as tag will allow to identify the fragment
        tr.replace(R.id.container, IndividualsListFragment.newInstance(), TAG_INDIVIDUALS_LIST);
        if(backStack) tr.addToBackStack(null);
        tr.commit();
    }

    private void viewIndividual(String xref, Boolean backStack) {
        // Analytics
        mTracker.setScreenName("ViewIndividual");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.container, IndividualDetailsFragment.newInstance(xref), TAG_INDIVIDUAL_DETAILS);
        if(backStack) tr.addToBackStack(null);
        tr.commit();
    }

    private void queryGedcomFile(Boolean backStack) {
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.container, LoadGedcomFragment.newInstance(), TAG_LOAD_GEDCOM);
        if(backStack) tr.addToBackStack(null);
        tr.commit();
    }

    private void viewMultimedia(List<Multimedia> mediasList, Boolean backStack) {
        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.container, DisplayMediasFragment.newInstance(this, mediasList), TAG_DISPLAY_MEDIAS);
        if(backStack) tr.addToBackStack(null);
        tr.commit();
    }

    //////////// DIALOGS
    private void dlgError(int errorId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title names the error and the message shows the stored relative path that failed.
        builder.setTitle(errorId).setMessage(Preferences.getGedcomFile(this)).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Shows the chooser without a back-stack entry, so it replaces the base
                        // screen left by clearBackStack.
                        queryGedcomFile(false);
                    }
                });
        builder.create().show();
    }
}
