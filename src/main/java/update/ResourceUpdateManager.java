/*
 * Declares only the callback set for a resource update: failure with a role id, two forms of
 * success, and four progress counters.
 */
package update;

/**
 * Resource update of the web content; only its listener type is used.
 */
public class ResourceUpdateManager {
    public interface UpdateListener {
        void onFail(String roleId, Exception e);

        void onSuccess(String versionCode, String roleId);

        void onSuccess();

        void onProgress(int resProg, int resProgMax, int partitionIndividualProg, int partitionTotalProg);
    }
}
