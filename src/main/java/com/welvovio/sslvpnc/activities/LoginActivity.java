/*
 * Runs the VPN login screen from launch through connect and disconnect. On creation it reads the
 * device and network identity and refuses to run without a network, a SIM operator or an unrooted
 * device. It then restores the saved profile and any auto-login password, and can act on a connect
 * or disconnect deep link. A login posts the typed credentials as JSON to the profile server and
 * stores the returned server and cipher settings through VpnSettings. It then asks for VPN
 * permission and starts and binds DcubeVpnService with the credentials as extras. The service
 * reports progress through a callback whose string resource ids drive the progress bar, the
 * buttons and a "connstatus" broadcast. loginFailCount and blockStartTime are shared across these
 * paths to enforce a five-failure, five-minute lockout.
 */
package com.welvovio.sslvpnc.activities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.welvovio.sslvpnc.R;
import com.welvovio.sslvpnc.d.VpnLogHelper;
import com.welvovio.sslvpnc.util.VpnSettings;
import com.welvovio.sslvpnc.service.DcubeVpnService;
import com.welvovio.sslvpnc.service.IRemoteService;
import com.welvovio.sslvpnc.service.IRemoteServiceCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connect button's label doubles as the connection state: "로그인" means disconnected and "해제"
 * means connecting or connected. onClick, restoreSession and onNewIntent branch on that text, so
 * every state change must also set the label.
 */
public class LoginActivity extends Activity implements View.OnClickListener
{
	/**
	 * Created once in onCreate and handed to VpnSettings.init. Later messages change the text of
	 * this same Toast rather than create new ones, so a new message replaces the one on screen.
	 */
	public static Toast toast;
	private VpnLogHelper logHelper;
	public static final String externalStorageDir = Environment
			.getExternalStorageDirectory() + "";
	/**
	 * isRooted checks these paths only when running "su" throws. Each path is built by appending
	 * to the external storage directory string.
	 */
	public String[] superUserPaths = { externalStorageDir
			+ "/system/bin/su", externalStorageDir + "/system/xbin/su",
			externalStorageDir + "/system/app/SuperUser.apk",
			externalStorageDir + "/data/data/com.noshufou.android.su" };
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Reused for every alert: the message is replaced before each show(). Its OK button re-enables
	 * connectButton, which onClick disabled before the login path produced the alert.
	 */
	private AlertDialog.Builder alertBuilder = null;
	private Button connectButton = null;
	private Button settingsButton = null;
	private Button logButton = null;
	private ProgressBar progressBar = null;
	private EditText userIdInput = null;
	private EditText passwordInput = null;
	/**
	 * Counts consecutive authentication failures from both the service callback and the profile
	 * server reply. At 5 the lockout starts; a connect_ok3 status or an expired lockout resets it
	 * to 0.
	 */
	private int loginFailCount = 0;

	/**
	 * Set when loginFailCount reaches 5. attemptLogin and startVpnConnection refuse to proceed
	 * until more than 300000 ms (5 minutes) have passed since this time.
	 */
	private long blockStartTime = 0L;

	private String phoneNumber = "";

	private TextView errorMessageView = null;
	private TextView resetNoticeView = null;
	private TextView errorCodeView = null;

	private CheckBox autoLoginCheck;

	/**
	 * Sent to the profile server as "v" plus its Double text, for example 0.0 gives "v0.0". It is
	 * replaced from the server's "profileVersion" reply or from the stored "version" preference.
	 */
	private Double profileVersion = 0.0;

	/**
	 * Non-null once the log screen has been opened. The disconnected callback then calls
	 * finishActivity(1) to close it, matching the request code used when it was launched.
	 */
	private Intent logIntent;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected. onClick, restoreSession
	 * and onNewIntent call shutdown() on it without a null check; a failure there falls into their
	 * catch blocks, which re-enable the button.
	 */
	IRemoteService vpnService;

	private long exitTimestamp;

