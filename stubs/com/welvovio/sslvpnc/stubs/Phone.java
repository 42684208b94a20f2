package com.welvovio.sslvpnc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvovio.sslvpnc.R;
import com.welvovio.sslvpnc.activities.LoginActivity;
import com.welvovio.sslvpnc.service.DcubeVpnService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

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
		// The service is created once, as Android does on its first start, and bound through its binder.
		service = Robolectric.buildService(DcubeVpnService.class).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, DcubeVpnService.class), service.onBind(null));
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

	private Intent intent(String link) {
		Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return intent.setClass(app, LoginActivity.class);
	}

	/**
	 * Moves the main looper's clock on with the real time, runs its due work and starts the
	 * services the app asked for.
	 */
	public void idle() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(DcubeVpnService.class.getName())) {
				service.onStartCommand(started, 0, ++startId);
			}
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
