// Stand-in client (stubs/): the launcher that starts the stand-in game with the mod; not the game's code.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import standin.launch.Launch;

/**
 * Starts the stand-in game with one mod and plays a session script:
 * {@code standin.Client [--server] [--with embeddium[,oculus]] --mod <jar or folder>... --run <folder>
 * [--mixin.config <name>] <script>}.
 * Each call runs in a fresh game class loader; Mixin is set up once per JVM, for one side and one set
 * of host mods.
 */
public final class Client {
    private Client() {
    }

    public static void main(String[] args) throws Exception {
        Launch.run(System.out, args);
    }

    /** Runs one session in this JVM and returns what it printed. */
    public static String run(String... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            Launch.run(out, args);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
