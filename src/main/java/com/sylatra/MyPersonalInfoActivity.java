package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits the user's profile. First name, last name and email are required; phone is optional.
 */
public class MyPersonalInfoActivity extends BaseActivity {
	
	private void onCancelClicked(View v) {
		finish();
	}

	private void onSaveClicked(View v) {
		String firstName = ((EditText) findViewById(R.id.first_name)).getText().toString();
		// The checks look at trimmed text, so a value of only spaces is rejected here, matching
		// what the task sends after it trims the value.
		if (firstName.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.toast_err_first_name_empty), Toast.LENGTH_LONG).show();
			return;
		}
		
		String lastName = ((EditText) findViewById(R.id.last_name)).getText().toString();
		if (lastName.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.toast_err_last_name_empty), Toast.LENGTH_LONG).show();
			return;
		}

		String email = ((EditText) findViewById(R.id.email)).getText().toString();
		if (email.trim().length() == 0) {
			Toast.makeText(this, getString(R.string.toast_err_email_empty), Toast.LENGTH_LONG).show();
			return;
		}

		// Phone is not checked and may be empty.
		String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
		
		AsyncTaskRunner.execute(new SavePersonalInfoTask(this, firstName, lastName, email, phone), new Void[0]);
	}

	public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("MyPersonalInfoActivity");

        super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
        ActivityUtils.ignoreActivity(this);
		// full name
		((EditText) findViewById(R.id.first_name)).setText(AppState.INSTANCE.getUserInfo().firstName);
		((EditText) findViewById(R.id.last_name)).setText(AppState.INSTANCE.getUserInfo().lastName);
		((EditText) findViewById(R.id.email)).setText(AppState.INSTANCE.getUserInfo().email);
		((EditText) findViewById(R.id.phone)).setText(AppState.INSTANCE.getUserInfo().phone);
		((Button) findViewById(R.id.ok)).setOnClickListener(v -> MyPersonalInfoActivity.this.onSaveClicked(v));
		((Button) findViewById(R.id.cancel)).setOnClickListener(v -> MyPersonalInfoActivity.this.onCancelClicked(v));
	}

	/**
	 * Sends the profile off the UI thread. computeResult returns null on success, otherwise the
	 * server's error message.
	 */
	private static class SavePersonalInfoTask extends AsyncProgressTask {
		private final String firstName;
		private final String lastName;
		private final String email;
		private final String phone;
		
		SavePersonalInfoTask(MyPersonalInfoActivity activity, String firstName, String lastName, String email, String phone) {
			super(activity);
			// Trimmed once here, so leading and trailing spaces never reach updateProfile.
			this.firstName = firstName.trim();
			this.lastName = lastName.trim();
			this.email = email.trim();
			this.phone = phone.trim();
		}
		
		@Override
		public String getProgressMessage(Context context) {
			return context.getString( R.string.progress_updating);
		}

		protected void onResult(Activity a, Object result) {
			showResult((MyPersonalInfoActivity) a, (String) result);
		}

		protected void showResult(MyPersonalInfoActivity a, String result) {
			if (result == null) {
				Toast.makeText(getAppContext(), a.getString(R.string.toast_personal_info_changed), Toast.LENGTH_LONG).show();
				// RESULT_OK is set only after a successful update; on an error the activity stays
				// open for another attempt.
				a.setResult(RESULT_OK);
				a.finish();
			} else {
				Toast.makeText(getAppContext(), result, Toast.LENGTH_LONG).show();
			}
		}
		
		protected String computeResult() {
			try {
				AppState.INSTANCE.updateProfile(firstName, lastName, email, phone);
				return null;
			} catch (ServerException e) {
				return e.getLocalizedMessage();
			}
		}
	}
}
