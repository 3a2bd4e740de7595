/*
 * Measures and paints text so that each ASCII digit takes one fixed cell, the widest digit's
 * width, and numbers line up in columns. Cell widths are cached per font and render context in a
 * small access-ordered map. For Swing html, installHtmlView replaces a component's "html" client
 * property with a SizedHtmlView. That view is built by a factory that gives each glyph view the
 * tabular painter, so span, paint, hit testing and line breaks all use the same widths. The same
 * root view reports its height for a given width, which createLabel and adjustSize use to wrap
 * "wrap"/"sub" html to a maximum width.
 */
package com.zalreren.cashure.ui;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.ToolTipManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.TabExpander;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

final class TabularFigures {

    /**
     * Only ASCII 0 to 9 is matched, so other Unicode digits keep their own advance.
     */
    static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * The lock is dropped while measuring, so two threads can compute the same key at once and
     * both store the same value. Even the get is locked, because an access-ordered map reorders
     * entries on each read.
     */
    static int digitWidth(FontMetrics metrics) {
        FontKey key = new FontKey(metrics.getFont(), metrics.getFontRenderContext());
        synchronized (cache) {
            Integer cached = cache.get(key);
            if (cached != null) return cached;
        }
        int value = computeDigitWidth(metrics);
        synchronized (cache) {
            cache.put(key, value);
        }
        return value;
    }

    /**
     * The cell is the widest of the ten digits, for example 7, 7, 8, ... gives 8. Bold or italic
     * fonts are measured with their own glyphs, using rounded string bounds and the advance.
     */
    private static int computeDigitWidth(FontMetrics metrics) {
        Font font = metrics.getFont();
        int width = 0;
        if (font.getStyle() == Font.PLAIN) {
            for (char digit = '0'; digit <= '9'; digit++) {
                width = Math.max(width, metrics.charWidth(digit));
            }
        } else {
            java.awt.font.FontRenderContext frc = metrics.getFontRenderContext();
            for (char digit = '0'; digit <= '9'; digit++) {
                // Styled glyphs can draw wider than their advance. For example, an advance of 7
                // with string bounds of 7.6 rounds to 8, which becomes the candidate.
                width = Math.max(width, Math.max(metrics.charWidth(digit),
                        (int) Math.round(font.getStringBounds(String.valueOf(digit), frc).getWidth())));
            }
        }
        return width;
    }

    /**
     * Measures the range from from (inclusive) to to (exclusive): digits add one cell each and
     * other characters add their own advance. The cell is looked up only at the first digit, so
     * text without digits never touches the cache, and an empty range gives 0. For example, "1,0"
     * with a cell of 8 and a comma of 3 gives 8+3+8=19.
     */
    static int measureWidth(FontMetrics metrics, CharSequence text, int from, int to) {
        int width = 0;
        int digit = -1;
        for (int pos = from; pos < to; pos++) {
            char ch = text.charAt(pos);
            if (isDigit(ch)) {
                if (digit < 0) digit = digitWidth(metrics);
                width += digit;
            } else {
                width += metrics.charWidth(ch);
            }
        }
        return width;
    }

    static int measureWidth(FontMetrics metrics, CharSequence text) {
        return measureWidth(metrics, text, 0, text.length());
    }

    /**
     * Each character is drawn on its own, advancing by the same amounts measureWidth counts, so
     * the painted width matches the measured width. Whitespace is not drawn but still advances x.
     */
    static void drawTabular(Component host, Graphics graphics, FontMetrics metrics,
                            String text, int x, int baseline) {
        graphics.setFont(metrics.getFont());
        int digit = digitWidth(metrics);
        for (int pos = 0; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            int advance = metrics.charWidth(ch);
            if (isDigit(ch)) {
                // A narrow digit is centred in its cell. With a cell of 8 and an advance of 6 it
                // draws at x+1, and an odd gap rounds toward the left.
                drawGlyphs(host, graphics, String.valueOf(ch), x + (digit - advance) / 2, baseline);
                x += digit;
            } else {
                if (!Character.isWhitespace(ch)) {
                    drawGlyphs(host, graphics, String.valueOf(ch), x, baseline);
                }
                x += advance;
            }
        }
    }

