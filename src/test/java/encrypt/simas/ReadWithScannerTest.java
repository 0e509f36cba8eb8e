/*
 * Tests run ReadWithScanner.main with key=value arguments and check what it writes: an encrypted
 * copy in outputDir, the original moved to processedDir, and errors and settings printed to
 * standard output. The helper run swaps System.out for a buffer around each call so a test can
 * read what was printed. Each test uses its own temporary folders, except the daemon test, which
 * needs folders that outlive it.
 */
package encrypt.simas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadWithScannerTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so tests never see
	 * each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	//runs the program as started from the project root, on its config.properties; returns what it printed
	private static String run(String... args) throws Exception {
		// System.out is restored in finally even if main throws; otherwise later tests would print
		// into a dead buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every println land in the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			ReadWithScanner.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static File write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void encryptsOneFileAndMakesMissingFolders() throws Exception {
		File source = write(tmp.newFile("a.txt"), "Hello world\nabc\n\u00cabc\n");
		File out = new File(tmp.getRoot(), "out"), done = new File(tmp.getRoot(), "done");
		// outputDir and processedDir do not exist yet, so the run must create them.
		run("source=" + source, "outputDir=" + out, "processedDir=" + done);
		assertEquals("7ecfd9b1b585ecd1d9baae\n97ccd0\n00ccd0\n", read(new File(out, "a.txt")));
		assertEquals("Hello world\nabc\n\u00cabc\n", read(new File(done, "a.txt")));
		// The original is moved rather than copied.
		assertFalse(source.exists());
	}

	@Test
	public void encryptsEveryFileOfAFolder() throws Exception {
		File source = tmp.newFolder("in"), out = tmp.newFolder("out"), done = tmp.newFolder("done");
		write(new File(source, "a.txt"), "one\ntwo\nthree\n");
		write(new File(source, "b.txt"), "four\n");
		run("source=" + source, "outputDir=" + out, "processedDir=" + done);
		assertEquals(0, source.list().length);
		assertEquals("one\ntwo\nthree\n", read(new File(done, "a.txt")));
		assertEquals("four\n", read(new File(done, "b.txt")));
		// Line breaks are kept, so three input lines give three encrypted lines.
		assertEquals(3, read(new File(out, "a.txt")).split("\n").length);
		// Each input character becomes two lowercase hex digits, so four characters give eight
		// digits and a newline.
		assertTrue(read(new File(out, "b.txt")).matches("[0-9a-f]{8}\n"));
	}

	@Test
	public void daemonEncryptsFilesAddedAfterItStarted() throws Exception {
		//the daemon thread never stops: its folders stay under target/, outliving this test
		File root = Files.createTempDirectory(Paths.get("target"), "daemon").toFile();
		File source = new File(root, "in"), out = new File(root, "out");
		source.mkdir();
		run("source=" + source, "outputDir=" + out, "processedDir=" + new File(root, "done"),
				"daemon=true", "daemonSleepDuration=200");
		// The wait means the file appears only after the daemon's first pass.
		Thread.sleep(500);
		write(new File(source, "late.txt"), "abc\n");
		File encrypted = new File(out, "late.txt");
		// Polls up to 50 times at 200 ms, about ten seconds, and compares content as well as
		// existence, since the file may exist before it is fully written.
		for (int i = 0; i < 50 && !(encrypted.exists() && read(encrypted).equals("97ccd0\n")); i++) {
			Thread.sleep(200);
		}
		assertEquals("97ccd0\n", read(encrypted));
		//one file as source: the passes after the first leave its original and its encrypted copy alone
		File one = write(new File(root, "one.txt"), "abc\n");
		run("source=" + one, "outputDir=" + out, "processedDir=" + new File(root, "done"),
				"daemon=true", "daemonSleepDuration=200");
		for (int i = 0; i < 50 && !new File(out, "one.txt").exists(); i++) {
			Thread.sleep(200);
		}
		// Leaves time for more 200 ms passes, so the checks below show those passes left both
		// files unchanged.
		Thread.sleep(500);
		assertEquals("abc\n", read(new File(root, "done/one.txt")));
		assertEquals("97ccd0\n", read(new File(out, "one.txt")));
	}

	@Test
	public void argumentsWinOverConfigFileWhichGivesTheRest() throws Exception {
		File source = tmp.newFolder("in");
		// No daemon argument is passed, so daemon=false in the printout must come from
		// config.properties.
		String printed = run("source=" + source, "outputDir=" + tmp.newFolder("out"),
				"processedDir=" + tmp.newFolder("done"), "daemonSleepDuration=1234");
		assertTrue(printed.contains("source=" + source + "\n"));
		assertTrue(printed.contains("daemonSleepDuration=1234\n"));
		assertTrue(printed.contains("daemon=false\n"));
		assertTrue(printed.contains("encryptedKey=ab81e1a6a998dfaccfafb17cc67ed8a7\n"));
	}

	@Test
	public void refusesMissingSourceAndFilesGivenAsFolders() throws Exception {
		File missing = new File(tmp.getRoot(), "missing"), out = new File(tmp.getRoot(), "out");
		File done = new File(tmp.getRoot(), "done"), file = tmp.newFile("file");
		assertTrue(run("source=" + missing, "outputDir=" + out, "processedDir=" + done)
				.contains("Error: source dir '" + missing.getAbsolutePath() + "' not exist"));
		// A missing source stops the run before any folder is created.
		assertFalse(out.exists() || done.exists());
		File source = write(tmp.newFile("a.txt"), "abc\n");
		assertTrue(run("source=" + source, "outputDir=" + file, "processedDir=" + done)
				.contains("Error: outputDir must be directory"));
		assertTrue(run("source=" + source, "outputDir=" + out, "processedDir=" + file)
				.contains("Error: processedDir must be directory"));
		// The source stays in place when the folder checks fail.
		assertTrue(source.exists());
	}
}
