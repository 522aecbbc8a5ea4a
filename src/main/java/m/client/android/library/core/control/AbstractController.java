/*
 * Turns a request code and an action type into an Intent and starts it from the calling Activity.
 * startNextActivity runs two switches in order. The first picks or builds this.nextIntent from
 * nextAct: app screens are resolved by name through ClassManager, and there are camera, picker,
 * browser and player Intents, or the caller's own Intent in the default case. The second sets
 * launch flags and history handling from actionType, then packs the ParamMap into the PARAMS extra
 * and starts the Activity for a result with nextAct as request code. Subclasses supply
 * actionMoveActivity, and the actionHistoryBack overloads finish a page after storing the back
 * parameter in AppConfig.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

import b4.ActivityStack;

import k4.ActivityUtils;
import k4.DeviceUtil;
import k4.FileUriHelper;
import k4.Logger;
import k4.TagLogger;

import l4.ParameterHolder;

import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import y3.AppConfig;
import y3.ParamMap;

public abstract class AbstractController {


    /**
     * Intent being prepared. The first switch of startNextActivity sets it, except case 61443,
     * which keeps whatever it already held. Every later flag and extras step reads it.
     */
    Intent nextIntent = null;

    /**
     * Activity that last called startNextActivity. The String overload of actionHistoryBack falls
     * back to the top of ActivityStack while this is still null.
     */
    private Activity caller = null;


    /**
     * True only when the default case used the Intent passed in. Action types 4 and 5 then take
     * the screen name from that Intent's component class name instead of TARGET_URL.
     */
    private boolean isNewIntent;
    /**
     * Request code of the last navigation, starting at 61442, the value the first switch labels as
     * the main activity.
     */
    protected int nextActivityIdx = 61442;

    /**
     * Cases 61452 and 61456 start their Activity themselves and return early. Action type 5 can
     * return without starting anything when the target page is already in the stack. Every other
     * path adds the parameters, shows a loading indicator and calls startActivityForResult with
     * nextAct as the request code.
     */
    protected void startNextActivity(Intent nextIntent, int nextAct, int actionType, Activity activity, String animType, ParamMap param_tmp) {
        Logger.print("nextActivityIdx : " + nextAct);
        this.nextActivityIdx = nextAct;
        this.caller = activity;
        this.isNewIntent = false;

        // Local alias, so case 61464 can set it to null without touching the argument. A null
        // param makes the later PARAMS step skip entirely.
        ParamMap param = param_tmp;

        switch (nextAct) {
            case 61442: // main activity
                // In the newer mode the target class is named by an mcore_activity entry inside
                // the PARAMETERS string, which is parsed into its own ParamMap. If PARAMETERS has
                // no mcore_activity entry, BaseActivity is opened.
                if (!AppConfig.getInstance().m_bIsOldVersion) {

                    String targetUrl = (String) param.getParam("PARAMETERS");
                    ParamMap paramMap = new ParamMap(targetUrl);
                    String targetMcoreAct = (String) paramMap.getParam("mcore_activity");

                    if(TextUtils.isEmpty(targetMcoreAct)){
                        this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "BaseActivity"));
                    } else {
                        this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), targetMcoreAct));
                    }
                } else {
                    this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "MainActivity"));
                }
                break;
            case 61446: // image list
                
                this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "ImageList1Activity"));

                // Image list settings come from the calling activity's own parameters, not from
                // param_tmp, and are copied one by one as string extras. object is added only when
                // that key is present.
                ParamMap imgParams = ((AbstractActivity) activity).getParameters();
                String mediaType = (String) imgParams.getParam("mediaType");
                String detailMode = (String) imgParams.getParam("detailMode");
                String zoomMode = (String) imgParams.getParam("zoomMode");
                String columns = (String) imgParams.getParam("columns");
                String maxCount = (String) imgParams.getParam("maxCount");
                String strPath = (String) imgParams.getParam("path");
                String object = "";
                if(imgParams.containsKey("object")) {
                    object = (String) imgParams.getParam("object");
                    this.nextIntent.putExtra("object", object);
                }

                this.nextIntent.putExtra("mediaType", mediaType);
                this.nextIntent.putExtra("detailMode", detailMode);
                this.nextIntent.putExtra("zoomMode", zoomMode);
                this.nextIntent.putExtra("columns", columns);
                this.nextIntent.putExtra("maxCount", maxCount);
                this.nextIntent.putExtra("path", strPath);
                break;
            case 61447: // second image list
                this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "ImageList2Activity"));
                break;
            case 61451: // media player
                this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "MediaPlayActivity"));
                break;
            case 61450: // audio recorder
                this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "AudioRecoderActivity"));
                break;
            case 61448: // take photo
                this.nextIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                AbstractActivity abstractActivity = (AbstractActivity) activity;
                // FRONT gives camerasensortype 2 and facing 1. Any other value, including
                // lowercase front, gives 1 and 0.
                String direction = (String) abstractActivity.getParameters().getParam("TakePhoto_Direction");
                // Use front camera
                if(direction.equals("FRONT")) {
                    this.nextIntent.putExtra("camerasensortype", 2);
                    this.nextIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                } else {
                    this.nextIntent.putExtra("camerasensortype", 1);
                    this.nextIntent.putExtra("android.intent.extras.CAMERA_FACING", 0);	// Use back camera
                }


                // Attach the output URI if a path was given
                String pathValue = (String) abstractActivity.getParameters().getParam("TakePhoto_URI");
                // An empty TakePhoto_URI leaves EXTRA_OUTPUT unset. Otherwise the parent folders
                // are created first, so the camera app has a directory to write into.
                // FileUriHelper then turns the path into a Uri.
                if (pathValue.length() != 0) {
                    File file = new File(pathValue);
                    file.getParentFile().mkdirs();

                    Uri outPutUri = FileUriHelper.getUri(activity, pathValue);
                    this.nextIntent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
                    this.nextIntent.putExtra("return-data", true);

                    // Needed so the camera app can write to a FileProvider URI
                    this.nextIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                break;
            case 61449: // take movie
                this.nextIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                AbstractActivity abstractActivity1 = (AbstractActivity) activity;
                String direction1 = (String) abstractActivity1.getParameters().getParam("TakeMovie_Direction");
                // Use front camera
                if(direction1.equals("FRONT")) {
                    this.nextIntent.putExtra("camerasensortype", 2);
                    this.nextIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                } else {
                    this.nextIntent.putExtra("camerasensortype", 1);
                    this.nextIntent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                }
                String pathValue1 = (String) abstractActivity1.getParameters().getParam("TakeMovie_URI");
                // Here the marker for no output path is the string COMMON rather than an empty
                // string. Any other value is used as the output file, after its parent folders are
                // created.
                if (!"COMMON".equals(pathValue1)) {
                    File file = new File(pathValue1);
                    file.getParentFile().mkdirs();

                    Uri outPutUri = FileUriHelper.getUri(activity, pathValue1);
                    this.nextIntent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
                    this.nextIntent.putExtra("return-data", true);
                }
                break;
            case 61444: // image chooser
                this.nextIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                break;
            case 61445: // movie chooser
                this.nextIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                this.nextIntent.setType("video/*");
                break;
            case 61454: // audio chooser
                this.nextIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                break;
            case 61452: // open the browser
                this.nextIntent = new Intent(Intent.ACTION_VIEW);
                String url = (String) param.getParam("url");
                // Only URLs starting with http are opened, which also covers https. Others are
                // logged and dropped. This case starts the browser directly and returns, so no
                // flags, PARAMS, loading indicator or result request apply.
                if(!url.startsWith("http")) {
                    TagLogger.e("AbstractController", "URI Schema not found");
                    return;
                }
                this.nextIntent.setData(Uri.parse(url));
                caller.startActivity(this.nextIntent);

                return;
            case 61469:
                // Multiple image chooser; Android 13+ uses the system photo picker
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.nextIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    this.nextIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10);
                } else {
                    this.nextIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    this.nextIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    this.nextIntent.setType("vnd.android.cursor.dir/image");
                }
                this.nextIntent.setType("image/*");
                break;
            case 61466:
                // Image or video chooser; Android 13+ uses the system photo picker
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    this.nextIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    this.nextIntent.setType("image/* video/*");
                } else {
                    this.nextIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                }
                break;

            case 61455: // transparent activity
                this.nextIntent = new Intent(activity, ClassManager.getClass(caller.getApplicationContext(), "TransparentActivity"));

                break;
            // No Intent is built here, so the flag and PARAMS steps below act on whatever
            // this.nextIntent still holds from an earlier call.
            case 61443:
                // keeps the previously prepared intent
                break;
            case 61464: // play audio from a URL
                this.nextIntent = new Intent(Intent.ACTION_VIEW);
                this.nextIntent.setDataAndType(Uri.parse((String) param.getParam("url")), "audio/*");
                // Clearing param means the external player gets no PARAMS extra and no orientation
                // or animation entries.
                param = null;
                break;
            case 61456: // web redirect to a native activity class

                String target_url = null;
                Class c;
                // TARGET_URL is first tried as a fully qualified class name. When Class.forName
                // throws, the same value is resolved as a short name through ClassManager.
                try {
                    target_url = (String) param.getParam("TARGET_URL");
                    c = Class.forName(target_url);
                } catch (Exception e) {
                    target_url = (String) param.getParam("TARGET_URL");
                    c = ClassManager.getClass(activity.getApplicationContext(), target_url);
                }
                this.nextIntent = new Intent(activity, c);

                // Started without animation and returned early. The actionType switch, PRE_ACT_ORI
                // extra and loading indicator are all skipped, while ANI_TYPE and ACTION_TYPE are
                // still recorded in PARAMS.
                this.nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (param != null) {
                    param.putParam("ANI_TYPE", animType);
                    param.putParam("ACTION_TYPE", String.valueOf(actionType));
                    this.nextIntent.putExtra("PARAMS", param);
                }
                activity.startActivityForResult(this.nextIntent, nextAct);

                ActivityUtils.activityAnimation("NONE", activity);

                return;
            // Any other code uses the Intent given by the caller and sets
            // AppConfig.willMoveOtherActivity.
            default:
                AppConfig.getInstance().willMoveOtherActivity = true;
                this.nextIntent = nextIntent;
                this.isNewIntent = true;
                break;
        }

        int flag;
        // Action type 2 starts a new task, 1 uses single top, 4 reorders an existing page to the
        // front, and 5 returns to an existing page. Any other value adds no flag.
        switch (actionType) {

            case 2:
                flag = Intent.FLAG_ACTIVITY_NEW_TASK;

                break;
            case 5: // go back to an existing page, clearing the pages above it

                String screenName;
                // The screen to return to is the component class name for a caller-built Intent.
                // Otherwise it is TARGET_URL, trimmed and passed through DeviceUtil.makePath.
                if (this.isNewIntent) {
                    screenName = this.nextIntent.getComponent().getClassName();
                } else {
                    screenName = (String) param.getParam("TARGET_URL");
                    screenName = DeviceUtil.makePath(screenName.trim());
                }
                AbstractActivity topAct;
                boolean isActivityAlive = true;
                // If the top of the stack is already that screen, nothing is removed. Any
                // exception here, such as a top activity that is not an AbstractActivity, counts
                // as not alive.
                try {
                    topAct = (AbstractActivity) ActivityStack.getInstance().getTopActivity();
                    isActivityAlive = topAct.screenName.equals(screenName);
                } catch (Exception e) {
                    e.printStackTrace();
                    isActivityAlive = false;
                }

                // Reached when the page is on top, or when removeClearTopActivity reports it
                // cleared the pages above it. No new Activity starts: the back parameter and
                // BK_ANI_TYPE go to the page now on top, and only the animation runs.
                if (isActivityAlive || ActivityStack.getInstance().removeClearTopActivity(screenName)) {

                    AppConfig.getInstance().setBackParameter((String) param.getParam("PARAMETERS"));

                    AbstractActivity topActivity = (AbstractActivity) ActivityStack.getInstance().getTopActivity();
                    topActivity.getParameters().putParam("BK_ANI_TYPE", animType);

                    // DEFAULT maps to SLIDE_RIGHT when pages were cleared to reach the target. It
                    // maps to SLIDE_LEFT when the target was already on top, or when the new top
                    // is a MainActivity with that screen name.
                    if (!isActivityAlive && !(topActivity instanceof MainActivity && topActivity.screenName.equals(screenName))) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (animType != null && animType.equals("DEFAULT")) {
                                    ActivityUtils.activityAnimation("SLIDE_RIGHT", activity);
                                } else {
                                    ActivityUtils.activityAnimation(animType, activity);
                                }
                            }
                        });
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (animType != null && animType.equals("DEFAULT")) {
                                ActivityUtils.activityAnimation("SLIDE_LEFT", activity);
                            } else {
                                ActivityUtils.activityAnimation(animType, activity);
                            }
                        }
                    });

                    return;

                } else {
                    // Target not found in the stack, so a new page is started with no flag and
                    // with SHOULD_REMOVE_ACTS set to Y in its parameters.
                    param.putParam("SHOULD_REMOVE_ACTS", "Y");
                }

                flag = 0;

                break;

            case 1:
                flag = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                break;

            case 4: // bring an existing page back to the front

                // The back parameter is stored before the lookup. The page is matched by the file
                // name DeviceUtil.getFileNameFromUrl extracts from TARGET_URL, or by the class
                // name of a caller-built Intent.
                AppConfig.getInstance().setBackParameter((String) param.getParam("PARAMETERS"));
                String goBackScreenName;
                if (this.isNewIntent) {
                    goBackScreenName = this.nextIntent.getComponent().getClassName();
                } else {
                    String urlString = (String) param.getParam("TARGET_URL");
                    urlString = DeviceUtil.getFileNameFromUrl(urlString.trim());
                    goBackScreenName = urlString;
                }
                AbstractActivity topActivity = (AbstractActivity) ActivityStack.getInstance().getPageInfo(goBackScreenName, null);

                // When the page is found it is taken out of the history list and addClassId is
                // called on it. REORDER_TO_FRONT then brings the existing instance forward instead
                // of creating a new one.
                if (topActivity != null) {
                    ActivityStack.getInstance().removeActivityHistory(topActivity);
                    topActivity.addClassId();
                }

                flag = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtils.activityAnimation(animType, activity);
                    }
                });
                break;
            default:
                flag = 0;
                break;
        }
        // Adding 0 leaves the Intent's flags unchanged.
        this.nextIntent.addFlags(flag);
        if (param != null) {
            String oriType = (String) param.getParam("ORIENT_TYPE");
            String isStartPage = (String) param.getParam("IS_START_PAGE");

            // ORIENT_TYPE is kept when IS_START_PAGE parses as true. It is also kept when it is
            // non-empty and not the pair of DEFAULT with a non-DEFAULT app-wide g_Orientation.
            // Otherwise it becomes g_Orientation. Example: g_Orientation PORTRAIT with ORIENT_TYPE
            // DEFAULT becomes PORTRAIT, while ORIENT_TYPE LANDSCAPE stays LANDSCAPE.
            if ((isStartPage != null && Boolean.parseBoolean(isStartPage)) || ((oriType != null) && (!oriType.equals("")))
                    && !(!AppConfig.getInstance().g_Orientation.equalsIgnoreCase("DEFAULT") && oriType.equalsIgnoreCase("DEFAULT"))) {

            } else {
                param.putParam("ORIENT_TYPE", AppConfig.getInstance().g_Orientation);
            }
            param.putParam("ANI_TYPE", animType);
            param.putParam("ACTION_TYPE", String.valueOf(actionType));

            this.nextIntent.putExtra("PARAMS", param);
        }

        // Passes the caller's current orientation to the next page as PRE_ACT_ORI.
        this.nextIntent.putExtra("PRE_ACT_ORI", activity.getResources().getConfiguration().orientation);

        ActivityUtils.showLoadingProgress(activity);

        activity.startActivityForResult(this.nextIntent, nextAct);


        // After the new page starts, a caller that was itself opened with ACTION_TYPE 3 is taken
        // out of ActivityStack. Any other value, or none, keeps the caller in the history.
        if (activity instanceof AbstractActivity) {

            String actionTypeStr = (String) ((AbstractActivity) activity).getParameters().getParam("ACTION_TYPE");
            if (actionTypeStr != null) {
                int actionType1 = Integer.parseInt(actionTypeStr);
                // the calling page is not kept in the history
                if (actionType1 == 3) {
                    ActivityStack.getInstance().removeActivity(activity);
                    Logger.i("NO HISTORY ACTION");
                }
            }

        }
    }

    public abstract void actionMoveActivity(int nextAct, int actionType, final Activity activity, String aniType, ParamMap paramMap);

    public abstract void actionMoveActivity(int nextAct, final int actionType, final Activity activity, String anitype, ParamMap param, String className);

    /**
     * BK_ANI_TYPE and the back parameter are set before the history check, so both are stored even
     * when the method stops at the last page. With one page or fewer in the history nothing is
     * finished.
     */
    @SuppressWarnings("unused")
    public void actionHistoryBack(final Activity activity, String argParam, final String animType) {

        ParamMap param = ((ParameterHolder) activity).getParameters();
        param.putParam("BK_ANI_TYPE", animType);

        activity.setResult(Activity.RESULT_OK, new Intent());
        AppConfig.getInstance().setBackParameter(argParam);
        if (ActivityStack.getInstance().getActivityHistoryCount() <= 1) {

            Logger.e("last page");
            return;
        }
        if (this.caller == null) {
            Logger.i("caller activity historyback [0x01]");
            this.caller = (ActivityStack.getInstance().getTopActivity());
        }

        if (this.caller != null) {
            Logger.i("caller activity historyback");
            caller.runOnUiThread(new Runnable() {
                public void run() {
                    if (activity != null) {
                        Logger.i("activity finish");
                        activity.finish();
                        // DEFAULT becomes SLIDE_RIGHT only when m_iDefaultAnimation is 1.
                        // Otherwise the type is passed on unchanged, including DEFAULT itself.
                        if (animType.equals("DEFAULT") && AppConfig.getInstance().m_iDefaultAnimation == 1) {
                            ActivityUtils.activityAnimation("SLIDE_RIGHT", activity);
                        } else {
                            ActivityUtils.activityAnimation(animType, activity);
                        }
                    }
                }
            });
        }
    }

    /**
     * Finishes on the calling thread without runOnUiThread, and applies the given transition
     * resources instead of a named animation. The back parameter is the ParamMap serialized by
     * getParamString.
     */
    public void actionHistoryBack(final Activity activity, ParamMap paramMap, final String animType, final int inAni, final int outAni) {

        ParamMap param = ((ParameterHolder) activity).getParameters();
        param.putParam("BK_ANI_TYPE", animType);

        activity.setResult(Activity.RESULT_OK, null);
        AppConfig.getInstance().setBackParameter(paramMap.getParamString());

        if (ActivityStack.getInstance().getActivityHistoryCount() <= 1) {

            Logger.e("last page");
            return;
        }

        activity.finish();
        activity.overridePendingTransition(inAni, outAni);
    }

    /**
     * Acts on whatever Activity is on top of ActivityStack rather than a passed one. Here DEFAULT
     * always maps to SLIDE_RIGHT.
     */
    @SuppressWarnings("unused")
    public void actionHistoryBack(final String argParam, final String animType) {

        final Activity activity = ActivityStack.getInstance().getTopActivity();
        ParamMap param = ((ParameterHolder) activity).getParameters();
        param.putParam("BK_ANI_TYPE", animType);

        activity.setResult(Activity.RESULT_OK, new Intent());
        AppConfig.getInstance().setBackParameter(argParam);
        if (ActivityStack.getInstance().getActivityHistoryCount() <= 1) {

            Logger.e("last page");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
                if (animType.equals("DEFAULT")) {
                    ActivityUtils.activityAnimation("SLIDE_RIGHT", activity);
                } else {
                    ActivityUtils.activityAnimation(animType, activity);
                }
            }
        });
    }

    /**
     * Same flow as the String overload, but the back parameter comes from paramMap.getParamString
     * and animType is passed through unchanged.
     */
    public void actionHistoryBack(final ParamMap paramMap, final String animType) {

        final Activity activity = ActivityStack.getInstance().getTopActivity();
        ParamMap param = ((ParameterHolder) activity).getParameters();
        param.putParam("BK_ANI_TYPE", animType);

        activity.setResult(Activity.RESULT_OK, null);
        AppConfig.getInstance().setBackParameter(paramMap.getParamString());
        if (ActivityStack.getInstance().getActivityHistoryCount() <= 1) {

            Logger.e("last page");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
                ActivityUtils.activityAnimation(animType, activity);
            }
        });

    }

}
