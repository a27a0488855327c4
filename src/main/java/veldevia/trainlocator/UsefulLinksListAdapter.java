/*
 * Binds the useful-links list from AppData to RecyclerView rows, each with a title and an icon,
 * and opens the link in a browser when a row is tapped. An image URL starting with "http" is
 * loaded by Picasso with placeholder and error drawables. Any other value is treated as the name
 * of a drawable in the app package, with external_link as the fallback. refreshDataSource re-reads
 * the shared list and redraws every row.
 */
package veldevia.trainlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import veldevia.trainlocator.dataprovider.AppData;
import veldevia.trainlocator.model.UsefulLink;

class UsefulLinksListAdapter extends RecyclerView.Adapter<UsefulLinksListAdapter.ViewHolder> {

    private Context mContext;
    private List<UsefulLink> mData;

    UsefulLinksListAdapter(Context context) {
        mContext = context;
        // The item count comes from this reference, while binding reads AppData.gUsefulLinksList
        // directly. The two must point at the same list, and refreshDataSource realigns them after
        // the list in AppData is replaced.
        mData = AppData.gUsefulLinksList;
    }

    @Override
    public UsefulLinksListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.useful_links_item, parent, false);
        return new UsefulLinksListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final UsefulLinksListAdapter.ViewHolder holder, int position) {
        holder.mItem = AppData.gUsefulLinksList.get(holder.getAdapterPosition());
        holder.mTitle.setText(holder.mItem.mTitle);
        // A "http" prefix covers both http and https URLs.
        if (holder.mItem.mImageUrl.startsWith("http")) {
            Picasso.get()
                    .load(holder.mItem.mImageUrl)
                    .error(R.drawable.external_link)
                    .placeholder(R.drawable.ic_loading_blur)
                    .into(holder.mIcon);
        } else {
            int resourceId = mContext.getResources().getIdentifier(
                    holder.mItem.mImageUrl, "drawable", mContext.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so the external_link
            // drawable is looked up instead.
            if (resourceId == 0) {
                resourceId = mContext.getResources().getIdentifier(
                        "external_link", "drawable", mContext.getPackageName());
            }
            holder.mIcon.setImageResource(resourceId);
        }
        // The listener reads holder.mItem at click time, so a recycled holder opens the item it is
        // bound to now. The "_common" suffix becomes part of the browser application id.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openBrowserIntent(mContext, holder.mItem.mUrl, "_common");
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Call this after AppData.gUsefulLinksList has been reassigned, so the count and the bound
     * rows match the new list.
     */
    void refreshDataSource() {
        mData = AppData.gUsefulLinksList;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mIcon;
        final TextView mTitle;
        UsefulLink mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mIcon = view.findViewById(R.id.useful_link_icon);
            mTitle = view.findViewById(R.id.useful_link_title);
        }
    }
}
