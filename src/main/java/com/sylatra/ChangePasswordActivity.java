/*
 * Screen for setting a new password. The submit handler requires a non-empty password that matches
 * the repeat field, then runs UpdatePasswordTask in the background. The task calls AppState on the
 * worker side and hands back null or an error message. On success it toasts, sets RESULT_OK and
 * finishes; on failure it toasts the message and the screen stays open. An underlined label starts
 * the forgot-password flow.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ChangePasswordActivity extends BaseActivity {

  /**
   * Finishes without calling setResult, so the caller does not receive RESULT_OK.
   */
  private void onCancelClick(View v) {
    finish();
  }

  /**
   * Emptiness is checked first and matching second, so an empty password never reaches the
   * comparison. The task starts only when both checks pass.
   */
  private void onSubmitClick(View v) {
    String password = ((EditText)findViewById(R.id.password)).getText().toString();
    if (password.length() == 0) {
      Toast.makeText(this, getString(R.string.toast_err_password_empty), Toast.LENGTH_LONG).show();
    } else {
      String psw2 = ((EditText)findViewById(R.id.repeat_password)).getText().toString();
      if (!password.equals(psw2)) {
        Toast.makeText(this, getString(R.string.toast_err_password_not_match), Toast.LENGTH_LONG).show();
      } else {
        UpdatePasswordTask task = new UpdatePasswordTask(this, password);
        AsyncTaskRunner.execute(task, new Void[0]);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    SylatraLog.logScreenCreate("ChangePasswordActivity");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.change_password);
    ActivityUtils.ignoreActivity(this);

    ((Button)findViewById(R.id.ok)).setOnClickListener(v -> onSubmitClick(v));
    ((Button)findViewById(R.id.cancel)).setOnClickListener(v -> onCancelClick(v));

    TextView forgot = (TextView) findViewById(R.id.forgot_password);
    // The label is wrapped in HTML underline tags so it reads as a link.
    forgot.setText(Html.fromHtml("<u>" + getString(R.string.lbl_forgot_my_password) + "</u>"));
    forgot.setOnClickListener(new ForgotPasswordListener(this));
  }

  @Override
  public void onDestroy() {
    SylatraLog.logScreenDestroy("ChangePasswordActivity");
    super.onDestroy();
  }

  //------------------------------------------------------------------------------------------------
  // UpdatePassword

  private static class UpdatePasswordTask extends AsyncProgressTask {
    /**
     * The class is static, so it keeps no implicit reference to the activity. The activity is
     * handed back as a parameter in onResult instead.
     */
    final String password;

    UpdatePasswordTask(ChangePasswordActivity activity, String password) {
      super(activity);
      this.password = password;
    }

    @Override
    public String getProgressMessage(Context context) {
      return context.getString(R.string.progress_updating);
    }

    @Override
    protected void onResult(Activity activity, Object errorMessage) {
      // The result is null on success or a message string from computeResult.
      showResult((ChangePasswordActivity)activity, (String)errorMessage);
    }

    protected void showResult(ChangePasswordActivity activity, String errorMessage) {
      if (errorMessage == null) {
        ActivityUtils.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_password_changed), Toast.LENGTH_LONG);
        // RESULT_OK is set only on success, right before finishing.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
      } else {
        ActivityUtils.showToast(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
      }
    }

    @Override
    protected String computeResult() {
      try {
        AppState.INSTANCE.updatePassword(password);
        return null;
      } catch (ServerException e) {
        return e.getLocalizedMessage();
      }
    }
  }

}
