package it.gear.mobilereplica.activities.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * The app's message dialog: an optional title, a message and up to three buttons. A button
 * closes the dialog and then runs its listener (if any); back and touch outside cancel it
 * unless setCancelable(false).
 */
public class MobileReplicaDialog extends AlertDialog {

	public MobileReplicaDialog(Context context, String message) {
		this(context, null, message, context.getString(android.R.string.ok), null);
	}

	public MobileReplicaDialog(Context context, String title, String message) {
		this(context, title, message, context.getString(android.R.string.ok), null);
	}

	public MobileReplicaDialog(Context context, String message, String okText, View.OnClickListener ok) {
		this(context, null, message, okText, ok);
	}

	public MobileReplicaDialog(Context context, String title, String message, String okText, View.OnClickListener ok) {
		this(context, title, message, okText, ok, null, null);
	}

	public MobileReplicaDialog(Context context, String message, String okText, View.OnClickListener ok, String cancelText, View.OnClickListener cancel) {
		this(context, null, message, okText, ok, cancelText, cancel);
	}

	public MobileReplicaDialog(Context context, String title, String message, String okText, View.OnClickListener ok, String cancelText, View.OnClickListener cancel) {
		this(context, title, message, okText, ok, cancelText, cancel, null, null);
	}

	public MobileReplicaDialog(Context context, String title, String message, String text1, View.OnClickListener listener1,
			String text2, View.OnClickListener listener2, String text3, View.OnClickListener listener3) {
		super(context);
		setTitle(title);
		setMessage(message);
		addButton(BUTTON_POSITIVE, text1, listener1);
		addButton(BUTTON_NEGATIVE, text2, listener2);
		addButton(BUTTON_NEUTRAL, text3, listener3);
	}

	private void addButton(int which, String text, View.OnClickListener listener) {
		if (text == null) {
			return;
		}
		setButton(which, text, (dialog, clicked) -> {
			dismiss();
			if (listener != null) {
				listener.onClick(getButton(clicked));
			}
		});
	}
}
