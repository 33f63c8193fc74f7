/*
 * Public class with no fields or methods; it only declares the type.
 */
package license;

public class License {
}
