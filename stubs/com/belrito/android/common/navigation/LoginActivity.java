/*
 * Stand-in for the sign-in screen of the maker's sign-in library (cannot be had; the sign-in server is
 * not rebuilt). A plain activity with views built in code: server, user and password fields and a
 * sign-in button, also findable by the tags "server", "username", "password" and "signin". Any
 * non-empty values are accepted (an empty field shows an error and the screen stays); they are saved
 * as the app's account in the default SharedPreferences under "server", "username" and "password"
 * (the server also under "uServerAdd", the address used while there is no branding response), and
 * the home screen is started with the boolean extra "launch_login".
 */
package com.belrito.android.common.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginActivity extends Activity {

    public static final String EXTRA_SIGN_OUT_REASON = "sign_out_reason";

    private EditText server;
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        int reason = getIntent().getIntExtra(EXTRA_SIGN_OUT_REASON, 0);
        if (reason != 0) {
            TextView message = new TextView(this);
            message.setText(reason == 2 ? "This account is disabled." : "You have been signed out.");
            layout.addView(message);
        }

        server = addField(layout, "server", "Server", InputType.TYPE_TEXT_VARIATION_URI);
        username = addField(layout, "username", "User", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = addField(layout, "password", "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        server.setText(prefs.getString("server", ""));
        username.setText(prefs.getString("username", ""));

        Button signIn = new Button(this);
        signIn.setId(View.generateViewId());
        signIn.setTag("signin");
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);

        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String tag, String hint, int variation) {
        EditText field = new EditText(this);
        field.setId(View.generateViewId());
        field.setTag(tag);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        layout.addView(field);
        return field;
    }

    private void signIn() {
        boolean complete = true;
        for (EditText field : new EditText[]{server, username, password}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError("Required");
                complete = false;
            }
        }
        if (!complete) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("server", server.getText().toString().trim())
                .putString("uServerAdd", server.getText().toString().trim())
                .putString("username", username.getText().toString().trim())
                .putString("password", password.getText().toString())
                .apply();

        Intent intent = new Intent();
        intent.setClassName(this, "org.belrito.iris.activity.HomeScreenActivity");
        intent.putExtra("launch_login", true);
        startActivity(intent);
        finish();
    }
}
