/*
 * Shows two age/rate schedules as one draggable range in a shared index space, where each view's
 * ages are shifted down by its own offset. The move and set methods write the same clamped value
 * to both views and to the inherited fields. syncFromViews recomputes the inherited fields from
 * the views. The series is fetched again from the supplier on every lookup, so values track the
 * latest data.
 */
package com.zalreren.cashure.ui;

import java.util.function.Supplier;

import com.zalreren.cashure.AgeRateSchedule;

/**
 * A range over two linked {@link AgeRateSchedule}s, each shifted by its own
 * offset, whose ages move together within {@code minIndex..maxIndex}.
 */
final class RangeSlider extends AgeRateSchedule {

    final AgeRateSchedule leftView;
    final AgeRateSchedule rightView;

    final int leftOffset;
    final int rightOffset;

    final int minIndex;
    final int maxIndex;

    final Supplier<ChartSeries> dataSupplier;

    private String leftName = "Person 1";
    private String rightName = "Person 2";

    RangeSlider setNames(String left, String right) {
        this.leftName = ChartPainter.firstWord(left);
        this.rightName = ChartPainter.firstWord(right);
        return this;
    }

    String getLeftName() { return leftName; }
    String getRightName() { return rightName; }

    RangeSlider(AgeRateSchedule leftView, AgeRateSchedule rightView,
                int leftOffset, int rightOffset,
                int minIndex, int maxIndex,
                Supplier<ChartSeries> dataSupplier) {
        // The inherited fields start from the left view only. For example, a left lowerAge of 65
        // with leftOffset 5 gives 60; the percentages are copied unchanged.
        super(leftView.lowerAge - leftOffset, leftView.upperAge - leftOffset,
              leftView.lowerPercent, leftView.upperPercent);

        this.leftView = leftView;
        this.rightView = rightView;
        this.leftOffset = leftOffset;
        this.rightOffset = rightOffset;
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.dataSupplier = dataSupplier;
    }

    // ---- helper accessors ----

    private int boundsX(int side) {
        // Side 1 selects the left view; any other value selects the right view.
        return side == 1
                ? leftView.lowerAge  - leftOffset
                : rightView.lowerAge - rightOffset;
    }

    private int boundsY(int side) {
        return side == 1
                ? leftView.upperAge  - leftOffset
                : rightView.upperAge - rightOffset;
    }

    // ---- alignment queries ----

    boolean isXAligned() {
        // Both shifted ages must match and lie within minIndex..maxIndex. For example, left 65
        // with offset 5 and right 62 with offset 2 both give 60, which is aligned when minIndex is
        // 50.
        int bounded = boundsX(1);
        return bounded == boundsX(2)
                && bounded >= minIndex
                && bounded <= maxIndex;
    }

    boolean isYAligned() {
        int bounded = boundsY(1);
        return bounded == boundsY(2)
                && bounded >= minIndex
                && bounded <= maxIndex;
    }

    boolean hasSameWidth() {
        return leftView.lowerPercent == rightView.lowerPercent;
    }

    boolean hasSameHeight() {
        return leftView.upperPercent == rightView.upperPercent;
    }

    /** Sync base-class values from the two underlying views. */
    void syncFromViews() {
        lowerAge     = boundsX(1);
        upperAge     = boundsY(1);
        // The ages are assigned first because interpolateValue looks the series up at these new
        // ages. Percentages are compared with exact double equality.
        lowerPercent = interpolateValue(
                leftView.lowerPercent, rightView.lowerPercent, lowerAge);
        upperPercent = interpolateValue(
                leftView.upperPercent, rightView.upperPercent, upperAge);
    }

