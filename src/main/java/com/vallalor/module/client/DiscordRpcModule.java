/*
 * Keeps a Discord rich presence activity in step with where the player is. onEnable starts a
 * worker thread and onDisable interrupts it. Each pass, the worker connects once an application id
 * is set and sends SET_ACTIVITY only when the activity text changed and at least four seconds have
 * passed since the last send. An IOException or RuntimeException closes the connection and
 * schedules a new connect twenty seconds later. Connection handles the framing, the handshake,
 * ping replies and choosing the pipe or socket to use.
 */
package com.vallalor.module.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallalor.module.KeyBinding;
import com.vallalor.module.ModuleCategory;
import com.vallalor.module.setting.InputSetting;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Discord rich presence over the local Discord client's IPC socket: shows whether the player is in the menus, in
 * singleplayer or on a server. All socket work runs on a daemon thread; a missing Discord is retried now and then.
 */
@Environment(EnvType.CLIENT)
public final class DiscordRpcModule extends com.vallalor.module.Module {
    /**
     * How long the worker sleeps between passes.
     */
    private static final long POLL_MILLIS = 500L;
    /**
     * How long to wait before connecting again after no endpoint answered or a connection failed.
     */
    private static final long RETRY_MILLIS = 20_000L;
    /** Discord accepts about five activity updates in 20 seconds. */
    private static final long UPDATE_INTERVAL_MILLIS = 4_000L;
    /**
     * Opcodes written into, and compared against, each frame header.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    /**
     * With an empty id the worker never connects. Otherwise the predicate accepts only 1 to 25
     * decimal digits.
     */
    private final InputSetting applicationId = addSetting(new InputSetting("Application ID", "", false,
            value -> value.isEmpty() || value.matches("\\d{1,25}")));

    /**
     * Volatile because the worker reads it on every pass. The loop runs only while this field
     * still points at that same thread, so clearing it or installing a new thread ends the old
     * worker.
     */
    private volatile Thread worker;

    public DiscordRpcModule() {
        super(
                "Discord RPC",
                "anomatweaks:icons/module/effects",
                "Shows in Discord where you are playing (needs your Discord application ID).",
                ModuleCategory.CLIENT,
                new KeyBinding(-1)
        );
    }

