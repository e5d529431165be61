/*
 * Shows all profiles in a list backed by a database cursor and lets the user open one in the
 * profile editor, create a new one, duplicate one under a new name, or delete one. populateUI
 * reloads the cursor and adapter on every onResume, so changes made in the editor appear when it
 * returns; delete and duplicate call populateUI directly. A tap and the context menu's edit item
 * both go through editItem, which requeries the cursor, moves to the row and builds the editor's
 * extras from it. A brightness passed in the "brightness" extra is applied to this window and
 * forwarded to every screen started from here.
 */
package com.solvinex.android.gentlealarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The list of profiles: edit, create, duplicate and delete them. A profile in use by an alarm, and
 * the last profile, are not deleted.
 */
public class Activity_ListProfiles extends ListActivity {
	/**
	 * Brightness from the starting intent, 0 when absent; only values above 0 are applied to the
	 * window and put into outgoing intents.
	 */
	private int mBrightness;
	/**
	 * Cursor over all profiles, replaced on each populateUI; editItem reads the row at a list
	 * position from it.
	 */
	private DbAdapter.ProfileCursor mCursor;
	/**
	 * Id of the profile being duplicated, read later by the dialog's OK listener.
	 */
	private long mProfileId;
	/**
	 * Text box of the duplicate dialog; its text at the moment OK is pressed becomes the copy's
	 * name.
	 */
	private EditText mwEditName;

	/**
	 * Context menu item ids, matched again in onContextItemSelected.
	 */
	private static final int EDIT_PROFILE = 1;
	private static final int DELETE_PROFILE = 2;
	private static final int DUPLICATE_PROFILE = 3;

	//----------------------------------------------------------------------------
	//Dialogs
	//----------------------------------------------------------------------------
	private static final int DIALOG_INFO				= 0;

