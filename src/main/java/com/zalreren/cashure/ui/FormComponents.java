package com.zalreren.cashure.ui;

import com.zalreren.cashure.plan.InputParser;
import com.zalreren.cashure.plan.PlanValidationException;
import com.zalreren.cashure.plan.PlanValidator;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeListener;

/**
 * Static factory and validation helpers for form fields. Error state lives in the
 * "ValidationSupport.hasError" client property, which markInvalid, markValid, decorateField and
 * the focus listener in styleMoneyField all read, so every path must keep it in step with what is
 * drawn.
 */
public final class FormComponents {

    private static final Color borderColor       = Theme.BORDER;
    private static final Color focusBorderColor  = Theme.FOCUS_BORDER;
    private static final Color errorBorderColor  = Theme.ERROR_BORDER;
    private static final Color subduedColor      = Theme.SUBDUED;
    private static final Color sectionLabelColor = Theme.SECTION_LABEL;
    private static final Color sectionRuleColor  = Theme.SECTION_RULE;

    public static class FieldValidationException extends Exception {
        public final JTextField field;
        public FieldValidationException(String message, JTextField field) {
            super(message);
            this.field = field;
        }
    }

    // -----------------------------------------------------------------------
    // Date validation
    // -----------------------------------------------------------------------

    /** Extracts a {@link LocalDate} from a JDateChooser, throwing {@link FieldValidationException} if empty. */
    public static LocalDate getSelectedDate(JDateChooser chooser, String fieldLabel)
            throws FieldValidationException {
        java.util.Date date = chooser.getDate();
        if (date == null)
            throw new FieldValidationException(fieldLabel + ": please select a date", new JTextField());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar months are zero-based, hence the +1. Fields are read in the default time zone.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Returns the text field used as the chooser's date editor. */
    private static JTextField editorField(JDateChooser chooser) {
        return (JTextField) chooser.getDateEditor().getUiComponent();
    }

    public static void validateDateAgainstToday(JDateChooser chooser, LocalDate date,
            String fieldLabel) throws FieldValidationException {
        JTextField tf = editorField(chooser);
        try {
            PlanValidator.checkDateOfBirth(date, com.zalreren.cashure.TodayProvider.today(), fieldLabel);
        } catch (PlanValidationException e) {
            // fail marks the field before the exception leaves, so the field already shows the
            // error when the caller catches it. fail returns the exception rather than throwing
            // it, so the throw is visible to the compiler.
            throw fail(tf, e);
        }
        markValid(tf);
    }

    private static FieldValidationException fail(JTextField tf, PlanValidationException e) {
        markInvalid(tf);
        return new FieldValidationException(e.getMessage(), tf);
    }

    public static void validateDateRange(JDateChooser chooser, LocalDate startDate,
            LocalDate endDate, String fieldLabel) throws FieldValidationException {
        JTextField tf = editorField(chooser);
        try {
            PlanValidator.checkRetirementDate(startDate, endDate, fieldLabel);
        } catch (PlanValidationException e) {
            throw fail(tf, e);
        }
        markValid(tf);
    }

    public static void validateDateNotAfterToday(JDateChooser chooser, LocalDate date,
            String fieldLabel) throws FieldValidationException {
        JTextField tf = editorField(chooser);
        try {
            PlanValidator.checkBalancesDate(date, com.zalreren.cashure.TodayProvider.today(), fieldLabel);
        } catch (PlanValidationException e) {
            throw fail(tf, e);
        }
        markValid(tf);
    }

    public static void validateAmountInDateRange(JTextField field, LocalDate dobDate,
            LocalDate lastDate, double amount, String fieldLabel) throws FieldValidationException {
        try {
            PlanValidator.checkPlanUntilAge(dobDate, lastDate, amount, fieldLabel);
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
        markValid(field);
    }

    // -----------------------------------------------------------------------
    // Number / amount validation
    // -----------------------------------------------------------------------

    public static void validateAmountRange(JTextField field, double startValue,
            double endValue, double maxChange, String fieldLabel) throws FieldValidationException {
        try {
            PlanValidator.checkFlexibleIncome(startValue, endValue, maxChange, fieldLabel);
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
        markValid(field);
    }

    public static double readDouble(JTextField field, String fieldLabel)
            throws FieldValidationException {
        try {
            double value = InputParser.parseNonNegativeDouble(field.getText(), fieldLabel);
            // The field is marked valid only after the parse succeeds, which clears any earlier
            // error mark.
            markValid(field);
            return value;
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
    }

    public static Double readDoubleOrNull(JTextField field, String fieldLabel)
            throws FieldValidationException {
        try {
            Double value = InputParser.parseOptionalNonNegative(field.getText(), fieldLabel);
            markValid(field);
            return value;
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
    }

    public static int readInt(JTextField field, String fieldLabel)
            throws FieldValidationException {
        try {
            int value = InputParser.parsePositiveInt(field.getText(), fieldLabel);
            markValid(field);
            return value;
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
    }

    public static Integer readInteger(JTextField field, String fieldLabel)
            throws FieldValidationException {
        try {
            Integer value = InputParser.parseOptionalPositiveInt(field.getText(), fieldLabel);
            markValid(field);
            return value;
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
    }

    public static double readCurrency(JTextField field, String fieldLabel)
            throws FieldValidationException {
        try {
            double value = InputParser.parseZeroOrMoreDouble(field.getText(), fieldLabel);
            markValid(field);
            return value;
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
    }

    public static double readDoubleValue(JTextField field, String fieldLabel)
            throws FieldValidationException {
        try {
            double value = InputParser.parseDecimal(field.getText(), fieldLabel);
            markValid(field);
            return value;
        } catch (PlanValidationException e) {
            throw fail(field, e);
        }
    }

    // -----------------------------------------------------------------------
    // Error state helpers
    // -----------------------------------------------------------------------

    static boolean hasValidationError(JComponent c) {
        return c.getClientProperty("ValidationSupport.hasError") == Boolean.TRUE;
    }

    // -----------------------------------------------------------------------
    // Field decoration (rounded, prefixed, suffixed)
    // -----------------------------------------------------------------------

    /** Vertical padding for full-height fields. */
    private static final int FIELD_V_PADDING = 3;

    /** Compact vertical padding. */
    private static final int COMPACT_V_PADDING = 1;

    static JTextField decorateField(JTextField f, int columns, boolean numeric,
            String prefix, String suffix) {
        return decorateField(f, columns, numeric, prefix, suffix, FIELD_V_PADDING);
    }

    /** Compact-height variant. */
    static JTextField decorateCompactField(JTextField f, int columns, boolean numeric,
            String prefix, String suffix) {
        return decorateField(f, columns, numeric, prefix, suffix, COMPACT_V_PADDING);
    }

    private static JTextField decorateField(JTextField f, int columns, boolean numeric,
            String prefix, String suffix, int vPadding) {
        // Rounded via FlatLaf client property; the validation helpers then
        // use the outline property instead of swapping borders.
        f.putClientProperty("ValidationSupport.rounded", Boolean.TRUE);
        // Restore the look-and-feel's default text field border
        f.setBorder(javax.swing.UIManager.getBorder("TextField.border"));
        // FlatLaf's margin property grows the preferred size accordingly.
        // vPadding controls vertical breathing room.
        f.putClientProperty("FlatLaf.style",
                "arc: 10; margin: " + vPadding + ",8," + vPadding + ",8");
        // Clear any cached sizes so they are recomputed against the new margin.
        f.setPreferredSize(null);
        f.setMinimumSize(null);
        // columns=0 so the width computed below governs the field's size.
        f.setColumns(0);
        if (numeric) f.setHorizontalAlignment(JTextField.RIGHT);

        // Prefix and suffix labels are attached via FlatLaf's leading and
        // trailing component properties, so the field's own preferred size
        // includes them.
        javax.swing.JLabel lead = (prefix == null) ? null
                : InputFieldFactory.createAffixLabel(prefix, true);
        javax.swing.JLabel trail = (suffix == null) ? null
                : InputFieldFactory.createAffixLabel(suffix, false);
        f.putClientProperty("JTextField.leadingComponent",  lead);
        f.putClientProperty("JTextField.trailingComponent", trail);

        // Compute the intended outer preferred width from the column count
        // (so callers still get "fit N chars" semantics). Add padding for the
        // affixes so the text area itself remains proportional.
        java.awt.FontMetrics fm = f.getFontMetrics(f.getFont());
        // Insets are read after the border and style are set, so they include the new margin.
        Insets ins = f.getInsets();
        char sample = numeric ? '0' : 'n';
        // For example, a '0' width of 7 px, 10 columns and insets of 9+9 give 70 + 18 + 6 = 94 px
        // before the affix widths are added.
        int textWidth = fm.charWidth(sample) * columns
                      + ins.left + ins.right + 6;
        int affixWidth = (lead  == null ? 0 : lead.getPreferredSize().width)
                       + (trail == null ? 0 : trail.getPreferredSize().width);
        Dimension target = new Dimension(textWidth + affixWidth,
                f.getPreferredSize().height);
        // Equal minimum, preferred and maximum sizes stop layouts from stretching or squeezing the
        // field.
        f.setPreferredSize(target);
        f.setMinimumSize(target);
        f.setMaximumSize(target);
        // Honour pre-existing validation error state
        if (hasValidationError((JComponent) f)) {
            // A field that was already invalid is decorated again here, and rounded fields show
            // errors only through the outline.
            f.putClientProperty("JComponent.outline", "error");
        }
        return f;
    }

    private static boolean isRounded(JTextField tf) {
        return tf.getClientProperty("ValidationSupport.rounded") == Boolean.TRUE;
    }

    public static void markInvalid(JTextField tf) {
        // This flag is what the focus-lost handler and decorateField consult later; the border
        // alone does not record the error.
        tf.putClientProperty("ValidationSupport.hasError", Boolean.TRUE);
        // Tint the background to flag the error
        tf.setBackground(Theme.adaptiveColor(0xFFDCDC, 0x4A2A2E));
        // Plain fields change their border only when unfocused. While focused, styleMoneyField's
        // listener owns the border and restores it on focus loss from the hasError flag.
        if (isRounded(tf)) {
            tf.putClientProperty("JComponent.outline", "error");
        } else if (!tf.isFocusOwner()) {
            tf.setBorder(new LineBorder(errorBorderColor, 2));
        }
    }

    public static void markValid(JTextField tf) {
        // Setting null removes the property, so hasValidationError, which checks for Boolean.TRUE,
        // reads false.
        tf.putClientProperty("ValidationSupport.hasError", null);
        tf.setBackground(Theme.FIELD_BACKGROUND);
        if (isRounded(tf)) {
            tf.putClientProperty("JComponent.outline", null);
        } else if (!tf.isFocusOwner()) {
            tf.setBorder(new CompoundBorder(new LineBorder(borderColor, 1), new EmptyBorder(3, 7, 3, 7)));
        }
    }

    // -----------------------------------------------------------------------
    // Sanity-check ranges (soft validation via confirmation dialog)
    // -----------------------------------------------------------------------

    /**
     * Registers a soft sanity-check range for a field.
     * {@link #checkSanityRange(JTextField)} can then be called to pop a
     * confirmation dialog if the value falls outside the range.
     *
     * @param tf     the field
     * @param min    value below which to confirm
     * @param max    value above which to confirm
     * @param label  human label used in the confirmation dialog
     */
    public static void setSanityRange(JTextField tf, double min, double max, String label) {
        tf.putClientProperty("sanityMin",   min);
        tf.putClientProperty("sanityMax",   max);
        tf.putClientProperty("sanityLabel", label);
    }

    /**
     * If a sanity range was registered for this field and the current value
     * falls outside it, pop a confirmation dialog. Returns true when the
     * value should be accepted (in range, no range set, or user confirmed);
     * false when the user asked to revisit. Unparseable values return true.
     */
    public static boolean checkSanityRange(JTextField tf) {
        Object minO = tf.getClientProperty("sanityMin");
        Object maxO = tf.getClientProperty("sanityMax");
        // The range is stored autoboxed as Double; a field with no range registered is accepted.
        if (!(minO instanceof Double) || !(maxO instanceof Double)) return true;
        double min = (Double) minO;
        double max = (Double) maxO;

        // Percent signs, commas and pound signs are removed before parsing. An unparseable value
        // is accepted here rather than prompted.
        String txt = tf.getText().replace("%", "").replace(",", "")
                         .replace("£", "").trim();
        double value;
        try {
            value = Double.parseDouble(txt);
        } catch (NumberFormatException e) {
            return true;
        }
        // Both bounds are inclusive.
        if (value >= min && value <= max) return true;

        String unit  = "%";
        String label = (String) tf.getClientProperty("sanityLabel");
        String minS  = formatNumber(min);
        String maxS  = formatNumber(max);

        String msg = "You entered " + txt + unit + " for " + label + ", "
                + "which is outside the usual " + minS + unit + " to "
                + maxS + unit + " range.\n\nIs this really the value you meant to enter?";

        int choice = JOptionPane.showConfirmDialog(
            tf, msg, "Please double-check this value",
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Choosing No or closing the dialog both return false.
        return choice == JOptionPane.YES_OPTION;
    }

    private static String formatNumber(double v) {
        // 5.0 becomes "5", while 2.5 stays "2.5".
        return v == (long) v ? Long.toString((long) v) : Double.toString(v);
    }

    // -----------------------------------------------------------------------
    // Whole-number formatting
    // -----------------------------------------------------------------------

    /**
     * Formats a whole-number field on focus-lost (comma grouping, no
     * decimals) and strips formatting on focus-gain so the raw digits are
     * editable.
     *
     * Uses {@link NumberFormat#getIntegerInstance(Locale)} with UK locale so
     * the format is consistent regardless of the user's OS locale.
     */
    public static void bindWholeNumberFormat(final JTextField tf) {
        final NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.UK);
        tf.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) { reformatNumber(tf, fmt); }
            public void focusGained(FocusEvent e) {
                // Strip commas and currency on focus so the user edits raw digits
                String t = tf.getText().replace(",", "").replace("£", "").trim();
                tf.setText(t);
                // Re-select-all (styleMoneyField already does this but the raw
                // text changes length so reselect to be safe)
                SwingUtilities.invokeLater(tf::selectAll);
            }
        });
        // Initial format on load
        reformatNumber(tf, fmt);
    }

    private static void reformatNumber(JTextField tf, NumberFormat fmt) {
        String t = tf.getText().replace(",", "").replace("£", "").trim();
        try {
            // The value is rounded to a whole number, so "1234.6" shows as "1,235". Empty or
            // non-numeric text keeps its current value.
            long v = Math.round(Double.parseDouble(t));
            tf.setText(fmt.format(v));
        } catch (NumberFormatException ignore) {
            // Leave as-is
        }
    }

    // -----------------------------------------------------------------------
    // Field width helpers
    // -----------------------------------------------------------------------

    public static void styleMoneyField(JTextField f) {
        f.setFont(Theme.font(Font.PLAIN, 13));
        f.setBorder(new CompoundBorder(new LineBorder(borderColor, 1), new EmptyBorder(3, 7, 3, 7)));
        f.setBackground(Theme.FIELD_BACKGROUND);
        f.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // The 2 px ring with 2,6 padding and the 1 px line with 3,7 padding both total 4
                // px vertically and 8 px horizontally. This keeps the text from shifting when
                // focus changes.
                if (!isRounded(f)) f.setBorder(new CompoundBorder(new LineBorder(focusBorderColor, 2), new EmptyBorder(2, 6, 2, 6)));
                // The selection is deferred so it runs after the focus change has finished and
                // after any text reset queued in the same focus event.
                SwingUtilities.invokeLater(f::selectAll);
            }
            public void focusLost(FocusEvent e) {
                boolean error = f.getClientProperty("ValidationSupport.hasError") == Boolean.TRUE;
                if (!isRounded(f)) f.setBorder(error
                    ? new LineBorder(errorBorderColor, 2)
                    : new CompoundBorder(new LineBorder(borderColor, 1), new EmptyBorder(3, 7, 3, 7)));
            }
        });
    }

    public static JTextField createTextField(String s) {
        JTextField f = new JTextField(s, 14);
        styleMoneyField(f); return f;
    }
    public static JTextField createThousandsField(String s) {
        JTextField f = createTextField(s); setWidthForSample(f, "9,999,999"); return f;
    }
    public static JTextField createDecimalField(String s) {
        JTextField f = createTextField(s); setWidthForSample(f, "00.00"); return f;
    }
    public static JTextField createYearField(String s) {
        JTextField f = createTextField(s); setWidthForSample(f, "9999"); return f;
    }

    public static void setWidthForSample(JTextField f, String sample) {
        java.awt.FontMetrics fm = f.getFontMetrics(f.getFont());
        Insets ins = f.getInsets();
        int w = fm.stringWidth(sample) + ins.left + ins.right + 6;
        int h = f.getPreferredSize().height;
        f.setMinimumSize(new Dimension(w, h));
        // The preferred width only grows to fit the sample; the minimum width is always set.
        if (f.getPreferredSize().width < w) f.setPreferredSize(new Dimension(w, h));
    }

    static String formatDate(LocalDate d) {
        // Day without a leading zero, abbreviated month, four-digit year, using UK month names
        // whatever the default locale.
        return d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK));
    }

