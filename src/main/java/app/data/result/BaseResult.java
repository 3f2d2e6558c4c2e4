package app.data.result;

/**
 * Common supertype for the result holders in this package; it has no state of its own.
 */
public class BaseResult {

}