	/**
	 * Receives status events from the service once registered in onServiceConnected. Each status
	 * is a string resource id: it becomes the toast text and also selects the branch below.
	 */
	IRemoteServiceCallback vpnStatusListener = new IRemoteServiceCallback.IRemoteServiceCallbackStub()
	{

		@Override
		public void onStatusChanged(long status)
		{
			// callback function
			toast.setText(getString((int) status));
			// Both operands are literals that differ, so the toast is shown for every status.
			if (!"carrier".equals("police"))
				toast.show();
			// Locks the credential fields and flips the label to "해제", so the next tap offers
			// disconnect. FLAG_RECEIVER_REGISTERED_ONLY limits the broadcast to dynamically
			// registered receivers.
			if (status == R.string.connecting)
			{
				Intent connected = new Intent("com.welvovio.sslvpn.connstatus");
				connected.putExtra("connectedStatus", "connecting");
				connected.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				sendBroadcast(connected);
				userIdInput.setEnabled(false);
				passwordInput.setEnabled(false);
				connectButton.setText("해제");
				connectButton.setEnabled(true);
				settingsButton.setEnabled(false);
				progressBar.setProgress(1);

			}
			else if (status == R.string.connect_ok)
			{
				// The progress bar advances at fixed milestones: connecting 1, connecting2 10,
				// connect_ok 20, connect_ok2 40, connect_ok4 and connect_ok3 60, connect_ok_finish
				// 100.
				VpnSettings.writeLog("VPN 서버 접속 성공", 0);

				progressBar.setProgress(20);

			}
			else if (status == R.string.connect_ok2)
			{
				VpnSettings.writeLog("터널링 성공", 0);

				progressBar.setProgress(40);

			}
			else if (status == R.string.connect_ok4)
			{
				VpnSettings.writeLog("인증서버 접속 성공", 0);

				progressBar.setProgress(60);

			}
			else if (status == R.string.connect_error1)
			{
				// A failed authentication from the service counts toward the same lockout as
				// server-side failures. The notice texts shown come from preferences written
				// elsewhere.
				VpnSettings.writeLog("사용자 인증 실패", 1);
				loginFailCount++;

				// Literal compared with itself, so this block always runs; the same pattern recurs
				// throughout this class.
				if ("carrier".equals("carrier"))
				{
					errorMessageView.setText(VpnSettings
							.getDecryptedPref("resetNotice"));
					resetNoticeView.setText(VpnSettings
							.getDecryptedPref("resetNoticeUrl"));
					errorMessageView.setVisibility(View.VISIBLE);
					resetNoticeView.setVisibility(View.VISIBLE);
					setResetNoticeBlink(true);
				}

				// Example: the fifth failure stamps blockStartTime, and any attempt within the
				// next 300000 ms shows the lockout alert instead of connecting.
				if (loginFailCount >= 5)
				{
					VpnSettings.writeLog(
							"로그인 5번 접속 실패로 5분동안 접속이 제한됩니다.",
							1);
					VpnSettings.putSecurePref("block", "true", false);
					blockStartTime = System.currentTimeMillis();
				}

			}
			else if (status == R.string.connect_ok3)
			{
				VpnSettings.writeLog("사용자 인증 성공", 0);
				progressBar.setProgress(60);

				loginFailCount = 0;

			}
			else if (status == R.string.connecting2)
			{
				progressBar.setProgress(10);
			}
			else if (status == R.string.disconnected)
			{
				// The disconnect time is kept as the "exitstart" preference in milliseconds. The
				// UI then returns to the "로그인" state with inputs editable and the log button
				// disabled.
				exitTimestamp = System.currentTimeMillis();
				VpnSettings.putSecurePref("exitstart",
						String.valueOf(exitTimestamp), false);
				VpnSettings.markDisconnected();
				VpnSettings.writeLog("VPN 연결이 종료되었습니다",
						0);

				connectButton.setText("로그인");
				if ("carrier".equals("carrier"))
				{
					connectButton.setBackgroundResource(R.drawable.login_button);
				}
				connectButton.setEnabled(true);
				progressBar.setProgress(0);

				connectButton.setEnabled(true);
				if (!"carrier".equals("carrier"))
				{
					userIdInput.setEnabled(false);
				}
				else
				{
					userIdInput.setEnabled(true);
				}
				passwordInput.setEnabled(true);
				settingsButton.setEnabled(true);
				logButton.setEnabled(false);
				Intent connected = new Intent("com.welvovio.sslvpn.connstatus");
				connected.putExtra("connectedStatus", "disconnected");
				connected.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				sendBroadcast(connected);
				// Closes the log screen only if it was ever opened, since logIntent is assigned
				// only by the log button.
				if (logIntent != null)
					LoginActivity.this.finishActivity(1);

			}
			else if (status == R.string.connect_ok_finish)
			{
				// Marks the session connected before updating the UI. VpnSettings.isConnected()
				// reads this flag in onCreate to reattach a relaunched screen to a live
				// connection.
				VpnSettings.markConnected();
				VpnSettings.writeLog("VPN 연결이 완료되었습니다",
						0);
				progressBar.setProgress(100);

				connectButton.setText("해제");
				logButton.setEnabled(true);
				userIdInput.setEnabled(false);
				passwordInput.setEnabled(false);
				connectButton.setEnabled(true);
				Intent connected = new Intent("com.welvovio.sslvpn.connstatus");
				connected.putExtra("connectedStatus", "connected");
				connected.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				sendBroadcast(connected);
				// Sends the whole task to the background once connected, leaving the tunnel
				// running behind it.
				moveTaskToBack(true);
			}
			else if (status == R.string.reconnection_fail_warning)
			{
				VpnSettings.markDisconnected();
				VpnSettings.writeLog("세션 타임아웃으로 접속을 종료합니다.",
						0);
			}
			else if ((status == R.string.reconnection))
			{
				// With finish set to false, a failed device check shuts the service down at once
				// and finishes this activity after about one second.
				if ("carrier".equals("carrier"))
				{
					// 디바이스 상태 확인
					checkDeviceState(false);
				}
				VpnSettings.writeLog("재접속 합니다.", 0);
			}
			else if (status == R.string.connect_fail)
			{
				VpnSettings.markDisconnected();
				VpnSettings.writeLog(getString(R.string.connect_fail),
						1);

			}
			else if (status == R.string.no_servername)
			{
				// Shows the stored reset notice and blinking URL when the service reports no
				// server name.
				if ("carrier".equals("carrier"))
				{
					errorMessageView.setText(VpnSettings
							.getDecryptedPref("resetNotice"));
					resetNoticeView.setText(VpnSettings
							.getDecryptedPref("resetNoticeUrl"));
					errorMessageView.setVisibility(View.VISIBLE);
					resetNoticeView.setVisibility(View.VISIBLE);
					setResetNoticeBlink(true);
				}
			}
			else if (status == R.string.no_authstatus)
			{
				if ("carrier".equals("carrier"))
				{
					errorMessageView.setText(VpnSettings
							.getDecryptedPref("resetNotice"));
					resetNoticeView.setText(VpnSettings
							.getDecryptedPref("resetNoticeUrl"));
					errorMessageView.setVisibility(View.VISIBLE);
					resetNoticeView.setVisibility(View.VISIBLE);
					setResetNoticeBlink(true);

					// The null check comes first so equals is never called on a missing value; the
					// preference is read twice.
					if (VpnSettings.getDecryptedPref("errorCode") != null
							&& VpnSettings.getDecryptedPref("errorCode")
									.equals("07"))
					{
						errorCodeView.setVisibility(View.VISIBLE);
						errorCodeView.setText(VpnSettings
								.getDecryptedPref("resetNotice2"));
					}
				}
			}
		}

	};

