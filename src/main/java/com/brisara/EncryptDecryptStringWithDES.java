/*
 * Declares an empty public class with no fields or methods.
 */
package com.brisara;

public class EncryptDecryptStringWithDES {}
