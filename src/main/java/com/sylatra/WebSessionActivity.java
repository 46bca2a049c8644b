/*
 * Screen for a web session. It starts a session from a link that carries a session_id query
 * parameter, shows the session log, and offers a disconnect button while a session exists. All the
 * work is done by WebSessionService, which is started with an action code and a session id. The
 * screen follows WebSessionManager's live values to refresh the button and the log, and to show a
 * toast.
 */
package com.sylatra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

public class WebSessionActivity extends BaseActivity {
    private TextView debugOutput;
    private ScrollView debugScroller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("WebSessionActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_connect);
        ActivityUtils.ignoreActivity(this);
        debugOutput = findViewById(R.id.debug_output);
        debugOutput.setMovementMethod(new ScrollingMovementMethod());
        debugScroller = findViewById(R.id.debug_output_scroller);

        View disconnectButton = findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(this::disconnect);
        // Sets the button right away from the current session state; the observer keeps it in step
        // afterwards.
        updateDisconnectVisibility(disconnectButton, WebSessionManager.INSTANCE.hasSession());
        WebSessionManager.INSTANCE.sessionId.observe(this, (newValue) -> {
            updateDisconnectVisibility(disconnectButton, newValue);
        });
        WebSessionManager.INSTANCE.hasLog.observe(this, this::onOutputChanged);
        WebSessionManager.INSTANCE.pendingLogin.observe(this, this::onSessionState);

        // A link is handled only on first creation, not after a recreation that restores saved
        // state, so the same link does not start the session again. The instruction text is shown
        // only when no link was handled and a session already exists.
        if (savedInstanceState == null && handleIntent(getIntent())) {
        } else if (WebSessionManager.INSTANCE.hasSession()) {
            debugOutput.setText(R.string.web_connect_instruction);
        }
    }

    @Override
    public void onDestroy() {
        SylatraLog.logScreenDestroy("WebSessionActivity");
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Links that arrive while the screen is already open are handled here, without the
        // saved-state check.
        handleIntent(newIntent);
    }

    private boolean handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String sessionId = uri.getQueryParameter("session_id");
            if (sessionId != null) {
                Intent serviceIntent = new Intent(this, WebSessionService.class);
                // action 1: start session
                serviceIntent.putExtra("action", 1);
                serviceIntent.putExtra("session_id", sessionId);
                // Started as a foreground service, which matches the startForeground call the
                // service makes on every command.
                ContextCompat.startForegroundService(this, serviceIntent);
                return true;
            }
        }
        return false;
    }

    private void disconnect(View view) {
        Intent intent = new Intent(this, WebSessionService.class);
        // action 2: disconnect
        intent.putExtra("action", 2);
        intent.putExtra("session_id", WebSessionManager.INSTANCE.getSessionId());
        // A plain start here, but the service still goes to the foreground when it handles the
        // command.
        startService(intent);
    }

    /**
     * Visibility is taken from hasSession rather than from the passed value.
     */
    private static void updateDisconnectVisibility(View disconnectButton, Boolean visible) {
        disconnectButton.setVisibility(WebSessionManager.INSTANCE.hasSession() ? View.VISIBLE : View.GONE);
    }

    private void scrollToBottom() {
        debugScroller.fullScroll(View.FOCUS_DOWN);
    }

    private void onOutputChanged(Boolean hasOutput) {
        debugOutput.setText(WebSessionManager.INSTANCE.getLog());
        // Posted so the scroll runs after the new text has been laid out.
        debugScroller.post(this::scrollToBottom);
    }

    private void onSessionState(WebSessionManager.SessionRequest request) {
        // The toast appears only for a connect request marked force.
        if (request != null && request.listener instanceof WebSessionTask.ConnectTask) {
            if (request.force) {
                Toast.makeText(getApplicationContext(), "Web session connected", Toast.LENGTH_LONG).show();
            }
        }
    }
}
