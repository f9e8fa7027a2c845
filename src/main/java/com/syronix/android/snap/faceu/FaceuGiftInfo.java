/*
 * Holds one face-sticker gift described by a JSON file named config inside a directory. loadConfig
 * reads that file and parses it into one record per texture. It then checks that every frame image
 * exists and caches one list of frame paths per texture. Callers pull one frame path per texture
 * per tick through getCurrentUrls, which advances each texture's counter through nextFrame; when
 * the config names music, the frame shown is instead timed from when the music started. Type 1
 * textures stay off until setEnabled starts them, then play once, and clear must run before
 * another gift is loaded.
 */
package com.syronix.android.snap.faceu;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.common.utils.FileUtils;
import com.common.utils.LogUtils;
import com.common.utils.PathUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FaceuGiftInfo {
    private String name;
    private String configId;
    private int type;
    private int actionType;
    private int faceCount;
    private int loopCount;
    private String musicPath;
    private int frameRate;

    /**
     * One record per non-null texture entry in the config, in config order; its position is the
     * texture index used by every getter and by frameLists.
     */
    List<TextureInfo> textures = null;

    /**
     * The gift directory, which frame paths and the music path are resolved against.
     */
    private String basePath = null;
    private AssetManager assets = null;
    /**
     * While true, getCurrentUrls returns null; clear sets it back to false.
     */
    private boolean loaded = false;
    /**
     * Config index of the texture with the most frames, set during parsing.
     */
    private int maxFrameIndex;
    /**
     * One List<String> of frame paths per texture, in texture order, filled by loadConfig.
     */
    private List<Object> frameLists = null;
    private MediaPlayer player;
    /**
     * Wall-clock milliseconds when the music clock started; 0 means not started, which makes the
     * next music-timed nextFrame call start the music.
     */
    private long startTime;

    public FaceuGiftInfo() {
        textures = new ArrayList<>();
        frameLists = new ArrayList<>();
    }

    /**
     * Returns 0 on success or a negative code: -65553 when the config can't be read, the code from
     * parseConfig, or -65556 when a frame image is missing. Lines are concatenated with their line
     * breaks dropped.
     */
    public int loadConfig(String dir){
        String configPath = PathUtils.join(dir,"config");
        String jsondata = "";
        try {
            InputStreamReader thisreader = new InputStreamReader( new FileInputStream(configPath) );
            BufferedReader bufReader = new BufferedReader( thisreader );

            String jsonline = null;
            while ( (jsonline = bufReader.readLine()) != null) {
                jsondata += jsonline;
            }

            bufReader.close();
            thisreader.close();

        } catch (IOException e) {
            e.printStackTrace();
            return -65553;
        }

        // basePath is set before parsing because getFrameUrls builds its paths from it.
        basePath = dir;
        int result = parseConfig(jsondata);
        if (result != 0) {
            return result;
        }
        // frameLists must be empty here or the cached lists come back unchanged; the constructor
        // and clear leave it empty. A failed check leaves it empty too, so a later load can retry.
        List<Object> frameUrls = getFrameUrls();
        if (frameUrls == null) {
            return -65556;
        }
        frameLists = frameUrls;
        return result;
    }

    /**
     * Builds each path as basePath/imageName/imageName + frame + .png; for basePath /gifts/cat,
     * imageName ear and frame 2 that gives /gifts/cat/ear/ear2.png. Returns null when no textures
     * are loaded or at the first missing file. Once frameLists is filled it is returned itself,
     * not a copy.
     */
    public List<Object> getFrameUrls() {
        if (textures.isEmpty()) {
            return null;
        }

        if (!frameLists.isEmpty()) {
            return frameLists;
        }
        int textureCount = getTextureCount();
        List<Object> giftUrlListArray = new ArrayList<>();

        for (int i = 0; i < textureCount; i++) {
            List<String> giftUrlList = new ArrayList<>();
            giftUrlListArray.add(giftUrlList);
            int frameCount = getFrameCount(i);
            for (int j = 0; j < frameCount; j++) {
                String frameName = basePath + "/" + getBaseName(i, j) + "/" + getImagePath(i, j);
                if (!FileUtils.fileExists(frameName)) {
                    LogUtils.log("MTFaceUInfoManager","getGiftUrlListArray file not exist:" + frameName);
                    return null;
                }
                giftUrlList.add(frameName);
            }
        }
        return giftUrlListArray;
    }

    /**
     * Returns one path per texture and advances every texture's counter as it goes, so each call
     * moves the animation one step, and two calls in one rendered frame skip a frame. The frame
     * number is taken modulo the list size, so a disabled texture (frame 0) shows its first image.
     */
    public List<String> getCurrentUrls() {
        if (textures.size() == 0 || frameLists == null) {
            return null;
        }
        if (loaded) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < frameLists.size(); i++) {
            List<String> list = (List<String>) frameLists.get(i);
            int frame = nextFrame(i);
            if (list != null) {
                urls.add(list.get(frame % list.size()));
            }
        }
        return urls;
    }

    public int getFaceCount() {
        return faceCount;
    }

    public String getMusicPath() {
        return PathUtils.join(basePath,musicPath);
    }

    public int getActionType() {
        return actionType;
    }

    /**
     * The index is not wrapped, unlike the per-texture getters below.
     */
    public boolean isEnabled(int i) {
        return textures.get(i).enabled;
    }

    /**
     * Reports whether any type 1 texture is playing; other types are ignored. The loop is bounded
     * by frameLists, so before a successful load it returns false.
     */
    public boolean isAnyEnabled() {
        boolean any = false;
        for (int i = 0; i < frameLists.size(); i++) {
            if (getExpressionType(i) == 1) {
                any |= textures.get(i).enabled;
            }
        }
        return any;
    }

    /**
     * Starts or stops all type 1 textures at once without rewinding them; nextFrame continues from
     * the current frameIndex, which is -1 after a finished play or a reset.
     */
    public void setEnabled(boolean enabled) {
        for (int i = 0; i < frameLists.size(); i++) {
            if (getExpressionType(i) == 1) {
                textures.get(i).enabled = enabled;
            }
        }
    }

    /**
     * Without music, a type 1 texture of 3 frames enabled by setEnabled(true) returns 0, 1, 2,
     * then 3 while disabling and rewinding itself; getCurrentUrls maps 3 to 3 % 3 = 0, so that
     * last call shows the first image, and later calls return 0 until it is enabled again. Other
     * types count up and rely on that modulo.
     */
    public int nextFrame(int i) {
        if (!isEnabled(i)) {
            return 0;
        }

        int frame = ++textures.get(i).frameIndex;
        // A type 1 texture plays once: after its last frame it disables itself and rewinds to -1
        // for the next trigger.
        if (getExpressionType(i) == 1 && frame >= getFrameCount(i)) {
            textures.get(i).enabled = false;
            textures.get(i).frameIndex = -1;
        }
        // With music the counter only drives the type 1 stop above, and the frame comes from
        // elapsed time. The rate falls back from the texture to the config to 30; at 30 a frame
        // lasts 1000 / 30 = 33 ms by integer division, so 500 ms in with 10 frames gives 500 / 33
        // = 15, and 15 % 10 = 5.
        if (hasMusic()){
            int usefulframeRate = textures.get(i).framerate;
            if (usefulframeRate == 0)usefulframeRate = frameRate;
            if (usefulframeRate == 0)usefulframeRate = 30;
            frame = (int)(((System.currentTimeMillis() - startTime) / (1000 / usefulframeRate)) % getFrameCount(i));
            // Covers the first call and any call after stopMusic: the music is started and this
            // tick shows frame 0.
            if (startTime == 0){
                startMusic();
                frame = 0;
            }
        }
        return frame;
    }

    private boolean hasMusic(){
        // A path ending in aaa.mp3 counts as no music.
        return !TextUtils.isEmpty(musicPath) && !musicPath.endsWith("aaa.mp3");
    }

    /**
     * Sets startTime, which nextFrame measures frames against. The first call creates, prepares
     * and starts the player synchronously on the calling thread; later calls rewind it to 0 and
     * restart the clock.
     */
    public void startMusic(){
        if (player == null){
        startTime = System.currentTimeMillis();
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Seeks to the elapsed time modulo the track length before restarting, so
                    // looped audio stays in step with the frame clock instead of restarting at 0.
                    mediaPlayer.seekTo((int)(((System.currentTimeMillis() - startTime) % mediaPlayer.getDuration())));
                    mediaPlayer.start();
                }
            });
            try {
                player.setDataSource(getMusicPath());
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
                // A player that could not be prepared is dropped; the clock runs without audio.
                player.release();
                player = null;
            }
        }else{
            startTime = System.currentTimeMillis();
            player.seekTo(0);
            player.start();
        }
    }

    public void stopMusic(){
        // The next music-timed nextFrame call sees 0 and starts the music again.
        startTime = 0;
        if (player != null){
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Rewinds every texture to -1 and stops the music but leaves the enabled flags as they are.
     */
    public void reset(){
        for (int i = 0;i<textures.size();i++){
            textures.get(i).frameIndex = -1;
        }
        stopMusic();
    }

    /**
     * Returns 0, -65554 for empty data, or -65555 when Gson or the copying throws, as for
     * malformed JSON. Scalar fields copied before a throw keep their new values.
     */
    private int parseConfig(String data) {
        if (data.isEmpty()) {
            return -65554;
        }
        try {
            FaceuConfigBean configInfo = new FaceuConfigBean();
            Gson gson = new Gson();
            configInfo = gson.fromJson(data, FaceuConfigBean.class);

            name = configInfo.Name;
            configId = configInfo.ID;
            type = configInfo.Type;
            loopCount= configInfo.loop;
            musicPath= configInfo.music;
            frameRate= configInfo.framerate;
            actionType = configInfo.actiontype;
            faceCount = configInfo.sefacecount;
            int maxNum = 0;

            // Textures are appended, not replaced, so textures must be cleared (clear) before a
            // second load.
            for (int i = 0; i < configInfo.texture.size(); i++) {
                TextureInfo info = new TextureInfo();
                TextureBean textureBean = configInfo.texture.get(i);
                // A skipped entry shifts the texture indices after it away from the config
                // indices.
                if (textureBean == null)
                    continue;

                info.frameCount = textureBean.mframeCount;
                info.framerate = textureBean.framerate;
                info.radiusType = textureBean.radius_Type;
                info.radius =textureBean.mradius;
                info.midType = textureBean.mid_Type;
                info.scaleType = textureBean.scale_Type;
                info.scaleRatio = textureBean.scale_ratio;
                info.anchorOffsetX = textureBean.anchor_offset_x;
                info.anchorOffsetY= textureBean.anchor_offset_y;
                info.asizeOffsetX = textureBean.asize_offset_x;
                info.asizeOffsetY= textureBean.asize_offset_y;
                info.faceCount = textureBean.mfaceCount;
                info.imageName = textureBean.imageName;
                info.midX = textureBean.mid_x;
                info.midY= textureBean.mid_y;
                info.efaceIndex = textureBean.efaceindex;
                info.expressionType= textureBean.expressiontype;
                info.frameIndex = -1;
                // Type 1 textures wait for setEnabled; all other types play from the start.
                if (info.expressionType == 1) {
                    info.enabled = false;
                } else {
                    info.enabled = true;
                }
                this.textures.add(info);
                if (maxNum < textureBean.mframeCount){
                    maxNum = textureBean.mframeCount;
                    maxFrameIndex = i;
                }
            }
            return 0;

        }catch (Exception e) {
            e.printStackTrace();
            return -65555;
        }
    }

    /**
     * Per-texture layout and animation state; frameIndex is the last frame nextFrame returned, -1
     * before the first.
     */
    private class TextureInfo {
        private boolean enabled;
        private int frameIndex = -1;
        private String imageName;
        private int frameCount;
        private int framerate;
        private int radius;
        private int radiusType;
        private int faceCount;
        private int efaceIndex;
        public float midX;
        public float midY;
        private int expressionType;
        private int midType;
        private int anchorOffsetX;
        private int anchorOffsetY;
        private float scaleRatio;
        private int asizeOffsetX;
        private int asizeOffsetY;
        private int scaleType;
    }

    public int getTextureCount() {
        return textures.size();
    }

    /**
     * An index at or past the texture count wraps around, so 5 with 3 textures reads texture 2;
     * negative indices are not wrapped. The per-texture getters below follow the same rule.
     */
    public int getAnchorOffsetX(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).anchorOffsetX;
    }

    public int getAnchorOffsetY(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).anchorOffsetY;
    }

    public int getAsizeOffsetX(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).asizeOffsetX;
    }

    public int getAsizeOffsetY(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).asizeOffsetY;
    }

    public int getMidType(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).midType;
    }

    public int getScaleType(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).scaleType;
    }

    public float getScaleRatio(int textureIndex){
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).scaleRatio;
    }

    public int getFrameCount(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).frameCount;
    }

    public float getMidX(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).midX;
    }

    public float getMidY(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).midY;
    }

    public int getEfaceIndex(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).efaceIndex;
    }

    public int getExpressionType(int textureIndex) {
        assert (textures.size() != 0);
        if (textureIndex >= textures.size()) {
            textureIndex = textureIndex % textures.size();
        }
        return textures.get(textureIndex).expressionType;
    }

    public String getImagePath(int textureIndex, int frameIndex) {
        // The frame number is appended without padding, so frame 12 of image name ear is
        // ear12.png.
        return textures.get(textureIndex).imageName + frameIndex + ".png";
    }

    public String getBaseName(int textureIndex, int frameIndex) {
        return textures.get(textureIndex).imageName;
    }

    /**
     * Also empties each inner path list, so a list earlier returned by getFrameUrls is emptied
     * too. basePath and the parsed scalar fields stay as they are.
     */
    public void clear() {
        stopMusic();
        if (frameLists != null) {
            for (int i = 0; i < frameLists.size(); i++) {
                ((List<String>) frameLists.get(i)).clear();
            }
            frameLists.clear();
        }
        if (textures != null) {
            textures.clear();
        }
        loaded = false;
    }

    /**
     * After this, methods that read textures or frameLists throw NullPointerException, so the
     * instance can't be loaded again.
     */
    public void release(){
        clear();
        textures = null;
        frameLists = null;
        basePath = null;
        assets = null;
    }

    // The names FaceuEffectDrawer draws with, over the texture fields above.

    public int getImageCount() {
        return getTextureCount();
    }

    /**
     * Advances the animation on each call, as getCurrentUrls does.
     */
    public List<String> getImageCacheList() {
        return getCurrentUrls();
    }

    /** The number of face slots the textures cycle through (sefacecount), at least 1. */
    public int getTimeCount() {
        return Math.max(1, getFaceCount());
    }

    public int getTimeIndex(int i) {
        return getEfaceIndex(i);
    }

    public int getTriggerType() {
        return getActionType();
    }

    public boolean isImageEnabled(int i) {
        return isEnabled(i);
    }

    public boolean isImageResumed() {
        return isAnyEnabled();
    }

    /**
     * Affects type 1 textures only.
     */
    public void setImageResumed(boolean resumed) {
        setEnabled(resumed);
    }

    public int getLocType(int i) {
        return getMidType(i);
    }

    public float getPositionX(int i) {
        return getMidX(i);
    }

    public float getPositionY(int i) {
        return getMidY(i);
    }

    public int getScaleMode(int i) {
        return getScaleType(i);
    }

    public float getScale(int i) {
        return getScaleRatio(i);
    }

    public int getOffsetX(int i) {
        return getAnchorOffsetX(i);
    }

    public int getOffsetY(int i) {
        return getAnchorOffsetY(i);
    }

    /**
     * Width and height come from the asize offsets.
     */
    public int getWidth(int i) {
        return getAsizeOffsetX(i);
    }

    public int getHeight(int i) {
        return getAsizeOffsetY(i);
    }

    /**
     * Rewinds and stops the music; enabled flags are kept.
     */
    public void stop() {
        reset();
    }
}
