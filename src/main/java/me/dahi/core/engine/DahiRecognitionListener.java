/*
 * Drives Android's SpeechRecognizer for one utterance at a time. listen builds a free-form
 * recognition intent in the default language, creates the shared recognizer on first use, stops
 * any speech output, takes transient audio focus and starts listening. The callbacks update the
 * controller's views and the shared listening flag. The first result goes to callAction, after
 * which the recognizer is destroyed so the next listen creates a new one. The static helpers
 * cancel recognition, may resume background recognition, and end a dialogue by resetting DahiNode.
 */
package me.dahi.core.engine;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class DahiRecognitionListener implements RecognitionListener {
	private Voice voice;
	private AudioManager manager;
	private int seven_counter;

	/**
	 * Initializes StaticVariables with this controller only when none is set, so a later listener
	 * does not replace the existing controller.
	 */
	public DahiRecognitionListener(IController controller
	)
	{
		if (StaticVariables.CurrentController == null)
			StaticVariables.init(controller);


	}

	public void onBeginningOfSpeech() {
		Log.d("RecognitionListener", "onBeginningOfSpeech");
	}

	@Override
	public void onBufferReceived(byte[] buffer) {

	}

	@Override
	public void onEndOfSpeech() {
		Log.d("RecognitionListener", "onEndOfSpeech");
	}
	@Override
	public void onError(int errorCode) {
		// Errors are reported only while listening, except server errors, which are always
		// reported.
		if(StaticVariables.listening || errorCode==SpeechRecognizer.ERROR_SERVER){
			StaticVariables.CurrentController.setNotListenViews();
			StaticVariables.CurrentController.onError(errorCode);
			StaticVariables.listening=false;
		}
	}
	public void listen()
	{
		try {
			Log.d("RecognitionListener", "listen called creating new intent");
			Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
					StaticVariables.CurrentController.getApplicationContext().getPackageName());
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
					StaticVariables.default_lang_iso);

			// Up to 10 candidates are requested, but onResults uses only the first.
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
					10);
			if (StaticVariables.recognizer == null) {
				Log.d("RecognitionListener", "recognizer=null creating new recognizer");
				StaticVariables.recognizer = SpeechRecognizer.createSpeechRecognizer(StaticVariables.CurrentController.getApplicationContext());
				StaticVariables.recognizer.setRecognitionListener(this);
			}
			Log.d("RecognitionListener", "intent created");
			voice = StaticVariables.voice;
			if (voice != null && voice.iAmSpeaking) {
				Log.d("RecognitionListener", "voice detected stopping voice");
				voice.stop();
				try {
					// Blocks the calling thread for 500 ms after stopping speech, before
					// recognition starts.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.d("RecognitionListener", "Sleep interrupted");
				}
			}
			manager = (AudioManager) StaticVariables.CurrentController.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			manager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			StaticVariables.listening = true;
			StaticVariables.recognizer.startListening(recognizerIntent);
		}
		catch (Exception e)
		{
			// On any failure the recognizer is cancelled and listening cleared, but the recognizer
			// object is kept for the next listen.
			Log.d("RecognitionListener", "Exception handled recognizer cancel");
			if(StaticVariables.recognizer!=null)
			{
				StaticVariables.recognizer.cancel();
				StaticVariables.listening=false;
			}
			e.printStackTrace();
		}
	}
	@Override
	public void onEvent(int eventType, Bundle params) {
		Log.d("RecognitionListener", "onEvent:" + eventType);
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Log.d("RecognitionListener", "onPartialResults");
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Log.d("RecognitionListener", "onReadyForSpeech");
			seven_counter=0;
			StaticVariables.CurrentController.setListenViews();
			StaticVariables.listening=true;
		
	}

	@Override
	public void onResults(Bundle results) {
	
			// The flag and views are cleared before callAction, so any listen that callAction
			// starts sees a stopped state.
			StaticVariables.listening=false;
			StaticVariables.CurrentController.setNotListenViews();
		ArrayList<String> textMatchList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (textMatchList != null) {
			if (textMatchList.size() > 0) {
				Log.d("RecognitionListener", "Result : " + textMatchList.get(0));
				StaticVariables.CurrentController.callAction(textMatchList.get(0));
			}
		}
		// Destroying the recognizer after each result forces listen to create and register a new
		// one.
		StaticVariables.recognizer.destroy();
		StaticVariables.recognizer=null;
	}

	@Override
	public void onRmsChanged(float rmsdB) {

	}

	public static boolean isListening()
	{
		return StaticVariables.listening;
	}

	/**
	 * Cancels only while listening, clearing play_after_error first. Background recognition
	 * resumes when requested, and the views are reset in every case.
	 */
	public static void stopListening(boolean start_background)
	{

		if(StaticVariables.listening)
		{
			StaticVariables.play_after_error=false;
			StaticVariables.recognizer.cancel();
			StaticVariables.listening=false;

		}

		if(StaticVariables.recognitionSphinx!=null&& start_background)StaticVariables.recognitionSphinx.listen();
		StaticVariables.CurrentController.setNotListenViews();
	}

	/**
	 * Stops, cancels and destroys the recognizer, so the next listen creates a new one; listening
	 * is cleared even when no recognizer exists.
	 */
	public static void cancelImmediate()
	{
		if(StaticVariables.recognizer!=null)
		{
			Log.i("DahiRecognitionListener","recognizer will cancel");
			StaticVariables.recognizer.stopListening();
			StaticVariables.recognizer.cancel();
			StaticVariables.recognizer.destroy();
			StaticVariables.recognizer=null;
		}
		StaticVariables.listening=false;
	}
	/**
	 * Ends the dialogue: optionally stops the voice and reports onDoneVoice, then stops listening,
	 * then resets DahiNode, which clears the stored node and ask count.
	 */
	public static void stopFlow(boolean start_background,boolean stop_voice)
	{
			if(StaticVariables.voice!=null && stop_voice)
			{
				StaticVariables.voice.stop();
				if(StaticVariables.CurrentController !=null) StaticVariables.CurrentController.onDoneVoice();
			}
			DahiRecognitionListener.stopListening(start_background);
		    DahiNode.reset();
	}

	public static void setUseBackgroundRecognition(boolean b)
	{
		StaticVariables.use_background=b;
	}

}
