/*
 * Builds a fullscreen page from the shared title layout and inflates the feedback form into its
 * container. On send, it hands the trimmed text to a mail app through a mailto intent, with the
 * feedback title as the subject. The screen closes only once a mail app has taken the message, and
 * CameraStat is told of every resume and pause.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.snap.R;
import com.syronix.android.snap.stat.CameraStat;

/**
 * Feedback screen: the user writes a message and sends it as an e-mail to the support address.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_common_main);
        ((TextView) findViewById(R.id.title)).setText(R.string.setting_feedback);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getLayoutInflater().inflate(R.layout.feedback_layout, (android.view.ViewGroup) findViewById(R.id.main_container));
        final EditText content = (EditText) findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = content.getText().toString().trim();
                // Whitespace alone counts as empty, so nothing is sent and the screen stays open.
                if (text.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // ACTION_SENDTO with a mailto uri offers only apps that handle mail.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_address)));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_feedback));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    startActivity(intent);
                    // The screen closes only after the mail app has started; if none exists, the
                    // toast shows and the typed text stays for another try.
                    finish();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.feedback_no_mail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraStat.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraStat.onPause(this);
    }
}
