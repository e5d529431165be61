/*
 * A themed Dialog whose layout shows each optional part only when its setter ran, with every way
 * of closing it routed through one guarded path. Buttons go through close(), which dismisses and
 * then runs the button's action. Back or an outside touch goes through the cancel listener. Both
 * end in closed(), which clears the section's pending bit and then runs the dismissed callback and
 * the showInfo end listener. show() resets mClosed so the dialog closes once per showing; the
 * static methods read and change the pending bits in one int preference.
 */
package com.solvinex.android.gentlealarm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Information dialog with a title, a message, an optional image and an optional button in the
 * message area, and one or two buttons at the bottom. It is built by chained setters and shown by
 * the caller (showInfo is the exception: it shows itself).
 * 
 * Callers replace the OnDismissListener, so everything that has to happen when the user closes the
 * dialog runs from the buttons and from the cancel listener, never from dismiss.
 * 
 * A dialog tied to an Info section clears that section's "retained" flag when the user closes it.
 * The flags live in the info-panel bit mask of the preferences (bit = ordinal, bit set = still to
 * be shown).
 */
public class Dialog_Info extends Dialog {

	/** Ordinals are bit positions in the stored mask: only ever append, at most HINT_BIT_FIRST entries. */
	public enum Info { install, update, widget, install_sd, solvinex, alarm_buttons, touch_mode, night_exit, captcha }

	/** Bits from here on belong to ToastManager's hints. */
	static final int HINT_BIT_FIRST = 12;

	private final TextView mwTitle;
	private final TextView mwMsg;
	private final TextView mwImgText;
	private final ImageView mwImg;
	private final TextView mwBtnText;
	private final Button mwMsgBtn;
	private final Button mwPos;
	private final Button mwNeg;

	/**
	 * Button actions read at click time; null means the button only closes the dialog.
	 */
	private Runnable mOnPos;
	private Runnable mOnNeg;
	private Runnable mOnCancel;
	private Runnable mOnDismissed;
	private View.OnClickListener mOnMsgBtn;
	/**
	 * Set only by showInfo; closed() runs it last.
	 */
	private View.OnClickListener mOnEnd;
	private Info mSection;
	private KeyEvent.Callback mKeyCallback;
	/**
	 * Makes the close actions run once per showing, even for a button press followed by a cancel,
	 * or for two quick presses.
	 */
	private boolean mClosed;

	public Dialog_Info(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info);

		mwTitle = (TextView)findViewById(R.id.info_title);
		mwMsg = (TextView)findViewById(R.id.info_msg);
		mwImgText = (TextView)findViewById(R.id.info_img_text);
		mwImg = (ImageView)findViewById(R.id.info_img);
		mwBtnText = (TextView)findViewById(R.id.info_btn_text);
		mwMsgBtn = (Button)findViewById(R.id.info_msg_btn);
		mwPos = (Button)findViewById(R.id.info_pos);
		mwNeg = (Button)findViewById(R.id.info_neg);

