/*
 * A single screen that locks the app behind a locally stored password, running in three modes held
 * in mode: 0 creates a password, 1 logs in, 2 changes it. onCreate picks mode 1 when a saved
 * password exists and 0 otherwise, and setMode swaps field visibility, hints and labels to match.
 * Both buttons read mode on every click. Submit validates and saves, or checks the password; the
 * second button skips, switches to change mode, or cancels back to login. The password lives in
 * default shared preferences under the key pass.
 */
package com.tormetro.kahani.pages;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetro.kahani.R;
import com.tormetro.kahani.base.MainActivity;
import com.tormetro.kahani.other.Analytics;

public class LoginActivity extends MainActivity {

	/**
	 * oldPasswordField shows only in mode 2, and confirmPasswordField only in modes 0 and 2.
	 * newPasswordField is always visible and serves as the login field in mode 1.
	 */
	EditText oldPasswordField, newPasswordField, confirmPasswordField;
	TextView messageView;
	Button actionButton;
	/**
	 * 0 is create, 1 is login, 2 is change. Change it through setMode so the views stay in step
	 * with it.
	 */
	int mode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);

		oldPasswordField = (EditText) findViewById(R.id.ed_old);
		newPasswordField = (EditText) findViewById(R.id.ed_pass);
		confirmPasswordField = (EditText) findViewById(R.id.ed_confirm);
		messageView = (TextView) findViewById(R.id.txt_msg);
		actionButton = (Button) findViewById(R.id.btn_extra);

		// An empty stored value, which is also the default when nothing was saved, means no
		// password is set yet.
		if (getPassword().length() > 0) {
			mode = 1;
		}

		setMode(mode);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mode) {
				case 0:
					Analytics.trackEvent("Login", "Submit", "Create");
					String pass = newPasswordField.getText().toString();
					String confirmPass = confirmPasswordField.getText().toString();

					// Rejected only when both fields are empty; a single filled field goes on to
					// the match check and fails there.
					if (pass.length() > 0 || confirmPass.length() > 0) {
						if (pass.equals(confirmPass)) {
							// Example: entering "abc" in both fields saves "abc", clears both
							// fields and moves to login mode.
							savePassword(confirmPass);
							showToast("New password created");
							newPasswordField.setText("");
							confirmPasswordField.setText("");
							setMode(1);
						} else {
							showToast("Password not matched");
						}
					} else {
						showToast("Password field empty");
					}
					break;
				case 1:
					Analytics.trackEvent("Login", "Submit", "Login");
					// Compared as plain strings with the stored value. Success opens StoryActivity
					// with CLEAR_TOP and NEW_TASK, then finishes this screen so back does not
					// return here.
					if (newPasswordField.getText().toString().equals(getPassword())) {
						startActivity(new Intent(getApplicationContext(), StoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
						finish();
					} else {
						newPasswordField.setText("");
						// On failure the text is wiped and the reason is shown as the hint.
						newPasswordField.setHint("Wrong Password");
					}
					break;
				case 2:
					Analytics.trackEvent("Login", "Submit", "Change Password");
					String oldPass = oldPasswordField.getText().toString();
					pass = newPasswordField.getText().toString();
					confirmPass = confirmPasswordField.getText().toString();
					// The old password must match before anything else is checked; a wrong one
					// clears only the old field.
					if (getPassword().equals(oldPass)) {
						// Unlike create mode, an empty new password is refused even when the
						// confirm field has text.
						if (pass.length() == 0) {
							showToast("Password field empty");
						} else if (pass.equals(confirmPass)) {
							savePassword(confirmPass);
							showToast("Password changed successfully");
							oldPasswordField.setText("");
							newPasswordField.setText("");
							confirmPasswordField.setText("");
							setMode(1);
						} else {
							showToast("Pasword not matched");
						}
					} else {
						oldPasswordField.setText("");
						oldPasswordField.setHint("Wrong old password");
					}
					break;
				}
			}
		};

		findViewById(R.id.btn_submit).setOnClickListener(listener);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (mode) {
				case 0:
					Analytics.trackEvent("Login", "Cancel", "Create");
					// Cancelling creation enters the app without saving a password, so the next
					// launch opens in create mode again.
					startActivity(new Intent(getApplicationContext(), StoryActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
					finish();
					break;
				case 1:
					Analytics.trackEvent("Login", "Cancel", "Login");
					// Cleared because mode 2 reuses this field as the new-password input.
					newPasswordField.setText("");
					setMode(2);
					break;
				case 2:
					Analytics.trackEvent("Login", "Cancel", "Change Password");
					setMode(1);
					break;
				}
			}
		});
	}

	/**
	 * Each case sets the visibility of both optional fields, so switching between any two modes
	 * leaves no stale field showing.
	 */
	private void setMode(int val) {
		mode = val;
		switch (mode) {
		case 0:
			oldPasswordField.setVisibility(View.GONE);
			confirmPasswordField.setVisibility(View.VISIBLE);

			newPasswordField.setHint("New Password");
			confirmPasswordField.setHint("Confirm Password");
			messageView.setText("Set Your Password");
			actionButton.setText("Cancel");
			break;
		case 1:
			oldPasswordField.setVisibility(View.GONE);
			confirmPasswordField.setVisibility(View.GONE);

			newPasswordField.setHint("Password");

			messageView.setText("Log In");
			actionButton.setText("Change Password");
			break;
		case 2:
			oldPasswordField.setVisibility(View.VISIBLE);
			confirmPasswordField.setVisibility(View.VISIBLE);

			oldPasswordField.setHint("Old Password");
			newPasswordField.setHint("New Password");
			confirmPasswordField.setHint("Confirm Password");

			messageView.setText("Update Password");

			actionButton.setText("Cancel");
			break;
		}
	}

	public String getPassword() {
		// Returns an empty string when no password has been saved.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("pass", "");
	}

	public void savePassword(String pass) {
		// commit writes synchronously, so the new value is stored before the mode switch that
		// follows.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("pass", pass).commit();
	}

}
