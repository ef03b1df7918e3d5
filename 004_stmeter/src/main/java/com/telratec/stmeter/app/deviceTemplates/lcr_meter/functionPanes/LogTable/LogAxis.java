/*
 * Maps numbers to positions by their base-10 logarithm between the axis bounds, which must be
 * positive, since log10 of zero or a negative bound gives an infinite or NaN share. The range is a
 * two-element double array of lower and upper bound, made by getRange and read by setRange and
 * calculateTickValues. getValueForDisplay undoes getDisplayPosition.
 */
package com.telratec.stmeter.app.deviceTemplates.lcr_meter.functionPanes.LogTable;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.ValueAxis;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

/**
 * A logarithmic (base 10) number axis between two positive bounds, for the logarithmic frequency
 * sweep: major ticks at the decades, minor ticks at 2..9 times a decade.
 */
public class LogAxis extends ValueAxis<Number> {

    private final StringConverter<Number> labels = new NumberStringConverter();

    public LogAxis(double lowerBound, double upperBound) {
        super(lowerBound, upperBound);
    }

    private double logLower() {
        return Math.log10(getLowerBound());
    }

    private double logUpper() {
        return Math.log10(getUpperBound());
    }

    @Override
    protected List<Number> calculateMinorTickMarks() {
        List<Number> marks = new ArrayList<>();
        // Decades run from the floor of the lower log to the ceiling of the upper log, so partial
        // decades at both ends are covered; bounds 20..5000 give 20..90, 200..900 and 2000..5000.
        for (int decade = (int) Math.floor(logLower()); decade <= Math.ceil(logUpper()); decade++) {
            for (int step = 2; step < 10; step++) {
                double mark = step * Math.pow(10, decade);
                if (mark >= getLowerBound() && mark <= getUpperBound()) {
                    marks.add(mark);
                }
            }
        }
        return marks;
    }

    @Override
    protected List<Number> calculateTickValues(double length, Object range) {
        double[] bounds = (double[]) range;
        List<Number> ticks = new ArrayList<>();
        // Only whole powers of ten inside the range: bounds 20..5000 give 100 and 1000, and bounds
        // 20..80 give none.
        for (int decade = (int) Math.ceil(Math.log10(bounds[0])); decade <= Math.floor(Math.log10(bounds[1])); decade++) {
            ticks.add(Math.pow(10, decade));
        }
        return ticks;
    }

    @Override
    protected Object getRange() {
        return new double[]{getLowerBound(), getUpperBound()};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        double[] bounds = (double[]) range;
        setLowerBound(bounds[0]);
        setUpperBound(bounds[1]);
    }

    @Override
    protected String getTickMarkLabel(Number value) {
        return labels.toString(value);
    }

    @Override
    public double getDisplayPosition(Number value) {
        // Share of the log span, e.g. bounds 10..1000 put 100 at 0.5; on a vertical axis the share
        // counts up from the bottom edge.
        double share = (Math.log10(value.doubleValue()) - logLower()) / (logUpper() - logLower());
        return getSide().isVertical() ? (1 - share) * getHeight() : share * getWidth();
    }

    @Override
    public Number getValueForDisplay(double displayPosition) {
        // On bounds 10..1000, a share of 0.5 gives back 100.
        double share = getSide().isVertical() ? 1 - displayPosition / getHeight() : displayPosition / getWidth();
        return Math.pow(10, logLower() + share * (logUpper() - logLower()));
    }
}
