/*
 * Holds one control's settings as final fields, read in the constructor field by field from a
 * Transaction in a fixed order, followed by a short count and that many ControlRecordItem entries.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

class ControlRecord {
  final int type;
  final int id;
  final String label;
  final boolean required;
  final boolean readOnly;
  final double minScale;
  final boolean sizeFixed;
  final double maxScale;
  final boolean autoSize;
  final double marginLeft;
  final double marginRight;
  final boolean hidden;
  final int minLength;
  final int maxLength;
  final boolean multiline;
  final int alignment;
  final int width;
  final int spacingLeft;
  final int spacingTop;
  final int spacingRight;
  final int spacingBottom;
  final boolean bold;
  final boolean italic;
  final double fontScale;
  final int borderStyle;
  final int borderWidth;
  final int padding;
  final ControlRecordItem[] children;

  /**
   * The read order is the stream order, so swapping any two reads misaligns every later value,
   * including the child items.
   */
  ControlRecord(Transaction transaction) {
    type = transaction.readByte();
    id = transaction.readUShort();
    label = transaction.readString();
    required = transaction.readBoolean();
    readOnly = transaction.readBoolean();
    minScale = transaction.readDouble();
    sizeFixed = transaction.readBoolean();
    maxScale = transaction.readDouble();
    autoSize = transaction.readBoolean();
    marginLeft = transaction.readDouble();
    marginRight = transaction.readDouble();
    hidden = transaction.readBoolean();
    // Lengths and spacings are read with readByte, unlike id and width, which use readUShort.
    minLength = transaction.readByte();
    maxLength = transaction.readByte();
    multiline = transaction.readBoolean();
    alignment = transaction.readByte();
    width = transaction.readUShort();
    spacingLeft = transaction.readByte();
    spacingTop = transaction.readByte();
    spacingRight = transaction.readByte();
    spacingBottom = transaction.readByte();
    bold = transaction.readBoolean();
    italic = transaction.readBoolean();
    fontScale = transaction.readDouble();
    borderStyle = transaction.readByte();
    borderWidth = transaction.readByte();
    padding = transaction.readByte();
    // A count of zero gives an empty array; a negative count from readShort makes the array
    // allocation throw NegativeArraySizeException.
    int childCount = transaction.readShort();
    children = new ControlRecordItem[childCount];

    for (int child = 0; child < childCount; child++) {
      children[child] = new ControlRecordItem(transaction);
    }
  }
}
