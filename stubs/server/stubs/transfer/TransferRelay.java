/*
 * Stand-in for the file-transfer service that the SDK under com.lanlazo (SendTask, ReceiveTask)
 * talks to, which can't be had here: its API (device create/auth/update, key create and search,
 * send, recv) and its relay, which keeps the bytes a sender uploads until the receiver downloads
 * them. Written from the SDK's calls only. It runs on loopback; BaseTask.setApiServerUrl points
 * the SDK at it.
 */
package stubs.transfer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TransferRelay {
    public static final int DEFAULT_PORT = 8086;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> devices = new ConcurrentHashMap<String, String>();
    private final Map<String, Key> keys = new ConcurrentHashMap<String, Key>();
    private final SecureRandom random = new SecureRandom();

    /**
     * One key: the files offered under it, their bytes as uploaded so far, and how far the
     * exchange has come. Guarded by its own monitor, on which the long polls wait.
     */
    private static final class Key {
        final String id;
        final JSONArray files;
        final Path[] data;
        final long[] times;
        final long expires;
        boolean received;
        String senderState = "transfer";

        Key(String id, JSONArray files, long expires) throws IOException {
            this.id = id;
            this.files = files;
            this.expires = expires;
            data = new Path[files.length()];
            times = new long[data.length];
            for (int i = 0; i < data.length; i++) {
                data[i] = Files.createTempFile("relay", ".bin");
            }
        }

        boolean stored() throws IOException, JSONException {
            for (int i = 0; i < data.length; i++) {
                if (Files.size(data[i]) != files.getJSONObject(i).getLong("size")) {
                    return false;
                }
            }
            return true;
        }

        void delete() throws IOException {
            for (Path p : data) {
                Files.deleteIfExists(p);
            }
        }
    }

    private TransferRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static TransferRelay start(int port) throws IOException {
        return new TransferRelay(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        executor.shutdownNow();
        for (Key key : keys.values()) {
            key.delete();
        }
    }

    public static void main(String[] args) throws IOException {
        TransferRelay relay = start(DEFAULT_PORT);
        System.out.println("transfer relay on http://127.0.0.1:" + relay.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/relay/")) {
                relay(exchange, path.split("/"));
                return;
            }
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JSONObject body = bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // The base the SDK resolves "send" and "recv" against.
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (path.equals("/device/create")) {
                String id = UUID.randomUUID().toString();
                String password = Long.toHexString(random.nextLong());
                devices.put(id, password);
                reply(exchange, 200, new JSONObject().put("device_id", id).put("password", password));
            } else if (path.equals("/auth/device")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String[] credentials = auth == null || !auth.startsWith("Basic ") ? new String[0]
                        : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                if (credentials.length == 2 && credentials[1].equals(devices.get(credentials[0]))) {
                    reply(exchange, 200, new JSONObject().put("access_token", UUID.randomUUID().toString()));
                } else {
                    reply(exchange, 401, null);
                }
            } else if (path.equals("/device/update")) {
                reply(exchange, 200, new JSONObject());
            } else if (path.equals("/key/create")) {
                String id;
                do {
                    id = String.format("%06d", random.nextInt(1000000));
                } while (keys.containsKey(id));
                keys.put(id, new Key(id, body.getJSONArray("file"), System.currentTimeMillis() + body.optLong("timeout", 600) * 1000));
                reply(exchange, 200, new JSONObject().put("key", id).put("server", base));
            } else if (path.startsWith("/key/search/")) {
                Key key = find(URLDecoder.decode(path.substring(12), "UTF-8"));
                if (key == null) {
                    reply(exchange, 404, null);
                } else {
                    reply(exchange, 200, new JSONObject().put("key", key.id).put("server", base));
                }
            } else if (path.equals("/send") || path.equals("/recv")) {
                Key key = find(body.optString("key", null));
                if (key == null) {
                    reply(exchange, 200, new JSONObject().put("state", "wrong_key").put("no_retry", true));
                } else if (path.equals("/send")) {
                    reply(exchange, 200, send(key, body));
                } else {
                    reply(exchange, 200, recv(key, body.optString("state")));
                }
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, null);
        } finally {
            exchange.close();
        }
    }

    /** A key that was never made, or that ran out before any receiver came, is not found. */
    private Key find(String id) {
        Key key = id == null ? null : keys.get(id);
        if (key != null) {
            synchronized (key) {
                if (!key.received && System.currentTimeMillis() > key.expires) {
                    return null;
                }
            }
        }
        return key;
    }

    /**
     * "transfer" waits for a receiver until the key runs out ("no_request"), then hands out the
     * upload URLs; "complete" is taken only once every byte is here.
     */
    private JSONObject send(Key key, JSONObject body) throws Exception {
        String state = body.optString("state");
        synchronized (key) {
            JSONArray items = body.optJSONArray("file");
            for (int i = 0; items != null && i < items.length() && i < key.times.length; i++) {
                key.times[i] = items.getJSONObject(i).optLong("time");
            }
            if (state.equals("transfer")) {
                long now;
                while (!key.received && (now = System.currentTimeMillis()) < key.expires) {
                    key.wait(key.expires - now);
                }
                return key.received ? files(key, true) : new JSONObject().put("state", "no_request");
            }
            if (state.equals("complete") && !key.stored()) {
                return files(key, true);
            }
            key.senderState = state;
            key.notifyAll();
            return new JSONObject().put("state", state);
        }
    }

    /**
     * "query" or "transfer" tells the sender a receiver is here and waits until the sender is done;
     * "complete" ends the key.
     */
    private JSONObject recv(Key key, String state) throws Exception {
        synchronized (key) {
            if (state.equals("query") || state.equals("transfer")) {
                key.received = true;
                key.notifyAll();
                while (key.senderState.equals("transfer")) {
                    key.wait();
                }
                return key.senderState.equals("complete") ? files(key, false) : new JSONObject().put("state", key.senderState);
            }
            if (state.equals("complete")) {
                keys.remove(key.id);
                key.delete();
            }
            return new JSONObject().put("state", state);
        }
    }

    /** The sender resumes from what is stored; the receiver always starts from 0. */
    private static JSONObject files(Key key, boolean sender) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < key.data.length; i++) {
            JSONObject file = key.files.getJSONObject(i);
            list.put(new JSONObject().put("name", file.getString("name")).put("size", file.getLong("size"))
                    .put("time", key.times[i]).put("sent", sender ? Files.size(key.data[i]) : 0)
                    .put("url", "http://{SERVER_IP}/relay/" + key.id + "/" + i));
        }
        return new JSONObject().put("state", "transfer").put("passive", false).put("file", list);
    }

    /** PUT stores a file's bytes from the Content-Range start; GET gives them from the Range start. */
    private void relay(HttpExchange exchange, String[] parts) throws IOException {
        Key key = parts.length == 4 ? keys.get(parts[2]) : null;
        int index = key == null || !parts[3].matches("\\d+") ? -1 : Integer.parseInt(parts[3]);
        if (index < 0 || index >= key.data.length) {
            reply(exchange, 404, null);
            return;
        }
        Path file = key.data[index];
        if (exchange.getRequestMethod().equals("PUT")) {
            long start = start(exchange.getRequestHeaders().getFirst("Content-Range"), "bytes (\\d+)-");
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
                if (start > channel.size()) {
                    reply(exchange, 416, null);
                    return;
                }
                channel.truncate(start);
                channel.position(start);
                exchange.getRequestBody().transferTo(Channels.newOutputStream(channel));
            }
            reply(exchange, 200, null);
        } else {
            long length = Files.size(file);
            long start = Math.min(start(exchange.getRequestHeaders().getFirst("Range"), "bytes=(\\d+)-"), length);
            if (start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start == 0 ? -1 : length - start);
            try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skip(start);
                in.transferTo(out);
            }
        }
    }

    private static long start(String header, String pattern) {
        Matcher matcher = header == null ? null : Pattern.compile(pattern).matcher(header);
        return matcher != null && matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
