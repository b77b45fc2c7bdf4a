/*
 * Stand-in application server: prints each block the client sends, field by field where
 * the client's code fixes the layout (the writers are named at each case), else as hex. The
 * replies to server operations (9 object call, 42 font metrics, 44 message box) follow
 * SessionManager's class comment.
 */
package se.zenmelia.phantom.stub;

import java.util.HashMap;

import se.zenmelia.phantom.common.Transaction;

class BlockPrinter {
	/** Control kinds per "session/panel", from the scenario's controls steps. */
	private final HashMap<String, String[]> controls = new HashMap<String, String[]>();

	/** Set once the server created an application panel (op 25 with session byte 0). */
	private volatile boolean applicationPanel;

	void declare(int session, int panel, String[] kinds) {
		controls.put(session + "/" + panel, kinds);
	}

	/** Notes what the server sent, where it changes the client's layout. */
	void sent(byte[] block) {
		if (block.length > 5 && (block[4] & 255) == 25 && block[5] == 0) {
			applicationPanel = true;
		}
	}

	/** Describes a block, op byte first. */
	String describe(Transaction t) {
		int op = t.readByte();
		StringBuilder sb = new StringBuilder();
		sb.append(op);
		try {
			switch (op) {
			case 1:
				initiate(t, sb);
				break;
			case 2:
				sb.append(" end of conversation");
				break;
			case 3:
				terminalReply(t.readSubTransaction(), sb);
				break;
			case 4:
				sb.append(" control-index query:");
				panel(t, sb);
				sb.append(" control=").append(t.readByte());
				int page = t.readByte();
				sb.append(page == 255 ? " not in a notebook" : " page=" + page + " notebook=" + t.readByte());
				break;
			case 5:
				terminalInput(t, sb);
				break;
			case 6:
				sb.append(" log level=").append(t.readByte()).append(' ').append(quote(t.readString()));
				break;
			case 7:
				sb.append(" close terminal window");
				break;
			case 8:
				sb.append(" keep-alive");
				break;
			case 9:
				sb.append(" object call ").append(quote(t.readString())).append(" id=").append(quote(t.readString()))
						.append(" type=").append(t.readByte()).append(" target=").append(quote(t.readString()))
						.append(" wait=").append(t.readBoolean());
				break;
			case 10:
			case 11:
				action(t, sb.append(op == 10 ? " action (locking):" : " action:"));
				break;
			case 42:
				int fonts = 0;
				for (int id; (id = t.readUShort()) != 0xFFFF; fonts++) {
					if (fonts == 0) {
						sb.append(" font metrics: font ").append(id).append(" height ").append(t.readByte())
								.append(" ascent ").append(t.readByte()).append(" descent ").append(t.readByte())
								.append(" average width ").append(t.readByte()).append(", ...");
					} else {
						t.skipBytes(4);
					}
				}
				sb.append(' ').append(fonts).append(" fonts");
				break;
			case 44:
				sb.append(" message box answer ").append(t.readByte());
				break;
			case 51:
				sb.append(" reconnect ").append(quote(t.readString()));
				break;
			case 53:
				sb.append(" dialog window handle ").append(t.readString());
				break;
			case 82:
				if (t.getRemainingReadSize() == 1) {
					sb.append(" jar chunk ack ").append(t.readByte());
				} else {
					sb.append(" jar request total=").append(t.readLong()).append(" indexes=");
					for (int n = t.readUShort(); n > 0; n--) {
						sb.append(t.readUShort()).append(n > 1 ? "," : "");
					}
				}
				break;
			case 'S':
				int sub = t.readByte();
				sb.append(" remote socket ").append(sub == 1 ? "open" : sub == 2 ? "write" : sub == 4 ? "close" : "sub " + sub);
				sb.append(" id=").append(t.readUnsigned());
				if (sub == 1) {
					sb.append(' ').append(t.readString()).append(':').append(t.readUnsigned());
				} else if (sub == 2) {
					int n = t.readUnsigned();
					sb.append(' ').append(n).append(" bytes ");
					t.skipBytes(n);
				}
				break;
			}
		} catch (RuntimeException e) {
			sb.append(" (").append(e).append(')');
		}
		if (t.getRemainingReadSize() > 0) {
			sb.append(" hex ").append(hex(t.readBytes(t.getRemainingReadSize())));
		}
		return sb.toString();
	}

	/** Phantom.initiateServer. */
	private static void initiate(Transaction t, StringBuilder sb) {
		sb.append(" initiate: version=").append(t.readLong());
		int hostId = t.readByte();
		sb.append(" hostid=").append(hostId == 0 ? "none" : String.valueOf((char)hostId));
		sb.append(" app=").append(quote(t.readString()));
		sb.append(" java=").append(t.readString()).append(" (").append(t.readString()).append(')');
		sb.append(" os=").append(t.readString()).append(' ').append(t.readString());
		sb.append(" flags=").append(t.readByte());
		int properties = 0;
		for (String s; !(s = t.readString()).isEmpty(); ) {
			if (s.startsWith("zendatec.") || s.startsWith("PROP_")) {
				sb.append("\n    ").append(s);
			} else {
				properties++;
			}
		}
		sb.append("\n    ").append(properties).append(" system properties, then ").append(t.readUShort());
		for (String s; !(s = t.readString()).isEmpty(); ) {
			sb.append("\n    user variable ").append(s).append('=').append(quote(t.readString()));
		}
		int fonts = 0;
		while (!t.readString().isEmpty()) {
			fonts++;
		}
		sb.append("\n    ").append(fonts).append(" font families");
	}

