// Stand-in for Kakao SDK v1's KakaoTalkLinkMessageBuilder (the Kakao link SDK is not served here):
// builds the message as plain text, one line per part.
package com.kakao.kakaolink;

import com.kakao.util.KakaoParameterException;

public class KakaoTalkLinkMessageBuilder {
    private final StringBuilder message = new StringBuilder();

    KakaoTalkLinkMessageBuilder() {
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        return addLine(text);
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        // Width and height are ignored; only the image URL is added, as one line of text.
        return addLine(src);
    }

    public KakaoTalkLinkMessageBuilder addWebButton(String text, String url) throws KakaoParameterException {
        return addLine(text + " " + url);
    }

    public String build() throws KakaoParameterException {
        if (message.length() == 0) {
            throw new KakaoParameterException("empty message");
        }
        return message.toString();
    }

    private KakaoTalkLinkMessageBuilder addLine(String line) throws KakaoParameterException {
        if (line == null || line.trim().length() == 0) {
            throw new KakaoParameterException("empty part");
        }
        if (message.length() > 0) {
            message.append('\n');
        }
        message.append(line);
        return this;
    }
}
