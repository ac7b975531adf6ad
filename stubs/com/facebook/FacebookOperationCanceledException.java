package com.facebook;

/** Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException. */
public class FacebookOperationCanceledException extends FacebookException {
}
