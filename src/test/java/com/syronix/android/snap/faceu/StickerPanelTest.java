/*
 * Robolectric tests that drive the sticker panel end to end against a LocalMaterialServer serving
 * stubs/material-data. setUp points MaterialServer.BASE_URL at that server, resets the model and
 * sticker singletons, and installs a FaceUSession listener. The listener passes each chosen item
 * to a real FaceuRender and records it in applied. openPanel and openTab build the controller and
 * then call waitFor, which polls a condition and idles the main looper between checks until
 * background loads have filled the pages. Tests then click or long-click grid cells and check
 * applied, the session, FaceUManager favourites, files under the item directory and the messages
 * posted to the controller's handler. tearDown releases the engine, removes the listener and stops
 * the server.
 */
package com.syronix.android.snap.faceu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralefen.app.AppContext;
import com.bralefen.camera.material.MaterialServer;
import com.bralefen.camera.model.TabCategory;
import com.bralefen.server.LocalMaterialServer;
import com.syronix.android.faceu.R;
import com.syronix.android.snap.data.ModelManager;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceu.model.SlideTabView;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.model.EmptyView;
import com.syronix.android.snap.panel.SelectionPanelView;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.util.FaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/** The sticker panel against the local material server, one test per job. */
@RunWith(RobolectricTestRunner.class)
// Loads the native stand-ins (FaceuRender -> Qh3dApi): runs in the NATIVE sandbox with the other
// tests that do, as a library loads into one class loader only.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPanelTest {
    private LocalMaterialServer server;
    private Activity activity;
    private FrameLayout root;
    private FaceUController controller;
    /**
     * Every item the session listener received, in order. A null entry records the sticker being
     * removed.
     */
    private final List<Object> applied = new ArrayList<>();
    /**
     * Fed by the session listener. drawFaces returns a different value when a sticker pass runs,
     * which is how tests see whether one did.
     */
    private FaceuRender render;
    /**
     * Copies of the messages the controller sends to its handler.
     */
    private final List<Message> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppContext.init(RuntimeEnvironment.getApplication());
        // The base URL is read back from the running server instead of being fixed, and it is
        // written into the static field before anything fetches.
        server = new LocalMaterialServer(new File("stubs/material-data")).start(0);
        MaterialServer.BASE_URL = server.getBaseUrl();
        // These are process-wide singletons, so their state is reset for each test instead of
        // carrying favourites and loaded models across.
        ModelManager.getInstance().clearCache();
        FaceUManager.getInstance().refresh(RuntimeEnvironment.getApplication(), true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        FaceUSession.getInstance().setSelectedItem(null);
        FaceUSession.getInstance().setEditMode(false);
        // What the camera pipeline does with the session's items.
        render = new FaceuRender(activity);
        render.setEnabled(true);
        // setSourceAndNotify goes to loadItemAndPlay and setSource goes to loadItem. Both append
        // to applied, so tests see every item whichever path the session takes.
        FaceUSession.getInstance().setListener(new FaceUSession.ItemListener() {
            @Override
            public void setSourceAndNotify(Object item, boolean notify) {
                render.loadItemAndPlay(item, notify);
                applied.add(item);
            }

            @Override
            public void setSource(Object item) {
                render.loadItem(item);
                applied.add(item);
            }
        });
    }

    @After
    public void tearDown() {
        // The engine is released first, while the listener that feeds it is still in place.
        render.releaseEngine();
        FaceUSession.getInstance().setListener(null);
        server.stop();
    }

    private void openPanel() throws Exception {
        controller = new FaceUController(activity, root, 0);
        // The handler runs on the main looper, so messages arrive only when a test or waitFor
        // idles it. Message.obtain(msg) copies each one, because the looper recycles the original
        // after handleMessage returns.
        controller.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        controller.show();
        final SlideTabView tabs = root.findViewById(R.id.tab);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The panel is ready once all six tab titles are in place and page 1, the bundled
                // stickers, holds its single item.
                return titles(tabs).equals(Arrays.asList("Favourites", "Local", "Hot", "Party", "Cute", "Fun"))
                        && itemCount(1) == 1;
            }
        });
    }

    /** Taps a tab and waits for its page to hold items. */
    private void openTab(final int index) throws Exception {
        SlideTabView tabs = root.findViewById(R.id.tab);
        // The strip is laid out at 2000x100 so that view holders exist.
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        tabs.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        tabs.layout(0, 0, 2000, 100);
        tabs.findViewHolderForAdapterPosition(index).itemView.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return itemCount(index) > 0;
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 30 seconds and fails with "timed out" instead of hanging.
        // Each round idles the main looper so that callbacks posted by background work run. The
        // final idle runs whatever the last round queued.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(SlideTabView tabs) {
        List<String> titles = new ArrayList<>();
        for (TabCategory category : tabs.categories) {
            titles.add(category.getTitle());
        }
        return titles;
    }

    private RecyclerView grid(int page) {
        // A page is either a FaceuFragmentView, whose first child is the grid, or another view
        // such as EmptyView, for which null is returned.
        View view = controller.fragmentViews.get(page);
        return view instanceof FaceuFragmentView ? (RecyclerView) ((ViewGroup) view).getChildAt(0) : null;
    }

    private int itemCount(int page) {
        // -1 means the page does not exist yet or has no grid. This keeps waitFor polling instead
        // of throwing.
        if (controller.fragmentViews == null || controller.fragmentViews.size() <= page) {
            return -1;
        }
        RecyclerView grid = grid(page);
        return grid == null ? -1 : grid.getAdapter().getItemCount();
    }

    private TextView cell(int page, int position) {
        RecyclerView grid = grid(page);
        // The grid is laid out at 1080x800 before the lookup. A position outside that area has no
        // holder, and the itemView access then throws.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 800);
        return (TextView) grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void openingThePanelLoadsTheTabsAndTheSecondTabsItems() throws Exception {
        openPanel();
        SlideTabView tabs = root.findViewById(R.id.tab);
        // Favourites, the bundled stickers, then the os tabs, then the domestic ones without the
        // excluded cids; the second tab is open.
        assertEquals(1, tabs.getCurrentIndex());
        assertTrue(controller.fragmentViews.get(0) instanceof EmptyView);
        assertEquals("heart", cell(1, 0).getText().toString());
        openTab(2);
        assertTrue(cell(2, 0).getText().toString().startsWith("Crown"));
        // The controller's first report on a first opening has what 4000, obj "faceu" and arg1 0.
        assertEquals(4000, messages.get(0).what);
        assertEquals("faceu", messages.get(0).obj);
        assertEquals(0, messages.get(0).arg1);
        // The hidden item of the domestic list is left out.
        openTab(4);
        assertEquals(2, itemCount(4));

        // The camera screen closes and opens again: the tabs are fetched anew, and the module
        // reports that its categories changed since it last asked.
        FaceUManager.getInstance().release();
        // The list is cleared so that messages.get(0) below is the second opening's first report.
        // A new root replaces the old panel's views.
        messages.clear();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        openPanel();
        assertEquals(1, messages.get(0).arg1);
        // The lists are cached: a panel opened later shows them before asking the server.
        assertEquals(2, com.syronix.android.snap.data.StickerRepository.loadItems(activity, "-2", true, "faceu_os_tab").size());
    }

    @Test
    public void pickingAStickerDownloadsItOnceAndAppliesIt() throws Exception {
        openPanel();
        // A bundled sticker loads from the local directory.
        cell(1, 0).performClick();
        // A bundled item reaches the listener within the click, as its id string "heart". A
        // downloaded sticker arrives below as a FaceItemBean, and only after waitFor.
        assertEquals("heart", applied.get(0));
        assertTrue(FaceUSession.getInstance().isActive());
        applied.clear();
        openTab(2);
        cell(2, 0).performClick();
        final File dir = new File(ModelPaths.getItemDir(activity), "2001_1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !applied.isEmpty();
            }
        });
        // crown2.png being present shows the zip was unpacked into a directory named after id and
        // ct, 2001_1.
        assertTrue(new File(dir, "crown/crown2.png").isFile());
        assertEquals("2001_1", FaceUSession.getInstance().getCurrentSticker());
        assertTrue(FaceUSession.getInstance().isActive());
        assertEquals("2001_1", ((com.bralefen.camera.model.FaceItemBean) applied.get(0)).getId_ct());
        // With a face reported, the frame comes back from the sticker pass's target.
        render.setTarget(7, 8);
        // With a face and a sticker, drawFaces(3) returns the target 8 set above. With the sticker
        // removed, the next test gets its input 3 back.
        render.setImageSize(720, 960);
        render.setPreviewSize(720, 960);
        render.setFaceOrientation(1, 1);
        FaceInfo face = new FaceInfo();
        face.points = new float[190];
        // Places the 95 points on a grid of ten per row, 12 px apart across and 15 px down. Point
        // 23 is at (150 + 3 * 12, 200 + 2 * 15) = (186, 230). The x and y values alternate in the
        // 190-float array.
        for (int i = 0; i < 95; i++) {
            face.points[2 * i] = 150 + (i % 10) * 12;
            face.points[2 * i + 1] = 200 + (i / 10) * 15;
        }
        render.updateFaces(new FaceInfo[]{face});
        assertEquals(8, render.drawFaces(3));
        // No face for more than 20 frames shows the face hint; a face hides it again.
        View hint = (View) root.findViewById(R.id.faceu_hint_iv).getParent();
        // 22 faceless frames, which is more than the 20 needed.
        for (int i = 0; i < 22; i++) {
            render.updateFaces(null);
        }
        // The looper is idled before each check, so any visibility change posted to the main
        // thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, hint.getVisibility());
        render.updateFaces(new FaceInfo[]{face});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hint.getVisibility());
        // Records the config's modification time before the second pick. An unchanged time
        // afterwards shows the sticker was neither downloaded nor unpacked again.
        long stamp = new File(dir, "config").lastModified();
        // A second pick takes it from disk.
        cell(2, 0).performClick();
        // The disk load reaches the listener within the click, so no waitFor is needed.
        assertEquals(2, applied.size());
        assertEquals(stamp, new File(dir, "config").lastModified());
    }

    @Test
    public void blankTabAreaRemovesTheStickerAndDeepLinkOpensItsTab() throws Exception {
        openPanel();
        openTab(2);
        cell(2, 0).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !applied.isEmpty();
            }
        });
        // The blank area beside the tabs removes the sticker: the listener gets null, and
        // drawFaces(3) returns its input 3 because no sticker pass runs.
        root.findViewById(R.id.tab_blank).performClick();
        assertNull(applied.get(applied.size() - 1));
        assertEquals(3, render.drawFaces(3));
        assertEquals("", FaceUSession.getInstance().getCurrentSticker());
        assertFalse(FaceUSession.getInstance().isActive());

        // Category "11" maps to index 3, the Party tab in the title list. The strip and the pager
        // must both move there, and the panel must stay shown.
        controller.selectCategory("11");
        SlideTabView tabs = root.findViewById(R.id.tab);
        assertEquals(3, tabs.getCurrentIndex());
        assertEquals(3, ((android.support.v4.view.ViewPager) root.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(controller.isShown());
    }

    @Test
    public void favouritesAreAddedRemovedAndDeletedInTheEditor() throws Exception {
        openPanel();
        openTab(2);
        // A long-click toggles a favourite. Cell (2, 1) is 1001_1, and the Favourites page turns
        // from an EmptyView into a one-item grid, then back again.
        cell(2, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FaceUManager.getInstance().isFavorite("1001_1"));
        assertTrue(controller.fragmentViews.get(0) instanceof FaceuFragmentView);
        assertEquals(1, itemCount(0));
        cell(2, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FaceUManager.getInstance().isFavorite("1001_1"));
        assertTrue(controller.fragmentViews.get(0) instanceof EmptyView);

        // Two favourites, one of them downloaded; the editor deletes the downloaded one.
        cell(2, 0).performClick();
        final File crown = new File(ModelPaths.getItemDir(activity), "2001_1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crown.isDirectory() && !applied.isEmpty();
            }
        });
        // With both Hot items favourited, Favourites holds two entries.
        cell(2, 0).performLongClick();
        cell(2, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, itemCount(0));
        // A long-click on a Favourites cell opens the SelectionPanelView editor as a direct child
        // of root.
        cell(0, 0).performLongClick();
        SelectionPanelView panel = findPanel();
        assertNotNull(panel);
        ((CheckBox) ((LinearLayout) ((ViewGroup) panel.getChildAt(1)).getChildAt(0)).getChildAt(0)).setChecked(true);
        ((LinearLayout) panel.getChildAt(0)).getChildAt(1).performClick();
        // The panel's first child is its button bar, where button 0 closes the editor and button 1
        // deletes. Its second child holds the rows, each starting with a CheckBox. Ticking row 0,
        // the downloaded 2001_1, and pressing delete opens a confirmation dialog.
        assertTrue(panel.isDialogShowing());
        // Back closes the dialog first, leaving the editor open.
        assertTrue(controller.closeSelectionPanel());
        assertFalse(panel.isDialogShowing());
        assertSame(panel, findPanel());

        ((LinearLayout) panel.getChildAt(0)).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs in the background. It is done when the repository's "-1" list, the one
        // that tracks favourites here, has shrunk to one item.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.syronix.android.snap.data.StickerRepository.loadItems(activity, "-1", true, "faceu_os_tab").size() == 1;
            }
        });
        // The delete removes both the unpacked directory and the favourite, and leaves 1001_1.
        assertFalse(crown.exists());
        assertFalse(FaceUManager.getInstance().isFavorite("2001_1"));
        assertTrue(FaceUManager.getInstance().isFavorite("1001_1"));
        // Returns true because there was an open editor to close.
        assertTrue(controller.closeSelectionPanel());
        assertNull(findPanel());
        // The sticker applied before editing was deleted, so none is applied now.
        assertFalse(FaceUSession.getInstance().isActive());
        assertEquals(1, itemCount(0));

        // A favourite applied before editing comes back when the editor closes.
        cell(0, 0).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1001_1".equals(FaceUSession.getInstance().getCurrentSticker());
            }
        });
        // Opening the editor takes the applied sticker off, so the listener's last item is null.
        // Button 0 then closes the editor and applies 1001_1 again.
        cell(0, 0).performLongClick();
        assertNull(applied.get(applied.size() - 1));
        ((LinearLayout) findPanel().getChildAt(0)).getChildAt(0).performClick();
        assertNull(findPanel());
        assertEquals("1001_1", FaceUSession.getInstance().getCurrentSticker());
        assertEquals("1001_1", ((com.bralefen.camera.model.FaceItemBean) applied.get(applied.size() - 1)).getId_ct());
    }

    @Test
    public void theEditorClosedBeforeItsDeleteIsSavedKillsNoWorkerThread() throws Exception {
        openPanel();
        openTab(2);
        cell(2, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        cell(0, 0).performLongClick();
        SelectionPanelView panel = findPanel();
        ((CheckBox) ((LinearLayout) ((ViewGroup) panel.getChildAt(1)).getChildAt(0)).getChildAt(0)).setChecked(true);
        // The three worker threads are busy, so the editor closes before the rest is saved.
        CountDownLatch hold = new CountDownLatch(1);
        // Each blocker records its thread and waits on hold, which keeps all three workers busy so
        // the delete queued by the dialog cannot start.
        Set<Thread> workers = Collections.synchronizedSet(new HashSet<Thread>());
        for (int i = 0; i < 3; i++) {
            TaskExecutor.getInstance().execute(() -> {
                workers.add(Thread.currentThread());
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        ((LinearLayout) panel.getChildAt(0)).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor closes while the delete is still queued; hold is then released so the delete
        // can run.
        assertTrue(controller.closeSelectionPanel());
        hold.countDown();
        // Once three later tasks run at the same time, the save has run: on the same threads.
        CyclicBarrier later = new CyclicBarrier(4);
        Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
        for (int i = 0; i < 3; i++) {
            TaskExecutor.getInstance().execute(() -> {
                threads.add(Thread.currentThread());
                try {
                    later.await();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        // The test thread is the fourth party. The barrier opens only when three tasks run at the
        // same time, which needs three live workers after the save. Equal thread sets show that
        // none of them was replaced.
        later.await(30, TimeUnit.SECONDS);
        assertEquals("the save ended a worker thread", workers, threads);
        assertFalse(FaceUManager.getInstance().isFavorite("1001_1"));
        assertEquals(0, com.syronix.android.snap.data.StickerRepository.loadItems(activity, "-1", true, "faceu_os_tab").size());
    }

    @Test
    public void clearingTheCacheRefreshesTheStickerState() throws Exception {
        openPanel();
        openTab(2);
        cell(2, 1).performLongClick();
        // After a favourite is added, the sticker_os model is reported as loaded.
        assertTrue(ModelManager.getInstance().isLoaded("sticker_os"));
        // What the settings' clear cache does.
        BitmapUtils.deleteDir(ModelPaths.getCacheDir(activity));
        ModelManager.getInstance().clearCache();
        FaceUManager.getInstance().refresh(activity, true);
        // Nothing from before the clear survives the refresh: the model is unloaded and the
        // favourites list is empty.
        assertFalse(ModelManager.getInstance().isLoaded("sticker_os"));
        assertTrue(FaceUManager.getInstance().getFavorites().isEmpty());
    }

    @Test
    public void aStickerThatCannotBeFetchedOrUnpackedLeavesNoDirectory() throws Exception {
        // Missing on the server, and a file that is not a sticker zip.
        for (String url : new String[]{"/files/9999_1.zip", "/sticker/hot.json"}) {
            com.bralefen.camera.model.FaceItemBean item = new com.bralefen.camera.model.FaceItemBean();
            item.id = "9999";
            item.ct = "1";
            item.url = url;
            // A one-element array lets the anonymous listener store the result. Null means the
            // callback has not come yet, and waitFor polls on that.
            final Boolean[] result = new Boolean[1];
            FaceUManager.getInstance().download(activity, item, new FaceUManager.DownloadListener() {
                @Override
                public void onDownloaded(com.bralefen.camera.model.FaceItemBean downloaded, boolean ok) {
                    result[0] = ok;
                }
            });
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return result[0] != null;
                }
            });
            // A failed fetch or unpack reports false and leaves no directory, no downloaded state
            // and no loadingIds entry. loadingIds uses the same id_ct key as the directory name,
            // 9999_1.
            assertFalse(result[0]);
            assertFalse(new File(ModelPaths.getItemDir(activity), "9999_1").exists());
            assertFalse(FaceUManager.isDownloaded(activity, item));
            assertFalse(FaceUManager.getInstance().loadingIds.contains("9999_1"));
        }
    }

    /**
     * Returns the first SelectionPanelView among root's direct children, or null once the editor
     * has closed.
     */
    private SelectionPanelView findPanel() {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof SelectionPanelView) {
                return (SelectionPanelView) root.getChildAt(i);
            }
        }
        return null;
    }
}
