/*
 * Stand-in for the Facebook SDK's sign-in dialog error, part of the sign-in and posting stand-in.
 * The stand-in's sign-in never fails, so nothing makes one.
 */
package com.facebook.android;

/**
 * No message, error code or failing URL here, unlike the SDK's class.
 */
public class DialogError extends Exception {
}
