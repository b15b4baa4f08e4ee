/*
 * Carries one text line, empty by default, for subclasses' run() to read.
 */
package de.telvarex.bahnhoftafel;

public abstract class AbstractPHPTestResultRunnable implements Runnable {
    public String line = "";

    public void setLine(String _line) {
        line = _line;
    }
}
