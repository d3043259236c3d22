/*
 * Runs FileUtils copy, move, delete and removeLocalFile on real files in a JUnit temporary folder.
 * Robolectric supplies the application Context that move and delete take. Each test builds files
 * with a small helper and then checks bytes or existence on disk.
 */
package com.peldavo.nplayer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private File file(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Names such as movies/clip or dir/sub/a.mp4 need their folders made before the write.
        // When the folders already exist, mkdirs just returns false.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void copyDuplicatesAndFailsOnAMissingSource() throws IOException {
        File src = file("a.srt", "1\n00:00:01,000 --> 00:00:02,000\nhi\n");
        File dst = new File(folder.getRoot(), "b.srt");
        FileUtils.copyFile(src, dst);
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
        try {
            // dst already exists from the first copy, yet a missing source must still throw
            // FileNotFoundException.
            FileUtils.copyFile(new File(folder.getRoot(), "none.srt"), dst);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void moveRenamesButNeverOverwritesOrInventsASource() throws IOException {
        File src = file("movies/clip", "x");
        File locked = new File(folder.getRoot(), "._newin_lock_folder_.movies");
        // Moving a folder carries its contents: clip ends up under the new name and the old folder
        // is gone.
        assertTrue(FileUtils.moveFile(src.getParentFile(), locked, context));
        assertTrue(new File(locked, "clip").exists());
        assertFalse(src.getParentFile().exists());

        File other = file("other.txt", "y");
        // The target already exists, so the move is refused with false and the earlier clip keeps
        // its text x.
        assertFalse(FileUtils.moveFile(other, new File(locked, "clip"), context));
        assertEquals("x", new String(Files.readAllBytes(new File(locked, "clip").toPath())));
        // src went away with its folder, so moving it reports false instead of creating z.
        assertFalse(FileUtils.moveFile(src, new File(folder.getRoot(), "z"), context));
    }

    @Test
    public void deleteTakesFilesAndRemoveLocalFileWholeFolders() throws IOException {
        File inner = file("dir/sub/a.mp4", "x");
        File dir = new File(folder.getRoot(), "dir");
        // dir still holds sub/a.mp4, so deleteFile leaves it and returns false.
        assertFalse(FileUtils.deleteFile(dir, context));
        assertTrue(FileUtils.deleteFile(inner, context));
        file("dir/b.mp4", "y");
        // dir now holds an empty sub folder and b.mp4, and removeLocalFile takes both along with
        // dir itself.
        assertTrue(FileUtils.removeLocalFile(dir, context));
        assertFalse(dir.exists());
    }
}
