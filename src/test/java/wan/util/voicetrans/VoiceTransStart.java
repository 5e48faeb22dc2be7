/*
 * English and Korean voices are set up and the engine's init fired by hand before the screen is
 * read, and after every press translateThread is joined and the main looper idled so the printed
 * state includes what the thread posted. text and speechRate are shared with
 * VoiceTransActivityTest through static imports.
 */
package wan.util.voicetrans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (README): opens VoiceTransActivity under Robolectric as a phone would, with the
 * stand-in servers on this machine, and prints what the screen shows. Each text of -Dtexts
 * (separated by "|") is typed into the input field and Translate & Speak pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTransStart
{
	@Test
	public void start() throws Exception
	{
		StandInServers.start();
		// The phone's speech engine: English and Korean voices, ready once the activity asks.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
		VoiceTransActivity activity = Robolectric.buildActivity(VoiceTransActivity.class).setup().get();
		shadowOf(VoiceTransActivity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		activity.updateThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		print(activity);
		
		// The property is split as a regex, so the bar is escaped; an unset property gives one
		// empty string, and empty pieces, such as the one between two bars, are skipped.
		for(String text : System.getProperty("texts", "").split("\\|"))
		{
			if(text.isEmpty())
				continue;
			System.out.println("> typed \"" + text + "\", pressed Translate & Speak");
			((TextView) activity.findViewById(R.id.editText)).setText(text);
			activity.findViewById(R.id.buttonTranslateSpeak).performClick();
			activity.translateThread.join();
			shadowOf(Looper.getMainLooper()).idle();
			print(activity);
		}
	}
	
	static void print(VoiceTransActivity activity)
	{
		ShadowTextToSpeech speech = shadowOf(VoiceTransActivity.textToSpeech);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		
		System.out.println("title:  " + text(activity, R.id.textViewTitle));
		System.out.println("input:  " + text(activity, R.id.editText));
		System.out.println("output: " + text(activity, R.id.editTextTrans));
		System.out.println("volume: " + text(activity, R.id.textViewVolume) + "   speed: "
				+ text(activity, R.id.textViewSpeed));
		// The shadow's last spoken text stays null until the engine has spoken once.
		if(speech.getLastSpokenText() != null)
			System.out.println("spoken: \"" + speech.getLastSpokenText() + "\" in " + speech.getCurrentLanguage()
					+ " at rate " + speechRate());
		if(ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
		// getLatestAlertDialog also returns a dialog that was dismissed, so a dialog is printed
		// only while it is showing.
		if(dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		System.out.println();
	}
	
	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	/** The rate the speech engine was last set to (setSpeechRate keeps it in percent). */
	static float speechRate()
	{
		// mParams is the engine's private Bundle, read by reflection; with no rate set the default
		// 100 gives 1.0, and a stored 150 gives 1.5.
		return ReflectionHelpers.<Bundle> getField(VoiceTransActivity.textToSpeech, "mParams").getInt("rate", 100) / 100f;
	}
}
