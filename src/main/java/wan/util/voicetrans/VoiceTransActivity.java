/*
 * Turns Korean text or speech into English text and reads the result aloud. onCreate wires the
 * views, the volume and speed bars and the speech engine, chooses the translation keys (setKeys
 * directly, or TokenThread via fetchToken) and starts an update check when online. The translate
 * buttons and the speech result start a TranslateThread; it calls translate, which caches replies
 * in SharedPreferences, and falls back to translateLegacy. The thread then posts to a main-thread
 * Handler that shows the output and may speak it. The persisted run counter "RUN" rotates the key
 * order and times the rating prompt, and outputText, translationOk, errorCode and translatedText
 * are shared between worker and UI code.
 */
package wan.util.voicetrans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.memetix.mst.MicrosoftTranslatorAPI;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Listens for its own button clicks, the speech engine's init callback and both seek bars; every
 * handler switches on the view id.
 */
public class VoiceTransActivity extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener,
		SeekBar.OnSeekBarChangeListener
{
	/**
	 * Created in onCreate with this activity as the init listener, configured in onInit and
	 * selectLanguage, and shut down in onDestroy.
	 */
	public static TextToSpeech			textToSpeech;
	/**
	 * When true, openStore shows a chooser between two stores instead of launching the first store
	 * link directly.
	 */
	static boolean						marketMode;
	/**
	 * When true, the translate button label gets a marker for the chosen key order, and
	 * TokenThread toasts which key produced a token.
	 */
	static boolean						debugMode;
	public static Context				appContext;
	/**
	 * Mirrors the "RUN" preference. countRun raises it by one modulo runLimit; runCount % 4 picks
	 * the key order and runCount % ratePeriod decides when the rating prompt appears.
	 */
	static int							runCount		= 1;
	/**
	 * The rating prompt comes on runs whose count is a multiple of this. ratePenalty (offline) and
	 * rateStep (dialog cancelled) are subtracted from the counter so the prompt comes back that
	 * many runs later.
	 */
	static int							ratePeriod		= 70;
	static int							ratePenalty		= 5;
	static int							rateStep		= 5;
	private static WanAds				ads;
	/**
	 * Written by parseTranslation: the translated text, or the service's error message. Static, so
	 * the last reply of any call wins.
	 */
	static String						translatedText;
	/**
	 * 0 after a successful reply, the service's error code for an error object, or -1 for any
	 * other JSON shape; translate reads it right after each parse.
	 */
	static int							errorCode;
	private TextView					speedText;
	SharedPreferences					prefs;
	/**
	 * Local copies of the music stream's range and level, kept in step with volumeBar and
	 * volumeText.
	 */
	int									maxVolume, volume;
	/**
	 * Speech rate passed to TextToSpeech; the speed bar limits it to 0.1 through 2.0.
	 */
	float								speechSpeed;
	TranslateThread						translateThread;
	TokenThread							keyThread;
	UpdateThread						updateThread;
	/**
	 * Recreated on each translate request, so only the newest request's handler is held here.
	 */
	Handler								translateHandler;
	private LoadingDialog				progressDialog;
	Handler								keyHandler;
	Handler								updateHandler;
	/**
	 * The last text sent for translation; resetInputs puts it back into the input field.
	 */
	String								inputText;
	/**
	 * Filled by TokenThread with the body issueToken returned, or "" on failure.
	 */
	String								token;
	/**
	 * The four keys translate rotates through, set only by setKeys; they stay null if onCreate
	 * took a fetchToken branch instead.
	 */
	String								keyFirst;
	String								keySecond;
	String								keyThird;
	String								keyFourth;
	/**
	 * Set on the TranslateThread worker and read by the Handler on the main thread once the
	 * message arrives, so it must be written before sendMessage.
	 */
	String								outputText;
	private TextView					titleText;
	private EditText					inputEdit, outputEdit;
	private ImageButton					micButton, speakerButton;
	private Button						translateButton, translateSpeakButton;
	private SeekBar						volumeBar, speedBar;
	private TextView					volumeText;
	/**
	 * Version codes compared by UpdateThread; both show in the update dialog after the "0.1."
	 * prefix.
	 */
	int									deviceVersion	= 0;
	int									latestVersion	= 0;
	/**
	 * 400, 401 or 403 when issueToken gets one of those statuses, 999 for any other status that
	 * isn't 200.
	 */
	int									lastHttpError	= 0;
	AudioManager						audioManager	= null;
	/**
	 * 16777215 is 2^24 - 1; the run counter wraps to 0 when it reaches this.
	 */
	int									runLimit		= 16777215;
	/**
	 * Set true when a reply has been cached or read from the cache; speakOutput then skips its
	 * check for Korean voice support.
	 */
	boolean								translationOk	= false;
	/**
	 * Inputs longer than this many characters are refused by translate with a length-limit
	 * message.
	 */
	int									maxLength		= 100;
	
	/**
	 * The keys passed to fetchToken by its first branch in onCreate.
	 */
	String								keyAlpha	= "be4agfg07bfggd61gfr222b554h4d72a";
	String								keyBeta		= "8fe03eyed5434y9d9d3ccye3d7tb8536";
	String								keyGamma	= "jdiwegae8fet0eg3eyedrerhte567kj4";
	String								keyDelta	= "h5y5hjt8fe03hgheyed55y543454y9d9";
	
	// Key fragments, combined into the keys below
	String[]							fragmentsA	= new String []
														{	"65nhc3ra",
															"dtr45c6u",
															"rh56454a",
															"ht5yf4b5"
														};
	
	/**
	 * Each fragment holds eight characters, so every keyCombo below is 32 characters long, the
	 * same length as keyAlpha.
	 */
	String[]							fragmentsB	= new String []
														{	"2ce5c5u5",
															"4h734c9d",
															"dwe6ctra",
															"raad2e45"
														};
	
	String[]							fragmentsC	= new String []
														{	"g3ecr755",
															"d5457754",
															"yht4c34a",
															"wa452gb5"
														};
	
	String[]							fragmentsD	= new String []
														{	"57e5r54a",
															"78754cgd",
															"3564c22a",
															"ty5t2te5"
														};
	
	String[]							fragmentsE	= new String []
														{	"KEY_E_P0",
															"KEY_E_P1",
															"KEY_E_P2",
															"KEY_E_P3"
														};
	
	String[]							fragmentsF	= new String []
														{	"KEY_F_P0",
															"KEY_F_P1",
															"KEY_F_P2",
															"KEY_F_P3"
														};
	
	String[]							fragmentsG	= new String []
														{	"KEY_G_P0",
															"KEY_G_P1",
															"KEY_G_P2",
															"KEY_G_P3"
														};
	
	String[]							fragmentsH	= new String []
														{	"KEY_H_P0",
															"KEY_H_P1",
															"KEY_H_P2",
															"KEY_H_P3"
														};
	
	String[]							fragmentsI	= new String []
														{	"KEY_I_P0",
															"KEY_I_P1",
															"KEY_I_P2",
															"KEY_I_P3"
														};
	
	String[]							fragmentsJ	= new String []
														{	"KEY_J_P0",
															"KEY_J_P1",
															"KEY_J_P2",
															"KEY_J_P3"
														};
	
	/**
	 * Combos A and B go to fetchToken; combos C to F are handed to setKeys.
	 */
	String								keyComboA	= fragmentsC[2] + fragmentsD[0] + fragmentsC[1] + fragmentsB[3];
	String								keyComboB	= fragmentsB[1] + fragmentsA[3] + fragmentsA[2] + fragmentsD[1];
	
	/**
	 * Built from fragment arrays E through H; onCreate rotates these four by runCount % 4 before
	 * handing them to setKeys.
	 */
	String								keyComboC	= fragmentsG[1] + fragmentsE[1] + fragmentsG[2] + fragmentsH[0];
	String								keyComboD	= fragmentsH[2] + fragmentsF[0] + fragmentsE[3] + fragmentsG[0];
	String								keyComboE	= fragmentsI[3] + fragmentsI[2] + fragmentsI[1] + fragmentsI[0];
	String								keyComboF	= fragmentsJ[3] + fragmentsJ[2] + fragmentsJ[1] + fragmentsJ[0];
	
	/**
	 * Time of the last back press that showed the exit hint, in milliseconds; 0 until the first
	 * press.
	 */
	private long						lastBackPressTime	= 0L;
	
	// Sources of the scattered characters the legacy client credentials are built from
	String								sourceA		= "gaejyt1_hraiatj2enbsfgfsd_tewrteg15hgmtgisyaeslb_ok0l3aerkg";
	/**
	 * translateLegacy picks single characters from sourceA, sourceB and sourceC by fixed index, so
	 * editing these strings changes every value built from them.
	 */
	String								sourceB		= "gkje_rewgfd_grew_gaejt1_hraiat3j2engmtgisyaa4231erkg124fds";
	String								sourceC		= "gk6e6ed_grew_gaejt1_hraiatgmtgisyaeslb_ok0l3aerkg323tfs2fw";
	/**
	 * Eleven-character pieces that translateLegacy joins, four at a time, into client secrets.
	 */
	String[]							tokenPartsA	= new String []
														{	"dergferYGoh",
															"rt5456Y6oAa",
															"5f5k5ddr47M",
															"dfa254xJ84v"
														};
	
	String[]							tokenPartsB	= new String []
														{	"v8N0sfsdfod",
															"74q646Y5oA3",
															"4TEs4d7dUgM",
															"54JKfw538Da"
														};
	
	String[]							tokenPartsC	= new String []
														{	"SECRET_C_P0",
															"SECRET_C_P1",
															"SECRET_C_P2",
															"SECRET_C_P3"
														};
	
	String[]							tokenPartsD	= new String []
														{	"SECRET_D_P0",
															"SECRET_D_P1",
															"SECRET_D_P2",
															"SECRET_D_P3"
														};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept static so dialogs, toasts and the store launcher can use this activity as their
		// context.
		appContext = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setContentView(R.layout.voice_trans_main);
		ads = new WanAds(this);
		
		// Runs before the key choice below, so runCount already holds this launch's count when its
		// value mod 4 is taken.
		countRun(this);
		
		// Scale the title to fit the screen width.
		titleText = (TextView) findViewById(R.id.textViewTitle);
		
		Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Leaves 5% of the screen width spare; fitTextWidth narrows the title until it fits.
		fitTextWidth(titleText, (int) (display.getWidth() * 0.95));
		
		inputEdit = (EditText) findViewById(R.id.editText);
		
		micButton = (ImageButton) findViewById(R.id.imageButtonMic);
		micButton.setOnClickListener(this);
		
		translateButton = (Button) findViewById(R.id.buttonTranslate);
		translateButton.setOnClickListener(this);
		// Long button labels get squeezed horizontally; see getTextScale for the steps.
		float mScale = getTextScale(translateButton.getText().toString().length());
		translateButton.setTextScaleX(mScale);
		
		translateSpeakButton = (Button) findViewById(R.id.buttonTranslateSpeak);
		translateSpeakButton.setOnClickListener(this);
		mScale = getTextScale(translateSpeakButton.getText().toString().length());
		translateSpeakButton.setTextScaleX(mScale);
		
		outputEdit = (EditText) findViewById(R.id.editTextTrans);
		
		speakerButton = (ImageButton) findViewById(R.id.imageButtonSpeaker);
		speakerButton.setOnClickListener(this);
		
		if(audioManager == null)
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// The volume bar works directly in the music stream's own units, from 0 to this maximum.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		volumeText = (TextView) findViewById(R.id.textViewVolume);
		volumeText.setText(volume + "/" + maxVolume);
		
		volumeBar = (SeekBar) findViewById(R.id.seekBarVolume);
		volumeBar.setOnSeekBarChangeListener(this);
		
		volumeBar.setMax(maxVolume);
		volumeBar.setProgress(volume);
		
		String sSpeechSpeed = prefs.getString("SPEECH_SPEED", "1.0");
		
		try
		{
			// The stored speed is written by onDestroy as text with one decimal; a bad value falls
			// back to normal speed.
			speechSpeed = Float.parseFloat(sSpeechSpeed);
		}
		catch(Exception e)
		{
			speechSpeed = 1.0f;
		}
		
		speedText = (TextView) findViewById(R.id.textViewSpeed);
		speedText.setText("X " + speechSpeed);
		
		speedBar = (SeekBar) findViewById(R.id.seekBarSpeed);
		speedBar.setOnSeekBarChangeListener(this);
		
		speedBar.setMax(19);
		// Maps speed to bar position as speed * 10 - 1, so 1.0 gives 9 and 0.5 gives 4;
		// onProgressChanged applies the inverse.
		speedBar.setProgress((int) (speechSpeed * 10) - 1);
		
		// onInit runs later, once the engine is ready; speaking before that may not work.
		textToSpeech = new TextToSpeech(this, this);
		
		// The keys need no network (only fetchToken does), so they are chosen offline too and
		// translations use them once the network is back.
		double roll = Math.random();
		double roll2 = Math.random();
		double rollSquare = roll * roll;
		// Makes the key order shift by one on each launch; runCount 6, for example, gives mod 2.
		int mod = runCount % 4;
		
		// Two random draws choose which set of keys is used; within each branch runCount % 4 sets
		// the order.
		if(7.0 * roll2 * roll2 + 1.0 == rollSquare)
		{
			if(mod == 0 || mod == 2)
				fetchToken(keyAlpha, keyBeta, keyAlpha, keyBeta);
			else if(mod == 1 || mod == 3)
				fetchToken(keyBeta, keyAlpha, keyBeta, keyAlpha);
		}
		else if((roll * 2.0 + 1.0) % 2.0 == 0.0)
		{
			if(mod == 0 || mod == 2)
				fetchToken(keyComboA, keyComboB, keyComboA, keyComboB);
			else if(mod == 1 || mod == 3)
				fetchToken(keyComboB, keyComboA, keyComboB, keyComboA);
		}
		else if(!(rollSquare < -1.0))
		{
			// Each case starts the rotation at a different combo, so the four keys are always the
			// same set in a shifted order.
			if(mod == 0)
			{
				setKeys(keyComboC, keyComboD, keyComboE, keyComboF);
				if(debugMode)
					translateButton.setText(translateButton.getText() + "(3)");
			}
			else if(mod == 1)
			{
				setKeys(keyComboD, keyComboE, keyComboF, keyComboC);
				if(debugMode)
					translateButton.setText(translateButton.getText() + "(4)");
			}
			else if(mod == 2)
			{
				setKeys(keyComboE, keyComboF, keyComboC, keyComboD);
				if(debugMode)
					translateButton.setText(translateButton.getText() + "(5)");
			}
			else if(mod == 3)
			{
				setKeys(keyComboF, keyComboC, keyComboD, keyComboE);
				if(debugMode)
					translateButton.setText(translateButton.getText() + "(6)");
			}
		}
		else
		{
			if(mod == 0 || mod == 2)
				fetchToken(keyGamma, keyDelta, keyGamma, keyDelta);
			else if(mod == 1 || mod == 3)
				fetchToken(keyDelta, keyGamma, keyDelta, keyGamma);
		}
		
		// The version check reads a web page, so it is skipped offline.
		if(isNetworkAvailable(this))
		{
			checkUpdate();
		}
	}
	
	/**
	 * Returns a horizontal text scale that shrinks by 0.05 per character from 10 on: length 9 or
	 * less gives 1.0, 12 gives 0.85, and 15 or more gives 0.7.
	 */
	public float getTextScale(int length)
	{
		float mScale = 1.0f;
		
		if(length >= 15)
			mScale = 0.7f;
		else if(length >= 14)
			mScale = 0.75f;
		else if(length >= 13)
			mScale = 0.8f;
		else if(length >= 12)
			mScale = 0.85f;
		else if(length >= 11)
			mScale = 0.9f;
		else if(length >= 10)
			mScale = 0.95f;
		
		return mScale;
	}
	
	/**
	 * Shows the progress dialog and asks the four keys for a token in order on a background
	 * thread. The Handler is built here on the UI thread, so handleMessage runs there. Message
	 * what is 0 when no key worked, otherwise the 1-based position of the working key; a position
	 * above 1 also restores the input controls.
	 */
	void fetchToken(String k1, String k2, String k3, String k4)
	{
		keyHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				dismissProgress();
				
				if(msg.what > 0)
				{
					if(msg.what > 1)
					{
						resetInputs();
					}
				}
			}
		};
		
		showProgress();
		
		keyThread = new TokenThread(keyHandler, k1, k2, k3, k4);
		keyThread.start();
	}
	
	/**
	 * Stores the keys for translate, which tries them starting from a position set by runCount.
	 */
	void setKeys(String k1, String k2, String k3, String k4)
	{
		keyFirst = k1;
		keySecond = k2;
		keyThird = k3;
		keyFourth = k4;
	}
	
	/**
	 * Undoes showError: puts the last input back, clears the output, restores both hints and
	 * re-enables every control.
	 */
	public void resetInputs()
	{
		inputEdit.setText(inputText);
		outputEdit.setText("");
		
		inputEdit.setHint(getResources().getString(R.string.str_input_korean));
		outputEdit.setHint(getResources().getString(R.string.str_input_english));
		
		inputEdit.setEnabled(true);
		micButton.setEnabled(true);
		speakerButton.setEnabled(true);
		translateButton.setEnabled(true);
		translateSpeakButton.setEnabled(true);
	}
	
	/**
	 * Runs a translation off the UI thread behind the progress dialog; the Handler fills the
	 * output field from outputText when the thread reports what == 1.
	 */
	void translateText(String text)
	{
		translateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				dismissProgress();
				
				if(msg.what == 1)
				{
					outputEdit.setText(outputText);
				}
			}
		};
		
		showProgress();
		
		translateThread = new TranslateThread(translateHandler, text, false);
		translateThread.start();
	}
	
	/**
	 * Same as translateText, but the Handler also speaks the result once it is shown.
	 */
	void translateAndSpeak(String text)
	{
		translateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				dismissProgress();
				
				if(msg.what == 1)
				{
					outputEdit.setText(outputText);
					speakOutput();
				}
			}
		};
		
		showProgress();
		
		translateThread = new TranslateThread(translateHandler, text, true);
		translateThread.start();
	}
	
	/**
	 * Safe to call before showProgress has ever run, since the dialog is only created there.
	 */
	public void dismissProgress()
	{
		if((progressDialog != null) && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Offers three choices. "Rate" opens a store; "later" and "done" both cancel the dialog, and
	 * cancelling runs the OnCancelListener. The listener lowers the counter by rateStep, so at
	 * runCount 70 the counter becomes 65 and the prompt comes back five runs later. "Done" also
	 * sets RATING_DONE, which onResume checks before prompting again.
	 */
	public void showRateDialog()
	{
		AlertDialog.Builder builder;
		
		// The Holo light theme constructor needs API 11 (Honeycomb); older devices use the default
		// theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			builder = new AlertDialog.Builder(appContext);
		}
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				runCount = runCount - rateStep;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
		});
		
		builder.setTitle(getResources().getString(R.string.str_rate_title));
		builder.setMessage(getResources().getString(R.string.str_rate_msg));
		
		builder.setNegativeButton(getResources().getString(R.string.str_rate_stars),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openStore(	appContext,
									R.string.str_config_etc_market_url,
									R.string.str_config_etc_google_url,
									R.string.str_config_etc_tstore_url);
					}
				});
		
		builder.setPositiveButton(getResources().getString(R.string.str_rate_later),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		
		builder.setNeutralButton(getResources().getString(R.string.str_rate_done),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("RATING_DONE", true);
						editor.commit();
					}
				});
		
		builder.show();
		
	}
	
	/**
	 * Shows both versions as "0.1." plus the version code. "Now" opens a store; "no" stores
	 * latestVersion as UPDATE_DONE so UpdateThread prompts only for a higher version.
	 */
	public void showUpdateDialog()
	{
		AlertDialog.Builder builder;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			builder = new AlertDialog.Builder(appContext);
		}
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		
		builder.setTitle(getResources().getString(R.string.str_update_title));
		builder.setMessage(	getResources().getString(R.string.str_update_msg) + "\n"
								+ getResources().getString(R.string.str_update_device_version)
								+ ": 0.1." + deviceVersion + "\n"
								+ getResources().getString(R.string.str_update_latest_version)
								+ ": 0.1." + latestVersion);
		
		builder.setNegativeButton(getResources().getString(R.string.str_update_now),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						openStore(	appContext,
									R.string.str_config_etc_market_url,
									R.string.str_config_etc_google_url,
									R.string.str_config_etc_tstore_url);
					}
				});
		
		builder.setPositiveButton(getResources().getString(R.string.str_update_later),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
		
		builder.setNeutralButton(getResources().getString(R.string.str_update_no),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("UPDATE_DONE", latestVersion);
						editor.commit();
					}
				});
		
		builder.show();
	}
	
	/**
	 * Without marketMode it opens the first store link and, if that launch throws, the Google Play
	 * link; a second failure is ignored. With marketMode a chooser lets the user pick either
	 * store. The second store's button falls back to the first store's link and then to Google
	 * Play. Each successful launch also advances the run counter.
	 */
	public void openStore(Context context, final int rankMarketUrl, final int googlePlayUrl, final int otherStoreUrl)
	{
		if(!marketMode)
		{
			String uri = getResources().getString(rankMarketUrl);
			
			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
			
			try
			{
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
				countRun(getBaseContext());
			}
			catch(Exception e)
			{
				uri = getResources().getString(googlePlayUrl);
				
				goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
				
				try
				{
					goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(goToMarket);
					countRun(getBaseContext());
				}
				catch(Exception e2)
				{
				}
			}
		}
		else
		{
			AlertDialog.Builder builder;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				builder = new AlertDialog.Builder(appContext, AlertDialog.THEME_HOLO_LIGHT);
			}
			else
			{
				builder = new AlertDialog.Builder(appContext);
			}
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.cancel();
				}
			});
			
			builder.setTitle(context.getResources().getString(R.string.str_select));
			
			builder.setNegativeButton(	context.getResources().getString(R.string.str_google_play),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												String uri = getResources().getString(rankMarketUrl);
												
												Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
														.parse(uri));
												
												try
												{
													goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(goToMarket);
													dialog.cancel();
													countRun(getBaseContext());
												}
												catch(Exception e)
												{
													uri = getResources().getString(googlePlayUrl);
													
													goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
															.parse(uri));
													
													try
													{
														goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(goToMarket);
														dialog.cancel();
														countRun(getBaseContext());
													}
													catch(Exception e2)
													{
													}
												}
												
												dialog.dismiss();
											}
										});
			
			builder.setPositiveButton(	context.getResources().getString(R.string.str_one_store),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												String uri = getResources().getString(otherStoreUrl);
												
												Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
														.parse(uri));
												
												try
												{
													goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													startActivity(goToMarket);
													dialog.cancel();
													countRun(getBaseContext());
												}
												catch(Exception e)
												{
													uri = getResources().getString(rankMarketUrl);
													
													goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
															.parse(uri));
													
													try
													{
														goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														startActivity(goToMarket);
														dialog.cancel();
														countRun(getBaseContext());
													}
													catch(Exception e2)
													{
														uri = getResources().getString(googlePlayUrl);
														
														goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
																.parse(uri));
														
														try
														{
															goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															startActivity(goToMarket);
															dialog.cancel();
															countRun(getBaseContext());
														}
														catch(Exception e3)
														{
														}
													}
												}
												
												dialog.dismiss();
											}
										});
			builder.show();
		}
	}
	
	/**
	 * Reads the stored count (1 if absent), adds one and wraps at runLimit, then saves it; a first
	 * launch stores 2. It runs on every launch, every translate call and every store launch.
	 */
	public void countRun(Context context)
	{
		runCount = prefs.getInt("RUN", 1);
		
		runCount = (runCount + 1) % runLimit;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("RUN", runCount);
		editor.commit();
	}
	
	/**
	 * Returns true only when the mobile or the Wi-Fi network reports connected; a null context or
	 * missing service gives false.
	 */
	public static final boolean isNetworkAvailable(Context context)
	{
		boolean result = false;
		
		if(context != null)
		{
			ConnectivityManager connect = (ConnectivityManager) (context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			
			if(connect != null)
			{
				NetworkInfo mobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean ismobile = false;
				boolean iswifi = false;
				
				if(mobile != null)
					ismobile = mobile.isConnected();
				
				if(wifi != null)
					iswifi = wifi.isConnected();
				
				if(ismobile || iswifi)
					result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Creates the dialog once with a transparent window background and reuses it for every later
	 * request.
	 */
	public void showProgress()
	{
		if(progressDialog == null)
		{
			progressDialog = new LoadingDialog(this);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		
		progressDialog.show();
	}
	
	/**
	 * Posts to the main looper, so worker threads such as TokenThread can call it.
	 */
	public void showToast(final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Posts to the main thread because TranslateThread calls it. It shows the message in the input
	 * field and disables input, mic and both translate buttons, leaving the speaker enabled;
	 * resetInputs turns them back on.
	 */
	public void showError(final Context context, final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				inputEdit.setText(text);
				inputEdit.setEnabled(false);
				micButton.setEnabled(false);
				translateButton.setEnabled(false);
				translateSpeakButton.setEnabled(false);
			}
		});
	}
	
	void hideSoftKey()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
	}
	
	/**
	 * Both translate buttons need non-empty input. They go ahead offline only when the input text
	 * has a cached translation, since translate looks up the cache by the exact input text.
	 */
	@Override
	public void onClick(View v)
	{
		Toast toast;
		
		switch(v.getId())
		{
			case R.id.buttonTranslate:
				hideSoftKey();
				inputText = inputEdit.getText().toString();
				if(inputText.length() > 0)
				{
					// Cached translations work offline
					if((prefs.getString(inputText, "").length() > 0) || isNetworkAvailable(this))
					{
						translateText(inputText);
					}
					else
					{
						toast = Toast.makeText(	this, getResources().getString(R.string.str_no_internet),
												Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.buttonTranslateSpeak:
				hideSoftKey();
				inputText = inputEdit.getText().toString();
				if(inputText.length() > 0)
				{
					// Cached translations work offline
					if((prefs.getString(inputText, "").length() > 0) || isNetworkAvailable(this))
					{
						translateAndSpeak(inputText);
					}
					else
					{
						toast = Toast.makeText(	this, getResources().getString(R.string.str_no_internet),
												Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.imageButtonMic:
				try
				{
					// Asks the system recognizer for free-form Korean speech; request code 0 is
					// what onActivityResult checks for.
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
							getResources().getString(R.string.str_speak_korean));
					startActivityForResult(intent, 0);
				}
				catch(ActivityNotFoundException e)
				{
					// Shown when no app on the device handles the speech recognition intent.
					toast = Toast.makeText(	getApplicationContext(),
											getResources().getString(R.string.str_no_google_voice), Toast.LENGTH_LONG);
					toast.show();
				}
				break;
			case R.id.imageButtonSpeaker:
				// Speaks whatever the output field holds now, including text the user edited.
				outputText = outputEdit.getText().toString();
				speakOutput();
				break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0)
		{
			if(resultCode == RESULT_OK)
			{
				// Takes the recognizer's first candidate, puts it in the input field and
				// translates and speaks it at once.
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				inputText = results.get(0);
				inputEdit.setText(inputText);
				
				translateAndSpeak(inputText);
			}
		}
	}
	
	/**
	 * Sets English as the default voice. isLanguageAvailable returns a negative value when the
	 * language is missing or unsupported, and then only a toast is shown.
	 */
	@Override
	public void onInit(int status)
	{
		if(status == TextToSpeech.SUCCESS)
		{
			try
			{
				int result = textToSpeech.isLanguageAvailable(Locale.ENGLISH);
				
				if(result >= 0)
					textToSpeech.setLanguage(Locale.ENGLISH);
				else
				{
					Toast toast = Toast.makeText(	getApplicationContext(),
													getResources().getString(R.string.str_error_tts_init),
													Toast.LENGTH_LONG);
					toast.show();
				}
			}
			catch(Exception e)
			{
			}
		}
		else if(status == TextToSpeech.ERROR)
		{
			Toast toast = Toast.makeText(	getApplicationContext(),
											getResources().getString(R.string.str_error_tts_init), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Handles the volume keys itself so the bar and label stay in step. The local level is clamped
	 * to 0..maxVolume instead of being read back from the stream.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_PLAY_SOUND);
				volume = volume + 1;
				if(volume > maxVolume)
					volume = maxVolume;
				volumeBar.setProgress(volume);
				volumeText.setText(volume + "/" + maxVolume);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_PLAY_SOUND);
				volume = volume - 1;
				if(volume < 0)
					volume = 0;
				volumeBar.setProgress(volume);
				volumeText.setText(volume + "/" + maxVolume);
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A press more than two seconds after the previous hint, or after a clock jump backwards, only
	 * shows the hint and restarts the timer.
	 */
	@Override
	public void onBackPressed()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - lastBackPressTime;
		
		// A second press within two seconds closes the app
		if(elapsed < 0 || elapsed > 2000)
		{
			lastBackPressTime = now;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_press_back_to_close),
					Toast.LENGTH_SHORT).show();
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Ignores changes made in code, such as setProgress from onKeyDown, so only user drags change
	 * the stream or the speed.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if(fromUser)
		{
			switch(seekBar.getId())
			{
				case R.id.seekBarVolume:
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
					volume = progress;
					volumeText.setText(progress + "/" + maxVolume);
					break;
				case R.id.seekBarSpeed:
					// Bar position p gives speed (p + 1) / 10: 0 is 0.1 and 19 is 2.0.
					speechSpeed = (float) ((progress + 1) * 0.1);
					speedText.setText("X " + speechSpeed);
					break;
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	/**
	 * Picks the Korean voice when any character is in Unicode category OTHER_LETTER, which
	 * includes Hangul syllables, and the English voice otherwise.
	 */
	void selectLanguage(String key)
	{
		int i;
		
		// Look for a Korean (other) letter
		for(i = 0; i < key.length(); i++)
		{
			if(Character.getType(key.charAt(i)) == Character.OTHER_LETTER)
			{
				break;
			}
		}
		
		// No Korean letters: speak as English
		if(i == key.length())
			textToSpeech.setLanguage(Locale.ENGLISH);
		else
			textToSpeech.setLanguage(Locale.KOREAN);
	}
	
	/**
	 * Stops any speech in progress and speaks outputText in the voice selectLanguage picks.
	 * Without a fresh translation it first checks that a Korean voice is available, so text typed
	 * into the output field is only spoken if Korean is supported. Any exception, such as a null
	 * outputText, is swallowed.
	 */
	void speakOutput()
	{
		try
		{
			if(translationOk)
			{
				if(outputText.length() > 0)
				{
					if(textToSpeech.isSpeaking())
						textToSpeech.stop();
					
					selectLanguage(outputText);
					
					textToSpeech.setSpeechRate(speechSpeed);
					textToSpeech.speak(outputText, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
			else
			{
				if(outputText.length() > 0)
				{
					if(textToSpeech.isSpeaking())
						textToSpeech.stop();
					
					int speechStatus = textToSpeech.isLanguageAvailable(Locale.KOREAN);
					
					if(speechStatus >= 0)
					{
						selectLanguage(outputText);
						
						textToSpeech.setSpeechRate(speechSpeed);
						textToSpeech.speak(outputText, TextToSpeech.QUEUE_FLUSH, null);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			if(ads != null)
				ads.destroy();
		}
		catch(Exception e)
		{
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		// Written with Locale.US so the decimal point is always a dot and Float.parseFloat in
		// onCreate can read it back.
		editor.putString("SPEECH_SPEED", String.format(Locale.US, "%.1f", speechSpeed));
		editor.commit();
		
		if(textToSpeech != null)
		{
			// Releases the speech engine; textToSpeech is static, so a later onCreate builds a new
			// one.
			textToSpeech.shutdown();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The else belongs to the network test. Offline on a prompt run, the counter is lowered by
		// ratePenalty, so 140 becomes 135 and the prompt returns five runs later.
		if(runCount % ratePeriod == 0)
			if(isNetworkAvailable(this))
			{
				if(!prefs.getBoolean("RATING_DONE", false))
				{
					showRateDialog();
				}
			}
			else
			{
				// Ask again a few runs later
				runCount = runCount - ratePenalty;
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("RUN", runCount);
				editor.commit();
			}
	}
	
	/**
	 * Resets the scale to 1.0, then lowers it in 0.1 steps on a copy of the paint until the
	 * measured width fits. For example, text measuring 500 px at full scale against a width of 420
	 * stops at 0.8, about 400 px. The view is changed only if a smaller scale was needed.
	 */
	public static void fitTextWidth(final TextView tv, final int WIDTH)
	{
		if(WIDTH <= 0)
		{
			return;
		}
		
		tv.setTextScaleX(1.0f); // Restore the default size
		
		// Fetch text string
		String text = tv.getText().toString();
		
		Paint paint = tv.getPaint();
		
		float scale = 1.0f;
		
		// Shrink the horizontal scale until the text fits
		while(paint.measureText(text) > WIDTH)
		{
			paint = new Paint(paint);
			scale -= 0.1f;
			paint.setTextScaleX(scale);
		}
		
		if(1.0f != scale)
			tv.setTextScaleX(scale);
	}
	
	/**
	 * Sorts a Translator v3 reply into one of three shapes and stores text and code in the static
	 * fields for the caller to read. The structure is assumed: a missing key or element throws to
	 * the caller.
	 */
	public static String parseTranslation(String json)
	{
		JsonElement element = new JsonParser().parse(json);
		int code;
		JsonObject object;
		String text;
		
		if(element instanceof JsonArray)
		{
			// [{"translations":[{"text":...}]}]
			JsonArray array = element.getAsJsonArray();
			code = 0;
			// Takes the first translation of the first input item; translate sends only one item.
			object = (JsonObject) ((JsonArray) ((JsonObject) array.get(0)).get("translations")).get(0);
			text = object.get("text").getAsString();
			errorCode = code;
		}
		else if(!(element instanceof JsonObject))
		{
			errorCode = -1;
			text = "Unknown";
		}
		else
		{
			// {"error":{"code":...,"message":...}}
			object = (JsonObject) element.getAsJsonObject().get("error");
			code = object.get("code").getAsInt();
			text = object.get("message").getAsString();
			errorCode = code;
		}
		
		translatedText = text;
		return translatedText;
	}
	
	/**
	 * Keeps only the inner text of a <string ...> element when one is present; otherwise the whole
	 * reply is used. Every "amp;" is then removed, so "&amp;" becomes "&". The result is stored
	 * under the input text, which makes later requests for the same text hit the cache and work
	 * offline.
	 */
	public String cacheTranslation(String which, String result)
	{
		Pattern pattern;
		Matcher matcher;
		
		// Without DOTALL, "." does not match line breaks, so the element must sit on one line to
		// be unwrapped.
		pattern = Pattern.compile("<string .*>(.*)</string>");
		
		matcher = pattern.matcher(result);
		
		try
		{
			if(matcher.find())
			{
				result = matcher.group(1);
			}
			
			result = result.replace("amp;", "");
			
			// Marks a real result, which lets speakOutput skip its Korean voice check.
			translationOk = true;
			
			SharedPreferences.Editor editor = prefs.edit();
			// The input text is the preference key, the same lookup translate and onClick do
			// before going online.
			editor.putString(which, result);
			editor.commit();
			
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Returns a cached translation when there is one; otherwise it posts the text to Translator
	 * v3, trying each key until one succeeds. It returns "" when every key fails or any step
	 * throws, which makes TranslateThread fall back. Text over maxLength returns the length-limit
	 * message, which is shown but not cached. autoSpeak is not read here.
	 */
	public String translate(String text, boolean autoSpeak)
	{
		int index = 0;
		
		translationOk = false;
		// Advancing the counter here also moves the starting key for the next request.
		countRun(this);
		
		if(text != null && text.length() > maxLength)
		{
			return getResources().getString(R.string.str_error_length_limit);
		}
		
		String result = "";
		String cached = prefs.getString(text, "");
		
		if(cached.length() > 0)
		{
			translationOk = true;
			return cached;
		}
		
		try
		{
			OkHttpClient client = new OkHttpClient();
			// Limits the client to HTTP/1.1.
			client.setProtocols(Arrays.asList(new Protocol[] { Protocol.HTTP_1_1 }));
			
			// Escapes backslash first, then quotes and control characters, so the text can sit
			// inside the hand-built JSON string; a "\" in the input turns into "\\" in the body.
			String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
					.replace("\r", "\\r").replace("\t", "\\t");
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), "[{\n\t\"Text\": \"" + escaped + "\"\n}]");
			
			String[] keys = { keyFourth, keyThird, keySecond, keyFirst };
			
			// Start with a different key on every run
			for(; index < keys.length; index++)
			{
				// With runCount 6 the start is 6 % 4 = 2, so the order is keySecond, keyFirst,
				// keyFourth, keyThird.
				String key = keys[(runCount + index) % keys.length];
				
				Request.Builder builder = new Request.Builder();
				builder.url("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=ko&to=en");
				builder.post(body);
				builder.addHeader("Ocp-Apim-Subscription-Key", key);
				builder.addHeader("Content-type", "application/json");
				
				// Sets errorCode and translatedText; an error object from the service leaves
				// errorCode non-zero and the loop goes on to the next key.
				parseTranslation(client.newCall(builder.build()).execute().body().string());
				
				if(errorCode == 0)
				{
					result = cacheTranslation(text, translatedText);
					// Ends the loop after the first key that works.
					index = keys.length;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Posts to the token endpoint with the key as a query parameter and returns the body on status
	 * 200. Other statuses leave the result empty and record lastHttpError; any exception also
	 * returns "".
	 */
	public String issueToken(String key)
	{
		String result = "";
		
		try
		{
			HttpPost post = new HttpPost("https://api.cognitive.microsoft.com/sts/v1.0/issueToken?Subscription-Key="
					+ key);
			HttpResponse response = new DefaultHttpClient().execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if(statusCode == 200)
			{
				result = EntityUtils.toString(response.getEntity());
			}
			else if(statusCode == 403 || statusCode == 400 || statusCode == 401)
			{
				lastHttpError = statusCode;
			}
			else
			{
				lastHttpError = 999;
			}
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Runs the version check in the background; the Handler is created on the UI thread, so the
	 * dialog opens there.
	 */
	public void checkUpdate()
	{
		updateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == 1)
				{
					showUpdateDialog();
				}
			}
		};
		
		updateThread = new UpdateThread(updateHandler);
		updateThread.start();
	}
	
	class UpdateThread extends Thread
	{
		Handler	handler;
		
		UpdateThread(Handler handler)
		{
			this.handler = handler;
		}
		
		/**
		 * Reports what == 1 only when the store's version is above the installed versionCode and
		 * above any version the user declined. Any failure sends 0; getLatestVersion also returns
		 * 0 on failure, which never triggers the dialog.
		 */
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = 0;
			
			try
			{
				latestVersion = getLatestVersion();
				
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				deviceVersion = info.versionCode;
				
				if(latestVersion > deviceVersion)
				{
					int updateDone = prefs.getInt("UPDATE_DONE", 0);
					if(latestVersion > updateDone)
						msg.what = 1;
				}
			}
			catch(Exception e)
			{
			}
			
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Downloads the store page and takes the number after "0.1." that follows "Current Version",
	 * up to the next "</span>". For "Current Version ... 0.1.42</span>" it returns 42. Any network
	 * or parse failure returns 0.
	 */
	int getLatestVersion()
	{
		int result = 0;
		
		// Read the store page
		StringBuilder builder = new StringBuilder();
		try
		{
			URL updateURL = new URL("https://play.google.com/store/apps/details?id=wan.util.voicetrans");
			URLConnection conn = updateURL.openConnection();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while((line = in.readLine()) != null)
			{
				builder.append(line + "\n");
			}
			in.close();
		}
		catch(Exception e)
		{
		}
		
		try
		{
			String all = builder.toString();
			
			String lead = "Current Version";
			
			String[] parts = all.split(lead);
			// Throws when the marker text is absent; the catch below then leaves the result at 0.
			String afterLead = parts[1];
			
			// Find following fragment
			String mark = "0.1.";
			int first = afterLead.indexOf(mark);
			
			String end = "</span>";
			int last = afterLead.indexOf(end, first);
			
			// Only the third version component is parsed. It is compared against versionCode.
			String word = afterLead.substring(first + mark.length(), last);
			
			result = Integer.parseInt(word.trim());
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Tries up to four keys one after another on a background thread and stops at the first that
	 * yields a token.
	 */
	class TokenThread extends Thread
	{
		Handler	handler;
		String	key1;
		String	key2;
		String	key3;
		String	key4;
		
		TokenThread(Handler handler, String key1, String key2, String key3, String key4)
		{
			this.handler = handler;
			this.key1 = key1;
			this.key2 = key2;
			this.key3 = key3;
			this.key4 = key4;
		}
		
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = 0;
			
			try
			{
				String[] keys = { key1, key2, key3, key4 };
				
				// The message tells which key (1-based) gave a token
				for(int i = 0; i < keys.length; i++)
				{
					// Overwrites the shared token on every attempt, so after a full failure it
					// holds the last empty result.
					token = issueToken(keys[i]);
					
					if(token != null && !token.equals(""))
					{
						msg.what = i + 1;
						
						if(debugMode)
							showToast("Key = " + msg.what);
						
						break;
					}
				}
			}
			catch(Exception e)
			{
				token = "";
				msg.what = 0;
			}
			
			handler.sendMessage(msg);
		}
	}
	
	class TranslateThread extends Thread
	{
		Handler	handler;
		String	text;
		boolean	autoSpeak;
		
		TranslateThread(Handler handler, String text, boolean autoSpeak)
		{
			this.handler = handler;
			this.text = text;
			this.autoSpeak = autoSpeak;
		}
		
		/**
		 * Tries translate first. If that throws, or returns an empty string, translateLegacy is
		 * tried. Failures of the fallback are shown with showError. The thread always reports what
		 * == 1, so the Handler always copies outputText into the output field, even when it is
		 * empty or an error message.
		 */
		@Override
		public void run()
		{
			// Try the Translator v3 API first, then the legacy client
			try
			{
				outputText = translate(text, autoSpeak);
			}
			catch(Exception e2)
			{
				try
				{
					outputText = translateLegacy(text);
				}
				catch(Exception e)
				{
					showError(getApplicationContext(),
							getResources().getString(R.string.str_error_unknown));
				}
			}
			
			if(outputText != null && outputText.length() <= 0)
			{
				try
				{
					outputText = translateLegacy(text);
				}
				catch(Exception e)
				{
					showError(getApplicationContext(),
							getResources().getString(R.string.str_error_unknown));
				}
			}
			
			Message msg = new Message();
			msg.what = 1;
			
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Builds a client id and secret from characters at fixed positions in sourceA to sourceC and
	 * from joined tokenParts pieces. It sets them on the static MicrosoftTranslatorAPI
	 * configuration and translates with source auto-detect into English. Random draws decide which
	 * of the built values are set. On failure a second id and secret are built the same way and
	 * the call is retried once. A second failure shows the temporary error message and returns "".
	 */
	public String translateLegacy(String text)
	{
		String outputText = "";
		
		// Client credentials are assembled from scattered characters and parts
		char bus79, beta322, gamma637, theta70, epsilon9;
		bus79 = sourceB.charAt(12);
		beta322 = sourceA.charAt(23);
		gamma637 = sourceC.charAt(17);
		theta70 = sourceB.charAt(8);
		epsilon9 = sourceB.charAt(24);
		char epsilon25 = sourceA.charAt(4);
		char epsilon111 = sourceB.charAt(32);
		char beta0010 = sourceA.charAt(6);
		char epsilon2435 = sourceB.charAt(30);
		char epsilon55 = sourceA.charAt(15);
		char gamma04 = sourceC.charAt(18);
		char phi299 = sourceC.charAt(41);
		
		String falseNtranslate = "";
		falseNtranslate += bus79;
		falseNtranslate += epsilon111;
		falseNtranslate += epsilon25;
		falseNtranslate += epsilon25;
		falseNtranslate += epsilon111;
		falseNtranslate += gamma637;
		falseNtranslate += gamma04;
		falseNtranslate += bus79;
		
		String falseNotrans3 = "";
		falseNotrans3 += epsilon55;
		falseNotrans3 += epsilon9;
		falseNotrans3 += gamma04;
		falseNotrans3 += epsilon9;
		falseNotrans3 += beta322;
		falseNotrans3 += epsilon55;
		falseNotrans3 += gamma04;
		falseNotrans3 += theta70;
		
		String falseNotrans4 = "";
		falseNotrans4 += epsilon9;
		falseNotrans4 += epsilon25;
		falseNotrans4 += epsilon111;
		falseNotrans4 += beta0010;
		falseNotrans4 += epsilon2435;
		falseNotrans4 += epsilon55;
		falseNotrans4 += gamma04;
		falseNotrans4 += phi299;
		
		double shut3a = Math.random();
		double shut4a = Math.random();
		double shut9d = shut3a * shut3a;
		// Each call compares random values, so the credential set chosen can differ from one call
		// to the next.
		if(shut9d < -1.0)
			MicrosoftTranslatorAPI.setClientId(falseNotrans3);
		double shut10d = shut4a * shut4a * 7.0 + 1;
		if(shut10d != shut9d)
			MicrosoftTranslatorAPI.setClientId(falseNotrans4);
		double modd = (shut3a * 2.0 + 1.0) % 2.0;
		if(modd == 0.0)
			MicrosoftTranslatorAPI.setClientId(falseNtranslate);
		
		String tronA = "";
		tronA += tokenPartsC[1];
		tronA += tokenPartsC[2];
		tronA += tokenPartsC[3];
		tronA += tokenPartsD[1];
		String tronB = "";
		tronB += tokenPartsC[3];
		tronB += tokenPartsC[2];
		tronB += tokenPartsC[1];
		tronB += tokenPartsD[1];
		String tronC = "";
		tronC += tokenPartsC[2];
		tronC += tokenPartsC[1];
		tronC += tokenPartsC[3];
		tronC += tokenPartsD[0];
		
		if(shut9d < -1.0)
			MicrosoftTranslatorAPI.setClientSecret(tronA);
			
		if(shut10d == shut9d)
			MicrosoftTranslatorAPI.setClientSecret(tronC);
			
		if(modd != 0.0)
			MicrosoftTranslatorAPI.setClientSecret(tronB);
			
		try
		{
			outputText = Translate.execute(text, Language.AUTO_DETECT, Language.ENGLISH);
			// Caches the reply under the input text, as translate does, so the same input can
			// later be answered offline.
			outputText = cacheTranslation(text, outputText);
		}
		catch(Exception e)
		{
			theta70 = sourceB.charAt(40);
			gamma04 = sourceC.charAt(23);
			beta0010 = sourceA.charAt(23);
			char phi296 = sourceC.charAt(39);
			epsilon25 = sourceA.charAt(1);
			epsilon111 = sourceB.charAt(31);
			char psi553 = sourceC.charAt(21);
			epsilon55 = sourceA.charAt(17);
			bus79 = sourceB.charAt(12);
			char sigma27 = sourceC.charAt(14);
			
			char delta085 = sourceB.charAt(36);
			beta322 = sourceA.charAt(16);
			
			String falseNotrans2 = "";
			falseNotrans2 += psi553;
			falseNotrans2 += theta70;
			falseNotrans2 += bus79;
			falseNotrans2 += epsilon25;
			falseNotrans2 += sigma27;
			falseNotrans2 += phi296;
			falseNotrans2 += beta0010;
			falseNotrans2 += beta322;
			falseNotrans2 += "_translate_test";
			
			String falseNotrans3b = "";
			falseNotrans3b += beta322;
			falseNotrans3b += sigma27;
			falseNotrans3b += bus79;
			falseNotrans3b += epsilon111;
			falseNotrans3b += phi296;
			falseNotrans3b += beta0010;
			falseNotrans3b += epsilon55;
			falseNotrans3b += phi296;
			falseNotrans3b += "_translate_test";
			
			String falseNotrans4b = "";
			falseNotrans4b += theta70;
			falseNotrans4b += gamma04;
			falseNotrans4b += beta0010;
			falseNotrans4b += phi296;
			falseNotrans4b += bus79;
			falseNotrans4b += sigma27;
			falseNotrans4b += delta085;
			falseNotrans4b += beta322;
			falseNotrans4b += "_translate_test";
			
			// The same random values as above decide which retry id and secret are set.
			if(shut10d == shut9d)
				MicrosoftTranslatorAPI.setClientId(falseNotrans3b);
			if(modd == 0.0)
				MicrosoftTranslatorAPI.setClientId(falseNotrans2);
			if(shut9d > -1.0)
				MicrosoftTranslatorAPI.setClientId(falseNotrans4b);
			
			String tronTest1 = "";
			tronTest1 += tokenPartsA[3];
			tronTest1 += tokenPartsD[1];
			tronTest1 += tokenPartsB[2];
			tronTest1 += tokenPartsC[0];
			
			String tronTest2 = "";
			tronTest2 += tokenPartsD[2];
			tronTest2 += tokenPartsA[0];
			tronTest2 += tokenPartsB[1];
			tronTest2 += tokenPartsC[3];
			
			String tronTest3 = "";
			tronTest3 += tokenPartsC[0];
			tronTest3 += tokenPartsD[3];
			tronTest3 += tokenPartsD[2];
			tronTest3 += tokenPartsD[0];
			
			if(shut9d < -1.0)
				MicrosoftTranslatorAPI.setClientSecret(tronTest2);
				
			if(modd != 0.0)
				MicrosoftTranslatorAPI.setClientSecret(tronTest3);
				
			if(shut10d == shut9d)
				MicrosoftTranslatorAPI.setClientSecret(tronTest1);
				
			try
			{
				outputText = Translate.execute(text, Language.AUTO_DETECT, Language.ENGLISH);
				outputText = cacheTranslation(text, outputText);
			}
			catch(Exception e2)
			{
				// showError posts to the main thread, so this is safe to reach from
				// TranslateThread; the local result stays "".
				showError(getApplicationContext(), getResources().getString(R.string.str_error_temp));
			}
		}
		
		return outputText;
	}
}
