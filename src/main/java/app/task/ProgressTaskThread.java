package app.task;

import java.util.ArrayList;

import net.lingala.zip4j.model.UnzipParameters;
import progress.ProgressMonitor;
import app.errors.CodedException;

class ProgressTaskThread
    extends Thread {
    final TaskRunner runner;
	private final ArrayList items;
    private final UnzipParameters monitor;
    private final ProgressMonitor progressMonitor;
    private final String label;
    ProgressTaskThread(TaskRunner task,String name, ArrayList vItems, UnzipParameters progressMonitor,
			ProgressMonitor monitor, String string)
    {
        super(name);
        this.runner = task;
        this.items = vItems;
        this.monitor = progressMonitor;
        this.progressMonitor = monitor;
        this.label = string;
    }
    public void run() {
        try {
            runner.processItems(items, monitor, progressMonitor,label);
            this.progressMonitor.endProgressMonitorSuccess();
        }
        catch (CodedException ex) {
            this.progressMonitor.endProgressMonitorError(ex);
        }
    }
}
