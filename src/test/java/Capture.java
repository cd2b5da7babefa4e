import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

/** Runs a piece of code and returns what it printed to stdout or stderr. */
class Capture {
	static String stdout(Runnable code) {
		return capture(code, System.out, System::setOut);
	}

	static String stderr(Runnable code) {
		return capture(code, System.err, System::setErr);
	}

	private static String capture(Runnable code, PrintStream old, Consumer<PrintStream> redirect) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		redirect.accept(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			redirect.accept(old);
		}
		return buf.toString();
	}
}
