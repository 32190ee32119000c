/*
 * Drives the MainWeb activity under Robolectric and checks it from outside. It covers the page the
 * activity loads, the jsOut bridge that page calls for phrases, sounds, music and the theme
 * preference, and how page loads and system keys go back to the page as javascript: URLs. The
 * shadow WebView records the last loaded URL and the registered interface, so tests read results
 * there without running any JavaScript.
 */
package org.torvitia.android_phrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MainWebTest {

    /**
     * Kept so a test can pause and resume the same activity instance.
     */
    ActivityController<MainWeb> controller;
    MainWeb activity;
    /**
     * The same object the page reaches as jsOut, so calling it here acts as the page would.
     */
    MainWeb.JSInterface jsOut;

    @Before
    public void start() {
        // The host's part: Robolectric's MediaPlayer.create answers null until media is known.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // setup() runs create, start and resume in order, so a music player already exists when a
        // test begins.
        controller = Robolectric.buildActivity(MainWeb.class).setup();
        activity = controller.get();
        jsOut = (MainWeb.JSInterface) shadowOf(activity.webView).getJavascriptInterface("jsOut");
    }

    @Test
    public void startsWithThePageAndHandsOutEnglishPhrases() {
        assertEquals(R.style.Theme_AppCompat_NoActionBar, activity.getApplicationInfo().theme);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.soundPool != null && activity.musicPlayer != null);
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // One tracker character per phrase: for English category 10, the tracker length equals the
        // phrase count.
        assertEquals(new Phrase().categoryLength(10, "en"), activity.roundRobin[10].length());
        assertTrue(Arrays.asList(new Phrase().phrases[0]).contains(jsOut.getNextPhrase(0)));
        // Answers.logCustom writes the event name and then its attributes under this tag, so this
        // checks the name of the first custom event.
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.startsWith("Demographics"));
    }

    @Test
    public void packagesThePageWithTheFunctionsMainWebCalls() throws IOException {
        String url = activity.getString(R.string.index);
        String asset = url.substring("file:///android_asset/".length());
        // The "\\A" delimiter makes next() return the whole stream as one token, and
        // try-with-resources closes the stream.
        try (Scanner page = new Scanner(activity.getAssets().open(asset), "UTF-8").useDelimiter("\\A")) {
            String html = page.next();
            // These are the functions MainWeb calls through javascript: URLs after a page load and
            // on the back and menu keys.
            for (String function : new String[] {"init(isFirstTime)", "systemBackButton()", "systemMenuButton()"}) {
                assertTrue(html.contains("function " + function));
            }
        }
    }

    @Test
    public void handsOutEachPhraseOfACategoryOnceBeforeAnyRepeat() {
        List<String> category = Arrays.asList(new Phrase().phrases[1]);
        Set<String> handedOut = new HashSet<>();
        // Exactly as many draws as phrases, so a repeat would leave some phrase out and the set
        // comparison would fail.
        for (int i = 0; i < category.size(); i++) {
            handedOut.add(jsOut.getNextPhrase(1));
        }
        assertEquals(new HashSet<>(category), handedOut);
        assertTrue(category.contains(jsOut.getNextPhrase(1)));
        // After the wrap, the extra draw starts a new cycle, leaving exactly one tracker mark that
        // is not '0'.
        assertEquals(1, activity.roundRobin[1].replace("0", "").length());
    }

    @Test
    @Config(qualifiers = "fr")
    public void randomCategoryStaysWithinTheLanguagesCategories() {
        Set<String> french = new HashSet<>();
        for (String[] row : new Phrase().phrases_fr) {
            french.addAll(Arrays.asList(row));
        }
        // 999 is past every category index, so each draw takes the random path, and 300 draws
        // exercise it many times.
        for (int i = 0; i < 300; i++) {
            assertTrue(french.contains(jsOut.getNextPhrase(999)));
        }
    }

    @Test
    @Config(qualifiers = "pt")
    public void phrasesComeFromTheDeviceLanguagesTable() {
        String[][] portuguese = new Phrase().phrases_pt;
        for (int c = 0; c < portuguese.length; c++) {
            assertTrue(Arrays.asList(portuguese[c]).contains(jsOut.getNextPhrase(c)));
        }
        assertEquals(portuguese[9].length, activity.roundRobin[9].length());
        // Under pt, the tracker for category 10 is empty, so the trackers follow the device
        // language's table rather than the English one.
        assertEquals("", activity.roundRobin[10]);
    }

    @Test
    public void onlyTheFirstPageLoadAfterInstallIsTheFirstTime() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, "file:///android_asset/index.html");
        // The first finished load after install passes true and later loads pass false, so the
        // flag persists between loads.
        assertEquals("javascript:init(true)", shadowOf(activity.webView).getLastLoadedUrl());
        client.onPageFinished(activity.webView, "file:///android_asset/index.html");
        assertEquals("javascript:init(false)", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void playsEachSound() {
        jsOut.playClick();
        jsOut.playWhoosh();
        jsOut.playBeep();
        jsOut.playBuzzer();
        ShadowSoundPool sounds = shadowOf(activity.soundPool);
        for (int sound : new int[] {R.raw.click, R.raw.whoosh, R.raw.beep, R.raw.buzzer}) {
            assertTrue(sounds.wasResourcePlayed(sound));
        }
        // The page's timers keep calling while the activity is paused and its players are gone.
        controller.pause();
        jsOut.playClick();
        jsOut.playWhoosh();
        jsOut.playBeep();
        jsOut.playBuzzer();
        jsOut.playMenuMusic();
        jsOut.playWinnerMusic();
        jsOut.stopMusic();
        // Reaching here shows every bridge call returns quietly while no players exist.
        assertEquals(null, activity.musicPlayer);
    }

    @Test
    public void playsLoopingMenuMusicStopsItAndPlaysWinnerMusicOnce() {
        MediaPlayer createdOnResume = activity.musicPlayer;
        jsOut.playMenuMusic();
        assertMusic(R.raw.menu_music, true);
        // END means the player made on resume was released when menu music replaced it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(createdOnResume).getState());
        jsOut.stopMusic();
        assertFalse(activity.musicPlayer.isPlaying());
        // Held so the test can check that it is released when winner music takes its place.
        MediaPlayer stopped = activity.musicPlayer;
        jsOut.playWinnerMusic();
        assertMusic(R.raw.winner_music, false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(stopped).getState());
        jsOut.stopMusic();
        // After a pause and resume, menu music must start again from the stopped state.
        controller.pause().resume();
        jsOut.playMenuMusic();
        assertMusic(R.raw.menu_music, true);
    }

    private void assertMusic(int resource, boolean looping) {
        assertEquals(resource, shadowOf(activity.musicPlayer).getSourceResId());
        assertTrue(activity.musicPlayer.isPlaying());
        assertEquals(looping, activity.musicPlayer.isLooping());
    }

    @Test
    public void keepsTheThemePreference() {
        assertFalse(jsOut.getLightPref());
        jsOut.setLightPref(true);
        // A separate activity reads the value, so the preference outlives the instance that set
        // it.
        MainWeb another = Robolectric.buildActivity(MainWeb.class).setup().get();
        MainWeb.JSInterface anotherJsOut =
                (MainWeb.JSInterface) shadowOf(another.webView).getJavascriptInterface("jsOut");
        assertTrue(anotherJsOut.getLightPref());
    }

    @Test
    public void systemKeysGoToThePage() {
        pressKey(KeyEvent.KEYCODE_BACK);
        assertEquals("javascript:systemBackButton()", shadowOf(activity.webView).getLastLoadedUrl());
        // The back key goes to the page instead of closing the activity.
        assertFalse(activity.isFinishing());
        pressKey(KeyEvent.KEYCODE_MENU);
        assertEquals("javascript:systemMenuButton()", shadowOf(activity.webView).getLastLoadedUrl());
    }

    // As a device delivers a key: to the window's decor view, which hands it to the activity.
    private void pressKey(int keyCode) {
        View decor = activity.getWindow().getDecorView();
        // Sends both down and up so the key is delivered whichever phase the activity acts on.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
