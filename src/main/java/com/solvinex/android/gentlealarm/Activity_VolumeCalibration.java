package com.solvinex.android.gentlealarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Lets the user find the loudest acceptable level (stored as "max_vol", 0.1..1.0) and the
 * quietest audible level ("min_vol", above 0 up to 0.01) while the default alarm sound plays at
 * that raw gain. Save stores both and rebuilds the players' volume table
 * (AudioPlayer.calibrate).
 */
public class Activity_VolumeCalibration extends Activity {

	/**
	 * Gains set by the reset button; the bars only show them after rounding to their steps.
	 */
	private static final float DEFAULT_MIN = 0.0006f;
	private static final float DEFAULT_MAX = 0.7f;

	// max: linear 0.1..1.0 in steps of 0.01
	private static final int MAX_STEPS = 90;
	// min: logarithmic, 25 steps per decade from 0.000001 to 0.01
	private static final int MIN_STEPS = 100;
	private static final float MIN_TOP = 0.01f;
	private static final float MIN_STEPS_PER_DECADE = 25f;

	/**
	 * Values of mPlaying: which level the test sound is playing, or none.
	 */
	private static final int NONE = -1;
	private static final int LOUDEST = 0;
	private static final int QUIETEST = 1;

	private Media mMedia;
	private int mPlaying = NONE;

	private SeekBar mwMax;
	private SeekBar mwMin;
	private TextView mwMaxValue;
	private TextView mwMinValue;
	private Button mwMaxTest;
	private Button mwMinTest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		App.updateConfigLang(this);

		setContentView(R.layout.volume_calibration);
		setRequestedOrientation(Activity_DialogOrientation.getOrientation(Preferences.getPrefOrientation(this, App.getCurrentActivity())));

		int brightness = getIntent().getIntExtra("brightness", 0);
		if (brightness > 0) {
			App.setDisplayHardwareBrightness(brightness, getWindow());
		}

		mMedia = new Media(this, Media.MediaID.CALIB, Media.getPreferredAudioStream(this), false);

		mwMax = (SeekBar)findViewById(R.id.calib_max);
		mwMin = (SeekBar)findViewById(R.id.calib_min);
		mwMaxValue = (TextView)findViewById(R.id.calib_max_value);
		mwMinValue = (TextView)findViewById(R.id.calib_min_value);
		mwMaxTest = (Button)findViewById(R.id.calib_max_test);
		mwMinTest = (Button)findViewById(R.id.calib_min_test);

		mwMax.setMax(MAX_STEPS);
		mwMin.setMax(MIN_STEPS);
		// Stored gains outside a bar's range are clamped to its ends by the conversion.
		mwMax.setProgress(maxToProgress(Preferences.getPrefMaxVol(this)));
		mwMin.setProgress(minToProgress(Preferences.getPrefMinVol(this)));
		updateLabels();

		mwMax.setOnSeekBarChangeListener(new LevelListener(LOUDEST));
		mwMin.setOnSeekBarChangeListener(new LevelListener(QUIETEST));

		mwMaxTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSound(LOUDEST);
			}
		});
		mwMinTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSound(QUIETEST);
			}
		});

		findViewById(R.id.calib_reset).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mwMax.setProgress(maxToProgress(DEFAULT_MAX));
				mwMin.setProgress(minToProgress(DEFAULT_MIN));
				updateLabels();
			}
		});
		findViewById(R.id.calib_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.calib_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopSound();
				Preferences.setPrefMaxVol(Activity_VolumeCalibration.this, progressToMax(mwMax.getProgress()));
				Preferences.setPrefMinVol(Activity_VolumeCalibration.this, progressToMin(mwMin.getProgress()));
				AudioPlayer.calibrate(Activity_VolumeCalibration.this);
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		Log.i(getClass(), "onPause");
		// the test tone raised the stream volume: stopping restores it
		stopSound();
		super.onPause();
	}

	private class LevelListener implements SeekBar.OnSeekBarChangeListener {
		private final int mLevel;

		LevelListener(int level) {
			mLevel = level;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateLabels();
			// Only the level that is sounding changes the volume; moving the other bar just
			// updates the labels.
			if (mPlaying == mLevel) {
				mMedia.setTestSoundVolume(getGain(mLevel));
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// dragging plays the level being set
			if (mPlaying != mLevel) {
				playSound(mLevel);
			}
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private void toggleSound(int level) {
		if (mPlaying == level) {
			stopSound();
		} else {
			playSound(level);
		}
	}

	private void playSound(int level) {
		// The sound starts only when silent; otherwise the running sound takes the new gain, so
		// switching levels does not restart it.
		if (mPlaying == NONE) {
			mMedia.startTestSound(getGain(level));
		} else {
			mMedia.setTestSoundVolume(getGain(level));
		}
		mPlaying = level;
		updateButtons();
	}

	private void stopSound() {
		if (mPlaying != NONE) {
			mMedia.stop(0, 0);
			mPlaying = NONE;
			updateButtons();
		}
	}

	private float getGain(int level) {
		return level == LOUDEST ? progressToMax(mwMax.getProgress()) : progressToMin(mwMin.getProgress());
	}

	private void updateButtons() {
		mwMaxTest.setText(mPlaying == LOUDEST ? R.string.calib_stop : R.string.calib_test);
		mwMinTest.setText(mPlaying == QUIETEST ? R.string.calib_stop : R.string.calib_test);
	}

	private void updateLabels() {
		// The maximum is shown as a whole percent: progress 60 gives 0.7, shown as "70 %".
		mwMaxValue.setText(String.format(Locale.getDefault(), "%.0f %%", progressToMax(mwMax.getProgress()) * 100f));
		// The minimum is shown with four decimals: progress 100 gives 0.01, shown as "1.0000 %";
		// progress 50 gives 0.0001, shown as "0.0100 %".
		mwMinValue.setText(String.format(Locale.getDefault(), "%.4f %%", progressToMin(mwMin.getProgress()) * 100f));
	}

	static float progressToMax(int progress) {
		// Progress 0 gives 0.1, 60 gives 0.7 and 90 gives 1.0.
		return 0.1f + Math.max(0, Math.min(MAX_STEPS, progress)) / 100f;
	}

	static int maxToProgress(float max) {
		// Inverse of progressToMax: 0.7 rounds to 60. Gains below 0.1 give 0 and gains above 1.0
		// give 90.
		return Math.max(0, Math.min(MAX_STEPS, Math.round((max - 0.1f) * 100f)));
	}

	/** Never 0: AudioPlayer.calibrate divides by the minimum. */
	static float progressToMin(int progress) {
		int p = Math.max(0, Math.min(MIN_STEPS, progress));
		// Each 25 steps below 100 divide by ten: p=100 gives 0.01, p=75 gives 0.001 and p=0 gives
		// 0.000001.
		return MIN_TOP * (float)Math.pow(10.0, (p - MIN_STEPS) / MIN_STEPS_PER_DECADE);
	}

	static int minToProgress(float min) {
		// A gain of zero or less maps to the lowest step, since its logarithm is undefined.
		if (min <= 0f) return 0;
		// Rounds to the nearest step, so a round trip is not exact: 0.0006 gives 100 +
		// 25·log10(0.06) ≈ 69.45, i.e. 69, which progressToMin turns back into about 0.000575.
		int p = Math.round(MIN_STEPS + MIN_STEPS_PER_DECADE * (float)Math.log10(min / MIN_TOP));
		return Math.max(0, Math.min(MIN_STEPS, p));
	}
}
