/*
 * Declares a public class that has no fields or methods.
 */
package com.mirovex.directlinkgenerator;

public class ErrorActivity {
}
