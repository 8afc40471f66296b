/*
 * Sends each SendCallback to serverUrl plus its path as a UTF-8 JSON POST and hands back the
 * parsed answer or the failure. A single daemon thread runs the jobs, so requests go out in
 * dispatch order and never overlap, and the thread does not keep the process alive. Each failure,
 * from a missing url to a non-2xx status or a body that is not a JSON object, is logged and passed
 * to onAnswer with a null answer.
 */
package p.haeg.w;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** POSTs each request's body as JSON to the server, one at a time on a background thread. */
public class RequestDispatcher {

    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RequestDispatcher");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile so a url set on the caller's thread is seen by the dispatch thread.
     */
    private volatile String serverUrl;

    public static RequestDispatcher getInstance() {
        return INSTANCE;
    }

    /** The caller sets it; there is no default address. */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void dispatch(SendCallback request) {
        executor.execute(() -> {
            JSONObject answer;
            try {
                answer = post(request);
            } catch (Exception e) {
                ErrorLogger.log(e);
                // onAnswer runs on the dispatch thread, not the main thread, both here and on
                // success.
                request.onAnswer(null, e);
                return;
            }
            request.onAnswer(answer, null);
        });
    }

    private JSONObject post(SendCallback request) throws Exception {
        if (serverUrl == null) throw new IllegalStateException("No server url set");
        byte[] body = request.getBody().toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/" + request.getPath()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        // Integer division keeps only the hundreds digit: 201 gives 2 and passes, while 302 gives
        // 3 and 404 gives 4, and both throw.
        if (code / 100 != 2) throw new IllegalStateException("Server answered " + code + " for " + request.getPath());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            // An empty or non-object body makes the JSONObject constructor throw, which dispatch
            // turns into an error answer.
            return new JSONObject(text.toString(StandardCharsets.UTF_8));
        }
    }
}
