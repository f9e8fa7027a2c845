/*
 * Builds the home pager, six entries per page, from the module entries whose activities are found
 * in the build. It then adds a tile for each face-swap tab the material server returns, once that
 * tab's image has been written to the cache. Each page in the pages list is itself a pager view,
 * and the adapter reads that list, so adding a page needs notifyDataSetChanged. Module starts that
 * need permissions go through interceptModuleStart, which stores the item in pendingItem and asks
 * the system; onRequestPermissionsResult starts it with its type and extras only if everything was
 * granted. The settings button, when its activity exists, receives any update found by
 * UpdateUtils.
 */
package com.syronix.android.snap.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bralefen.camera.material.MaterialServer;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.bralefen.net.BaseRequest;
import com.bralefen.net.HttpManager;
import com.bralefen.net.ResponseData;
import com.syronix.android.snap.R;
import com.syronix.android.snap.activity.sub.FaceSwapGalleryActivity;
import com.syronix.android.snap.camera.DeleteService;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.module.ModuleItem;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.update.UpdateUtils;
import com.syronix.android.snap.util.BodyShapeConfig.CaptureType;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.StoragePaths;
import com.syronix.android.snap.util.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home screen: pages of six module entries (MainFragment grids) and a settings button. A module
 * whose activity needs permissions that are not granted yet is started after the user answers
 * the permission request.
 */
public class MainActivity extends Activity {

    /**
     * This request code is matched in onRequestPermissionsResult, so answers to other requests are
     * ignored.
     */
    private static final int REQUEST_MODULE_PERMISSIONS = 100;

    private final List<MainFragment> pages = new ArrayList<>();
    /** A newer version offered by the server, handed to the settings. */
    private FaceItemBean update;
    /** The module waiting for the permission answer. */
    private ModuleItem pendingItem;

    /**
     * The home entries, one line each. An entry whose activity is not in the build is left out.
     */
    private List<ModuleItem> createModules() {
        List<ModuleItem> list = new ArrayList<>();
        // The last argument becomes the stat event name; for example, 1 gives "click_modular_1".
        addModule(list, R.drawable.module_camera, R.string.module_camera, "com.syronix.android.snap.activity.PhotoCameraActivity", null, 1);
        addModule(list, R.drawable.module_faceswap, R.string.module_faceswap, "com.syronix.android.snap.activity.sub.FaceSwapGalleryActivity", CaptureType.FACESWAP, 2);
        addModule(list, R.drawable.module_aivideo, R.string.module_aivideo, "com.syronix.android.snap.activity.sub.AiVideoGalleryActivity", CaptureType.AIVIDEO, 3);
        addModule(list, R.drawable.module_diy, R.string.module_diy, "com.syronix.android.snap.activity.sub.DiyGalleryActivity", CaptureType.DIY, 4);
        addModule(list, R.drawable.module_gallery, R.string.module_gallery, "com.syronix.android.snap.activity.PhotoGalleryActivity", null, 5);
        return list;
    }

    private void addModule(List<ModuleItem> list, int iconRes, int titleRes, String activityName, Serializable type, int modularId) {
        // A null class from ClassUtils.forName skips the entry, so the list can hold fewer than
        // five items.
        Class<?> activityClass = ClassUtils.forName(activityName);
        if (activityClass != null) {
            list.add(new ModuleItem(iconRes, getString(titleRes), activityClass, type, "click_modular_" + modularId));
        }
    }

