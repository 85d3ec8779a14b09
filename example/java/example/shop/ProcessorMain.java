/*
 * Initialises an X2Processor from the home directory and runs one scenario with the command-line
 * pairs as its parameters. It then prints the result sorted by key and destroys the processor even
 * when the run fails.
 */
package example.shop;

import java.util.Map;
import java.util.TreeMap;

import kr.co.norverio.x2framework.datapath.X2Param;
import kr.co.norverio.x2framework.processor.X2Processor;

/**
 * Runs one scenario through X2Processor and prints the returned map:
 * ProcessorMain &lt;home&gt; &lt;scenario[-start]&gt; [key=value ...]
 */
public class ProcessorMain {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ProcessorMain <home> <scenario[-start]> [key=value ...]");
			// Exits with status 2 before any processor is created.
			System.exit(2);
		}
		X2Processor processor = new X2Processor();
		processor.init(args[0]);
		try {
			X2Param param = new X2Param(args[1]);
			for (int i = 2; i < args.length; i++) {
				// The split is at the first '=', so "note=a=b" gives note "a=b"; a word with no
				// '=' maps to "".
				int pos = args[i].indexOf('=');
				if (pos < 0) {
					param.put(args[i], "");
				} else {
					param.put(args[i].substring(0, pos), args[i].substring(pos + 1));
				}
			}
			Map<String, Object> result = new TreeMap<String, Object>(processor.execute(param));
			for (Map.Entry<String, Object> entry : result.entrySet()) {
				System.out.println(entry.getKey() + " = " + entry.getValue());
			}
		} finally {
			// init runs before the try, so a failing init skips destroy.
			processor.destroy();
		}
	}
}
