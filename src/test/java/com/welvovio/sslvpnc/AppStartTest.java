/*
 * Checks how LoginActivity reacts at launch to the SIM operator and to a su binary, each test
 * building the activity through Phone under Robolectric. With an operator present the login screen
 * opens with the number locked in and Splash started on top; an empty operator or a su file
 * instead brings up a toast and the activity finishes. The first test also walks through the alert
 * for an empty password.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.welvovio.sslvpnc.activities.LoginActivity;
import com.welvovio.sslvpnc.activities.Splash;
import com.welvovio.sslvpnc.stubs.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void phoneWithSimShowsLoginScreenWithItsNumber() throws Exception {
		// A non-empty operator lets the login screen open; the next test passes an empty one.
		Phone phone = new Phone("45008");
		LoginActivity activity = phone.open(null);

		EditText userId = activity.findViewById(R.id.editText1);
		assertEquals("010-1234-5678", userId.getText().toString());
		// The number comes from the phone, and the disabled field keeps the user from editing it.
		assertFalse(userId.isEnabled());
		assertEquals("로그인", phone.text(R.id.button1));
		// LoginActivity starts Splash itself, so Splash is the next started activity while the
		// login screen stays unfinished.
		assertEquals(Splash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());

		// an empty password is refused with an alert; its OK gives the connect button back
		phone.connect("");
		assertEquals(activity.getString(R.string.password_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handling run before the button is checked.
		phone.idle();
		assertTrue(activity.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void phoneWithoutSimOperatorIsTurnedAway() throws Exception {
		Phone phone = new Phone("");
		LoginActivity activity = phone.open(null);

		assertEquals("모바일 네트워크가 연결되지 않았습니다. mVPN을 종료합니다.", ShadowToast.getTextOfLatestToast());
		// Finishing may come after the toast, so it is polled for up to five seconds rather than
		// checked once.
		assertTrue(phone.waitFor(activity::isFinishing, 5000));
	}

	@Test
	public void rootedPhoneIsTurnedAway() throws Exception {
		// The su path is built under LoginActivity.externalStorageDir; creating the file there is
		// enough to make the launch refuse the phone.
		File su = new File(LoginActivity.externalStorageDir + "/system/bin/su");
		su.getParentFile().mkdirs();
		su.createNewFile();
		try {
			Phone phone = new Phone("45008");
			LoginActivity activity = phone.open(null);

			assertEquals("루팅된 단말기입니다. mVPN을 종료합니다.", ShadowToast.getTextOfLatestToast());
			assertTrue(phone.waitFor(activity::isFinishing, 5000));
		} finally {
			// Removing it in finally keeps later tests that share the directory from being refused
			// too.
			su.delete();
		}
	}
}
