/*
 * Stand-in for Google's Firebase Authentication: Google's servers cannot be reached here, so accounts are
 * kept locally, in memory, for the life of the process.
 */
package com.google.firebase.auth;

/** The result of a sign-in or sign-up. */
public class AuthResult {
}
