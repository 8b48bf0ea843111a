/*
 * Turns server JSON responses into state on the shared ApplicationData and offers two small DOM
 * helpers for XML text. Each JSON parser stores the numeric "code" field as an HTTPResponseCode,
 * using the number as an index into the enum's constants, and then reads the payload only when
 * that code is Success. A null or empty response becomes ServerError, and so does any exception
 * thrown while reading, which covers missing keys, wrong types and out-of-range codes.
 */
package com.norrozo.parser;

import com.norrozo.custom.AppDebugLog;
import com.norrozo.data.AppConstant;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.FAQ;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

public final class ParseManager {
    private static final String CHARSET = "UTF8";

    /**
     * Key names read from the JSON responses; the question, answer, id and language keys are read
     * from each entry of the faqlist array, not from the top-level object.
     */
    private static final String TAG_VERSION = "version";
    private static final String TAG_FAQ_LIST = "faqlist";
    private static final String TAG_FAQ_ID = "faqID";
    private static final String TAG_FAQ_QUESTION = "question";
    private static final String TAG_FAQ_ANSWER = "answer";


    private static final String TAG_FAQ_LANGUAGE = "language";
    private static final String TAG_CODE = "code";


    private static final String TAG_APP_IMG_URL = "appImgUrl";

    private static final String TAG_APP_PKG_NAME = "appPkgName";
    private static final String TAG_APP_TYPE = "appType";

    /**
     * Searches every descendant of element with this tag, not only direct children, and uses the
     * first match in document order; returns "" when there is none.
     */
    public static String getValueForNode(Element element, String tag) {

        NodeList nodeList = element.getElementsByTagName(tag);

        if (nodeList.getLength() > 0)
            return getNodeFinalValue(nodeList.item(0));
        else
            return "";

    }

    /**
     * Reads only the first child's value, which is the text when that child is a text node; per
     * DOM, an element or comment first child gives null or other content instead of text. A node
     * with no children gives "".
     */
    public static String getNodeFinalValue(Node node) {
        if (node.getChildNodes().getLength() > 0) {
            return node.getChildNodes().item(0).getNodeValue();
        }

        return "";
    }

    /**
     * Fills latestAppContent only on Success. A null or empty response sets ServerError, and so
     * does a parse failure, after it is logged. obj is not read.
     */
    public static void parseLatestApplicationResponse(String response, Object obj) {

        AppDebugLog.println("response in  parseUpdateContentResponse : " + response);

        if (response != null && response.length() > 0) {

            try {

                ApplicationData appData = ApplicationData.getSharedInstance();

                JSONObject jObj = new JSONObject(response);

                int responseCode = 0;

                responseCode = jObj.getInt(TAG_CODE);
                // The code is used as an index, so code 0 maps to the first constant and code 2 to
                // the third; a negative or too large code throws ArrayIndexOutOfBoundsException,
                // which the catch turns into ServerError.
                appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

                if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {

                    int appType = jObj.getInt(TAG_APP_TYPE);
                    String appImgUrl = jObj.getString(TAG_APP_IMG_URL);
                    // The image path is appended to a fixed base with no separator added, so any
                    // slash must come from appImgUrl itself.
                    String fullAppImgUrl = "http://appserver.example/crossappad"+appImgUrl;
                    String appPkgName = jObj.getString(TAG_APP_PKG_NAME);

                    // Packs the three values into one "~"-joined string in the order url, package,
                    // type, for example base+"/a.png" + "~" + "pkg.name" + "~" + "2".
                    appData.latestAppContent = fullAppImgUrl + "~" + appPkgName + "~" + appType;

                    AppDebugLog.println("latestAppContent in  parseUpdateContentResponse : " + appData.latestAppContent);

                    appData.setLatestApplication(appData.latestAppContent);

                }

            } catch (Exception e) {
                e.printStackTrace();

                AppDebugLog.println("exception in  parseUpdateContentResponse : " + e.getLocalizedMessage());
                ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
            }
        } else {

            ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }

    }

    public static void parseFAQResponse(String response) {

        AppDebugLog.println("response in  parseFAQResponse : " + response);

        if (response != null && response.length() > 0) {

            try {

                ApplicationData appData = ApplicationData.getSharedInstance();

                JSONObject jObj = new JSONObject(response);

                int responseCode = 0;


                responseCode = jObj.getInt(TAG_CODE);
                appData.setResponseCode(AppConstant.HTTPResponseCode.values()[responseCode]);

                AppDebugLog.println("responseCode in  parseFAQResponse : " + responseCode + " : " + appData.getResponseCode());

                if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {

                    // A missing version key throws and ends as ServerError, while an empty string
                    // skips the update check and leaves the code at Success.
                    String verName = jObj.getString(TAG_VERSION);

                    if (verName.length() > 0) {

                        // Parsed as a double and truncated, so "3.0" and "3.9" both give 3, and a
                        // non-numeric string throws into the ServerError path.
                        int version = (int) Double.parseDouble(verName);

                        int curversion = appData.getFAQVersion();
                        AppDebugLog.println("Versions in  parseFAQResponse : " + curversion + " : " + version);

                        // Only a strictly higher version replaces the list; for example, version 3
                        // against stored 3 gives UpdateNotAvailable.
                        if (version > curversion) {

                            // The whole list is read before anything is stored. A missing list or
                            // a malformed entry throws first, so the stored FAQs and version stay.
                            JSONArray faqList = jObj.getJSONArray(TAG_FAQ_LIST);
                            ArrayList<FAQ> newFAQs = new ArrayList<FAQ>();

                            for (int i = 0; i < faqList.length(); i++) {

                                JSONObject faqObj = faqList.getJSONObject(i);

                                FAQ faq = new FAQ();
                                faq.setId(faqObj.getInt(TAG_FAQ_ID));
                                faq.setQuestion(faqObj.getString(TAG_FAQ_QUESTION));
                                faq.setAnswer(faqObj.getString(TAG_FAQ_ANSWER));
                                faq.setLanguage(faqObj.getString(TAG_FAQ_LANGUAGE));

                                newFAQs.add(faq);
                            }

                            // Removal, the UpdateAvailable code and the new version are applied
                            // before any insert, after the whole array has been read without
                            // error.
                            appData.deleteFAQ(null);
                            appData.setResponseCode(AppConstant.HTTPResponseCode.UpdateAvailable);
                            appData.setFAQVersion(version);

                            for (FAQ faq : newFAQs) {

                                appData.insertFAQ(faq);

                                appData.showFAQData(faq);
                            }

                        } else {

                            appData.setResponseCode(AppConstant.HTTPResponseCode.UpdateNotAvailable);
                        }
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();

                AppDebugLog.println("exception in  parseFAQResponse : " + e.getLocalizedMessage());
                ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
            }
        } else {

            ApplicationData.getSharedInstance().setResponseCode(AppConstant.HTTPResponseCode.ServerError);
        }

    }
}
