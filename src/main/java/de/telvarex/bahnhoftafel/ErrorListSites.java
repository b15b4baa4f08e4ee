/*
 * Holds a fixed HTML page saying there is no internet connection, returned by getNoNetwork.
 */
package de.telvarex.bahnhoftafel;

public class ErrorListSites {
    private String noNetwork = "<html><body><div align=\"center\" ><font size=\"18\"><b>Bahnhoftafel</b> \n" +
            "Aktuell besteht keine Internetverbindung</font></div></body></html>";

    public String getNoNetwork() {
        return noNetwork;
    }
}