    /**
     * Asks the material server for the face-swap tabs and adds a tile per tab after the modules
     * once its image is in the material cache; with no answer home keeps the modules alone.
     */
    private void loadSwapTabs() {
        MaterialServer.requestList("/faceswap/category", new String[0], TabCategory.class, new MaterialServer.ListCallback<TabCategory>() {
            @Override
            public void onList(final List<TabCategory> tabs) {
                // The image downloads are synchronous, so they run on the TaskExecutor rather than
                // in the callback that receives the list.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<ModuleItem> items = new ArrayList<>();
                        for (TabCategory tab : tabs) {
                            // Each tab's image is cached under swap_tabs/<cid> in the model cache
                            // folder, one file per tab id, and is written again on every load.
                            File file = new File(ModelPaths.getCacheDir(MainActivity.this), "swap_tabs" + File.separator + tab.cid);
                            ResponseData response = HttpManager.executeSync(new BaseRequest(BaseRequest.GET, MaterialServer.resolve(tab.focusImg), null));
                            // A tab whose image fails to download or to be written gets no tile.
                            if (response != null && response.getCode() == 200 && write(file, response.getBytes())) {
                                // focusImg is rewritten to the local file uri, so the tab passed
                                // on in the extras points at the cached copy rather than the
                                // server image.
                                tab.focusImg = Uri.fromFile(file).toString();
                                ModuleItem item = new ModuleItem(0, tab.title, FaceSwapGalleryActivity.class, CaptureType.FACESWAP, "click_swap_tab_" + tab.cid);
                                // The tab travels under "swap_tab_entry", the key
                                // SimpleSwapActivity reads; onRequestPermissionsResult copies
                                // every extras entry into the start intent.
                                item.extras = Collections.<String, Serializable>singletonMap("swap_tab_entry", tab);
                                item.showBadge = tab.redP;
                                // The tab id doubles as the badge version.
                                item.badgeVersion = tab.cid;
                                item.badgeUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.level_dot_pink);
                                items.add(item);
                            }
                        }
                        // Pages are views, so the new tiles are added back on the UI thread, in
                        // the server's tab order.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (ModuleItem item : items) {
                                    addToLastPage(item);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
            }
        });
    }

    private static boolean write(File file, byte[] bytes) {
        // Creates the swap_tabs folder on first use; a write failure returns false, and the caller
        // then drops the tab.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The item goes on the last page, or on a new page once that one holds six. */
    private void addToLastPage(ModuleItem item) {
        MainFragment last = pages.get(pages.size() - 1);
        // A full last page gets a new empty page after it, and the adapter is told first so that
        // the pager's count grows before the item lands there.
        if (last.isFull()) {
            last = new MainFragment(this, new ArrayList<ModuleItem>());
            pages.add(last);
            ((ViewPager) findViewById(R.id.module_pager)).getAdapter().notifyDataSetChanged();
        }
        last.addItem(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        List<ModuleItem> modules = createModules();
        // Splits the modules into pages of six: five modules make one page [0,5), and eight would
        // make [0,6) and [6,8); each page gets a subList view of the modules list.
        for (int start = 0; start < modules.size(); start += 6) {
            pages.add(new MainFragment(this, modules.subList(start, Math.min(start + 6, modules.size()))));
        }
        ViewPager pager = findViewById(R.id.module_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its own view, so identity is the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                MainFragment page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Clears the swap caches (PhotoCacheUtils: <photo dir>/.swapCache/<name>) of photos that are gone.
        startService(new Intent(this, DeleteService.class).setAction("action.clear.temp")
                .putExtra("extras.file.path", StoragePaths.PHOTO_DIR + ".swapCache"));
        // With no SettingActivity in the build, the settings button is hidden and no update check
        // runs.
        final Class<?> settingClass = ClassUtils.forName("com.syronix.android.snap.activity.SettingActivity");
        View setting = findViewById(R.id.main_setting);
        if (settingClass == null) {
            setting.setVisibility(View.GONE);
        } else {
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, settingClass);
                    // Only an update the check has already reported is passed; a click before the
                    // answer opens settings without it.
                    if (update != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("update_data", update);
                        intent.putExtra("bundle", bundle);
                    }
                    startActivity(intent);
                }
            });
            UpdateUtils.checkUpdate(new UpdateUtils.UpdateCallback() {
                @Override
                public void onUpdate(FaceItemBean item) {
                    update = item;
                }
            });
        }
        loadSwapTabs();
    }

    /** True while a module start waits for the permission answer. */
    public boolean isWaitingForPermission() {
        return pendingItem != null;
    }

    /**
     * Takes over the start of a module whose permissions are not all granted: asks for them and
     * starts the module once they are.
     */
    public boolean interceptModuleStart(ModuleItem item) {
        // Collects only the permissions not yet granted, so the request asks for just those.
        List<String> denied = new ArrayList<>();
        for (String permission : requiredPermissions(item)) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            // false tells the caller to start the module itself.
            return false;
        }
        // The item is stored before the request so the answer can find it; isWaitingForPermission
        // is true from here until the answer arrives.
        pendingItem = item;
        requestPermissions(denied.toArray(new String[0]), REQUEST_MODULE_PERMISSIONS);
        return true;
    }

    private List<String> requiredPermissions(ModuleItem item) {
        List<String> permissions = new ArrayList<>();
        // Only the photo camera needs CAMERA, while every module needs storage write below Android
        // 10.
        if (item.activityClass.getName().endsWith(".PhotoCameraActivity")) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_MODULE_PERMISSIONS || pendingItem == null) {
            return;
        }
        ModuleItem item = pendingItem;
        // Cleared before the results are checked, so a refusal or an empty result (an interrupted
        // request) drops this start and the user must tap again.
        pendingItem = null;
        if (grantResults.length == 0) {
            return;
        }
        // Every permission asked for must be granted; one refusal starts nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        Intent intent = new Intent(this, item.activityClass);
        // The module gets its capture type and, for a swap tab, the extras such as
        // "swap_tab_entry".
        intent.putExtra("type", item.type);
        if (item.extras != null) {
            for (String k : item.extras.keySet()) {
                intent.putExtra(k, item.extras.get(k));
            }
        }
        startActivity(intent);
        // The stat event is sent only when the module really starts.
        CameraStat.onEvent(item.statEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraStat.onResume(this);
        // Each page's badge timer runs only while home is in the foreground.
        for (MainFragment page : pages) {
            page.startBadgeTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraStat.onPause(this);
        for (MainFragment page : pages) {
            page.stopBadgeTimer();
        }
    }
}
