/*
 * Fetches a status page with Jsoup and turns the matching elements into a coloured one-paragraph
 * summary. fetchUrl does the HTTP request and parsing and returns null when I/O fails.
 * getShortRunningStatusFromUrl pairs it with extractRunningStatusFromDocument_old2. Every
 * extractor returns a map of the same shape: "status_code" (0 on success, -1 on error),
 * "display_status" (a SpannableStringBuilder with colour spans) and "announcement_status" (plain
 * text). Selectors, label lists and table columns come from AppData's live train status config,
 * and the shared colour spans come from Constants.
 */
package veldevia.trainlocator;

import static veldevia.trainlocator.Constants.GREEN_COLOR_SPAN;
import static veldevia.trainlocator.Constants.RED_COLOR_SPAN;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import veldevia.trainlocator.dataprovider.AppData;

class TrainStatusParser {

    /**
     * Makes a plain GET and stores the response cookies in AppData.gCookiesForUrl, keyed by the
     * URL. An I/O failure leaves the map unchanged.
     */
    private static void setCookies(String url) {
        Connection.Response resp = null;
        try {
            resp = Jsoup.connect(url)
                    .header("Accept-Encoding", "gzip")
                    .referrer("http://www.google.com")
                    .timeout(15000)
                    .method(Connection.Method.GET)
                    .execute();
            AppData.gCookiesForUrl.put(url, resp.cookies());
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * "POST" selects POST and any other value selects GET. A null method throws from
     * method.equals, outside the IOException catch. Timeouts and non-2xx responses, which Jsoup
     * reports as IOException subclasses, give a null Document after the 15-second limit.
     */
    static Document fetchUrl(String url, String method, String cookies) {
        Document doc = null;
        try {
            doc = Jsoup.connect(url)
                    .header("Accept-Encoding", "gzip")
                    .header("Cache-control", "no-cache")
                    .referrer("http://www.google.com")
                    .timeout(15000)
                    .method(method.equals("POST") ? Connection.Method.POST : Connection.Method.GET)
                    .execute()
                    .parse();
        } catch (IOException e) {
            // Do nothing
        }
        return doc;
    }

    /**
     * A null Document from a failed fetch reaches the extractor, which turns the resulting
     * exception into the error text with status_code -1.
     */
    static Map<String, Object> getShortRunningStatusFromUrl(String url, String method, String cookies) {
        Document doc = fetchUrl(url, method, cookies);
        return extractRunningStatusFromDocument_old2(doc);
    }

    /**
     * Works in two modes, set by the config. In table mode, labelled rows are picked out, and
     * otherwise the matched element's text is used. If the selector matches nothing, the result is
     * status_code 0 with an empty display string. Only an empty extraction from a matched element,
     * or an exception, gives the red error text with status_code -1.
     */
    private static Map<String, Object> extractRunningStatusFromDocument(Document doc) {
        SpannableString span;
        SpannableStringBuilder result = new SpannableStringBuilder();
        int statusCode = -1;
        try {
            Element statusSelector = doc.select(AppData.getLiveTrainStatusConfigDetail("shortStatusSelector")).first();
            if (statusSelector != null) {
                if (AppData.getLiveTrainStatusConfigDetail("processSelectorTable").equals("true")) {
                    Elements rows = statusSelector.select("tr");
                    for (Element row : rows) {
                        Elements cells = row.select("td");
                        // Each row needs at least two td cells. A shorter row throws an
                        // IndexOutOfBoundsException, which is caught, and the error text is
                        // appended after whatever rows were already added.
                        String key = cells.get(0).text();
                        // A substring test against the configured column string: with columns
                        // "Expected Arrival,Current Station", a row labelled "Arrival" also
                        // matches.
                        if (AppData.getLiveTrainStatusConfigDetail("shortStatusTableColumns").contains(key)) {
                            // row contains relevant information for bubble status
                            String value = cells.get(1).text();
                            span = new SpannableString(value);
                            if (value.contains("Delayed"))
                                span.setSpan(RED_COLOR_SPAN, 0, span.length(), 0);
                            // Arrival rows keep their label and are coloured green. If their value
                            // also says "Delayed", they carry both the red and the green span.
                            if (key.equals("Expected Arrival") || key.equals("Actual Arrival")) {
                                span.setSpan(GREEN_COLOR_SPAN, 0, span.length(), 0);
                                result.append(key).append(": ").append(span).append("\n");
                            } else {
                                result.append(span).append("\n");
                            }
                        }
                    }
                } else {
                    result.append(statusSelector.text());
                }
                // An empty result here leaves statusCode at its initial -1.
                if (result.toString().isEmpty()) {
                    span = new SpannableString("Error. Click here to get full status.");
                    span.setSpan(RED_COLOR_SPAN, 0, span.length(), 0);
                    result.append(span);
                } else {
                    statusCode = 0;
                }
            } else {
                statusCode = 0;
            }
        } catch (Exception e) {
            span = new SpannableString("Error. Click here to get full status.");
            span.setSpan(RED_COLOR_SPAN, 0, span.length(), 0);
            result.append(span);
        }
        Map<String, Object> status = new HashMap<>();
        status.put("status_code", statusCode);
        status.put("display_status", result);
        status.put("announcement_status", "");
        return status;
    }

    /**
     * Reads the first ".tabledata" table and uses only rows that have both td and th cells: the
     * label is in the td and the value in the th. The current status is red for "Late",
     * "CANCELLED" or "Rescheduled" and green otherwise. If no table exists, get(0) throws, which
     * gives the error text with -1.
     */
    private static Map<String, Object> extractRunningStatusFromDocument_old1(Document doc) {
        SpannableString span;
        SpannableStringBuilder result = new SpannableStringBuilder();
        int statusCode = 0;
        try {
            Elements contentTables = doc.select(".tabledata");
            Elements rows = contentTables.get(0).select("tr");
            for (int i = 0; i < rows.size(); i++) {
                Element row = rows.get(i);
                Elements cols = row.select("td");
                Elements valcols = row.select("th");
                if (cols.size() > 0 && valcols.size() > 0) {
                    String errorcol = cols.get(0).text();
                    if (errorcol.contains("Current Status")) {
                        String value = valcols.get(0).text();
                        span = new SpannableString(value);
                        if (value.contains("Late") || value.contains("CANCELLED") || value.contains("Rescheduled"))
                            span.setSpan(RED_COLOR_SPAN, 0, span.length(), 0);
                        else
                            span.setSpan(GREEN_COLOR_SPAN, 0, span.length(), 0);
                        result.append("Status : ").append(span);
                    } else if (errorcol.contains("Departed")) {
                        String value = valcols.get(0).text();
                        span = new SpannableString(value);
                        result.append("\n").append(errorcol).append(" : ").append(span);
                    } else if (errorcol.contains("Next Station")) {
                        String value = valcols.get(0).text();
                        span = new SpannableString(value);
                        result.append("\n").append(errorcol).append(" : ").append(span);
                    }
                }
            }
        } catch (Exception e) {
            span = new SpannableString("Error. Click here to get full status.");
            span.setSpan(RED_COLOR_SPAN, 0, span.length(), 0);
            result.append(span);
            statusCode = -1;
        }
        // A newline is always appended, error or not.
        result.append("\n");
        Map<String, Object> status = new HashMap<>();
        status.put("status_code", statusCode);
        status.put("display_status", result);
        status.put("announcement_status", result.toString());
        return status;
    }

    /**
     * Uses every element matching the selector, joined by spaces. The first element that contains
     * a negative label is red, with its units spelled out, and any later negative elements are
     * dropped. Positive labels are green, "No Delay" is dropped, and any other text stays green by
     * default. For example, "Late 1H 5M" becomes "Late 5 minutes" first and then "Late 1 hours 5
     * minutes". A null Document throws, which gives the error text with -1.
     */
    private static Map<String, Object> extractRunningStatusFromDocument_old2(Document doc) {
        SpannableString span;
        SpannableStringBuilder result = new SpannableStringBuilder();
        int statusCode = 0;
        try {
            Elements statuses = doc.select(AppData.getLiveTrainStatusConfigDetail("shortStatusSelector"));
            boolean excessiveNeg = false;
            for (Element e : statuses) {
                String text = e.text();
                ForegroundColorSpan color = GREEN_COLOR_SPAN;
                boolean append = true;
                // The negative list is checked first, so text that contains both a negative and a
                // positive label counts as negative.
                if (Utils.checkIfStringContainsItemFromList(text, AppData.gLiveTrainStatusConfig.negativeLabels)) {
                    if (!excessiveNeg) {
                        excessiveNeg = true;
                        color = RED_COLOR_SPAN;
                        text = text.replaceAll("(\\d)M", "$1 minutes");
                        text = text.replaceAll("(\\d)H", "$1 hours");
                    } else {
                        append = false;
                    }
                } else if (Utils.checkIfStringContainsItemFromList(text, AppData.gLiveTrainStatusConfig.positiveLabels)) {
                    color = GREEN_COLOR_SPAN;
                } else if (text.contains("No Delay")) {
                    append = false;
                }
                if (append) {
                    span = new SpannableString(text);
                    span.setSpan(color, 0, span.length(), 0);
                    // Each kept element is followed by a space, so the text ends with a space
                    // before the final newline.
                    result.append(span).append(' ');
                }
            }
        } catch (Exception e) {
            span = new SpannableString("Error. Click here to get full status.");
            span.setSpan(RED_COLOR_SPAN, 0, span.length(), 0);
            result.append(span);
            statusCode = -1;
        }
        result.append("\n");
        Map<String, Object> status = new HashMap<>();
        status.put("status_code", statusCode);
        status.put("display_status", result);
        status.put("announcement_status", result.toString());
        return status;
    }

}
