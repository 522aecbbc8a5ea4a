package app.model;

import net.lingala.zip4j.model.UnzipParameters;

/**
 * Options of an extraction: zip4j's UnzipParameters under the name the task threads use.
 */
public class ProgressHandle extends UnzipParameters {
}
