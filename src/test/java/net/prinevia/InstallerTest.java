/*
 * Runs the installer end to end as a separate Java process and checks the server folder it writes.
 * Before any test, startStub writes small fake jars into a shared temporary folder and launches
 * the download stub as a child process serving that folder on a free loopback port. Each test then
 * calls install, which starts the installer in a fresh working folder with the stub's URLs as
 * system properties and feeds it the given answers on standard input. assertInstalled then checks
 * the files under work/server.
 */
package net.prinevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the installer as its users do, answers on standard input, against stubs/DownloadStub.java. */
class InstallerTest {

    /**
     * The java launcher of the JDK running the tests, so both child processes use the same
     * runtime.
     */
    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * Shared by all tests. Each jar's content is "jar " plus its own path, so every file is
     * distinct and a byte comparison shows which one was downloaded.
     */
    @TempDir
    static Path jars;
    static Process stub;
    static String address;

    /**
     * A new folder for each test, so one test's server folder never leaks into another.
     */
    @TempDir
    Path work;

    @BeforeAll
    static void startStub() throws Exception {
        // Version 1.9 has builds 3 and 10 so the last build must be found by number. As text, "3"
        // sorts after "10" and would be picked wrongly.
        for (String jar : new String[] {"paper/1.9/3.jar", "paper/1.9/10.jar", "paper/1.20.4/7.jar",
                "vanilla/release/1.9.jar", "vanilla/release/1.20.4.jar", "vanilla/snapshot/24w14a.jar"}) {
            Files.createDirectories(jars.resolve(jar).getParent());
            Files.writeString(jars.resolve(jar), "jar " + jar);
        }
        int port;
        // Port 0 lets the system choose a free port. The socket is closed again so the stub can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder(JAVA, "stubs/DownloadStub.java", String.valueOf(port), jars.toString())
                .redirectErrorStream(true).start();
        // the stub prints one line once it listens
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        // Base of both URLs handed to the installer.
        address = "http://localhost:" + port;
    }

    @AfterAll
    static void stopStub() {
        // Ends the stub process that startStub launched, so it doesn't outlive the test run.
        stub.destroy();
    }

    private String install(String answers) throws Exception {
        // The locations of Installer's classes and of the org.json library, joined with the
        // platform's separator, form the child's class path.
        String classPath = Paths.get(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + Paths.get(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process installer = new ProcessBuilder(JAVA, "-Dpaper.api=" + address + "/v2/projects/paper",
                "-Dvanilla.manifest=" + address + "/mc/game/version_manifest.json",
                "-cp", classPath, "net.prinevia.Installer")
                .directory(work.toFile()).redirectErrorStream(true).start();
        // Closing standard input after the answers ends the input, so the child isn't left waiting
        // on an open pipe.
        try (OutputStream in = installer.getOutputStream()) {
            in.write(answers.getBytes());
        }
        // Output is read to its end before waitFor. Waiting first could stall if the child fills
        // the pipe buffer. Error output is included because of redirectErrorStream.
        String output = new String(installer.getInputStream().readAllBytes());
        installer.waitFor();
        return output;
    }

    private void assertInstalled(String jarName, String servedJar) throws Exception {
        Path server = work.resolve("server");
        assertArrayEquals(Files.readAllBytes(jars.resolve(servedJar)), Files.readAllBytes(server.resolve(jarName)));
        assertEquals("eula=true", Files.readString(server.resolve("eula.txt")));
        // start.bat must begin with the command, while in start.sh it must follow at least one
        // earlier line.
        assertTrue(Files.readString(server.resolve("start.bat")).startsWith("java -jar " + jarName + " nogui\n"));
        assertTrue(Files.readString(server.resolve("start.sh")).contains("\njava -jar " + jarName + " nogui\n"));
        // Files.getPosixFilePermissions throws UnsupportedOperationException on file systems
        // without POSIX permissions, so this check needs a POSIX system.
        assertTrue(Files.getPosixFilePermissions(server.resolve("start.sh")).contains(PosixFilePermission.OWNER_EXECUTE));
        assertTrue(Files.readString(server.resolve("HelpFile.txt")).startsWith("This is the help file"));
    }

    @Test
    void paperNamedVersionInstallsItsLastBuild() throws Exception {
        install("paper\n1.9\n");
        assertInstalled("paper-1.9-10.jar", "paper/1.9/10.jar");
    }

    @Test
    void paperLatestInstallsTheNewestVersionsLastBuild() throws Exception {
        assertTrue(install("paper\nlatest\n").contains("Latest PaperMC version (last version in list): 1.20.4"));
        assertInstalled("paper-1.20.4-7.jar", "paper/1.20.4/7.jar");
    }

    @Test
    void vanillaNamedVersionInstallsThatVersion() throws Exception {
        install("vanilla\n1.9\n");
        assertInstalled("vanilla-1.9.jar", "vanilla/release/1.9.jar");
    }

    @Test
    void vanillaLatestReleaseWithPipedAnswers() throws Exception {
        install("vanilla\nlatest\nrelease\n");
        assertInstalled("vanilla-1.20.4.jar", "vanilla/release/1.20.4.jar");
    }

    @Test
    void vanillaLatestSnapshotWithPipedAnswers() throws Exception {
        // Capitalized "Vanilla" and "Snapshot" must be accepted just like their lower-case forms.
        install("Vanilla\nlatest\nSnapshot\n");
        assertInstalled("vanilla-24w14a.jar", "vanilla/snapshot/24w14a.jar");
    }

    @Test
    void wrongAnswersAndUnknownVersionsInstallNothing() throws Exception {
        assertTrue(install("forge\n1.9\n").contains("Invalid server type."));
        // No vanilla 1.8 jar exists, so the stub has no such version to offer.
        assertTrue(install("vanilla\n1.8\n").contains("Version not found."));
        // For Paper 1.8 the stub answers 404.
        assertTrue(install("paper\n1.8\n").contains("Error fetching Paper version information."));
        assertTrue(install("vanilla\nlatest\nbeta\n").contains("Latest version 'beta' does not exist."));
        // All four runs share one working folder. Files.list throws if the folder is missing, so
        // the test needs server to exist and still be empty.
        try (Stream<Path> written = Files.list(work.resolve("server"))) {
            assertEquals(0, written.count());
        }
    }
}
