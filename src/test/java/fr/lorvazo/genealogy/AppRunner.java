package fr.lorvazo.genealogy;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (README): the GEDCOM file named by -Dgedcom is put at the root of the device's
 * external storage, the storage permission is granted, MainActivity starts, and the screen is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        File gedcom = new File(System.getProperty("gedcom"));
        Files.copy(gedcom.toPath(), new File(storage.getRoot(), gedcom.getName()).toPath());
        Screen screen = new Screen(storage.getRoot()).grant().start();
        System.out.println("[" + screen.title() + "]");
        for (String text : screen.texts()) {
            System.out.println(text);
        }
    }
}
