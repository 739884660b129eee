package co.id.ez.system.service;

/**
 * Stand-in for the maker's service base class: a Runnable that the service host starts.
 */
public abstract class FutureService implements Runnable {

    public abstract void execute();
}
