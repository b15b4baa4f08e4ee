/*
 * Holds a result string, a parameter name (empty by default) and a MainActivity, each set by a
 * setter, for subclasses' run() to read.
 */
package de.telvarex.bahnhoftafel;

public abstract class AbstractLoadInformationResultRunnable implements Runnable {
    public String result;
    public String parameterName = "";
    public MainActivity ma;

    public void setresult(String _result) {
        result = _result;
    }

    public void setparameterName(String _parameterName) {
        parameterName = _parameterName;
    }

    public void setma(MainActivity _ma) {
        ma = _ma;

    }

    SendDonation donate;
}
