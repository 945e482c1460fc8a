package com.mitevik.lui.servlet;

/**
 * Thrown by LUI to report it was unable to perform social media sharing
 *
 */
public class UnableToPerformSocialMediaSharingException extends RuntimeException {
}
