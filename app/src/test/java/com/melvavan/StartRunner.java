/*
 * start reads the lines file, cuts each line's # comment, splits it into at most three words and
 * hands them to play. play either changes the host's device state or starts a plugin call. Every
 * call is kept in open from its start until printFinished sees it done and prints it. A call that
 * outlives its 3-second wait therefore stays open and is printed after whichever later line lets
 * it finish. After the last line the host runs in one-second steps, for at most 120 of them, while
 * open is non-empty.
 */
package com.melvavan;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.apache.cordova.api.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the program, not a test (surefire's default run leaves it out): launches App under
 * Robolectric as its Android host (Host) and plays the lines of the file given as -Dlines, one per
 * line, printing "SERVICE.ACTION -> STATUS MESSAGE" for each plugin call:
 *   SERVICE ACTION [JSON-ARRAY]     a call of the web page, on a worker thread as Cordova made it
 *   gps LAT LNG                     GPS on, a fix for the app's next GPS request
 *   network LAT LNG ADDRESS         the network fix (the Baidu stand-in reports it)
 *   cell MCC MNC LAC CID ISO        the serving cell
 *   wifi BSSID RSSI SSID | wifi off Wi-Fi on and connected, or off
 *   offline | online                connectivity, with its broadcast
 *   photo FILE                      a JPEG copied into DCIM/Camera and put in the media store
 *   boot                            BOOT_COMPLETED
 *   result REQUEST [FILE]           the screen the app started returns RESULT_OK (3: picture of FILE)
 *   approve                         the sign-in and share stand-ins approve from now on
 *   wait SECONDS                    the app runs on
 *   # ...                           a comment
 * FILE paths are taken relative to the folder of the lines file.
 * A call that waits for a later line prints when it ends; the run waits for open calls at the end.
 * With -Dout=DIR the app's SD-card folder (database, pictures) is copied to DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    /**
     * Insertion order is kept, so calls finishing in the same pass print in the order they were
     * started.
     */
    private final Map<FutureTask<PluginResult>, String> open = new LinkedHashMap<FutureTask<PluginResult>, String>();
    /**
     * Set once from the lines file, before any line is played; file() resolves relative paths
     * against it.
     */
    private File folder;

    @Test
    public void start() throws Exception {
        String lines = System.getProperty("lines");
        if (lines == null) {
            throw new IllegalArgumentException("give the file of lines: -Dlines=FILE");
        }
        folder = new File(lines).getAbsoluteFile().getParentFile();
        Host host = Host.launch();
        for (String line : Files.readAllLines(new File(lines).toPath(), StandardCharsets.UTF_8)) {
            // Everything from the first '#' on is dropped and the rest trimmed; blank results are
            // skipped.
            line = line.contains("#") ? line.substring(0, line.indexOf('#')).trim() : line.trim();
            if (!line.isEmpty()) {
                // The limit of 3 keeps the JSON argument whole even with spaces, e.g. "SMSPlugin
                // send [{\"content\": \"a b\"}]" gives three words.
                play(host, line.split("\\s+", 3));
            }
        }
        for (int waited = 0; !open.isEmpty() && waited < 120; waited++) {
            host.run(1000);
            printFinished();
        }
        // Whatever is still open after the 120 one-second steps is listed.
        for (String name : open.values()) {
            System.out.println(name + " -> still waiting");
        }
        String out = System.getProperty("out");
        // The copy is made after the calls have settled, and before host.finish.
        if (out != null) {
            copy(Host.SD.toPath(), new File(out).toPath());
        }
        host.finish();
    }

    private void play(Host host, String[] word) throws Exception {
        // Words 1 and 2 are rejoined with one space and split again; for "network 30.1 120.2 West
        // Lake Rd", arg[0] and arg[1] are coordinates and rest.split("\\s+", 3)[2] keeps "West
        // Lake Rd" with its spaces.
        String rest = word.length > 1 ? word[1] + (word.length > 2 ? " " + word[2] : "") : "";
        String[] arg = rest.split("\\s+");
        if (word[0].equals("gps")) {
            host.gps(Double.parseDouble(arg[0]), Double.parseDouble(arg[1]));
        } else if (word[0].equals("network")) {
            host.network(Double.parseDouble(arg[0]), Double.parseDouble(arg[1]), rest.split("\\s+", 3)[2]);
        } else if (word[0].equals("cell")) {
            host.cell(arg[0], arg[1], Integer.parseInt(arg[2]), Integer.parseInt(arg[3]), arg[4]);
        } else if (word[0].equals("wifi")) {
            // "wifi off" passes a null BSSID; a missing RSSI becomes 0 and a missing SSID "".
            host.wifi(arg[0].equals("off") ? null : arg[0], arg.length > 1 ? Integer.parseInt(arg[1]) : 0,
                    arg.length > 2 ? arg[2] : "");
        } else if (word[0].equals("offline") || word[0].equals("online")) {
            host.online(word[0].equals("online"));
        } else if (word[0].equals("photo")) {
            // The whole rest is the path, so it may contain spaces.
            host.photo(file(rest));
        } else if (word[0].equals("boot")) {
            host.boot();
        } else if (word[0].equals("result")) {
            host.result(Integer.parseInt(arg[0]), arg.length > 1 ? file(arg[1]) : null);
        } else if (word[0].equals("approve")) {
            stubs.User.approves = true;
        } else if (word[0].equals("wait")) {
            // Seconds may be fractional: "wait 1.5" runs the host for 1500 ms.
            host.run((long) (Double.parseDouble(arg[0]) * 1000));
        } else {
            // Any other first word is a service and the second its action; arguments default to
            // "[]".
            final FutureTask<PluginResult> call = host.start(word[0], word[1], word.length > 2 ? word[2] : "[]");
            open.put(call, word[0] + "." + word[1]);
            // The call gets 3000 ms, then the run moves on and leaves it in open.
            host.runUntil(call::isDone, 3000);
        }
        // After every line the host runs 100 ms so queued work settles before finished calls are
        // printed.
        host.run(100);
        printFinished();
    }

    private File file(String path) {
        return new File(path).isAbsolute() ? new File(path) : new File(folder, path);
    }

    private void printFinished() throws InterruptedException {
        for (Iterator<Map.Entry<FutureTask<PluginResult>, String>> it = open.entrySet().iterator(); it.hasNext();) {
            Map.Entry<FutureTask<PluginResult>, String> call = it.next();
            if (call.getKey().isDone()) {
                String shown;
                try {
                    PluginResult result = call.getKey().get();
                    // The int status is mapped back to its enum name by ordinal; a null result
                    // prints as "null".
                    shown = result == null ? "null" : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
                } catch (ExecutionException e) {
                    // A call that threw prints its cause instead of ending the run.
                    shown = "EXCEPTION " + e.getCause();
                }
                System.out.println(call.getValue() + " -> " + shown);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking open.
                it.remove();
            }
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        // Files.walk yields the start folder first and each folder before its contents, so
        // directories exist before their files are copied.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string lets the source and target paths come
                // from different filesystem providers.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
