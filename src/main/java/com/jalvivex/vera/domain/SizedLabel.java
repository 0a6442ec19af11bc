/*
 * Stores an integer size and a text label, each set through its own setter.
 */
package com.jalvivex.vera.domain;

public class SizedLabel {

    private int size;
    private String label;

    public void setSize(int size) {
        this.size = size;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
