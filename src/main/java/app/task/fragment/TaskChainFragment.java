/*
 * Runs the added CsvStep steps in order on the base fragment's worker thread, feeding each step's
 * result to the next. It returns the last result, or null when interrupted or when a step throws
 * NumberFormatException.
 */
package app.task.fragment;

import app.csv.provider.CsvStep;
import app.data.result.BaseResult;

import java.util.ArrayList;
import java.util.List;

public class TaskChainFragment extends BaseTaskFragment {
    private List<CsvStep> tasks = new ArrayList<>();
    private volatile boolean started = false;
    private BaseResult currentResult = null;

    @Override
    protected BaseResult runTask() {
        // Volatile so that addTask on the main thread sees the run has begun.
        started = true;
        BaseResult next = currentResult;
        try {
            for (int i = 0; i < tasks.size(); i++) {
                next = tasks.get(i).run(next);
                // Interruption is checked only between steps, so a cancel takes effect after the
                // current step; interrupted() also clears the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        } catch (InterruptedException | NumberFormatException e) {
            // A number cell that is no number aborts an import as a failure.
            e.printStackTrace();
            return null;
        }
        return next;
    }

    public void addTask(CsvStep step) {
        if (started) {
            throw new IllegalStateException("The executable tasks had already run.");
        }
        tasks.add(step);
    }
}
