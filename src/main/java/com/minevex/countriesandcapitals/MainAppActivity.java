/*
 * Runs a timed, spoken quiz. Each line of a raw tab-separated resource gives an answer, then a
 * question, then optional extra clues; the activity asks random questions, checks typed or spoken
 * answers and keeps score until a countdown ends. onCreate reads the timer length, starts the
 * text-to-speech data check and loads the data; onActivityResult then creates the speech engine,
 * whose onInit starts the first quiz unless a Next press already did. presentNewQuestion sets
 * curIdx, curKey and curVal, which handleUserAnswer, showAnswer and presentNextClue read, while
 * clueNum lowers the points a correct answer earns. MyTimer calls handleTimeOut when time runs
 * out, which zeroes the counts so the next Next press starts over, and two banner slots show
 * Amazon or Google ads that the ad callbacks swap.
 */
package com.minevex.countriesandcapitals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sessionm.api.BaseActivity;
import com.sessionm.api.SessionM;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainAppActivity extends BaseActivity implements TextToSpeech.OnInitListener, AdListener 
{
	/**
	 * Countdown length of one quiz in milliseconds; onCreate overwrites it from the "timer" intent
	 * extra, which is given in minutes.
	 */
	public static int TIMER_TIME = 5*60*1000; 
	public static final int MY_TTS_DATA_CHECK = 1001;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1010;
	public static final float MIN_PITCH = 0.1f;
	public static final float MAX_PITCH = 10.0f;
	private TextToSpeech mTts;
	AdView adview, adview2;
	AdLayout amznadview, amznadview2;

	enum AMAZON_AD_MODE {BOTH_AMAZON, BOTTOM_AMAZON, TOP_AMAZON, NO_AMAZON};
	/**
	 * Chooses which banner slots keep their Amazon view; with BOTTOM_AMAZON the top slot gets the
	 * Google banner and the bottom slot keeps the Amazon one.
	 */
	AMAZON_AD_MODE amznAdMode = AMAZON_AD_MODE.BOTTOM_AMAZON;
	public static final String GOOG_TOP_AD_UNIT_ID = "YOUR_GOOGLE_TOP_AD_UNIT_ID";
	LinearLayout adLayout;
	public static final int AMZN_AD_TIMEOUT = 15000;
	public static final String AMZN_ID = "YOUR_AMAZON_APP_KEY";
	public static final String GOOG_BOTTOM_AD_UNIT_ID = "YOUR_GOOGLE_BOTTOM_AD_UNIT_ID";
	/**
	 * Read and flipped by onAdFailedToLoad and onAdLoaded so that each slot's views are swapped
	 * only when the Amazon load state changes, not on every callback.
	 */
	public boolean isAmznLoadedOnTop = true;
	LinearLayout adLayout2;
	public boolean isAmznLoadedOnBottom = true;
	public static final int prevPhrasesQueueMaxLength = 20;

	EditText userBox;
	TextView answerBox;
	TextView scoreBox;
	TextView pointsBox;
	TextView timerBox;
	TextView questionBox;
	Button answerButton;
	Button speakerButton;
	Button micButton;
	Button nextButton;	
	Button submitButton;
	/**
	 * keyData and valueData are parallel: entry i of keyData is an upper-cased answer, and entry i
	 * of valueData holds its question at index 0 followed by any clues.
	 */
	ArrayList<String> keyData;
	boolean bVoiceRecogPresent = false;
	boolean bTTSPresent = false;
	boolean bSpeakerOn = false;
	/**
	 * Stays -1 until the first question; presentNextClue then catches the failed lookup and
	 * reports that no clues are left.
	 */
	int curIdx = -1;
	String curKey, curVal;
	ArrayList<ArrayList<String>> valueData;
	/**
	 * Answers longer than this many characters are never picked as questions.
	 */
	int maxWordLength = 3000;
	int score = 0;
	int points = 0;
	int questionCount = 0;
	/**
	 * Number of clues shown for the current question; presentNewQuestion resets it to 0 and
	 * getPoints reads it.
	 */
	int clueNum = 0;
	/**
	 * True until initQuiz runs and again after handleTimeOut; both the Next button and onInit
	 * check it to decide whether to start a new timer.
	 */
	boolean newQuiz = true;	        
	Random rand;
	MyTimer timer;
	ArrayList<Integer> prevPhrasesIndexes;

	public static final String ACHV_WINNER = "WINNER";
	public static final String ACHV_PLAYER = "PLAYER";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Example: an extra of 3 gives 3 * 60000 = 180000 ms; a missing extra or 0 gives 2
		// minutes.
		int turnTime = getIntent().getIntExtra("timer", 2);
		if(turnTime == 0) turnTime = 2;
		final int TIMER_MULTIPLIER = 60*1000; 
		TIMER_TIME = turnTime*TIMER_MULTIPLIER;

		prevPhrasesIndexes = new ArrayList<Integer>();
		userBox = (EditText) findViewById(R.id.userInputBox);
		userBox.setText("");
		userBox.setOnEditorActionListener(new OnKeyActionListener(this));
		answerBox = (TextView) findViewById(R.id.answerBox);
		answerBox.setText("");
		scoreBox = (TextView) findViewById(R.id.scoreBox);
		scoreBox.setText("Score: 0/0");
		pointsBox = (TextView) findViewById(R.id.pointsBox);
		pointsBox.setText("Points: 0");
		timerBox = (TextView) findViewById(R.id.timerBox);
		timerBox.setText("Time Left: ");
		questionBox = (TextView) findViewById(R.id.questionBox);
		questionBox.setMovementMethod(new ScrollingMovementMethod());
		questionBox.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		answerButton = (Button) findViewById(R.id.answerButton);
		speakerButton = (Button) findViewById(R.id.speakerButton);
		micButton = (Button) findViewById(R.id.micButton);
		nextButton = (Button) findViewById(R.id.nextButton);
		submitButton = (Button) findViewById(R.id.submitButton);
		submitButton.bringToFront();

		// The check's result comes back to onActivityResult under MY_TTS_DATA_CHECK, which creates
		// the engine; until then speak does nothing.
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, MY_TTS_DATA_CHECK);
		checkVoiceRecognition();

		rand = new Random();

		showToastMessage("Database is Loading. Thank you for your patience.");
		populateData();
		setupAds();
		refreshAds();
	}

	/**
	 * Google banners are built in code, and Amazon banners come from the layout, where each slot
	 * starts with its Amazon view. The switch replaces the Amazon view with the Google one in the
	 * slots the mode gives to Google; BOTH_AMAZON has no case, so both Amazon views stay.
	 */
	public void setupAds() {
		adLayout = 	(LinearLayout) findViewById(R.id.adviewLayout);
		adLayout2 = (LinearLayout) findViewById(R.id.adviewLayout2);
		adview = new AdView(this);
		adview.setAdSize(AdSize.SMART_BANNER);
		adview.setAdUnitId(GOOG_TOP_AD_UNIT_ID);
		adview2 = new AdView(this);
		adview2.setAdSize(AdSize.SMART_BANNER);
		adview2.setAdUnitId(GOOG_BOTTOM_AD_UNIT_ID);
		//Amazon Stuff
		AdRegistration.setAppKey(AMZN_ID);
		amznadview = (AdLayout) findViewById(R.id.amznadview);
		amznadview.setTimeout(AMZN_AD_TIMEOUT);
		amznadview.setListener(this);
		amznadview2 = (AdLayout) findViewById(R.id.amznadview2);
		amznadview2.setListener(this);
		amznadview2.setTimeout(AMZN_AD_TIMEOUT);
		switch(amznAdMode) {
			case BOTTOM_AMAZON:
				adLayout.removeView(amznadview);
				adLayout.addView(adview);
				break;
			case TOP_AMAZON:
				adLayout2.removeView(amznadview2);
				adLayout2.addView(adview2);
				break;
			case NO_AMAZON:
				adLayout.removeView(amznadview);
				adLayout.addView(adview);
				adLayout2.removeView(amznadview2);
				adLayout2.addView(adview2);
				break;
		}
	}

	/**
	 * Requests a fresh ad for whichever view each slot holds under the current mode; onCreate
	 * calls it once and onClickHandler calls it on every click.
	 */
	public void refreshAds() {
		switch(amznAdMode) {
			case BOTH_AMAZON:
				amznadview.loadAd(new AdTargetingOptions());
				amznadview2.loadAd(new AdTargetingOptions());
				break;

			case TOP_AMAZON:
				amznadview.loadAd(new AdTargetingOptions());				
				adview2.loadAd(new AdRequest.Builder().build());
				break;
			case BOTTOM_AMAZON:
				adview.loadAd(new AdRequest.Builder().build());					
				amznadview2.loadAd(new AdTargetingOptions());
				break;
			case NO_AMAZON:
				adview.loadAd(new AdRequest.Builder().build());
				adview2.loadAd(new AdRequest.Builder().build());
				break;
		}
	}

	public void initQuiz() {
		// Cleared first, so later Next presses only move to a new question; the timer ticks once a
		// second over TIMER_TIME.
		newQuiz = false;
		timer = new MyTimer(TIMER_TIME, 1000, this);
		timer.begin();
		presentNewQuestion();
	}

	/**
	 * A line is kept only when its first two tab-separated fields are non-empty. The answer is
	 * upper-cased so that keyData.indexOf in handleUserAnswer can match the upper-cased user text.
	 * A line with no tab yields a single field, so strs[1] throws, the catch swallows it, and the
	 * line is skipped.
	 */
	public void populateData()
	{
		keyData = new ArrayList<String>();
		valueData = new ArrayList<ArrayList<String>>();
		String emptyStr = new String("");		
		InputStream is = getResources().openRawResource(R.drawable.data);				
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		if(is!=null) {
			boolean keepGoing = true;
			while(keepGoing) {
				try {
					String str = reader.readLine();
					if(str != null) {
						// Example: "PARIS\tCapital of France?\tOn the Seine" gives the key PARIS
						// and the value list [the question, the clue].
						String[] strs = str.split("\\t");
						String key = strs[0];
						String value = strs[1];
						if( (key!=null) && (!key.equals(emptyStr)) && (value != null) && (!value.equals(emptyStr))) {
							keyData.add(key.toUpperCase());
							ArrayList<String> valueArr = new ArrayList<String>();
							// Starting at 1 puts the question at index 0 and the clues after it.
							for(int i=1; i < strs.length;i++) {
								String v = new String(strs[i]);
								valueArr.add(v);
							}
							valueData.add(valueArr);
						}		
					}
					else {
						keepGoing = false;
						break;
					}
				} catch (Exception e2) {
				}
			}				
			try {
				is.close();
			} catch (Exception e1) {
				e1.printStackTrace();
				System.out.println("Error Occured while closing File"); 
			}		
		}		
	}

	/**
	 * clueNum is raised first, so clue k is read from index k. When no clue is left, the increment
	 * is undone so getPoints does not keep dropping. Example: with a question and two clues,
	 * presses show indexes 1 and 2, and a third press reports none while clueNum stays at 2.
	 */
	public void presentNextClue() {
		clueNum++;
		ArrayList<String> clues = null;
		try {
			clues = valueData.get(curIdx);
		}
		catch(Exception e) {
		}
		if( (clues != null) && (clueNum < clues.size()) ) {
			String clue = clues.get(clueNum);
			// Appends to the current text, so the question and earlier clues stay visible.
			questionBox.setText(questionBox.getText() + "\n" + clue);
			speak(clue);
		}
		else {
			String msg = new String("Sorry, No More Clues.");
			speak(msg);
			showToastMessage(msg);
			clueNum--;
		}
	}

	/**
	 * Splitting on the empty pattern yields one string per character, so joining the shuffled list
	 * gives a random permutation of the input's characters.
	 */
	public String shuffleString(String string)
	{
		List<String> letters = Arrays.asList(string.split(""));
		Collections.shuffle(letters);
		String shuffled = "";
		for (String letter : letters)
		{
			shuffled += letter;
		}
		return shuffled;
	}

	public void presentNewQuestion()  {
		// Draws random indexes until one is neither recent nor too long. nextInt needs a non-empty
		// keyData, and the data needs more than 21 entries within maxWordLength for the draw to
		// find one.
		do {
			curIdx = rand.nextInt(keyData.size());
			curKey = keyData.get(curIdx);
		}
		while( (prevPhrasesIndexes.contains(curIdx)) || curKey.length() > maxWordLength );
		// The list is trimmed before the add, so it holds at most prevPhrasesQueueMaxLength + 1 = 21
		// indexes. A question can return only after 21 others have been asked.
		while(prevPhrasesIndexes.size() > prevPhrasesQueueMaxLength) {
			prevPhrasesIndexes.remove(0);
		}
		prevPhrasesIndexes.add(curIdx);
		curKey = curKey.toUpperCase(); //needed to check for user answer
		// Index 0 of the entry is the question text that is shown and spoken.
		curVal = valueData.get(curIdx).get(0);
		boolean bHasClue = valueData.get(curIdx).size() > 1;
		// Counted when the question is shown, so the score reads e.g. "3/4" while the fourth
		// question is still open.
		questionCount++;
		updateScoreBox();
		updatePointsBox();
		// Quotes are stripped from the answer that answerBox shows and speech reads.
		curKey = curKey.replaceAll("\"", "");
		String question = curVal;
		questionBox.setText(question);					
		// Apostrophes are removed only from the spoken copy; the box keeps the original text.
		question = question.replaceAll("'", "");
		speak(question);
		answerButton.setEnabled(true);
		nextButton.setEnabled(true);
		setSubmitButtonEnabled(true);					
		answerBox.setText("");
		userBox.setText("");				
		clueNum = 0;
		if(bHasClue == true) {
			// Queued behind the question rather than interrupting it.
			speakLater(". You can press the clue button to get more clues");
		}
	}

	public void updateScoreBox() {
		scoreBox.setText("Score: "+String.valueOf(score)+"/"+String.valueOf(questionCount));
	}

	public void updatePointsBox() {
		pointsBox.setText("Points: "+String.valueOf(points));
	}	

	public void handleUserAnswer() {
		// Nothing is scored before the first question or while Submit is disabled, as Enter can
		// still reach here.
		if(curKey == null || !submitButton.isEnabled()) return;
		String userAnswer = new String("");
		try {
			userAnswer = userBox.getText().toString();
		}		
		catch(Exception ex) {
			if(userAnswer == null) {
				userAnswer = new String("");
			}				
		}
		// Disabled before scoring, so the same question can't be scored twice.
		setSubmitButtonEnabled(false);
		userAnswer = userAnswer.toUpperCase();
		answerBox.setText(new String(curKey != null ? curKey : ""));
		// Both sides keep only letters and digits; e.g. "new york" becomes NEWYORK, and so does
		// the key NEW-YORK, so the two match.
		String modUserAnswer = userAnswer.replaceAll("[^A-Za-z0-9]", "");
		String modRealAnswer = curKey.replaceAll("[^A-Za-z0-9]", "");
		if(modUserAnswer.equalsIgnoreCase(modRealAnswer)) {
			score++;
			int p = getPoints();
			points += p;
			updatePointsBox();				
			speak("Correct. You get " + String.valueOf(p) + " points");
		} else {
			//check if the user's answer is there in the data
			int idx = keyData.indexOf(userAnswer);
			// The lookup uses the upper-cased raw text, so spaces and punctuation must match a
			// data line exactly for this fallback to apply.
			if(idx == -1) {
				speak("Sorry. The correct Answer is " + curKey);
			} else {
				//user answer is in the list.. see if we have to match in our data
				ArrayList<String> values = valueData.get(idx);
				// Another answer is accepted when its own value list contains the current question
				// text.
				if(  (values != null) && (values.contains(curVal))) {
					//user answer also has this value, so count it as correct
					speak("That is not what I had in mind, but I will give you points for it");
					score++;
					int p = getPoints();
					points += p;
					updatePointsBox();						
				} else {
					speak("Sorry. The correct Answer is " + curKey);
				}
			}
		}
		updateScoreBox();
		String msg = "Please press the Next button to continue";
		speakLater(msg);
		showToastMessage(msg);			
	}

	public int getPoints() {
		// Five points minus one per clue used, never below zero; e.g. two clues give 3 points.
		return Math.max(0, 5 - clueNum);
	}

	public void setSubmitButtonEnabled(boolean enabled) {
		submitButton.setEnabled(enabled);
		submitButton.setTextColor(enabled ? this.getResources().getColor(R.color.lime) : this.getResources().getColor(R.color.maroon));			
	}

	public void showAnswer() {
		// Revealing the answer forfeits the question, since questionCount already counted it and
		// Submit is now off.
		setSubmitButtonEnabled(false);
		String toDisplay = (curKey != null) ? curKey.toUpperCase() : "";
		answerBox.setText(toDisplay);
		speak(ucFirst(toDisplay));
	}

	/**
	 * Every click handled here reloads the ads before its action.
	 */
	public void onClickHandler(View v) {
		refreshAds();
		switch(v.getId()) {		
			case R.id.submitButton:
				//User has submitted the answer
				handleUserAnswer();
				break;
			case R.id.micButton:
				if(bVoiceRecogPresent == false) {
					showToastMessage("Sorry, No Voice Recognition Found on this System");
				}
				else {
					stopSpeaking();
					listen();
				}				
				break;
			case R.id.speakerButton:
				// The speaker can be toggled only after TTS started; stopping first cuts off any
				// speech in progress.
				if (bTTSPresent == true)
				{
					stopSpeaking();
					bSpeakerOn = !bSpeakerOn;
					speakerButton.setBackgroundDrawable(this.getResources().getDrawable(bSpeakerOn ? R.drawable.green_speaker_on: R.drawable.red_speaker_off));
				} else
				{
					showToastMessage("Sorry, Text to Speech Engine not present");
					bSpeakerOn = false;
				}
				break;				
			case R.id.clueButton:
				presentNextClue();
				break;
			case R.id.answerButton:
				showAnswer();
				break;
			case R.id.nextButton:
				//User has pressed the next Button
				if(newQuiz) {
					initQuiz();
				} else {
					presentNewQuestion();
				}
				break;
		}
	}  

	void showToastMessage(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();	
	}

	/**
	 * Asks the package manager for activities that handle the speech-recognition intent; when
	 * there are none, the mic shows the off icon and listen refuses.
	 */
	public void checkVoiceRecognition() {
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		if (activities.size() == 0)
		{
			showToastMessage("Voice recognizer not present");
			bVoiceRecogPresent = false;
			micButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.red_mic_off));
		}
		else
		{
			bVoiceRecogPresent = true;
			showToastMessage("Voice recognizer is present");
		}
	}

	public void listen() {
		if(bVoiceRecogPresent == false) {
			showToastMessage("Sorry, No Voice Recognizer found in the system");
		}
		else {
			// Only one result is requested, and it returns to onActivityResult under
			// VOICE_RECOGNITION_REQUEST_CODE.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now. Press The Mic to Stop Recording.");
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH );
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1 );
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
	}

	/**
	 * Example: "PARIS" becomes "Paris"; strings shorter than 2 characters come back unchanged.
	 */
	public String ucFirst(String str) {
		if(str.length() >=2 ) {
			String first = Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
			return new String(first);
		} else {
			return str;
		}
	}

	public void speak(String speech) {
		speak(speech, true);
	}

	public void speakLater(String speech) {
		speak(speech, false);
	}

	/**
	 * Silent unless TTS is present and the speaker is on; immediate flushes queued speech,
	 * otherwise the text is queued after it.
	 */
	public void speak(String speech, boolean immediate) {	
		if(bTTSPresent && bSpeakerOn) {
			// a random pitch is drawn, but a fixed pitch is used
			float randomPitch = MIN_PITCH + rand.nextFloat() * (MAX_PITCH - MIN_PITCH);
			float pitch = 1.2f;
			if(mTts != null) {
				mTts.setPitch(pitch);
				mTts.speak(speech, immediate ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
			}
		}		
	}

	public void stopSpeaking() {
		if(mTts != null) {
			mTts.stop();
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// A missing engine is treated the same as missing language data.
			int result = (mTts != null) ? mTts.setLanguage(Locale.US) : TextToSpeech.LANG_MISSING_DATA;
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "This Language is not supported");
				showToastMessage("TTS Init Failed - lang");
				speakerButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.red_speaker_off));
				bSpeakerOn = false;
				bTTSPresent = false;
			} else {
				showToastMessage("TTS is fine");
				bSpeakerOn = true;
				bTTSPresent = true;
				speakerButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.green_speaker_on));
				// The quiz starts by itself only when TTS starts in US English and Next has not
				// started it already. Otherwise the first Next press starts it.
				if(newQuiz) initQuiz();
			}
		} else {
			Log.e("TTS", "Initilization Failed!");
			showToastMessage("TTS Init Failed");
			speakerButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.red_speaker_off));
			bSpeakerOn = false;
			bTTSPresent = false;
		}
	}

	/**
	 * A passing data check creates the engine, which reports back through onInit; otherwise the
	 * installer is opened and speech stays off.
	 */
	protected void ensureTTSWorking(int requestCode, int resultCode, Intent data) {
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			 //success, create the TTS instance
			mTts = new TextToSpeech(this, this);
			if(mTts != null) {
				mTts.setLanguage(Locale.US);
			}
		} else {
			 //missing data, install it
			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
		}		
	}

	/**
	 * The first recognized phrase is written, upper-cased, into the answer box; the user still has
	 * to submit it.
	 */
	protected void processUserUtterance(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			//get the word that we got
			ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (!textMatchList.isEmpty())
			{
				String text = textMatchList.get(0);
				showToastMessage("Listened Value is " + text);
				userBox.setText(text.toUpperCase());
			}
		}
		else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)
		{
			showToastMessage("Audio Error");
		}
		else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)
		{
			showToastMessage("Client Error");
		}
		else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR)
		{
			showToastMessage("Network Error");
		}
		else if (resultCode == RecognizerIntent.RESULT_NO_MATCH)
		{
			showToastMessage("No Match");
		}
		else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR)
		{
			showToastMessage("Server Error");
		}		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {					
		switch (requestCode) 
		{
			case MY_TTS_DATA_CHECK:
				ensureTTSWorking(requestCode, resultCode, data);
				break;
			case VOICE_RECOGNITION_REQUEST_CODE:
				processUserUtterance(requestCode, resultCode, data);
			break;				
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * CountDownTimer calls onTick every countDownInterval and onFinish at the end; timerOn gates
	 * the tick display, and onFinish clears it before handing over to handleTimeOut.
	 */
	class MyTimer extends CountDownTimer
	{
		public boolean timerOn = false;
		MainAppActivity mActivity;

		public MyTimer(long millisInFuture, long countDownInterval, MainAppActivity activity)
		{
			super(millisInFuture, countDownInterval);
			mActivity = activity;
		}

		public synchronized boolean isTimerRunning()
		{
			return (timerOn);
		}

		public synchronized void begin()
		{
			start();
			timerOn = true;
		}

		public synchronized void end()
		{
			if (timerOn)
			{
				this.cancel();
			}
		}

		@Override
		public synchronized void onFinish()
		{
			timerOn = false;
			timerBox.setText("Time's Up !");			
			mActivity.handleTimeOut();
		}

		@Override
		public synchronized void onTick(long millisUntilFinished)
		{
			if (timerOn)
			{
				timerBox.setText("Time Left:   " + (millisUntilFinished / 1000) + " s");
			}
		}
	}

	/**
	 * Submit is disabled and the final tally spoken. WINNER is logged only when score equals
	 * questionCount, which counts the question still open, so 4 of 4 logs WINNER and 4 of 5 logs
	 * PLAYER. The counts are then zeroed and newQuiz set, so Next starts again.
	 */
	public void handleTimeOut() {		
		setSubmitButtonEnabled(false);
		updateScoreBox();
		speak("Sorry. Time's up. You scored " + String.valueOf(score) +  " out of " + String.valueOf(questionCount) + " and received " + points + " points");
		if(score == questionCount) {
			SessionM.getInstance().logAction(ACHV_WINNER);
		} else {
			SessionM.getInstance().logAction(ACHV_PLAYER);
		}
		points = 0;
		score = 0;
		questionCount = 0;
		newQuiz = true;
	}


	/**
	 * Enter from a hardware keyboard arrives as IME_NULL with a key event; only the key-down is
	 * handled, so the matching key-up does not submit twice. The actionId test comes first, so
	 * event, which can be null for soft-keyboard actions, is read only for IME_NULL. Returning
	 * true consumes every action.
	 */
	public class OnKeyActionListener implements TextView.OnEditorActionListener
	{
		private MainAppActivity ctxt; 	    
		OnKeyActionListener(MainAppActivity context)
		{
			ctxt=context;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{

			if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN))
			{
				ctxt.handleUserAnswer();
			}
			return true;
		}
	}

	@Override
	public void onAdCollapsed(AdLayout arg0) {
	}

	@Override
	public void onAdExpanded(AdLayout arg0) {
	}

	/**
	 * On an Amazon failure, the slot's Amazon view is replaced by its Google banner once, and a
	 * Google ad is requested on each failure.
	 */
	@Override
	public void onAdFailedToLoad(AdLayout ad, AdError arg1) {
		switch(ad.getId()) {			
			case R.id.amznadview:
				if(isAmznLoadedOnTop) {
					isAmznLoadedOnTop = false;
					adLayout.removeView(amznadview);
					adLayout.addView(adview);
				}			
				adview.loadAd(new AdRequest.Builder().build());									
				break;
			case R.id.amznadview2:
				if(isAmznLoadedOnBottom) {
					isAmznLoadedOnBottom = false;
					adLayout2.removeView(amznadview2);
					adLayout2.addView(adview2);
				}									
				adview2.loadAd(new AdRequest.Builder().build());									
				break;
		}
	}

	/**
	 * Undoes that swap when an Amazon ad later loads in a slot now showing Google.
	 */
	@Override
	public void onAdLoaded(AdLayout ad, AdProperties arg1) {
		switch(ad.getId()) {
			case R.id.amznadview:				
				if(!isAmznLoadedOnTop) {
					isAmznLoadedOnTop = true;
					adLayout.removeView(adview);
					adLayout.addView(amznadview);
				}							
				break;
			case R.id.amznadview2:				
				if(!isAmznLoadedOnBottom)
				{
					isAmznLoadedOnBottom = true;
					adLayout2.removeView(adview2);
					adLayout2.addView(amznadview2);
				}							
				break;
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	/**
	 * Cancels the countdown and shuts down the speech engine, then finishes the activity, so
	 * leaving the screen ends the quiz.
	 */
	@Override
	public void onStop()
	{
		if(timer!=null) {
			timer.cancel();
		}
		if(mTts != null) {
	        mTts.stop();
	        mTts.shutdown();
		}
		super.onPause();
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

}
