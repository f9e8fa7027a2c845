package com.syronix.android.snap;

import android.app.Application;
import android.util.Log;

import com.bralefen.app.AppContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.AppInfoUtils2;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

/**
 * The application: holds the instance, sets up the working folders and Fresco, and starts the
 * statistics and push once the user has entered the app (channels that ask first start them on
 * the splash's enter tap).
 */
public class AppImpl extends Application {

    private static AppImpl instance;

    public static AppImpl getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.init(this);
        BodyShapeConfig.init(this);
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build(), null, false);
        SettingsStore store = SettingsStore.getInstance(this);
        String channel = AppInfoUtils2.getChannel(this);
        boolean asksFirst = channel != null && (channel.endsWith("googleplay") || channel.endsWith("tencent"));
        if (!asksFirst || !store.getBoolean("key_first_enter", true, SettingsStore.SettingScope.SETTING)) {
            CameraStat.init(this);
            // The push SDK wants register on every start; the splash only calls onAppStart.
            PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    Log.d("AppImpl", "push device token: " + deviceToken);
                }

                @Override
                public void onFailure(String s, String s1) {
                    Log.d("AppImpl", "push register failed: " + s + ", " + s1);
                }
            });
        }
        CameraStat.setEnabled(store.getBoolean("user_stat", true, SettingsStore.SettingScope.SETTING));
    }
}
