/*
 * Binds at most the first three articles of AppData.gKnowledgeBaseList into rows that show the
 * title, and forwards row clicks to the fragment's listener. The row count comes from mNewsList,
 * which is capped at three and recomputed by refreshDataSource when the fragment reports new data.
 * Binding reads the shared list directly at the holder's position.
 */
package veldevia.trainlocator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.NewsArticle;

// Adapter class to handle the news articles and display them in a list
class KnowledgeBaseFragmentAdapter extends RecyclerView.Adapter<KnowledgeBaseFragmentAdapter.ViewHolder> {
    /**
     * Either a subList view of the shared list or the list itself; because AppData can replace the
     * list object, refreshDataSource must run after each replacement.
     */
    private List<NewsArticle> mNewsList;
    private final KnowledgeBaseFragment.OnKnowledgeBaseListFragmentInteractionListener mListener;

    KnowledgeBaseFragmentAdapter(KnowledgeBaseFragment.OnKnowledgeBaseListFragmentInteractionListener listener) {
        mListener = listener;
        // The count is fixed at construction; for example, five loaded articles give three rows.
        setDataSource();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position is below getItemCount, so with the cap it stays within the first three
        // entries of the shared list.
        holder.mItem = AppData.gKnowledgeBaseList.get(holder.getAdapterPosition());
        holder.mTitle.setText(holder.mItem.mTitle);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active listener
                    mListener.onKnowledgeBaseListFragmentInteraction(holder.mView, holder.mItem);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }

    // Helper functions
    void refreshDataSource() {
        setDataSource();
        // Re-binds every row after the capped count has been recomputed.
        notifyDataSetChanged();
    }

    // Only the first 3 articles are displayed, so to keep things light we take only that many items from the List
    private void setDataSource() {
        // For example, a size of 7 takes subList(0, 3), indices 0 to 2, as a view backed by the
        // shared list, while a size of 2 uses the whole list.
        if (AppData.gKnowledgeBaseList.size() > 3) {
            mNewsList = AppData.gKnowledgeBaseList.subList(0, 3);
        } else {
            mNewsList = AppData.gKnowledgeBaseList;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitle ;
        NewsArticle mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.fragment_news_title);
        }

    }
}
