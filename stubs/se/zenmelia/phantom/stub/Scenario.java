/*
 * Stand-in application server: the scenario file that a person writes in place of the
 * applications the real server runs. Plain text, one step a line, # starts a comment; a step goes
 * on over the next lines while a { is open or the line ends with \.
 *
 *   send OP item...   one block [op][items], built with Transaction's own append methods:
 *                     b N (byte), s N (short), us N (ushort), l N (long), l64 N, d N (double),
 *                     u N (var-uint), sg N (var-sint), bool N, str "text", cstr "text" (through
 *                     the connection's write cache), hex AABB, file PATH (raw bytes),
 *                     sub { items } (sub-transaction), rep N { items } (the items N times)
 *   await OP          waits until the client sends a block whose first byte is OP
 *   sleep MS
 *   close             drops the connection; the next steps go to the client's next connection
 *   jar PATH...       offers client jars (op 82 list, sub 0) and sends them in chunks on request
 *   controls S P KIND...  tells the printer the control types of panel P of session byte S, so
 *                     that their states in actions 10 and 11 print decoded (KIND: text, mle,
 *                     check, radio, combo, spin, list, notebook, user, other)
 *   map PORT TARGET   remote sockets the client opens to PORT go to TARGET instead
 *
 * Numbers are decimal, 0x hex or a quoted character such as 'S'. Strings take \" \\ \n \t \\uXXXX.
 * Paths are relative to the scenario file.
 */
package se.zenmelia.phantom.stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.WriteCache;

class Scenario {
	static class Step {
		final String kind;
		final int line;
		final List<Object> args;

		Step(String kind, int line, List<Object> args) {
			this.kind = kind;
			this.line = line;
			this.args = args;
		}

		int number(int i) {
			return parseNumber((String)args.get(i));
		}

		public String toString() {
			StringBuilder sb = new StringBuilder("line " + line + ": " + kind);
			for (Object a : args) {
				sb.append(' ').append(a);
			}
			return sb.toString();
		}
	}

	/** A quoted string of the scenario, told apart from bare words. */
	static class Quoted {
		final String text;

		Quoted(String text) {
			this.text = text;
		}

		public String toString() {
			return '"' + text + '"';
		}
	}

	final List<Step> steps = new ArrayList<Step>();
	final File baseDir;

