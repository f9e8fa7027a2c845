package com.syronix.android.snap.faceu;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.bralefen.camera.material.MaterialServer;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.bralefen.net.BaseRequest;
import com.bralefen.net.HttpManager;
import com.bralefen.net.ResponseData;
import com.syronix.android.faceu.R;
import com.syronix.android.snap.data.ModelManager;
import com.syronix.android.snap.data.StickerRepository;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.model.ImageData;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sticker state kept across the panel: the favourites (saved under category "-1"), the
 * favourite and local tabs, the ids being loaded, and the download of an item to its directory.
 */
public class FaceUManager {

    public interface DownloadListener {
        /** On the main thread; ok is false when the item could not be fetched or unpacked. */
        void onDownloaded(FaceItemBean item, boolean ok);
    }

    private static final String FAVORITE_CID = "-1";
    private static FaceUManager instance;

    public final Set<String> loadingIds = Collections.synchronizedSet(new HashSet<String>());
    private final List<ImageData> favorites = new ArrayList<>();
    private Context context;

    public static synchronized FaceUManager getInstance() {
        if (instance == null) {
            instance = new FaceUManager();
        }
        return instance;
    }

    /** The favourites tab: always the first. */
    public static void addFavoriteTab(Context context, List<TabCategory> categories) {
        TabCategory favorite = new TabCategory();
        favorite.cid = FAVORITE_CID;
        favorite.sid = "";
        favorite.title = context.getString(R.string.faceu_favorites);
        categories.add(favorite);
    }

    /**
     * One tab for the stickers bundled in the local item directory, when there are any. Its
     * items are on disk, so it counts as loaded.
     */
    public static void addLocalTabs(Context context, List<TabCategory> categories) {
        if (getLocalItems(context).isEmpty()) {
            return;
        }
        TabCategory local = new TabCategory();
        local.cid = "-3";
        local.sid = "";
        local.title = context.getString(R.string.faceu_local);
        ModelManager.getInstance().setLoaded("sticker" + local.cid, true);
        categories.add(local);
    }

    /** The stickers of the local item directory (each a directory holding a config). */
    public static List<ImageData> getLocalItems(Context context) {
        List<ImageData> items = new ArrayList<>();
        File[] dirs = new File(ModelPaths.getLocalItemDir(context)).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (new File(dir, "config").isFile()) {
                    FaceItemBean bean = new FaceItemBean();
                    bean.id = dir.getName();
                    bean.title = dir.getName();
                    ImageData<FaceItemBean> info = new ImageData<>();
                    info.setItemData(bean);
                    items.add(info);
                }
            }
        }
        return items;
    }

    public void init(Context context, boolean force) {
        synchronized (this) {
            if (this.context != null && !force) {
                return;
            }
            this.context = context.getApplicationContext();
            installLocalItems(this.context);
            favorites.clear();
            List<ImageData> saved = StickerRepository.loadItems(this.context, FAVORITE_CID, true, "faceu_os_tab");
            if (saved != null) {
                favorites.addAll(saved);
            }
        }
    }

    /** Copies the stickers bundled in the assets ("faceu_local/<name>/...") to the local item directory. */
    private static void installLocalItems(Context context) {
        try {
            copyAssets(context.getAssets(), "faceu_local", new File(ModelPaths.getLocalItemDir(context)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Copies the files under an asset folder that are not on disk yet; a name that does not open is a folder. */
    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        for (String child : assets.list(path)) {
            File out = new File(target, child);
            InputStream in;
            try {
                in = assets.open(path + "/" + child);
            } catch (FileNotFoundException e) {
                copyAssets(assets, path + "/" + child, out);
                continue;
            }
            try (InputStream is = in) {
                if (out.isFile()) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /** After the cache was cleared: the loads start over and the favourites are read again. */
    public void refresh(Context context, boolean force) {
        loadingIds.clear();
        init(context, force);
    }

    /** The camera screen is gone: the next one fetches the catalogue again. */
    public void release() {
        loadingIds.clear();
        ModelManager.getInstance().clearCache();
    }

    public synchronized List<ImageData> getFavorites() {
        return new ArrayList<>(favorites);
    }

    public synchronized boolean isFavorite(Object item) {
        String idCt = item instanceof FaceItemBean ? ((FaceItemBean) item).getId_ct() : String.valueOf(item);
        return indexOfFavorite(idCt) >= 0;
    }

    /** Adds the item to the favourites and saves them. */
    public void addFavorite(ImageData<FaceItemBean> info) {
        List<ImageData> saved;
        synchronized (this) {
            if (indexOfFavorite(info.getItemData()[0].getId_ct()) >= 0) {
                return;
            }
            favorites.add(info);
            saved = new ArrayList<>(favorites);
        }
        StickerRepository.saveItems(context, FAVORITE_CID, true, saved, "faceu_os_tab");
    }

    /** Takes the item out of the favourites and saves the rest. */
    public void removeFavorite(String idCt) {
        List<ImageData> saved;
        synchronized (this) {
            int index = indexOfFavorite(idCt);
            if (index < 0) {
                return;
            }
            favorites.remove(index);
            saved = new ArrayList<>(favorites);
        }
        StickerRepository.saveItems(context, FAVORITE_CID, true, saved, "faceu_os_tab");
    }

    private int indexOfFavorite(String idCt) {
        for (int i = 0; i < favorites.size(); i++) {
            if (((FaceItemBean) favorites.get(i).getItemData()[0]).getId_ct().equals(idCt)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the item's directory holds its config, i.e. it is downloaded. */
    public static boolean isDownloaded(Context context, FaceItemBean item) {
        return new File(ModelPaths.getItemDir(context) + File.separator + item.getId_ct(), "config").isFile();
    }

    /**
     * Fetches the item's zip from its url and unpacks it into getItemDir/<id_ct>, off the main
     * thread; the listener hears on the main thread.
     */
    public void download(final Context context, final FaceItemBean item, final DownloadListener listener) {
        final String idCt = item.getId_ct();
        if (!loadingIds.add(idCt)) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                ResponseData response = HttpManager.executeSync(new BaseRequest(BaseRequest.GET, MaterialServer.resolve(item.url), null));
                if (response != null && response.getCode() == 200) {
                    ok = unpack(response.getBytes(), ModelPaths.getItemDir(context), idCt);
                }
                loadingIds.remove(idCt);
                final boolean result = ok;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloaded(item, result);
                    }
                });
            }
        });
    }

    /** Unpacks into a temporary directory first, so a directory with a config is always whole. */
    static boolean unpack(byte[] zip, String itemDir, String idCt) {
        File target = new File(itemDir, idCt);
        File temp = new File(itemDir, idCt + ".part");
        BitmapUtils.deleteDir(temp.getPath());
        temp.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(temp, entry.getName());
                if (!out.getCanonicalPath().startsWith(temp.getCanonicalPath() + File.separator)) {
                    throw new IOException("entry outside the item: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            BitmapUtils.deleteDir(temp.getPath());
            return false;
        }
        if (!new File(temp, "config").isFile()) {
            BitmapUtils.deleteDir(temp.getPath());
            return false;
        }
        BitmapUtils.deleteDir(target.getPath());
        return temp.renameTo(target);
    }
}
