package se.zenmelia.phantom.common;

/**
 * A paint handler that also knows the host fields of the TerminalWindow it paints.
 */
public interface FieldPaintInterface extends PaintInterface {
	/** A host field, as returned by probe. */
	public interface Field {
	}

	/** The host fields, as returned by getFields. */
	public interface Fields {
	}

	public void setComponent(TerminalWindow w);

	public Field probe(int pos);

	public Fields getFields(boolean all);

	public void setDimensions(int charWidth, int charHeight, int leftMargin, int topMargin);
}
