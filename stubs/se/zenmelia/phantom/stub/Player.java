/*
 * Stand-in application server: plays a scenario's steps against the client's connections
 * in turn. A step that needs a connection after close, or after the client ended the current one
 * (reconnect, redirect), takes the client's next connection.
 */
package se.zenmelia.phantom.stub;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Player {
	/** Hands out the client's connections in the order they come. */
	interface Source {
		Connection next() throws InterruptedException;
	}

	private final Scenario scenario;
	private final BlockPrinter printer;
	private final Map<Integer, Integer> portMap;
	private final PrintStream out;
	private final Source source;
	private Connection current;

	Player(Scenario scenario, BlockPrinter printer, Map<Integer, Integer> portMap, PrintStream out, Source source) {
		this.scenario = scenario;
		this.portMap = portMap;
		this.printer = printer;
		this.out = out;
		this.source = source;
	}

	/** Plays every step; returns the connection in use at the end. */
	Connection play() throws InterruptedException {
		for (Scenario.Step s : scenario.steps) {
			String step = s.toString().replace('\n', ' ');
			out.println("-- " + (step.length() > 110 ? step.substring(0, 107) + "..." : step));
			if (s.kind.equals("send")) {
				while (!send(s)) {
					current = null;
				}
			} else if (s.kind.equals("await")) {
				int op = s.number(0);
				while (connection().await(op) == null) {
					current = null;
				}
			} else if (s.kind.equals("sleep")) {
				Thread.sleep(s.number(0));
			} else if (s.kind.equals("close")) {
				connection().close();
				current = null;
			} else if (s.kind.equals("jar")) {
				List<File> files = new ArrayList<File>();
				for (Object path : s.args) {
					files.add(scenario.resolve(path.toString()));
				}
				try {
					connection().offerJars(files);
				} catch (IOException e) {
					out.println("-- jar failed: " + e);
				}
			} else if (s.kind.equals("map")) {
				portMap.put(s.number(0), s.number(1));
			} else if (s.kind.equals("controls")) {
				String[] kinds = new String[s.args.size() - 2];
				for (int i = 0; i < kinds.length; i++) {
					kinds[i] = s.args.get(i + 2).toString();
				}
				printer.declare(s.number(0), s.number(1), kinds);
			}
		}
		out.println("-- end of scenario");
		return current;
	}

	private boolean send(Scenario.Step s) throws InterruptedException {
		Connection c = connection();
		try {
			c.send(scenario.build(s, c.cache));
			return true;
		} catch (IOException e) {
			out.println("-- send failed, next connection: " + e);
			return false;
		}
	}

	private Connection connection() throws InterruptedException {
		if (current == null) {
			current = source.next();
		}
		return current;
	}
}
