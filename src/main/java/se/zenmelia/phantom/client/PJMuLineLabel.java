package se.zenmelia.phantom.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/** Multi-line label. This is subclassed <code>JComponent</code> that implement
    multi-line labels. The text is either word wrapped to the control's width
    (also breaking at line breaks in the text) or shown as one single line.
    <p>
    When the mnemonic feature is enabled, the mnemonic character is underlined.
    </p>
    <p>
    When focus is gained, the text (words) is boxed as dashed lines.
    </p>

    @see JComponent
 */

public class PJMuLineLabel extends JComponent {

        /** Text displayed in label
        */
        private String                          text;

        /** Components wrapped string segments
        */
        private final ArrayList<LineSegment>    segments=new ArrayList<LineSegment>();

        /** Horizontal alignment
        */
        private int                             horizontalAlignment=SwingConstants.LEFT;

        /** Vertical alignment
        */
        private int                             verticalAlignment=SwingConstants.TOP;

        /** Flag indicating if the label use mnemonic feature
        */
        private boolean                         mnemonicEnabled;

        /** Mnemonical character index (in text)
        */
        private int                             mnemonicIndex=-1;

        /** Flag for underscore under mnemonical character
         */
        private boolean                         underlineVisible;

        /** x coordinate of underline
        */
        private int                             underlineX;

        /** y coordinate of underline
        */
        private int                             underlineY;

        /** Width of underline
        */
        private int                             underlineWidth;

        /** Metrics of selected font
        */
        private FontMetrics                     metrics;

        /** Height of selected font
        */
        private int                             fontHeight;

        /** Ascent of selected font
        */
        private int                             fontAscent;

        /** True if text is word wrapped, false if all text is in one line
         */
        private boolean                         wrapText;

        /** Verical alignment offset
         */
        private int                             verticalOffset;

        /** Flag indicating layout is needed
        */
        private boolean                         layoutPending;

        /** Flag if this component can get keyboard focus
        */
        private boolean                         focusable;

        /** Construct a multi-line label
            @param  text    The text initially shown
        */
        public PJMuLineLabel(String text) {
                this(text,true,false);
        }

