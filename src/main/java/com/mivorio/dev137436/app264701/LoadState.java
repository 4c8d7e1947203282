/*
 * Enumerates load, expand and save stages, each with cancelled and error variants, plus FRESH,
 * STALE, NOT_FOUND and UNKNOWN.
 */
package com.mivorio.dev137436.app264701;

public enum LoadState {
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    CANCELLED_SAVING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    UNKNOWN
}
