/*
 * Tests the path helpers, the large-file threshold and file copying against real files in a JUnit
 * temporary folder. The sized helper makes files of an exact byte length, which the size and copy
 * checks depend on.
 */
package chat.ccsdk.com.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import chat.ccsdk.com.chat.manager.ChatSdkManager;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates or resizes the named file to exactly length bytes; the content does not matter to
     * these checks.
     */
    File sized(String name, long length) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(length);
        }
        return f;
    }

    @Test
    public void pathsTakeNameAndExtensionFromTheLastSeparatorAndDot() {
        assertEquals("c.jpg", FileUtils.getFileName("/a/b/c.jpg"));
        assertEquals("c.jpg", FileUtils.getFileName("c.jpg"));
        // A trailing separator gives an empty name, and so does a blank string.
        assertEquals("", FileUtils.getFileName("/a/b/"));
        assertEquals("", FileUtils.getFileName("  "));
        // Only the last dot counts, so "a.tar.gz" gives ".gz"; no dot or an empty string falls
        // back to ".jpg".
        assertEquals(".gz", FileUtils.getFileExtension("a.tar.gz"));
        assertEquals(".jpg", FileUtils.getFileExtension("noext"));
        assertEquals(".jpg", FileUtils.getFileExtension(""));
        // generateImagePath builds on the manager's imageDir field, set directly here rather than
        // through init.
        ChatSdkManager.getInstance().imageDir = "/sdk/img";
        String png = FileUtils.generateImagePath(".png");
        // The generated name is digits only before the extension; an empty extension also falls
        // back to ".jpg".
        assertTrue(png, png.matches("/sdk/img/\\d+\\.png"));
        assertTrue(FileUtils.generateImagePath("").endsWith(".jpg"));
    }

    @Test
    public void largeMeansOver100KiB() throws Exception {
        // 102400 bytes is exactly 100 KiB and does not count as large, one byte more does, and a
        // missing file is not large.
        assertFalse(FileUtils.isLargeFile(sized("a", 102400).getPath()));
        assertTrue(FileUtils.isLargeFile(sized("b", 102401).getPath()));
        assertFalse(FileUtils.isLargeFile(new File(tmp.getRoot(), "missing").getPath()));
    }

    @Test
    public void copyMakesParentsReplacesAndRefusesItself() throws Exception {
        File src = sized("src", 20000);
        File dest = new File(tmp.getRoot(), "x/y/dest");
        // The directories x/y do not exist yet, so the copy has to create them.
        assertTrue(FileUtils.copyFileByPath(src.getPath(), dest.getPath()));
        assertEquals(20000, dest.length());
        // Copying a 5-byte file over the 20000-byte dest replaces it completely, so its length
        // drops to 5.
        assertTrue(FileUtils.copyFile(sized("small", 5), dest));
        assertEquals(5, dest.length());
        // Copying a file onto itself returns false, as does an empty source path, and the source
        // survives both.
        assertFalse(FileUtils.copyFile(src, src));
        assertFalse(FileUtils.copyFileByPath("", dest.getPath()));
        assertTrue(src.exists());
    }
}
