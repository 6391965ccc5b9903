package com.ellerel.converter;

/**
 * Unchecked, so converter methods throw it without declaring it.
 */
public class VideoException extends RuntimeException {
	public VideoException(String message) {
		super(message);
	}
}