    private static void drawGlyphs(Component host, Graphics graphics, String text, int x, int baseline) {
        // A null host, which happens when a glyph view has no container, fails the instanceof test
        // and falls back to plain drawString.
        if (host instanceof JComponent component) {
            FlatUIUtils.drawString(component, graphics, text, x, baseline);
        } else {
            graphics.drawString(text, x, baseline);
        }
    }

    /**
     * Swing keeps the rendered html View of a label or tooltip in the "html" client property. Any
     * other View is swapped for a SizedHtmlView over the same document. An existing SizedHtmlView
     * is kept, so repeated calls from paint and size queries do nothing, and components without
     * html are untouched.
     */
    static void installHtmlView(JComponent component) {
        Object value = component.getClientProperty("html");
        if (value instanceof View view && !(view instanceof SizedHtmlView)) {
            component.putClientProperty("html", new SizedHtmlView(component, view.getDocument()));
        }
    }

    /** True when the html carries the "wrap" or "sub" class markup. */
    static boolean hasHtmlClass(String text) {
        // Matches these exact spellings only: wrap in double quotes, sub in single quotes.
        return text != null && (text.contains("class=\"wrap\"") || text.contains("class='sub'"));
    }

    /** For a wrapped html component: wrap the text to fit {@code maxWidth}. */
    static Dimension adjustSize(JComponent component, String text, Dimension preferred, int maxWidth) {
        // Only a positive limit that the html's preferred width exceeds, with a wrap class present
        // and a SizedHtmlView installed, leads to wrapping. In every other case the preferred size
        // comes back unchanged.
        if (maxWidth <= 0 || preferred.width <= maxWidth || !hasHtmlClass(text)) return preferred;
        if (!(component.getClientProperty("html") instanceof SizedHtmlView view)) return preferred;
        // The slack is whatever the UI adds around the html, such as insets and padding, and it is
        // added back after wrapping. For example, preferred 900x40, view 880x20 and a limit of 600
        // give a slack of 20 and a vertical extra of 20, so the text wraps at 580 and the result
        // is 600 by (height at 580 + 20).
        int slack = preferred.width - (int) Math.ceil(view.getPreferredSpan(View.X_AXIS));
        int vertical = preferred.height - (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
        int innerWidth = maxWidth - slack;
        if (innerWidth <= 0) return preferred;
        return new Dimension(maxWidth, view.heightForWidth(innerWidth) + vertical);
    }

    static void refreshHtmlView(JComponent component) {
        // Resets the root to the html's current preferred spans, so a size query starts from the
        // unwrapped width rather than one left by an earlier wrap.
        if (component.getClientProperty("html") instanceof SizedHtmlView view) {
            view.refresh();
        }
    }

    /** A JLabel that renders its html with tabular figures. With a {@code maxWidth} supplier the
     *  label wraps "wrap"/"sub" html to at most that many pixels; a result of 0 keeps it on one line. */
    static JLabel createLabel(String text, Font font, IntSupplier maxWidth) {
        JLabel label = new JLabel(text) {
            @Override
            public Dimension getPreferredSize() {
                // The view is installed and refreshed before super measures it, so the base size
                // already uses tabular widths. The supplier is read on every query, so the limit
                // can follow a changing container.
                installHtmlView(this);
                if (getClientProperty("html") instanceof SizedHtmlView view) {
                    view.refresh();
                }
                Dimension size = super.getPreferredSize();
                return maxWidth == null ? size : adjustLabelSize(this, size, maxWidth.getAsInt());
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                // New html text makes Swing store a fresh view in the property, so the swap is
                // repeated on each paint as well as on each size query.
                installHtmlView(this);
                super.paintComponent(graphics);
            }

            @Override
            public String getToolTipText(MouseEvent event) {
                // Labels not marked by enableItemTips keep normal tooltips. For marked labels, a
                // point outside any titled span returns null, which shows no tip.
                if (Boolean.TRUE != getClientProperty("tabularFigures.itemTips")) {
                    return super.getToolTipText(event);
                }
                String itemTip = itemTextAt(this, event.getPoint());
                return itemTip == null ? null : "<html>" + itemTip + "</html>";
            }
        };
        label.setFont(font);
        return label;
    }

    /** Item-level hover tips: the label's tooltip shows the title attribute of the html span
     *  under the mouse. */
    static void enableItemTips(JLabel label) {
        label.putClientProperty("tabularFigures.itemTips", Boolean.TRUE);
        // The tooltip manager only asks registered components for tips, so without this call
        // getToolTipText would not be consulted.
        javax.swing.ToolTipManager.sharedInstance().registerComponent(label);
    }

    /** The title attribute of the html span under the given point, or null. */
    private static String itemTextAt(JLabel label, Point point) {
        installHtmlView(label);
        if (!(label.getClientProperty("html") instanceof SizedHtmlView view)) return null;
        Insets insets = label.getInsets();
        // The hit area is the html's preferred size placed at the label's top-left inset, so
        // points in the padding or past the text give no tip.
        java.awt.Rectangle area = new java.awt.Rectangle(insets.left, insets.top,
                (int) Math.ceil(view.getPreferredSpan(View.X_AXIS)),
                (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)));
        if (!area.contains(point) || !(view.getDocument() instanceof HTMLDocument doc)) return null;
        try {
            Position.Bias[] bias = new Position.Bias[1];
            int offset = view.viewToModel(point.x, point.y, area, bias);
            // viewToModel clamps to content edges; only answer when the point is on the text.
            java.awt.Rectangle text = view.modelToView(offset, area, bias[0]).getBounds();
            if (point.y < text.y || point.y > text.y + text.height) return null;
            // The search climbs from the character's element through its ancestors, so a title on
            // an enclosing span covers nested text. The first title found is passed through
            // CellText.decode.
            javax.swing.text.Element element = doc.getCharacterElement(offset);
            while (element != null) {
                Object title = element.getAttributes().getAttribute(HTML.Attribute.TITLE);
                if (title != null) return com.zalreren.cashure.CellText.decode(title.toString());
                element = element.getParentElement();
            }
            return null;
        } catch (javax.swing.text.BadLocationException | RuntimeException ex) {
            return null;
        }
    }