    public static JDateChooser createDateChooser(String isoDate) {
        // An overridden DateEditor that renders a grey 'dd/mm/yyyy' hint when
        // the field is empty. Real text flows through unchanged.
        JDateChooser dc = new JDateChooser(new JTextFieldDateEditor() {
            @Override public void setForeground(java.awt.Color c) {
                // Remap plain black to the theme's text colour so light/dark
                // mode both look right.
                super.setForeground(java.awt.Color.BLACK.equals(c) ? Theme.TEXT : c);
            }
            @Override protected void paintComponent(java.awt.Graphics g) {
                super.paintComponent(g);
                String t = getText();
                // The hint is drawn only for empty text, and after super so it appears over the
                // background.
                if (t != null && !t.isEmpty()) return;
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                try {
                    g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setFont(getFont());
                    g2.setColor(Theme.PLACEHOLDER);
                    Insets ins = getInsets();
                    java.awt.FontMetrics fm = g2.getFontMetrics();
                    // The hint is centred vertically. For example, height 30, insets 3/3, font
                    // height 16 and ascent 12 give 3 + (30 - 6 - 16)/2 + 12 = 19.
                    int baseline = ins.top
                            + (getHeight() - ins.top - ins.bottom - fm.getHeight()) / 2
                            + fm.getAscent();
                    g2.drawString("dd/mm/yyyy", ins.left, baseline);
                } finally { g2.dispose(); }
            }
        });
        // This format matches the "dd/mm/yyyy" hint drawn when the field is empty.
        dc.setLocale(Locale.UK); dc.setDateFormatString("dd/MM/yyyy");
        dc.setFont(Theme.font(Font.PLAIN, 13));
        try {
            LocalDate date = LocalDate.parse(isoDate);
            Calendar cal = Calendar.getInstance();
            // The month is zero-based. The time of day stays at the current time, and
            // getSelectedDate ignores it.
            cal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            dc.setDate(cal.getTime());
        } catch (Exception ignore) { /* leave empty; placeholder shows */ }
        rehomeChangeListener(dc);
        return dc;
    }

