/*
 * Shows VPN log entries from the vpn_log_t table, filtered by a date range, message text and the
 * info and error checkboxes, and lets the user change the log size limit. onCreate sets the two
 * date buttons to a range from seven days ago to today, and onStart then calls loadLogs. loadLogs
 * reads those button texts back as yyyy-MM-dd, builds one SQL query and refills the rows list that
 * LogAdapter shows. The date picker listeners update both the date fields and the button text, and
 * loadLogs reads only the button text. Managed dialog ids 0 and 1 are the start and end date
 * pickers, and id 2 is the log size dialog, whose input is saved through VpnSettings.
 */
package com.welvovio.sslvpnc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovio.sslvpnc.R;
import com.welvovio.sslvpnc.d.LogRecord;
import com.welvovio.sslvpnc.d.VpnLogHelper;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogActivity extends Activity {

	private Button startDayButton, endDayButton, searchButton, settingLogButton;
	private EditText searchText;
	private CheckBox infoCheck, errorCheck;
	/**
	 * Month fields are 0-based, as Calendar and DatePicker give them; setDateText adds one for
	 * display.
	 */
	private int startYear, startMonth, startDate, endYear, endMonth, endDate;
	private ListView resultList;
	private VpnLogHelper dbHelper;
	/**
	 * Created in onCreate and reused: each message sets its text before show.
	 */
	public static Toast toast;

	private SQLiteDatabase db;
	/**
	 * The same list object is held by LogAdapter; loadLogs clears and refills it rather than
	 * replacing it.
	 */
	private ArrayList<LogRecord> rows;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Formats each row's rebuilt millisecond timestamp in the device's default time zone.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Turns the start button's day into midnight and the end button's day into 23:59:59, both in
	 * the default time zone, and lists rows strictly between them, newest first. Any exception is
	 * printed, and the list keeps whatever rows were added before it without a new adapter.
	 */
	private void loadLogs() {
		Cursor c;
		
		Calendar cal = Calendar.getInstance();

		try {
			rows.clear();
			resultList.clearAnimation();
			String loadQuery;
			String startString = startDayButton.getText().toString();
			String endString = endDayButton.getText().toString();

			// Fixed offsets match the text setDateText writes: characters 0-3 are the year, 5-6
			// the month and 8-9 the day, so month text 03 becomes Calendar month 2.
			int sYear = Integer.valueOf(startString.substring(0, 4))
					.intValue();
			int sMonth = Integer.valueOf(startString.substring(5, 7))
					.intValue() - 1;
			int sDate = Integer.valueOf(startString.substring(8, 10))
					.intValue();
			// set leaves the current milliseconds in place, but they are dropped below when the
			// value is cut to seconds.
			cal.set(sYear, sMonth, sDate, 0, 0, 0);
			long sDay = cal.getTime().getTime();
			int eYear = Integer.valueOf(endString.substring(0, 4)).intValue();
			int eMonth = Integer.valueOf(endString.substring(5, 7)).intValue() - 1;
			int eDate = Integer.valueOf(endString.substring(8, 10)).intValue();
			cal.set(eYear, eMonth, eDate, 23, 59, 59);
			long eDay = cal.getTime().getTime();

			dbHelper = new VpnLogHelper(this);
			db = dbHelper.getReadableDatabase();
			loadQuery = "select time , time_ms,sip,aip,dhcpip,uid,msg from vpn_log_t";
			// The log table stores seconds, so the last three digits of the millisecond value are cut off
			String sDayQuery = String.valueOf(sDay);
			String eDayQuery = String.valueOf(eDay);
			// For example, 1000123 ms becomes 1000, in seconds.
			sDayQuery = sDayQuery.substring(0, sDayQuery.length() - 3);
			eDayQuery = eDayQuery.substring(0, eDayQuery.length() - 3);
			// Both bounds are exclusive, so an entry stamped exactly at midnight of the start day,
			// or at 23:59:59 of the end day, is not listed.
			loadQuery += " where time > " + sDayQuery + " and  " + eDayQuery
					+ " > time  ";

			String[] queryArgs = null;
			// Only non-blank text adds a filter; the untrimmed text is bound as an argument with %
			// on both sides, so it matches anywhere in msg.
			if (searchText.getText().toString().trim().length() > 0) {
				loadQuery += "and msg like ? ";
				queryArgs = new String[] { "%" + searchText.getText().toString() + "%" };
			}

			// Only error checked gives error = 1, only info checked gives error = 0, neither
			// checked keeps only rows whose error is neither 0 nor 1, and both checked adds no
			// clause.
			if (!infoCheck.isChecked() && errorCheck.isChecked()) {
				loadQuery += "and error = 1 ";
			} else if (infoCheck.isChecked() && !errorCheck.isChecked()) {
				loadQuery += "and error = 0 ";
			} else if (!infoCheck.isChecked() && !errorCheck.isChecked()) {
				loadQuery += "and error != 0 and error != 1 ";
			}

			loadQuery += " order by time desc , time_ms desc;";

			c = db.rawQuery(loadQuery, queryArgs);
			c.moveToFirst();

			// A fixed label row goes first, so the list shows at least this entry even when no log
			// matches.
			LogRecord log = new LogRecord("시간", "서버IP             ", "인증서버IP",
					"터널IP    ", "사용자", "메시지");
			rows.add(log);

			// The do-while reads the first row before testing for the end, so the count check
			// keeps it from running on an empty result.
			if (c != null && c.getCount() > 0) {
				do {
					long time = c.getLong(c.getColumnIndex("time"));
					long time_ms = c.getLong(c.getColumnIndex("time_ms"));
	
					// Pads time_ms with leading zeros to three digits so that appending it to the
					// seconds yields a millisecond value. With time 1000 and time_ms 7, the 7
					// becomes 007 and the result is 1000007 ms; a time_ms of 42 becomes 042.
					String timestr = String.valueOf(time) + String.format("%03d", time_ms);
					// Rebuilding from strings turns time 1000 and time_ms 7 into 1000007 ms.
					Date dateTime = new Date(Long.valueOf(timestr)
							.longValue());
					String timeTemp = dateTimeFormat.format(dateTime);
					String serverIP = c.getString(c.getColumnIndex("sip"));
					String authServer = c.getString(c.getColumnIndex("aip"));
					String tunnelIP = c.getString(c.getColumnIndex("dhcpip"));
					String userid = c.getString(c.getColumnIndex("uid")); 
					
					// An empty or missing uid is shown as SYSTEM.
					if (userid == null || userid.trim().equals("")) {
						userid = "SYSTEM";
					}
					
					String msg = c.getString(c.getColumnIndex("msg"));
					
					// A blank tunnel IP is shown as a run of spaces instead of an empty cell.
					if (tunnelIP == null || tunnelIP.trim().equals("")) {
						
						tunnelIP = "                      ";
					}
	
					log = new LogRecord(timeTemp, serverIP, authServer,
							tunnelIP, userid, msg);
	
					rows.add(log);  
					
					c.moveToNext();

				} while (!c.isAfterLast());
			}
			c.close();
			
			// Each load sets a new adapter over the same rows list.
			LogAdapter adapter = new LogAdapter(LogActivity.this,
					R.layout.log_row, rows);
			
			resultList.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the try block; each load opens its own helper and database.
		db.close();
	}

	/**
	 * Writes the yyyy-MM-dd text that loadLogs parses back. MM arrives 0-based and single digits
	 * are zero-padded, so month 0 and day 5 give -01- and -05.
	 */
	private void setDateText(Button target, int yyyy, int MM, int DD) {
		String mon = String.valueOf(MM + 1);
		String day = String.valueOf(DD); 

		if (mon.length() < 2) {
			mon = "0" + mon;
		}
		if (day.length() < 2) {
			day = "0" + day;
		}

		target.setText(String.valueOf(yyyy) + "-" + mon + "-" + day);
	}

	/**
	 * Keeps the picked start date in the fields used to build dialog 0 and rewrites the button
	 * text that loadLogs reads.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int yyyy, int MM, int DD) {
			startYear = yyyy;
			startMonth = MM;
			startDate = DD;

			setDateText(startDayButton, startYear, startMonth, startDate);
		}
	};

	/**
	 * Same as the start listener, for dialog 1 and the end button.
	 */
	private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int yyyy, int MM, int DD) {
			endYear = yyyy;
			endMonth = MM;
			endDate = DD;

			setDateText(endDayButton, endYear, endMonth, endDate);
		}
	};

	/**
	 * Binds each LogRecord to the six text views of a log_row layout. It reuses convertView when
	 * the list passes one in, and skips any view the layout lacks.
	 */
	private class LogAdapter extends ArrayAdapter<LogRecord> {
		private ArrayList<LogRecord> rows;
 
		public LogAdapter(Context context, int textViewResourceId,
				ArrayList<LogRecord> rows) {
			super(context, textViewResourceId, rows);
			this.rows = rows;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.log_row, null);
			}
			
			LogRecord logrow = rows.get(position); 
			
			if(logrow != null)
			{
				TextView timeTextView = (TextView) row.findViewById(R.id.log_time);
				TextView serverTextView = (TextView)row.findViewById(R.id.log_serverip);
				TextView authTextView = (TextView)row.findViewById(R.id.log_authip); 
				TextView tunnelTextView = (TextView)row.findViewById(R.id.log_tunnelip);
				TextView userTextView = (TextView)row.findViewById(R.id.log_userid);
				TextView msgTextView = (TextView)row.findViewById(R.id.log_msg); 
 
				if(timeTextView!=null)
				{
					timeTextView.setText(logrow.getTime());
				}
				
				if(serverTextView!=null)
				{
					serverTextView.setText(logrow.getServerIp());
				}
				
				if(authTextView!=null)
				{
					authTextView.setText(logrow.getAuthIp());
				} 
				
				if(tunnelTextView!=null)
				{
					tunnelTextView.setText(logrow.getTunnelIp());
				}

				if(userTextView!=null)
				{
					userTextView.setText(logrow.getUserId());
				} 

				if(msgTextView!=null)
				{
					msgTextView.setText(logrow.getMessage());
				}

			}
			
			return row;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
		startDayButton = (Button) findViewById(R.id.startDay);
		endDayButton = (Button) findViewById(R.id.endDay);
		searchButton = (Button) findViewById(R.id.search);
		settingLogButton = (Button) findViewById(R.id.settingLog);
		searchText = (EditText) findViewById(R.id.searchText);
		infoCheck = (CheckBox) findViewById(R.id.info);
		errorCheck = (CheckBox) findViewById(R.id.error);

		final Calendar c = Calendar.getInstance();
		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		endDate = c.get(Calendar.DAY_OF_MONTH);
		Date date = new Date();
		// 604800000 ms is seven days. The end fields were read before c is moved, so they keep
		// today while the start fields get the day a week earlier.
		date.setTime(c.getTime().getTime() - (long) 60 * 60 * 24 * 7 * 1000);
		c.setTime(date);

		startYear = c.get(Calendar.YEAR);
		startMonth = c.get(Calendar.MONTH);
		startDate = c.get(Calendar.DAY_OF_MONTH);
		
		setDateText(startDayButton, startYear, startMonth, startDate);
		setDateText(endDayButton, endYear, endMonth, endDate);

		rows = new ArrayList<LogRecord>();
		resultList = (ListView)findViewById(R.id.resultList);
		
		startDayButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// Ids 0, 1 and 2 select the cases in onCreateDialog.
				showDialog(0);
			}

		});

		endDayButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				showDialog(1);
			}

		});

		searchButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				loadLogs();
			}

		});

		settingLogButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// built anew at each showing, so its message holds the current sizes
				removeDialog(2);
				showDialog(2);
			}

		});
	}

	/**
	 * Managed dialogs are built once per id and then reused, but dialog 2 is removed before each
	 * showing so that its message holds the current sizes. Values that must change between
	 * showings are otherwise set in onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder alert;
		Dialog ret = null;

		switch (id) {

		case 0:
			ret = new DatePickerDialog(this, startDateListener, startYear,
					startMonth, startDate);
			break;

		case 1:
			ret = new DatePickerDialog(this, endDateListener, endYear,
					endMonth, endDate);
			break;

		case 2:
			alert = new AlertDialog.Builder(this);

			alert.setTitle("로그 파일 크기 변경");

			// getLogSize is read as megabytes, so 10 gives a limit of 10485760 bytes.
			long logSize = VpnSettings.getLogFileSize();
			long logSizeLimit = VpnSettings.getLogSize()*1024L*1024L;
			long usedPercent = 0;
			// A limit of 0 or less leaves usedPercent at 0 instead of dividing by it; 5242880
			// bytes used of 10485760 gives 50.
			if(logSizeLimit>0){
				usedPercent = logSize*100 / logSizeLimit;
			} 
			alert.setMessage("지정된 크기의 90% 도달 시 알림창이 실행됩니다. 99%에 도달하게 되면 오래된 로그부터 삭제 됩니다\n"
					+ "전체 디스크 용량 : " + VpnSettings.formatSize(VpnSettings.getTotalStorage())
					+ "\n사용 공간 : " + VpnSettings.formatSize(logSize) + "( " + String.valueOf(usedPercent) +"% )"
					+ "\n잔여공간 : " + VpnSettings.formatSize(VpnSettings.getAvailableStorage())
					+ "\nMB단위로 숫자로만 입력해주십시오");

			final EditText logSizeText = new EditText(this);
			logSizeText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Id 0 lets onPrepareDialog find this field again with findViewById(0).
			logSizeText.setId(0);

			logSizeText.setPrivateImeOptions("defaultInputmode=numberic; ");

			alert.setView(logSizeText);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					String logSize = logSizeText.getText().toString().trim();

					// Checks run in order: exactly 0, then empty, then VpnSettings.isNumeric. Only
					// input that passes all three is stored as text under logSize, so a value such
					// as 00 skips the first check and reaches isNumeric.
					if (logSize.equals("0")) {
						toast.setText("0보다 큰 값을 입력해 주십시오.");
						toast.show();
					} else if (logSize.equals("")) {
						toast.setText("로그 사이즈를 입력해 주십시오.");
						toast.show();
					} else if (VpnSettings.isNumeric(logSize) == false) {
						toast.setText("정수를 입력해 주십시오.");
						toast.show();
					} else {
						toast.setText(logSize + "mb 로 로그 사이즈를 변경했습니다.");
						toast.show();

						VpnSettings.putSecurePref("logSize", logSize, true);
					}
				}
			});

			// The empty listener leaves the dialog's default dismiss as the only effect.
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {}
					});

			ret = alert.create();
			break;
		}
		
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.log, menu);
		return true;
	}

	/**
	 * Refills the size field from the stored setting each time dialog 2 is shown.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {

		EditText logSizeText = null;

		switch (id) {

		case 2:

			// Relies on the id that onCreateDialog gave the field; onPrepareDialog runs on every
			// showDialog, after any onCreateDialog.
			logSizeText = (EditText) dialog.findViewById(0);
			logSizeText.setText(VpnSettings.getLogSizeText());

			break;
		}
	}

	protected void onStart() { 
		super.onStart();
		
		// Runs on every start, so returning to the activity runs the query again with the current
		// dates, text and checkboxes.
		loadLogs();
	}
}
