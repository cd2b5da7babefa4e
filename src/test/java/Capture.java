import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a piece of code and returns what it printed to stdout or stderr. */
class Capture {
	static String stdout(Runnable code) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	static String stderr(Runnable code) {
		PrintStream old = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			System.setErr(old);
		}
		return buf.toString();
	}
}
