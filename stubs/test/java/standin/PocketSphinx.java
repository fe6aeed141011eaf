package standin;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

/**
 * Stand-in for the pocketsphinx native decoder and its microphone, which are not here: Robolectric
 * shadows of the edu.cmu.pocketsphinx Java API (net.sf.jali:jali-cmusphinx) that keep the run away
 * from loading pocketsphinx_jni. The setup chain builds a recognizer that keeps its keyphrase
 * searches and the search it listens with; {@link Recognizer#hear} delivers what the microphone
 * "heard" to the listeners as a partial result, and stop() then delivers it as the result, both on
 * the main looper as the real recognizer does. Use on a test class:
 * {@code @Config(shadows = {PocketSphinx.Setup.class, PocketSphinx.Recognizer.class,
 * PocketSphinx.Hyp.class}, instrumentedPackages = "edu.cmu.pocketsphinx")}
 */
public class PocketSphinx {

    @Implements(SpeechRecognizerSetup.class)
    public static class Setup {
        @RealObject
        private SpeechRecognizerSetup real;

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static SpeechRecognizerSetup defaultSetup() {
            return ReflectionHelpers.callConstructor(SpeechRecognizerSetup.class, ClassParameter.from(Config.class, null));
        }

        @Implementation
        protected SpeechRecognizerSetup setAcousticModel(File model) {
            return real;
        }

        @Implementation
        protected SpeechRecognizerSetup setDictionary(File dictionary) {
            return real;
        }

        @Implementation
        protected SpeechRecognizerSetup setKeywordThreshold(float threshold) {
            return real;
        }

        @Implementation
        protected SpeechRecognizerSetup setBoolean(String key, boolean value) {
            return real;
        }

        /** Set by a test: the microphone is held by another app, so building the recognizer fails. */
        public static boolean microphoneBusy;

        @Implementation
        protected SpeechRecognizer getRecognizer() throws IOException {
            if (microphoneBusy) {
                throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
            }
            return ReflectionHelpers.callConstructor(SpeechRecognizer.class, ClassParameter.from(Config.class, null));
        }
    }

    @Implements(SpeechRecognizer.class)
    public static class Recognizer {
        private static Recognizer latest;
        /** Keyphrase searches by name. */
        public final Map<String, String> searches = new HashMap<>();
        private final List<RecognitionListener> listeners = new ArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private String searchName;
        private boolean listening;
        private Hypothesis heard;

        /** The recognizer built last by the setup chain. */
        public static Recognizer latest() {
            return latest;
        }

        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected void __constructor__(Config config) {
            latest = this;
        }

        @Implementation
        protected void addListener(RecognitionListener listener) {
            listeners.add(listener);
        }

        @Implementation
        protected void addKeyphraseSearch(String name, String phrase) {
            searches.put(name, phrase);
        }

        /** Like the decoder: an unknown search fails, a second start while listening is refused. */
        @Implementation
        protected boolean startListening(String name) {
            if (!searches.containsKey(name)) {
                throw new RuntimeException("Decoder_setSearch returned -1");
            }
            if (listening) {
                return false;
            }
            searchName = name;
            listening = true;
            return true;
        }

        @Implementation
        protected boolean stop() {
            if (!listening) {
                return false;
            }
            listening = false;
            final Hypothesis result = heard;
            main.post(() -> {
                for (RecognitionListener l : new ArrayList<>(listeners)) l.onResult(result);
            });
            return true;
        }

        @Implementation
        protected boolean cancel() {
            boolean was = listening;
            listening = false;
            return was;
        }

        @Implementation
        protected void shutdown() {
            listening = false;
        }

        @Implementation
        public String getSearchName() {
            return searchName;
        }

        public boolean isListening() {
            return listening;
        }

        /** The microphone heard text: while listening, the listeners get it as a partial result. */
        public void hear(String text) {
            if (!listening) {
                return;
            }
            heard = new Hypothesis(text, 0, 0);
            final Hypothesis partial = heard;
            main.post(() -> {
                for (RecognitionListener l : new ArrayList<>(listeners)) l.onPartialResult(partial);
            });
        }
    }

    @Implements(Hypothesis.class)
    public static class Hyp {
        private String hypstr;

        @Implementation
        protected void __constructor__(String hypstr, int bestScore, int prob) {
            this.hypstr = hypstr;
        }

        @Implementation
        protected String getHypstr() {
            return hypstr;
        }
    }
}
