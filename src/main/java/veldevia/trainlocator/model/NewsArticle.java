/*
 * A knowledge base article: its title and the URL that opens when it is clicked.
 */
package veldevia.trainlocator.model;

/** A knowledge base article. */
public class NewsArticle {
    public String mTitle;
    public String mUrl;

    public NewsArticle(String title, String url) {
        mTitle = title;
        mUrl = url;
    }
}