		// without setButtons a single button closes the dialog
		mwPos.setText(R.string.button_ok);
		mwPos.setOnClickListener(new View.OnClickListener() {
			// Reads mOnPos when clicked, so setButtons may run at any time before the click.
			public void onClick(View v) { close(mOnPos, v); }
		});
		mwNeg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { close(mOnNeg, v); }
		});
		mwMsgBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnMsgBtn != null) mOnMsgBtn.onClick(v);
				// No action is passed, so the message button's listener runs before the dismiss
				// rather than after it as the bottom buttons' actions do.
				close(null, v);
			}
		});
		// back key or a touch outside: runs the cancel action, then the common close actions
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Ignores a cancel after a button close; dismiss alone does not call this
				// listener.
				if (mClosed) return;
				mClosed = true;
				Log.i(getClass(), "cancelled " + mSection);
				if (mOnCancel != null) mOnCancel.run();
				closed(null);
			}
		});
	}

	// ------------------------------------------------------------------------
	// builder
	// ------------------------------------------------------------------------

	/** titleId 0: no title */
	public Dialog_Info setMsg(int titleId, int msgId) {
		setTitleText(titleId == 0 ? null : getContext().getText(titleId));
		mwMsg.setText(msgId);
		return this;
	}

	/** titleId 0: no title */
	public Dialog_Info setMsg(int titleId, String msg) {
		setTitleText(titleId == 0 ? null : getContext().getText(titleId));
		mwMsg.setText(msg);
		return this;
	}

	/** title null: no title */
	public Dialog_Info setMsg(String title, String msg) {
		setTitleText(title);
		mwMsg.setText(msg);
		return this;
	}

	/** A button below the message; textId (0 = none) is a text shown above it. The click closes the dialog as a button does. */
	public Dialog_Info setMsgBtn(int textId, int btnTextId, View.OnClickListener l) {
		setOptionalText(mwBtnText, textId);
		mwMsgBtn.setText(btnTextId);
		mwMsgBtn.setVisibility(View.VISIBLE);
		mOnMsgBtn = l;
		return this;
	}

	/** An image below the message; textId (0 = none) is a text shown above it. */
	public Dialog_Info setMsgImg(int textId, int drawableId) {
		setOptionalText(mwImgText, textId);
		mwImg.setImageResource(drawableId);
		mwImg.setVisibility(View.VISIBLE);
		return this;
	}

	/** Two buttons; each runs its action (null = none) and closes the dialog. */
	public Dialog_Info setButtons(int posTextId, int negTextId, Runnable onPos, Runnable onNeg) {
		mwPos.setText(posTextId);
		mwNeg.setText(negTextId);
		// Only here is the negative button made visible.
		mwNeg.setVisibility(View.VISIBLE);
		mOnPos = onPos;
		mOnNeg = onNeg;
		return this;
	}

	/** Runs on back key or outside touch only, not after a button. */
	public Dialog_Info setOnCancel(Runnable r) {
		mOnCancel = r;
		return this;
	}

	/** Runs whenever the user closes the dialog: after a button's action and after a cancel. */
	public Dialog_Info setOnDismissed(Runnable r) {
		mOnDismissed = r;
		return this;
	}

	/** Closing the dialog marks this section as seen. Showing it or not is the caller's decision. */
	public Dialog_Info setSection(Info section) {
		mSection = section;
		return this;
	}

	public Dialog_Info setNotCancelable() {
		setCancelable(false);
		return this;
	}

	/** Large text and buttons, for confirmations while half asleep. */
	public Dialog_Info setLargeUI() {
		mwMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		for (Button b : new Button[] { mwPos, mwNeg }) {
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
			// 80 dp in px via the display density, e.g. 160 px at density 2.
			b.setMinHeight((int)(80 * getContext().getResources().getDisplayMetrics().density));
		}
		return this;
	}

	/** Key events the dialog does not need (all but back) go on to cb, e.g. the volume keys of a ringing alarm. */
	public Dialog_Info setInfoModeKeyCallback(KeyEvent.Callback cb) {
		mKeyCallback = cb;
		return this;
	}

	/**
	 * Builds and shows a dialog. imgId (null = none) is shown below the message, section (null = none)
	 * names the Info constant, largeUI as setLargeUI, onCancel as setOnCancel. onEnd gets the pressed
	 * button, or null after a cancel.
	 */
	public Dialog_Info showInfo(int titleId, int msgId, Integer imgId, String section, boolean largeUI, Runnable onCancel, View.OnClickListener onEnd) {
		setMsg(titleId, msgId);
		if (imgId != null) setMsgImg(0, imgId);
		// valueOf throws IllegalArgumentException for a name that is no Info constant.
		if (section != null) setSection(Info.valueOf(section));
		if (largeUI) setLargeUI();
		setOnCancel(onCancel);
		mOnEnd = onEnd;
		// show() resets mClosed before the dialog appears.
		show();
		return this;
	}

	// ------------------------------------------------------------------------
	// keys
	// ------------------------------------------------------------------------

	/** Keys go to the key callback first, except back and the keys that move between and press the buttons. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Dialog keys never reach the callback, so the buttons stay reachable by keys and back
		// still cancels.
		if (mKeyCallback != null && !isDialogKey(event.getKeyCode())) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && mKeyCallback.onKeyDown(event.getKeyCode(), event)) return true;
			// Down and up are offered separately; an event the callback does not consume, or any
			// other action, goes on to the dialog.
			if (event.getAction() == KeyEvent.ACTION_UP && mKeyCallback.onKeyUp(event.getKeyCode(), event)) return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private static boolean isDialogKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_TAB:
				return true;
			default:
				return false;
		}
	}

	// ------------------------------------------------------------------------
	// closing
	// ------------------------------------------------------------------------

	private void close(Runnable action, View v) {
		if (mClosed) return;
		mClosed = true;
		Log.i(getClass(), "closed " + mSection);
		// Dismissed before the action, so the action runs with this dialog already gone.
		dismiss();
		if (action != null) action.run();
		// Comes last, so the section bit, the dismissed callback and the end listener follow the
		// action.
		closed(v);
	}

	private void closed(View v) {
		if (mSection != null) {
			// Cleared on every close, whichever button or cancel ended it.
			setBoolInfoRetained(getContext(), mSection, false);
			// the welcome text covers what is new, so a fresh install has no update info pending
			if (mSection == Info.install) setBoolInfoRetained(getContext(), Info.update, false);
		}
		// The dismissed callback runs before the end listener.
		if (mOnDismissed != null) mOnDismissed.run();
		if (mOnEnd != null) mOnEnd.onClick(v);
	}

	@Override
	public void show() {
		// Reset so a dialog shown again can be closed again.
		mClosed = false;
		super.show();
	}

	private void setTitleText(CharSequence title) {
		mwTitle.setText(title);
		// An empty title hides the view, as null does.
		mwTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
	}

	private static void setOptionalText(TextView tv, int textId) {
		if (textId != 0) {
			tv.setText(textId);
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	// ------------------------------------------------------------------------
	// retained flags
	// ------------------------------------------------------------------------

	private static int bit(Info section) {
		// e.g. captcha, ordinal 8, gives 1 << 8 = 256.
		return 1 << section.ordinal();
	}

	/** true while the section is still pending (not yet acknowledged) */
	public static boolean getBoolInfoRetained(Context ctx, Info section) {
		return (App.mPref.getVSInfoPanel(ctx) & bit(section)) != 0;
	}

	public static void setBoolInfoRetained(Context ctx, Info section, boolean retained) {
		int old = App.mPref.getVSInfoPanel(ctx);
		// Sets or clears only this bit; the others, including ToastManager's from HINT_BIT_FIRST
		// on, stay as they are.
		int val = retained ? old | bit(section) : old & ~bit(section);
		// Preferences are written only when the mask changed.
		if (val != old) {
			App.mPref.setVSInfoPanel(ctx, val);
			App.mPref.writePref(ctx);
		}
	}

	public static boolean willBeShown(Context ctx, Info section) {
		return getBoolInfoRetained(ctx, section);
	}

	/** Re-arms every info but install and update, which belong to the install/update events (install also offers the backup restore). */
	public static void infoReset(Context ctx) {
		int val = App.mPref.getVSInfoPanel(ctx);
		for (Info section : Info.values()) {
			// OR only sets bits: install and update keep their state, and ToastManager's bits from
			// HINT_BIT_FIRST on are untouched.
			if (section != Info.install && section != Info.update) val |= bit(section);
		}
		// Writes even when the mask is unchanged, unlike setBoolInfoRetained.
		App.mPref.setVSInfoPanel(ctx, val);
		App.mPref.writePref(ctx);
	}
}
