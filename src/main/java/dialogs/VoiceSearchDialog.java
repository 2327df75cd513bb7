package dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Okno dialogowe z interfejsem wyszukiwania głosowego korzystające z
 * {@link SpeechRecognizer}.
 */
public final class VoiceSearchDialog extends BaseDialogFragment implements View.OnClickListener,
    RecognitionListener {
  private static final String TAG = VoiceSearchDialog.class.getSimpleName();

  private SpeechRecognizer recognizer;
  private Intent recognizerIntent;
  private ImageView levelIcon;
  private ImageView micButton;
  private TextView statusText;
  private TextView hintText;

  private String language;
  /**
   * One result is requested unless changed; the value is also restored with 1 as default.
   */
  private int maxResults = 1;
  private boolean partialResults;

  /** Odbiorca wyników rozpoznawania mowy. */
  private VoiceResultsListener resultsListener;

  /** Ostatni wystąpiony kod błędu. */
  private int lastError;

  /**
   * Czy trwa mówienie. Tylko wtedy pokazywany jest poziom dźwięku.
   */
  private boolean listening;

  /**
   * Ustawia to, czy mają być przekazywane wyniki cząstkowe. Jeśli tak, są one dostarczane
   * odbiorcy podczas mówienia.
   *
   * @param partialResults Czy przekazywać wyniki cząstkowe
   */
  public void setPartialResults(boolean partialResults) {
    if (this.partialResults == partialResults) {
      return;
    }

    this.partialResults = partialResults;

    // The intent exists only after onCreate. An earlier value is applied there instead. A change reaches
    // the recognizer on the next startListening.
    if (recognizerIntent != null) {
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, this.partialResults);
    }
  }

  /**
   * Ustawia obiekt, który otrzyma wyniki wykrywania mowy (gdy tylko zostaną
   * otrzymane).
   *
   * @see VoiceResultsListener
   */
  public void setResultsListener(VoiceResultsListener listener) {
    this.resultsListener = listener;
  }

  private String getDefaultLanguage() {
    Locale locale = Locale.getDefault();

    // The returned tag uses Locale.toString form with an underscore, such as en_US.
    if (locale == null) {
      locale = Locale.US;
    }

    return locale.toString();
  }

  /**
   * Zmienia stan nasłuchiwania.
   *
   * @param listening Czy włączyć nasłuchiwanie
   * @see #showState
   */
  private void setListening(boolean listening) {
    if (listening) {
      // Any previous recognizer is detached and destroyed first, so only one instance is active
      // and the old one sends no callbacks.
      if (recognizer != null) {
        recognizer.setRecognitionListener(null);
        recognizer.destroy();
        recognizer = null;
      }

      // Starting again clears the error so onResume and onPause treat the session as error-free.
      // SpeechRecognizer error codes are positive, so 0 means no error.
      lastError = 0;
      recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
      recognizer.setRecognitionListener(this);
      recognizer.startListening(recognizerIntent);
    } else {
      if (recognizer != null) {
        // Stopping keeps the recognizer, so results for the captured speech can still arrive.
        recognizer.stopListening();
      }
    }
  }

  /**
   * Pokazuje wybrany stan nasłuchiwania.
   *
   * @param state Jeden ze stanów: 0 - inicjalizacja, 1 - nasłuchiwanie, 2 - wstrzymanie,
   *              3 - przetwarzanie, 4 - błąd
   */
  private void showState(int state) {
    // Every state resets the level image. The microphone is shown activated only while listening,
    // which the click handler uses as the toggle.
    switch (state) {
      case 0: {
        statusText.setText(R.string.voice_init);
        hintText.setText(null);
        levelIcon.setImageLevel(0);
        micButton.setActivated(false);
        break;
      }

      case 1: {
        statusText.setText(R.string.voice_speech_start);
        hintText.setText(null);
        levelIcon.setImageLevel(0);
        micButton.setActivated(true);
        break;
      }

      case 2: {
        statusText.setText(R.string.voice_speech_pause);
        hintText.setText(null);
        levelIcon.setImageLevel(0);
        micButton.setActivated(false);
        break;
      }

      case 3: {
        statusText.setText(R.string.voice_speech_end);
        hintText.setText(null);
        levelIcon.setImageLevel(0);
        micButton.setActivated(false);
        break;
      }

      case 4: {
        statusText.setText(errorMessageRes(lastError));
        hintText.setText(R.string.voice_retry);
        levelIcon.setImageLevel(0);
        micButton.setActivated(false);
        break;
      }
    }
  }

  @Override
  public void onBufferReceived(byte[] buffer) {
    // UNUSED
  }

  @Override
  public void onBeginningOfSpeech() {
    // Only the first speech start after a pause or end updates the view.
    if (!listening) {
      showState(1);
      listening = true;
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.icon1) {
      // A tap while listening stops, otherwise it starts a new recognizer.
      setListening(!micButton.isActivated());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Saved values are read before language defaults and before the intent is built, so the intent
    // uses restored settings.
    if (savedInstanceState != null) {
      language = savedInstanceState.getString("esale:language");
      maxResults = savedInstanceState.getInt("esale:maxResults", 1);
      partialResults = savedInstanceState.getBoolean("esale:partialResults");
      lastError = savedInstanceState.getInt("esale:lastError");
    }

    if (language == null) {
      language = getDefaultLanguage();
    }

    super.onCreate(savedInstanceState);
    recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName())
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_voice_search, container, false);
    statusText = (TextView) view.findViewById(R.id.text1);
    hintText = (TextView) view.findViewById(R.id.text2);
    micButton = (ImageView) view.findViewById(R.id.icon1);
    levelIcon = (ImageView) view.findViewById(R.id.icon2);

    // A saved error is shown immediately, so the retry hint survives recreation.
    if (lastError != 0) {
      showState(4);
    }

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    resultsListener = null;
    recognizerIntent = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (micButton != null) {
      micButton.setOnClickListener(null);
      micButton = null;
    }

    statusText = null;
    hintText = null;
    levelIcon = null;
  }

  @Override
  public void onEndOfSpeech() {
    listening = false;
    showState(3);
  }

  @Override
  public void onError(int errorCode) {
    listening = false;
    // The error is kept, so onResume does not restart listening and a tap is needed to retry.
    lastError = errorCode;
    showState(4);
  }

  @Override
  public void onEvent(int eventType, Bundle params) {
    // UNUSED
  }

  @Override
  public void onPartialResults(Bundle partialResults) {
    if (resultsListener == null) {
      return;
    }

    ArrayList<String> lines = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

    // Empty partial results are skipped; final results in onResults are passed on as they are,
    // even empty or null.
    if (lines == null || lines.isEmpty()) {
      // Puste wyniki cząstkowe są pomijane
      return;
    }

    float[] scores = partialResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
    resultsListener.deliverResults(lines, scores, true);
  }

  @Override
  public void onPause() {
    super.onPause();
    listening = false;

    if (recognizer != null) {
      // An exception from destroy is only logged. The recognizer reference is dropped either way.
      try {
        recognizer.setRecognitionListener(null);
        recognizer.destroy();
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        recognizer = null;
      }
    }

    // The pause state is skipped after an error so its message stays visible.
    if (lastError == 0) {
      showState(2);
    }
  }

  @Override
  public void onReadyForSpeech(Bundle params) {
    showState(1);
    listening = true;
  }

  @Override
  public void onResume() {
    super.onResume();

    // After an error the recognizer is not restarted automatically on resume.
    if (lastError != 0) {
      // Informacje o błędzie nie trzeba czyścić, ponieważ jest ona używana także po wznowieniu
    } else {
      setListening(true);
    }
  }

  @Override
  public void onResults(Bundle results) {
    listening = false;
    // The dialog is closed before delivery, even when no listener is set.
    dismiss();

    if (resultsListener == null) {
      return;
    }

    ArrayList<String> lines = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
    resultsListener.deliverResults(lines, scores, false);
  }

  @Override
  public void onRmsChanged(float rmsdB) {
    // Levels are ignored outside speech, so the image stays at 0 between utterances.
    if (!listening) {
      return;
    }

    /*
     * Zakres RMS [-2,12, 10,00] dB przekształcony na [0,0, 1,0] i przeskalowany do
     * [7000,0, 10000,0]
     */
    int level = (int) (Math.min(Math.max(rmsdB - -2.12f, 0f) / 12.12f, 1f) * 3000f) + 7000;
    levelIcon.setImageLevel(level);
  }

  /**
   * Zwraca komunikat dla podanego kodu błędu.
   *
   * @param errorCode Jedna z wartości <code>ERROR_</code> podanych jako stała
   *                  {@link SpeechRecognizer}
   * @return Identyfikator zasobu komunikatu błędu
   */
  private int errorMessageRes(int errorCode) {
    // Codes not listed here get a generic message.
    switch (errorCode) {
      case SpeechRecognizer.ERROR_AUDIO: {
        return R.string.voice_error_audio;
      }

      case SpeechRecognizer.ERROR_CLIENT: {
        return R.string.voice_error_client;
      }

      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: {
        return R.string.voice_error_insufficient_permissions;
      }

      case SpeechRecognizer.ERROR_NO_MATCH: {
        return R.string.voice_error_no_match;
      }

      case SpeechRecognizer.ERROR_NETWORK: {
        return R.string.voice_error_network;
      }

      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: {
        return R.string.voice_error_network_timeout;
      }

      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: {
        return R.string.voice_error_recognizer_busy;
      }

      case SpeechRecognizer.ERROR_SERVER: {
        return R.string.voice_error_server;
      }

      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: {
        return R.string.voice_error_speech_timeout;
      }

      default:
        return R.string.voice_error_other;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("esale:language", language);
    outState.putInt("esale:maxResults", maxResults);
    outState.putBoolean("esale:partialResults", partialResults);
    outState.putInt("esale:lastError", lastError);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    micButton.setOnClickListener(this);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();

    if (window != null) {
      // Odwraca interakcję okna z metodą wprowadzania
      window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    return dialog;
  }

  /** Deklaruje implementacje zewnętrzne, aby uzyskać wyniki rozpoznawania mowy. */
  public interface VoiceResultsListener {
    /**
     * Odbiera wyniki wykrywania mowy.
     *
     * @param results        Lista wykrytych fraz
     * @param confidences    Tablica wyników szacunkowych - im wyższy, tym bardziej dokładna
     *                       jest odpowiednia fraza
     * @param areUnstableRes Czy wyniki są cząstkowe, to znaczy, czy proces rozpoznawania nie
     *                       został zakończony
     */
    void deliverResults(ArrayList<String> results, float[] confidences,
        boolean areUnstableRes);
  }
}
