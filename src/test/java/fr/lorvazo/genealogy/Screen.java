package fr.lorvazo.genealogy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.lorvazo.genealogy.gedcom.MyGedcom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app under Robolectric as a user does: a device storage, the start from the manifest,
 * taps on what is shown, and the texts the screen shows.
 */
class Screen {

    final File storage;
    private final PausedExecutorService background = new PausedExecutorService();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A device whose external storage is the given folder, with no file loaded yet. */
    Screen(File storage) throws Exception {
        this.storage = storage;
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        Field instance = MyGedcom.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Puts trees/family.ged and the two images it names on the storage. */
    Screen withTree() throws IOException {
        File trees = new File(storage, "trees");
        trees.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/trees/family.ged")) {
            Files.copy(in, new File(trees, "family.ged").toPath());
        }
        for (String image : new String[] {"jean.png", "wedding.png"}) {
            try (InputStream in = getClass().getResourceAsStream("/trees/photo.png")) {
                Files.copy(in, new File(trees, image).toPath());
            }
        }
        return this;
    }

    Screen grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return this;
    }

    Screen start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return this;
    }

    /** Starts the app and opens the stored family tree, as a user does from the load screen. */
    Screen open() {
        start();
        tap("/trees/family.ged");
        return this;
    }

    /**
     * Runs what is posted, the background tasks and the animations until nothing is left. A
     * frame is drawn each second, since sliding views (the drawer) move while drawn.
     */
    void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (activity != null) {
                activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (background.runAll() > 0);
    }

    /** Answers the last permission prompt. */
    void answerPermission(boolean allow) {
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
    }

    String title() {
        CharSequence title = activity.getSupportActionBar().getTitle();
        return title == null ? null : title.toString();
    }

    String subtitle() {
        CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    /** The texts shown in the screen's container, from top to bottom. */
    List<String> texts() {
        return texts(R.id.container);
    }

    List<String> texts(int viewId) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(viewId), texts, null);
        return texts;
    }

    /** The items of the dialog on top. */
    List<String> dialogItems() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    void tapDialogItem(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = dialogItems().indexOf(item);
        list.performItemClick(null, position, position);
        settle();
    }

    /** Taps the shown view that holds this text, or the first shown view of this id. */
    void tap(String text) {
        tap(find(text, 0));
    }

    void tap(int id) {
        tap(find(null, id));
    }

    private void tap(View view) {
        for (View v = view; v != null; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, position);
                break;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
        }
        settle();
    }

    <T extends View> T find(String text, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<String>(), found);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            collect(dialog.getWindow().getDecorView(), new ArrayList<String>(), found);
        }
        for (View v : found) {
            if (text == null ? v.getId() == id
                    : v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                @SuppressWarnings("unchecked") T t = (T) v;
                return t;
            }
        }
        throw new AssertionError("not shown: " + (text != null ? text : Integer.toHexString(id)) + " in " + texts());
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (views != null) {
            views.add(view);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, views);
            }
        }
    }
}
