/*
 * Declares an empty class, TempDatabase, with no fields or methods.
 */
package com.quasavo.mtestm.util;

public class TempDatabase {}
