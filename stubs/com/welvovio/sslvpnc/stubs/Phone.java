/*
 * Unlike a device, where the main thread runs queued and delayed work by itself and Android
 * creates and starts services, here the app moves on only when idle() or waitFor() is called. idle
 * advances Robolectric's main looper by the real time passed since the previous call. It then
 * hands each DcubeVpnService intent recorded by startService to the single service built in the
 * constructor, calling onStartCommand itself with a rising start id.
 */
package com.welvovio.sslvpnc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvovio.sslvpnc.R;
import com.welvovio.sslvpnc.activities.LoginActivity;
import com.welvovio.sslvpnc.service.DcubeVpnService;
import com.welvovio.sslvpnc.util.VpnSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the phone that hosts the app under Robolectric: its SIM (operator, IMEI, number),
 * the permissions the user granted, the service host that creates DcubeVpnService for the app's
 * startService and hands its binder to bindService, and a reader of what the login screen shows.
 */
public class Phone {
	public static final String NUMBER = "+821012345678";
	public static final String IMEI = "356938035643809";

	public final Application app = RuntimeEnvironment.getApplication();
	public ActivityController<LoginActivity> controller;
	public DcubeVpnService service;
	private int startId = 0;
	private int toastsSeen = 0;
	private boolean printing = false;
	private long clock = System.currentTimeMillis();

	public Phone(String simOperator) {
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setSimOperator(simOperator);
		shadowOf(telephony).setDeviceId(IMEI);
		shadowOf(telephony).setLine1Number(NUMBER);
		// The user has already consented to this app's VPN, so VpnService.prepare answers null.
		ShadowVpnService.setPrepareResult(null);
		// The service is created once, as Android does on its first start, and bound through its binder.
		service = Robolectric.buildService(DcubeVpnService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, DcubeVpnService.class), service.onBind(null));
	}

	/**
	 * Points the app's settings at the gateway and auth stand-ins on this machine, as the settings
	 * screen stores them: AES-256 for enrolment, AES-128 for transport, no reconnection.
	 */
	public void configure(Gateway gateway, AuthServer auth, boolean ssl) {
		VpnSettings.init(app.getSharedPreferences("GIGAofficemVPN", 0), Toast.makeText(app, "", Toast.LENGTH_SHORT));
		VpnSettings.putSecurePref("vpnServerAddr", "127.0.0.1", false);
		VpnSettings.putSecurePref("vpnServerAddrPort", String.valueOf(gateway.port()), false);
		VpnSettings.putSecurePref("authServerAddr", "127.0.0.1", false);
		VpnSettings.putSecurePref("authServerAddrPort", String.valueOf(auth.port()), false);
		VpnSettings.putSecurePref("useSSL", String.valueOf(ssl), false);
		VpnSettings.putSecurePref("vpnKey", "1a2b3c4d", false);
		VpnSettings.putSecurePref("encryptionType", "AES", false);
		VpnSettings.putSecurePref("encryptionKeySize", "256 bits", false);
		VpnSettings.putSecurePref("transportType", "AES", false);
		VpnSettings.putSecurePref("transportKeySize", "128 bits", false);
		VpnSettings.putSecurePref("retryCount", "재접속안함", false);
	}

	/** Types the password and presses the connect button. */
	public void connect(String password) {
		((EditText) controller.get().findViewById(R.id.editText2)).setText(password);
		controller.get().findViewById(R.id.button1).performClick();
		idle();
	}

	/** Presses "해제" and answers "예". */
	public void disconnect() {
		controller.get().findViewById(R.id.button1).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public boolean connected() {
		return connectButton("해제") && ((ProgressBar) controller.get().findViewById(R.id.progressBar)).getProgress() == 100;
	}

	public boolean disconnected() {
		return connectButton("로그인");
	}

	private boolean connectButton(String text) {
		return text(R.id.button1).equals(text) && controller.get().findViewById(R.id.button1).isEnabled();
	}

	/** Prints each toast as it is shown. */
	public Phone printing() {
		printing = true;
		return this;
	}

	/** Opens the app from its launcher, or from an app link given as intent data. */
	public LoginActivity open(String link) {
		controller = Robolectric.buildActivity(LoginActivity.class, intent(link)).setup();
		idle();
		return controller.get();
	}

	/** Hands an app link to the running login screen. */
	public void link(String link) {
		controller.newIntent(intent(link));
		idle();
	}

	/** The launcher's intent, or the app link's, sent to the activity its intent filter names. */
	private Intent intent(String link) {
		if (link == null) {
			return new Intent(Intent.ACTION_MAIN).setClass(app, LoginActivity.class);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		return intent.setClassName(target.packageName, target.name);
	}

	/**
	 * Moves the main looper's clock on with the real time, runs its due work and starts the
	 * services the app asked for.
	 */
	public void idle() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		// Robolectric records bindService as a start too; the app binds with the very intent it
		// has just started, and a bind alone calls no onStartCommand.
		Intent started;
		Intent previous = null;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started != previous && started.getComponent().getClassName().equals(DcubeVpnService.class.getName())) {
				service.onStartCommand(started, 0, ++startId);
			}
			previous = started;
			shadowOf(Looper.getMainLooper()).idle();
		}
		int shown = ShadowToast.shownToastCount();
		if (printing && shown > toastsSeen && ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		toastsSeen = shown;
	}

	/** Idles until the condition holds or the time is up; answers the condition. */
	public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
	}

	public String text(int id) {
		TextView view = controller.get().findViewById(id);
		return view.getText().toString();
	}

	/** What the login screen shows, a line a view. */
	public String screen() {
		LoginActivity activity = controller.get();
		EditText userId = activity.findViewById(R.id.editText1);
		Button connect = activity.findViewById(R.id.button1);
		StringBuilder out = new StringBuilder();
		out.append("user id: ").append(userId.getText()).append(userId.isEnabled() ? "" : " (disabled)").append('\n');
		out.append("connect button: ").append(connect.getText()).append(connect.isEnabled() ? "" : " (disabled)").append('\n');
		out.append("settings button: ").append(text(R.id.button2)).append('\n');
		out.append("log button: ").append(text(R.id.button3)).append(activity.findViewById(R.id.button3).isEnabled() ? "" : " (disabled)").append('\n');
		out.append("progress: ").append(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress()).append('\n');
		for (int id : new int[] { R.id.errorMsg1, R.id.errorMsg2, R.id.errorMsg3 }) {
			if (!text(id).isEmpty()) {
				out.append("notice: ").append(text(id)).append('\n');
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
		}
		return out.toString();
	}
}
