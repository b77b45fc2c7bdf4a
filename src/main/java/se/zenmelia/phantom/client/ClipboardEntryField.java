package se.zenmelia.phantom.client;

/**
 * The ClipboardEntryField class is a subclass of PJEntryField
 * which overrides the cut/paste methods to let the field editor
 * handle clipboard operations.
 */
class ClipboardEntryField extends PJEntryField {
  /**
   * Must be set through setHandler before paste or cut is called.
   */
  private FieldEditor handler;

  ClipboardEntryField(PControl newParent, String newCharSet, int newLength) {
    super(newParent, newCharSet, newLength);
  }

  public void paste() {
    handler.pasteClipboard();
  }

  public void cut() {
    // Cutting is refused with a beep while hasNoUserInput is set.
    if (hasNoUserInput) {
      getToolkit().beep();
    } else {
      handler.cutSelection();
    }
  }

  void setHandler(FieldEditor fieldEditor) {
    handler = fieldEditor;
  }
}
