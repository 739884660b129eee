package co.id.ez.system.core.rc;

/**
 * Stand-in for the maker's response codes, holding the one this project uses.
 */
public enum RC {
    ERROR_INVALID_MESSAGE
}
