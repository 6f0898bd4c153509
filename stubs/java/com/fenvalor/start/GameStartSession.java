// The start's session under Robolectric (see GameStart): opens the game as a host app does, prints
// what the screen shows, then reads standard input a line at a time and prints what follows.
package com.fenvalor.start;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.fenvalor.GamificationActivity;
import com.fenvalor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Runs one interactive session: it opens the game through GameDevice, by code when the argument
 * starts with "code:" and by id otherwise, and prints the close button's visibility and the loaded
 * URL. It then reads trimmed standard-input lines until end of input or "quit". A line starting
 * with "{" goes to the page as a message, and other first words map to device actions. After each
 * line, report prints what followed: toasts, scripts sent to the page, started activities,
 * recording-service actions, gallery items not yet shown, a capture request once denied or
 * granted, and the activity finishing, which prints only once.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartSession {

    private static final String HELP = "type a page message as one JSON line, or: close, back, grant, deny,"
            + " return, endcapture, recognizer, partial <text>, final <text>, capture <audio|video|midi_sysex ...>, quit";

    private GameDevice device;
    private boolean finishedShown;
    private int galleryShown;
    private GameDevice.CaptureRequest capture;

    @Test
    public void run() throws Exception {
        device = new GameDevice(System.getProperty("fenvalor.start.api"));
        String game = System.getProperty("fenvalor.start.game");
        String source = System.getProperty("fenvalor.start.source");
        Context context = RuntimeEnvironment.getApplication();
        device.launch(() -> {
            if (game.startsWith("code:")) {
                GamificationActivity.startByCode(context, game.substring("code:".length()), source);
            } else {
                GamificationActivity.start(context, game, source);
            }
        });
        View close = device.activity().findViewById(R.id.btn_close);
        System.out.println("game: " + game);
        System.out.println("close button: " + (close.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        System.out.println("url loaded: " + device.loadedUrl());
        report();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line.trim());
                handle(line.trim());
                report();
            }
        }
    }

    private void handle(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (line.startsWith("{")) {
            device.send(line);
        } else if (words[0].equals("close")) {
            device.tapClose();
        } else if (words[0].equals("back")) {
            device.pressBack();
        } else if (words[0].equals("grant") || words[0].equals("deny")) {
            if (!device.answer(words[0].equals("grant"))) {
                System.out.println("nothing is waiting for an answer");
            }
        } else if (words[0].equals("endcapture")) {
            System.out.println(device.endCapture() ? "device: the system ended the capture" : "no capture to end");
        } else if (words[0].equals("return")) {
            device.returnToApp();
        } else if (words[0].equals("recognizer")) {
            device.installRecognizer();
            System.out.println("device: speech recognition service installed");
        } else if (words[0].equals("partial") || words[0].equals("final")) {
            if (!device.hear(rest, words[0].equals("final"))) {
                System.out.println("no speech recognizer is listening");
            }
        } else if (words[0].equals("capture")) {
            String[] resources = rest.split("\\s+");
            for (int i = 0; i < resources.length; i++) {
                String word = resources[i].toUpperCase(Locale.ROOT);
                resources[i] = "android.webkit.resource." + word
                        + (word.equals("AUDIO") || word.equals("VIDEO") ? "_CAPTURE" : "");
            }
            capture = device.requestCapture(resources);
        } else {
            System.out.println(HELP);
        }
    }

    private void report() throws Exception {
        String toast = device.takeToast();
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
        for (String script : device.takeScripts()) {
            JSONObject payload = GameDevice.payloadOf(script);
            System.out.println("page <- " + (payload == null ? "script (bridge compat)" : payload));
        }
        for (Intent intent : device.takeStartedActivities()) {
            System.out.println("activity started: " + describe(intent));
        }
        for (String action : device.takeServiceActions()) {
            System.out.println("recording service: " + action);
        }
        while (galleryShown < device.mediaStore.items.size()) {
            ContentValues item = device.mediaStore.items.get(galleryShown);
            System.out.println("gallery: " + item.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                    + item.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ", "
                    + device.mediaStore.file(galleryShown++).length() + " bytes");
        }
        if (capture != null && (capture.denied || capture.granted != null)) {
            System.out.println("webview capture request: "
                    + (capture.denied ? "denied" : "granted " + Arrays.toString(capture.granted)));
            capture = null;
        }
        if (device.activity().isFinishing() && !finishedShown) {
            finishedShown = true;
            System.out.println("activity finished");
        }
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            return intent.getAction() + " title=" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE)
                    + " of " + inner.getAction() + " " + inner.getType() + " "
                    + inner.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getComponent() == null ? "" : " " + intent.getComponent().flattenToShortString());
    }
}
