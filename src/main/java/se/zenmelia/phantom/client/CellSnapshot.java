/*
 * Copies one field's text and attributes so that restore() can later write them back into the
 * field's own arrays.
 */
package se.zenmelia.phantom.client;

class CellSnapshot
{
	private final ScreenField	field;
	private final char[]		chars;
	private final int[]			attrs;
	private final int			count;
	
	CellSnapshot(ScreenField field)
	{
		this.field = field;
		count = field.width;
		chars = new char[count];
		attrs = new int[count];
		
		//copy text and attributes to the snapshot arrays, wrapping around the buffer end
		final int size = field.capacity;
		for(int fi = field.start, i = 0; i < count; i++)
		{
			chars[i] = field.screenChars[fi];
			attrs[i] = field.screenAttrs[fi];
			// The modulo wraps the read position: with capacity 80, start 78 and width 4,
			// positions 78, 79, 0 and 1 are copied.
			fi = (fi + 1) % size;
		}
	}
	
	void restore()
	{
		final ScreenField	field = this.field;
		System.arraycopy(chars, 0, field.chars, 0, count);
		System.arraycopy(attrs, 0, field.attrs, 0, count);
	}
}
