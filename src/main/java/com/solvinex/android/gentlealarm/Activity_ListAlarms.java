/*
 * Shows the stored alarms in a list backed by a database cursor and lets the user create, edit,
 * delete, duplicate, enable or disable, fire and purge them. Each onResume first deletes stale
 * system alarms and then populateUI builds a fresh AlarmAdapter over a new cursor held in mCursor.
 * That same cursor is also read by the context menu and editItem to find the clicked row.
 * mScheduledAlarmId, read from Alarm.getCurrentAlarm, lets bindView highlight the alarm scheduled
 * next. A positive brightness extra is applied to this window and passed on to every activity
 * started from here.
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

import java.util.Calendar;

/**
 * List screen whose rows come from AlarmAdapter and whose state lives in the fields below.
 */
public class Activity_ListAlarms extends ListActivity {
    /**
     * Brightness from the launching intent's "brightness" extra, 0 when absent; it is applied and
     * forwarded only when positive.
     */
    private int mBrightness;
    /**
     * Localized weekday names filled in onCreate, Monday at index 0 through Sunday at index 6.
     */
    private String[] mDayName = new String[7];
    /**
     * Cursor behind the list; onResume uses it for cleanup and closes it, then populateUI replaces
     * it with the one the adapter reads.
     */
    private DbAdapter.AlarmDetailCursor mCursor;
    /**
     * Id of the alarm scheduled next; bindView marks the row whose id matches.
     */
    private long mScheduledAlarmId;
    /**
     * Alarm id kept for dialog listeners that run after the context menu call has returned.
     */
    private long mAlarmId;
    /**
     * Name box of the duplicate dialog, read by its OK listener.
     */
    private EditText mwEditName;

    /**
     * Item ids used both when the context menu is built and when a chosen item is dispatched.
     */
    private static final int EDIT_ALARM = 1;
    private static final int DELETE_ALARM = 2;
    private static final int DUPLICATE_ALARM = 3;
    private static final int FIRE_ALARM = 4;
    private static final int TEST_ALARM = 5;

    
    //----------------------------------------------------------------------------
    //Dialogs
    //----------------------------------------------------------------------------
    private static final int DIALOG_INFO				= 0;
    

