/*
 * Speaks text by playing audio fetched from a templated TTS URL with Android MediaPlayer. speak
 * cleans the text, cuts anything over 90 characters into word-aligned chunks, plays the first
 * chunk and queues the rest in pending_list. Each onPrepared callback takes the next queued chunk,
 * prepares a player for it and chains it with setNextMediaPlayer, keeping it in pending_players.
 * onCompletion moves player to that next one and reports the end only after the last chunk. speak
 * saves lang and flags, and every later chunk and callback reuses them.
 */
package me.dahi.core.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.nuance.nmdp.speechkit.SpeechError;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text to speech playback through a TTS URL.<br>
 * The URL is taken from StaticVariables.ttsURL, where "{language}" and "{query}" are replaced.<br>
 * Long texts are split into chunks which are played one after another.
**/
class OldVoice  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{

	private Voice voice;
	private MediaPlayer player;
	/**
	 * Players already prepared and chained behind the current one, in play order; onCompletion
	 * takes them from the front.
	 */
	private List<MediaPlayer> pending_players;
	private List<String> pending_list;
	private String lang;
	private Object flags;
	/**
	 * Set when a new first player starts and cleared on the next onPrepared, so onSpeakingBegin is
	 * reported once per speak.
	 */
	@SuppressWarnings("boxing")
	boolean first;
	public OldVoice(Voice voice)
	{
		this.voice = voice;
		this.player = null;
		this.pending_list = new ArrayList<String>();
		this.pending_players = new ArrayList<MediaPlayer>();
		this.first = false;
	}
	
	
	/**
	 * After lowercasing and collapsing space runs, keeps only the characters in charset (q, w and
	 * x are not in it) and turns every other character into a space; "Merhaba, Dünya!" gives
	 * "merhaba  dünya", with the comma becoming a second space.
	 */
	private String cleanStringForGoogleVoice(String s)
	{
		String out = "";
		String charset = " abcçdefgğhıijklmnoöprsştuüvyz1234567890";
		s = " " + s.toLowerCase().replaceAll("( )+"," ") + " ";
		for(int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			if(charset.indexOf(c) >= 0) out += c;
			else out += " ";
		}
		return out.trim();
	}
	/**
	 * 
	 * @param what text to speak
	 * @param _lang language put into the TTS URL
	 * @param _flags passed back to the speaking callbacks
	 */
	@SuppressWarnings("boxing")
	public void speak(String what,String _lang ,Object _flags)
	{
		
		flags = _flags;		
		lang = _lang;
		String temp;
		String cleaned = cleanStringForGoogleVoice(what.toLowerCase());
		if(cleaned.length()>90)
		{
			// Each window of 89 characters is cut back to its last space, and i is set so that
			// after i+=90 the next window starts at that space; with 200 characters and the first
			// window's last space at 80, i becomes -10, then 80.
			for(int i=0;i<cleaned.length();i+=90)
			{
				if(i+89 < cleaned.length())
				{
					String chunk = cleaned.substring(i, i+89);
					temp = chunk.substring(0, chunk.lastIndexOf(32));
					i = (i-90) + chunk.lastIndexOf(32);
				}
				else
				{
					temp = cleaned.substring(i, cleaned.length());
				}
				this.pending_list.add(temp);
			}
			// The first chunk plays now; the rest stay queued for onPrepared.
			cleaned = this.pending_list.remove(0);
		}
		URI uri;
		try {
			String url = StaticVariables.ttsURL.replace("{language}", _lang);
			url = url.replace("{query}", cleaned);
			// The whole URL, template included, is lowercased, and only spaces are escaped as %20
			// before parsing.
			uri = new URI(url.toLowerCase().replace(" ", "%20")) ;
			this.playURL(uri);
		}
		catch (URISyntaxException e)
		{
			// A URL that fails to parse ends speaking at once with an error of code 0 and null
			// detail.
			voice.onSpeakingDone(null,"", new SpeechError(){
				public int getErrorCode(){return 0;}
				public String getErrorDetail(){return null;}
				public String getSuggestion(){return null;}
			},flags);
		}
	}
	
	
	/**
	 * Builds the URL for a queued chunk with the lang saved by speak; returns null after reporting
	 * a parse error.
	 */
	private URI getURI(String s)
	{
		String cleaned = cleanStringForGoogleVoice(s.toLowerCase());
		URI uri = null;
		try {
			String url = StaticVariables.ttsURL.replace("{language}", lang);
			url = url.replace("{query}", cleaned);
			uri = new URI(url.toLowerCase().replace(" ", "%20")) ;
		}
		catch (URISyntaxException e)
		{
			uri=null;
			voice.onSpeakingDone(null,"", new SpeechError(){
				public int getErrorCode(){return 0;}
				public String getErrorDetail(){return null;}
				public String getSuggestion(){return null;}
			},flags);
		}
		return uri;
	}
	
	
	
