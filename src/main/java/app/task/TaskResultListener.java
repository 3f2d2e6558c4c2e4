/*
 * Receives a finished task's result under the id the task was given.
 */
package app.task;

import app.data.result.BaseResult;

public interface TaskResultListener {

    void deliverResult(int resultId, BaseResult result);
}
