/*
 * An enum with no constants, so no value of it can exist.
 */
package com.melnebex.utils;

public enum AddedSignInField {

}
