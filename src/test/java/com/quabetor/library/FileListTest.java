/*
 * Tests the folder listing chain: FileListTask loads a directory through AndroidExplorer into
 * FileItems, FileItemAdapter binds them to rows, and AndroidExplorer parses extensions and
 * survives a Parcel round trip. folder builds a fixed directory under external storage, icons
 * flattens items to "name thumbnailPath" strings, and icon builds the expected string from
 * ImageUtils.drawableUri. Comparing those strings checks both the order of the entries and the
 * icon chosen for each one. The task test needs execute, then get, then an idle of the main looper
 * before its callbacks' results can be checked.
 */
package com.quabetor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetor.library.adapter.FileItemAdapter;
import com.quabetor.library.icons.ImageUtils;
import com.quabetor.library.model.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Reuses one 'listing' directory under external storage, creating it together with an empty
     * 'sub' folder; each named file is written, or overwritten, with the three bytes of "abc",
     * which is where the "3 bytes" size below comes from.
     */
    private static File folder(String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "listing");
        new File(dir, "sub").mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write("abc".getBytes());
            }
        }
        return dir;
    }

    private static List<String> icons(List<FileItem> items) {
        List<String> icons = new ArrayList<>();
        for (FileItem item : items) icons.add(item.getFileName() + " " + item.getThumbnailPath());
        return icons;
    }

    private static String icon(String name, int drawable) {
        return name + " " + ImageUtils.drawableUri(drawable);
    }

    @Test
    public void taskListsFolderAndAdapterShowsRows() throws Exception {
        File dir = folder("b.txt", "Makefile", "a.zip", "c.apk");
        final List<File> started = new ArrayList<>();
        final List<FileItem> loaded = new ArrayList<>();
        FileListTask task = new FileListTask(new AndroidExplorer(activity), dir, new FileListTask.Callback() {
            public void onFilesLoaded(List<FileItem> items) { loaded.addAll(items); }
            public void onLoadStarted(File file) { started.add(file); }
        });
        task.execute();
        // get waits for the background load; idling the main looper then runs whatever the task
        // posted there, so started and loaded are filled before the checks.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(dir, started.get(0));
        // Expected order: the '..' back entry, then names in case-insensitive order, so 'Makefile'
        // comes after 'c.apk'; 'Makefile' has no extension and gets the empty icon.
        List<String> expected = new ArrayList<>();
        expected.add(icon("..", DrawableIds.ic_back));
        expected.add(icon("a.zip", DrawableIds.zip));
        expected.add(icon("b.txt", DrawableIds.text_enriched));
        expected.add(icon("c.apk", DrawableIds.ic_apk));
        expected.add(icon("Makefile", DrawableIds.empty));
        expected.add(icon("sub", DrawableIds.folder));
        assertEquals(expected, icons(loaded));

        FileItemAdapter adapter = new FileItemAdapter(activity, loaded);
        ListView parent = new ListView(activity);
        // Position 0 is '..', so 1 is a.zip and 5 is the folder, whose size view is hidden.
        View zipRow = adapter.getView(1, null, parent);
        assertEquals("a.zip", ((TextView) zipRow.findViewById(ViewIds.nameTextView)).getText().toString());
        assertEquals("3 bytes", ((TextView) zipRow.findViewById(ViewIds.fileSizeView)).getText().toString());
        View folderRow = adapter.getView(5, null, parent);
        assertEquals(View.GONE, folderRow.findViewById(ViewIds.fileSizeView).getVisibility());

        // Glide decodes off the main thread: wait for the zip icon (a blue circle) to arrive.
        ImageView thumbnail = zipRow.findViewById(ViewIds.thumbnailImageView);
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(thumbnail.getDrawable());
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(0xff1e88e5, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));

        // The row, recycled for an item without an icon, no longer shows the zip's.
        FileItem bare = new FileItem();
        // The adapter was built over loaded, so the appended item becomes position 6; handing
        // zipRow as the convertView reuses that row.
        bare.setFile(new File(dir, "b.txt"));
        loaded.add(bare);
        adapter.getView(6, zipRow, parent);
        assertNull(thumbnail.getDrawable());
    }

    @Test
    public void extensionIsTheLastFewLettersAfterADot() {
        // Results come back lower-cased and a digit is accepted; a ten-letter suffix
        // ('properties') and a dot with nothing before it both give an empty extension.
        assertEquals("jpeg", AndroidExplorer.getFileExtension("photo.JPEG"));
        assertEquals("7z", AndroidExplorer.getFileExtension("archive.7z"));
        assertEquals("", AndroidExplorer.getFileExtension("Makefile"));
        assertEquals("", AndroidExplorer.getFileExtension("a.properties"));
        assertEquals("", AndroidExplorer.getFileExtension(".abc"));
    }

    @Test
    public void unparcelledExplorerKeepsItsIcons() throws Exception {
        File dir = folder("disk.iso", "c.apk");
        Parcel parcel = Parcel.obtain();
        new AndroidExplorer(activity).writeToParcel(parcel, 0);
        // Rewinds the parcel before reading it back; the recreated explorer is given the activity
        // again before it loads.
        parcel.setDataPosition(0);
        AndroidExplorer explorer = AndroidExplorer.CREATOR.createFromParcel(parcel);
        explorer.setActivity(activity);

        List<String> expected = new ArrayList<>();
        expected.add(icon("..", DrawableIds.ic_back));
        expected.add(icon("c.apk", DrawableIds.ic_apk));
        // The unparcelled explorer still maps .apk and .iso to their icons, and 'sub' is left over
        // from folder().
        expected.add(icon("disk.iso", DrawableIds.ic_iso));
        expected.add(icon("sub", DrawableIds.folder));
        assertEquals(expected, icons(explorer.loadItems(dir)));
    }
}