    /** Grow the label's preferred height for a width-constrained "wrap"/"sub" body; other
     *  labels keep their natural size. */
    private static Dimension adjustLabelSize(JLabel label, Dimension preferred, int maxWidth) {
        String text = label.getText();
        if (maxWidth <= 0 || preferred.width <= maxWidth || !hasHtmlClass(text)) {
            return preferred;
        }
        if (!(label.getClientProperty("html") instanceof SizedHtmlView view)) return preferred;
        Insets insets = label.getInsets();
        // Unlike adjustSize, the space around the text comes only from the label's insets. For
        // example, a limit of 300 with left and right insets of 4 wraps at 292 and returns 300 by
        // (that height + top + bottom).
        int textWidth = maxWidth - insets.left - insets.right;
        if (textWidth <= 0) return preferred;
        int height = view.heightForWidth(textWidth);
        return new Dimension(maxWidth, height + insets.top + insets.bottom);
    }

    /** Root html view that can report its height for a given width. */
    private static final class SizedHtmlView extends View {
        private final JComponent container;
        private final View view;
        /**
         * Holds the last width passed to this root's setSize, truncated to an int. It is reported
         * as the preferred X span in place of the child's.
         */
        private int preferredWidth;

        SizedHtmlView(JComponent container, Document document) {
            // The root has no element of its own; getElement and the offsets delegate to the
            // child.
            super(null);
            this.container = container;
            this.view = htmlFactory.create(document.getDefaultRootElement());
            // Making this root the child's parent routes the child's preference changes here,
            // which revalidates the component.
            this.view.setParent(this);
            setSize(view.getPreferredSpan(X_AXIS), view.getPreferredSpan(Y_AXIS));
        }

        void refresh() {
            setSize(view.getPreferredSpan(X_AXIS), view.getPreferredSpan(Y_AXIS));
        }

