/*
 * Builds one intent per share target and starts it through start, which logs and swallows a
 * missing handler. BAND and Facebook first try an intent their own app handles, and fall back to a
 * web URL when none resolves. KakaoTalk goes through the KakaoLink message builder, fed from a
 * JSON parameter string. A process-wide instance is made lazily by the synchronized getInstance.
 */
package social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.util.KakaoParameterException;

import k4.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares what the page gives: by SMS, to BAND, KakaoTalk or Facebook. The BAND and Facebook apps
 * take the share when installed, their web share pages otherwise.
 */
public class ShareManager {
    private static final String TAG = "ShareManager";

    /**
     * Two %s slots, filled in order: the text as passed in, then the encoded domain.
     */
    private static final String BAND_APP_URL = "bandapp://create/post?text=%s&route=%s";
    private static final String BAND_WEB_URL = "https://band.us/plugin/share?body=%s&route=%s";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FACEBOOK_WEB_URL = "https://www.facebook.com/sharer/sharer.php?u=%s";

    private static ShareManager instance;

    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void shareSMS(Activity activity, String contents) {
        // smsto: with no number opens an SMS app's compose screen, and sms_body fills in the
        // message.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", contents);
        start(activity, intent);
    }

    /**
     * @param serviceDomain the domain BAND shows as the share's origin
     * @param encodedText   the text, already URL-encoded by the page
     */
    public void shareBand(Activity activity, String serviceDomain, String encodedText) {
        // Only the domain is encoded here; the text is inserted as given, so it must already be
        // encoded.
        String domain = Uri.encode(serviceDomain);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(BAND_APP_URL, encodedText, domain)));
        // null means no installed app handles the bandapp: link, so the BAND web share page is
        // opened instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(BAND_WEB_URL, encodedText, domain)));
        }
        start(activity, intent);
    }

    /**
     * @param params JSON: {"text":..., "imageUrl":..., "imageWidth":..., "imageHeight":...,
     *               "buttonText":..., "url":...}; only text is required
     */
    public void shareKakaoTalk(Activity activity, String params) {
        try {
            JSONObject json = new JSONObject(params);
            KakaoLink kakaoLink = KakaoLink.getKakaoLink(activity);
            KakaoTalkLinkMessageBuilder builder = kakaoLink.createKakaoTalkLinkMessageBuilder();

            // getString throws when text is missing; the catch logs it, so nothing is sent.
            builder.addText(json.getString("text"));
            if (json.has("imageUrl")) {
                // Width and height default to 300 and 200 when absent.
                builder.addImage(json.getString("imageUrl"), json.optInt("imageWidth", 300), json.optInt("imageHeight", 200));
            }
            if (json.has("url")) {
                // The button label defaults to the url itself.
                builder.addWebButton(json.optString("buttonText", json.getString("url")), json.getString("url"));
            }

            kakaoLink.sendMessage(builder.build(), activity);
        } catch (JSONException | KakaoParameterException e) {
            Logger2.e(TAG, "shareKakaoTalk: " + e.getMessage());
        } catch (ActivityNotFoundException e) {
            Logger2.e(TAG, "shareKakaoTalk: KakaoTalk is not installed");
        }
    }

    public void shareFacebook(Activity activity, String contentUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Tying the intent to the Facebook package makes resolveActivity return null when that app
        // is absent.
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, contentUrl);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(FACEBOOK_WEB_URL, Uri.encode(contentUrl))));
        }
        start(activity, intent);
    }

    private void start(Activity activity, Intent intent) {
        Logger2.i(TAG, "start " + intent.getData() + " " + intent.getExtras());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.e(TAG, "no app takes " + intent);
        }
    }
}
