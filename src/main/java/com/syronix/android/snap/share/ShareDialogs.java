/*
 * Finds which installed apps accept ACTION_SEND for a MIME type, keeps only a fixed set of known
 * share activities, and shows them as a horizontal icon list in a dialog pinned to the bottom of
 * the screen. queryShareTargets asks the package manager, resolveShareTarget turns each recognised
 * activity into a ShareTarget with label, icon, platform key and sort order, and the sorted list
 * is handed to a ShareAdapter. When no known app is found, both dialog methods skip the dialog and
 * open the system chooser instead. The adapter closes the dialog through a callback built here,
 * and its last cell also calls startSystemShare.
 */
package com.syronix.android.snap.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Helper class to show the share dialogs.
public class ShareDialogs {
    /**
     * Shows the back-home variant with no dismiss listener.
     */
    static public void showShareDialog(Activity activity, String mimeType, Uri shareUri,
                                       String imagePath, Class backClass, ShareInfo shareInfo) {
        showShareDialogWithListener(activity, mimeType, shareUri, imagePath,
                backClass, shareInfo, null);
    }

    /**
     * Builds the variant with a back-home button. The listener, when given, runs on every ordinary
     * dismiss, including the one after a share launch, but not when back home is pressed.
     */
    public static void showShareDialogWithListener(final Activity activity, String mimeType,
                                            final Uri shareUri, String imagePath,
                                            final Class backClass,
                                            ShareInfo shareInfo,
                                            DialogInterface.OnDismissListener listener) {
        // Null and empty results are handled alike: no dialog is shown and the chooser opens
        // directly.
        List<ShareTarget> targets = queryShareTargets(activity, mimeType);
        if (targets == null || targets.size() == 0) {
            startSystemShare(activity, shareUri, mimeType);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View shareView = inflater.inflate(R.layout.share_save_dialog, null);
        RecyclerView resList = shareView.findViewById(R.id.share_list);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(activity.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        resList.setLayoutManager(layoutManager);
        // Adds the left inset in front of each cell.
        resList.addItemDecoration(new ShareItemDecoration(activity));
        final Dialog dialog = createShareDialog(activity, shareView);
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }
        // This callback is the adapter's only way to close the dialog after it launches a share.
        ShareAdapter adapter = new ShareAdapter(activity, mimeType, shareUri, imagePath,
                new ShareAdapter.ShareDismissCallback() {
                    @Override
                    public void dismiss() {
                        dialog.dismiss();
                    }
                }, shareInfo);
        resList.setAdapter(adapter);
        // Setting the targets after setAdapter triggers the first full bind.
        adapter.setTargets(targets);

        View backHome = shareView.findViewById(R.id.back_home);
        backHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts backClass and ignores a missing activity. The dismiss listener is cleared
                // before dismissing so the caller's listener does not fire on this path, and then
                // the current activity is finished.
                try {
                    Intent backIntent = new Intent(activity, backClass);
                    activity.startActivity(backIntent);
                } catch (final ActivityNotFoundException e) {
                }
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                activity.finish();
            }
        });

        View cancle = shareView.findViewById(R.id.share_cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Sizes the content view to the screen width minus share_dialog_margin on each side, with the
     * same margin below it, and pins the window to the bottom with the dialog animation. The
     * layout params are read only after setContentView has attached the view. For a 1080 px wide
     * screen and a 30 px margin the width is 1020 px.
     */
    static public Dialog createShareDialog(Activity activity, View view) {
        final Dialog dialog = new Dialog(activity, R.style.dialog_style);
        dialog.setContentView(view);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        Resources resources = activity.getResources();
        int margin = resources.getDimensionPixelOffset(R.dimen.share_dialog_margin);
        params.width = resources.getDisplayMetrics().widthPixels - 2 * margin;
        params.bottomMargin = margin;
        view.setLayoutParams(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        return dialog;
    }

    /**
     * Same steps as showShareDialogWithListener, but uses the share_dialog layout, has only a
     * cancel button and sets no dismiss listener.
     */
    public static void showSimpleShareDialog(final Activity activity,
                                             String mimeType,
                                             final Uri shareUri,
                                             String imagePath, ShareInfo shareInfo) {
        List<ShareTarget> targets = queryShareTargets(activity, mimeType);
        if (targets == null || targets.size() == 0) {
            startSystemShare(activity, shareUri, mimeType);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View shareView = inflater.inflate(R.layout.share_dialog, null);
        RecyclerView resList = shareView.findViewById(R.id.share_list);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(activity.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        resList.setLayoutManager(layoutManager);
        resList.addItemDecoration(new ShareItemDecoration(activity));
        final Dialog dialog = createShareDialog(activity, shareView);

        ShareAdapter adapter = new ShareAdapter(activity, mimeType, shareUri, imagePath,
                new ShareAdapter.ShareDismissCallback() {
                    @Override
                    public void dismiss() {
                        dialog.dismiss();
                    }
                }, shareInfo);
        resList.setAdapter(adapter);
        adapter.setTargets(targets);

        View cancle = shareView.findViewById(R.id.share_cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns null only when the package manager returns null; otherwise a possibly empty list
     * sorted by sortOrder. Because the DEFAULT category is added, only activities whose filters
     * declare it can match.
     */
    public static List<ShareTarget> queryShareTargets(Context context, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(mimeType);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        if (infos == null) {
            return null;
        }

        // Matches a type such as image/gif by its suffix.
        boolean isGif = mimeType != null && mimeType.endsWith("gif");
        List<ShareTarget> shareTargets = new ArrayList<>();
        boolean hasQqZone = false;
        boolean hasQqFriend = false;
        for (ResolveInfo info : infos) {
            // Activities that are not recognised come back null and are dropped.
            ShareTarget target = resolveShareTarget(context, manager, info);
            if (target == null) {
                continue;
            }

            // GIFs are not offered to the WeChat timeline.
            if (isGif && target.sortOrder == 1) {
                continue;
            }

            shareTargets.add(target);
            // Orders 4 and 5 mark Qzone and QQ friend; they are recorded to decide after the loop
            // whether a Qzone entry must be added.
            if (target.sortOrder == 4) {
                hasQqZone = true;
            }
            if (target.sortOrder == 5) {
                hasQqFriend = true;
            }
        }

        // QQ is installed but its Qzone entry was not resolved: add it through QQ.
        if (hasQqFriend && !hasQqZone) {
            // The added entry points at QQ's own Qzone proxy activity, one of the names that
            // launchTarget sends through the Qzone SDK path.
            ShareTarget qzone = new ShareTarget();
            qzone.label = context.getString(R.string.qq_zone);
            qzone.icon = context.getDrawable(R.drawable.share_qqzone);
            qzone.packageName = "com.tencent.mobileqq";
            qzone.platform = "qq_zone";
            qzone.activityName = "com.tencent.mobileqq.cooperation.qzone.QzonePublishMoodProxyActivity";
            qzone.sortOrder = 4;
            shareTargets.add(qzone);
        }

        // Ascending sortOrder puts the WeChat timeline (1) first and Facebook (10) last.
        // Collections.sort is stable, so entries with equal orders, such as two Twitter activities
        // at 8, keep their query order.
        Collections.sort(shareTargets);

        return shareTargets;
    }

    /**
     * Maps an exact activity class name to its label, icon, report platform key and sort order;
     * any other name yields null. Package and activity names are copied from the resolved info so
     * that the later explicit intent starts exactly the installed component.
     */
    private static ShareTarget resolveShareTarget(Context context,
                                                  PackageManager manager,
                                                  ResolveInfo info) {
        ShareTarget target = null;
        switch (info.activityInfo.name) {
            case "com.tencent.mm.ui.tools.ShareToTimeLineUI":
                target = new ShareTarget();
                target.label = context.getString(R.string.weixin_time_line);
                target.icon = context.getDrawable(R.drawable.share_weixin_time_line);
                target.platform = "weixin_timeline";
                target.sortOrder = 1;
                break;
            case "com.tencent.mm.ui.tools.ShareImgUI":
                target = new ShareTarget();
                target.label = context.getString(R.string.weixin_friend);
                target.icon = context.getDrawable(R.drawable.share_weixin);
                target.platform = "weixin_friend";
                target.sortOrder = 2;
                break;
            case "com.sina.weibo.composerinde.ComposerDispatchActivity":
                target = new ShareTarget();
                target.label = context.getString(R.string.sina_weibo);
                target.icon = context.getDrawable(R.drawable.share_weibo);
                target.platform = "weibo";
                target.sortOrder = 3;
                break;
            case "com.qzonex.module.operation.ui.QZonePublishMoodActivity":
                target = new ShareTarget();
                target.label = context.getString(R.string.qq_zone);
                target.icon = context.getDrawable(R.drawable.share_qqzone);
                target.platform = "qq_zone";
                target.sortOrder = 4;
                break;
            case "com.tencent.mobileqq.activity.JumpActivity":
                target = new ShareTarget();
                target.label = context.getString(R.string.qq_friend);
                target.icon = context.getDrawable(R.drawable.share_qq);
                target.platform = "qq_friend";
                target.sortOrder = 5;
                break;
            case "com.instagram.share.handleractivity.ShareHandlerActivity":
                target = new ShareTarget();
                target.label = context.getString(R.string.instagram);
                target.icon = context.getDrawable(R.drawable.share_ins);
                target.platform = "ins";
                target.sortOrder = 6;
                break;
            case "com.google.android.youtube.UploadIntentHandlingActivity":
                target = new ShareTarget();
                target.label = context.getString(R.string.youtube);
                target.icon = context.getDrawable(R.drawable.share_youtube);
                target.platform = "youtube";
                target.sortOrder = 7;
                break;
            // Two composer activity names map to the same Twitter entry; if both resolve, the list
            // shows both.
            case "com.twitter.composer.ComposerActivity":
            case "com.twitter.android.composer.ComposerActivity":
                target = new ShareTarget();
                target.label = context.getString(R.string.twitter);
                target.icon = context.getDrawable(R.drawable.share_twitter);
                target.platform = "twitter";
                target.sortOrder = 8;
                break;
            case "com.tumblr.creation.receiver.ShareActivity":
                target = new ShareTarget();
                target.label = context.getResources().getString(R.string.tumblr);
                target.icon = context.getDrawable(R.drawable.share_tumblr);
                target.platform = "tumblr";
                target.sortOrder = 9;
                break;
            case "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias":
                target = new ShareTarget();
                target.label = context.getString(R.string.facebook);
                target.icon = context.getDrawable(R.drawable.share_fb);
                target.platform = "facebook";
                target.sortOrder = 10;
                break;
        }

        if (target != null) {
            target.packageName = info.activityInfo.packageName;
            target.activityName = info.activityInfo.name;
        }

        return target;
    }

    /**
     * Wraps a plain ACTION_SEND intent in a chooser titled with the share string; if starting it
     * throws ActivityNotFoundException, the call silently does nothing.
     */
    public static void startSystemShare(Context context, Uri shareUri, String mimeType) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.setType(mimeType);
            context.startActivity(Intent.createChooser(intent,
                    context.getResources().getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
        }
    }
}
