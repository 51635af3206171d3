// Stand-in for com.hyphenate.exceptions.HyphenateException (Hyphenate/Easemob IM SDK, not on any
// public registry): the checked error of the SDK's server calls.
package com.hyphenate.exceptions;

/**
 * Carries no error code or description here, unlike the SDK's exception, which has both.
 */
public class HyphenateException extends Exception {
}
