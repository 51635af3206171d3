/*
 * Builds its whole view in the constructor: a padded vertical layout holding title, message and
 * one button that closes the dialog. setTitle and setMessage only change text. setButton replaces
 * the button's click handler with one that dismisses before calling the listener.
 */
package com.quaralia.frame.core.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaralia.frame.R;

/**
 * Message dialog with a title, a message and one button; the button closes the dialog and then
 * tells its listener.
 */
public class CustomDialog extends Dialog {

	public interface ButtonClickListener {
		void onClick(Button button);
	}

	private TextView titleView;
	private TextView messageView;
	private Button button;

	public CustomDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sixteen dp in pixels, truncated; at density 2 this is 32 px.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		titleView = new TextView(context);
		// The size is in scaled pixels, so it follows the user's font setting.
		titleView.setTextSize(18);
		titleView.setTextColor(context.getResources().getColor(R.color.frame_text));
		layout.addView(titleView);
		messageView = new TextView(context);
		messageView.setTextColor(context.getResources().getColor(R.color.frame_text));
		// Vertical padding on the message alone separates it from the title and the button.
		messageView.setPadding(0, padding, 0, padding);
		layout.addView(messageView);
		button = new Button(context);
		button.setText(R.string.frame_ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.addView(button);
		setContentView(layout);
	}

	/**
	 * The window has no title bar, so the title is drawn by titleView instead.
	 */
	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setButton(String text, final ButtonClickListener listener) {
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onClick(button);
			}
		});
	}
}
