/*
 * Backs the horizontal list in the share dialog: each ShareTarget becomes one icon-and-label cell,
 * and one extra cell at the end opens the system share chooser. The dialog code builds the adapter
 * with the content's Uri, file path and MIME type plus a callback that closes the dialog, then
 * hands in the targets through setTargets. Every thumbnail carries its position as a tag and sends
 * clicks back here. A tapped target gets the content either through the QQ or WeChat SDK calls in
 * ShareHelper or through an explicit ACTION_SEND intent. After a launch the adapter closes the
 * dialog and reports the share to CameraStat.
 */
package com.syronix.android.snap.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.common.R;
import com.syronix.android.snap.stat.CameraStat;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private static final String TAG = "ShareAdapter";

    private List<ShareTarget> targets;
    private LayoutInflater inflater;
    /**
     * Held weakly so the adapter does not keep a finished activity alive; binding and the chooser
     * path return early once the reference has been cleared.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Local file path given to the SDK calls; its .gif suffix also decides whether the WeChat
     * timeline goes through the SDK.
     */
    private String imagePath;
    /**
     * Content Uri put in EXTRA_STREAM for the explicit intents and for the system chooser.
     */
    private Uri shareUri;
    private String mimeType;
    private Drawable moreIcon;
    /**
     * Closes the hosting dialog, which the adapter otherwise has no reference to.
     */
    private ShareDismissCallback dismissCallback;
    /**
     * Analytics fields for reportShare; when null, nothing is reported.
     */
    private ShareInfo shareInfo;

    interface ShareDismissCallback {
        void dismiss();
    }

    /**
     * The activity must be non-null here, because the inflater and the more icon are taken from it
     * at once; the icon is loaded once and reused for the last cell.
     */
    public ShareAdapter(Activity activity, String mimeType,
                        Uri shareUri, String imagePath, ShareDismissCallback callback,
                        ShareInfo info) {
        activityRef = new WeakReference<>(activity);
        inflater = LayoutInflater.from(activity);
        this.shareUri = shareUri;
        this.imagePath = imagePath;
        this.mimeType = mimeType;
        dismissCallback = callback;
        shareInfo = info;
        moreIcon = activity.getDrawable(R.drawable.share_more);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((ItemViewHolder) viewHolder, position);
    }

    @NonNull
    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.share_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        holder.thumbnail = view.findViewById(R.id.app_icon);
        holder.label = view.findViewById(R.id.app_name);
        return holder;
    }

    /**
     * Positions 0 to size-1 show targets and position size shows the more entry, matching
     * getItemCount; with 3 targets, position 3 is the chooser cell.
     */
    public void bindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        if (targets == null || targets.size() == 0) {
            return;
        }

        if (position > targets.size()) {
            return;
        }

        Context context = activityRef.get();
        if (context == null) {
            return;
        }

        // The extra last item opens the system share chooser.
        if (position == targets.size()) {
            holder.label.setText(context.getResources().getString(R.string.share_more));
            holder.thumbnail.setImageDrawable(moreIcon);
        } else {
            ShareTarget target = targets.get(position);
            holder.label.setText(target.label);
            holder.thumbnail.setImageDrawable(target.icon);
        }

        holder.thumbnail.setOnClickListener(this);
        // onClick reads this boxed Integer back to learn which cell was tapped; each bind
        // overwrites the tag, so a recycled holder never keeps a stale position.
        holder.thumbnail.setTag(position);
    }

    /**
     * The extra slot is added only when at least one target exists, so a null or empty list shows
     * no cells at all; 4 targets give 5 items.
     */
    @Override
    public int getItemCount() {
        if (targets == null || targets.size() == 0) {
            return 0;
        } else {
            return targets.size() + 1;
        }
    }

    @Override
    public void onClick(View v) {
        // Only thumbnails set up in bindViewHolder carry the app_icon id and an Integer tag, so
        // this check comes before the cast.
        if (v.getId() != R.id.app_icon) {
            return;
        }

        int position = (Integer)v.getTag();
        if (position > targets.size()) {
            return;
        }

        // The dialog is dismissed before the weak reference is checked, so it closes even when the
        // chooser cannot be started; the report then uses the platform name more.
        if (position == targets.size()) {
            dismissCallback.dismiss();
            Context context = activityRef.get();
            if (context == null) {
                return;
            }

            ShareDialogs.startSystemShare(context, shareUri, mimeType);
            reportShare(null);
            return;
        }

        launchTarget(position);
    }

    /**
     * Keeps the caller's list as it is, without copying it, and rebinds every cell.
     */
    public void setTargets(List<ShareTarget> targets) {
        this.targets = targets;
        notifyDataSetChanged();
    }

    /**
     * A null MIME type, a null target or a cleared activity makes the tap do nothing. Image
     * targets for QQ friend, Qzone and WeChat friend go through ShareHelper with the file path, as
     * does the WeChat timeline unless the path ends in .gif; for videos only the Qzone activities
     * use the SDK. Every other case starts the target's exact package and activity with
     * ACTION_SEND and the content Uri.
     */
    private void launchTarget(int position) {
        ShareTarget target = targets.get(position);
        Activity activity = activityRef.get();
        if (activity == null || target == null || mimeType == null) {
            return;
        }

        // A type such as video/mp4 counts as video; image/jpeg and image/gif do not.
        boolean isVideo = mimeType != null && mimeType.startsWith("video");
        boolean isGif = imagePath != null && imagePath.endsWith(".gif");
        try {
            if (!isVideo) {
                // The QQ and Qzone SDK branches apply only when the installed QQ reports support;
                // otherwise those targets fall through to the plain intent.
                if (ShareHelper.isQqShareSupported(activity) &&
                        target.activityName.equals("com.tencent.mobileqq.activity.JumpActivity")) {
                    ShareHelper.shareImageToQq(activity, imagePath, false);
                } else if (ShareHelper.isQzonePushSupported(activity) &&
                        ((target.activityName.equals("com.qzonex.module.operation.ui.QZonePublishMoodActivity")) ||
                                (target.activityName.equals("com.tencent.mobileqq.cooperation.qzone.QzonePublishMoodProxyActivity")))) {
                    ShareHelper.shareImageToQq(activity, imagePath, true);
                } else if (target.activityName.equals("com.tencent.mm.ui.tools.ShareImgUI")) {
                    ShareHelper.shareImageToWeChat(activity, imagePath, false);
                } else if (!isGif && target.activityName.equals("com.tencent.mm.ui.tools.ShareToTimeLineUI")) {
                    ShareHelper.shareImageToWeChat(activity, imagePath, true);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setComponent(new ComponentName(target.packageName, target.activityName));
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    intent.setType(mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            } else {
                if (ShareHelper.isQzonePushSupported(activity) &&
                        ((target.activityName.equals("com.qzonex.module.operation.ui.QZonePublishMoodActivity")) ||
                                (target.activityName.equals("com.tencent.mobileqq.cooperation.qzone.QzonePublishMoodProxyActivity")))) {
                    ShareHelper.pushVideoToQqZone(activity, imagePath);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setComponent(new ComponentName(target.packageName, target.activityName));
                    intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    intent.setType(mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
            // Reached only when nothing above threw; on an exception the tap is only logged, the
            // dialog stays open and nothing is reported.
            dismissCallback.dismiss();
            reportShare(target);
        } catch (Exception e) {
            Log.i(TAG, "start share activity e = " + e);
        }
    }

    /**
     * A null target means the chooser was used and is reported as more. Non-empty ShareInfo fields
     * go into a map with the platform added, and the map form of onEvent is used; if every field
     * is empty, only the platform string is sent under the source event. With keyId k1 and a
     * WeChat friend tap the map is {key_id=k1, share_platform=weixin_friend}.
     */
    private void reportShare(ShareTarget target) {
        if (shareInfo == null) {
            return;
        }

        String sharePlatform = "more";
        if (target != null) {
            sharePlatform = target.platform;
        }

        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(shareInfo.keyId)) {
            params.put("key_id", shareInfo.keyId);
        }

        if (!TextUtils.isEmpty(shareInfo.classify)) {
            params.put("classify", shareInfo.classify);
        }

        if (!TextUtils.isEmpty(shareInfo.parameter)) {
            params.put("paremeter", shareInfo.parameter);
        }

        if (!params.isEmpty()) {
            params.put("share_platform", sharePlatform);
            CameraStat.onEvent(shareInfo.source, params);
        } else {
            CameraStat.onEvent(shareInfo.source, sharePlatform);
        }
    }
}