    /**
     * Replaces the chooser's internal {@code changeListener} registration on
     * the {@link MenuSelectionManager} with a proxy that holds the listener
     * only through a {@link java.lang.ref.WeakReference}, so the manager no
     * longer keeps discarded choosers alive. The proxy removes itself from the
     * manager once its target has been collected.
     */
    private static void rehomeChangeListener(JDateChooser dc) {
        // Reflection reaches the chooser's private listener; any failure leaves the default
        // registration in place. After this runs, the manager holds only the proxy, so the
        // listener is kept alive only by the chooser's own field and can be collected with the
        // chooser.
        try {
            java.lang.reflect.Field f = JDateChooser.class.getDeclaredField("changeListener");
            f.setAccessible(true);
            ChangeListener original = (ChangeListener) f.get(dc);
            if (original == null) return;
            MenuSelectionManager mgr = MenuSelectionManager.defaultManager();
            java.lang.ref.WeakReference<ChangeListener> ref =
                    new java.lang.ref.WeakReference<>(original);
            // Single-element holder so the proxy can refer to itself
            ChangeListener[] proxy = new ChangeListener[1];
            proxy[0] = evt -> {
                ChangeListener l = ref.get();
                // A collected proxy is removed only when the next manager event reaches it, not at
                // collection time.
                if (l == null) {
                    // Dead proxy — self-remove so we stop accumulating
                    mgr.removeChangeListener(proxy[0]);
                    return;
                }
                l.stateChanged(evt);
            };
            // The proxy is added before the original is removed, so the manager is never left
            // without a registration for this chooser.
            mgr.addChangeListener(proxy[0]);
            mgr.removeChangeListener(original);
        } catch (ReflectiveOperationException | RuntimeException ignore) {
            // Reflection failed; the chooser keeps its default registration.
        }
    }

