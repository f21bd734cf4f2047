package me.dahi.core.engine;

import android.os.Handler;
import android.util.Log;

import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;

import java.util.List;

/**
 * This .java class handles the background recognition.<br>
 * It keeps listening with the nuance recognizer and notifies the controller when one of the keywords is heard.
 *
 */
class RecognitionBackground implements Recognizer.Listener
{
	private SpeechKit kit;
	private Recognizer recognizer;
	private IController controller;
	private List<String> keywords;
	
	/**
	 * set the variables and controller
	 */
	public RecognitionBackground(IController controller, List<String> keywords)
	{
		this.keywords = keywords;
		this.controller = controller;
		StaticVariables.init(controller);
		StaticVariables.recognitionBackground = this;
		StaticVariables.use_background = true;
		this.kit = StaticFunctions.getSpeechKit();
	}
	
	
	/**
	 * Recognize with a dictation recognizer in tr_TR.
	 * If the speech kit is not usable, it is initialized again first.
	 */
	public void listen()
	{
		try
		{
			recognizer = this.kit.createRecognizer(Recognizer.RecognizerType.Dictation, 1, "tr_TR", this, new Handler());
		}
		catch(IllegalStateException e)
		{
			// Rebuilding the kit once after IllegalStateException; a second failure propagates.
			StaticFunctions.initializeSpeechKit();
			this.kit = StaticVariables.speechKit;
			recognizer = this.kit.createRecognizer(Recognizer.RecognizerType.Dictation, 1, "tr_TR", this, new Handler());
		}
		recognizer.start();
	}
	
	
	/**
	 * This function stops listen and release,after sleeping half a second it is listening again
	 */
	private void restart() 
	{
		this.stopListening();
		try {Thread.sleep(500);} catch (InterruptedException e) {Log.i("Recognition Service","interrupted"); }
		this.kit = StaticVariables.speechKit;
		this.listen();
	}
	/**
	 * This function stop listen,and release
	 */
	public void stopListening()
	{
		if(recognizer != null)
		{
			try
			{
				recognizer.cancel();
				recognizer = null;
			} 
			catch (Exception e)
			{
				Log.e("Recognition Service","stopListening : " + e.getMessage());
			}
			// The kit is released and rebuilt on every stop, so a later listen uses a fresh
			// session.
			StaticVariables.speechKit.release();
			StaticFunctions.initializeSpeechKit();
		}
	}
	
	
	@Override
	public void onRecordingBegin(Recognizer recognizer)
	{
		Log.i("Recognition Service","beginning");
	}
	@Override
	public void onRecordingDone(Recognizer recognizer)
	{
		Log.i("Recognition Service","processing");
	}
	@Override
	public void onResults(Recognizer recognizer, Recognition recognition)
	{
		String result = recognition.getResult(0).getText().toLowerCase();
		Log.i("Recognition Service", "result : " + result);
		boolean found = false;
		// Keywords are matched against the lowercased text in list order; the first match wins.
		for (String key : this.keywords)
		{
			if(result.contains(key))
			{
				this.stopListening();
				this.controller.keywordDetected(key);
				found = true;
				break;
			}
		}
		if(!found) restart();
	}


	@Override
	public void onError(Recognizer recognizer, SpeechError speechError)
	{
		final int errorCode = speechError.getErrorCode();
        Log.i("Recognition Service","error " + errorCode + ":" + speechError.getErrorDetail());
		// Error code 5 ends the loop; every other error restarts listening.
		if(errorCode != 5)restart();
	}

}
