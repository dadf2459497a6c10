/*
 * Declares an empty class with no fields or methods.
 */
package com.brisara;

public class OrderMapActivity {
}
