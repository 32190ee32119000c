/*
 * Runs a full-screen WebView game page and gives its JavaScript a bridge object named jsOut for
 * sounds, music, phrase picking, a light-theme preference and quitting. onCreate fixes the font
 * scale, loads the page and builds one usage string per phrase category. When the page finishes
 * loading, it calls the page's init with a first-launch flag kept in the "pref" preferences.
 * onResume builds the music player and sound pool and onPause releases them, so the bridge methods
 * lock on the activity and check for null before touching either one.
 */
package org.torvitia.android_phrases;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class MainWeb extends ActionBarActivity {

    WebView webView;
    MediaPlayer musicPlayer;
    SoundPool soundPool;
    int clickId, whooshId, beepId, buzzerId;
    /**
     * One usage string per category, indexed by category number; each character flags one phrase
     * index, and getPhraseFromClass reads and rewrites it.
     */
    String[] roundRobin = {"","","","","","","","","","",""};

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Forcing fontScale to 1 and setting scaledDensity to plain density stops the system
        // font-size setting from resizing text; for example, at density 2 with a user scale of
        // 1.3, scaledDensity becomes 2 rather than 2.6.
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        setContentView(R.layout.activity_main_web);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the methods of JSInterface marked @JavascriptInterface through the
        // global name jsOut.
        webView.addJavascriptInterface(new JSInterface(), "jsOut");
        webView.loadUrl(getString(R.string.index));
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag defaults to true when the key is absent and is cleared on the first
                // finished load, so only that load passes true to init.
                SharedPreferences pref = MainWeb.this.getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
                Boolean isFirstTime = pref.getBoolean("isFirstTime", true);
                if(isFirstTime){
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("isFirstTime", false);
                    editor.apply();
                }
                // The Boolean becomes the literal true or false inside the script URL.
                webView.loadUrl("javascript:init("+isFirstTime+")");
            }
        });
        Phrase phrase = new Phrase();
        // Each string comes from Phrase for the device's language code and starts the category's
        // rotation.
        int categoryCount = phrase.numberOfCategories(getString(R.string.language_code));
        for(int i = 0; i < categoryCount; i++){
            roundRobin[i] = phrase.roundRobinString(i, getString(R.string.language_code));
        }

        logDemographics();
    }

    /**
     * Sends the device's default language code as a custom Answers event.
     */
    public void logDemographics(){
        String language = Locale.getDefault().getLanguage();
        Answers.getInstance().logCustom(new CustomEvent("Demographics")
                .putCustomAttribute("Preferred Language", language));
    }


    @Override
    protected synchronized void onPause() {
        super.onPause();
        // Players are released here and rebuilt in onResume, so sounds only work while the
        // activity is in the foreground. The page calls on its own thread, so each call and this
        // release hold the activity's lock, and calls made while paused find no player and do nothing.
        musicPlayer.release();
        soundPool.release();
        musicPlayer = null;
        soundPool = null;
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();
        // The player is created but not started; playMenuMusic later finds it not playing and
        // replaces it with a started one.
        musicPlayer = MediaPlayer.create(this, R.raw.menu_music);
        musicPlayer.setLooping(true);
        // SoundPool.Builder exists only from API 21, so older devices use the deprecated
        // constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            createNewSoundPool();
        }else{
            createOldSoundPool();
        }
        // The pool is new on every resume, so the sound ids must be loaded again and stored for
        // the play methods.
        clickId = soundPool.load(this, R.raw.click, 1);
        whooshId = soundPool.load(this, R.raw.whoosh, 1);
        beepId = soundPool.load(this, R.raw.beep, 1);
        buzzerId = soundPool.load(this, R.raw.buzzer, 1);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool(){
        // At most three streams play at once on this path.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC,0);
    }

    /**
     * Expects musicPlayer to be non-null; the bridge checks this while it holds the activity lock.
     */
    public void startMenuMusic(){
        musicPlayer.release();
        musicPlayer = MediaPlayer.create(MainWeb.this, R.raw.menu_music);
        musicPlayer.setLooping(true);
        musicPlayer.start();
    }

    /**
     * Not looping, so the winner tune plays once and stops.
     */
    public void startWinnerMusic(){
        musicPlayer.release();
        musicPlayer = MediaPlayer.create(MainWeb.this, R.raw.winner_music);
        musicPlayer.setLooping(false);
        musicPlayer.start();
    }

    // Picks a phrase not yet used in the category ('1' marks used ones); resets the category once all were used
    public String getPhraseFromClass(int currentCategory){
        // Example with five phrases and usage "11111" and a random start of 2: the search visits
        // 3, 4, wraps to 0, then 1, then 2. Since 2 is at or past the start after the wrap, the
        // string resets to "00000". Index 2 is then free and gets marked "00100".
        Random rand = new Random();
        Phrase phrase = new Phrase();
        // 999 asks for a random category of the device's language.
        if (currentCategory == 999){
            currentCategory = rand.nextInt(phrase.numberOfCategories(getString(R.string.language_code)));
        }
        int len  = phrase.categoryLength(currentCategory, getString(R.string.language_code));
        int nextIndex = rand.nextInt(len);
        int startIndex = nextIndex;
        boolean wrapAround = false;
        // Probes forward from a random index to the next unused phrase, so the picks stay random
        // while each phrase is used once per cycle.
        while(roundRobin[currentCategory].charAt(nextIndex) == '1'){
            nextIndex++;
            if(nextIndex > (phrase.categoryLength(currentCategory, getString(R.string.language_code))- 1)){
                nextIndex = 0;
                wrapAround = true;
            }
            if(wrapAround){
                if(nextIndex >= startIndex){
                    char[] flags = new char[len];
                    Arrays.fill( flags, '0' );
                    roundRobin[currentCategory] = new String(flags);
                }
            }
        }
        // Rebuilds the string with only the chosen index set to '1'.
        roundRobin[currentCategory] = roundRobin[currentCategory].substring(0, nextIndex) +
            "1" + roundRobin[currentCategory].substring(nextIndex+1);
        return phrase.getPhrase(currentCategory, nextIndex, getString(R.string.language_code));
    }

    @Override
    public void onBackPressed() {
        // The back key does not close the activity; the page's systemBackButton decides what
        // happens.
        webView.loadUrl("javascript:systemBackButton()");
        return;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Tells the page the menu key was pressed and still lets the system handle the menu.
        webView.loadUrl("javascript:systemMenuButton()");
        return super.onMenuOpened(featureId, menu);
    }

    class JSInterface {

        @JavascriptInterface
        public void playMenuMusic(){
            // After stopMusic the player is no longer playing, so this releases the stopped player
            // and builds a fresh one instead of restarting it.
            synchronized (MainWeb.this) {
                if(musicPlayer != null && !musicPlayer.isPlaying()){
                    startMenuMusic();
                }
            }
        }

        @JavascriptInterface
        public void playClick(){
            synchronized (MainWeb.this) {
                if(soundPool != null){
                    // The arguments are left and right volume 1, priority 1, no loop and normal
                    // rate.
                    soundPool.play(clickId,1,1,1,0,1);
                }
            }
        }

        @JavascriptInterface
        public void playWhoosh(){
            synchronized (MainWeb.this) {
                if(soundPool != null){
                    soundPool.play(whooshId,1,1,1,0,1);
                }
            }
        }

        @JavascriptInterface
        public void playBeep(){
            synchronized (MainWeb.this) {
                if(soundPool != null){
                    // Beep and buzzer use priority 2, so when the pool must stop a stream for a
                    // new one, clicks and whooshes go first.
                    soundPool.play(beepId,1,1,2,0,1);
                }
            }
        }

        @JavascriptInterface
        public void playBuzzer(){
            synchronized (MainWeb.this) {
                if(soundPool != null){
                    soundPool.play(buzzerId,1,1,2,0,1);
                }
            }
        }

        @JavascriptInterface
        public void playWinnerMusic(){
            synchronized (MainWeb.this) {
                // Replaces whatever is playing, even the menu music, with the winner tune.
                if(musicPlayer != null){
                    startWinnerMusic();
                }
            }
        }

        @JavascriptInterface
        public void stopMusic(){
            synchronized (MainWeb.this) {
                // stop leaves the player stopped, not released; playMenuMusic later releases it
                // and builds a fresh one.
                if(musicPlayer != null && musicPlayer.isPlaying()){
                    musicPlayer.stop();
                }
            }
        }

        @JavascriptInterface
        public String getNextPhrase(int currentCategory){
            // Takes no lock, and 999 picks a random category.
            return getPhraseFromClass(currentCategory);
        }

        @JavascriptInterface
        public void setLightPref(boolean isLight){
            // Saved in the same "pref" file as the first-launch flag.
            SharedPreferences sharedPref  = MainWeb.this.getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("isLight", isLight);
            editor.apply();
        }

        @JavascriptInterface
        public boolean getLightPref(){
            SharedPreferences sharedPref  = MainWeb.this.getApplicationContext().getSharedPreferences("pref", MODE_PRIVATE);
            // Returns false until the page has stored a choice.
            return sharedPref.getBoolean("isLight", false);

        }

        @JavascriptInterface
        public void quitApp(){
            // Ends the whole process at once rather than finishing the activity.
            System.exit(0);
        }
    }
}
