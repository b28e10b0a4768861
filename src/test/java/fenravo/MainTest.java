package fenravo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class MainTest {

    /** Runs Main with the arguments and returns its exit code and standard output. */
    static Object[] runMain(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            int code = Main.run(args);
            return new Object[] {code, buffer.toString(StandardCharsets.UTF_8)};
        } finally {
            System.setOut(original);
        }
    }

    @Test
    void versionAlonePrintsTheEngineVersion() {
        Object[] result = runMain("--version");
        assertEquals(0, result[0]);
        assertTrue(((String) result[1]).contains(VersionInfo.version()));
        assertEquals(0, runMain("--engine-version")[0]);
    }
}
