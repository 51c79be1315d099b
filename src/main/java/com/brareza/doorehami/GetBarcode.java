/*
 * Declares an empty class with no fields or methods.
 */
package com.brareza.doorehami;

public class GetBarcode {
}
