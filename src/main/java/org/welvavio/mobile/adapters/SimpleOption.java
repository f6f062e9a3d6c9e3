package org.welvavio.mobile.adapters;

/**
 * One drop-down option: the label shown, the value it stands for, and whether it can be chosen.
 */
public class SimpleOption<T> {
    private final String label;
    private final T value;
    private final boolean enabled;

    public SimpleOption(String label, T value, boolean enabled) {
        this.label = label;
        this.value = value;
        this.enabled = enabled;
    }

    public T getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return label;
    }
}
