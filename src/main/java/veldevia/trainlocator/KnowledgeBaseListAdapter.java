/*
 * Shows every article in AppData.gKnowledgeBaseList as a title row, with no cap. Tapping a row
 * fires a VIEW intent for the article's URL through the context given at construction. The item
 * count is read from the shared list on each call and is 0 when the list is null.
 */
package veldevia.trainlocator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.NewsArticle;

// Implementation of Adapter class which handles how the list is populated.
class KnowledgeBaseListAdapter extends RecyclerView.Adapter<KnowledgeBaseListAdapter.CustomViewHolder> {

    /**
     * Used to start the browser intent, so it must be a context that can start activities.
     */
    private Context mContext;

    KnowledgeBaseListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.knowledge_base_list_item, parent, false);

        return new CustomViewHolder(view);
    }

    /* Shows the article title; a click on the item opens the article URL in a browser */
    @Override
    public void onBindViewHolder(KnowledgeBaseListAdapter.CustomViewHolder holder, int position) {
        // Initialize the views
        final NewsArticle art = AppData.gKnowledgeBaseList.get(position) ;
        holder.newsTitle.setText(art.mTitle);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the parsed URL lets the system choose the app that handles the
                // link's scheme.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(art.mUrl));
                mContext.startActivity(browserIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never reached with it.
        return (null != AppData.gKnowledgeBaseList ? AppData.gKnowledgeBaseList.size() : 0);
    }

    static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView newsTitle;

        CustomViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder and reused each time the holder is
            // rebound.
            newsTitle = itemView.findViewById(R.id.knowledgebase_heading);
        }

    }

}
