package me.dahi.core.engine;

import android.speech.SpeechRecognizer;

import com.nuance.nmdp.speechkit.SpeechKit;

import java.util.Map;

import okhttp3.MediaType;

/**
 * Engine state shared by the request tasks, the controllers and the recognisers.
 */
public class StaticVariables {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Dialog server base; "/callBeginning" and "/callCommon" are appended. */
    public static String URL = "http://server.example/api/dialog";
    public static String agreementUrl = "http://server.example/api/agreement";
    public static String ttsURL = "http://server.example/api/tts?lang={language}&q={query}";

    public static IController CurrentController;
    static DahiController dahiController;
    public static NewDahiController newDahiController;

    /** Language abbreviation -> {locale, language name}; built by StaticFunctions.createLangMap. */
    public static Map<String, String[]> LangMap;

    public static String default_lang_code = "tr";
    public static String default_lang_iso = "tr-TR";
    public static String cancelSentence = "İşlem iptal edildi.";

    public static String firstName = "";
    public static String nickName = "";

    public static boolean listening = false;
    public static boolean play_after_error = false;
    public static boolean use_background = false;
    public static boolean progressOnHttpPost = false;
    public static boolean progressOnSearchPost = false;

    public static SpeechRecognizer recognizer;
    public static RecognitionSphinx recognitionSphinx;
    static RecognitionBackground recognitionBackground;
    public static SpeechKit speechKit;
    public static Voice voice;

    /**
     * Sets the controller the engine reports to, builds the language map and creates the
     * response controllers that are still missing.
     */
    public static void init(IController controller) {
        CurrentController = controller;
        StaticFunctions.createLangMap();
        if (dahiController == null)
            dahiController = new DahiController();
        if (newDahiController == null)
            newDahiController = new NewDahiController();
    }
}
