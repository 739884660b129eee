package co.id.ez.system.core.ex;

import co.id.ez.system.core.rc.RC;

/**
 * Stand-in for the maker's service exception: an unchecked exception carrying a response code.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(RC pRC, String pMessage) {
        super(pRC + ": " + pMessage);
    }
}