	/**
	 * Builds the help dialog on first request; any other id returns null. Because createDialog
	 * removes the dialog on dismiss, each showing builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
		case DIALOG_INFO:
			dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo)
				.setMsg(R.string.help_title_pg_list_profiles, R.string.help_msg_pg_list_profiles), id);
			break;
		}

		return dialog;
	}

	/*
	 * Returns the dialog, removed again when dismissed.
	 */
	private Dialog createDialog(Dialog dlg, final int id)
	{
		// removeDialog drops the managed instance, so the next request for this id calls
		// onCreateDialog again instead of reusing the old dialog.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				removeDialog(id);
			}
		});
		return dlg;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log._VERBOSE) Log.d(this.getClass(),"onCreate");
		super.onCreate(savedInstanceState);
		// The user's language is applied before the layout is inflated, so its strings come out in
		// that language.
		App.updateConfigLang(this);

		setContentView(R.layout.list_profiles);

		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		//Get brightness for display from extra ("source" of the download notification is not needed)
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			mBrightness = extras.getInt("brightness", 0);
			if (mBrightness > 0) {
				App.setDisplayHardwareBrightness(mBrightness, this.getWindow());
			}
		}

		// The cursor is only created by populateUI, which onResume calls after onCreate.
		mCursor = null;

		findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.showMyDialog(Activity_ListProfiles.this, DIALOG_INFO);
			}
		});
	}

	@Override
	public void onResume()
	{
		if (Log._VERBOSE) Log.d(this.getClass(),"onResume");
		super.onResume();
		// the editor may have changed, added or removed profiles
		populateUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_profiles, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// True marks the item as handled; unknown ids return false so the framework can handle
		// them.
		boolean r = true;
		Intent intent;

		switch (item.getItemId())
		{
			default:
				r = false;
				break;

			case R.id.menu_info:
				intent = new Intent(this, Activity_DialogHelp.class);
				if (mBrightness > 0) {
					intent.putExtra("brightness", mBrightness);
				}
				startActivity(intent);
				break;
			case R.id.menu_help:
				intent = new Intent(this, Activity_Userguide.class);
				// Page index 2 in Activity_Userguide's zero-based page arrays, i.e. the third
				// page.
				intent.putExtra("page", 2);
				if (mBrightness > 0) {
					intent.putExtra("brightness", mBrightness);
				}
				startActivity(intent);
				break;
			case R.id.menu_new_profile:
				// no "_id": the editor starts a new profile
				intent = new Intent(this, Activity_ItemProfile.class);
				if (mBrightness > 0) {
					intent.putExtra("brightness", mBrightness);
				}
				// The request code and result are not evaluated; onResume reloads the list when
				// the editor returns.
				startActivityForResult(intent, 0);
				break;
		}
		return r;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.list_profiles_context);
		menu.add(0, EDIT_PROFILE, 0, R.string.context_edit);
		menu.add(0, DELETE_PROFILE, 0, R.string.context_delete);
		menu.add(0, DUPLICATE_PROFILE, 0, R.string.context_duplicate);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		// info.position is the row's place in the list and info.id the row id the adapter takes
		// from the cursor's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		boolean r = false;
		switch(item.getItemId()) {
		case EDIT_PROFILE:
			editItem(info.position, info.id);
			r = true;
			break;
		case DELETE_PROFILE:
			// Alarms pointing at a deleted profile would drop out of every alarm query, and at
			// least one profile must stay for new alarms.
			if (App.mDb.isProfileInUse(info.id)) {
				ToastManager.displayToastLong(this, R.string.list_profiles_in_use, true);
			} else if (App.mDb.getProfileCount() <= 1) {
				ToastManager.displayToastLong(this, R.string.list_profiles_last, true);
			} else {
				App.mDb.deleteProfile(info.id);
				// Runs after the delete, so the check sees only the remaining profiles.
				App.mDb.checkDefaultProfile(this, Preferences.getPrefDefaultProfile(this));
				populateUI();
			}
			r = true;
			break;
		case DUPLICATE_PROFILE:
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the AlertDialog below hosts the view.
			View layout = inflater.inflate(R.layout.dialog_textbox, null);
			((TextView)layout.findViewById(R.id.msg)).setText(R.string.list_profiles_duplicate);
			mwEditName = (EditText)layout.findViewById(R.id.textbox);
			DbAdapter.ProfileCursor c = App.mDb.getProfiles(info.id);
			// A null cursor or one not on its first row means the profile was not found; the
			// cursor is closed and the case ends without a dialog.
			if (c == null || c.isFirst() == false) {
				Log.w(this.getClass(), "onContextItemSelected id=" + info.id + " not found");
				if (c != null) c.close();
				r = true;
				break;
			}
			String n = c.getColName();
			// An empty name stays empty, since charAt(length-1) would throw on it.
			if ("".equals(n) == false) {	//Name not empty
				// same rule as for alarms: "Work 3" becomes "Work 4", "Work" becomes "Work 2"
				char suffix = n.charAt(n.length()-1);
				// Only a final digit 2..8 is increased: "Room 8" becomes "Room 9". A final 9, 1 or
				// other character gets " 2" appended: "Room 9" becomes "Room 9 2".
				if (suffix >= '2' && suffix <= '8') {
					n = n.substring(0, n.length()-1);
					suffix++;
					n += suffix;
				} else {
					n += " 2";
				}
			}
			mwEditName.setText(n);
			// Kept in a field because the OK listener runs after this method returns.
			mProfileId = info.id;
			// The cursor is only needed for the name and is closed before the dialog shows.
			c.close();
			(new AlertDialog.Builder(this))
					.setPositiveButton(getString(R.string.button_ok), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The text is read when OK is pressed, so any edit the user made to
							// the proposed name is used.
							App.mDb.duplicateProfile(mProfileId, mwEditName.getText().toString());
							populateUI();
							dialog.cancel();
						}
					})
					.setNegativeButton(getString(R.string.button_cancel), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setView(layout)
					.create()
					.show();
			r = true;
			break;
		}
		return r;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		editItem(position, id);
	}

	/**
	 * Opens the editor for the row at position, passing id and the positioned cursor to
	 * setBundleProfile. If that row no longer exists, it only logs.
	 */
	private void editItem(int position, long id) {
		if (Log._VERBOSE) Log.d(this.getClass(), "editItem pos=" + position + ", id=" + id);

		// Requery first, so the bundle is built from the current contents of the row.
		mCursor.requery();
		// After the requery the position can be past the end, for example when a profile was
		// deleted meanwhile.
		if (!mCursor.moveToPosition(position)) {
			Log.w(getClass(), "editItem pos=" + position + " not found");
			return;
		}

		Intent intent = new Intent(Activity_ListProfiles.this, Activity_ItemProfile.class);
		intent.putExtras(App.mDb.setBundleProfile(id, mCursor));
		if (mBrightness > 0) {
			intent.putExtra("brightness", mBrightness);
		}
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
		if (Log._VERBOSE) Log.d(this.getClass(), "onActivityResult");
		super.onActivityResult(requestCode, resultCode, extras);
	}

	/*
	 * Reads the list from the database and shows it.
	 */
	private void populateUI() {
		Log.i(this.getClass(), "populateUI");
		// startManagingCursor ties the new cursor to the activity's lifecycle; a null result is
		// not managed.
		mCursor = App.mDb.getProfiles();
		if (mCursor != null) startManagingCursor(mCursor);

		// A null cursor gives an empty list.
		setListAdapter(new ProfileAdapter(this, mCursor));
	}

	/**
	 * One row per profile: its name and the text of its main alarm sound, coloured by sound type.
	 */
	public class ProfileAdapter extends CursorAdapter {

		public ProfileAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_profiles_row, parent, false);
		}

		@Override
		public void bindView(final View view, Context context, Cursor cursor)
		{
			// The cast holds because populateUI only hands this adapter a ProfileCursor.
			DbAdapter.ProfileCursor c = (DbAdapter.ProfileCursor)cursor;

			((TextView)view.findViewById(R.id.name)).setText(c.getColName());

			// the sound of the main alarm
			TextView wSound = (TextView)view.findViewById(R.id.sound);
			// All three sound getters get the same false argument, so the text and the colour
			// describe the same sound.
			long sound = c.getColSound(false);
			Media.SoundType type = c.getColSoundType(false);
			wSound.setText(Activity_ItemProfile.getSoundText(context, sound, type, c.getColSoundURI(false)));
			wSound.setTextColor(MediaSupport.getSoundTypeColor(context, sound, type));
		}
	}
}
