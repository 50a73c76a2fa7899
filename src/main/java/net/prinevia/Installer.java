/*
 * Interactive console installer that downloads a Minecraft server jar into a local "server" folder
 * and writes startup files next to it. main reads a server type and a version from standard input
 * and hands off to the Paper or vanilla path. Both paths query JSON endpoints through
 * getJsonResponse, turn "latest" into a concrete version, build a download URL and call
 * downloadServer. Only after a successful download does createStartupScripts write the EULA file,
 * start scripts and help file. One Scanner is shared so the vanilla path can ask a further
 * question on the same input.
 */
package net.prinevia;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class Installer {

    /**
     * A relative path, so the folder is resolved against the working directory the program runs
     * from; every file write joins names onto it.
     */
    private static final String SERVER_FOLDER = "server";

    public static void main(String[] args) {

        // getting the directory
        File serverDir = new File(SERVER_FOLDER);
        if (!serverDir.exists()) {
            // The folder must exist before the jar and scripts are written into it.
            serverDir.mkdirs();
        }

        // getting the server type
        Scanner scanner = new Scanner(System.in);
        System.out.print("Enter server type (paper/vanilla): ");
        // Lowercased so "Paper" or "VANILLA" match the comparisons below, while the version keeps
        // its case and is only trimmed.
        String serverType = scanner.nextLine().trim().toLowerCase();

        // getting the version and running for paper or vanilla
        System.out.print("Enter version (or 'latest'): ");
        String version = scanner.nextLine().trim();

        if ("paper".equals(serverType)) {
            downloadPaper(version);
        } else if ("vanilla".equals(serverType)) {
            // The same Scanner is passed on so the release/snapshot prompt reads the next line of
            // the same input stream that main already buffers.
            downloadVanilla(version, scanner);
        } else {
            System.out.println("Invalid server type.");
        }
    }

    private static void downloadPaper(String version) {
        // The system property lets the API root be swapped, e.g. with -Dpaper.api=..., and every
        // Paper URL below is built from it.
        String baseUrl = System.getProperty("paper.api", "https://api.papermc.io/v2/projects/paper");

        // finding the latest version, so that users who want the latest version can have it
        if ("latest".equals(version)) {
            try {
                JSONObject jsonResponse = getJsonResponse(baseUrl);
                if (jsonResponse == null) {
                    System.out.println("Error fetching Paper version information.");
                    return;
                }
                JSONArray jsonArray = jsonResponse.getJSONArray("versions");
                // The last entry of "versions" is taken as the newest, so the API must list
                // versions oldest first; e.g. ["1.20.4", "1.21"] gives "1.21".
                version = jsonArray.getString(jsonArray.length() - 1);
                System.out.println("Latest PaperMC version (last version in list): " + version);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // the builds of the chosen version
        String versionUrl = baseUrl + "/versions/" + version;

        try {
            JSONObject jsonResponse = getJsonResponse(versionUrl);
            if (jsonResponse != null) {
                JSONArray jsonArray = jsonResponse.getJSONArray("builds");
                // The same rule picks the build: the last number in "builds", e.g. [.., 129, 130]
                // gives 130.
                int build = jsonArray.getInt(jsonArray.length() - 1);
                System.out.println("Latest Build: " + build);
                // e.g. version 1.21 and build 130 give paper-1.21-130.jar, used both as the final
                // URL segment and as the local file name.
                String jarName = "paper-" + version + "-" + build + ".jar";
                String downloadUrl = baseUrl + "/versions/" + version + "/builds/" + build + "/downloads/" + jarName;
                System.out.println("Download Link: " + downloadUrl);
                // Scripts are written only when the jar arrived, so a failed download leaves no
                // scripts pointing at a missing file.
                if (downloadServer(downloadUrl, jarName)) {
                    createStartupScripts(jarName);
                }
            } else {
                System.out.println("Error fetching Paper version information.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void downloadVanilla(String version, Scanner scanner) {
        // The manifest holds a "latest" object with the current release and snapshot ids, plus a
        // "versions" list whose entries carry an id and a metadata URL.
        String manifestUrl = System.getProperty("vanilla.manifest", "https://launchermeta.mojang.com/mc/game/version_manifest.json");

        try {
            JSONObject jsonResponse = getJsonResponse(manifestUrl);
            if (jsonResponse != null) {
                // Determine the correct version type based on user input if "latest" is chosen
                if (version.equals("latest")) {
                    System.out.print("Release or Snapshot: ");
                    String channel = scanner.nextLine().trim().toLowerCase();
                    // Any answer other than release or snapshot ends the method before anything is
                    // downloaded.
                    if (channel.equals("release")) {
                        version = jsonResponse.getJSONObject("latest").getString("release");
                        System.out.println("Latest release is: " + version);
                    } else if (channel.equals("snapshot")) {
                        version = jsonResponse.getJSONObject("latest").getString("snapshot");
                        System.out.println("Latest snapshot is: " + version);
                    } else {
                        System.out.println("Latest version '" + channel + "' does not exist.");
                        return;
                    }
                }

                JSONArray jsonArray = jsonResponse.getJSONArray("versions");
                // Linear scan for an exact id match; the first match downloads and returns, so
                // "Version not found." prints only when no id matched.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.getString("id").equals(version)) {
                        JSONObject versionJson = getJsonResponse(jsonObject.getString("url"));
                        if (versionJson == null) {
                            System.out.println("Error fetching Vanilla version information.");
                            return;
                        }
                        // The server jar URL sits at downloads.server.url in the per-version
                        // metadata; getJSONObject throws if a version has no server entry.
                        String downloadUrl = versionJson.getJSONObject("downloads").getJSONObject("server").getString("url");
                        // e.g. version 1.21 gives vanilla-1.21.jar.
                        String jarName = "vanilla-" + version + ".jar";
                        System.out.println("Download link: " + downloadUrl);
                        if (downloadServer(downloadUrl, jarName)) {
                            createStartupScripts(jarName);
                        }
                        return;
                    }
                }
                System.out.println("Version not found.");
            } else {
                System.out.println("Error fetching Vanilla version information.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a 200 response was copied in full to server/<jarName>; any other
     * status or an IOException prints a message and returns false.
     */
    private static boolean downloadServer(String url, String jarName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when no length header is sent, and then no progress is
                // printed.
                int contentLength = connection.getContentLength();
                String destPath = SERVER_FOLDER + File.separator + jarName;

                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(destPath);
                     BufferedInputStream bufferedInput = new BufferedInputStream(inputStream)) {

                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    int totalBytesRead = 0;

                    while ((bytesRead = bufferedInput.read(buffer, 0, buffer.length)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        if (contentLength > 0) {
                            // Float division keeps the percentage from truncating to 0; e.g.
                            // 512000 of 1024000 bytes prints 50.00%, and the carriage return
                            // redraws the same console line until the newline below.
                            System.out.printf("Downloading %s: %.2f%%\r", jarName, (float) totalBytesRead / contentLength * 100);
                        }
                    }
                    System.out.println("\nDownload complete: " + jarName);
                    return true;
                }
            } else {
                System.out.println("Failed to download server.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Files.write replaces any existing files of these names in the server folder.
     */
    private static void createStartupScripts(String jarName) {

        // text
        String eulaText = """
                eula=true""";
        // PAUSE keeps the Windows console open after the server stops; the jar name is relative,
        // so the script must run with the server folder as its working directory.
        String startBatText = "java -jar " + jarName + " nogui\nPAUSE";
        String startShText = "#!/bin/bash\n" +
                "java -jar " + jarName + " nogui\n" +
                "read -p \"Press [Enter] key to continue...\"";
        String helpText = "This is the help file, holder of helpful commands / actions.\n" +
                " - You start the server by double-clicking the \"start.bat\" file.\n" +
                " - \"op <username>\" in the server console gives you commands\n" +
                " - In the \"server.properties\" file, you might need to bind the server to your commputer port. You can\n" +
                "   do that with \"Windows + R\", \"cmd\", and the command \"ipconfig\". Once you run that command, you are looking\n" +
                "   for \"IPv4 Address\", and then you put that port into the server properties, after you see \"server-ip=\".";
        try {
            Files.write(Paths.get(SERVER_FOLDER, "eula.txt"), eulaText.getBytes());
            Files.write(Paths.get(SERVER_FOLDER, "start.bat"), startBatText.getBytes());
            Files.write(Paths.get(SERVER_FOLDER, "start.sh"), startShText.getBytes());
            Files.write(Paths.get(SERVER_FOLDER, "HelpFile.txt"), helpText.getBytes());
            // Marks start.sh executable so it can be launched directly on Unix-like systems; the
            // boolean result is ignored.
            new File(SERVER_FOLDER + File.separator + "start.sh").setExecutable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any non-200 status so callers can print their own message, while connection
     * failures propagate as IOException.
     */
    private static JSONObject getJsonResponse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which keeps the JSON valid because line
                    // breaks can only occur as whitespace between tokens.
                    response.append(line);
                }
                return new JSONObject(response.toString());
            }
        }
        return null;
    }
}
