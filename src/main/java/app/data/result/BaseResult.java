package app.data.result;

/**
 * Common supertype for the result holders below; it has no state of its own.
 */
public class BaseResult {

}
