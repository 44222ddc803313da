package meldeto.util;

import meldeto.application.Capabilities;

/**
 * Makes dealing with full and relative DMX address combinations easier
 */
public class DmxAddress {

    /**
     * Each line holds 512 addresses. A relative address of 0 prints as "000" without a line
     * letter.
     */
    private char _Line = 'A';
    private int _RelativeAddress = 1;

    /**
     * An alphabetic letter representing which DMX line this address refers
     * to (e.g. "A," "B," etc).
     */
    public char getLine() {
        return _Line;
    }

    public final void setLine(char Line) {
        _Line = Line;
    }

    /**
     * The DMX address relative to its line.
     * Ranges from 0 - 512.
     */
    public int getRelativeAddress() {
        return _RelativeAddress;
    }

    public final void setRelativeAddress(int RelativeAddress) {
        if (RelativeAddress < 0 || RelativeAddress > Capabilities.ADDRESSES_PER_LINE) {
            throw new IllegalArgumentException("RelativeAddress is out of range. Value: " + RelativeAddress);
        } else {
            _RelativeAddress = RelativeAddress;
        }
    }

    /**
     * The actual DMX address as it should be sent over the wire.
     */
    public int getFullAddress() {
        // E.g. line 'B' with relative 100 gives 512 + 100 = 612.
        return ((_Line - 'A') * Capabilities.ADDRESSES_PER_LINE) + _RelativeAddress;
    }

    /**
     * Converts a "full address" to its Line and RelativeAddress values.
     */
    public DmxAddress(int FullAddress) {
        if (FullAddress > 0) {
            int LineOffset = 0;
            // Subtracting 1 keeps 512 on line A (A 512), while 513 becomes B 1.
            LineOffset = ((FullAddress - 1) / Capabilities.ADDRESSES_PER_LINE);
            setLine((char)('A' + LineOffset));
            setRelativeAddress(FullAddress - (LineOffset * Capabilities.ADDRESSES_PER_LINE));
        } else {
            // A zero or negative full address maps to line A with relative address 0.
            setLine('A');
            _RelativeAddress = 0;
        }
    }

    /**
     * E.g. "DmxAddress('B', 100)" for 612
     */
    public DmxAddress(char Line, int RelativeAddress) {
        setLine(Line);
        setRelativeAddress(RelativeAddress);
    }

    /**
     * Converts full address to relative
     * address to use in UI.
     *
     * The Line letter is only included when the line is past "A"
     * or capabilities report more than one DMX line.
     */
    @Override
    public String toString() {
        String rv;
        if (_RelativeAddress == 0) {
            rv = "000";
        } else if (_Line > 'A' || Capabilities.getNumberOfDmxLines() > 1) {
            rv = String.format("%c %03d", _Line, _RelativeAddress);
        } else {
            rv = String.format("%03d", _RelativeAddress);
        }
        return rv;
    }

    public static String toString(int address) {
        return new DmxAddress(address).toString();
    }

    public static boolean isLineValid(char Line) {
        // The upper bound follows the configured number of DMX lines.
        return Line >= 'A' && Line < ('A' + Capabilities.getNumberOfDmxLines());
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both depend only on the full address, which keeps them consistent.
        return obj instanceof DmxAddress ?
            this.getFullAddress() == ((DmxAddress)obj).getFullAddress():
            super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + this.getFullAddress();
        return hash;
    }

}
