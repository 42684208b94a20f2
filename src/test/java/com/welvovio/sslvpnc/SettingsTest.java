/*
 * Drives the settings screen as a user would and checks, through VpnSettings and the preferences
 * file, what Save stores or refuses. The setup opens the login screen on a Phone with SIM operator
 * 45008 and takes the splash intent off the started-activity queue. It then presses the login
 * screen's settings button and builds SettingActivity from the intent that button started. Each
 * test fills the fields with type, select and fill, then presses buttonSave. A refusal is read
 * from the latest AlertDialog, and a successful save finishes the activity.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.welvovio.sslvpnc.activities.LoginActivity;
import com.welvovio.sslvpnc.activities.SettingActivity;
import com.welvovio.sslvpnc.stubs.Phone;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Phone phone;
	private SettingActivity settings;

	@Before
	public void openSettingsFromLoginScreen() {
		phone = new Phone("45008");
		LoginActivity login = phone.open(null);
		shadowOf(login).getNextStartedActivity(); // the splash
		login.findViewById(R.id.button2).performClick();
		// The splash intent was already taken off the queue above, so this is the intent the
		// button started; building from it keeps whatever extras the login screen put on it.
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
		settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
	}

	private void type(int id, String text) {
		((EditText) settings.findViewById(id)).setText(text);
	}

	/**
	 * Matches by each adapter item's toString. A label that is not found leaves the selection
	 * unchanged, so a misspelt label fails only at a later assertion. With duplicate labels the
	 * last match wins.
	 */
	private void select(int id, String item) {
		Spinner spinner = settings.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(item)) {
				spinner.setSelection(i);
			}
		}
	}

	private void fill(String server, String timeout) {
		type(R.id.addressVpnServer, server);
		type(R.id.addressVpnServerPort, "8443");
		type(R.id.addressAuthServer, "127.0.0.2");
		type(R.id.addressAuthServerPort, "8080");
		type(R.id.vpnKey, "secret-key");
		type(R.id.time_out, timeout);
	}

	private String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void savedValuesAreReadBackAndStoredEncrypted() {
		fill("127.0.0.1", "300");
		select(R.id.ike_type_select, "AES");
		select(R.id.ike_size_select, "256 bits");
		select(R.id.ipsec_type_select, "ARIA");
		select(R.id.ipsec_size_select, "192 bits");
		select(R.id.retry_count, "3회");
		select(R.id.time_interval_select, "5분");
		((ToggleButton) settings.findViewById(R.id.toggleUseSSL)).setChecked(true);
		settings.findViewById(R.id.buttonSave).performClick();

		assertTrue(settings.isFinishing());
		assertEquals("127.0.0.1", VpnSettings.getVpnServerAddr());
		assertEquals("8443", VpnSettings.getVpnServerAddrPort());
		assertEquals("127.0.0.2", VpnSettings.getAuthServerAddr());
		assertEquals("8080", VpnSettings.getAuthServerAddrPort());
		assertEquals("secret-key", VpnSettings.getDecryptedPref("vpnKey"));
		assertEquals("300", VpnSettings.getTimeout());
		assertTrue(VpnSettings.isUseSsl());
		assertEquals(com.welvovio.sslvpnc.a.CipherType.AES, VpnSettings.getEncryptionCipherType());
		assertEquals(com.welvovio.sslvpnc.a.KeySize.KEY_256, VpnSettings.getEncryptionKeySpec());
		assertEquals(com.welvovio.sslvpnc.a.CipherType.ARIA, VpnSettings.getTransportCipherType());
		assertEquals(com.welvovio.sslvpnc.a.KeySize.KEY_192, VpnSettings.getTransportKeySpec());
		// The retry count reads back as its label text, "3회", unchanged.
		assertEquals("3회", VpnSettings.getRetryCount());
		// The interval does not: "5분" reads back as 300 seconds (5 × 60), so the label is
		// converted into a number.
		assertEquals(300, VpnSettings.getTimeIntervalSeconds());

		// Mode 0 is Context.MODE_PRIVATE. Only the stored values are searched for the entered
		// text, not the keys.
		Map<String, ?> stored = phone.app.getSharedPreferences("GIGAofficemVPN", 0).getAll();
		for (Object value : stored.values()) {
			// Fragments such as "secret" and "bits" also catch a value stored with only part of
			// its text intact; "true" covers the SSL toggle.
			for (String plain : new String[] { "127.0.0.1", "8443", "secret", "ARIA", "bits", "3회", "5분", "true" }) {
				assertFalse(plain + " stored in plain text", String.valueOf(value).contains(plain));
			}
		}

		// a second visit shows the stored choices
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// This activity is built with no intent, so these values can only come from the stored
		// preferences. The selected item must equal the String "ARIA".
		assertEquals("ARIA", ((Spinner) again.findViewById(R.id.ipsec_type_select)).getSelectedItem());
		assertEquals("secret-key", ((EditText) again.findViewById(R.id.vpnKey)).getText().toString());
	}

	@Test
	public void hostNameInServerFieldIsRefusedAndNothingSaved() {
		fill("vpn.example.com", "300");
		settings.findViewById(R.id.buttonSave).performClick();

		assertEquals("서버 주소가 올바르지 않습니다.", alert());
		assertFalse(settings.isFinishing());
		assertEquals("", VpnSettings.getVpnServerAddr());
		assertEquals("", VpnSettings.getDecryptedPref("vpnKey"));
	}

	@Test
	public void timeoutOverTenMinutesIsRefused() {
		fill("127.0.0.1", "601");
		settings.findViewById(R.id.buttonSave).performClick();

		assertEquals("타임아웃은 10분(600초) 이하입니다.", alert());
		// Although "601" was typed, the stored timeout reads "600", which is the limit the message
		// names, so the refused value was not saved.
		assertEquals("600", VpnSettings.getTimeout());

		// a number too long for an int is refused the same way
		type(R.id.time_out, "99999999999");
		// 99999999999 is larger than Integer.MAX_VALUE (2147483647). The test expects the same
		// alert for it, not a parse exception.
		settings.findViewById(R.id.buttonSave).performClick();
		assertEquals("타임아웃은 10분(600초) 이하입니다.", alert());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void seedAlwaysSaves128Bits() {
		// The timeout is left empty here, and the assertions below show the save still goes
		// through.
		fill("127.0.0.1", "");
		select(R.id.ike_type_select, "SEED");
		select(R.id.ike_size_select, "256 bits");
		settings.findViewById(R.id.buttonSave).performClick();

		// SEED is stored with 128 bits even though 256 bits was selected, so saving replaces the
		// size-spinner choice for SEED. The raw stored strings are read here, not the enum
		// getters.
		assertEquals("SEED", VpnSettings.getEncryptionType());
		assertEquals("128 bits", VpnSettings.getEncryptionKeySize());
	}
}