	/** Terminal replies built by Terminal.updateWindow and TerminalWindowInstance. */
	private static void terminalReply(Transaction t, StringBuilder sb) {
		int sub = t.readByte();
		sb.append(" terminal reply ").append(sub);
		if (sub == 5) {
			sb.append(" mark x=").append(t.readByte()).append(" y=").append(t.readByte()).append(" w=")
					.append(t.readShort()).append(" h=").append(t.readShort());
			sb.append(" bounds ").append(t.readShort()).append(',').append(t.readShort()).append(' ')
					.append(t.readShort()).append('x').append(t.readShort());
		} else if (sub == 6) {
			sb.append(" settings saved, error=").append(quote(t.readString()));
		} else if (sub == 7) {
			sb.append(" monospaced fonts:");
			for (String s; !(s = t.readString()).isEmpty(); ) {
				sb.append(' ').append(quote(s));
			}
		}
		if (t.getRemainingReadSize() > 0) {
			sb.append(" hex ").append(hex(t.readBytes(t.getRemainingReadSize())));
		}
	}

	/** Terminal input from TerminalWindowInstance and KeyHandler.sendUpdate. */
	private static void terminalInput(Transaction t, StringBuilder sb) {
		int sub = t.readByte();
		sb.append(" terminal input ");
		switch (sub) {
		case 0:
			int code = t.readUShort();
			sb.append("key 0x").append(Integer.toHexString(code & 0xFFF))
					.append((code & 0x2000) != 0 ? " shift" : "").append((code & 0x4000) != 0 ? " ctrl" : "")
					.append((code & 0x8000) != 0 ? " alt" : "").append((code & 0x1000) != 0 ? " right" : "");
			break;
		case 1:
		case 7:
			sb.append(sub == 7 ? "auto-insert " : "chars ").append(quote(t.readString()));
			if (sub == 7) {
				sb.append(" insert=").append(t.readBoolean());
			}
			break;
		case 2:
			sb.append("reset/enter");
			break;
		case 3:
			sb.append("cursor ").append(t.readByte()).append(',').append(t.readByte());
			break;
		case 4:
			int type = t.readByte();
			sb.append("clipboard type=").append(type);
			if (type != 9) {
				sb.append(" area ").append(t.readByte()).append(',').append(t.readByte()).append(' ')
						.append(t.readShort()).append('x').append(t.readShort()).append(' ').append(quote(t.readString()));
			}
			break;
		case 5:
			sb.append("host key ").append(t.readByte());
			break;
		case 6:
			sb.append("field update seq=").append(t.readUShort());
			if (t.readByte() == 1) {
				sb.append(" cursor=").append(t.readUShort());
			}
			sb.append(" fields:");
			break;
		default:
			sb.append("sub ").append(sub);
		}
	}

	/** PPanel.issueBaseActionEvent and the control-index query: which panel. */
	private String panel(Transaction t, StringBuilder sb) {
		int session = t.readByte();
		sb.append(" session=").append(session);
		if (session != 0 && applicationPanel) {
			sb.append(" hash=").append(t.readLong());
		}
		int panel = t.readByte();
		if (panel == 255) {
			panel = -t.readLong();
		}
		sb.append(" panel=").append(panel);
		if (session != 0) {
			sb.append(" key=").append(t.readLong());
		}
		return session + "/" + panel;
	}

	/** PPanel.issueActionEvent with the controls' issueUpdate states. */
	private void action(Transaction t, StringBuilder sb) {
		String[] kinds = controls.get(panel(t, sb));
		for (int index; (index = t.readShort()) != -1; ) {
			String kind = kinds != null && index < kinds.length ? kinds[index] : "other";
			sb.append("\n    control ").append(index).append(' ').append(kind).append(": ");
			if (kind.equals("text") || kind.equals("mle")) {
				sb.append(quote(t.readString()));
			} else if (kind.equals("check") || kind.equals("radio")) {
				sb.append(t.readByte());
			} else if (kind.equals("combo") || kind.equals("spin")) {
				sb.append(t.readBoolean() ? quote(t.readString()) : "item " + t.readShort());
			} else if (kind.equals("list")) {
				sb.append("sync=").append(t.readUShort()).append(" selected=");
				int n = t.readShort();
				if (n < 0) {
					sb.append("unchanged");
				}
				for (int i = 0; i < n; i++) {
					sb.append(t.readShort()).append(i + 1 < n ? "," : "");
				}
				if (t.readShort() != -1) {
					t.unreadBytes(2);
					sb.append(" lines edited, rest undecoded");
					return;
				}
			} else if (kind.equals("user")) {
				sb.append("window data ").append(hex(t.readBytes(t.readLong())));
			} else {
				sb.append("state and rest undecoded");
				return;
			}
		}
		if (kinds != null && java.util.Arrays.asList(kinds).contains("notebook")) {
			sb.append("\n    then [4 notebook page] type index [sub] [data]:");
		} else {
			sb.append("\n    action type=").append(t.readByte()).append(" index=").append(t.readShort());
			if (t.getRemainingReadSize() > 0) {
				sb.append(", then [sub] [data]:");
			}
		}
	}

	static String quote(String s) {
		return '"' + s.replace("\n", "\\n") + '"';
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		}
		return sb.toString().toUpperCase();
	}
}
