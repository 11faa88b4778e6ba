/*
 * STAND-IN, not the real services. The game talks to servers that can't be had here: the ad and
 * sign-in platform (sign-in, ad feed, lobby) and the score servers (top scores, score
 * submission). This small HTTP server stands in for all of them so that the program's own
 * requests get answers. The emulator reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the program's URLs stay as they are and each request is routed by
 * its path. It prints what each request carries: the events and report ids sent with the ad
 * feed, the scores, the form fields.
 *
 * The score submission carries the player's token, so it is taken over HTTPS only: an HTTPS
 * server with a certificate for highscores.example made at start (keytool), reached through a
 * CONNECT tunnel that is the emulator's HTTPS proxy (-Dhttps.proxyHost=127.0.0.1
 * -Dhttps.proxyPort=TUNNEL), with the certificate as its trust store (-Djavax.net.ssl.trustStore).
 *
 * Run as it is, outside the build: java stubs/StandInServer.java PORT   (0 picks a free port;
 * the first line printed names the port, the second the tunnel's port and the trust store).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String LOBBY = "http://lumo.example/Phone/index.asp";
    private static final String FORM_ANSWER = "http://lumo.example/Phone/form.asp";

    /** subid to player name, one player a sign-in. */
    private final Map<String, String> players = new HashMap<>();
    /** game id to its scores, each {name, score}. */
    private final Map<String, List<Object[]>> scores = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StandInServer standIn = new StandInServer();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("stand-in listening on 127.0.0.1:" + server.getAddress().getPort());

        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Path trustStore = Files.createTempFile("stand-in", ".p12");
        trustStore.toFile().deleteOnExit();
        secure.setHttpsConfigurator(new HttpsConfigurator(tls(trustStore)));
        secure.createContext("/", standIn::handle);
        secure.start();
        ServerSocket tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnels.accept();
                    new Thread(() -> tunnel(client, secure.getAddress().getPort())).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accepting.start();
        System.out.println("stand-in https tunnel on 127.0.0.1:" + tunnels.getLocalPort() + ", trust store "
                + trustStore + " password " + PASSWORD);
    }

    private static final String PASSWORD = "stand-in";

    /** A new key and certificate for highscores.example in the file, and a TLS context serving them. */
    private static SSLContext tls(Path file) throws IOException, GeneralSecurityException, InterruptedException {
        Files.delete(file);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "highscores", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=highscores.example", "-ext", "SAN=dns:highscores.example", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", PASSWORD).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Answers one CONNECT, whatever host it names, by joining the client to the HTTPS server. */
    private static void tunnel(Socket client, int securePort) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), securePort)) {
            InputStream request = client.getInputStream();
            for (int c, last = 0; (c = request.read()) != -1 && !(c == '\n' && last == '\n');) {
                last = c == '\r' ? last : c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread back = new Thread(() -> pipe(server, client));
            back.start();
            pipe(client, server);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the tunnel closes with either side
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, List<String>> params = parse("POST".equals(exchange.getRequestMethod()) ? body : query);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String type = "text/html";
        byte[] answer;
        int status = 200;
        if (path.endsWith("/phonelogin.asp")) {
            answer = signIn(params);
        } else if (path.endsWith("/getad.asp") && params.containsKey("report")) {
            System.out.println("reports: " + String.join(",", params.get("report")));
            answer = bytes("ok");
            type = "text/plain";
        } else if (path.endsWith("/getad.asp") && "1.0".equals(first(params, "version"))) {
            answer = bytes(adPage("en".equals(first(params, "gameplacement")) ? 2 : 0, false));
        } else if (path.endsWith("/getad.asp")) {
            answer = adFeed(params, body);
            type = "text/xml";
        } else if (path.matches(".*/ads/\\d\\.png")) {
            answer = png(COLOURS[path.charAt(path.length() - 5) - '1']);
            type = "image/png";
        } else if (path.endsWith("/Phone/index.asp")) {
            answer = lobby();
        } else if (path.endsWith("/Phone/form.asp")) {
            answer = formAnswer(exchange.getRequestMethod(), params);
        } else if (path.endsWith("/Phone/submitscore.asp") && !(exchange instanceof HttpsExchange)) {
            System.out.println("refused: a score sent without TLS");
            status = 403;
            answer = bytes("scores are taken over https only");
            type = "text/plain";
        } else if (path.endsWith("/Phone/submitscore.asp")) {
            answer = submitScore(params);
            type = "text/plain";
        } else if (path.endsWith("/Phone/topscores.asp")) {
            answer = topScores(params);
            type = "text/plain";
        } else {
            status = 404;
            answer = bytes("not found: " + path);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Signs the phone in at once: a new subid, and a player name kept for the score table. */
    private byte[] signIn(Map<String, List<String>> params) {
        String gameId = first(params, "gameid");
        String subId = "" + (100000 + players.size() + 1);
        String name = "Player" + (players.size() + 1);
        players.put(subId, name);
        String hash = Long.toHexString(random.nextLong());
        System.out.println("signed in: subid " + subId + " as " + name + " for game " + gameId);
        return bytes("<html><head><title>Welcome</title></head><body>"
                + "<p>You are signed in as " + name + ".</p>"
                + "<hovr action=\"creaters\" recordstore=\"hovrauth\" value=\"" + subId + ", " + hash + "\"/>"
                + "<hovr action=\"creaters\" recordstore=\"hovruser\" value=\"" + name + "\"/>"
                + "<hovr action=\"creaters\" recordstore=\"hovrgameid\" value=\"" + gameId + "\"/>"
                + "<hovr action=\"loginsuccess\"/>"
                + "</body></html>");
    }

    private static final String[][] ADS = {{"1", "mx", "Fresh eggs", "Farm shop"},
            {"2", "mx", "Golden offer", "Gold club"}, {"3", "en", "See you soon", "Come back"}};
    private static final Color[] COLOURS = {Color.ORANGE, Color.YELLOW, Color.MAGENTA};

    /**
     * Two ads for before play (placement mx) and one for the exit (en), each with its page, a
     * clickable image carried as base64 data, and menu options.
     */
    private byte[] adFeed(Map<String, List<String>> params, String body) throws IOException {
        List<String> events = new ArrayList<>();
        for (String pair : body.split("&")) {
            if (pair.matches("(trans_id|browse_id|call_id|menuid)=.*")) {
                events.add(pair);
            }
        }
        System.out.println("ad feed for subid " + first(params, "subid") + ", events: " + events);
        StringBuilder feed = new StringBuilder("<Ads interval=\"0\" concurrentads=\"2\" "
                + "showadsimmediately=\"true\" maxreports=\"20\" reports=\"true\">");
        for (int i = 0; i < ADS.length; i++) {
            String id = ADS[i][0];
            feed.append("<Ad count=\"3\" expiry=\"0\" trans_id=\"").append(id).append("01,").append(id)
                    .append("02,").append(id).append("03\" placement=\"").append(ADS[i][1]).append("\">")
                    .append(adPage(i, true))
                    .append("<menuoption type=\"clicktobrowse\" value=\"").append(LOBBY)
                    .append("\" text=\"Lobby\" target=\"_self\" menuid=\"").append(id).append("1\"/>")
                    .append("<menuoption type=\"clicktocall\" value=\"tel:5550100").append(id)
                    .append("\" text=\"Call\" target=\"\" menuid=\"").append(id).append("2\"/>")
                    .append("</Ad>");
        }
        return bytes(feed.append("</Ads>").toString());
    }

    /** An ad's page; a page asked for live loads its image from here rather than carrying it. */
    private static String adPage(int ad, boolean imageData) throws IOException {
        String id = ADS[ad][0];
        String image = "http://lumo.example/ads/" + id + ".png";
        return "<html><head><title>" + ADS[ad][2] + "</title></head><body><p><b>" + ADS[ad][3]
                + "</b> has news for you.</p><a href=\"" + LOBBY + "\"><img src=\"" + image + "\""
                + (imageData ? " data=\"" + Base64.getEncoder().encodeToString(png(COLOURS[ad])) + "\"" : "")
                + "/></a><p><a href=\"" + LOBBY + "\">Open the lobby</a></p><p><a href=\"tel:5550100" + id
                + "\">Call us</a></p></body></html>";
    }

    private static byte[] png(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 48, 24);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static byte[] lobby() {
        return bytes("<html><head><title>Lobby</title></head><body><p>Find a game:</p>"
                + form("get", "seek", "Ann") + form("post", "join", "Bob") + "</body></html>");
    }

    private static String form(String method, String name, String player) {
        return "<form name=\"" + name + "\" action=\"" + FORM_ANSWER + "\" method=\"" + method + "\">"
                + "<input type=\"text\" name=\"player\" value=\"" + player + "\"/>"
                + "<select name=\"level\"><option value=\"easy\">Easy</option>"
                + "<option value=\"hard\" selected=\"selected\">Hard</option></select>"
                + "<input type=\"hidden\" name=\"form\" value=\"" + name + "\"/>"
                + "<input type=\"submit\" value=\"Go\"/></form>";
    }

    private static byte[] formAnswer(String method, Map<String, List<String>> params) {
        StringBuilder page = new StringBuilder("<html><head><title>Received</title></head><body>");
        page.append("<p>").append(method).append("</p>");
        for (Map.Entry<String, List<String>> field : params.entrySet()) {
            for (String value : field.getValue()) {
                page.append("<p>").append(html(field.getKey())).append(" = ").append(html(value)).append("</p>");
            }
        }
        System.out.println("form " + method + " received " + params);
        return bytes(page.append("</body></html>").toString());
    }

    private byte[] submitScore(Map<String, List<String>> params) {
        String name = players.get(first(params, "subid"));
        String gameId = first(params, "gameID");
        String score = first(params, "score");
        if (name == null) {
            return bytes("Unknown player, please sign in again.");
        }
        if (score == null || !score.matches("-?\\d+")) {
            return bytes("The score is not a number.");
        }
        scores.computeIfAbsent(gameId, id -> new ArrayList<>()).add(new Object[] {name, Integer.valueOf(score)});
        System.out.println("score " + score + " for " + name + " in game " + gameId);
        return bytes("ok");
    }

    private byte[] topScores(Map<String, List<String>> params) {
        List<Object[]> table = new ArrayList<>(scores.getOrDefault(first(params, "gameid"), new ArrayList<>()));
        table.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        StringBuilder lines = new StringBuilder();
        for (Object[] entry : table) {
            lines.append(entry[0]).append('\n').append(entry[1]).append('\n');
        }
        return bytes(lines.toString());
    }

    private static Map<String, List<String>> parse(String form) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.ISO_8859_1);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1);
            params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