	/**
	 * Connecting wraps the binder as IRemoteService and registers the status callback, so status
	 * events flow only while bound. Disconnecting unregisters and clears the reference.
	 */
	ServiceConnection vpnServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// connect to a service
			if (service != null)
			{
				// A null binder is ignored, leaving vpnService null.
				vpnService = IRemoteService.IRemoteServiceStub.asInterface(service);
				try
				{
					vpnService.registerCallback(vpnStatusListener);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// disconnect a service

			try
			{
				if (vpnService != null)
					vpnService.unregisterCallback(vpnStatusListener);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			// Cleared even if unregistering threw, so later calls see the service as unbound.
			vpnService = null;
		}

	};

	/**
	 * Binds with BIND_AUTO_CREATE. Only when bindService returns true does it lock the inputs and
	 * show the disconnect label and background. Any exception, including a null intent being
	 * passed through, is only printed.
	 */
	private void bindVpnService(Intent service)
	{
		try
		{
			if (service != null)
			{
				if (bindService(service, vpnServiceConnection, BIND_AUTO_CREATE))
				{
					userIdInput.setEnabled(false);
					passwordInput.setEnabled(false);
					connectButton.setText("해제");
					connectButton.setEnabled(true);
					if ("carrier".equals("carrier"))
					{
						connectButton
								.setBackgroundResource(R.drawable.logout_button);
					}
					settingsButton.setEnabled(false);

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Fades the notice from transparent to opaque over 1000 ms and back, repeating forever, so one
	 * full blink takes about 2 s. Passing false stops the animation.
	 */
	private void setResetNoticeBlink(boolean active)
	{

		if (active)
		{
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(1000);
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);
			resetNoticeView.startAnimation(anim);
		}
		else
		{
			resetNoticeView.clearAnimation();
		}

	}

	/**
	 * A null currentState, meaning no device id, counts only Wi-Fi or Bluetooth as connected.
	 * Otherwise mobile data also counts. The result is true when any listed network type reports
	 * CONNECTED.
	 */
	private boolean isNetworkConnected(String currentState)
	{
		boolean isConnected = false;
		if (currentState == null)
		{
			ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((connectionManager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
					|| (connectionManager.getNetworkInfo(
							ConnectivityManager.TYPE_BLUETOOTH).getState() == NetworkInfo.State.CONNECTED))
			{
				isConnected = true;
			}
			else
			{
				isConnected = false;
			}

		}
		else
		{
			ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			if ((connectionManager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
					|| (connectionManager.getNetworkInfo(
							ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
					|| (connectionManager.getNetworkInfo(
							ConnectivityManager.TYPE_BLUETOOTH).getState() == NetworkInfo.State.CONNECTED))
			{
				isConnected = true;
			}
			else
			{
				isConnected = false;
			}
		}
		return isConnected;

	}

	/**
	 * Stops at the first entry that exists and is a regular file, so directories do not count.
	 * Null entries are skipped, and an empty array gives false.
	 */
	private boolean anyFileExists(File... files)
	{
		boolean found = false;
		for (File file : files)
		{
			if (null != file && file.exists() && file.isFile())
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Builds one File per name, in the same order; an empty array gives an empty result.
	 */
	private File[] toFiles(String[] fileNames)
	{
		File[] files = new File[fileNames.length];
		for (int n = 0; n < fileNames.length; n++)
		{
			files[n] = new File(fileNames[n]);
		}
		return files;
	}

	/**
	 * Fails when the SIM operator code is empty, else when isRooted() is true, else returns true.
	 * On failure the toast is shown repeatedly to keep it visible, and the activity ends either
	 * way; finish only chooses the timing and whether the service is shut down first.
	 */
	private Boolean checkDeviceState(boolean finish)
	{

		Boolean result;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();

		// An empty operator code is treated as no mobile network.
		if (operator.equals(""))
		{
			result = false;// 시스템 상태 불량
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setText("모바일 네트워크가 연결되지 않았습니다. mVPN을 종료합니다.");
			toast.show();

			// Together with the post below, this shows the toast at 0 ms, twice at about 1000 ms,
			// and once more at about 2000 ms from the nested post.
			Handler toastHandler = new Handler();

			toastHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					toast.show();

					Handler toastHandler2 = new Handler();
					toastHandler2.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							toast.show();
						}

					}, 1000);

				}

			}, 1000);
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					toast.show();
				}

			}, 1000);

			// onCreate passes true: there is no service yet, so the activity simply ends after
			// 3000 ms. attemptLogin and the reconnection status pass false.
			if (finish)
			{
				Handler finishHandler = new Handler();
				finishHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				}, 3000);
			}
			else
			{
				// Stops any running tunnel at once, then finishes after 1000 ms with the message
				// shown again.
				try
				{
					if (vpnService != null)
						vpnService.shutdown();
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				Handler finishHandler = new Handler();
				finishHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{

						toast.setText("모바일 네트워크가 연결되지 않았습니다. mVPN을 종료합니다.");
						toast.show();
						finish();

					}

				}, 1000);
			}
		}
		else
		{
			// Runs only when a SIM operator is present; the same toast and finish sequence as
			// above, with the rooted-device message.
			if (isRooted())
			{
				result = false;
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setText("루팅된 단말기입니다. mVPN을 종료합니다.");
				toast.show();
				Handler toastHandler = new Handler();
				toastHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						toast.show();

						Handler toastHandler2 = new Handler();
						toastHandler2.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								toast.show();
							}

						}, 1000);

					}

				}, 1000);

				new Handler().postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						toast.show();
					}

				}, 1000);

				if (finish)
				{
					Handler finishHandler = new Handler();
					finishHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							finish();
						}
					}, 3000);
				}
				else
				{
					try
					{
						if (vpnService != null)
							vpnService.shutdown();
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
					Handler finishHandler = new Handler();
					finishHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							toast.setText("루팅된 단말기입니다. mVPN을 종료합니다.");
							toast.show();
							finish();

						}

					}, 1000);
				}

			}
			else
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * Puts the UI into the same connecting state as the connecting status branch, but without the
	 * broadcast.
	 */
	private void setConnectingUi()
	{
		userIdInput.setEnabled(false);
		passwordInput.setEnabled(false);
		connectButton.setText("해제");
		connectButton.setEnabled(true);
		settingsButton.setEnabled(false);
		progressBar.setProgress(1);
	}

	/**
	 * Checks the lockout, then the device state, then clears old notices. With both fields filled
	 * it requests a profile and lets the server reply decide whether to connect. If either field
	 * is empty it goes straight to startVpnConnection, which shows the prompt for the missing
	 * field.
	 */
	private void attemptLogin()
	{

		if (loginFailCount >= 5)
		{
			// Example: blocked at time T, a tap at T+200000 shows the alert and returns, while a
			// tap at T+300001 resets the count and continues.
			if (System.currentTimeMillis() - blockStartTime > 300000)
			{
				loginFailCount = 0;
			}
			else
			{
				alertBuilder.setMessage("로그인 연속 실패로 인해 5분간 접속제한 됩니다.");
				alertBuilder.show();
				return;
			}
		}

		if ("carrier".equals("carrier"))
		{
			// 디바이스 상태 확인
			if (!checkDeviceState(false))
			{
				return;

			}
			// 메세지 초기화
			errorMessageView.setVisibility(View.INVISIBLE);
			resetNoticeView.setVisibility(View.INVISIBLE);
			errorCodeView.setVisibility(View.INVISIBLE);
			errorMessageView.setText("");
			resetNoticeView.setText("");
			errorCodeView.setText("");
			// Clearing the stored notice texts makes later failure callbacks show only notices
			// written after this attempt.
			VpnSettings.putSecurePref("resetNotice", "", false);
			VpnSettings.putSecurePref("resetNoticeUrl", "", false);
			setResetNoticeBlink(false);
		}
		if ("carrier".equals("carrier")
				&& !userIdInput.getText().toString().equals("")
				&& !passwordInput.getText().toString().equals(""))
		{
			// The request carries the phone-based ID as "hp", the password, a fixed agent name,
			// and the current version; for example 1.5 is sent as "v1.5".
			JSONObject requestParams = new JSONObject();
			try
			{
				requestParams.put("hp", userIdInput.getText().toString());
				requestParams.put("pwd", passwordInput.getText().toString());
				requestParams.put("agentName", "mvpn");
				requestParams.put("profileVersion", "v" + profileVersion);

				StringEntity params;
				// The String constructor can throw UnsupportedEncodingException, caught below.
				params = new StringEntity(requestParams.toString());

				// Create an HttpClient to use in this Activity.
				AsyncHttpClient httpClient = new AsyncHttpClient();
				// Change the default timeout value.
				httpClient.setTimeout(5000); // 5 sec timeout

				// 설정서버에서 프로필을 받아온다.
				httpClient.post(LoginActivity.this, "https://profile.vpn-provider.example/profile/rest/profiledeploy.do",
						params, "application/json", new JsonHttpResponseHandler() {
							@Override
							public void onStart()
							{

							}

							@Override
							public void onRetry(int bytesWritten)
							{

							}

							// On a network or HTTP failure it falls back to a profile stored
							// earlier. It connects only when all five of server address, server
							// port, auth address, auth port and key are non-empty; otherwise it
							// shows the network error and re-enables the button.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									String errorResponse, Throwable e)
							{

								if (VpnSettings.getVpnServerAddr().equals("")
										|| VpnSettings.getVpnServerAddrPort()
												.equals("")
										|| VpnSettings.getAuthServerAddr()
												.equals("")
										|| VpnSettings.getAuthServerAddrPort()
												.equals("")
										|| VpnSettings.getVpnKey().equals(""))
								{

									errorMessageView
											.setText("접속 실패. 네트워크 상태를 확인하여 주십시오.");
									errorMessageView
											.setVisibility(View.VISIBLE);
									connectButton.setEnabled(true);

								}
								else
								{
									startVpnConnection();

								}
							}

							// Same fallback as the overload above, for failures that come with a
							// JSON body.
							@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable e, JSONObject errorResponse)
							{

								if (VpnSettings.getVpnServerAddr().equals("")
										|| VpnSettings.getVpnServerAddrPort()
												.equals("")
										|| VpnSettings.getAuthServerAddr()
												.equals("")
										|| VpnSettings.getAuthServerAddrPort()
												.equals("")
										|| VpnSettings.getVpnKey().equals(""))
								{

									errorMessageView
											.setText("접속 실패. 네트워크 상태를 확인하여 주십시오.");
									errorMessageView
											.setVisibility(View.VISIBLE);
									connectButton.setEnabled(true);

								}
								else
								{
									startVpnConnection();

								}
							}

							// Dispatches on errCode: "00" stores the profile then connects, "11"
							// connects with the stored profile, "04" shows the server message and
							// URL, "07" also shows help text and counts a failure, and any other
							// code counts a failure. A missing key raises JSONException and shows
							// the network error.
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response)
							{
								try
								{
									String errCode = response
											.getString("errCode");
									String prVer = response
											.getString("profileVersion");
									// "profileVersion" is read before the errCode check, so a
									// reply missing it fails with JSONException even for codes
									// that never use it.
									Log.e("VPNC_LoginActivity", "errCode :"
											+ errCode);
									if (errCode.equals("00"))
									{
										JSONObject profileDesc = response
												.getJSONObject("profileDesc");
										String vpn_server = "";
										String vpn_port = "";
										String vpn_key = "";
										String auth_server = "";
										String auth_port = "";
										String auth_ssl = "";
										String phase1_enc = "";
										String phase2_enc = "";

										// An empty profileDesc under "00" writes nothing and does
										// not call startVpnConnection.
										if (profileDesc.length() > 0)
										{

											vpn_server = profileDesc
													.getString("vpn_server");
											vpn_port = profileDesc
													.getString("vpn_port");
											auth_server = profileDesc
													.getString("auth_server");
											auth_port = profileDesc
													.getString("auth_port");
											auth_ssl = profileDesc
													.getString("auth_ssl");
											vpn_key = profileDesc
													.getString("vpn_key");
											phase1_enc = profileDesc
													.getString("phase1_enc");
											// The phase1_hash and phase2_hash values are
											// discarded, but getString still throws when either
											// key is absent, so a profile without them is rejected
											// as a whole.
											profileDesc
													.getString("phase1_hash");
											phase2_enc = profileDesc
													.getString("phase2_enc");
											profileDesc
													.getString("phase2_hash");
											VpnSettings.putSecurePref(
													"vpnServerAddr",
													vpn_server, true);
											VpnSettings.putSecurePref(
													"vpnServerAddrPort",
													vpn_port, true);
											VpnSettings.putSecurePref(
													"authServerAddr",
													auth_server, true);
											VpnSettings.putSecurePref(
													"authServerAddrPort",
													auth_port, true);
											VpnSettings.putSecurePref("vpnKey",
													vpn_key, true);
											// Only the exact value "no" disables SSL; anything
											// else, including an empty string, stores "true".
											if (auth_ssl.equals(("no")))
											{
												VpnSettings.putSecurePref(
														"useSSL", "false", true);

											}
											else
											{
												VpnSettings.putSecurePref(
														"useSSL", "true", true);
											}
											// PHASE1
											if (phase1_enc.matches("aes(.*)"))
											{
												VpnSettings.putSecurePref(
														"encryptionType", "AES",
														true);
											}
											else if (phase1_enc
													.matches("3des"))
											{
												VpnSettings.putSecurePref(
														"encryptionType",
														"3DES", true);
											}
											else if (phase1_enc
													.matches("aria(.*)"))
											{
												VpnSettings.putSecurePref(
														"encryptionType",
														"ARIA", true);
											}
											else if (phase1_enc.matches("seed"))
											{
												VpnSettings.putSecurePref(
														"encryptionType",
														"SEED", true);
											}
											// Size comes from the trailing digits of the same
											// value. Example: "aria192" stores ARIA and 192 bits,
											// while "3des" stores 3DES and falls through to 128
											// bits.
											if (phase1_enc.matches("(.*)128"))
											{
												VpnSettings.putSecurePref(
														"encryptionKeySize",
														"128 bits", true);
											}
											else if (phase1_enc
													.matches("(.*)192"))
											{
												VpnSettings.putSecurePref(
														"encryptionKeySize",
														"192 bits", true);
											}
											else if (phase1_enc
													.matches("(.*)256"))
											{
												VpnSettings.putSecurePref(
														"encryptionKeySize",
														"256 bits", true);
											}
											else
											{
												VpnSettings.putSecurePref(
														"encryptionKeySize",
														"128 bits", true);
											}

											// PHASE2
											if (phase2_enc.matches("aes(.*)"))
											{
												VpnSettings.putSecurePref(
														"transportType", "AES",
														true);
											}
											else if (phase2_enc
													.matches("3des"))
											{
												VpnSettings.putSecurePref(
														"transportType",
														"3DES", true);
											}
											else if (phase2_enc
													.matches("aria(.*)"))
											{
												VpnSettings.putSecurePref(
														"transportType",
														"ARIA", true);
											}
											else if (phase2_enc.matches("seed"))
											{
												VpnSettings.putSecurePref(
														"transportType",
														"SEED", true);
											}
											if (phase2_enc.matches("(.*)128"))
											{
												VpnSettings.putSecurePref(
														"transportKeySize",
														"128 bits", true);
											}
											else if (phase2_enc
													.matches("(.*)192"))
											{
												VpnSettings.putSecurePref(
														"transportKeySize",
														"192 bits", true);
											}
											else if (phase2_enc
													.matches("(.*)256"))
											{
												VpnSettings.putSecurePref(
														"transportKeySize",
														"256 bits", true);
											}
											else
											{
												VpnSettings.putSecurePref(
														"transportKeySize",
														"128 bits", true);
											}
											// Setting Default값 입력
											VpnSettings.putSecurePref(
													"retryCount", "무제한", true);// 재접속시도횟수
											// These retry and timeout defaults are rewritten every
											// time a profile is applied, replacing any value the
											// user set.
											VpnSettings.putSecurePref(
													"timeInterval", "10초", true);// 재접속시도간격
											VpnSettings.putSecurePref("timeout",
													"0", true);// 비활성시타임아웃
											// The reply version carries a one-character prefix,
											// which is stripped before parsing: "v2.0" becomes
											// "2.0" and profileVersion becomes 2.0.
											profileVersion = Double
													.valueOf(prVer.substring(1));
											VpnSettings.putSecurePref(
													"version",
													prVer.substring(1), true);

											startVpnConnection();
										}
									}
									else if (errCode.equals("11"))
									{
										// "11" reuses whatever profile is already stored;
										// startVpnConnection still rejects an incomplete one.
										startVpnConnection();
									}
									else if (errCode.equals("04"))
									{
										String codeMsg = response
												.getString("codeMsg");
										String url = response.getString("url");
										errorMessageView.setText(codeMsg);
										errorMessageView
												.setVisibility(View.VISIBLE);
										resetNoticeView
												.setVisibility(View.VISIBLE);
										resetNoticeView.setText(url);
										setResetNoticeBlink(true);

										connectButton.setEnabled(true);

									}
									else if (errCode.equals("07"))
									{
										String codeMsg = response
												.getString("codeMsg");
										String url = response.getString("url");
										errorMessageView.setText(codeMsg);
										errorMessageView
												.setVisibility(View.VISIBLE);
										resetNoticeView
												.setVisibility(View.VISIBLE);
										resetNoticeView.setText(url);
										errorCodeView
												.setVisibility(View.VISIBLE);
										errorCodeView
												.setText("1500-0000 로 전화 연결 후 음성 안내에 따라 3번, 3번, 2번을 선택. 상담원에게 Mobile VPN 가입 고객임을 알려주시면 빠른 응대가 가능합니다.");
										// A "07" reply counts toward the same five-failure lockout
										// as service-side authentication failures.
										loginFailCount++;
										if (loginFailCount >= 5)
										{
											VpnSettings
													.writeLog(
															"로그인 5번 접속 실패로 5분동안 접속이 제한됩니다.",
															1);
											VpnSettings.putSecurePref("block",
													"true", false);
											blockStartTime = System
													.currentTimeMillis();
										}

										connectButton.setEnabled(true);

									}
									else
									{
										// Unknown codes are shown in parentheses after the denial
										// message, for example "(05)".
										errorMessageView
												.setText("인증 실패. 사용 권한이 없습니다.("
														+ errCode + ")");

										errorMessageView
												.setVisibility(View.VISIBLE);
										setResetNoticeBlink(true);
										loginFailCount++;
										if (loginFailCount >= 5)
										{
											VpnSettings
													.writeLog(
															"로그인 5번 접속 실패로 5분동안 접속이 제한됩니다.",
															1);
											VpnSettings.putSecurePref("block",
													"true", false);
											blockStartTime = System
													.currentTimeMillis();
										}

										connectButton.setEnabled(true);
									}

								}
								catch (JSONException e)
								{
									// A malformed or incomplete reply is reported as a network
									// error and the button is re-enabled for another try.
									e.printStackTrace();
									errorMessageView
											.setText("접속 실패. 네트워크 상태를 확인하여 주십시오.");
									errorMessageView.setVisibility(View.VISIBLE);
									connectButton.setEnabled(true);
								}
							}

						});
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				// Any other failure while building or posting the request is only logged.
				Log.e("VPNC_LoginActivity","설정서버접속오류");
				e.printStackTrace();
			}
		}
		else
		{
			startVpnConnection();
		}

	}

	/**
	 * Repeats the lockout check because it is also reached from the asynchronous server callbacks.
	 * It then requires both fields and all five server settings and saves the user ID. It requests
	 * VPN permission: a non-null prepare intent opens the system consent screen with request code
	 * 0, while null means permission is already held, so the result handler runs directly with
	 * RESULT_OK.
	 */
	private void startVpnConnection()
	{

		if (loginFailCount >= 5)
		{
			if (System.currentTimeMillis() - blockStartTime > 300000)
			{
				loginFailCount = 0;
			}
			else
			{
				alertBuilder.setMessage("로그인 연속 실패로 인해 5분간 접속제한 됩니다.");
				alertBuilder.show();
				return;
			}
		}

		if (userIdInput.getText().toString().equals(""))
		{
			alertBuilder.setMessage("아이디를 입력해 주십시오.");
			alertBuilder.show();

		}
		else if (passwordInput.getText().toString().equals(""))
		{
			alertBuilder.setMessage(R.string.password_required);
			alertBuilder.show();

		}
		else if (!VpnSettings.getVpnServerAddr().equals("")
				&& !VpnSettings.getVpnServerAddrPort().equals("")
				&& !VpnSettings.getAuthServerAddr().equals("")
				&& !VpnSettings.getAuthServerAddrPort().equals("")
				&& !VpnSettings.getVpnKey().equals(""))
		{
			VpnSettings.putSecurePref("userid",
					userIdInput.getText().toString(), false);
			VpnSettings.userId = userIdInput.getText().toString();
			// Cleared before each attempt so no address from an earlier session carries over.
			VpnSettings.dhcpIp = "";

			setConnectingUi();
			Intent serviceInit = VpnService.prepare(this);
			if (serviceInit != null)
			{
				startActivityForResult(serviceInit, 0);
				bindVpnService(serviceInit);
			}
			else
			{
				onActivityResult(0, RESULT_OK, null);
			}
		}
		else
		{
			alertBuilder.setMessage("서버 설정이 완료되지 않았습니다.");
			alertBuilder.show();
		}

	}

	/**
	 * If "su" can be executed, the device counts as rooted and the process is destroyed at once.
	 * Any exception, such as the binary being absent, falls back to the file checks.
	 */
	private boolean isRooted()
	{
		boolean result = false;

		// su 실행이 되면 루팅, 아니면 su 관련 파일 존재 여부로 판단
		try
		{
			Runtime.getRuntime().exec("su").destroy();
			result = true;
		}
		catch (Exception e)
		{
		}
		if (result == false)
		{
			result = anyFileExists(toFiles(superUserPaths));

		}

		return result;
	}

	/**
	 * Runs at the end of onCreate. It restores the profile version and the log database path,
	 * wires the auto-login checkbox and its saved password, then handles a deep link carried by
	 * the launch intent.
	 */
	public void restoreSession()
	{
		String ver = VpnSettings.getDecryptedPref("version");
		// A non-empty stored version is parsed as a Double; an empty one keeps the current value,
		// 0.0 at startup.
		if (!ver.equals(""))
			profileVersion = Double.valueOf(ver);
		VpnSettings.logFile = this.getDatabasePath("VpnLog.db");
		if (!"carrier".equals("carrier"))
		{
			userIdInput.setText(VpnSettings.getDecryptedPref("userid"));
		}

		// 자동로그인
		if ("carrier".equals("carrier")
				|| "carrier".equals("snow"))
		{
			// Checking only sets the flag; the password itself is saved in onActivityResult after
			// a start succeeds. Unchecking clears both the flag and the stored password.
			autoLoginCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked)
						{
							switch (buttonView.getId())
							{
							case R.id.auto_login:
								if (isChecked)
								{
									VpnSettings.putSecurePref("passwordSave",
											"true", false);

								}
								else
								{
									VpnSettings.putSecurePref("passwordSave",
											"false", false);
									VpnSettings.putSecurePref("password", "",
											false);

								}
								break;
							default:
								break;
							}
						}
					});
			// A saved password is restored only while the flag is "true", and focus goes to the
			// password field because the ID may already be filled from the phone number.
			if (VpnSettings.getDecryptedPref("passwordSave").equals("true"))
			{
				autoLoginCheck.setChecked(true);
				passwordInput
						.setText(VpnSettings.getDecryptedPref("password"));
			}
			passwordInput.requestFocus();
		}

		// The literals differ, so this block never runs.
		if ("carrier".equals("train"))
		{
			userIdInput.setText(VpnSettings.getDecryptedPref("userid"));
			if (!VpnSettings.getDecryptedPref("firstSetting").equals("ok"))
				userIdInput.setText("railuser");
		}
		if ("carrier".equals("carrier"))
		{
		}
		// A deep link supplies action, userid and password as query parameters and overwrites both
		// fields. "connect" runs only while the label reads "로그인", "disconnect" only while it
		// reads "해제", and the task then moves to the background in either case.
		if (getIntent() != null)
		{
			Uri data = getIntent().getData();
			if (data != null)
			{
				String action = data.getQueryParameter("action");
				String userid = data.getQueryParameter("userid");
				String password = data.getQueryParameter("password");

				userIdInput.setText(userid);
				passwordInput.setText(password);

				if ("connect".equals(action))
				{
					if (connectButton.getText().toString().equals("로그인"))
						attemptLogin();
				}
				else if ("disconnect".equals(action))
				{
					if (connectButton.getText().toString().equals("해제"))
					{
						try
						{
							connectButton.setEnabled(false);
							Intent connected = new Intent(
									"com.welvovio.sslvpn.connstatus");
							connected.putExtra("connectedStatus",
									"disconnecting");
							connected.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
							sendBroadcast(connected);
							// Failure, including a service that is not yet bound, re-enables the
							// button so the user can retry.
							vpnService.shutdown();
						}
						catch (Exception e)
						{
							connectButton.setEnabled(true);
						}

					}
				}
				moveTaskToBack(true);
			}
		}
	}

	/**
	 * The request code is not examined; any RESULT_OK starts the service. This covers the VPN
	 * consent result and the direct call from startVpnConnection.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		if (result == RESULT_OK)
		{
			// Credentials reach the service only as USERID and PASSWORD extras on this intent.
			Intent intent = new Intent(this, DcubeVpnService.class).putExtra(
					"USERID", userIdInput.getText().toString()).putExtra(
					"PASSWORD", passwordInput.getText().toString());

			// startService returns null when the service cannot be found; binding, and so the
			// status callback, happens only after a successful start.
			if (this.startService(intent) != null)
			{
				bindVpnService(intent);
			}
			// 자동로그인 사용 시 password를 저장한다.
			if ("carrier".equals("carrier")
					|| "carrier".equals("snow"))
			{
				// The password is persisted only while auto-login is checked; otherwise the field
				// is cleared after the service has received it.
				if (autoLoginCheck.isChecked())
					VpnSettings.putSecurePref("password", passwordInput
							.getText().toString(), false);
				else
				{
					passwordInput.setText("");

				}

			}
			else
				passwordInput.setText("");
		}
	}

	/**
	 * Disables the button first so repeated taps cannot start two attempts. Each later path
	 * re-enables it on failure or cancel, or through the alert's OK button. The label then chooses
	 * between logging in and a disconnect confirmation.
	 */
	@Override
	public void onClick(View v)
	{
		Log.e("VPNC_LoginActivity", "onClick call");
		connectButton.setEnabled(false);
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		if (connectButton.getText().toString().equals("로그인"))
		{
			attemptLogin();

		}
		else
		{
			new AlertDialog.Builder(LoginActivity.this)
					.setMessage("접속을 해제하시겠습니까?").setCancelable(false)
					.setPositiveButton("예", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							try
							{
								// Enable 해제
								connectButton.setEnabled(false);
								// The button stays disabled until the disconnected status resets
								// the UI.
								vpnService.shutdown();
							}
							catch (Exception e)
							{
								connectButton.setEnabled(true);
							}
						}
					}).setNegativeButton("아니오", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							connectButton.setEnabled(true);
						}
					}).show();
		}

	}

	/**
	 * Order matters: the toast must exist before the network and device checks use it. The device
	 * check can return before later views are looked up, and VpnSettings must be initialised
	 * before the connected-state check and restoreSession read preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(getApplicationContext(), "null",
				Toast.LENGTH_LONG);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = telephonyManager.getLine1Number();

		String deviceId = telephonyManager.getDeviceId();
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo winfo = wifi.getConnectionInfo();
		String macaddress = winfo.getMacAddress();

		VpnSettings.setMacAddress(macaddress);
		VpnSettings.setDeviceId(deviceId);
		// finish() does not return, so the rest of onCreate still runs after this.
		if (!isNetworkConnected(deviceId))
		{
			toast.setText("인터넷 연결이 필요합니다.");
			toast.show();
			finish();
		}

		setContentView(R.layout.activity_login);

		userIdInput = (EditText) findViewById(R.id.editText1);
		userIdInput.setPrivateImeOptions("defaultInputmode=english; ");

		if ("carrier".equals("carrier"))
		{
			// 디바이스 상태 확인
			if (!checkDeviceState(true))
			{
				// Returning here leaves passwordInput, the buttons and alertBuilder unassigned;
				// the activity finishes after 3000 ms as set by checkDeviceState.
				return;

			}
			Intent intent = new Intent(this, Splash.class);
			startActivity(intent);
			errorMessageView = (TextView) findViewById(R.id.errorMsg1);
			resetNoticeView = (TextView) findViewById(R.id.errorMsg2);
			errorCodeView = (TextView) findViewById(R.id.errorMsg3);

			// 전화번호를 아이디로 사용
			if ((phoneNumber != null) && (!phoneNumber.equals("")))
			{

				// Numbers with the +82 prefix are turned into a local form with a leading 0, then
				// split with hyphens. Example: "01000000000" (11 digits) becomes "010-0000-0000",
				// and a 10-digit value splits 3-3-4. Other lengths are used unchanged.
				if (phoneNumber.substring(0, 3).equals("+82"))
				{
					phoneNumber = "0"
							+ phoneNumber.substring(3, phoneNumber.length());
				}
				if (phoneNumber.length() == 11)
				{
					phoneNumber = phoneNumber.substring(0, 3)
							+ "-"
							+ phoneNumber.substring(3, 7)
							+ "-"
							+ phoneNumber.substring(7, 11);

				}
				else
				{
					if (phoneNumber.length() == 10)
					{
						phoneNumber = phoneNumber.substring(0, 3)
								+ "-"
								+ phoneNumber.substring(3, 6)
								+ "-"
								+ phoneNumber.substring(6, 10);
					}

				}
				userIdInput.setText(phoneNumber);
				// The ID comes from the line number and cannot be edited here; the disconnected
				// status enables the field again.
				userIdInput.setEnabled(false);
			}
		}

		// 자동로그인
		if ("carrier".equals("carrier")
				|| "carrier".equals("snow"))
		{
			autoLoginCheck = (CheckBox) findViewById(R.id.auto_login);
		}

		passwordInput = (EditText) findViewById(R.id.editText2);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setProgress(0);

		connectButton = (Button) findViewById(R.id.button1);
		connectButton.setOnClickListener(this);

		settingsButton = (Button) findViewById(R.id.button2);

		logButton = (Button) findViewById(R.id.button3);

		// Starts disabled; only the connect_ok_finish status or a reattached connected session
		// enables it.
		logButton.setEnabled(false);
		logButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				logIntent = new Intent(LoginActivity.this, LogActivity.class);
				// Request code 1 matches finishActivity(1) in the disconnected status branch.
				startActivityForResult(logIntent, 1);
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent settingIntent = new Intent(LoginActivity.this, SettingActivity.class);

				startActivity(settingIntent);
			}
		});

		alertBuilder = new AlertDialog.Builder(this);

		alertBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						connectButton.setEnabled(true);
					}
				});

		// The log database is wired into VpnSettings before init, so writeLog calls made later in
		// onCreate have a target.
		logHelper = new VpnLogHelper(this);
		VpnSettings.initDatabase(logHelper);

		if ("carrier".equals("carrier"))
		{
			// In this branch the heartbeat values are rewritten on every launch; the other branch
			// writes defaults only when the stored value is empty.
			VpnSettings.init(
					getSharedPreferences("GIGAofficemVPN", 0), toast);
			VpnSettings.putSecurePref("heartbeatInterval", "3", false);
			VpnSettings.putSecurePref("heartbeatThreshold", "10", false);

		}
		else
		{
			VpnSettings.init(
					getSharedPreferences("welvovioVpn", 0), toast);
			if (VpnSettings.getDecryptedPref("heartbeatInterval").equals(""))
				VpnSettings.putSecurePref("heartbeatInterval", "1", false);
			if (VpnSettings.getDecryptedPref("heartbeatThreshold").equals(""))
				VpnSettings.putSecurePref("heartbeatThreshold", "5", false);
		}

		// When launched on top of an existing task while a session is marked connected, the screen
		// shows the connected state. If no consent is needed, prepare returns null and this
		// activity finishes instead.
		if (!isTaskRoot() && VpnSettings.isConnected())
		{

			progressBar.setProgress(100);

			connectButton.setText("해제");
			logButton.setEnabled(true);
			userIdInput.setEnabled(false);
			passwordInput.setEnabled(false);
			settingsButton.setEnabled(false);
			connectButton.setEnabled(true);
			Intent serviceInit = VpnService.prepare(this);
			if (serviceInit != null)
			{
				startActivityForResult(serviceInit, 0);
				bindVpnService(serviceInit);
			}
			else
			{
				finish();
			}

		}
		restoreSession();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No menu items are added, but returning true still lets the menu be shown.
		return true;
	}

	/**
	 * Tearing down the screen also ends the tunnel: it broadcasts "disconnected" and shuts the
	 * service down before unbinding. Unbinding a connection that was never bound throws
	 * IllegalArgumentException, which is ignored here.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			Intent connected = new Intent("com.welvovio.sslvpn.connstatus");
			connected.putExtra("connectedStatus", "disconnected");
			connected.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			sendBroadcast(connected);
			toast.cancel();

			if (vpnService != null)
				vpnService.shutdown();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		try
		{
			unbindService(vpnServiceConnection);
		}
		catch (IllegalArgumentException e)
		{
			// not bound
		}
		
		super.onDestroy();
	}

	/**
	 * Back always moves the task to the background. The activity is also finished only while the
	 * ID field is enabled, which the connecting and connected states prevent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((event.getAction() == KeyEvent.ACTION_DOWN))
		{

			switch (keyCode)
			{

			case KeyEvent.KEYCODE_BACK:
				moveTaskToBack(true);
				if (userIdInput.isEnabled())
				{
					finish();
				}
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles a deep link delivered to an already running instance, with the same rules as the
	 * launch-intent handling in restoreSession.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{

		if (intent != null)
		{
			Uri data = intent.getData();
			if (data != null)
			{
				String action = data.getQueryParameter("action");
				String userid = data.getQueryParameter("userid");
				String password = data.getQueryParameter("password");

				userIdInput.setText(userid);
				passwordInput.setText(password);

				if ("connect".equals(action))
				{
					if (connectButton.getText().toString().equals("로그인"))
						attemptLogin();
				}
				else if ("disconnect".equals(action))
				{
					if (connectButton.getText().toString().equals("해제"))
					{
						try
						{
							Intent connected = new Intent(
									"com.welvovio.sslvpn.connstatus");
							connected.putExtra("connectedStatus",
									"disconnecting");
							connected.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
							sendBroadcast(connected);
							connectButton.setEnabled(false);
							vpnService.shutdown();
						}
						catch (Exception e)
						{
							connectButton.setEnabled(true);
						}

					}
				}
				moveTaskToBack(true);
			}
		}

	}

}
