/*
 * Unchecked exception thrown when shipping runs without a server URL.
 */
package com.cytenex;

public class UrlNotConfiguredException extends RuntimeException {
}
