/*
 * Runs one extraction request on its own named thread and reports the outcome to a
 * ProgressMonitor. TaskRunner.processRequest does the work with the entry, output path, options
 * and new name; afterwards the monitor is ended with success or with the CodedException that was
 * thrown.
 */
package app.task;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;
import progress.ProgressMonitor;
import app.errors.CodedException;

class ProgressJobThread
    extends Thread {
    final TaskRunner runner;
    private final FileHeader entry;
    private final String outPath;
    private final UnzipParameters options;
    private final ProgressMonitor progressMonitor;
    private final String newName;
    ProgressJobThread(TaskRunner runner, String name, FileHeader entry, String outPath,
                                      UnzipParameters options, String newName, ProgressMonitor progressMonitor) {
        super(name);
        this.runner = runner;
        this.entry = entry;
        this.outPath = outPath;
        this.options = options;
        this.newName= newName;
        this.progressMonitor= progressMonitor;
    }
    public void run() {
            try {
            	runner.processRequest(entry, outPath, options,newName,progressMonitor);
                // Success is signalled only after processRequest returns normally.
                this.progressMonitor.endProgressMonitorSuccess();
            }
            catch (CodedException ex) {
                // Only CodedException reaches the monitor; an unchecked exception ends the thread
                // without either end call.
                this.progressMonitor.endProgressMonitorError(ex);
            }
    }
}
