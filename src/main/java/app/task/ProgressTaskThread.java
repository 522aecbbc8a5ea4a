/*
 * Runs a list-based extraction on its own named thread and then closes the ProgressMonitor.
 * TaskRunner.processItems receives the raw item list, options, monitor and output path; normal
 * completion ends the monitor with success, and a CodedException ends it with that error.
 */
package app.task;

import java.util.ArrayList;

import net.lingala.zip4j.model.UnzipParameters;
import progress.ProgressMonitor;
import app.errors.CodedException;

class ProgressTaskThread
    extends Thread {
    final TaskRunner runner;
	/**
	 * Raw ArrayList passed unchanged to processItems, which defines the element type.
	 */
	private final ArrayList items;
    private final UnzipParameters options;
    private final ProgressMonitor progressMonitor;
    private final String outPath;
    ProgressTaskThread(TaskRunner runner,String name, ArrayList items, UnzipParameters options,
			ProgressMonitor progressMonitor, String outPath)
    {
        super(name);
        this.runner = runner;
        this.items = items;
        this.options = options;
        this.progressMonitor = progressMonitor;
        this.outPath = outPath;
    }
    public void run() {
        try {
            runner.processItems(items, options, progressMonitor,outPath);
            this.progressMonitor.endProgressMonitorSuccess();
        }
        catch (CodedException ex) {
            // Only CodedException is reported to the monitor; other runtime exceptions end the
            // thread without an end call.
            this.progressMonitor.endProgressMonitorError(ex);
        }
    }
}