	Scenario(String text, File baseDir) {
		this.baseDir = baseDir;
		String[] lines = text.split("\r?\n", -1);
		List<Object> tokens = new ArrayList<Object>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < lines.length; i++) {
			if (tokens.isEmpty()) {
				start = i + 1;
			}
			boolean more = tokenize(lines[i], i + 1, tokens);
			// Counted over the whole step, since a step may span lines.
			depth = 0;
			for (Object t : tokens) {
				if ("{".equals(t)) {
					depth++;
				} else if ("}".equals(t)) {
					depth--;
				}
			}
			if (more || depth > 0 || tokens.isEmpty()) {
				continue;
			}
			String kind = tokens.get(0).toString();
			steps.add(new Step(kind, start, new ArrayList<Object>(tokens.subList(1, tokens.size()))));
			tokens.clear();
		}
		if (!tokens.isEmpty()) {
			throw new IllegalArgumentException("line " + start + ": unclosed step");
		}
		for (Step s : steps) {
			check(s);
		}
	}

	static Scenario load(File file) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		return new Scenario(text, file.getAbsoluteFile().getParentFile());
	}

	private void check(Step s) {
		try {
			if (s.kind.equals("send")) {
				build(s, null);
			} else if (s.kind.equals("await") || s.kind.equals("sleep")) {
				s.number(0);
			} else if (s.kind.equals("jar")) {
				if (s.args.isEmpty()) {
					throw new IllegalArgumentException("no path");
				}
			} else if (s.kind.equals("controls") || s.kind.equals("map")) {
				s.number(0);
				s.number(1);
			} else if (!s.kind.equals("close")) {
				throw new IllegalArgumentException("unknown step");
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(s + ": " + e.getMessage(), e);
		}
	}

	/** Splits a line into words, quoted strings and braces. Returns true if it ends with \. */
	private static boolean tokenize(String line, int number, List<Object> tokens) {
		int i = 0;
		int n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#') {
				break;
			} else if (c == '\\' && line.substring(i + 1).trim().isEmpty()) {
				return true;
			} else if (c == '{' || c == '}') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw new IllegalArgumentException("line " + number + ": unclosed string");
					}
					c = line.charAt(i++);
					if (c == '"') {
						break;
					}
					if (c == '\\' && i < n) {
						c = line.charAt(i++);
						if (c == 'n') {
							c = '\n';
						} else if (c == 't') {
							c = '\t';
						} else if (c == 'u' && i + 4 <= n) {
							c = (char)Integer.parseInt(line.substring(i, i + 4), 16);
							i += 4;
						}
					}
					sb.append(c);
				}
				tokens.add(new Quoted(sb.toString()));
			} else {
				int j = i;
				if (c == '\'') {
					j = Math.min(n, i + 3);
				} else {
					while (j < n && !Character.isWhitespace(line.charAt(j)) && "{}#\"".indexOf(line.charAt(j)) < 0) {
						j++;
					}
				}
				tokens.add(line.substring(i, j));
				i = j;
			}
		}
		return false;
	}

	static int parseNumber(String s) {
		if (s.length() == 3 && s.charAt(0) == '\'' && s.charAt(2) == '\'') {
			return s.charAt(1);
		}
		if (s.equals("true")) {
			return 1;
		}
		if (s.equals("false")) {
			return 0;
		}
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return (int)Long.parseLong(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	/** Builds the block of a send step; strings marked cstr go through the given write cache. */
	Transaction build(Step s, WriteCache cache) {
		Transaction t = new Transaction(cache);
		t.appendByte(s.number(0));
		int end = append(t, s.args, 1);
		if (end != s.args.size()) {
			throw new IllegalArgumentException("unexpected " + s.args.get(end));
		}
		return t;
	}

	/** Appends items from index i up to a closing brace or the end; returns the index reached. */
	private int append(Transaction t, List<Object> args, int i) {
		while (i < args.size()) {
			String type = args.get(i).toString();
			if (type.equals("}")) {
				return i;
			}
			if (i + 1 >= args.size()) {
				throw new IllegalArgumentException("no value after " + type);
			}
			Object value = args.get(i + 1);
			i += 2;
			if (type.equals("sub")) {
				if (!"{".equals(value)) {
					throw new IllegalArgumentException("sub without {");
				}
				Transaction sub = t.createTransaction();
				i = append(sub, args, i);
				if (i >= args.size()) {
					throw new IllegalArgumentException("sub without }");
				}
				i++;
				t.appendSubTransaction(sub);
			} else if (type.equals("rep")) {
				if (i >= args.size() || !"{".equals(args.get(i))) {
					throw new IllegalArgumentException("rep without {");
				}
				int n = parseNumber(value.toString());
				int end = append(n > 0 ? t : new Transaction(), args, i + 1);
				for (; n > 1; n--) {
					append(t, args, i + 1);
				}
				if (end >= args.size()) {
					throw new IllegalArgumentException("rep without }");
				}
				i = end + 1;
			} else if (type.equals("str") || type.equals("cstr")) {
				if (!(value instanceof Quoted)) {
					throw new IllegalArgumentException(type + " needs a quoted string");
				}
				t.appendString(((Quoted)value).text, type.equals("cstr"));
			} else if (type.equals("hex")) {
				String h = value.toString();
				for (int k = 0; k + 1 < h.length(); k += 2) {
					t.appendByte(Integer.parseInt(h.substring(k, k + 2), 16));
				}
			} else if (type.equals("file")) {
				try {
					t.append(Files.readAllBytes(resolve(value.toString()).toPath()));
				} catch (IOException e) {
					throw new IllegalArgumentException(e.toString());
				}
			} else if (type.equals("d")) {
				t.appendDouble(Double.parseDouble(value.toString()));
			} else if (type.equals("l64")) {
				t.appendLong64(Long.decode(value.toString()));
			} else {
				int n = parseNumber(value.toString());
				if (type.equals("b")) {
					t.appendByte(n);
				} else if (type.equals("s")) {
					t.appendShort(n);
				} else if (type.equals("us")) {
					t.appendUShort(n);
				} else if (type.equals("l")) {
					t.appendLong(n);
				} else if (type.equals("u")) {
					t.appendUnsigned(n);
				} else if (type.equals("sg")) {
					t.appendSigned(n);
				} else if (type.equals("bool")) {
					t.appendBoolean(n != 0);
				} else {
					throw new IllegalArgumentException("unknown item " + type);
				}
			}
		}
		return i;
	}

	File resolve(String path) {
		File f = new File(path);
		return f.isAbsolute() || baseDir == null ? f : new File(baseDir, path);
	}
}
