/*
 * Edits the VPN connection settings stored through VpnSettings: server and auth addresses and
 * ports, the key, timeout, SSL flag and spinner choices for encryption, transport, retry count and
 * interval. onCreate fills each widget from the stored values and attaches the type listeners that
 * hide the key size spinners. The save button checks both addresses and the timeout first. Only
 * when all three pass does it write every value back with putSecurePref or saveSpinnerValue, show
 * a toast and finish. A failed check shows a message through the shared alert builder and saves
 * nothing; cancel finishes without saving.
 */
package com.welvovio.sslvpnc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvovio.sslvpnc.R;
import com.welvovio.sslvpnc.util.VpnSettings;

import org.apache.http.conn.util.InetAddressUtils;

public class SettingActivity extends Activity {
	private Spinner iketypeSpinner, ikesizeSpinner, ipsectypeSpinner,
			ipsecsizeSpinner, retrySpinner, intervalSpinner,
			heartbeatIntervalSpinner, heartbeatThresholdSpinner;
	
	private EditText vpnServerEdit, vpnServerPortEdit, authServerEdit, authServerPortEdit, vpnKeyEdit, timeoutEdit;
	private ToggleButton sslToggle;
	private Button saveButton, cancelButton;
	/**
	 * One builder serves every validation message: each failure sets a new message and shows a new
	 * dialog from it.
	 */
	private AlertDialog.Builder alertBuilder = null;
	/**
	 * Created in onCreate and reused for the save message by setting its text before show.
	 */
	public static Toast toast;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setPositiveButton(android.R.string.ok, null);
		alertBuilder.setTitle("ACME SSL VPN");

		toast = Toast.makeText(getApplicationContext(), "null", Toast.LENGTH_SHORT);
		setContentView(R.layout.activity_setting);
		
		vpnServerEdit = (EditText) findViewById(R.id.addressVpnServer);
		vpnServerPortEdit = (EditText) findViewById(R.id.addressVpnServerPort);
		authServerEdit = (EditText) findViewById(R.id.addressAuthServer);
		authServerPortEdit = (EditText) findViewById(R.id.addressAuthServerPort);
		vpnKeyEdit = (EditText) findViewById(R.id.vpnKey);
		timeoutEdit = (EditText) findViewById(R.id.time_out);

		vpnServerEdit.setText(VpnSettings.getVpnServerAddr());
		vpnServerPortEdit.setText(VpnSettings.getVpnServerAddrPort());
		authServerEdit.setText(VpnSettings.getAuthServerAddr());
		authServerPortEdit.setText(VpnSettings.getAuthServerAddrPort());
		// The key is read through getDecryptedPref, unlike the other fields, which have their own
		// getters.
		vpnKeyEdit.setText(VpnSettings.getDecryptedPref("vpnKey"));
				
		timeoutEdit.setText(VpnSettings.getTimeout());

		sslToggle = (ToggleButton) findViewById(R.id.toggleUseSSL);

		// The stored SSL flag sets the toggle, and save writes it back as the text true or false.
		if (VpnSettings.isUseSsl()) {
			sslToggle.setChecked(true);
		} else {
			sslToggle.setChecked(false);
		}

