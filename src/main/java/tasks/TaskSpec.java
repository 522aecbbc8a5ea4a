package tasks;

import net.lingala.zip4j.model.FileHeader;

/**
 * One entry of a zip file: zip4j's FileHeader under the name the zip tasks use.
 */
public class TaskSpec extends FileHeader {
}
