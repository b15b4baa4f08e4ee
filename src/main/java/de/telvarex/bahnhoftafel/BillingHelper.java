/*
 * Declares an empty class with no fields or methods.
 */
package de.telvarex.bahnhoftafel;

public class BillingHelper {
}