    @Override
    protected void onEnable() {
        // Signals any running worker to stop first. The old thread notices that it was replaced
        // and exits on its own; it is not joined.
        onDisable();
        // Start time in epoch seconds, fixed for this enable and sent as the activity's start
        // timestamp.
        long startedAt = System.currentTimeMillis() / 1000L;
        Thread thread = new Thread(() -> runLoop(startedAt), "anoma-discord-rpc");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    /** The worker clears the activity and closes the connection on its way out. */
    @Override
    protected void onDisable() {
        // The field is cleared before the interrupt, so the loop still ends at its next check even
        // if the interrupt is swallowed.
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void runLoop(long startedAt) {
        Connection connection = null;
        String sentActivity = null;
        long nextConnectAt = 0L;
        long lastUpdateAt = 0L;
        try {
            while (worker == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                String clientId = applicationId.getValue();
                try {
                    // Connects only with a non-empty id and once the retry time has passed.
                    // nextConnectAt starts at 0, so the first attempt is immediate.
                    if (connection == null && clientId != null && !clientId.isEmpty() && now >= nextConnectAt) {
                        connection = Connection.open(clientId);
                        // A fresh connection has no activity yet, so this reset makes the next
                        // send go out even if the text matches what an earlier connection was
                        // sent.
                        sentActivity = null;
                        if (connection == null) {
                            // A null from open means no endpoint answered, and it is handled as a
                            // retry delay rather than an exception.
                            nextConnectAt = now + RETRY_MILLIS;
                        }
                    }
                    if (connection != null) {
                        String activity = describeActivity(startedAt).toString();
                        // Compares the JSON text, so an unchanged presence sends nothing. A change
                        // too soon after a send waits for a later pass: sent at 10 000 ms and
                        // changed at 12 000, it goes out on the first pass at or after 14 000.
                        if (!activity.equals(sentActivity) && now - lastUpdateAt >= UPDATE_INTERVAL_MILLIS) {
                            connection.setActivity(JsonParser.parseString(activity).getAsJsonObject());
                            sentActivity = activity;
                            lastUpdateAt = now;
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // Any failure drops the connection and waits RETRY_MILLIS before reconnecting;
                    // the activity is sent again after the next open.
                    closeQuietly(connection);
                    connection = null;
                    nextConnectAt = now + RETRY_MILLIS;
                }
                // An interrupt during this sleep throws InterruptedException, which leaves the
                // loop straight away.
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException ignored) {
        }
        // Clearing is best effort: a null activity is stored by Gson as a JSON null, and the
        // connection is closed even if the send fails.
        if (connection != null) {
            try {
                connection.setActivity(null);
            } catch (IOException ignored) {
            }
            closeQuietly(connection);
        }
    }

    private static JsonObject describeActivity(long startedAt) {
        class_310 client = class_310.method_1551();
        String place;
        // No client or no world counts as the menus. Otherwise the server label decides, and the
        // label "singleplayer" is shown as Singleplayer.
        if (client == null || client.field_1687 == null) {
            place = "In the menus";
        } else {
            String server = MetricsHudTracker.getServerLabel(client);
            place = "singleplayer".equals(server) ? "Singleplayer" : "Playing on " + server;
        }
        // The version comes from the mod container with id anomatweaks. When that container is
        // absent it is empty, and trim leaves just "Anoma".
        String version = FabricLoader.getInstance().getModContainer("anomatweaks")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        JsonObject activity = new JsonObject();
        activity.addProperty("details", place);
        activity.addProperty("state", ("Anoma " + version).trim());
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", startedAt);
        activity.add("timestamps", timestamps);
        return activity;
    }

    /**
     * Closes a connection if there is one, ignoring null and swallowing IOException; used on every
     * failure and shutdown path.
     */
    private static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One IPC connection: frames of little-endian opcode and length, then UTF-8 JSON. */
    @Environment(EnvType.CLIENT)
    private static final class Connection implements AutoCloseable {
        private final InputStream in;
        private final OutputStream out;
        /**
         * Owns the pipe file or the socket channel; closing it ends both streams.
         */
        private final AutoCloseable handle;

        private Connection(InputStream in, OutputStream out, AutoCloseable handle) {
            this.in = in;
            this.out = out;
            this.handle = handle;
        }

        /** Tries each endpoint in turn; null when no Discord client answers the handshake. */
        static Connection open(String clientId) {
            // An endpoint that fails to connect, to take the handshake or to answer it is closed,
            // and the next one is tried. The first endpoint that replies is returned.
            for (String endpoint : endpoints()) {
                Connection connection = null;
                try {
                    connection = connect(endpoint);
                    JsonObject handshake = new JsonObject();
                    handshake.addProperty("v", 1);
                    handshake.addProperty("client_id", clientId);
                    connection.write(OP_HANDSHAKE, handshake);
                    // Any frame that is neither a close nor a ping counts as the handshake's
                    // answer; its content is not checked.
                    connection.readReply();
                    return connection;
                } catch (IOException | RuntimeException e) {
                    closeQuietly(connection);
                }
            }
            return null;
        }

        void setActivity(JsonObject activity) throws IOException {
            JsonObject args = new JsonObject();
            // The process id of this JVM, sent along with every activity.
            args.addProperty("pid", ProcessHandle.current().pid());
            args.add("activity", activity);
            JsonObject command = new JsonObject();
            command.addProperty("cmd", "SET_ACTIVITY");
            command.add("args", args);
            // Each command gets a new random nonce.
            command.addProperty("nonce", UUID.randomUUID().toString());
            write(OP_FRAME, command);
            readReply();
        }

        private void write(int opcode, JsonObject payload) throws IOException {
            byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The header is two little-endian ints, opcode then byte length, followed by the JSON
            // bytes. For example, a payload of {} gives a 10-byte frame with length 2.
            ByteBuffer frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(opcode).putInt(json.length).put(json);
            // The whole frame goes out in one write, followed by a flush.
            out.write(frame.array());
            out.flush();
        }

        /** Reads up to the next reply frame, answering pings; a close frame ends the connection. */
        private void readReply() throws IOException {
            while (true) {
                // readNBytes returns fewer than 8 bytes only at the end of the stream, which is
                // treated as Discord closing the connection.
                ByteBuffer header = ByteBuffer.wrap(in.readNBytes(8)).order(ByteOrder.LITTLE_ENDIAN);
                if (header.remaining() < 8) {
                    throw new EOFException("Discord closed the connection");
                }
                int opcode = header.getInt();
                // The payload length is taken straight from the header. At the end of the stream
                // this read returns fewer bytes instead of failing.
                byte[] payload = in.readNBytes(header.getInt());
                if (opcode == OP_CLOSE) {
                    throw new IOException("Discord refused: " + new String(payload, StandardCharsets.UTF_8));
                }
                // A ping is answered with a pong that carries the same JSON, and reading
                // continues. Any other opcode ends the wait.
                if (opcode != OP_PING) {
                    return;
                }
                write(OP_PONG, JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }

        @Override
        public void close() throws IOException {
            // Exceptions from the handle that are not IOExceptions are wrapped in one, so callers
            // only need to handle IOException.
            try {
                handle.close();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private static Connection connect(String endpoint) throws IOException {
            // A path that starts with two backslashes is a Windows named pipe, opened as a
            // read-write file; any other path is a Unix domain socket.
            if (endpoint.startsWith("\\\\")) {
                RandomAccessFile pipe = new RandomAccessFile(endpoint, "rw");
                // These adapters expose the file as streams. The RandomAccessFile itself is the
                // handle, so one close ends both directions.
                InputStream in = new InputStream() {
                    @Override public int read() throws IOException { return pipe.read(); }
                    @Override public int read(byte[] b, int off, int len) throws IOException { return pipe.read(b, off, len); }
                };
                OutputStream out = new OutputStream() {
                    @Override public void write(int b) throws IOException { pipe.write(b); }
                    @Override public void write(byte[] b, int off, int len) throws IOException { pipe.write(b, off, len); }
                };
                return new Connection(in, out, pipe);
            }
            SocketChannel channel = SocketChannel.open(UnixDomainSocketAddress.of(endpoint));
            return new Connection(Channels.newInputStream(channel), Channels.newOutputStream(channel), channel);
        }

        /** discord-ipc-0..9: a named pipe on Windows, elsewhere a socket in the runtime or temp folder. */
        private static List<String> endpoints() {
            List<String> endpoints = new ArrayList<>();
            // On Windows all ten pipe names are listed without checking them, and connect fails
            // for those that do not exist. Elsewhere only socket files that exist are listed.
            if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
                for (int i = 0; i < 10; i++) {
                    endpoints.add("\\\\.\\pipe\\discord-ipc-" + i);
                }
                return endpoints;
            }
            String base = "/tmp";
            // The base folder is the first non-blank value among these variables, or /tmp if none
            // is set. Only that one base is searched.
            for (String variable : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
                String value = System.getenv(variable);
                if (value != null && !value.isBlank()) {
                    base = value;
                    break;
                }
            }
            // The base itself and then the two listed subfolders are searched, indices 0 to 9 in
            // each. This list order is the order open tries them in.
            for (String folder : new String[] {"", "app/com.discordapp.Discord", "snap.discord"}) {
                for (int i = 0; i < 10; i++) {
                    Path socket = Path.of(base, folder, "discord-ipc-" + i);
                    if (Files.exists(socket)) {
                        endpoints.add(socket.toString());
                    }
                }
            }
            return endpoints;
        }
    }
}
