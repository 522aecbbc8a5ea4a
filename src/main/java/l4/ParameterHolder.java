/*
 * Gives access to a screen's parameters as a ParamMap.
 */
package l4;

import y3.ParamMap;

public interface ParameterHolder {
    ParamMap getParameters();
}
