/*
 * Builds a tool bar or status bar from a Transaction and keeps its items in sync with later server
 * updates. The constructor reads the whole bar through createBar, which turns each item record
 * into a BarControl subclass chosen by type code, keeps it in barItems and adds it to the
 * PJBarVisualComponent. That component is docked north or south in the panel's bar container, but
 * only when a panel exists. Later, update either rebuilds the bar or passes state records to
 * existing items by their position in barItems. That same position is the index sent in user
 * window events.
 */
package se.zenmelia.phantom.client;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

import se.zenmelia.phantom.common.Transaction;

/* Tool bar (top) or status bar (bottom) of a CUserWindow */
public class PJBar extends JComponent {

	static final int CAPSLOCK_SUBTYPE = 0;
	static final int NUMLOCK_SUBTYPE = 1;
	static final int SCRLOCK_SUBTYPE = 2;
	static final int INSERT_SUBTYPE = 3;
	static final int STIME_SUBTYPE = 0;
	static final int LTIME_SUBTYPE = 1;
	static final int SDATE_SUBTYPE = 2;
	static final int LDATE_SUBTYPE = 3;
	static final int CUSTOMDT_SUBTYPE = 4;	
	static final int LARROW_SUBTYPE = 0;
	static final int RARROW_SUBTYPE = 1;
	static final int QUESTION_SUBTYPE = 2;
	
	private CUserWindow userWindow;
	boolean isToolBar;
	// If called by editor, then panel is null
	final PPanel panel;
	private int barFlags;
	private Vector<BarControl> barItems;
	public final PJBarVisualComponent visualBarComponent;
	private Font font;
	private int fontWidth;
	private int fontHeight;
	final boolean doSetImages;
	final FontManager fontManager;
	final IImageManager imageManager;
	
	public PJBar(FontManager fontManager, IImageManager imageManager, CUserWindow myUw, PPanel panel,
			Transaction trans, boolean isTopbar) {
		this.fontManager = fontManager;
		this.imageManager = imageManager;
		if (imageManager instanceof ImageManager) {
			setVisible(false);		// Only needed in runtime
		}
		userWindow = myUw;
		this.panel = panel;
		visualBarComponent = new PJBarVisualComponent(this);
		// True only when a panel exists and the applet runs as editor, so editor calls with a null
		// panel get false.
		doSetImages = panel != null && panel.getPhantomApplet().isEditor();
		createBar(trans);
		// createBar and the item constructors run before this assignment, so during that time
		// isToolBar still holds its default false.
		isToolBar = isTopbar;
		if (panel != null) {
			panel.getBarContainer().add(visualBarComponent, isTopbar ? BorderLayout.NORTH : BorderLayout.SOUTH);
		}
	}

	@Override
	public boolean isFocusTraversable() {
		return false;
	}

