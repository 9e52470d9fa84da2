package com.evrinix.android.evrinix2.exceptions;

/**
 * Exception for media of a type that is not supported.
 */
public class MediaTypeNotSupportedException extends Exception {
}
