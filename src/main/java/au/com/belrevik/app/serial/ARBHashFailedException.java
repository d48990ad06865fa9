/*
 * Checked exception with no fields or messages of its own.
 */
package au.com.belrevik.app.serial;

public class ARBHashFailedException extends Exception {
}
