package veldevia.trainlocator.model;

/** Data of the user's own space; nothing fills it yet. */
public class MySpaceData {
}
