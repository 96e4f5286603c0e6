/*
 * Pairs a display label with a 24-bit RGB color for the palette editor.
 */
package com.dalbenor.emulib;

public class PalEntry {
    public String label;
    public int color;

    public PalEntry(String label, int color) {
        this.label = label;
        // Drops the alpha byte: 0xFF123456 becomes 0x123456.
        this.color = color & 0x00FFFFFF;
    }

    public PalEntry(PalEntry o) {
        this.label = o.label;
        this.color = o.color;
    }

    public String toString() {
        return String.format("%s: #%06X", this.label, this.color & 0x00ffffff);
    }
}
