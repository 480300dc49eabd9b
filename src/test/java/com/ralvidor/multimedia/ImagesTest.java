/*
 * Writes three small images into MediaFiles.getDcimVideoDir() with modification times ten seconds
 * apart, opens MainActivity with fragmentType 2, and drives the GifListFragment in its container
 * through the grid. The helpers read the adapter's order, fire long presses, check the toolbar's
 * delete item and answer the latest AlertDialog, idling the main looper so posted work has run.
 * Viewer tests tap a cell and build GifViewerActivity from the intent main started for request
 * code 99. They then hand the viewer's result back to main, which reloads the grid.
 */
package com.ralvidor.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.ralvidor.multimedia.activity.GifViewerActivity;
import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.activity.VideoViewActivity;
import com.ralvidor.multimedia.adapter.GifAdapter;
import com.ralvidor.multimedia.fragment.GifListFragment;
import com.ralvidor.multimedia.util.MediaFiles;
import com.ralvidor.video.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The images screen: grid of the DCIM folder, selection, delete, and the viewer's share/delete/crop. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * Oldest to newest: a is 30 s, b 20 s and c 10 s before setup, so the grid's newest-first
     * order is c, b, a.
     */
    private File a, b, c;
    private MainActivity main;
    private GridView grid;

    @Before
    public void imagesAndScreen() throws IOException {
        // Runs first in each test, before any image is written or any share URI is built.
        FileProviderReset.reset();
        long now = System.currentTimeMillis();
        a = image("a.png", now - 30000);
        b = image("b.gif", now - 20000);
        c = image("c.jpg", now - 10000);
        // fragmentType 2 is what puts the grid and GifListFragment on screen in these tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragmentType", 2);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        grid = main.findViewById(R.id.gridview);
    }

    private static File image(String name, long modified) throws IOException {
        // Each file holds PNG bytes whatever its extension, so b.gif and c.jpg differ from a.png
        // only in name and time.
        File file = new File(MediaFiles.getDcimVideoDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set after the stream is closed, so no later write to the file moves the time the
        // ordering depends on.
        file.setLastModified(modified);
        return file;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        GifAdapter adapter = (GifAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).file.getName());
        }
        return names;
    }

    private void longPress(int position) {
        // Calls the listener directly, with a null view and the position as id, so no cell has to
        // be laid out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    private boolean deleteShown() {
        // Idling first lets a posted menu refresh run before the item's visibility is read.
        ShadowLooper.idleMainLooper();
        MenuItem delete = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete);
        return delete.isVisible();
    }

    /**
     * Clicks the given button of the newest dialog, then idles so that work the click posted to
     * the main thread has run.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private GifListFragment screen() {
        // The framework FragmentManager, not the support one, holds the screen in R.id.container.
        return (GifListFragment) main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Trace: the order is c, b, a, and long presses on 0 and 1 select c and b. Cancelling the
     * first prompt keeps all three. Confirming the second deletes both files and leaves only
     * a.png. With nothing selected, the delete item is hidden.
     */
    @Test
    public void gridNewestFirstDeletesTwoOnlyWhenConfirmed() {
        assertEquals(Arrays.asList("c.jpg", "b.gif", "a.png"), names());
        longPress(0);
        longPress(1);

        screen().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, names().size());
        assertTrue(b.exists() && c.exists());

        screen().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("a.png"), names());
        assertFalse(b.exists() || c.exists());
        assertFalse(deleteShown());
    }

    @Test
    public void addOpensInstagramImportAndItsPhotoReloadsTheGrid() throws Exception {
        screen().onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), add.getComponent().getClassName());
        // The add action opens VideoViewActivity with appType 5; because the default is 0, a
        // missing extra would fail.
        assertEquals(5, add.getIntExtra("appType", 0));

        File d = image("d.jpg", System.currentTimeMillis());
        // As DownloadService announces a saved photo, from its worker thread.
        Thread worker = new Thread(() -> App.getInstance().getImageListeners().forEach(l -> l.onImageAdded(d.getPath())));
        // join() makes sure the listener calls have returned. Idling then runs what they posted to
        // the main thread, where d.jpg, the newest, appears first.
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("d.jpg", "c.jpg", "b.gif", "a.png"), names());
    }

    @Test
    public void selectionRules() {
        assertFalse(deleteShown());
        longPress(1);
        assertTrue(deleteShown());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.selectedView).getVisibility());
        longPress(1);
        assertFalse(deleteShown());

        // Back clears a selection first, and leaves only when there is none.
        longPress(2);
        // The first back only clears the selection made on position 2.
        main.onBackPressed();
        assertFalse(deleteShown());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Taps the cell at position and starts the viewer it asks for. */
    private ActivityController<GifViewerActivity> openViewer(int position) {
        // A null view is enough here, since the item click listener gets the position and id.
        grid.performItemClick(null, position, position);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // 99 is the request code the grid uses to open the viewer; closeViewer hands the result
        // back under it.
        assertEquals(99, open.requestCode);
        return Robolectric.buildActivity(GifViewerActivity.class, open.intent).setup();
    }

    /** Closes the viewer and hands its result to the grid. */
    private void closeViewer(GifViewerActivity viewer) {
        viewer.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Passing the viewer's own intent lets the shadow match it to the earlier start for
        // result, so main gets onActivityResult with that request code.
        shadowOf(main).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
    }

    @Test
    public void viewerSharesAndDeletesTheShownImage() {
        GifViewerActivity viewer = openViewer(1).get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem());

        viewer.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must equal the URI that MediaFiles.getShareUri gives for b, the file
        // shown.
        assertEquals(MediaFiles.getShareUri(viewer, b), share.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.deleteButton).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(b.exists());
        // The grid reloads only once the viewer's result reaches main; c and a remain.
        closeViewer(viewer);
        assertEquals(Arrays.asList("c.jpg", "a.png"), names());
    }

    @Test
    public void rotationKeepsThePageAndEarlierDeletions() {
        // Position 0 is c.jpg, the newest, which the first confirmed delete removes.
        ActivityController<GifViewerActivity> viewer = openViewer(0);
        viewer.get().findViewById(R.id.deleteButton).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ((ViewPager) viewer.get().findViewById(R.id.view_pager)).setCurrentItem(1);

        // recreate() rebuilds the viewer as on rotation. The page and the deletion made before it
        // must both survive, since the grid lacks c.jpg after closing.
        viewer.recreate();
        assertEquals(1, ((ViewPager) viewer.get().findViewById(R.id.view_pager)).getCurrentItem());
        closeViewer(viewer.get());
        assertEquals(Arrays.asList("b.gif", "a.png"), names());
    }

    @Test
    public void cropWritesOverTheShownImage() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // AsyncTask work now runs on this single real thread, so the test can wait for it to end.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        GifViewerActivity viewer = openViewer(2).get();

        viewer.findViewById(R.id.editButton).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        // The crop screen gets the share URI of a.png, position 2 and the oldest image, as its
        // data.
        assertEquals(MediaFiles.getShareUri(viewer, a), crop.intent.getData());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the second child of the crop screen's top view group, the control the test uses
        // to finish the crop.
        screen.getChildAt(1).performClick();
        // The cropper's result code and data are handed to the viewer by hand, matched through the
        // crop intent.
        shadowOf(viewer).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        worker.shutdown();
        // Waits up to 10 seconds for the queued task; idling then runs its main-thread completion
        // before the viewer is closed.
        worker.awaitTermination(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        closeViewer(viewer);
        // Written anew, the cropped image is now the newest.
        assertEquals(Arrays.asList("a.png", "c.jpg", "b.gif"), names());
    }
}
