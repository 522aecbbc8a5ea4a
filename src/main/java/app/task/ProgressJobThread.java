package app.task;

import tasks.TaskSpec;
import app.model.ProgressHandle;
import progress.ProgressMonitor;
import app.errors.CodedException;

class ProgressJobThread
    extends Thread {
    final TaskRunner runner;
    private final TaskSpec request;
    private final String tag;
    private final ProgressHandle monitor;
    private final ProgressMonitor progressMonitor;
    private final String label;
    ProgressJobThread(TaskRunner runner, String name, TaskSpec request, String tag,
                                      ProgressHandle monitor, String label, ProgressMonitor progressMonitor) {
        super(name);
        this.runner = runner;
        this.request = request;
        this.tag = tag;
        this.monitor = monitor;
        this.label= label;
        this.progressMonitor= progressMonitor;
    }
    public void run() {
            try {
            	runner.processRequest(request, tag, monitor,label,progressMonitor);
                this.progressMonitor.endProgressMonitorSuccess();
            }
            catch (CodedException ex) {
                this.progressMonitor.endProgressMonitorError(ex);
            }
    }
}
