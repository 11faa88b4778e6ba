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
 * points the emulator's HTTP at it through the proxy settings; keeps what it prints.
 */
final class StandIn {

    private static final List<String> printed = new ArrayList<String>();
    static int port;

    static void start() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/StandInServer.java", "0").redirectErrorStream(true).start();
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
        reader.setDaemon(true);
        reader.start();
        Host.waitFor("the stand-in", () -> printedLine("stand-in listening on") != null);
        port = Integer.parseInt(printedLine("stand-in listening on").replaceAll(".*:", ""));
        System.setProperty("http.proxyPort", "" + port);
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

    static String waitForLine(String words) throws Exception {
        Host.waitFor("the stand-in to print " + words, () -> printedLine(words) != null);
        return printedLine(words);
    }

    /** Posts a form to the stand-in as a phone would, and returns its answer. */
    static String post(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream body = http.getOutputStream()) {
            body.write(form.getBytes("ISO-8859-1"));
        }
        try (BufferedReader answer = new BufferedReader(new InputStreamReader(http.getInputStream()))) {
            return answer.readLine();
        }
    }
}
