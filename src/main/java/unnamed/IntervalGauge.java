package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * A gauge that maps a value range onto a fixed number of steps.
 */
public final class IntervalGauge extends Gauge {
    private int minValue;
    private int maxValue;
    private static int scale = 100;
    private int step;
    private int steps;
    
    /**
     * Needs at least 2 steps and max above min, or step arithmetic divides by zero.
     */
    public IntervalGauge(final String label, final int steps, final int value, final int min, final int max) {
        super(label, true, steps - 1, 0);
        this.steps = steps;
        this.minValue = min;
        this.maxValue = max;
        // Scaled by 100 to keep fractions: steps 11, min 0, max 50 gives step 500.
        this.step = (max - min) * IntervalGauge.scale / (this.steps - 1);
        this.setRealValue(value);
    }
    
    private int toGaugeValue(final int value) {
        // Rounds to the nearest position: 23 gives (2300 + 250) / 500 = 5.
        return ((value - this.minValue) * IntervalGauge.scale + (this.step >> 1)) / this.step;
    }
    
    public final int getValue() {
        // Position 5 maps back to (2500 + 50) / 100 + 0 = 25.
        return (super.getValue() * this.step + (IntervalGauge.scale >> 1)) / IntervalGauge.scale + this.minValue;
    }
    
    public final void setValue(final int value) {
        // Takes a raw gauge position, unlike setRealValue.
        super.setValue(value);
    }
    
    public final void setRealValue(final int value) {
        super.setValue(this.toGaugeValue(value));
    }
    
    public final void setMaxValue(final int value) {
        // The host's Gauge constructor calls this before the step is known: value is a raw position then.
        super.setMaxValue(this.step == 0 ? value : this.toGaugeValue(value));
    }
    
    public final IntervalGauge copy() {
        // The copy's value is snapped to the nearest step.
        return new IntervalGauge(this.getLabel(), this.steps, this.getValue(), this.minValue, this.maxValue);
    }
}
