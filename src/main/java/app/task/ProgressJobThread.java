package app.task;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import progress.ProgressMonitor;
import app.errors.CodedException;

class ProgressJobThread
    extends Thread {
    final TaskRunner runner;
    private final FileHeader request;
    private final String tag;
    private final UnzipParameters monitor;
    private final ProgressMonitor progressMonitor;
    private final String label;
    ProgressJobThread(TaskRunner runner, String name, FileHeader request, String tag,
                                      UnzipParameters monitor, String label, ProgressMonitor progressMonitor) {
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
