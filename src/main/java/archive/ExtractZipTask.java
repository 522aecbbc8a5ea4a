package archive;

import java.io.File;

import app.errors.CodedException;
import progress.ProgressMonitor;
import net.lingala.zip4j.model.ZipModel;

/**
 * Runs extractZipFile on its own named thread. The caller sees results only through
 * progressMonitor.
 */
class ExtractZipTask extends Thread {
	
	final ZipWorker worker;
	/** 압축 해제 대상이 되는 압축파일 (압축 파일객체 관리를 위한 클래스) */
	private final ZipModel zipModel;
	/** 압축 해제된 파일이 위치할 경로 */
	private final File file;
	/** 프로그래스를 감시하기 위한 프로그래스 모니터 클래스 */
	private final ProgressMonitor progressMonitor;

	/**
	 * 압축 해제 스레드 클래스
	 * @param zipOperator 해당 스레드를 등록한 ZipWorker 객체
	 * @param threadName 스레드명
	 * @param zipModel 압축파일 정보를 담는 클래스
	 * @param file2Store 압축이 해제될 위치
	 * @param progressMonitor 프로세스 상태 객체
	 */
	ExtractZipTask(ZipWorker zipOperator, String threadName, ZipModel zipModel, File file2Store, ProgressMonitor progressMonitor) {
		super(threadName);
		this.worker = zipOperator;
		this.zipModel = zipModel;
		this.file = file2Store;
		this.progressMonitor = progressMonitor;
	}

	/**
	 * 스레드 실행 메소드. 실제 작업을 처리한다.
	 */
	public void run() {
		try {
			// Unlike RemoveZipTask, no success call follows here. A CodedException is swallowed
			// and the thread simply ends.
			this.worker.extractZipFile(this.zipModel, this.file, this.progressMonitor);
		} catch (CodedException ce) {
		}
	}
}