    public static void addSectionHeader(JPanel p, GridBagConstraints gbc, int row, String title) {
        addSectionHeader(p, gbc, row, title, null);
    }

    public static void addSectionHeader(JPanel p, GridBagConstraints gbc, int row, String title, String helpText) {
        gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 2; gbc.weightx = 1.0;
        JLabel header = new WrappingLabel(title);
        header.setFont(Theme.font(Font.BOLD, 12));
        header.setForeground(sectionLabelColor);
        header.setBorder(new MatteBorder(0, 0, 1, 0, sectionRuleColor));
        if (helpText != null) header.setToolTipText(helpText);
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        // The 10 px top gap separates the header from the row above; the rule is the label's
        // bottom border.
        wrapper.setBorder(new EmptyBorder(10, 0, 2, 0));
        wrapper.add(header, BorderLayout.SOUTH);
        p.add(wrapper, gbc);
        // Only gridwidth and weightx are reset; gridx and gridy stay as set here, so the caller
        // must set them for the next row.
        gbc.gridwidth = 1; gbc.weightx = 0;
    }

    static class WrappingLabel extends JLabel implements UiScaler.Rescalable {
        private String text;
        private Integer longestWordWidth;
        private boolean centered = false;
        private int cachedWidth = -1;
        private Dimension cachedSize;
        /**
         * Shared measurement cache. Key = width + ":" + text width + ":" + text
         * with digit runs normalised, Value = {targetWidth, prefW, prefH}.
         * Content-keyed so measurements survive across label instances.
         * Bounded LRU.
         */
        private static final java.util.Map<String, int[]> MEASURE_CACHE =
                new java.util.LinkedHashMap<String, int[]>(256, 0.75f, true) {
                    // The map is in access order, so the least recently read entry is evicted once
                    // it holds more than 4096 entries.
                    @Override protected boolean removeEldestEntry(java.util.Map.Entry<String, int[]> eldest) {
                        return size() > 4096;
                    }
                };

