import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server of stubs/ on a free loopback port, as the run script does, and
 * points the emulator's HTTP and HTTPS at it through the proxy and trust store settings; keeps
 * what it prints.
 */
final class StandIn {

    /**
     * Filled by the reader thread and read by the tests, always while holding the list's lock.
     */
    private static final List<String> printed = new ArrayList<String>();

    static void start() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server runs as one source file. Port 0 lets it choose a free port, which it prints.
        // Errors are merged so their lines are kept too.
        Process process = new ProcessBuilder(java, "stubs/StandInServer.java", "0").redirectErrorStream(true).start();
        // The server process ends when this JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    synchronized (printed) {
                        printed.add(line);
                    }
                }
            } catch (Exception e) {
                // the stand-in ended
            }
        });
        // As a daemon, the reader does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        System.setProperty("http.proxyPort", waitForLine("stand-in listening on").replaceAll(".*:", ""));
        // The line is split on spaces, colons and commas. Fields 5, 8 and 10 depend on the order
        // of the words in that line.
        String[] tunnel = waitForLine("stand-in https tunnel on").split("[ :,]+");
        System.setProperty("https.proxyPort", tunnel[5]);
        System.setProperty("javax.net.ssl.trustStore", tunnel[8]);
        System.setProperty("javax.net.ssl.trustStorePassword", tunnel[10]);
    }

    /** The first line the stand-in printed that holds the words, or null. */
    static String printedLine(String words) {
        synchronized (printed) {
            for (String line : printed) {
                if (line.contains(words)) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * Waits up to 15 seconds for the first matching line, then returns it.
     */
    static String waitForLine(String words) throws Exception {
        Host.waitFor("the stand-in to print " + words, () -> printedLine(words) != null);
        return printedLine(words);
    }

    /** Posts a form through the proxies to the stand-in as a phone would, and returns its answer. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Writing a body makes the request a POST.
        http.setDoOutput(true);
        try (OutputStream body = http.getOutputStream()) {
            // The form is sent as ISO-8859-1 without encoding, so its values must already be
            // URL-safe.
            body.write(form.getBytes("ISO-8859-1"));
        }
        try (BufferedReader answer = new BufferedReader(new InputStreamReader(http.getInputStream()))) {
            // Only the first line of the answer is returned. An error status throws from
            // getInputStream.
            return answer.readLine();
        }
    }
}
