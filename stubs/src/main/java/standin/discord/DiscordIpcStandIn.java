// Part of the stand-in host: stands in for the Discord desktop client's local IPC endpoint (the Unix socket
// discord-ipc-N that rich-presence clients talk to). It answers the handshake and every command, and keeps the
// activities it was given, so a run or a test can see rich presence set and cleared. Run it alone (main) to watch.
package standin.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class DiscordIpcStandIn implements AutoCloseable {
    private final Path socket;
    private final ServerSocketChannel server;
    /** Every activity set, in order; a cleared activity is JsonNull. */
    private final List<JsonElement> activities = new CopyOnWriteArrayList<>();
    private final List<String> clientIds = new CopyOnWriteArrayList<>();
    private volatile Consumer<JsonElement> listener = activity -> { };

    private DiscordIpcStandIn(Path socket) throws IOException {
        this.socket = socket;
        this.server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread acceptor = new Thread(this::acceptLoop, "discord-ipc-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on the first free discord-ipc-N in the folder Discord uses ($XDG_RUNTIME_DIR, $TMPDIR, $TMP, $TEMP or /tmp). */
    public static DiscordIpcStandIn start() throws IOException {
        String base = "/tmp";
        for (String variable : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String value = System.getenv(variable);
            if (value != null && !value.isBlank()) {
                base = value;
                break;
            }
        }
        for (int i = 0; i < 10; i++) {
            Path candidate = Path.of(base, "discord-ipc-" + i);
            if (!Files.exists(candidate)) {
                return new DiscordIpcStandIn(candidate);
            }
        }
        throw new IOException("discord-ipc-0..9 are all taken in " + base);
    }

    public Path socket() { return socket; }
    public List<JsonElement> activities() { return activities; }
    public List<String> clientIds() { return clientIds; }
    public void onActivity(Consumer<JsonElement> listener) { this.listener = listener; }

    /** The activity shown now; null when none was set or it was cleared. */
    public JsonObject currentActivity() {
        if (activities.isEmpty()) return null;
        JsonElement last = activities.get(activities.size() - 1);
        return last.isJsonObject() ? last.getAsJsonObject() : null;
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            try {
                SocketChannel connection = server.accept();
                Thread reader = new Thread(() -> serve(connection), "discord-ipc-stand-in-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Frames: little-endian opcode and length, then UTF-8 JSON. 0 handshake, 1 command, 2 close, 3 ping, 4 pong. */
    private void serve(SocketChannel connection) {
        try (connection) {
            InputStream in = Channels.newInputStream(connection);
            OutputStream out = Channels.newOutputStream(connection);
            while (true) {
                ByteBuffer header = ByteBuffer.wrap(in.readNBytes(8)).order(ByteOrder.LITTLE_ENDIAN);
                if (header.remaining() < 8) return;
                int opcode = header.getInt();
                JsonObject payload = JsonParser.parseString(new String(in.readNBytes(header.getInt()), StandardCharsets.UTF_8)).getAsJsonObject();
                switch (opcode) {
                    case 0 -> {
                        // Any client id is accepted and only recorded, whereas the desktop client
                        // closes the connection when the id is invalid.
                        clientIds.add(payload.get("client_id").getAsString());
                        JsonObject ready = new JsonObject();
                        ready.addProperty("cmd", "DISPATCH");
                        ready.addProperty("evt", "READY");
                        // The READY data holds only the version here; the desktop client also
                        // sends its config and the signed-in user.
                        JsonObject data = new JsonObject();
                        data.addProperty("v", 1);
                        ready.add("data", data);
                        write(out, 1, ready);
                    }
                    case 1 -> {
                        // Every command, even an unknown one, gets a plain reply with its cmd and
                        // nonce; the desktop client answers bad or unknown commands with an ERROR
                        // event instead.
                        JsonObject reply = new JsonObject();
                        reply.addProperty("cmd", payload.get("cmd").getAsString());
                        reply.add("nonce", payload.get("nonce"));
                        if ("SET_ACTIVITY".equals(payload.get("cmd").getAsString())) {
                            // The activity is stored and echoed exactly as sent, with no checks,
                            // and other args such as pid are ignored.
                            JsonElement activity = payload.getAsJsonObject("args").get("activity");
                            activity = activity == null ? JsonNull.INSTANCE : activity;
                            activities.add(activity);
                            listener.accept(activity);
                            reply.add("data", activity);
                        }
                        write(out, 1, reply);
                    }
                    case 3 -> write(out, 4, payload);
                    case 2 -> { return; }
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private static void write(OutputStream out, int opcode, JsonObject payload) throws IOException {
        byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN).putInt(opcode).putInt(json.length).put(json).array());
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(socket);
    }

    public static void main(String[] args) throws Exception {
        DiscordIpcStandIn standIn = start();
        standIn.onActivity(activity -> System.out.println(activity.isJsonNull() ? "activity cleared" : "activity set: " + activity));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                standIn.close();
            } catch (IOException ignored) {
            }
        }));
        System.out.println("Discord IPC stand-in listening on " + standIn.socket());
        Thread.currentThread().join();
    }
}
