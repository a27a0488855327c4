package veldevia.trainlocator;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import veldevia.trainlocator.model.Config;
import veldevia.trainlocator.model.NewsArticle;

class JsonContentParser {
    /**
     * Reads the knowledge base articles ("title", "url"); entries that are not objects are
     * skipped. Never returns null.
     */
    static List<NewsArticle> parseNewsArticles(JSONArray jsonArray) {
        List<NewsArticle> articles = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) {
                articles.add(new NewsArticle(item.optString("title"), item.optString("url")));
            }
        }
        return articles;
    }

    /**
     * Returns null when the server config can't be read.
     */
    static Config parseConfig(JSONObject jsonObject) {
        try {
            return new Gson().fromJson(jsonObject.toString(), Config.class);
        } catch (Exception e) {
            return null;
        }
    }
}
