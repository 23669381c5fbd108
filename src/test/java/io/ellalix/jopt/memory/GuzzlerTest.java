/*
 * Runs Guzzler as a separate java process with a 128 MB heap, started in a fresh temporary folder,
 * and sends its stdout and stderr to temporary files. run stores the exit code, the stdout lines
 * and the stderr text in fields that each test checks afterwards. One test expects each stdout
 * level line to be copied into guzzler.csv with semicolons, and the run to end on an
 * OutOfMemoryError. The other blocks the csv with a folder and expects a failure before any
 * output.
 */
package io.ellalix.jopt.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts Guzzler in a child JVM with a small heap, in a new working folder, as a user does.
 */
public class GuzzlerTest {

    /**
     * Groups are counter, ms since start, ms since the previous line; "500 duration since start:
     * 12ms duration since last level: 3ms" must match csv line "500;12;3".
     */
    private static final Pattern LEVEL =
            Pattern.compile("(\\d+) duration since start: (\\d+)ms duration since last level: (\\d+)ms");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int exitCode;
    private List<String> stdout;
    private String stderr;

    private void run(File dir) throws Exception {
        File out = tmp.newFile("stdout.txt");
        File err = tmp.newFile("stderr.txt");
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx128m",
                "-cp", System.getProperty("java.class.path"), Guzzler.class.getName())
                .directory(dir).redirectOutput(out).redirectError(err).start();
        // waitFor returns false on timeout, so the test fails here rather than at exitValue, which
        // throws for a running process.
        assertTrue("Guzzler did not end", process.waitFor(5, TimeUnit.MINUTES));
        exitCode = process.exitValue();
        stdout = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void printsLevelsUntilTheHeapRunsOut() throws Exception {
        File dir = tmp.newFolder("work");
        File csv = new File(dir, "guzzler.csv");
        // The line counts must match below, so this old line must not survive the run.
        Files.write(csv.toPath(), Arrays.asList("a line from before the run"));
        run(dir);

        assertNotEquals(0, exitCode);
        assertTrue(stderr, stderr.contains("java.lang.OutOfMemoryError"));
        List<String> csvLines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertTrue("no level line: " + stdout, stdout.size() >= 2);
        assertEquals(stdout.size(), csvLines.size());
        for (int i = 0; i < stdout.size(); i++) {
            Matcher m = LEVEL.matcher(stdout.get(i));
            assertTrue(stdout.get(i), m.matches());
            assertEquals(m.group(1) + ";" + m.group(2) + ";" + m.group(3), csvLines.get(i));
            long counter = Long.parseLong(m.group(1));
            if (i < stdout.size() - 1) {
                assertEquals(500L * (i + 1), counter);
            } else {
                assertTrue(stdout.get(i), counter > 500L * i);
            }
        }
    }

    @Test
    public void endsWithAnIOExceptionWhenTheCsvCannotBeOpened() throws Exception {
        File dir = tmp.newFolder("work");
        // A folder with the csv's name makes opening it as a file fail.
        assertTrue(new File(dir, "guzzler.csv").mkdir());
        run(dir);

        assertNotEquals(0, exitCode);
        assertTrue(stderr, stderr.contains("java.nio.file.FileSystemException: guzzler.csv"));
        assertEquals(Arrays.asList(), stdout);
    }
}
