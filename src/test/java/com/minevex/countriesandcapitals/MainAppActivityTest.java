/*
 * Robolectric tests that launch MainAppActivity and drive it through clicks, typed text, key
 * events and simulated activity results, then check the resulting view text, backgrounds, toasts,
 * spoken text and log lines. The helpers share the controller and activity fields that launch
 * sets, so each helper below it needs a launch first. startTts answers the activity's TTS data
 * check and fires the engine's init listener. askInOrder replaces activity.rand so question draws
 * follow a fixed list. The SessionM, EasyTracker and AdView log tags are read to check what the
 * activity sent to those libraries.
 */
package com.minevex.countriesandcapitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Drives MainAppActivity by the user's own steps, as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainAppActivityTest {
	/**
	 * Kept beside the activity so a test can drive later lifecycle steps, as the stop test does
	 * with pause and stop.
	 */
	private ActivityController<MainAppActivity> controller;
	private MainAppActivity activity;

	private void launch(Intent intent) {
		// setup() takes the activity through create, start and resume. Each call replaces both
		// fields, so a test that relaunches works with the newest activity from then on.
		controller = Robolectric.buildActivity(MainAppActivity.class, intent).setup();
		activity = controller.get();
	}

	private void launch() {
		launch(new Intent());
	}

	/** The TTS data check passes and the engine starts, in US English when usEnglish. */
	private ShadowTextToSpeech startTts(boolean usEnglish, int initStatus) {
		// Without this the shadow engine reports US English as unavailable, which the failure test
		// uses to reach the language error. The PASS result sent to the data-check request leads
		// the activity to create the engine fetched next. Its init listener is then called
		// directly, so the caller chooses SUCCESS or ERROR.
		if (usEnglish) ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		shadowOf(activity).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(initStatus);
		return tts;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only sets the text; no key events reach the box.
	 */
	private void type(String answer) {
		((TextView) activity.findViewById(R.id.userInputBox)).setText(answer);
	}

	/** The questions come in the given data indexes. */
	private void askInOrder(Integer... indexes) {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
		// remove(0) on it would throw.
		askInOrder(new ArrayList<>(Arrays.asList(indexes)));
	}

	private void askInOrder(List<Integer> order) {
		// Every nextInt call returns and removes the next listed index and ignores bound. An empty
		// list makes remove(0) throw, so tests list one index per expected draw, with 0 as a spare
		// draw for a later Next.
		activity.rand = new Random() {
			@Override
			public int nextInt(int bound) {
				return order.remove(0);
			}
		};
	}

	private int backgroundOf(int id) {
		// Gives the drawable resource id the background was inflated from, so it can be compared
		// with R.drawable constants.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private List<String> dataLines() throws Exception {
		List<String> lines = new ArrayList<>();
		// The question data is stored as a raw resource under a drawable id. Each line is
		// tab-separated, and column 1 holds the question text.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.data)));
		for (String line; (line = reader.readLine()) != null; ) lines.add(line);
		return lines;
	}

	@Test
	public void launchLoadsDataAndFirstNextAsksAQuestion() throws Exception {
		launch();
		List<String> lines = dataLines();
		// keyData has one entry per data line. The launch also asks for the TTS data check and,
		// with no speech recognizer registered, shows the recognizer toast.
		assertEquals(lines.size(), activity.keyData.size());
		assertEquals("Score: 0/0", text(R.id.scoreBox));
		assertEquals("Points: 0", text(R.id.pointsBox));
		assertEquals("Time Left: ", text(R.id.timerBox));
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA,
				shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		assertTrue(ShadowToast.showedToast("Voice recognizer not present"));

		click(R.id.nextButton);
		String question = text(R.id.questionBox);
		assertTrue(lines.stream().anyMatch(line -> line.split("\t")[1].equals(question)));
		// The score reads answered/asked, so a single Next moves it from 0/0 to 0/1.
		assertEquals("Score: 0/1", text(R.id.scoreBox));
	}

	@Test
	public void turnLengthIsTheTimerExtraInMinutesWithTwoForMissingOrZero() {
		// Each pair is {timer extra, expected round length in seconds}: 3 minutes gives 180, and 0
		// or a missing extra gives 120. The clock idles to 5 s before the end, when the countdown
		// still shows, then 6 s more, which passes the end.
		for (Integer[] c : new Integer[][] {{3, 180}, {0, 120}, {null, 120}}) {
			Intent intent = new Intent();
			if (c[0] != null) intent.putExtra("timer", c[0]);
			launch(intent);
			click(R.id.nextButton);
			ShadowLooper.idleMainLooper(c[1] - 5, TimeUnit.SECONDS);
			// The running countdown has three spaces after the colon, as in "Time Left:   110 s".
			assertTrue(text(R.id.timerBox).startsWith("Time Left:   "));
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			assertEquals("Time's Up !", text(R.id.timerBox));
		}
	}

	@Test
	public void usEnglishTtsStartsTheRoundByItself() {
		launch();
		ShadowTextToSpeech tts = startTts(true, TextToSpeech.SUCCESS);
		// With US English and a successful init, the first question is asked and spoken with no
		// Next click. After 10 of the 120 s the timer shows 110.
		assertEquals("Score: 0/1", text(R.id.scoreBox));
		assertTrue(tts.getSpokenTextList().contains(text(R.id.questionBox)));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("Time Left:   110 s", text(R.id.timerBox));
	}

	@Test
	public void nextAsksAQuestionNotAmongTheRecentOnes() {
		launch();
		// Index 5 is drawn again after 20 others and passed over; after 21 others it may come back.
		List<Integer> order = new ArrayList<>(Arrays.asList(5));
		// Draw list: 5, then 10 through 29 (20 indexes), then 5, 30, 5.
		for (int i = 10; i < 30; i++) order.add(i);
		order.addAll(Arrays.asList(5, 30, 5));
		askInOrder(order);
		// Click 1 asks 5 and clicks 2 to 21 ask 10 to 29. On click 22, index 5 is drawn but
		// skipped, so 30 is asked. The count stays at 22 questions.
		for (int i = 0; i < 22; i++) click(R.id.nextButton);
		assertEquals("Score: 0/22", text(R.id.scoreBox));
		// valueData.get(i).get(0) is the question text for data index i.
		assertEquals(activity.valueData.get(30).get(0), text(R.id.questionBox));
		click(R.id.nextButton);
		assertEquals(activity.valueData.get(5).get(0), text(R.id.questionBox));
	}

	@Test
	public void submitScoresAMatchIgnoringCaseAndPunctuation() {
		launch();
		// keyData holds the upper-case answers, so indexOf finds the question whose answer is
		// given.
		askInOrder(activity.keyData.indexOf("ST. JOHN'S"), 0);
		click(R.id.nextButton);
		// Lower case with the period and apostrophe dropped, plus a stray "!", still matches "ST.
		// JOHN'S".
		type("st johns!");
		click(R.id.submitButton);
		assertEquals("Score: 1/1", text(R.id.scoreBox));
		// A correct answer with no clue used is worth 5 points. Submit then stays disabled and
		// maroon until Next re-enables it in lime.
		assertEquals("Points: 5", text(R.id.pointsBox));
		View submit = activity.findViewById(R.id.submitButton);
		assertFalse(submit.isEnabled());
		assertEquals(activity.getColor(R.color.maroon), ((TextView) submit).getCurrentTextColor());
		click(R.id.nextButton);
		assertTrue(submit.isEnabled());
		assertEquals(activity.getColor(R.color.lime), ((TextView) submit).getCurrentTextColor());
	}

	@Test
	public void enterInTheAnswerBoxSubmits() {
		launch();
		askInOrder(activity.keyData.indexOf("PARIS"));
		View box = activity.findViewById(R.id.userInputBox);
		// Before the first question, and again once answered, Enter scores nothing.
		type("paris.");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Score: 0/0", text(R.id.scoreBox));
		click(R.id.nextButton);
		type("paris.");
		// Two full Enter presses, but the score stays 1/1, so Enter after an answer is scored does
		// nothing.
		for (int i = 0; i < 2; i++) {
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		assertEquals("Score: 1/1", text(R.id.scoreBox));
		assertEquals("Points: 5", text(R.id.pointsBox));
		assertFalse(activity.findViewById(R.id.submitButton).isEnabled());
	}

	@Test
	public void wrongOrEmptyAnswersAreToldTheAnswerAndAnotherCapitalScores() {
		launch();
		int sucre = activity.keyData.indexOf("SUCRE");
		// Three draws: SUCRE, PARIS and LA PAZ. startTts asks the first question on its own, so no
		// Next click comes before the first submit.
		askInOrder(sucre, activity.keyData.indexOf("PARIS"), activity.keyData.indexOf("LA PAZ"));
		ShadowTextToSpeech tts = startTts(true, TextToSpeech.SUCCESS);
		type("LIMA");
		click(R.id.submitButton);
		assertEquals("SUCRE", text(R.id.answerBox));
		click(R.id.nextButton);
		// Submitting an empty box counts as wrong: the answer is shown and spoken, and the score
		// goes to 0/2.
		click(R.id.submitButton);
		assertEquals("PARIS", text(R.id.answerBox));
		assertTrue(tts.getSpokenTextList().contains("Sorry. The correct Answer is PARIS"));
		assertEquals("Score: 0/2", text(R.id.scoreBox));

		click(R.id.nextButton);
		// "sucre" is not LA PAZ's answer, yet it scores the full 5 points along with the
		// consolation line.
		type("sucre");
		click(R.id.submitButton);
		assertTrue(tts.getSpokenTextList().contains("That is not what I had in mind, but I will give you points for it"));
		assertEquals("Score: 1/3", text(R.id.scoreBox));
		assertEquals("Points: 5", text(R.id.pointsBox));
	}

	@Test
	public void clueCostsAPointUntilNoneAreLeft() {
		launch();
		askInOrder(activity.keyData.indexOf("PARIS"));
		click(R.id.nextButton);
		click(R.id.clueButton);
		// A clue adds its line under the question. A second clue finds none left, and the answer
		// then earns 4 points instead of 5.
		assertEquals("What is the capital of France?\nIt is in Europe.", text(R.id.questionBox));
		click(R.id.clueButton);
		assertTrue(ShadowToast.showedToast("Sorry, No More Clues."));
		type("Paris");
		click(R.id.submitButton);
		assertEquals("Points: 4", text(R.id.pointsBox));
	}

	@Test
	public void answerShowsTheAnswerAndDisablesSubmit() {
		launch();
		askInOrder(activity.keyData.indexOf("PARIS"));
		click(R.id.nextButton);
		// Revealing the answer also blocks a late submit.
		click(R.id.answerButton);
		assertEquals("PARIS", text(R.id.answerBox));
		assertFalse(activity.findViewById(R.id.submitButton).isEnabled());
	}

	@Test
	public void speakerTogglesSpeechOrSaysThereIsNoTts() {
		launch();
		click(R.id.speakerButton);
		// Before the engine exists, the speaker button only toasts.
		assertTrue(ShadowToast.showedToast("Sorry, Text to Speech Engine not present"));

		ShadowTextToSpeech tts = startTts(true, TextToSpeech.SUCCESS);
		// The first click mutes: the icon turns red and the next question adds nothing to the
		// spoken list. The second click restores the green icon and speech.
		click(R.id.speakerButton);
		assertEquals(R.drawable.red_speaker_off, backgroundOf(R.id.speakerButton));
		int spoken = tts.getSpokenTextList().size();
		click(R.id.nextButton);
		assertEquals(spoken, tts.getSpokenTextList().size());
		click(R.id.speakerButton);
		assertEquals(R.drawable.green_speaker_on, backgroundOf(R.id.speakerButton));
		click(R.id.nextButton);
		assertTrue(tts.getSpokenTextList().size() > spoken);
	}

	@Test
	public void micPutsTheRecognizedAnswerInTheBoxAndToastsErrors() {
		launch();
		assertEquals(R.drawable.red_mic_off, backgroundOf(R.id.micButton));
		// No activity resolves ACTION_RECOGNIZE_SPEECH yet, so the mic shows red and a click only
		// toasts.
		click(R.id.micButton);
		assertTrue(ShadowToast.showedToast("Sorry, No Voice Recognition Found on this System"));

		Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "recognizer";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(recognize, recognizer);
		// Relaunch so a fresh activity runs its checks with the recognizer registered.
		launch();
		click(R.id.micButton);
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The recognizer is asked for a single result. The heard text "buenos aires" lands in the
		// box in upper case.
		assertEquals(1, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("buenos aires")));
		shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, heard);
		assertEquals("BUENOS AIRES", text(R.id.userInputBox));

		Object[][] errors = {{RecognizerIntent.RESULT_AUDIO_ERROR, "Audio Error"},
				{RecognizerIntent.RESULT_CLIENT_ERROR, "Client Error"},
				{RecognizerIntent.RESULT_NETWORK_ERROR, "Network Error"},
				{RecognizerIntent.RESULT_NO_MATCH, "No Match"},
				{RecognizerIntent.RESULT_SERVER_ERROR, "Server Error"}};
		// Each error code is returned to the same request, and the latest toast must name that
		// error.
		for (Object[] error : errors) {
			click(R.id.micButton);
			shadowOf(activity).receiveResult(asked, (Integer) error[0], new Intent());
			assertEquals(error[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void timeUpTellsSessionMWinnerOrPlayerAndResets() {
		launch();
		askInOrder(activity.keyData.indexOf("PARIS"), 0);
		ShadowTextToSpeech tts = startTts(true, TextToSpeech.SUCCESS);
		type("Paris");
		click(R.id.submitButton);
		// 121 s passes the default 120 s round. After one correct answer, the spoken summary gives
		// 1 out of 1 and 5 points, and SessionM logs WINNER.
		ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
		assertEquals("Time's Up !", text(R.id.timerBox));
		assertFalse(activity.findViewById(R.id.submitButton).isEnabled());
		assertTrue(tts.getSpokenTextList().contains("Sorry. Time's up. You scored 1 out of 1 and received 5 points"));
		assertEquals("WINNER", ShadowLog.getLogsForTag("SessionM").get(0).msg);

		// Next after time's up starts a fresh round with points at 0. A round with no correct
		// answer logs PLAYER.
		click(R.id.nextButton);
		assertEquals("Score: 0/1", text(R.id.scoreBox));
		assertEquals("Points: 0", text(R.id.pointsBox));
		ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
		assertEquals("PLAYER", ShadowLog.getLogsForTag("SessionM").get(1).msg);
	}

	@Test
	public void ttsSetUpFailuresTurnTheSpeakerRed() {
		launch();
		// A failed voice-data check makes the activity start the TTS data installer.
		shadowOf(activity).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
				shadowOf(activity).getNextStartedActivity().getAction());

		// Each row is {add US English, init status, expected toast}. In both cases the speaker
		// turns red, no question is asked and the speaker button toasts.
		Object[][] failures = {{false, TextToSpeech.SUCCESS, "TTS Init Failed - lang"},
				{true, TextToSpeech.ERROR, "TTS Init Failed"}};
		for (Object[] failure : failures) {
			launch();
			startTts((Boolean) failure[0], (Integer) failure[1]);
			assertEquals(failure[2], ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.red_speaker_off, backgroundOf(R.id.speakerButton));
			assertEquals("Score: 0/0", text(R.id.scoreBox));
			click(R.id.speakerButton);
			assertEquals("Sorry, Text to Speech Engine not present", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void failedAmazonBannerIsSwappedForGoogleUntilItLoads() {
		launch();
		LinearLayout top = activity.findViewById(R.id.adviewLayout);
		LinearLayout bottom = activity.findViewById(R.id.adviewLayout2);
		// Both ad slots start with a Google AdView.
		assertTrue(top.getChildAt(0) instanceof AdView);
		assertTrue(bottom.getChildAt(0) instanceof AdView);

		// Called directly because the Amazon layout's loadAd always reports a failure to its
		// listener.
		activity.onAdLoaded(activity.amznadview2, new AdProperties());
		assertTrue(bottom.getChildAt(0) instanceof AdLayout);
		int loads = ShadowLog.getLogsForTag("AdView").size();
		// After Answer, the bottom slot must hold a Google AdView again, with exactly two more
		// AdView loadAd lines logged.
		click(R.id.answerButton);
		assertTrue(bottom.getChildAt(0) instanceof AdView);
		assertEquals(loads + 2, ShadowLog.getLogsForTag("AdView").size());
	}

	@Test
	public void stopReportsToEasyTrackerAndEndsTheRound() {
		launch();
		ShadowTextToSpeech tts = startTts(true, TextToSpeech.SUCCESS);
		assertEquals("activityStart MainAppActivity", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		// Stopping logs to EasyTracker, shuts down the engine and finishes the activity. The timer
		// no longer runs, so 121 s later it never reaches "Time's Up !".
		controller.pause().stop();
		assertEquals("activityStop MainAppActivity", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
		assertTrue(tts.isShutdown());
		assertTrue(activity.isFinishing());
		ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
		assertFalse(text(R.id.timerBox).equals("Time's Up !"));
	}
}
