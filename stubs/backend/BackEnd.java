// Stand-in of the app's back end, a server these machines lack: on the JDK's com.sun.net.httpserver,
// listening on this machine only (loopback). HTTPS form POST (getRequest): decrypts `data` with the
// app's AESOperator (the two sides share its key) and answers in the app's format with what it was
// sent; HTTP multipart POST (submit): stores the file parts in its folder and answers what it got;
// HTTP GET: serves its folder's files. Its self-signed certificate for localhost and 127.0.0.1 is in
// stubs/backend.p12 (password changeit); a client trusts it through sslContext().
package backend;

import com.evrora.client.bzxykhd.system.AESOperator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackEnd implements HttpHandler {
    private final File folder;
    public final HttpsServer https;
    public final HttpServer http;

    // port 0: a free port of this machine, read from https/http.getAddress()
    public BackEnd(File folder, int httpsPort, int httpPort) throws Exception {
        this.folder = folder;
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", this);
            server.start();
        }
    }

    // by hand: backend.BackEnd <folder> <https port> <http port>
    public static void main(String[] args) throws Exception {
        new BackEnd(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    // the server's key, and for its clients the trust in its certificate
    public static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                status = file.isFile() ? 200 : 404;
            } else {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                byte[] body = exchange.getRequestBody().readAllBytes();
                answer = (type.startsWith("multipart/form-data")
                        ? upload(new String(body, ISO_8859_1), type.substring(type.indexOf("boundary=") + 9))
                        : form(new String(body, UTF_8))).getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = e.toString().getBytes(UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private String form(String body) throws Exception {
        JSONObject sent = new JSONObject();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            sent.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8"));
        }
        JSONObject answer = new JSONObject();
        try {
            sent.put("data", AESOperator.getInstance().decrypt(sent.getString("data")));
            return answer.put("code", "200").put("msg", "成功").put("data", AESOperator.getInstance().encrypt(sent.toString())).toString();
        } catch (Exception e) {
            return answer.put("code", "500").put("msg", "data 无法解密").toString();
        }
    }

    // body and boundary as ISO-8859-1 text, so that each file part keeps its bytes
    private String upload(String body, String boundary) throws Exception {
        JSONObject answer = new JSONObject();
        JSONArray files = new JSONArray();
        for (String part : ("\r\n" + body).split("\r\n--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4).getBytes(ISO_8859_1);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                Files.write(new File(folder, new File(fileName.group(1)).getName()).toPath(), content);
                files.put(new JSONObject().put("name", fileName.group(1)).put("size", content.length));
            } else if (name.find()) {
                String value = new String(content, UTF_8);
                answer.put(name.group(1), name.group(1).equals("data") ? AESOperator.getInstance().decrypt(value) : value);
            }
        }
        return answer.put("files", files).toString();
    }
}