        static void clearCache() { MEASURE_CACHE.clear(); }

        /** Called after a global font-scale change; drops cached measurements. */
        @Override
        public void rescale() {
            cachedWidth = -1;
            cachedSize = null;
            longestWordWidth = null;
            revalidate();
        }

        WrappingLabel(String htmlContent) {
            super("<html><body>" + htmlContent + "</body></html>");
            this.text = htmlContent;
        }

        private String widthStyle(int w) {
            return "width:" + w + "px" + (centered ? ";text-align:center" : "");
        }

        void setHtmlText(String newText) {
            this.text = newText;
            this.longestWordWidth = null;  // recompute for new text
            this.cachedWidth = -1;         // invalidate cached preferred size
            super.setText("<html><body>" + newText + "</body></html>");
            // Recompute the wrapped size right away when the label already has a width
            if (getWidth() > 0) getPreferredSize();
            revalidate(); repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            int w = getWidth();
            // The fast path is valid only while the width is unchanged; setHtmlText and rescale
            // reset cachedWidth to -1 to force a new measurement.
            if (w > 0 && w == cachedWidth) return cachedSize;

            if (w > 0) {
                // The key includes the measured pixel width of the tag-stripped text. Texts whose
                // digits normalise alike but render at different widths therefore get different
                // entries.
                String key = w + ":" + measureTextWidth() + ":" + normaliseDigits(text);
                int[] cached = MEASURE_CACHE.get(key);
                if (cached != null) {
                    String widthHtml = "<html><body style='" + widthStyle(cached[0]) + "'>" + text + "</body></html>";
                    // A cache hit must also restore the width-styled HTML. Otherwise the label
                    // paints its unconstrained text while reporting the cached size.
                    if (!widthHtml.equals(getText())) setText(widthHtml);
                    cachedWidth = w;
                    cachedSize = new Dimension(cached[1], cached[2]);
                    return cachedSize;
                }

                Insets ins = getInsets();
                // The target never drops below the widest single word, because HTML cannot wrap
                // inside a word. The extra 4 px leaves slack for rounding in the HTML layout.
                int targetW = Math.max(w - ins.left - ins.right - 4, maxWordWidth());

                // Iterative refinement: start at hint width; shrink until the
                // html layout produces no horizontal overflow, or we're stuck
                // on the longest-word floor.
                for (int attempt = 0; attempt < 6 && targetW > maxWordWidth(); attempt++) {
                    String widthHtml = "<html><body style='" + widthStyle(targetW) + "'>" + text + "</body></html>";
                    if (!widthHtml.equals(getText())) {
                        setText(widthHtml);
                    }
                    // super.getPreferredSize measures the HTML at the width style just applied, so
                    // setText must come first.
                    int overflow = super.getPreferredSize().width - w;
                    if (overflow <= 0) break;
                    targetW = Math.max(maxWordWidth(), targetW - overflow - 2);
                }
                String finalHtml = "<html><body style='" + widthStyle(targetW) + "'>" + text + "</body></html>";
                if (!finalHtml.equals(getText())) setText(finalHtml);

                cachedWidth = w;
                // When the word floor stops the shrinking, this size can still be wider than w.
                cachedSize = super.getPreferredSize();
                MEASURE_CACHE.put(key, new int[]{targetW, cachedSize.width, cachedSize.height});
                return cachedSize;
            }
            return super.getPreferredSize();
        }