        /** The html view's height when wrapped to {@code width}. */
        int heightForWidth(int width) {
            // This width reflows the child, and the child keeps it until the next setSize, refresh
            // or paint.
            view.setSize(width, 0);
            return (int) Math.ceil(view.getPreferredSpan(Y_AXIS));
        }

        @Override
        public float getPreferredSpan(int axis) {
            return axis == X_AXIS ? preferredWidth : view.getPreferredSpan(axis);
        }

        @Override
        public float getMinimumSpan(int axis) {
            return view.getMinimumSpan(axis);
        }

        @Override
        public float getMaximumSpan(int axis) {
            // An unbounded maximum lets layout stretch the html as wide or tall as it likes.
            return Integer.MAX_VALUE;
        }

        @Override
        public void preferenceChanged(View child, boolean width, boolean height) {
            // Any preference change inside the html relays out and repaints the owning component.
            container.revalidate();
            container.repaint();
        }

        @Override
        public float getAlignment(int axis) {
            return view.getAlignment(axis);
        }

        @Override
        public void paint(Graphics graphics, Shape allocation) {
            Rectangle bounds = allocation.getBounds();
            // The child is sized to the real allocation before painting, so text wraps to the
            // bounds actually given. These may differ from a width used earlier by heightForWidth.
            view.setSize(bounds.width, bounds.height);
            view.paint(graphics, allocation);
        }

        @Override
        public void setParent(View parent) {
            // Root view: the parent is ignored.
        }

        @Override
        public int getViewCount() {
            return 1;
        }

        @Override
        public View getView(int index) {
            return view;
        }

        @Override
        public Shape modelToView(int pos, Shape allocation, Position.Bias bias) throws BadLocationException {
            return view.modelToView(pos, allocation, bias);
        }

        @Override
        public Shape modelToView(int pos0, Position.Bias bias0, int pos1, Position.Bias bias1,
                                 Shape allocation) throws BadLocationException {
            return view.modelToView(pos0, bias0, pos1, bias1, allocation);
        }

        @Override
        public int viewToModel(float x, float y, Shape allocation, Position.Bias[] bias) {
            return view.viewToModel(x, y, allocation, bias);
        }

        @Override
        public Document getDocument() {
            return view.getDocument();
        }

        @Override
        public int getStartOffset() {
            return view.getStartOffset();
        }

        @Override
        public int getEndOffset() {
            return view.getEndOffset();
        }

        @Override
        public Element getElement() {
            return view.getElement();
        }

        @Override
        public void setSize(float width, float height) {
            this.preferredWidth = (int) width;
            view.setSize(width, height);
        }

        @Override
        public Container getContainer() {
            return container;
        }

        @Override
        public ViewFactory getViewFactory() {
            // The same factory is handed out here, so views rebuilt later during relayout also get
            // the tabular painter.
            return htmlFactory;
        }

        @Override
        public AttributeSet getAttributes() {
            return null;
        }
    }

    /**
     * Record equality compares the font and the render context, so the same font under a different
     * transform or antialiasing setting gets its own cache entry.
     */
    private record FontKey(Font font, FontRenderContext renderContext) {
    }

