package archive;

import app.errors.CodedException;
import progress.ProgressMonitor;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;

/**
 * Runs initRemoveZipFile on its own named thread and reports success through progressMonitor.
 */
class RemoveZipTask extends Thread {
	
	final ZipWorker worker;
	/** 작업 대상이 되는 압축파일 (압축 파일객체 관리를 위한 클래스) */
	private final ZipModel zipModel;
	/** 작업 파라미터 */
	private final FileHeader entry;
	/** 프로그래스를 감시하기 위한 프로그래스 모니터 클래스 */
	private final ProgressMonitor progressMonitor;

	RemoveZipTask(ZipWorker zipWorker, String threadName, ZipModel zipModel, FileHeader entry, ProgressMonitor progressMonitor) {
		super(threadName);
		this.worker = zipWorker;
		this.zipModel = zipModel;
		this.entry = entry;
		this.progressMonitor = progressMonitor;
	}

	/**
	 * 스레드 실행 메소드. 실제 작업을 처리한다.
	 */
	public void run() {
		try {
			this.worker.initRemoveZipFile(this.zipModel, this.entry, this.progressMonitor);
			// Reached only if removal threw nothing. A CodedException skips this call and is not
			// rethrown.
			this.progressMonitor.endProgressMonitorSuccess();
		} catch (CodedException ce) {
		}
	}
}
