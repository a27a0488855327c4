/*
 * Shows the knowledge base as a vertical list built entirely in code. The adapter, which is given
 * this activity, supplies the rows.
 */
package veldevia.trainlocator;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Lists every knowledge base article; a click opens the article. */
public class KnowledgeBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.knowledge_base);
        RecyclerView articles = new RecyclerView(this);
        articles.setLayoutManager(new LinearLayoutManager(this));
        // There is no layout file: the RecyclerView itself becomes the content view.
        articles.setAdapter(new KnowledgeBaseListAdapter(this));
        setContentView(articles);
    }
}
