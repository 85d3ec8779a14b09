package kr.co.norverio.x2framework.processor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The example application's home (x2config, x2scenario and x2log), or a copy of it, which the
 * tests may edit.
 */
public class ExampleHome {
	public final File root;

	private ExampleHome(File root) {
		this.root = root;
	}

	/**
	 * The example's own home, example/webapp/WEB-INF, which X2Servlet runs in Jetty.
	 */
	public static ExampleHome inPlace() {
		return new ExampleHome(new File("example/webapp/WEB-INF"));
	}

	/**
	 * A copy of the example's x2config and x2scenario in root.
	 */
	public static ExampleHome copyTo(File root) throws IOException {
		copy(new File("example/webapp/WEB-INF/x2config"), new File(root, "x2config"));
		copy(new File("example/webapp/WEB-INF/x2scenario"), new File(root, "x2scenario"));
		return new ExampleHome(root);
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public File file(String path) {
		return new File(root, path);
	}

	public String read(String path) throws IOException {
		File file = file(path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/**
	 * Replaces text in a file and moves its timestamp past the last load.
	 */
	public void edit(String path, String from, String to) throws IOException {
		File file = file(path);
		String text = read(path);
		assertTrue(path + " holds " + from, text.contains(from));
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		file.setLastModified(System.currentTimeMillis() + 2000);
	}

	/**
	 * Today's log file of that name, e.g. "x2app" or "x2app-request".
	 */
	public String log(String name) throws IOException {
		return read("x2log/" + name + ".log." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}
}
