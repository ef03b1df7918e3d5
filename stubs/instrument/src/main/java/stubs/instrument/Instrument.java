/*
 * Stand-in for the measuring instruments that the meter application drives over a serial port.
 * socat makes a pseudo-terminal pair: the application opens one end (the path given, typed in
 * its port box), the stand-in reads the other. Commands are lines; "*IDN?" answers with the
 * model; the other commands go to the CommandSets of the model (see CommandSet).
 */
package stubs.instrument;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class Instrument implements Closeable {

    private final String model;
    private final String version;
    private final List<CommandSet> commandSets = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private Process socat;
    private OutputStream out;

    /**
     * @param model   the model to identify as, e.g. "ST2830"
     * @param version the firmware version in the identification, e.g. "1.0.0"
     */
    public Instrument(String model, String version) {
        this.model = model;
        this.version = version;
        for (CommandSet set : ServiceLoader.load(CommandSet.class)) {
            if (set.accepts(model)) {
                commandSets.add(set);
            }
        }
    }

    /**
     * Starts an instrument of the model answering on the pseudo-terminal at port.
     */
    public static Instrument start(String model, Path port) throws IOException {
        return start(model, "1.0.0", port);
    }

    public static Instrument start(String model, String version, Path port) throws IOException {
        Instrument instrument = new Instrument(model, version);
        instrument.open(port);
        return instrument;
    }

    /**
     * Makes the pty pair with socat, the application's end linked at port and this end beside it
     * (port + ".instrument"), and answers on a daemon thread until close().
     */
    void open(Path port) throws IOException {
        Path own = Paths.get(port + ".instrument");
        Files.deleteIfExists(port);
        Files.deleteIfExists(own);
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + own)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long deadline = System.currentTimeMillis() + 5000;
        while (!(Files.exists(port) && Files.exists(own))) {
            if (!socat.isAlive() || System.currentTimeMillis() > deadline) {
                socat.destroy();
                throw new IOException("socat did not make the pty pair at " + port);
            }
            sleep(20);
        }
        InputStream in = new FileInputStream(own.toFile());
        out = new FileOutputStream(own.toFile());
        Thread reader = new Thread(() -> readLines(in), "instrument " + model);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLines(InputStream in) {
        byte[] buffer = new byte[256];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int n;
            while ((n = in.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == '\n') {
                        handleLine(bytes.toString(StandardCharsets.UTF_8).replace("\r", ""));
                        bytes.reset();
                    } else {
                        bytes.write(buffer[i]);
                    }
                }
            }
        } catch (IOException e) {
            // the pty closed: the instrument is switched off
        }
    }

    /**
     * Answers one command line.
     */
    public void handleLine(String command) {
        command = command.trim();
        if (command.isEmpty()) {
            return;
        }
        synchronized (received) {
            received.add(command);
        }
        if (command.equals("*IDN?")) {
            reply("Stand-in," + model + ",0,Ver " + version);
            return;
        }
        for (CommandSet set : commandSets) {
            if (set.handle(command, this)) {
                return;
            }
        }
        System.err.println(model + " stand-in: unknown command " + command);
    }

    /**
     * Sends one line to the application.
     */
    public synchronized void reply(String line) {
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.err.println(model + " stand-in: cannot send " + line + ": " + e.getMessage());
        }
    }

    /**
     * @return the command lines received so far, oldest first.
     */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public String model() {
        return model;
    }

    public String version() {
        return version;
    }

    @Override
    public void close() {
        if (socat != null) {
            socat.destroy();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * java stubs.instrument.Instrument MODEL PORT [VERSION]: answers as MODEL on the pty linked
     * at PORT until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Instrument MODEL PORT [VERSION]");
            System.exit(2);
        }
        Instrument instrument = start(args[0], args.length > 2 ? args[2] : "1.0.0", Paths.get(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(instrument::close));
        System.out.println(args[0] + " stand-in answering on " + args[1]);
        instrument.socat.waitFor();
    }
}