    /**
     * Returns the shared value when both agree; otherwise the rounded series
     * value at {@code age}, or the rounded midpoint when the series has none.
     */
    private double interpolateValue(double leftVal, double rightVal, int age) {
        if (leftVal == rightVal)
            return leftVal;
        ChartSeries series = dataSupplier.get();
        // For example, age 60 with minIndex 50 reads index 10. The midpoint fallback rounds, so 3
        // and 4 give 3.5, which becomes 4.
        int index = age - minIndex;
        if (series != null && index >= 0 && index < series.count)
            return Math.round(series.topValues[index]);
        return Math.round((leftVal + rightVal) / 2);
    }

    // ---- drag operations ----

    /** Moves the lower age of both views, clamped to minIndex and the upper ages. */
    void moveX(int newAge) {
        // The cap is the smaller shifted upper age, but never below minIndex. With upper ages 80
        // and 75 and minIndex 50, 90 becomes 75 and 40 becomes 50.
        int widthBounded = Math.max(minIndex, Math.min(boundsY(1), boundsY(2)));
        int change = Math.max(minIndex, Math.min(newAge, widthBounded));
        leftView.lowerAge  = change + leftOffset;
        rightView.lowerAge = change + rightOffset;
        lowerAge           = change;
    }

    /** Moves the upper age of both views, clamped to the lower ages and maxIndex. */
    void moveY(int newAge) {
        // The floor is the larger shifted lower age, but never above maxIndex. With lower ages 60
        // and 62 and maxIndex 100, 55 becomes 62 and 120 becomes 100.
        int heightBounded = Math.min(maxIndex, Math.max(boundsX(1), boundsX(2)));
        int bounded = Math.max(heightBounded, Math.min(newAge, maxIndex));
        leftView.upperAge  = bounded + leftOffset;
        rightView.upperAge = bounded + rightOffset;
        upperAge           = bounded;
    }

    /** Sets the lower percentage on both views. */
    void setWidth(double height) {
        leftView.lowerPercent  = height;
        rightView.lowerPercent = height;
        lowerPercent           = height;
    }

    /**
     * Sets the upper percentage on both views and on the inherited field.
     */
    void setHeight(double area) {
        leftView.upperPercent  = area;
        rightView.upperPercent = area;
        upperPercent           = area;
    }

    /** Returns the series value at the given age, or 0 if out of range. */
    double getValueAt(int age) {
        ChartSeries series = dataSupplier.get();
        int index = age - minIndex;
        // The bound is checked against midValues' own length, not count. Ages outside the series
        // give 0.
        if (series == null || index < 0 || index >= series.midValues.length)
            return 0;
        return series.midValues[index];
    }

    // ---- AgeRateSchedule overrides ----

    @Override
    public AgeRateSchedule copy() {
        // The views are copied with their own copy(), but the supplier and offsets are shared. The
        // inherited fields are copied afterwards because the constructor derives them from the
        // left view alone.
        RangeSlider copy = new RangeSlider(leftView.copy(), rightView.copy(),
                                           leftOffset, rightOffset,
                                           minIndex, maxIndex, dataSupplier);
        copy.leftName      = leftName;
        copy.rightName     = rightName;
        copy.lowerAge      = lowerAge;
        copy.upperAge      = upperAge;
        copy.lowerPercent  = lowerPercent;
        copy.upperPercent  = upperPercent;
        return copy;
    }

    @Override
    public boolean sameAs(AgeRateSchedule other) {
        // Only the two views are compared; names, offsets and index bounds are ignored.
        return other instanceof RangeSlider that
                && leftView.sameAs(that.leftView)
                && rightView.sameAs(that.rightView);
    }

    @Override
    public boolean agreesBetween(AgeRateSchedule other, int lowerAge, int upperAge) {
        if (!(other instanceof RangeSlider that))
            return false;
        // The lowerAge and upperAge arguments are not used. Each view is checked over
        // minIndex..maxIndex shifted by its offset, for example 55..105 for 50..100 with offset 5.
        return leftView.agreesBetween(that.leftView,
                    minIndex + leftOffset, maxIndex + leftOffset)
                && rightView.agreesBetween(that.rightView,
                    minIndex + rightOffset, maxIndex + rightOffset);
    }
}