        /** Strip runs of digits so "£500,000" and "£10,000" share a cache key. */
        private static String normaliseDigits(String s) {
            return s.replaceAll("[0-9]+", "#");
        }

        private int measureTextWidth() {
            FontMetrics fm = getFontMetrics(getFont());
            return fm.stringWidth(text.replaceAll("<[^>]+>", ""));
        }

        /**
         * The result is cached until the text or the scale changes. Empty text gives 0.
         */
        private int maxWordWidth() {
            if (longestWordWidth == null) {
                FontMetrics fm = getFontMetrics(getFont());
                int max = 0;
                for (String word : text.replaceAll("<[^>]+>", "").split("\\s+")) {
                    max = Math.max(max, fm.stringWidth(word));
                }
                longestWordWidth = max;
            }
            return longestWordWidth;
        }
    }

    public static JButton createSecondaryButton(String label) {
        JButton b = new JButton(label); b.setFont(Theme.font(Font.PLAIN, 12));
        b.setFocusPainted(false); b.setBackground(Theme.adaptiveColor(0xF5F7FC, 0x232B36));
        b.setBorder(new CompoundBorder(new LineBorder(borderColor, 1), new EmptyBorder(4, 12, 4, 12)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.putClientProperty("FocusRing.arc", 0);
        return b;
    }
    public static JButton createPrimaryButton(String label) {
        return buildPillButton(label, Colors.PRIMARY, Theme.TEXT);
    }

    public static JButton createPillButton(String label, Color color) {
        return buildPillButton(label, color, color);
    }

    /** Ring colour for emphasized pill buttons. */
    private static final Color EMPHASIS_COLOR = Theme.themeColor(com.zalreren.cashure.Theme.TEAL);

    /**
     * Toggles the emphasis ring. Has no effect on buttons not built via
     * {@link #buildPillButton}, which read this flag on every paint.
     */
    static void setEmphasized(JButton b, boolean emphasized) {
        if (b.getClientProperty("outlinePillButton.emphasized") == null) return;
        b.putClientProperty("outlinePillButton.emphasized", emphasized);
        b.repaint();
    }

    private static JButton buildPillButton(String label, Color outline, Color text) {
        JButton b = new JButton(label) {
            private boolean hovered = false;
            {
                addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override public void mouseEntered(java.awt.event.MouseEvent e) { hovered = true;  repaint(); }
                    @Override public void mouseExited (java.awt.event.MouseEvent e) { hovered = false; repaint(); }
                });
                addFocusListener(new java.awt.event.FocusAdapter() {
                    @Override public void focusGained(java.awt.event.FocusEvent e) { repaint(); }
                    @Override public void focusLost  (java.awt.event.FocusEvent e) { repaint(); }
                });
            }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Full pill shape (arc = height) — looks right at any button width
                int w = getWidth() - 1, h = getHeight() - 1, arc = h;
                g2.setColor(hovered ? Theme.HOVER_FILL : Theme.FILL);
                g2.fillRoundRect(0, 0, w, h, arc, arc);
                // Emphasis ring: thicker, in the emphasis colour. Suppressed
                // while the button holds keyboard focus so it does not stack
                // with the focus ring.
                boolean suppressForFocus = isFocusOwner();
                boolean emph = Boolean.TRUE.equals(getClientProperty("outlinePillButton.emphasized"))
                        && !suppressForFocus;
                if (emph) {
                    g2.setColor(EMPHASIS_COLOR);
                    g2.setStroke(new BasicStroke(2f));
                    // The 2 px stroke is inset by 1 px so it is not clipped at the component edge.
                    g2.drawRoundRect(1, 1, w - 2, h - 2, h - 2, h - 2);
                } else {
                    g2.setColor(outline);
                    g2.setStroke(new BasicStroke(1f));
                    g2.drawRoundRect(0, 0, w, h, arc, arc);
                }
                g2.dispose();
                // The label is painted after the shape. Content-area fill is off, so super draws
                // no background over it.
                super.paintComponent(g);
            }
        };
        b.setFont(Theme.font(Font.PLAIN, 12));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setOpaque(false);
        b.setFocusPainted(false);
        b.setForeground(text);
        b.setBorder(new EmptyBorder(5, 14, 5, 14));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // This property must be non-null, or setEmphasized ignores the button.
        b.putClientProperty("outlinePillButton.emphasized", Boolean.FALSE);
        // Make the focus ring follow the pill shape
        b.putClientProperty("FocusRing.arc", 100);
        b.putClientProperty("FocusRing.shapeTrim", 1);
        return b;
    }

    /**
     * Invalidates an entire component subtree so the next
     * {@code revalidate()} recomputes it from scratch.
     *
     * Does NOT call revalidate() itself; the caller should invoke
     * revalidate() once on the root of the subtree.
     */
    static void revalidateTree(Component c) {
        // This recurses through every descendant; each node is invalidated once.
        c.invalidate();
        if (c instanceof java.awt.Container container) {
            for (Component child : container.getComponents()) {
                revalidateTree(child);
            }
        }
    }
}
