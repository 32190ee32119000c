package org.torvitia.android_phrases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MainWebTest {

    ActivityController<MainWeb> controller;
    MainWeb activity;
    MainWeb.JSInterface jsOut;

    @Before
    public void start() {
        // The host's part: Robolectric's MediaPlayer.create answers null until media is known.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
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
        assertEquals(new Phrase().categoryLength(10, "en"), activity.roundRobin[10].length());
        assertTrue(Arrays.asList(new Phrase().phrases[0]).contains(jsOut.getNextPhrase(0)));
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.startsWith("Demographics"));
    }
}
