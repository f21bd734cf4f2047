/*
 * Keeps a voice assistant reachable outside its screens as a sticky service. An offline keyword
 * recognizer listens in the background, and a detected keyword or a headset press plays a chime
 * whose end starts full recognition. Recognized sentences go to a server through AsyncHttpPost,
 * together with contacts, installed apps and a location that StartTask gathers once. Replies come
 * back through the IController callbacks, which queue list items in next_read and carry out calls,
 * alarms, timers and app launches. After each turn the foreground notification is rebuilt from
 * saved preferences, or the service stops when neither background listening nor the headset button
 * is enabled.
 */
package me.dahi.core.demons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dahi.core.AppStaticFunctions;
import me.dahi.core.AppStaticVariables;
import me.dahi.core.PrefManager;
import me.dahi.core.R;
import me.dahi.core.engine.AsyncHttpPost;
import me.dahi.core.engine.DahiRecognitionListener;
import me.dahi.core.engine.IController;
import me.dahi.core.engine.Phone;
import me.dahi.core.engine.RecognitionSphinx;
import me.dahi.core.engine.SpeechKitInfo;
import me.dahi.core.engine.Voice;
import me.dahi.core.lib.Alarm;
import me.dahi.core.lib.Application;
import me.dahi.core.lib.GPS;
import me.dahi.core.permissions.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionService extends Service implements IController, MediaPlayer.OnCompletionListener {

    /**
     * The keyword recognizer is created in onCreate and stopped whenever full recognition starts
     * or the service ends. When background use is on, listen() is called on it again after each
     * turn.
     */
    public RecognitionSphinx recognitionBackground;
    /**
     * Created lazily on first need and then kept; running sessions are ended through its static
     * stopFlow.
     */
    public DahiRecognitionListener listener;

    /**
     * Created once by keywordDetected; this service is its completion listener, so every chime
     * leads to listen().
     */
    MediaPlayer player;

    /**
     * Set only when the GPS object can get a location; callAction adds coordinates only when this
     * is true.
     */
    boolean check_location = false;
    GPS gps;
    /**
     * These stay empty until a fix is known; callAction fills them on first use if StartTask had
     * none, then reuses them.
     */
    String latitude = "" , longitude = "";

    /**
     * Filled by fillExtra on StartTask's worker thread and read by callAction; they are null until
     * that finishes.
     */
    JSONArray contacts = null , apps = null;
    String next_read = null;
    private AudioManager mAudioManager;
    private ComponentName mRemoteControlResponder;

    /**
     * Gathers location, contacts and installed apps off the main thread at creation, so later
     * callAction requests can send them.
     */
    class StartTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {

            gps = new GPS(RecognitionService.this);
            if(gps.canGetLocation()){
                check_location = true;
                if (gps.gotLocation()) {
                    latitude = String.valueOf(gps.getLatitude());
                    longitude = String.valueOf(gps.getLongitude());
                }
            }
            // A pool thread has no Looper by default, so one is prepared for the code below that
            // may need one. It is quit before the thread returns to the pool.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            if (AppStaticFunctions.checkAppRunning(RecognitionService.this))
                PermissionHelper.contactPermission();
            fillExtra(RecognitionService.this);
            Looper.myLooper().quit();
            return null;
        }

    }

    /**
     * Registering the media button receiver lets RemoteControlReceiver get headset presses;
     * onDestroy undoes it. The recognizer is built here so background mode can call listen() on it
     * at once.
     */
    @Override
    public void onCreate() {
        /*Start Looper Task*/
        new StartTask().execute();

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());

        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

        createRecognitionService();

        super.onCreate();
    }

    /**
     * Every start must carry a mode for bindNotification. A null intent, as in a sticky restart
     * after the process was killed, stops the service instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null)
            bindNotification(intent);
        else
            stopSelf();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * "foreground" is a toggle. If a full session is running, it is stopped and the idle
     * background state is restored. Otherwise the keyword recognizer is stopped and the chime
     * opens a new session. "background" only sets up the idle state, and an intent without a mode
     * stops the service.
     */
    public void bindNotification(Intent intent){
        if (intent.hasExtra("mode")) {
            SharedPreferences settings = getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);

            // Refreshed on every start, so later speech follows the current locale and the saved
            // TTS choice.
            Voice.setDefaultLang(getResources().getConfiguration().locale.getLanguage());
            Voice.setDefaultTTS(PrefManager.readArrayPref(settings, "dahi.demons.prefs.tts"));

            String mode = intent.getStringExtra("mode");
            String title_text = "";
            String sub_text = "";

            if(mode.contentEquals("foreground")){
                if(DahiRecognitionListener.isListening()){
                    DahiRecognitionListener.stopFlow(false,true);

                    if(recognitionBackground == null && settings.getBoolean("dahi.demons.prefs.useservice",false)){
                        createRecognitionService();
                    }
                    // This idle-state rule is repeated in the background branch and in callAction.
                    // Background listening gives the auto-wake title, with a headset line added
                    // when a wired headset is in and its preference is on. The headset alone gives
                    // the headset title. With neither, the title stays empty and the service
                    // stops.
                    if(settings.getBoolean("dahi.demons.prefs.useservice",false)){
                        title_text = "Dahi : Otomatik uyanma aktif";
                        recognitionBackground.listen();

                        if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset",false))
                            sub_text = "Kulaklık tuşu aktif";

                    }else if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset",false)){
                        title_text = "Dahi : Kulaklık tuşu aktif";
                    }

                    if(title_text.contentEquals(""))
                        stopSelf();
                    else
                        createNotif(title_text, sub_text);
                }else{
                    if (recognitionBackground != null) {
                        recognitionBackground.stop();
                    }

                    if(listener == null)
                        listener = new DahiRecognitionListener(this);

                    // An empty keyword just plays the chime; onCompletion then calls listen().
                    keywordDetected("");
                }

            }else if(mode.contentEquals("background")){


                if(settings.getBoolean("dahi.demons.prefs.useservice",false)){
                    title_text = "Dahi : Otomatik uyanma aktif";
                    recognitionBackground.listen();

                    if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset",false))
                        sub_text = "Kulaklık tuşu aktif";

                }else if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset",false)){
                    title_text = "Dahi : Kulaklık tuşu aktif";
                }

                if(title_text.contentEquals(""))
                    stopSelf();
                else
                    createNotif(title_text, sub_text);
            }

        } else {
            stopSelf();
        }
    }

    /**
     * Shows or replaces the single foreground notification, id 1. Its close button broadcasts to
     * StopReceiver, which stops this service; request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent across calls.
     */
    private void createNotif(String title_text,String sub_text){

        Intent Stop = new Intent(this, StopReceiver.class);
        PendingIntent PendingStop =
                PendingIntent.getBroadcast(this,
                        0,
                        Stop,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews mContentView = new RemoteViews(getPackageName(),R.layout.notif_headset);
        mContentView.setTextViewText(R.id.notiftitle, title_text);
        mContentView.setTextViewText(R.id.notiftext, sub_text);
        mContentView.setOnClickPendingIntent(R.id.notif_close, PendingStop);

        Notification n = new Notification.Builder(this)
                .setContent(mContentView)
                .setSmallIcon(R.mipmap.headset)
                .build();

        startForeground(
                1,
                n);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        listen();
    }

    /**
     * Contacts become {"text": lower-cased name}, one per map key. Apps become {"text": package
     * name, "otherText": [label]}. A JSONException ends the method early, possibly after contacts
     * were already set.
     */
    private void fillExtra(Context context){

        try {

            JSONArray contacts = new JSONArray();
            Phone phone = new Phone(context);
            Map<String, String> contactList = phone.getContactList();
            for (String contactString : contactList.keySet()) {
                JSONObject contact = new JSONObject();
                contact.put("text",contactString.toLowerCase());
                contacts.put(contact);
            }
            this.contacts = contacts;

            JSONArray apps = new JSONArray();

            Application application = new Application(context);
            List<Application.PInfo> appList = application.getInstalledApps(false);
            for (Application.PInfo pInfo : appList) {

                JSONObject app = new JSONObject();
                app.put("text", pInfo.pname);

                JSONArray nameArray = new JSONArray();
                nameArray.put(pInfo.appname);

                app.put("otherText",nameArray);

                apps.put(app);
            }
            this.apps = apps;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverses onCreate: ends any session, unregisters the media button receiver, then stops the
     * recognizer and releases the chime player.
     */
    @Override
    public void onDestroy() {
        DahiRecognitionListener.stopFlow(false,true);
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        if(recognitionBackground != null)
            recognitionBackground.stop();
        if(player != null)
            player.release();

        super.onDestroy();
    }

    @Override
    public void updateParamView(JSONObject param) {

    }

    /**
     * Joins the items from every message's values into one string to read aloud, skipped for
     * category "playingMovies". For example, items {title:"A", text:"x"} and {title:"B", text:"y"}
     * give "A, x,  B, y,  ". Input that is not a JSONObject, or has no items, leaves next_read
     * untouched.
     */
    @Override
    public void setParamViews(Object details, boolean sound_active) {

        if(details instanceof JSONObject){
            JSONObject object_details = (JSONObject) details;
            // the controller hands the list items in each message's "values"
            JSONArray results = new JSONArray();
            JSONArray messages = object_details.optJSONArray("messages");
            for (int m = 0; messages != null && m < messages.length(); m++) {
                JSONArray values = messages.optJSONObject(m).optJSONArray("values");
                for (int v = 0; values != null && v < values.length(); v++) results.put(values.opt(v));
            }

            if(results.length() > 0){

                try {
                    boolean create_results = true;

                    if (object_details.has("category")) {
                        if (object_details.getString("category").contentEquals("playingMovies"))
                            create_results = false;
                    }

                    if (create_results) {
                        String read_string = "";

                        // An item lacking title or text is logged and skipped; the rest are still
                        // read.
                        for(int i = 0;i < results.length();i++){
                            try{
                                JSONObject object = results.getJSONObject(i);
                                read_string += object.getString("title") + ", " + object.getString("text") + ",  ";
                            }catch (Exception ex){
                                Log.e("RecognitionService","NewsRead : " + ex.getMessage());
                            }

                        }

                        // read once the reply's text, spoken after this, has ended
                        next_read = read_string;
                    }

                } catch (JSONException e) {
                    Log.e("RecognitionService", "NewsRead : " + e.getMessage());
                }

            }
        }
    }

    @Override
    public void setSearchResults(JSONObject object_result) {

    }

    /**
     * No confirmation is asked; the operation runs straight away.
     */
    @Override
    public void runConfirmation(String accept_operation, JSONArray accept_inputs, List<String> texts) {
        applyOperation(accept_operation, accept_inputs);
    }

    /**
     * Posts form fields text and extra, where extra is a JSON string with contacts, apps and, when
     * available, muser_lat and muser_lng. The request runs on the thread pool, so the idle state
     * is restored without waiting for the reply, which arrives through the IController callbacks.
     */
    @Override
    public void callAction(String sentence) {
        try {
            Log.i("Recognition Service", "callAction");

            JSONObject extra = new JSONObject();
            extra.put("contacts",contacts);
            extra.put("app",apps);

            if(check_location){
                if(gps.gotLocation()) {
                    if (latitude.contentEquals("") || longitude.contentEquals("")) {
                        latitude = String.valueOf(gps.getLatitude());
                        longitude = String.valueOf(gps.getLongitude());
                    }

                    extra.put("muser_lat", latitude);
                    extra.put("muser_lng", longitude);
                }
            }

            HashMap<String,String> data = new HashMap<>();
            data.put("text", sentence);
            data.put("extra", extra.toString());

            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data, this, false);
            asyncHttpPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

            String title_text = "";
            String sub_text = "";

            SharedPreferences settings = getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
            if(settings.getBoolean("dahi.demons.prefs.useservice",false)){
                title_text = "Dahi : Otomatik uyanma aktif";
                recognitionBackground.listen();

                if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset",false))
                    sub_text = "Kulaklık tuşu aktif";

            }else if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings,"dahi.demons.prefs.action.headset",false)){
                title_text = "Dahi : Kulaklık tuşu aktif";
            }

            if(title_text.contentEquals(""))
                stopSelf();
            else
                createNotif(title_text, sub_text);

        } catch (JSONException e) {
            Log.e("RecognitionService","callAction : " + e.getMessage());
        }
    }

    @Override
    public void subAction(String subType, String sentence, boolean dialog_sub) {

    }

    /**
     * Each known method reads its inputs by position. Returns false when a call cannot be placed
     * or an input is missing or mistyped. A null or unknown method does nothing and returns true.
     * Only a failed call or setAlarm set a message, spoken at the end.
     */
    @Override
    public boolean applyOperation(String method, JSONArray inputs) {
        boolean value = true;
        try {
            if (method != null) {
                String CompleteMessage = null;
                //call
                if (method.contentEquals("call")) {
                    Phone phone = new Phone(RecognitionService.this);
                    String number = inputs.get(0).toString();
                    boolean isCalled = phone.call(number);
                    if (!isCalled) {
                        CompleteMessage = getString(R.string.not_called);
                        value = false;
                    }
                }
                //alarm
                if (method.contentEquals("setAlarm")) {
                    Alarm alarm = new Alarm(RecognitionService.this);
                    String day = inputs.get(0).toString();
                    String time = inputs.get(1).toString();
                    alarm.setAlarm(day, time);
                    CompleteMessage = getString(R.string.alarm_set);
                }

                //timer
                if (method.contentEquals("setTimer")) {
                    String scale = inputs.getString(1);
                    int time = inputs.getInt(0);
                    // "dakika" multiplies by 60000 and any other scale by 1000, giving
                    // milliseconds for TimerService; 5 with "dakika" gives 300000.
                    if(scale.contentEquals("dakika")) {
                        Intent service = new Intent(Intent.ACTION_SYNC, null, RecognitionService.this, TimerService.class);
                        service.putExtra("action","start");
                        service.putExtra("count",time * 60 * 1000);
                        startService(service);
                    }
                    else {
                        Intent service = new Intent(Intent.ACTION_SYNC, null, RecognitionService.this, TimerService.class);
                        service.putExtra("action","start");
                        service.putExtra("count",time * 1000);
                        startService(service);
                    }

                    SharedPreferences settings = getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
                    // The timer runs in its own service, so keyword listening resumes right away.
                    if (settings.getBoolean("dahi.demons.prefs.useservice", false)) {
                        recognitionBackground.listen();
                    }

                }

                //app
                if (method.contentEquals("openApp")) {
                    Application application = new Application(RecognitionService.this);
                    String PackageName = inputs.get(0).toString();
                    application.launch(PackageName);
                }

                if (CompleteMessage != null) {
                    Voice voice = new Voice(RecognitionService.this);
                    voice.speak(CompleteMessage, false, true);
                }

            }
        } catch (JSONException e) {
            return false;
        }

        return value;
    }

    /**
     * Builds a new keyword recognizer without starting it; listen() must be called on it
     * separately.
     */
    public void createRecognitionService(){
        recognitionBackground = new RecognitionSphinx(RecognitionService.this, "be needing that");
    }

    /**
     * A null or empty sentence is replaced by the default cancel text, so something is always
     * spoken.
     */
    @Override
    public void cancelOperation(String sentence) {
        if(sentence == null)
            sentence = getString(R.string.cancel_sentence);
        if(sentence.contentEquals(""))
            sentence = getString(R.string.cancel_sentence);

        Voice voice = new Voice(this);
        voice.speak(sentence, false, true);
    }

    /**
     * The keyword recognizer is stopped before the full listener starts, and the notification then
     * switches to the listening title.
     */
    @Override
    public void listen() {
        if(listener == null)
            listener = new DahiRecognitionListener(this);

        if (recognitionBackground != null) {
            recognitionBackground.stop();
        }
        listener.listen();

        String sub_text = "";
        SharedPreferences settings = getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
        if(mAudioManager.isWiredHeadsetOn() && AppStaticFunctions.readBooleanPref(settings, "dahi.demons.prefs.action.headset",false))
            sub_text = "Kulaklık tuşu aktif";

        createNotif("Dahi : Dinliyor",sub_text);
    }

    @Override
    public SpeechKitInfo getSpeechKitInfo() {
        SpeechKitInfo speechKitInfo = new SpeechKitInfo("fck.nmdp.nuancemobility.net",443,false,
                "NMDP_APP_ID_PLACEHOLDER", AppStaticVariables.SpeechKitApplicationKey);

        return speechKitInfo;
    }

    @Override
    public void setListenViews() {

    }

    @Override
    public void setNotListenViews() {

    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onWaitVoice() {

    }

    @Override
    public void onBeginVoice() {

    }

    /**
     * next_read is cleared before speaking, so the queued text is read at most once, even if that
     * speech ends in another call here.
     */
    @Override
    public void onDoneVoice() {
        String read_string = next_read;
        next_read = null;
        if (read_string != null)
            new Voice(this).speak(read_string, false, true);
    }


    /**
     * Synchronized so two detections cannot both create the player; later keywords restart the
     * same one.
     */
    @Override
    public synchronized void keywordDetected(String keyword) {
        if(player == null){
            player = MediaPlayer.create(this,R.raw.dinliyorum);
            player.setOnCompletionListener(this);
        }

        player.start();
    }

    /**
     * The runnable runs on a new background thread rather than the main thread, and successive
     * runnables have no ordering between them.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        Thread worker = new Thread(runnable);
        worker.start();
    }

}