    /**
     * Builds only DIALOG_INFO; any other id returns null, so no dialog appears.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        case DIALOG_INFO:
        	// The null section makes createDialog always return this dialog.
        	dialog = createDialog(new Dialog_Info(this, R.style.dialogInfo)
				.setMsg(R.string.help_title_pg_list_alarms, R.string.help_msg_pg_list_alarms), id, null);
            break;
        }
        
        return dialog;
    }

    /*
     * Returns the dialog, removed again when dismissed, or null if the given info section is not to be shown.
     */
    private Dialog createDialog(Dialog dlg, final int id, Dialog_Info.Info section)
    {
    	// With no section the dialog is always kept; otherwise Dialog_Info.willBeShown decides and
    	// a false result returns null.
    	if (section == null || Dialog_Info.willBeShown(this, section))
		{
    	    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog on dismiss makes the next request build it anew instead
					// of reusing the activity's cached instance.
					removeDialog(id);						
				}
			});
		} else 
		{
			dlg = null;
		}

    	return dlg;
    	
    }


	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (Log._VERBOSE) Log.d(this.getClass(),"onCreate");
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated after the language update.
        App.updateConfigLang(this);
        
        setContentView(R.layout.list_alarms);
        
		// Orientation comes from the preference saved for the current activity.
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));
		
        // Registering the list makes a long press on a row open onCreateContextMenu.
        registerForContextMenu(getListView());
        App.mDb.resetScheduledAlarms();
        //Get brightness for display from extra
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// A missing extra gives 0, and only values above 0 change the window brightness.
			mBrightness = extras.getInt("brightness", 0);
			if (mBrightness > 0) {
				App.setDisplayHardwareBrightness(mBrightness, this.getWindow());
			}
		}
        

        // Stays null until onResume loads the list.
        mCursor = null;
        
		findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows the help dialog built in onCreateDialog.
				Util.showMyDialog(Activity_ListAlarms.this, DIALOG_INFO);
			}
		});

        //Initialize language variable
        mDayName[0]=getString(R.string.text_mon);
        // Continues the Monday-first order; index 6 holds Sunday.
        mDayName[1]=getString(R.string.text_tue);
        mDayName[2]=getString(R.string.text_wed);
        mDayName[3]=getString(R.string.text_thu);
        mDayName[4]=getString(R.string.text_fri);
        mDayName[5]=getString(R.string.text_sat);
        mDayName[6]=getString(R.string.text_sun);

    }
    
    @Override
    public void onPause() {
    	Log.i(this.getClass(),"onPause");
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	if (Log._VERBOSE) Log.d(this.getClass(),"onResume");
    	// Runs on every return to this screen, including after the edit activity closes, so the
    	// list is rebuilt each time.
    	super.onResume();

    	/*
    	 * Find past system alarms and remove them (should not be the case)
    	 */
    	mCursor=App.mDb.getAlarmDetails();
    	// Without a cursor, neither cleanup nor populateUI runs and the list keeps its previous
    	// adapter.
    	if (mCursor == null) return;

    	// Walks the rows from the cursor's current position to the end, checking each row once.
    	while (mCursor.isAfterLast()==false) {
    		// Only system alarms are candidates; user alarms are never deleted here.
    		if (mCursor.getColSystem()) {
    			boolean del=false;
    			if (mCursor.getColEnabled()==false) {
    				del=true;
    			} else {
    				String d=mCursor.getColDate();
    				String t=mCursor.getColTime();
    				// An empty date marks a weekly alarm, which is removed only when disabled,
    				// never for its age.
    				if ("".equals(d)==false) {	//Not a weekly alarm
    					Calendar c=UtilDateFormat.dateStrToCalendar(d);
    					c=UtilDateFormat.timeStrToCalendar(c, t);
    					// The cutoff is 2*60*60*1000 = 7,200,000 ms. For example, a dated alarm
    					// for 06:00 seen at 08:30 is deleted, while at 07:30 it is kept.
    					if (c.getTimeInMillis()< System.currentTimeMillis()-2*60*60*1000) {	//by 2 hours old
    						del=true;
    					}
    				}
    			}
    			if (del) {
    				App.mDb.deleteAlarm(mCursor.getColId());
    			}
    		}
    		mCursor.moveToNext();
    	}
    	// Closed here because populateUI opens a new cursor after the deletions, so the list shows
    	// the cleaned data.
    	mCursor.close();

    	populateUI();
    }

    @Override
    public void onDestroy() {
    	Log.i(this.getClass(),"onDestroy");
    	super.onDestroy();
    }

        
	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_alarms, menu);
		
		return true;
	}
	
	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	// Unknown items return false so the framework can handle them.
    	boolean r = true;
    	Intent intent;

    	switch (item.getItemId())
		{
	    	default:
	    		r = false;
	    		break;
	
			case R.id.menu_info:
				intent= new Intent(this, Activity_DialogHelp.class);
		    	if (mBrightness > 0) {
		    		intent.putExtra("brightness", mBrightness);
		    	}
		    	startActivity(intent);
				break;
			case R.id.menu_help:
				intent= new Intent(this, Activity_Userguide.class);
				// Opens the user guide at page 1.
				intent.putExtra("page", 1);
		    	if (mBrightness > 0) {
		    		intent.putExtra("brightness", mBrightness);
		    	}
		    	startActivity(intent);
				break;
			case R.id.menu_new_alarm:
				intent = new Intent(this, Activity_ItemAlarm.class);
		    	if (mBrightness > 0) {
		    		intent.putExtra("brightness", mBrightness);
		    	}
		    	// Request code 0; no result is processed, and the list is refreshed by onResume
		    	// when this screen returns.
		    	startActivityForResult(intent, 0);
				break;
				
			case R.id.menu_purge:
				// Non-cancelable confirmation, so only its buttons close it; OK purges expired
				// alarms and rebuilds the list.
				new AlertDialog.Builder(this)
				.setMessage(R.string.text_confirm_purge)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						App.mDb.purgeExpiredAlarms();
						populateUI();
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				})
				.create()
				.show();
				break;
		}
    	return r;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Header plus four items; the ids match the cases in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.context_alarm);
        menu.add(0, EDIT_ALARM, 0,R.string.context_edit);
        menu.add(0, DELETE_ALARM, 0,R.string.context_delete);
        menu.add(0, DUPLICATE_ALARM, 0,R.string.context_duplicate);
        menu.add(0, FIRE_ALARM, 0,R.string.context_fire);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The superclass result is ignored; r alone decides the return value.
    	super.onContextItemSelected(item);

    	// Gives the long-pressed row's list position and its adapter id, which is the alarm id.
    	AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    	boolean r=false;
    	switch(item.getItemId()) {
    	case EDIT_ALARM:
    		editItem(info.position,info.id);
    		r=true;
    		break;
    	case DELETE_ALARM:
    		mAlarmId=info.id;

    		// The schedule is recomputed after the delete and the list is reloaded so the row
    		// disappears.
    		App.mDb.deleteAlarm(mAlarmId);

    		Alarm.scheduleNextAlarmKeepOngoing(this);
    		populateUI();
    		r=true;
    		break;
    	case DUPLICATE_ALARM:
    		// Builds a text-box dialog prefilled with a suggested name for the copy.
    		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    		View layout = inflater.inflate(R.layout.dialog_textbox, null);
    		((TextView)layout.findViewById(R.id.msg)).setText(R.string.msg_duplicate_alarm);
            mwEditName=(EditText)layout.findViewById(R.id.textbox);
    		DbAdapter.AlarmDetailCursor c=App.mDb.getAlarmDetails(info.id);
    		// A cursor that is not on its first row means no alarm has this id; the event still
    		// counts as handled.
    		if (c.isFirst()==false) {
    			Log.w(this.getClass(), "onContextItemSelected id=" + info.id + " not found");
    			c.close();
    			r= true;
    			break;
    		}
    		String n=c.getColName();
			if ("".equals(n)==false) {	//Name not empty
				// Suggests the next numbered name. For example, "Work" becomes "Work 2", "Work 2"
				// becomes "Work 3" and "Work 8" becomes "Work 9", but "Work 9" becomes "Work 9 2".
				// An empty name stays empty.
				char suffix=' ';
				if (n.length()>0) suffix=n.charAt(n.length()-1);
				if (suffix>='2'&& suffix<='8') {
					n=n.substring(0,n.length()-1);
					suffix++;
					n+=suffix;
				} else {
					n+= " 2";
				}
			}
			mwEditName.setText(n);
    		// Saved for the OK listener, which runs after this method returns.
    		mAlarmId=info.id;
    		c.close();
    		(new AlertDialog.Builder(this))
			    	.setPositiveButton(getString(R.string.button_ok), new android.content.DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			// The copy takes whatever name the user left in the box, and the list
			    			// is reloaded to show it.
			    			App.mDb.duplicateAlarm(mAlarmId,mwEditName.getText().toString());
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
    		r=true;
    		break;
    	case FIRE_ALARM:
    		// The dialog listeners below run only when clicked, when the list may have moved the
    		// cursor to another row, so the row's id is kept in a field now.
    		mCursor.moveToPosition(info.position);	//Row the context menu was opened on
    		mAlarmId=mCursor.getColId();
    		// A positive early-alarm value means the alarm has a pre-alarm, so the user picks
    		// which stage to fire now. Both choices schedule for the current time and close this
    		// screen.
    		if (mCursor.getColEarlyAlarm()>0) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_text_fire_alarm)
					.setCancelable(true)
					.setPositiveButton(R.string.button_prealarm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Only the pre-alarm path calls Util.setPower before scheduling.
							Util.setPower(Activity_ListAlarms.this,true);
							Alarm.scheduleAlarm(Activity_ListAlarms.this, mAlarmId,
									Alarm.AlarmType.PRE_ALARM, 0,System.currentTimeMillis(), true);
							finish();
						}
					})
					.setNegativeButton(R.string.button_mainalarm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Alarm.scheduleAlarm(Activity_ListAlarms.this, mAlarmId,
									Alarm.AlarmType.MAIN_ALARM, 0,System.currentTimeMillis(), true);
							finish();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
    		} else {
    			// Without a pre-alarm the main alarm is scheduled for now at once and the screen
    			// closes.
    			Alarm.scheduleAlarm(this, mCursor.getColId(), Alarm.AlarmType.MAIN_ALARM, 0, System.currentTimeMillis(), true);
				finish();
    		}
    		
    		r=true;
    		break;
    	case TEST_ALARM:
    		mCursor.moveToPosition(info.position);	//Row the context menu was opened on
    		// Moves the alarm 2*60*1000 = 120,000 ms into the future, reschedules and closes the
    		// screen.
    		App.mDb.setAlarmTime(mCursor.getColId(), System.currentTimeMillis()+2*60*1000);
    		Alarm.scheduleNextAlarmKeepOngoing(this);
    		finish();
    		r=true;
    		break;
    	}
    	return r;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	// A plain tap opens the same editor as the Edit context item.
    	editItem(position,id);
    }

    private void editItem(int position,long id) {
    	if (Log._VERBOSE) Log.d(this.getClass(),"editItem pos=" + position + ", id=" + id);
    	
    	// Requeries before moving to the position, so the bundle is built from current data.
    	mCursor.requery();
    	mCursor.moveToPosition(position);

    	Intent intent = new Intent(Activity_ListAlarms.this, Activity_ItemAlarm.class);	
		// The extras are built from the id and the cursor row now positioned at the tapped entry.
		intent.putExtras(App.mDb.setBundleAlarm(id, mCursor));
    	if (mBrightness > 0) {
    		intent.putExtra("brightness", mBrightness);
    	}
    	startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        if (Log._VERBOSE)  Log.d(this.getClass(),"onActivityResult");
		// No result is handled here; the list refresh happens in onResume.
		super.onActivityResult(requestCode, resultCode, extras);
    }

    /*
     * User has checked or unchecked the checkbox, update the database
     */
    private void updateCheckbox(View view)
    {
    	Log.i(this.getClass(), "updateCheckbox");
    	final Widget_Checkbox wEnabled;
    	
    	
    	// Accepts either the checkbox itself or the row view and resolves the checkbox in both
    	// cases.
    	if (view instanceof Widget_Checkbox) {
    		wEnabled=(Widget_Checkbox)view;
    	} else {
    		wEnabled=(Widget_Checkbox) view.findViewById(R.id.enabled);
    	}
    	// The alarm id was stored on the checkbox by bindView.
    	long id=wEnabled.getAlarmId();

    	//1. delete all skip times
    	App.mDb.deleteAllSkipTimesForAll(id);

    	//2. change enabled flag
    	App.mDb.enableAlarm(id, wEnabled.isChecked());
    	// Enabling also marks the alarm current and turns power on; disabling skips both.
    	if (wEnabled.isChecked()) {
    		App.mDb.setAlarmCurrent(id);
    		Util.setPower(this,true);
    	}
    	// Shows the alarm's time from the database once the enabled flag has been changed.
    	Util.displayAlarmTime(this,App.mDb.getAlarmTime(id,false));
    	
    	//3. find new current alarm
    	Alarm.scheduleNextAlarmKeepOngoing(this);
    	// Updated before the requery and notify, so the redrawn rows mark the new scheduled alarm.
    	mScheduledAlarmId=Alarm.getCurrentAlarm(this).getAlarmId();
    	mCursor.requery();
    	((AlarmAdapter)getListAdapter()).notifyDataSetChanged();
 }

    
    
    
    /*
     * Reads the list from the Database (which must be updated first)
     * and transfers it to the UI
     */
    private void populateUI() {
		Log.i(this.getClass(), "populateUI");
		// The scheduled alarm is read before the adapter is built, so bindView compares rows
		// against the current value.
		Alarm alarm=Alarm.getCurrentAlarm(this);
    	mScheduledAlarmId=alarm.getAlarmId();
    	// Captures the adapter's current cursor before setListAdapter replaces it.
    	Cursor old = getListAdapter() == null ? null : ((CursorAdapter) getListAdapter()).getCursor();
    	mCursor = App.mDb.getAlarmDetails();
	    // A managed cursor follows the activity lifecycle.
	    if (mCursor != null) startManagingCursor(mCursor);	//mCursor needed for listing
    	
    	//Main list
        AlarmAdapter adapter = new AlarmAdapter(this, mCursor);
	    setListAdapter(adapter);
	    // the list's previous cursor is let go, so only the current one stays open and managed
	    if (old != null) {
	    	stopManagingCursor(old);
	    	old.close();
	    }
    }

    
    
    
    
    /**
     * Binds rows of list_alarms_row to an AlarmDetailCursor, showing name, time, date or weekdays,
     * the safe mark and the profile.
     */
    public class AlarmAdapter extends CursorAdapter {

		public AlarmAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Passes false so the list, not the inflater, attaches the row.
			return LayoutInflater.from(context).inflate(R.layout.list_alarms_row, parent, false);
		}

		@Override
		public void bindView(final View view, Context context, Cursor cursor) 
		{
			// The cast requires the cursor to come from getAlarmDetails.
			DbAdapter.AlarmDetailCursor c=(DbAdapter.AlarmDetailCursor)cursor;
			String name = c.getColAlarmName();
          
			TextView wName = ((TextView)view.findViewById(R.id.name)); 
			// An empty name hides the name line; the else branch sets it visible again because row
			// views are reused.
			if ("".equals(name)) {
				wName.setVisibility(View.GONE);
			} else {
				wName.setVisibility(View.VISIBLE);
				wName.setText(name);
			}
			
			//Find all the Views
			TextView wDate=(TextView)view.findViewById(R.id.date);
			TextView wTime=(TextView)view.findViewById(R.id.time);
			View_Weekdays wWeekdays=(View_Weekdays)view.findViewById(R.id.weekdays);
			final Widget_Checkbox wEnabled=(Widget_Checkbox)view.findViewById(R.id.enabled);
			final View wEnabledGroup = view.findViewById(R.id.enabledGroup);
			
			//Init enabled checkbox
			wEnabled.setAlarmId(c.getColId());
			// Listeners are set again on every bind, so a reused view always acts on the alarm it
			// now shows.
			wEnabled.setChecked(c.getColEnabled());
			
			wEnabled.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the row view; updateCheckbox finds the checkbox inside it.
					Activity_ListAlarms.this.updateCheckbox(view);
				}
			});

			// A tap on the group around the checkbox first flips the checkbox and then saves the
			// change.
			wEnabledGroup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
						Widget_Checkbox wEnabled=(Widget_Checkbox)view.findViewById(R.id.enabled);
						wEnabled.setChecked(!wEnabled.isChecked());
					Activity_ListAlarms.this.updateCheckbox(wEnabled);
				}
			});
			
			//Alarm time
			Calendar cal = Calendar.getInstance();
			// Only the time of day is taken from the row; the date part is today's.
			cal = UtilDateFormat.timeStrToCalendar(cal, c.getColTime());
			// The scheduled alarm gets a "> " prefix, for example "> 6:30 AM".
			wTime.setText(				
					((mScheduledAlarmId == c.getColId())
						?"> "
						:"")
					+ App.mDateFormat.getTimeWithAmPm(cal)
				);
			// The scheduled alarm is drawn in red and the others in h3.
			wTime.setTextColor((mScheduledAlarmId == c.getColId()?context.getResources().getColor(R.color.red):context.getResources().getColor(R.color.h3)));
			
			//Date or weekdays
			if (c.isWeeklyAlarm()) {
				// Weekly alarms show weekdays instead of a date.
				wDate.setVisibility(View.GONE);
				wWeekdays.setVisibility(View.VISIBLE);
				wWeekdays.setWeekdays(c.getColWeekdays());
			} else {
				wWeekdays.setVisibility(View.GONE);
				wDate.setVisibility(View.VISIBLE);
				
				//Date
				String date=App.mDateFormat.getDate(UtilDateFormat.dateStrToCalendar(c.getColDate()));
				// For example, a schedule of 3 adds the every-x-days text with 3 filled in after
				// the date; 0 adds nothing.
				int schedule=c.getColSchedule();	//number of days between alarms
				if (schedule>0) {
					date+= " (" + String.format(getString(R.string.format_every_x_days), schedule) + ")";
				}
				wDate.setText(date);
			}

			//Safe alarm?
			view.findViewById(R.id.safe).setVisibility(c.getColSafeAlarm()?View.VISIBLE:View.INVISIBLE);
		
			
			//Get profile name
			TextView tw = (TextView)view.findViewById(R.id.profile);
			// Shows the name of the profile linked to this alarm.
			tw.setText(c.getColProfileName());
			
		}
	}
    
}
