package veldevia.trainlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import veldevia.trainlocator.dataprovider.AppData;

public class HomeTest extends HostTestBase {

    @Test
    public void homeShowsLinksAndTopArticles() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppData.gKnowledgeBaseList.size() == 5);
        RecyclerView links = home.findViewById(R.id.useful_links_list);
        RecyclerView articles = home.findViewById(R.id.knowledge_base_fragment);
        waitFor(() -> articles.getChildCount() == 3);
        assertEquals(5, links.getChildCount());
        assertTrue(texts(links).contains("PNR Status"));
        System.out.println(texts(home.getWindow().getDecorView()));
    }
}
