/*
 * Replaces Activity's managed-dialog handling with a per-id map, so each id keeps one dialog until
 * removeDialog drops it.
 */
package com.welvovio.sslvpnc.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the phone stand-in: managed dialogs as Android shows them. A dialog is created once and
 * its content built (dispatchOnCreate) before onPrepareDialog, which runs at every showing;
 * removeDialog dismisses it and lets the next showing create it anew.
 * Robolectric's own ShadowActivity prepares only once and before the content exists.
 */
@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {
	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// The args bundle is ignored: the one-argument onCreateDialog and onPrepareDialog are
			// called, while Android calls the Bundle variants, which by default forward to these.
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id));
			if (dialog == null) {
				return false;
			}
			ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