	void createBar(Transaction trans) {
		barItems = new Vector<BarControl>();
		// A leading true marks an external bar: only its name string is consumed and barItems
		// stays empty.
		if (trans.readBoolean()) {
			// External bar, is not used but still has to be read from trans
			trans.readString();
		}
		else {
			barFlags = trans.readUShort();      
			int fontIndex = trans.readUShort();
			font = fontManager.getFont(fontIndex + 512);
			FontMetrics fm = getFontMetrics(font);
			// fontHeight adds 4 pixels of padding to the font height, and fontWidth is the width
			// of "W" plus 1.
			fontHeight = fontManager.getFontHeight(fm) + 4;
			fontWidth = fm.stringWidth(/*NP*/"W") + 1;
			// Style bit, to be able to read font etc for Bar-items flagged with style
			boolean hasStyle = false;
			// countOfItems is the numbers of items in the bar
			int countOfItems = trans.readShort();
			// A negative count both gives the item count and flags a style block per item, so -3
			// means three items, each followed by font, foreground and background.
			if (countOfItems < 0) {
				countOfItems = -countOfItems;
				hasStyle = true;
			}
			for (int i=0; i<countOfItems; i++) {
				int typeAndBmp = trans.readUShort();
				// Bit 0x8000 only marks a local image and is masked off below, so 0x8005 is a
				// standard button with a local image.
				boolean isImageLocal = (typeAndBmp & 0x8000) != 0;
				// 0 = message-line, 1 = single-line-text, 2 = host-field
				// 3 = capscrnum light, 4 = auto time/date, 5 = standard-button
				// 6 = custom-button, 7 = bitmap, 8 = group item, 9 = spacer
				BarControl item;
				
				switch(typeAndBmp & ~0x8000) {
				case 0:
					item = new BarMessageControl(this,trans);
					break;
				case 1:
					item = new BarTextControl(this,trans);
					break;
				case 2:
					item = new BarHostFieldControl(this,trans);
					break;
				case 3:
					item = new BarKbdIndicatorControl(this,trans);
					break;
				case 4:
					item = new BarDateTimeControl(this,trans);
					break;
				case 5:
					item = new BarStdButtonControl(this,trans,isImageLocal);
					break;
				case 6:
					item = new BarButton(this,trans,isImageLocal);
					break;
				case 7:
					item = new BarBitmap(this,trans);
					break;
				case 8:
					item = new GroupItem(this,trans);
					break;
				case 9:
					item = new BarSpacerControl(this,trans);
					break;
				default:
					// Unknown types are logged, read no further bytes and are not added to
					// barItems.
					if (panel != null) {
						panel.getPhantomApplet().logEvent(/*NOT LOCALIZABLE*/"PJBar.createBar: type? "+typeAndBmp);
					} else {
						System.err.println(/*NOT LOCALIZABLE*/"PJBar.createBar: type? "+typeAndBmp);
					}
					continue;
				}
				barItems.addElement(item);
				// The style block follows the bytes the item constructor consumed; font index 0
				// and non-positive colour indices keep the item's defaults.
				if (hasStyle) {
					int itemFontIndex = trans.readUShort();
					if (itemFontIndex != 0) {
						item.setFont(fontManager.getFont(itemFontIndex));
					}
					int itemForeground = trans.readByte();
					if (itemForeground > 0) {
						item.setForeground(ColorMapper.createColor(itemForeground));
					}
					int itemBackground = trans.readByte();
					if (itemBackground > 0) {
						item.setBackground(ColorMapper.createColor(itemBackground));
					}
				}
				item.addTo(visualBarComponent);
			}
		}
	}

	public void update(Transaction trans) {
		// A value of 1 rebuilds the whole bar; any other value starts a list of index and state
		// records ended by 0xFF.
		int doCreate = trans.readByte();
		if (doCreate != 1) {
			while (true) {
				int index = trans.readByte();
				if (index == 0xFF) {
					break;
				} // if
				// Each index is a position in barItems, so elementAt throws
				// ArrayIndexOutOfBoundsException if it is past the end.
				BarControl item = barItems.elementAt(index);
				item.readState(trans);
			} // while
		} // if
		else {
			visualBarComponent.removeAll();
			// createBar swaps in a new Vector, so items are reindexed from 0 for later updates.
			createBar(trans);
		} // else
		doneUpdating();
	}

	void doneUpdating() {
		visualBarComponent.doneUpdating();
	}

	public void dispose() {
		for (Enumeration enm=barItems.elements(); enm.hasMoreElements();) {
			BarControl item = (BarControl) enm.nextElement();
			item.dispose();
		}
	}

	final Vector<BarControl> getBarItems() {
		return barItems;
	}

	boolean useTooltipText() {
		return (barFlags & 0x04) != 0;
	}

	boolean areMessagesSaved() {
		return (barFlags & 0x20) != 0;
	}

	@Override
	public Font getFont() {
		return font;
	}

	int getFontWidth() {
		return fontWidth;
	}

	int getFontHeight() {
		return fontHeight;
	}

	public void issueActionEvent(BarControl item) {
		// indexOf returns -1 for an item not in this bar, so no event is sent for it.
		int index = barItems.indexOf(item);
		if (index >= 0 && index < barItems.size()) {
			AEvent.sendUserWindowEvent(userWindow,index,true,true,null);
		}
	}

	public void updateStates() {
	  for (Enumeration benm=barItems.elements(); benm.hasMoreElements();) {
	    BarControl barItem = (BarControl)benm.nextElement();
	    barItem.bindToTarget();
	  }
	}
}
