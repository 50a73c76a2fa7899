// Stand-in for the two download services that the installer calls and that can't be reached from
// here: PaperMC's download API (v2) and Mojang's version manifest. It serves only the parts the
// installer reads, each answer computed from a folder of server jars laid out as
//   paper/<version>/<build>.jar, vanilla/release/<id>.jar, vanilla/snapshot/<id>.jar
// What the folder lacks answers 404. The jars are whatever the folder holds; no game server is
// rebuilt here.
//
// Start: java stubs/DownloadStub.java <port> <folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DownloadStub {

    private static final String PAPER = "/v2/projects/paper";
    private static final String MANIFEST = "/mc/game/version_manifest.json";
    private static final String PACKAGES = "/v1/packages/";
    private static final String OBJECTS = "/v1/objects/";

    private static Path root;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", DownloadStub::handle);
        server.start();
        System.out.println("Download stub serving " + root + " on http://localhost:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals(PAPER)) {
            send(exchange, "{\"versions\":" + quoted(names(root.resolve("paper"))) + "}");
        } else if (path.startsWith(PAPER + "/versions/")) {
            // <version>, or <version>/builds/<build>/downloads/paper-<version>-<build>.jar
            String[] rest = path.substring((PAPER + "/versions/").length()).split("/");
            Path versionDir = root.resolve("paper").resolve(rest[0]);
            if (rest.length == 1 && Files.isDirectory(versionDir)) {
                // The real Paper API's answer for a version also carries project and version
                // fields. This stub sends only the builds array.
                send(exchange, "{\"builds\":[" + String.join(",", names(versionDir)) + "]}");
            } else if (rest.length == 5 && rest[1].equals("builds") && rest[3].equals("downloads")
                    && rest[4].equals("paper-" + rest[0] + "-" + rest[2] + ".jar")) {
                sendFile(exchange, versionDir.resolve(rest[2] + ".jar"));
            } else {
                notFound(exchange);
            }
        } else if (path.equals(MANIFEST)) {
            List<String> releases = names(root.resolve("vanilla/release"));
            List<String> snapshots = names(root.resolve("vanilla/snapshot"));
            List<String> all = Stream.concat(releases.stream(), snapshots.stream())
                    .sorted((a, b) -> compareVersions(b, a)).collect(Collectors.toList());
            List<String> versions = new ArrayList<>();
            for (String id : all) {
                // Real manifest entries also carry type, time, releaseTime and sha1. Here each
                // entry holds only id and url.
                versions.add("{\"id\":" + quote(id) + ",\"url\":" + quote(host + PACKAGES + id + ".json") + "}");
            }
            send(exchange, "{\"latest\":{\"release\":" + quote(last(releases)) + ",\"snapshot\":" + quote(last(snapshots))
                    + "},\"versions\":[" + String.join(",", versions) + "]}");
        } else if (path.startsWith(PACKAGES) && path.endsWith(".json")) {
            String id = path.substring(PACKAGES.length(), path.length() - ".json".length());
            if (vanillaJar(id) == null) {
                notFound(exchange);
            } else {
                send(exchange, "{\"downloads\":{\"server\":{\"url\":" + quote(host + OBJECTS + id + "/server.jar") + "}}}");
            }
        } else if (path.startsWith(OBJECTS) && path.endsWith("/server.jar")) {
            sendFile(exchange, vanillaJar(path.substring(OBJECTS.length(), path.length() - "/server.jar".length())));
        } else {
            notFound(exchange);
        }
    }

    /** The entries of a folder, ".jar" cut off, oldest first; none when the folder is missing. */
    private static List<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.map(p -> p.getFileName().toString().replaceFirst("\\.jar$", ""))
                    .sorted(DownloadStub::compareVersions).collect(Collectors.toList());
        }
    }

    /** Compares dot-separated parts, numbers as numbers, so 1.9 comes before 1.20.4 and 7 before 12. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = x[i].matches("\\d+") && y[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    private static Path vanillaJar(String id) {
        for (String channel : new String[] {"release", "snapshot"}) {
            Path jar = root.resolve("vanilla").resolve(channel).resolve(id + ".jar");
            if (Files.isRegularFile(jar)) {
                return jar;
            }
        }
        return null;
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String quoted(List<String> list) {
        return "[" + list.stream().map(DownloadStub::quote).collect(Collectors.joining(",")) + "]";
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            notFound(exchange);
        } else {
            send(exchange, 200, Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