        /** Construct a multi-line label
            @param  text    The text initially shown
            @param  wrap    <code>true</code> if longer lines than width of control
                            shall be wrapped
            @param  mnemonic    <code>true</code> if label use the mnemonical feature,
                                i.e. has underline for a character.
        */
        public PJMuLineLabel(String text,boolean wrap,boolean mnemonic) {
                // Enabled here so processEvent sees mouse presses and processFocusEvent sees focus
                // changes even when no listeners are registered.
                enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.FOCUS_EVENT_MASK);
                mnemonicEnabled=mnemonic;
                wrapText=wrap;
                // No child components are laid out; doLayout below lays out the text segments
                // instead.
                setLayout(null);
                // Text is split before any font is set, because segment widths are only measured
                // at layout time.
                setText(text);
                setOpaque(true);
                // Sets metrics, font height and ascent; segments cannot be measured before this
                // call.
                setFont(FontManager.getInstance().DEFAULT);
        }

        /**
         * Repaint so the dashed focus boxes are drawn or removed when focus changes.
         */
        protected void processFocusEvent(FocusEvent fe) {
                super.processFocusEvent(fe);
                repaint();
        }

        /**
         * Focus is requested after super.processEvent, so mouse listeners see the press first.
         * Labels that are not focusable never take focus on click.
         */
        protected void processEvent(AWTEvent event) {

                // Let Java do its thing
                super.processEvent(event);

                // Take focus if component may get focus
                if (focusable && event.getID()==MouseEvent.MOUSE_PRESSED)
                        requestFocus();
        }

        private void invalidateLayout() {
                // The flag is set under the lock that guards segments, and layoutLines clears it.
                // The repaint then lays out again before drawing.
                synchronized(segments) {
                        layoutPending=true;
                }
                repaint();
        }

        public void setFocusable(boolean focusable) {
                this.focusable=focusable;
                super.setFocusable(focusable);
        }

        /**
         * Defaults to false, so the label is skipped in focus traversal until setFocusable(true).
         */
        public boolean isFocusTraversable() {
                return focusable;
        }

        public void setFont(Font font) {
                setFont(FontManager.getInstance(),font);
        }

        public void setFont(FontManager fontMgr,Font font) {
                super.setFont(font);
                synchronized(segments) {
                        metrics=Plaf.getFontMetrics(font);
                        fontHeight=fontMgr.getFontHeight(metrics);
                        fontAscent=fontMgr.getFontAscent(metrics);

                        // Force recalculation of widths when needed
                        for (LineSegment seg : segments)
                                seg.cachedWidth=-1;
                }
                invalidateLayout();
        }

        // Set text and split it into segments
        public void setText(String text) {

                // Null is stored as "", so getText never returns null once the label is
                // constructed.
                if (text==null)
                        text="";

                synchronized(segments) {
                        // Unchanged text returns early, without splitting or layout.
                        if (this.text!=null && this.text.equals(text))
                                return;
                        this.text=text;

                        // Generate strings list

                        segments.clear();

                        // Do all in one line
                        if (!wrapText) {

                                // Without wrapping, the whole text is one segment, line breaks
                                // included, starting at index 0.
                                segments.add(new LineSegment(text,0));

                        // Do in wordwrapped mode
                        } else {

                                int             i0=0;
                                int             l=text.length();

                                for (int i=0;i<l;i++) {
                                        char ch=text.charAt(i);

                                        // If space give it as part or own string (width is measured and placed)
                                        if (ch==' ') {
                                                // Each space becomes its own " " segment with start
                                                // index -1, so offsetAt never matches it, and a line
                                                // can break there.
                                                if (i0<i)
                                                        segments.add(new LineSegment(text.substring(i0,i),i0));
                                                segments.add(new LineSegment(" ",-1));
                                                i0=i+1;

                                        // If line end, mark segment as ending the line
                                        } else if (ch=='\n' || ch=='\r') {

                                                // This fails only for the second char of a CR LF or
                                                // LF CR pair skipped below, where i0 is already i+1.
                                                // Such a pair gives one break, while "\n\n" gives
                                                // two.
                                                if (i0<=i) {
                                                        // The segment may be empty: "a\n\nb" gives "a", ""
                                                        // and "b", with the first two ending their lines.
                                                        LineSegment seg=new LineSegment(text.substring(i0,i),i0);
                                                        segments.add(seg);
                                                        seg.endsLine=true;
                                                        i0=i+1;

                                                        // Skip if following char is of other linefeed type
                                                        if (i0<l) {
                                                                char nextCh=text.charAt(i0);
                                                                if (nextCh!=ch && (nextCh=='\r' || nextCh=='\n'))
                                                                        i0++;
                                                        }
                                                }
                                        }
                                }

                                // Adds the text after the last space or break. A text ending in a
                                // break adds no empty last segment.
                                if (i0<l)
                                        segments.add(new LineSegment(text.substring(i0),i0));
                        }
                }
                invalidateLayout();
        }

        public boolean isOpaque() {
                return true;
        }

        public String getText() {
                return text;
        }

        public void setDisplayedMnemonicIndex(int mnemonicIndex) {
                this.mnemonicIndex=mnemonicIndex;
                invalidateLayout();
        }

        public void setHorizontalAlignment(int horizontalAlignment) {
                this.horizontalAlignment=horizontalAlignment;
                invalidateLayout();
        }

        public void setVerticalAlignment(int verticalAlignment) {
                this.verticalAlignment=verticalAlignment;
                invalidateLayout();
        }

        public int getHorizontalAlignment() {
                return horizontalAlignment;
        }

        public int getVerticalAlignment() {
                return verticalAlignment;
        }

        public void paint(Graphics g) {
                super.paint(g);

                int width=getWidth();
                int height=getHeight();

                // Layout is redone here with the current size when a setter invalidated it.
                if (layoutPending) {
                        synchronized(segments) {
                                layoutLines(width,height);
                        }
                }

                Color bg=getBackground();

                // Clear background
                g.setColor(bg);
                g.fillRect(0,0,width,height);

                g.setFont(getFont());
                boolean hasFocus=hasFocus();

                synchronized(segments) {

                        // Draw dotted focus square around words (when component has keyboard focus), if text is present
                        if (hasFocus) {

                                // Unwrapped empty text still has one empty segment, so the text
                                // itself is checked as well.
                                int segCount=segments.size();

                                // If text is present, draw focus rectangles around the words of each line
                                if (segCount>0 && !"".equals(text)) {

                                        // Calculate boxes around strings

                                        int ly=-1;
                                        int lx=0;
                                        int n=0;
                                        // Each line holds at least one segment, so segCount
                                        // entries are enough.
                                        Rectangle rects[]=new Rectangle[segCount];
                                        for (LineSegment seg : segments) {
                                                // A new y starts a line box at its first segment's
                                                // x. The box then widens to the end of each later
                                                // segment on that line.
                                                if (seg.y!=ly) {
                                                        lx=seg.x;
                                                        ly=seg.y;
                                                        rects[n++]=new Rectangle(lx,ly+verticalOffset,0,0);
                                                }
                                                rects[n-1].width=seg.x+seg.width()-lx;
                                        }

                                        // Draw focus boxes around line parts
                                        g.setColor(Color.black);
                                        for (int j=0;j<n;j++) {
                                                Rectangle r = rects[j];

                                                // Boxes are clipped to the component width, because
                                                // a first segment wider than the line is still
                                                // placed.
                                                if (r.width+r.x>width) {
                                                        r.width=width-r.x;
                                                }
                                                BasicGraphicsUtils.drawDashedRect(g,r.x,r.y,r.width,fontHeight);
                                        }

                                        // Erase dotted line between rects
                                        for (int j=0;j<n-1;j++) {
                                                Rectangle r1=rects[j];
                                                Rectangle r2=rects[j+1];
                                                // Erases the shared edge, r1's bottom row and r2's
                                                // top row, over the shorter width minus a pixel on
                                                // each side, so stacked lines look like one outline.
                                                // For example, widths 80 and 50 at x 0 erase 48
                                                // pixels starting at x 1.
                                                int lw=Math.min(r1.width,r2.width)-2;
                                                if (lw>0) {
                                                        // Paint a line of width equal to shortest 'break'
                                                        g.setColor(bg);
                                                        g.fillRect(Math.max(r1.x,r2.x)+1,r2.y-1,lw,2);
                                                }
                                        }

                                // No text: focus rectangle around whole component
                                } else {
                                        g.setColor(Color.black);
                                        BasicGraphicsUtils.drawDashedRect(g,0,0,width,height);
                                }

                        }

                        // Draw segments in component
                        for (LineSegment seg : segments) {
                                seg.paintSegment(g);
                        }

                        // Draw underline
                        if (underlineVisible) {
                                // Drawn in the color that painting the segments left set on g.
                                g.fillRect(underlineX,underlineY,underlineWidth,1);
                        }
                }
        }

        /** Return lines as String[].
         * The text is laid out in the given width and each line is returned
         * trimmed. At most 30 lines are returned, followed by a line of dots
         * if there are more.
         * @param   width   The available width for text to be broken/placed in.
         * @return  The text as lines.
         */
        public String[] getLineStrings(int width) {
                synchronized(segments) {
                // Lay out lines in given width
                layoutLines(width,0);
                // Paint lays out again for the component's own size
                layoutPending=true;

                // The layout above, with height 0, overwrites the segment positions used by paint
                // until layout runs again.
                int count=segments.size();
                int index=0;
                int last=-1;
                // Holds 30 line slots plus one for the dots. Text with 31 or more lines returns 30
                // lines followed by ". . . . .".
                String[] strings=new String[31];
                for (int i=0;i<count;i++) {
                        LineSegment seg=segments.get(i);
                        int segofs=seg.y;
                        if (segofs!=last) {
                                if (index==30) {
                                        strings[index++]=". . . . .";
                                        break;
                                } else {
                                        index++;
                                        last=segofs;
                                }
                        }
                        // Segments with the same y are concatenated, spaces included.
                        int idx=index-1;
                        String x=seg.text;
                        strings[idx]=strings[idx]==null ? x : strings[idx]+x;
                }

                // Fix strings
                String nstrings[]=new String[index];
                for (int i=0;i<index;i++) {
                    String s=strings[i];
                    // Lines are trimmed, and a line left empty becomes " ", so no returned string
                    // is empty.
                    s=s==null ? " " : s.trim();
                    nstrings[i]=s.length()==0 ? " " : s;
                }
                return nstrings;
                }
        }

        public void doLayout() {
                synchronized(segments) {
                        layoutLines(getWidth(),getHeight());
                }
        }

        private void layoutLines(int availWidth,int availHeight) {

                layoutPending=false;

                Insets ins=getInsets();
                // Positions include the insets: x starts at ins.left and y at ins.top.
                availWidth-=ins.left+ins.right;

                int segCount=segments.size();

                // Layout one 'line' at a time
                int lineWidth=0;
                int ly=ins.top;

                int lineHeight=0;
                int firstSeg=0;
                boolean gotBreak=false;
                LineSegment mnSegment=null;
                underlineVisible=false;

                for (int i=0;i<segCount;i++) {

                        LineSegment seg=segments.get(i);
                        int segWidth=seg.width();

                        // If we haven't found mnemonic char yet, check if anything in string
                        // shall have one
                        if (mnemonicEnabled && mnSegment==null && mnemonicIndex>=0)
                                if (seg.offsetAt(mnemonicIndex)>=0) {
                                        // Here offsetAt only tests whether the mnemonic index lies
                                        // in this segment. The real x offset is taken after
                                        // placement below.
                                        mnSegment=seg;
                                }

                        // Is current line ok? Always add space ...
                        if (!gotBreak && (lineWidth==0 || lineWidth+segWidth<=availWidth || seg.text.equals(" "))) {
                                // A segment joins the current line if it is the first on the line,
                                // fits, or is a space, unless the previous segment ended a line.
                                // So an over-wide word stands alone, and spaces hang past the edge
                                // instead of starting a line.
                                lineWidth+=segWidth;
                                // Line height is the font height
                                lineHeight=Math.max(lineHeight,fontHeight);
                        // Line full or broken: place it and start a new line with this segment
                        } else {
                                // Put string out ...
                                placeSegments(ins.left,ly,availWidth-lineWidth,lineHeight,firstSeg,i);
                                // The segment that did not fit starts the new line, and its width
                                // already counts toward that line.
                                lineWidth=segWidth;
                                ly+=lineHeight;
                                firstSeg=i;
                        }

                        // Remember if this segment ends the line
                        gotBreak=seg.endsLine;
                }
                // Places the last line; with no segments nothing is placed.
                placeSegments(ins.left,ly,availWidth-lineWidth,lineHeight,firstSeg,segCount);

                // Set vertical offset (depending on alignment)
                verticalOffset=0;
                if (verticalAlignment!=SwingConstants.TOP && segCount>0) {

                        // Text height is the y of the last non-space segment plus one font height.
                        // With inset 0, fontHeight 16 and three lines, the last y is 32 and the
                        // height is 48. For availHeight 100, BOTTOM gives an offset of 52 and
                        // CENTER gives 26; the offset is negative when the text is taller.
                        int totalHeight=fontHeight;

                        // From last characters in text, search for last non-space segment to get its y position
                        for (int i=segCount-1; i>=0; i--) {
                                LineSegment ls=segments.get(i);
                                if (!ls.text.equals(" ")) {
                                        totalHeight+=ls.y;
                                        break;
                                }
                        }

                        // Adjust alignment by comparing totalheight to availHeight depending on alignment
                        if (verticalAlignment==SwingConstants.BOTTOM)
                                verticalOffset=availHeight-totalHeight;
                        else if (verticalAlignment==SwingConstants.CENTER)
                                verticalOffset=(availHeight-totalHeight)/2;
                }

                // Place the underscore [_] if present
                if (mnSegment==null)
                        return;

                // Underline is placed 1 pixel below baseline
                underlineVisible=true;
                // seg.y excludes verticalOffset, which paint adds, so it is added here. The ascent
                // reaches the baseline, and the +1 goes one pixel below it.
                underlineY=mnSegment.y+fontAscent+1+verticalOffset;
                // This must follow placeSegments, because offsetAt adds the segment's x.
                underlineX=mnSegment.offsetAt(mnemonicIndex);
                // The index is known to lie in this segment, as charWidthAt requires.
                underlineWidth=mnSegment.charWidthAt(mnemonicIndex);
        }

        /**
         * Positions segments from "from" up to, but not including, "to". CENTER shifts right by
         * half the unused width, rounded toward zero, and RIGHT by all of it; unused 21 moves
         * centered text 10 pixels.
         */
        private void placeSegments(int x,int y,int unusedwidth,int lineheight,int from,int to) {

                // Horizontal alignment
                if (horizontalAlignment==SwingConstants.CENTER)
                        x+=unusedwidth/2;
                else if (horizontalAlignment==SwingConstants.RIGHT)
                        x+=unusedwidth;

                // Set x/y position on each segment
                for (int i=from;i<to;i++) {
                        LineSegment s=segments.get(i);
                        s.x=x;
                        s.y=y;
                        x+=s.width();
                }
        }

        /** Copy text to clipboard
         */
        public void copy() {
                // Copies the whole text with its original line breaks, not the wrapped lines.
                Plaf.setClipboard(getText());
        }

    /**
     * Uses the label's metrics, fontAscent and verticalOffset.
     */
    private class LineSegment {

        /** The text of the segment
         */
        private final String    text;

        /** Flag indicating the <b>next</b> segment begins on new line
         */
        private boolean         endsLine;

        /** Segments x position in component
            Calculated at layout time
         */
        private int             x;

        /** Segments y position in component
            Calculated at layout time
         */
        private int             y;

        /** Width remembered after first calculation
         */
        private int             cachedWidth=-1;

        /** Start index of segment in label text
         */
        private int             startIndex;

        /** The length of segment
         */
        private int             length;

        /** Construct LineSegment
            @param  text    Text in this
            @param  startIndex  Start index of segment in label text
        */
        private LineSegment(String text,int startIndex) {
                this.text=text;
                this.startIndex=startIndex;
                // Length is 1 for the " " segments, whose start index is -1.
                length=text.length();
        }

        /** Return width of segment.
         * The width is calculated once and remembered.
         * @return  Width in pixels
         */
        private int width() {
                // setFont resets this to -1 when the metrics change.
                if (cachedWidth<0) {
                        cachedWidth=metrics.stringWidth(text);
                }
                return cachedWidth;
        }

        /** Return current offset to specified char-index in <code>PJMuLineLabel</code>
         * text (NOT the segment's text).
         * This is used by the caller to get the x- position of a specified char,
         * e.g. during paint of the underline-char in mnemonic-feature.
         * @param   index   Char index
         * @return  Current offset to char or -1 if char is not in segment
         */
        private int offsetAt(int index) {

                // Not in this segment?
                if (index<startIndex || index-startIndex>=length)
                        return -1;
                // Return the x + offset of char
                return x+metrics.stringWidth(text.substring(0,index-startIndex));
        }

        /** Return width of char.
         * Probably not very exact, for one-char text strings may behave
         * differently than in longer text.
         * @param   index   Char-index (in text of <code>PJMuLineLabel</code>)
         * @return  The isolated width of index'th char in label text
         */
        private int charWidthAt(int index) {
                // The index must lie in this segment; otherwise charAt throws.
                return metrics.charWidth(text.charAt(index - startIndex));
        }

        /** Paint segment in cached x- position of component.
         * @param   g   The graphics context
         */
        private void paintSegment(Graphics g) {

                // Spaces are not drawn
                if (text.equals(" "))
                        return;

                // y is the line top. Adding fontAscent gives the baseline, and verticalOffset
                // applies the vertical alignment.
                int ly=y+fontAscent+verticalOffset;

                boolean isEnabled=isEnabled();
                if (isEnabled) {
                        g.setColor(getForeground());
                } else {
                        // This makes string look disabled
                        g.setColor(Color.white);
                        // Disabled text is drawn twice: a white copy one pixel down and right,
                        // then the text in ColorMapper color 24 over it.
                        Plaf.drawString(g,text,x+1,ly+1);
                        g.setColor(ColorMapper.createColor(24));
                }

                // Draw string ...
                Plaf.drawString(g,text,x,ly);
        }
    }

}
