package com.ralvibex;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: plays the page. Each line of standard input is a page command
 * (command {"key":"value",...}), or grant / deny for a pending camera/microphone request. Every
 * JavaScript call that the app makes into the page is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PagePlayer {
    /**
     * This runs as a test so that Robolectric provides Android. It reads until the end of input.
     */
    @Test
    public void play() throws Exception {
        Phone phone = new Phone();
        phone.settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The index of the first call not printed yet, so each call is printed once.
        int printed = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("grant") || line.equals("deny")) {
                if (!phone.answer(line.equals("grant"))) {
                    System.out.println("(no permission request is pending)");
                }
            } else if (!line.isEmpty()) {
                // The split is at the first space only, so the JSON may hold spaces; a bare
                // command gets "{}".
                String[] parts = line.split(" ", 2);
                if (!phone.send(parts[0], parts.length > 1 ? parts[1] : "{}")) {
                    System.out.println("(not handled: " + parts[0] + ")");
                }
            }
            // Every line, even a blank or unhandled one, is followed by a settle and by printing
            // the new calls.
            phone.settle();
            for (; printed < phone.calls.size(); printed++) {
                System.out.println(phone.calls.get(printed));
            }
        }
    }
}
