/*
 * Robolectric tests drive VoiceTransActivity through its views and callbacks while StandInServers
 * answers its HTTP calls, then check the screen, the speech engine's shadow and the default shared
 * preferences. The server flags are static and outlive a test, so reset clears them before each
 * one. Work that the activity hands to updateThread, translateThread or keyThread is awaited with
 * join and then the main looper is idled, in that order, so whatever those threads posted has run
 * before the assertions. The preferences hold the counter RUN, SPEECH_SPEED, RATING_DONE,
 * UPDATE_DONE and each cached translation under its input text.
 */
package wan.util.voicetrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wan.util.voicetrans.VoiceTransStart.speechRate;
import static wan.util.voicetrans.VoiceTransStart.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The activity's jobs, through the activity as built, with the stand-in servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTransActivityTest
{
	/**
	 * Both words are in the server's word list, so 안녕하세요 gives hello and 친구 gives friend, word by
	 * word, which makes ENGLISH.
	 */
	static final String		KOREAN	= "안녕하세요 친구";
	static final String		ENGLISH	= "hello friend";
	SharedPreferences		prefs;
	
	@Before
	public void reset() throws Exception
	{
		// start returns at once after its first call, so the ports are bound only once for the
		// whole run.
		StandInServers.start();
		StandInServers.refusedKeys.clear();
		StandInServers.keysSeen.clear();
		StandInServers.refuseLegacy = false;
		StandInServers.storeVersion = 1;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
	
	static VoiceTransActivity start() throws Exception
	{
		VoiceTransActivity activity = Robolectric.buildActivity(VoiceTransActivity.class).setup().get();
		if(activity.updateThread != null)
			activity.updateThread.join();
		// Join must come before idle: idling first could run the looper before the update check
		// posted its dialog, and that dialog would be missing from the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
	
	/** Drops the mobile connection, the only one Robolectric starts with. */
	static void goOffline()
	{
		// With no network info for the mobile type no connection is left, which the activity reads
		// as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}
	
	/** Types TEXT, presses the button BUTTON and waits for the translation to be shown. */
	static void press(VoiceTransActivity activity, String text, int button) throws Exception
	{
		((TextView) activity.findViewById(R.id.editText)).setText(text);
		activity.findViewById(button).performClick();
		if(activity.translateThread != null)
			activity.translateThread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static ShadowTextToSpeech speech()
	{
		// textToSpeech is a static field, so this shadows the engine of whichever activity set it
		// last.
		return shadowOf(VoiceTransActivity.textToSpeech);
	}
	
	@Test
	public void startOpensTheScreenAndCountsTheRun() throws Exception
	{
		// Seeded at 5, so this start is run 6, well away from the rating run 70.
		prefs.edit().putInt("RUN", 5).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		VoiceTransActivity activity = start();
		// The test fires onInit itself so that the activity's language setup runs before the
		// language is checked.
		speech().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		
		assertEquals(6, prefs.getInt("RUN", 0));
		assertEquals("0/15", text(activity, R.id.textViewVolume));
		// Progress 9 shows X 1.0 and progress 14 shows X 1.5, so each step of the speed bar is
		// 0.1.
		assertEquals("X 1.0", text(activity, R.id.textViewSpeed));
		assertEquals(9, ((SeekBar) activity.findViewById(R.id.seekBarSpeed)).getProgress());
		assertEquals(Locale.ENGLISH, speech().getCurrentLanguage());
		// The store's version (1) is not above versionCode 1: no update dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void volumeBarAndKeysSetTheStreamClamped() throws Exception
	{
		VoiceTransActivity activity = start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = activity.findViewById(R.id.seekBarVolume);
		
		activity.onProgressChanged(bar, 14, true);
		assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("14/15", text(activity, R.id.textViewVolume));
		// From 14, two volume-up keys reach 15, not 16: the volume stops at the stream's maximum
		// and the bar follows it.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("15/15", text(activity, R.id.textViewVolume));
		assertEquals(15, bar.getProgress());
		
		activity.onProgressChanged(bar, 1, true);
		// From 1, two volume-down keys stop at 0.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("0/15", text(activity, R.id.textViewVolume));
		assertEquals(0, bar.getProgress());
	}
	
	@Test
	public void speedIsSavedOnDestroyAndReadAtTheNextStart() throws Exception
	{
		// Built through the controller so that it can be taken down through pause, stop and
		// destroy, where the speed is written.
		ActivityController<VoiceTransActivity> controller = Robolectric.buildActivity(VoiceTransActivity.class).setup();
		VoiceTransActivity activity = controller.get();
		activity.onProgressChanged((SeekBar) activity.findViewById(R.id.seekBarSpeed), 14, true);
		assertEquals("X 1.5", text(activity, R.id.textViewSpeed));
		controller.pause().stop().destroy();
		// The speed is stored as the text shown after the X, not as the bar's progress.
		assertEquals("1.5", prefs.getString("SPEECH_SPEED", ""));
		
		// A new activity reads 1.5 back and turns it into progress 14.
		activity = start();
		assertEquals("X 1.5", text(activity, R.id.textViewSpeed));
		assertEquals(14, ((SeekBar) activity.findViewById(R.id.seekBarSpeed)).getProgress());
	}
	
	@Test
	public void backTwiceWithinTwoSecondsCloses() throws Exception
	{
		VoiceTransActivity activity = start();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.str_press_back_to_close), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The second press follows at once, well inside the two seconds, so the activity finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void micAsksForKoreanSpeechAndTranslatesAndSpeaksTheResult() throws Exception
	{
		VoiceTransActivity activity = start();
		activity.findViewById(R.id.imageButtonMic).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		assertEquals("ko-KR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(activity.getString(R.string.str_speak_korean), asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		
		// Two candidates are returned; only the first, KOREAN, is expected in the input field and
		// translated.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(KOREAN, "안녕")));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
		activity.translateThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KOREAN, text(activity, R.id.editText));
		assertEquals(ENGLISH, text(activity, R.id.editTextTrans));
		assertEquals(ENGLISH, speech().getLastSpokenText());
	}
	
	@Test
	public void micWithoutRecogniserShowsToast() throws Exception
	{
		VoiceTransActivity activity = start();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// nothing resolves, and no recogniser is registered here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.imageButtonMic).performClick();
		assertEquals(activity.getString(R.string.str_no_google_voice), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void rateDialogOnThe70thRun() throws Exception
	{
		// Seeded at 69, so this start is run 70, the run that shows the rating dialog.
		prefs.edit().putInt("RUN", 69).commit();
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_rate_title), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button puts RUN back to 65, five below the run that prompted.
		assertEquals(65, prefs.getInt("RUN", 0));
		
		prefs.edit().putInt("RUN", 69).commit();
		start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button also sets 65 and records RATING_DONE as well.
		assertEquals(65, prefs.getInt("RUN", 0));
		assertTrue(prefs.getBoolean("RATING_DONE", false));
	}
	
	@Test
	public void rateStoreButtonFallsBackToTheSecondUrl() throws Exception
	{
		prefs.edit().putInt("RUN", 69).commit();
		VoiceTransActivity activity = start();
		// Only a browser is installed: the market: link can't be opened.
		String google = activity.getString(R.string.str_config_etc_google_url);
		// Only the second URL resolves to an activity; with checkActivities on, opening the market
		// link throws, and the activity is expected to open the second URL instead.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(google)), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(google), shadowOf(activity).getNextStartedActivity().getData());
	}
	
	@Test
	public void offlineOnThe70thRunPostponesTheRatePrompt() throws Exception
	{
		prefs.edit().putInt("RUN", 69).commit();
		goOffline();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With RUN dropped to 65, the prompt comes back five starts later, at run 70 again.
		assertEquals(65, prefs.getInt("RUN", 0));
	}
	
	@Test
	public void translateShowsEnglishAndCachesItForOfflineUse() throws Exception
	{
		VoiceTransActivity activity = start();
		press(activity, KOREAN, R.id.buttonTranslate);
		assertEquals(ENGLISH, text(activity, R.id.editTextTrans));
		// The preference key is the input text itself.
		assertEquals(ENGLISH, prefs.getString(KOREAN, ""));
		
		goOffline();
		// Both the seen keys and the output are cleared, so a rewritten output with no key seen
		// proves the second result came from the cache, not from the servers.
		StandInServers.keysSeen.clear();
		((TextView) activity.findViewById(R.id.editTextTrans)).setText("");
		press(activity, KOREAN, R.id.buttonTranslate);
		assertEquals(ENGLISH, text(activity, R.id.editTextTrans));
		assertTrue(StandInServers.keysSeen.isEmpty());
	}
	
	@Test
	public void startedOfflineTranslatesWithTheKeysOnceOnline() throws Exception
	{
		ConnectivityManager connect = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the mobile connection can be restored after the activity has started
		// offline.
		NetworkInfo mobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		goOffline();
		VoiceTransActivity activity = start();
		shadowOf(connect).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// With the legacy client refused, an English result can only come from the keyed
		// translator once the connection is back.
		StandInServers.refuseLegacy = true;
		press(activity, KOREAN, R.id.buttonTranslate);
		assertEquals(ENGLISH, text(activity, R.id.editTextTrans));
	}
	
	@Test
	public void translateAndSpeakSpeaksEnglishAtTheSetRate() throws Exception
	{
		VoiceTransActivity activity = start();
		activity.onProgressChanged((SeekBar) activity.findViewById(R.id.seekBarSpeed), 14, true);
		press(activity, KOREAN, R.id.buttonTranslateSpeak);
		assertEquals(ENGLISH, speech().getLastSpokenText());
		assertEquals(Locale.ENGLISH, speech().getCurrentLanguage());
		// Progress 14 reaches the engine as rate 1.5, read back through speechRate.
		assertEquals(1.5f, speechRate(), 0f);
	}
	
	@Test
	public void speakerSpeaksTheOutputFieldInKorean() throws Exception
	{
		// Korean is made available so that the engine can switch to Korean for the output field.
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		VoiceTransActivity activity = start();
		((TextView) activity.findViewById(R.id.editTextTrans)).setText("안녕");
		activity.findViewById(R.id.imageButtonSpeaker).performClick();
		assertEquals("안녕", speech().getLastSpokenText());
		assertEquals(Locale.KOREAN, speech().getCurrentLanguage());
	}
	
	@Test
	public void translateInputRules() throws Exception
	{
		VoiceTransActivity activity = start();
		press(activity, "", R.id.buttonTranslate);
		// Empty input starts no translation thread at all.
		assertNull(activity.translateThread);
		
		String tooLong = "가".repeat(101);
		// 101 characters are refused: the error shows in the output field and nothing is cached.
		press(activity, tooLong, R.id.buttonTranslate);
		assertEquals(activity.getString(R.string.str_error_length_limit), text(activity, R.id.editTextTrans));
		assertEquals("", prefs.getString(tooLong, ""));
		
		goOffline();
		// A word that was never cached can't be translated offline, so a no-internet toast is
		// shown instead.
		press(activity, "고양이", R.id.buttonTranslate);
		assertEquals(activity.getString(R.string.str_no_internet), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void aRefusedKeyMovesOnToTheNext() throws Exception
	{
		VoiceTransActivity activity = start();
		activity.setKeys("k1", "k2", "k3", "k4");
		// Run 4 (3 + this request) starts at index 0 of { keyFourth, keyThird, keySecond, keyFirst }.
		prefs.edit().putInt("RUN", 3).commit();
		// k4 is tried first and refused, then k3 is accepted, so exactly two keys reach the
		// translator.
		StandInServers.refusedKeys.add("k4");
		press(activity, KOREAN, R.id.buttonTranslate);
		assertEquals(Arrays.asList("k4", "k3"), StandInServers.keysSeen);
		assertEquals(ENGLISH, text(activity, R.id.editTextTrans));
	}
	
	@Test
	public void everyKeyRefusedFallsBackToTheLegacyClient() throws Exception
	{
		VoiceTransActivity activity = start();
		activity.setKeys("k1", "k2", "k3", "k4");
		// Each key is asked once and refused, then the legacy client gives the result, which is
		// cached as usual.
		StandInServers.refusedKeys.addAll(Arrays.asList("k1", "k2", "k3", "k4"));
		press(activity, KOREAN, R.id.buttonTranslate);
		assertEquals(4, StandInServers.keysSeen.size());
		assertEquals(ENGLISH, text(activity, R.id.editTextTrans));
		assertEquals(ENGLISH, prefs.getString(KOREAN, ""));
	}
	
	@Test
	public void legacyClientRefusedTooShowsTheTemporaryError() throws Exception
	{
		VoiceTransActivity activity = start();
		activity.setKeys("k1", "k2", "k3", "k4");
		StandInServers.refusedKeys.addAll(Arrays.asList("k1", "k2", "k3", "k4"));
		// With the legacy client refused too, the error replaces the input and every input control
		// is disabled, but the speaker stays usable for what is already in the output.
		StandInServers.refuseLegacy = true;
		press(activity, KOREAN, R.id.buttonTranslate);
		assertEquals(activity.getString(R.string.str_error_temp), text(activity, R.id.editText));
		assertFalse(activity.findViewById(R.id.editText).isEnabled());
		assertFalse(activity.findViewById(R.id.imageButtonMic).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonTranslate).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonTranslateSpeak).isEnabled());
		assertTrue(activity.findViewById(R.id.imageButtonSpeaker).isEnabled());
	}
	
	@Test
	public void parseTranslationOfAnErrorAndOfAnUnknownShape()
	{
		// An error object yields its message and leaves its code in the static errorCode; a bare
		// JSON string matches neither shape, gives Unknown and sets errorCode to -1.
		assertEquals("Bad key", VoiceTransActivity.parseTranslation("{\"error\":{\"code\":401000,\"message\":\"Bad key\"}}"));
		assertEquals(401000, VoiceTransActivity.errorCode);
		assertEquals("Unknown", VoiceTransActivity.parseTranslation("\"hello\""));
		assertEquals(-1, VoiceTransActivity.errorCode);
	}
	
	@Test
	public void updateDialogWhenTheStoreHasANewerVersion() throws Exception
	{
		// The store reports 0.1.5 against the current 0.1.1, so the update dialog names both
		// versions.
		StandInServers.storeVersion = 5;
		VoiceTransActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains(": 0.1.1\n") && message.endsWith(": 0.1.5"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(activity.getString(R.string.str_config_etc_market_url)),
				shadowOf(activity).getNextStartedActivity().getData());
		
		start();
		// The neutral button stores the store version, 5, as UPDATE_DONE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs.getInt("UPDATE_DONE", 0));
		
		start();
		// No new dialog is made on the third start, so the latest one is still the dismissed
		// dialog from the second.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
	
	@Test
	public void tokenFromTheSecondKeyResetsTheInputs() throws Exception
	{
		VoiceTransActivity activity = start();
		((TextView) activity.findViewById(R.id.editTextTrans)).setText("old");
		// The mic is disabled first so that its being enabled again shows the inputs were reset.
		activity.findViewById(R.id.imageButtonMic).setEnabled(false);
		StandInServers.refusedKeys.add("k1");
		activity.fetchToken("k1", "k2", "k3", "k4");
		activity.keyThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		// k1 is refused, k2 is accepted, and no further key is asked.
		assertEquals(Arrays.asList("k1", "k2"), StandInServers.keysSeen);
		assertEquals("", text(activity, R.id.editTextTrans));
		assertTrue(activity.findViewById(R.id.imageButtonMic).isEnabled());
	}
}
