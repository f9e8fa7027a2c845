/*
 * Opens on a push-notification click, lets the push library's click activity handle creation, then
 * starts MainActivityWrapper and finishes itself.
 */
package com.syronix.android.snap.activity;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.message.UmengNotifyClickActivity;

public class PushReceiveActivity extends UmengNotifyClickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivityWrapper.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
    }

}
