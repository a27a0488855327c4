package veldevia.trainlocator.model;

/** A link of the home screen; mImageUrl is an http URL or the name of a bundled drawable. */
public class UsefulLink {
    public String mTitle;
    public String mUrl;
    public String mImageUrl;

    public UsefulLink(String id, String title, String description, String url, String imageUrl) {
        mTitle = title;
        mUrl = url;
        mImageUrl = imageUrl;
    }
}
