/*
 * Fills vpn_log_t through VpnLogHelper with rows one, two and three hours old and one ten days
 * old, then builds LogActivity and reads its list adapter. The tests check ordering and record
 * fields, the search text with the info and error boxes, and the log size dialog with its stored
 * setting. The Phone is opened first so the app is set up before the database and settings are
 * touched.
 */
package com.welvovio.sslvpnc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.welvovio.sslvpnc.activities.LogActivity;
import com.welvovio.sslvpnc.d.LogRecord;
import com.welvovio.sslvpnc.d.VpnLogHelper;
import com.welvovio.sslvpnc.stubs.Phone;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
	private LogActivity logs;
	private long newest;

	/**
	 * Subtracts 3 600 000 ms per hour from the wall clock, so hoursAgo(240) is ten days back.
	 */
	private static long hoursAgo(long hours) {
		return System.currentTimeMillis() - hours * 3600000L;
	}

	/**
	 * Splits millis into whole seconds for time and the remainder for time_ms, so 5 123 ms gives 5
	 * and 123; rows with error 0 count as info and error 1 as error, as the box filters below
	 * show.
	 */
	private static void row(SQLiteDatabase db, long millis, int error, String msg) {
		db.execSQL("INSERT INTO vpn_log_t (time, time_ms, sip, aip, dhcpip, error, uid, msg) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { millis / 1000, millis % 1000, "127.0.0.1", "127.0.0.2", "", error, "010-1234-5678", msg });
	}

	@Before
	public void openLogScreen() {
		new Phone("45008").open(null);
		SQLiteDatabase db = new VpnLogHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// on a whole second, so its stored time_ms is 0
		newest = hoursAgo(1) / 1000 * 1000;
		row(db, newest, 0, "VPN 연결이 완료되었습니다");
		row(db, hoursAgo(2), 1, "사용자 인증 실패");
		row(db, hoursAgo(3), 0, "VPN 연결이 종료되었습니다");
		// Ten days back is outside the days the screen lists by default, so this row never shows
		// in these tests.
		row(db, hoursAgo(24 * 10), 0, "열흘 전 연결");
		db.close();
		// setup() drives create, start and resume, so the list is already filled from these rows
		// when a test begins.
		logs = Robolectric.buildActivity(LogActivity.class).setup().get();
	}

	private List<String> shown() {
		ListAdapter adapter = ((ListView) logs.findViewById(R.id.resultList)).getAdapter();
		List<String> messages = new ArrayList<String>();
		// Position 0 is not read as a record; positions from 1 are cast to LogRecord and their
		// messages are collected in list order.
		for (int i = 1; i < adapter.getCount(); i++) {
			messages.add(((LogRecord) adapter.getItem(i)).getMessage());
		}
		return messages;
	}

	@Test
	public void rowsOfThePickedDaysAreListedNewestFirst() {
		// The rows one, two and three hours back appear newest first, and the ten-day row is
		// absent.
		assertEquals(List.of("VPN 연결이 완료되었습니다", "사용자 인증 실패", "VPN 연결이 종료되었습니다"), shown());
		LogRecord first = (LogRecord) ((ListView) logs.findViewById(R.id.resultList)).getAdapter().getItem(1);
		assertEquals("127.0.0.1", first.getServerIp());
		// The stored seconds and time_ms come back as local time at second precision, which
		// matches newest formatted the same way.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(newest)), first.getTime());
		assertEquals("010-1234-5678", first.getUserId());
	}

	@Test
	public void searchTextAndBoxesFilterTheRows() {
		((EditText) logs.findViewById(R.id.searchText)).setText("연결");
		logs.findViewById(R.id.search).performClick();
		// Only the two messages that contain the search text remain; the error row lacks it.
		assertEquals(List.of("VPN 연결이 완료되었습니다", "VPN 연결이 종료되었습니다"), shown());

		((EditText) logs.findViewById(R.id.searchText)).setText("");
		((CheckBox) logs.findViewById(R.id.info)).setChecked(false);
		logs.findViewById(R.id.search).performClick();
		// With the text cleared and info unchecked, only the error 1 row is left.
		assertEquals(List.of("사용자 인증 실패"), shown());

		((CheckBox) logs.findViewById(R.id.info)).setChecked(true);
		((CheckBox) logs.findViewById(R.id.error)).setChecked(false);
		logs.findViewById(R.id.search).performClick();
		// With info back on and error off, the two error 0 rows return, still newest first.
		assertEquals(List.of("VPN 연결이 완료되었습니다", "VPN 연결이 종료되었습니다"), shown());
	}

	private void enterLogSize(String size) {
		// Opens the log size dialog; its input is looked up by id 0 and its OK button is pressed.
		logs.findViewById(R.id.settingLog).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(0)).setText(size);
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the OK handler run and post its toast before the caller
		// checks it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void logSizeDialogRefusesZeroAndEmptyAndStoresValidSize() {
		enterLogSize("0");
		assertEquals("0보다 큰 값을 입력해 주십시오.", ShadowToast.getTextOfLatestToast());
		enterLogSize("");
		assertEquals("로그 사이즈를 입력해 주십시오.", ShadowToast.getTextOfLatestToast());
		// Both refusals leave the stored size alone, so it still reads 10.
		assertEquals("10", VpnSettings.getLogSizeText());

		enterLogSize("20");
		assertEquals("20", VpnSettings.getDecryptedPref("logSize"));
		// A valid size is stored through the secure preference path and reads back decrypted as
		// text and as a Long from getLogSize.
		assertEquals(Long.valueOf(20), VpnSettings.getLogSize());
	}
}