		iketypeSpinner = (Spinner) findViewById(R.id.ike_type_select);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.iketype_array,
						android.R.layout.simple_spinner_item);

		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		iketypeSpinner.setAdapter(adapter);
		
		VpnSettings.selectSpinnerItem("encryptionType", iketypeSpinner);

		iketypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(
							AdapterView<?> parent, View view, int pos, long id) {
						
						// 3DES and SEED hide the IKE key size spinner. On save, SEED stores a
						// fixed 128 bits, while 3DES still saves whatever the hidden spinner
						// holds.
						String type = (String) iketypeSpinner.getSelectedItem();
						
						if (type.equals("3DES")
								|| type.equals("SEED") == true) {
							ikesizeSpinner.setVisibility(View.GONE);
						} else {
							ikesizeSpinner.setVisibility(View.VISIBLE);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {}
				});

		ikesizeSpinner = (Spinner) findViewById(R.id.ike_size_select);

		adapter = ArrayAdapter.createFromResource(this,
				R.array.ikekeysize_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ikesizeSpinner.setAdapter(adapter);
		VpnSettings.selectSpinnerItem("encryptionKeySize", ikesizeSpinner);

		ipsectypeSpinner = (Spinner) findViewById(R.id.ipsec_type_select);
		adapter = ArrayAdapter.createFromResource(this,
				R.array.ipsectype_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ipsectypeSpinner.setAdapter(adapter);
		VpnSettings.selectSpinnerItem("transportType", ipsectypeSpinner);

		ipsectypeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(
							android.widget.AdapterView<?> parent, View view,
							int pos, long id) {
						// Same rule as the IKE spinner, applied to the transport type and its key
						// size spinner.
						String type = ipsectypeSpinner.getSelectedItem() .toString();

						if (type.equals("3DES")
								|| type.equals("SEED") == true) {
							ipsecsizeSpinner.setVisibility(View.GONE);
						} else {
							ipsecsizeSpinner.setVisibility(View.VISIBLE);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {}
				});

		ipsecsizeSpinner = (Spinner) findViewById(R.id.ipsec_size_select);
		adapter = ArrayAdapter.createFromResource(this,
				R.array.ipseckeysize_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ipsecsizeSpinner.setAdapter(adapter);
		VpnSettings.selectSpinnerItem("transportKeySize", ipsecsizeSpinner);

		retrySpinner = (Spinner) findViewById(R.id.retry_count);
		adapter = ArrayAdapter.createFromResource(this,
				R.array.retry_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		retrySpinner.setAdapter(adapter);
		VpnSettings.selectSpinnerItem("retryCount", retrySpinner);

		intervalSpinner = (Spinner) findViewById(R.id.time_interval_select);
		
		adapter = ArrayAdapter.createFromResource(this,
				R.array.inteval_array, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(adapter);

		VpnSettings.selectSpinnerItem("timeInterval", intervalSpinner);

		// Heartbeat settings are skipped for this customer build
		if(!"contoso".equals("contoso"))
        {
			heartbeatIntervalSpinner = (Spinner) findViewById(R.id.heartbeat_interval_select);
			adapter = ArrayAdapter.createFromResource(this, R.array.heartbeat_array, android.R.layout.simple_spinner_item);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			heartbeatIntervalSpinner.setAdapter(adapter);
			
			VpnSettings.selectSpinnerItem("heartbeatInterval", heartbeatIntervalSpinner);
			
			heartbeatThresholdSpinner = (Spinner) findViewById(R.id.heartbeat_threshold_select);
			adapter = ArrayAdapter.createFromResource(this, R.array.threshold_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			heartbeatThresholdSpinner.setAdapter(adapter);
			VpnSettings.selectSpinnerItem("heartbeatThreshold", heartbeatThresholdSpinner);
        }

		saveButton = (Button) findViewById(R.id.buttonSave);
		cancelButton = (Button) findViewById(R.id.buttonCancel);

		saveButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				// Both addresses must be IPv4 literals, so host names and IPv6 are rejected. An
				// empty timeout passes; otherwise it must be a whole number of at most 600 seconds,
				// so a number too long for an int is refused before it is parsed.
				if (InetAddressUtils.isIPv4Address(vpnServerEdit.getText().toString()) == false) {
					alertBuilder.setMessage("서버 주소가 올바르지 않습니다.");
					alertBuilder.show();
				} else if (InetAddressUtils.isIPv4Address(authServerEdit.getText().toString()) == false) {
					alertBuilder.setMessage("인증 서버 주소가 올바르지 않습니다.");
					alertBuilder.show();
				} else if (!timeoutEdit.getText().toString().equals("")
						&& (!timeoutEdit.getText().toString().matches("0*[0-9]{1,3}")
								|| Integer.valueOf(timeoutEdit.getText().toString()) > 600)) {
					// Reached for text such as 601, which fits the pattern but exceeds 600, or
					// 1000 or 1a, which fail it. Text such as 0600 passes as 600.
					alertBuilder.setMessage("타임아웃은 10분(600초) 이하입니다.");
					alertBuilder.show();
				} else {				
					// Each spinner value is saved under the same key that onCreate used to select
					// it, so the next visit shows what was saved.
					VpnSettings.saveSpinnerValue(iketypeSpinner, "encryptionType", true);
	
					// SEED always stores 128 bits as the key size, whatever the size spinner
					// shows.
					if (((String) iketypeSpinner.getSelectedItem()).equals("SEED")) {
						VpnSettings.putSecurePref("encryptionKeySize", "128 bits", true);
					} else {
						VpnSettings.saveSpinnerValue(ikesizeSpinner, "encryptionKeySize", true);
					}
					
					VpnSettings.saveSpinnerValue(ipsectypeSpinner, "transportType", true);
	
					if (((String) ipsectypeSpinner.getSelectedItem()).equals("SEED")) {
						
						VpnSettings.putSecurePref("transportKeySize", "128 bits", true);
						
					} else {
						
						VpnSettings.saveSpinnerValue(ipsecsizeSpinner, "transportKeySize", true);
					}
					
					VpnSettings.saveSpinnerValue(retrySpinner, "retryCount", true);
	
					VpnSettings.saveSpinnerValue(intervalSpinner, "timeInterval", true);
	
					if(!"contoso".equals("contoso"))
			        {
						VpnSettings.saveSpinnerValue(heartbeatIntervalSpinner, "heartbeatInterval", true);
						VpnSettings.saveSpinnerValue(heartbeatThresholdSpinner, "heartbeatThreshold", true);
			        }
					
					// Only the two addresses were checked; the ports and key are stored exactly as
					// typed.
					VpnSettings.putSecurePref("vpnServerAddr", vpnServerEdit.getText().toString(), true);
					VpnSettings.putSecurePref("vpnServerAddrPort", vpnServerPortEdit.getText().toString(), true);
					VpnSettings.putSecurePref("authServerAddr", authServerEdit.getText().toString(), true);
					Log.e("ACME_SettingActivity", "authServerAddrPort save");  
					VpnSettings.putSecurePref("authServerAddrPort", authServerPortEdit.getText().toString(), true);
					VpnSettings.putSecurePref("vpnKey", vpnKeyEdit.getText().toString(), true);

					// An empty timeout passed validation and is stored as an empty string.
					VpnSettings.putSecurePref("timeout", timeoutEdit.getText().toString(), true);
					
					if (sslToggle.isChecked()) {
						VpnSettings.putSecurePref("useSSL", "true", true);
					} else {
						VpnSettings.putSecurePref("useSSL", "false", true);
					}
					
					toast.setText("저장하였습니다.");
					toast.show();
					// finish only schedules the close, so the key field is still cleared after it.
					finish();
					vpnKeyEdit.setText("");
					System.gc();
				}
			}
		});

		cancelButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}
}
