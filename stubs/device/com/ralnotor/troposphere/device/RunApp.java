/*
 * Stand-in for an Android device: there is no device or emulator here, so the app runs under Robolectric on
 * the JVM (AppSession) with the stand-in server (StandInServer) in place of its servers.
 */
package com.ralnotor.troposphere.device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the stand-in server and the app, then hands stdin to AppSession (commands one per line, see
 * AppSession). Robolectric only boots through its JUnit runner, so the session runs with JUnitCore.
 * Run from the project folder: {@code mvn -q -B test-compile exec:java@run}, or {@code java -cp <test class path>
 * com.ralnotor.troposphere.device.RunApp} with commands piped in.
 */
public final class RunApp {
    private RunApp() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        StandInServer server = new StandInServer(serverPort());
        server.start();
        Result result = new JUnitCore().run(AppSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The port of the app's "server_url" setting (src/main/assets/config.json), 8765 when it names none. */
    static int serverPort() {
        try {
            String config = new String(Files.readAllBytes(new File("src/main/assets/config.json").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"server_url\"\\s*:\\s*\"[^\"]*?:(\\d+)").matcher(config);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        } catch (Exception e) {
            System.err.println("config.json: " + e);
        }
        return 8765;
    }
}
