package com.selsator.basicstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsator.standin.StandInServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Network mode against MariaDB on 127.0.0.1:3306; the other servers are rows put into the shared table. A local socket plays a server that asks for PAM's dialog. */
class NetworkTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        sql("DROP DATABASE IF EXISTS basicstats_test");
        sql("CREATE DATABASE basicstats_test");
        Files.createDirectories(dir.resolve("plugins/BasicStats"));
        configure(3306);
        server = StandInServer.start(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        sql("DROP DATABASE IF EXISTS basicstats_test");
    }

    static void configure(int port) throws Exception {
        Files.writeString(dir.resolve("plugins/BasicStats/config.yml"), new String(NetworkTest.class.getResourceAsStream("/config.yml").readAllBytes())
                .replace("network:\n  enabled: false", "network:\n  enabled: true").replace("server-id: server", "server-id: alpha")
                .replace("port: 3306", "port: " + port).replace("database: basicstats\n    username: basicstats", "database: basicstats_test\n    username: root")
                .replace("ssl: true", "ssl: false"));
    }

    static Connection connect() throws Exception { return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root"); }

    static void sql(String statement) throws Exception {
        try (Connection connection = connect()) { connection.createStatement().executeUpdate(statement); }
    }

    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** Runs the line until its output contains the text (the database work runs on the plug-in's worker thread). */
    static String await(String line, String text) throws InterruptedException {
        String out = run(line);
        for (int i = 0; i < 50 && !out.contains(text); i++) {
            Thread.sleep(200);
            out = run(line);
        }
        return out;
    }

    @Test
    void showsPlayersOfOtherServersAndPublishesItsOwn() throws Exception {
        assertTrue(await("/basicstats network", "connected").contains("connected"));
        run("join Alice op", "stat Alice PLAY_ONE_MINUTE 72000", "wait 1", "tick 20");
        UUID remote = UUID.randomUUID();
        try (Connection connection = connect(); PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO basicstats_test.basicstats_players VALUES (?,?,'Remote',?,0,0,0,0,0,?,0,0,0,0,0,0)")) {
            for (String serverId : new String[] {"beta", "gamma"}) {
                insert.setString(1, remote.toString());
                insert.setString(2, serverId);
                insert.setLong(3, System.currentTimeMillis());
                insert.setDouble(4, serverId.equals("beta") ? 3 : 2);
                insert.executeUpdate();
            }
        }
        run("tick 600");
        // The other servers' rows are summed per player and shown by name; a sync between the two inserts shows only one.
        String top = await("/topstats", "Remote: 5");
        String status = run("/basicstats network");
        assertTrue(status.contains("[console] Netzwerk enabled, connected, Server alpha, 2 Spieler"), status);
        assertTrue(top.contains("Remote: 5") && top.contains("Alice: 1"), top);
        try (Connection connection = connect(); ResultSet row = connection.createStatement().executeQuery(
                "SELECT server_id, playtime_hours FROM basicstats_test.basicstats_players WHERE name = 'Alice'")) {
            assertTrue(row.next());
            assertEquals("alpha", row.getString(1));
            assertTrue(row.getDouble(2) >= 1.0, String.valueOf(row.getDouble(2)));
        }
    }

    @Test
    void reportsOfflineWithTheErrorAndKeepsWorkingWhenTheDatabaseIsUnreachable() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        configure(closed);
        run("/basicstats reload");
        String status = await("/basicstats network", "Letzter Fehler");
        assertTrue(status.contains("Netzwerk enabled, offline, Server alpha") && status.contains("Letzter Fehler: ") && status.contains(":" + closed), status);
        String out = run("join Bob", "tick 600", "break Bob STONE", "wait 1", "Bob /stats", "/topstats", "quit Bob");
        assertTrue(out.contains("[Bob] Abgebaute Blöcke: 1") && out.contains(". Bob: "), out);
        configure(3306);
        run("/basicstats reload");
    }

    @Test
    void sendsNoPasswordWithoutSslWhenTheServerAsksForPamDialog() throws Exception {
        try (ServerSocket database = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A MariaDB handshake offering mysql_native_password, then a switch to PAM's dialog plugin.
            CompletableFuture<String> sent = CompletableFuture.supplyAsync(() -> {
                try (Socket client = database.accept()) {
                    client.setSoTimeout(10000);
                    ByteArrayOutputStream hello = new ByteArrayOutputStream();
                    hello.write(10);
                    hello.writeBytes("5.5.5-10.11.0-MariaDB\0".getBytes(StandardCharsets.US_ASCII));
                    hello.writeBytes(new byte[] {1, 0, 0, 0, 's', 'e', 'e', 'd', 's', 'e', 'e', 'd', 0, 0x08, (byte) 0x82, 45, 2, 0, 0x08, 0, 21});
                    hello.writeBytes(new byte[10]);
                    hello.writeBytes("seedseedseed\0mysql_native_password\0".getBytes(StandardCharsets.US_ASCII));
                    packet(client.getOutputStream(), 0, hello.toByteArray());
                    int sequence = readPacket(client.getInputStream())[0];
                    packet(client.getOutputStream(), sequence + 1, "\u00fedialog\0\u0004Password: ".getBytes(StandardCharsets.ISO_8859_1));
                    byte[] answer = readPacket(client.getInputStream());
                    return new String(answer, StandardCharsets.ISO_8859_1);
                } catch (IOException closed) {
                    return "";
                }
            });
            configure(database.getLocalPort());
            Path config = dir.resolve("plugins/BasicStats/config.yml");
            Files.writeString(config, Files.readString(config).replace("password: \"\"", "password: pam-secret"));
            run("/basicstats reload");
            String status = await("/basicstats network", "Cannot use authentication plugin");
            assertTrue(status.contains("Letzter Fehler: ") && status.contains("Cannot use authentication plugin dialog if SSL is not enabled"), status);
            assertFalse(sent.get(20, TimeUnit.SECONDS).contains("pam-secret"));
        } finally {
            configure(3306);
            run("/basicstats reload");
        }
    }

    static void packet(OutputStream out, int sequence, byte[] payload) throws IOException {
        out.write(new byte[] {(byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) sequence});
        out.write(payload);
        out.flush();
    }

    /** The sequence number, then the payload. */
    static byte[] readPacket(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[4];
        data.readFully(header);
        byte[] packet = new byte[1 + (header[0] & 0xff) + ((header[1] & 0xff) << 8)];
        packet[0] = header[3];
        data.readFully(packet, 1, packet.length - 1);
        return packet;
    }
}