    /**
     * Access order combined with removing entries above 64 keeps the 64 most recently used fonts.
     */
    private static final Map<FontKey, Integer> cache = new LinkedHashMap<FontKey, Integer>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<FontKey, Integer> eldest) {
            return size() > 64;
        }
    };

    private static final class HtmlViewFactory extends HTMLEditorKit.HTMLFactory {
        @Override
        public View create(Element element) {
            // The standard html views are built first, and then each glyph view is moved onto the
            // one shared tabular painter.
            View view = super.create(element);
            if (view instanceof GlyphView glyphView) {
                glyphView.setGlyphPainter(glyphPainter);
            }
            if (view instanceof ImageView imageView) {
                // Load images synchronously so they render within the paint pass.
                imageView.setLoadsSynchronously(true);
            }
            return view;
        }
    }

    private static final HtmlViewFactory htmlFactory = new HtmlViewFactory();

    private static final class TabularGlyphPainter extends GlyphView.GlyphPainter {

        private static FontMetrics metricsFor(GlyphView view) {
            Font font = view.getFont();
            Container container = view.getContainer();
            // With no container, for example before the view is attached, metrics come from the
            // default toolkit.
            return container != null ? container.getFontMetrics(font)
                    : Toolkit.getDefaultToolkit().getFontMetrics(font);
        }

        private static String textOf(GlyphView view, int from, int to) {
            return view.getText(from, to).toString();
        }

        @Override
        public float getSpan(GlyphView view, int p0, int p1, TabExpander expander, float x) {
            // The tab expander and x are ignored, so a tab is measured with charWidth like any
            // other character.
            return measureWidth(metricsFor(view), textOf(view, p0, p1));
        }

        @Override
        public float getHeight(GlyphView view) {
            return metricsFor(view).getHeight();
        }

        @Override
        public float getAscent(GlyphView view) {
            return metricsFor(view).getAscent();
        }

        @Override
        public float getDescent(GlyphView view) {
            return metricsFor(view).getDescent();
        }

        @Override
        public void paint(GlyphView view, Graphics graphics, Shape allocation, int p0, int p1) {
            FontMetrics metrics = metricsFor(view);
            Rectangle bounds = allocation instanceof Rectangle rect ? rect : allocation.getBounds();
            int x = bounds.x;
            int startOffset = view.getStartOffset();
            // When p0 is past the view's start, as with a partial repaint or a split view, the
            // skipped prefix is measured to find where p0's glyphs begin.
            if (startOffset != p0) {
                x += measureWidth(metrics, textOf(view, startOffset, p0));
            }
            // Height minus descent equals ascent plus leading, measured from the top of the
            // allocation.
            int baseline = bounds.y + metrics.getHeight() - metrics.getDescent();
            drawTabular(view.getContainer(), graphics, metrics, textOf(view, p0, p1), x, baseline);
        }

        @Override
        public Shape modelToView(GlyphView view, int pos, Position.Bias bias,
                                 Shape allocation) throws BadLocationException {
            int start = view.getStartOffset();
            int end = view.getEndOffset();
            if (pos < start || pos > end) {
                throw new BadLocationException("modelToView - can't convert", end);
            }
            Rectangle bounds = allocation.getBounds();
            FontMetrics metrics = metricsFor(view);
            // The end offset maps to the allocation's right edge rather than the measured width.
            // Other positions map to the left edge plus the measured prefix, returned as a
            // zero-width rectangle one line tall.
            int x = (pos == end) ? bounds.x + bounds.width
                    : bounds.x + measureWidth(metrics, textOf(view, start, pos));
            return new Rectangle(x, bounds.y, 0, metrics.getHeight());
        }

        @Override
        public int viewToModel(GlyphView view, float x, float y, Shape allocation,
                               Position.Bias[] biasReturn) {
            Rectangle bounds = allocation.getBounds();
            int start = view.getStartOffset();
            int end = view.getEndOffset();
            biasReturn[0] = Position.Bias.Forward;
            String text = textOf(view, start, end);
            FontMetrics metrics = metricsFor(view);
            int cursor = bounds.x;
            // The result is the first character whose right edge passes x, so any point inside a
            // character maps to that character's offset. For example, with cells of 8 from
            // bounds.x 0 and x=10, the cursor goes 8, then 16>10, so start+1 is returned. A point
            // past the last character gives end.
            for (int i = 0; i < text.length(); i++) {
                cursor += isDigit(text.charAt(i)) ? digitWidth(metrics) : metrics.charWidth(text.charAt(i));
                if (cursor > x) {
                    return start + i;
                }
            }
            return end;
        }

        @Override
        public int getBoundedPosition(GlyphView view, int p0, float x, float len) {
            String text = textOf(view, p0, view.getEndOffset());
            FontMetrics metrics = metricsFor(view);
            int digit = digitWidth(metrics);
            int width = 0;
            int i = 0;
            for (; i < text.length(); i++) {
                width += isDigit(text.charAt(i)) ? digit : metrics.charWidth(text.charAt(i));
                if (width > len) break;
            }
            return p0 + i;
        }
    }

    /**
     * A single stateless painter is shared by every glyph view the factory creates.
     */
    private static final TabularGlyphPainter glyphPainter = new TabularGlyphPainter();
}
