/*
 * Reads the user name and password from the sign-in form, refuses empty fields with a toast, and
 * sends the sign-in through a ForumActionTask whose send calls forumService.signIn with the module
 * id from the intent. Only one request runs at a time. The user name field starts out filled with
 * the name stored for this module, so a returning user only types the password. On success the
 * credentials go to accountManager before the screen finishes.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.usa.latest.news.R;

import app.common.BaseAsyncTask;
import app.data.forum.ForumModule;
import app.service.ForumService;

/**
 * Signs in to a forum module (extra ARG_MODULE_ID): a wrong password shows the server's message;
 * on success the credentials are kept for the next start and the screen closes.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public ForumModule module;
    public EditText userName;
    public EditText password;
    public ForumActionTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.forum_sign_in);

        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives 0, which is then used for the module lookup and the sign-in
        // request without any check.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        module = appContext.forumService.getModule(moduleId);
        userName = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password);
        // getUserName returns null when nothing was stored for the module, and setText shows null
        // as an empty field.
        userName.setText(appContext.accountManager.getUserName(module));

        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void signIn() {
        // Only the name is trimmed; the password is sent exactly as typed, because spaces may be
        // part of it.
        final String name = userName.getText().toString().trim();
        final String pass = password.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, R.string.forum_credentials_required, Toast.LENGTH_LONG).show();
            return;
        }
        // A new task starts only when none exists or the last one has finished, so repeated taps
        // while a request is in flight are ignored rather than starting a second sign-in.
        if (task == null || task.getStatus() == BaseAsyncTask.TaskStatus.FINISHED) {
            task = new ForumActionTask(this) {
                @Override
                ForumService.ActionResult send() throws Exception {
                    return appContext.forumService.signIn(moduleId, name, pass);
                }

                @Override
                void onSuccess() {
                    // Credentials are saved only after the server accepted them, and before
                    // finish, so the next opening of this screen shows the name already filled in.
                    appContext.accountManager.setCredentials(module, name, pass);
                    finish();
                }
            };
            task.execute();
        }
    }
}
