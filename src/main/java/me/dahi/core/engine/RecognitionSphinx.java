package me.dahi.core.engine;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Placeholder for keyword recognition with sphinx.<br>
 * It only registers itself in StaticVariables; listening and stopping do nothing.
 *
 */

public class RecognitionSphinx{

    public static final String KWS_SEARCH = "wakeup";

    /* Keyword we are looking for to activate recognition */
    private String KEYPHRASE = "be needing that";


    private IController controller;
    private String TAG = "MyLog";

    private HashMap<String, Integer> captions=new HashMap<String, Integer>();

    interface SphinxController {
        void detected();
    }

    /**
     * Registers itself in StaticVariables and turns on background use; the key phrase is only
     * stored.
     */
    public RecognitionSphinx(IController context, String keyphrase) {
        super();
        // KWS_SEARCH is captioned as 0.
        captions.put(KWS_SEARCH, 0);
        this.controller=context;
        KEYPHRASE=keyphrase;
        StaticVariables.init(context);
        StaticVariables.recognitionSphinx = this;
        StaticVariables.use_background = true;

    }


    public void setupRecognizer(File assetsDir) throws IOException {
        //does nothing
    }
    public void listen(){
		//does nothing
	}

     public void stop()
     {
         //does nothing
     }
    public void shutdown(){
        //does nothing
    }

}
