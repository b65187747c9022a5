/*
 * Names the states of the playlist jobs, grouped by job (loading, expanding, saving), each with a
 * running state, its outcomes and an error state.
 */
package com.bravenix.daerah.indonesiavol5;

/**
 * Status of the load, expand and save jobs of PlaylistManager. Its name is what the
 * service stores in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
