/*
 * Speaks one text, taken from the "SayBackground" extra, through Android TextToSpeech and then
 * stops itself. onStartCommand stores the text and creates the engine on the first start. onInit
 * then chooses language and speech rate from ThiemoParameter, records the current music volume,
 * applies a wanted volume if one is set, and speaks after a 200 ms delay. The listener's onDone,
 * also used for errors and failed setup, clears ThiemoRunningActivity.activityVoice, restores the
 * recorded volume if it was changed, and calls stopSelf, whose onDestroy shuts the engine down.
 */
package de.garlevik.www.haussteuerung;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class ServiceTTS extends Service implements TextToSpeech.OnInitListener {

	private ThiemoParameter thiemoParameter;
	private Context context;
	/**
	 * Set only when onInit changed the volume, so onDone restores it only in that case.
	 */
	private boolean audioChanged = false;
	private TextToSpeech mTts;
	/**
	 * Holds the text of the latest command; it is read when speech actually starts.
	 */
	private String spokenText;
	private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String s) {
		}

		@Override
		public void onDone(String s) {
			ThiemoRunningActivity.activityVoice = false;
			if (audioChanged) {
				// restore the volume that was active before speaking
				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null) {
					// Restores the value that onInit stored through setIpAudioCurrent before it
					// raised or lowered the volume.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, thiemoParameter.getIpAudioCurrent(), AudioManager.FLAG_SHOW_UI);
				}
			}
			stopSelf();
		}

		@Override
		public void onError(String s) {
			// Finishes as after a spoken utterance: flag reset, volume restored, service stopped.
			onDone(s);
		}
	};

	@Override
	public void onCreate() {
		context = getApplicationContext();
		thiemoParameter = new ThiemoParameter(context, 2);

	}

	@Override
	public void onInit(int status) {
		int sdkInt = Build.VERSION.SDK_INT;
		int result = TextToSpeech.LANG_NOT_SUPPORTED;
		if (status == TextToSpeech.SUCCESS) {
			// German only when the setting equals R.string.german; any other value selects
			// English.
			if (thiemoParameter.getIpLanguage().equals(context.getString(R.string.german))) {

				result = mTts.setLanguage(Locale.GERMAN);
			} else {

				result = mTts.setLanguage(Locale.ENGLISH);
			}

			String speechSpeed = thiemoParameter.getIpSpeed();
			// Matching ignores case, so "FAST" gives 1.5; an unknown value falls back to 1 like
			// normal.
			if (speechSpeed.equalsIgnoreCase(context.getString(R.string.fast))) {
				mTts.setSpeechRate(1.5f);
			} else if (speechSpeed.equalsIgnoreCase(context.getString(R.string.slow)))
				mTts.setSpeechRate(0.7f);
			else if (speechSpeed.equalsIgnoreCase(context.getString(R.string.normal)))
				mTts.setSpeechRate(1f);
			else {
				mTts.setSpeechRate(1f);
			}

			// With no usable language the service finishes without speaking, and audioChanged is
			// still false, so the volume is left alone.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				mProgressListener.onDone(null);
				return;
			}

			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				// The current volume is saved before any change so that onDone can put it back.
				thiemoParameter.setIpAudioMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				thiemoParameter.setIpAudioCurrent(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}

			// 0 means no wanted volume; resetting it to 0 afterwards limits a wanted volume to
			// this one utterance.
			if (thiemoParameter.getIpAudioWanted() != 0) {
				audioChanged = true;
				if (audioManager != null) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, thiemoParameter.getIpAudioWanted(), AudioManager.FLAG_SHOW_UI);
				}
			}
			thiemoParameter.setIpAudioWanted(0);

			// Before Lollipop the map-based speak overload is used; both branches wait 200 ms
			// before speaking.
			if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
				final HashMap params = new HashMap();
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						mTts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, params);
					}
				}, 200);

			} else {
				final CharSequence cs = spokenText;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							mTts.speak(cs, TextToSpeech.QUEUE_FLUSH, null, "MessageID");
						}
						// The listener set in onStartCommand is set again after speak is called.
						mTts.setOnUtteranceProgressListener(mProgressListener);
					}
				}, 200);
			}
		} else {
			mProgressListener.onDone(null);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			spokenText = intent.getStringExtra("SayBackground");
		}
		// One engine per service instance; onInit speaks whatever spokenText holds at that moment,
		// an engine already up speaks a later text at once.
		if (mTts == null) {
			mTts = new TextToSpeech(this, this);
			mTts.setOnUtteranceProgressListener(mProgressListener);
		} else {
			HashMap<String, String> params = new HashMap<>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageID");
			// With the engine already up, QUEUE_FLUSH drops anything still queued and speaks the
			// new text at once.
			mTts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, params);
		}

		// Not restarted after the process is killed: a restart has no text to speak.
		return START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		if (mTts != null) {
			//do shutdown
			mTts.stop();
			// stop ends any current speech before shutdown releases the engine.
			mTts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
