/*
 * Drives the server end to end: it starts the program's main method on a free port in a background
 * thread, connects like a client, then finds the Swing file chooser the server shows and answers
 * it on the event thread. Each test checks what arrives on the socket after that choice. All tests
 * share the one server, so each connection relies on the server returning to accept the next.
 */
package sylanix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the server as the program does and plays the DS with its own sockets. */
class MainTest {
    static int port;

    @BeforeAll
    static void startServer() throws IOException {
        // Binding port 0 lets the system pick a free port; the socket closes right away so the
        // server can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> Main.main(new String[] {String.valueOf(port)}));
        // A daemon thread lets the JVM exit after the tests even though the server keeps running.
        server.setDaemon(true);
        server.start();
    }

    static Socket connect() throws Exception {
        // The server thread may not be listening yet, so refused connects are retried up to 51
        // times at 100 ms intervals, rethrowing the last failure.
        for (int tries = 0;; tries++)
            try {
                Socket client = new Socket("localhost", port);
                // Reads fail after ten seconds instead of hanging if the server never writes.
                client.setSoTimeout(10000);
                return client;
            } catch (IOException notListeningYet) {
                if (tries == 50)
                    throw notListeningYet;
                Thread.sleep(100);
            }
    }

    /** Waits for the server's file chooser and answers it on the event thread. */
    static void answerChooser(Consumer<JFileChooser> answer) throws Exception {
        // Polls for up to about ten seconds, looking only at direct children of a showing dialog's
        // content pane.
        for (int tries = 0; tries < 100; tries++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    for (Component part : ((JDialog) window).getContentPane().getComponents())
                        if (part instanceof JFileChooser) {
                            SwingUtilities.invokeAndWait(() -> answer.accept((JFileChooser) part));
                            return;
                        }
            Thread.sleep(100);
        }
        fail("no file chooser shown");
    }

    static Consumer<JFileChooser> choose(Path file) {
        return chooser -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        };
    }

    @Test
    void sendsChosenFileWithSizeAndNameFirst(@TempDir Path dir) throws Exception {
        byte[] data = new byte[300];
        new Random(1).nextBytes(data);
        Path rom = Files.write(dir.resolve("game.nds"), data);
        try (Socket client = connect()) {
            answerChooser(choose(rom));
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] size = new byte[4];
            in.readFully(size);
            // The four size bytes are the big-endian count 300, since 1 * 256 + 0x2C (44) = 300.
            assertArrayEquals(new byte[] {0, 0, 1, 0x2C}, size);
            // Next comes the name's byte length, 8 for "game.nds", then the name bytes themselves.
            assertEquals(8, in.readInt());
            byte[] name = new byte[8];
            in.readFully(name);
            assertEquals("game.nds", new String(name));
            // Reads until the server closes the stream, so the content must be exactly the 300
            // bytes written.
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    void cancelSendsNothingAndFailedTransferStillServesNextClient(@TempDir Path dir) throws Exception {
        try (Socket client = connect()) {
            answerChooser(JFileChooser::cancelSelection);
            // A cancelled choice ends the connection without any bytes, so the first read reports
            // end of stream.
            assertEquals(-1, client.getInputStream().read());
        }
        try (Socket client = connect()) {
            answerChooser(choose(dir.resolve("missing.nds")));
        }
        // Getting a chooser for this third client shows the server kept serving after the earlier
        // attempt to send a file that does not exist.
        try (Socket client = connect()) {
            answerChooser(JFileChooser::cancelSelection);
        }
    }
}
