/*
 * Carries a fired alarm's id, type, times, test flag and wake lock id through an intent as a
 * Parcelable. The Alarm constructor copies the values, writeToParcel writes them in a fixed order,
 * and CREATOR rebuilds the object through the Parcel constructor, which reads them back in that
 * same order. The boolean travels as an int.
 */
package com.solvinex.android.gentlealarm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of the fired alarm, handed from Receiver_Alarm to Activity_AlarmAlert as the extra
 * "com.solvinex.android.gentlealarm.EXTRA_ALARM" and kept in App.mAlarmIntentInfo. It is needed
 * because the scheduled-alarm state already describes the next alarm once the receiver has run.
 * The class is public so that Parcel can read CREATOR by reflection.
 */
public class AlarmIntentInfo implements Parcelable
{
	long mAlarmId;
	/**
	 * Stored as an ordinal, so reordering Alarm.AlarmType changes what a parcel's number means.
	 */
	int mAlarmType;				// Alarm.AlarmType ordinal
	long mAlarmTime;
	long mAlarmDisplayTime;
	boolean mAlarmPlayAsTest;
	int mAlarmWakeLockId;		// id handed over to the alert activity, which releases it

	AlarmIntentInfo(Alarm alarm, int wakeLockId)
	{
		mAlarmId = alarm.getAlarmId();
		mAlarmType = alarm.getAlarmType().ordinal();
		mAlarmTime = alarm.getAlarmTime();
		mAlarmDisplayTime = alarm.getAlarmDisplayTime();
		mAlarmPlayAsTest = alarm.isPlayAsTest();
		mAlarmWakeLockId = wakeLockId;
	}

	// reads the fields back in the order writeToParcel writes them
	AlarmIntentInfo(Parcel in)
	{
		mAlarmId = in.readLong();
		mAlarmType = in.readInt();
		mAlarmTime = in.readLong();
		mAlarmDisplayTime = in.readLong();
		// 1 reads as true, any other value as false.
		mAlarmPlayAsTest = (in.readInt() == 1);
		mAlarmWakeLockId = in.readInt();
	}

	@Override
	public int describeContents()
	{
		// 0: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeLong(mAlarmId);
		out.writeInt(mAlarmType);
		out.writeLong(mAlarmTime);
		out.writeLong(mAlarmDisplayTime);
		out.writeInt(mAlarmPlayAsTest ? 1 : 0);
		out.writeInt(mAlarmWakeLockId);
	}

	/**
	 * Parcel finds the creator by the exact name CREATOR, so the field must stay public, static
	 * and named like this.
	 */
	public static final Parcelable.Creator<AlarmIntentInfo> CREATOR = new Parcelable.Creator<AlarmIntentInfo>()
	{
		public AlarmIntentInfo createFromParcel(Parcel in)
		{
			return new AlarmIntentInfo(in);
		}

		public AlarmIntentInfo[] newArray(int size)
		{
			return new AlarmIntentInfo[size];
		}
	};
}