	private void playURL(URI uri)
	{
		 try
		 {
			// A new player is made only when none exists or the current one is not playing;
			// otherwise this URL is dropped and nothing new plays.
			if( (this.player==null) || (this.player!=null && !this.player.isPlaying()))
			{
				if(uri != null)
				{
					this.player = new MediaPlayer();
					this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					this.player.setDataSource(uri.toASCIIString());
					// prepare is synchronous, so start can follow at once; first is set so the
					// begin callback fires once.
					this.player.prepare();
					this.player.start();
					this.player.setOnCompletionListener(this);
					this.first = true;
					this.player.setOnPreparedListener(this);
				}
			}
		} 
		 catch (Exception e) { voice.onSpeakingDone(null,"", new SpeechError(){
				public int getErrorCode(){return 0;}
				public String getErrorDetail(){return null;}
				public String getSuggestion(){return null;}
			},flags);}
	}
	
	
	
	@SuppressWarnings("boxing")
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		Log.d("dahi", "onPrepared");
		if(this.first)
		{
			this.first = false;
			voice.onSpeakingBegin(null,"", flags);
		}
		// Takes only the front chunk per callback, so chunks play in the order speak queued them.
		if(this.pending_list.size()>0)
		{
			URI uri = this.getURI(this.pending_list.remove(0));
			if(uri == null)
			{
				this.stopPlaying(false);
				voice.onSpeakingDone(null,"", new SpeechError(){
				public int getErrorCode(){return 0;}
				public String getErrorDetail(){return null;}
				public String getSuggestion(){return null;}
			},flags);
			}
			else
			{
				try
				{
					MediaPlayer next = new MediaPlayer();
					next.setAudioStreamType(AudioManager.STREAM_MUSIC);
					next.setDataSource(uri.toASCIIString());
					next.prepare();
					// setNextMediaPlayer makes mp hand over to next when it ends, without a gap.
					mp.setNextMediaPlayer(next);
			    	this.pending_players.add(next);
			    	next.setOnCompletionListener(this);
			    	next.setOnPreparedListener(this);
				}
				catch(Exception e)
				{
					this.stopPlaying(false);
					voice.onSpeakingDone(null,"", new SpeechError(){
						public int getErrorCode(){return 0;}
						public String getErrorDetail(){return null;}
						public String getSuggestion(){return null;}
						},flags);
				}
			}
		}
	}
	
	
	
	/**
	 * This function stop text to speech and clear the all the pending_players.
	 */
    protected void stopPlaying(boolean notify)
    {
    	// Acts only when a player exists: the current one is stopped and released, and every
    	// queued chunk and chained player is dropped; any exception is logged and ignored.
    	try
    	{
        	if(this.player!=null)
        	{
    	        this.player.stop();
    	        this.player.release();
    	        this.player=null;
    	        this.pending_list.clear();
    	        for(MediaPlayer pending : this.pending_players) pending.release();
    	        this.pending_players.clear();
        	}
    	}
    	catch(Exception e)
    	{
    		Log.d("dahi voice", "get an exception");
    	}
    }


	@Override
	public void onCompletion(MediaPlayer mediaPlayer) 
	{
		// With queued players left, the finished one is released and the next becomes current;
		// the last one is released too, and only then is speaking reported done.
		if(this.pending_players.size()>0)
		{
			mediaPlayer.release();
			// The next chained player becomes current, so stopPlaying can still stop it.
			this.player = this.pending_players.remove(0);
		}
		else
		{
			mediaPlayer.release();
			this.player = null;
			voice.onSpeakingDone(null,"", null,flags);
		}
	}

}
