package me.dahi.core.engine;

import android.util.Log;

import com.nuance.nmdp.speechkit.SpeechKit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The basic static functions.Between all classes in different locations.<br>
 *
 */
class StaticFunctions
{
	/**
	 * Get the speech kit .First null check the current speech kit,if that is null than initialize it.Then return the speech kit.
	 * @return
	 */
	protected static SpeechKit getSpeechKit()
	{
		if(StaticVariables.speechKit==null)
			StaticFunctions.initializeSpeechKit();
		return StaticVariables.speechKit;
	}
	
	/**
	 * init the speeh kit when it's null
	 */
	protected static void initializeSpeechKit()
	{ 
		// Needs CurrentController to be set, as done by StaticVariables.init.
		SpeechKitInfo info = StaticVariables.CurrentController.getSpeechKitInfo();
		StaticVariables.speechKit = SpeechKit.initialize(StaticVariables.CurrentController.getApplicationContext(), info.app_id, info.server,info.port, info.ssl, info.key);
		// Connects right after initialization, so callers get a kit ready to use.
		StaticVariables.speechKit.connect();
	}
	
	/**
	 * Creates the language map in StaticVariables.LangMap: abbreviation -> <b>String[]</b>{locale, language name}.
	 */
	protected static void createLangMap()
	{
		// Built only once; later calls keep the existing map.
		if(StaticVariables.LangMap==null)
		{
			StaticVariables.LangMap = new HashMap<String,String[]>();
			StaticVariables.LangMap.put("tr", new String[]{"tr_TR","Turkish"});
			StaticVariables.LangMap.put("en", new String[]{"en_US","English"});
			StaticVariables.LangMap.put("fr", new String[]{"fr_FR","French"});
			StaticVariables.LangMap.put("de", new String[]{"de_DE","German"});
			StaticVariables.LangMap.put("es", new String[]{"es_ES","Spanish"});
			StaticVariables.LangMap.put("it", new String[]{"it_IT","Italian"});
			StaticVariables.LangMap.put("el", new String[]{"el_GR","Greek"});
			StaticVariables.LangMap.put("zh", new String[]{"zh_CN","Chinese"});
			StaticVariables.LangMap.put("ar", new String[]{"ar_SA","Arabic"});
			StaticVariables.LangMap.put("ru", new String[]{"ru_RU","Russian"});
		}
	}
	
	
	/**
	 * Replaces text in the serialized JSON, keys included, and parses it again; a replacement that
	 * breaks the JSON makes this throw.
	 */
	protected static JSONObject replace(JSONObject node,String from,String to) throws JSONException
	{
		Log.d("dahi replace", from + " " + to);
		String replaced=node.toString().replace(from, to);
		return new JSONObject(replaced);
	}
}
