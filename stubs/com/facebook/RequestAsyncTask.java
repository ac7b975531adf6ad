package com.facebook;

/** Stand-in for the Facebook SDK 3.x RequestAsyncTask: only the type that executeAsync returns. */
public class RequestAsyncTask {
}
