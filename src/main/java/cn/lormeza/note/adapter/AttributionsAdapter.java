/*
 * Lists open-source libraries in a RecyclerView. Each row shows the library's description and
 * license name, and tapping a row opens the library's URL in a browser.
 */
package cn.lormeza.note.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.lormeza.note.R;
import cn.lormeza.note.sdk.OpenSourceManager;
import cn.lormeza.note.sdk.WizLocalMisc;

import java.util.List;

public class AttributionsAdapter extends RecyclerView.Adapter<AttributionsAdapter.ViewHolder> {

    /**
     * The caller's list is stored as given, so the caller's own changes to it show up here.
     */
    private List<OpenSourceManager.Library> mItemLibrary;

    public AttributionsAdapter(List<OpenSourceManager.Library> itemLibrarys) {
        mItemLibrary = itemLibrarys;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(),R.layout.list_item_attributions, null);
        final ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final OpenSourceManager.Library library = mItemLibrary.get(position);
        holder.nameView.setText(library.getDescription());
        holder.licenseNameView.setText(library.getLicenseName());
        // The listener captures this position's library, so a rebound row always opens the URL of
        // the library it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WizLocalMisc.openUrlByBrowser(view.getContext(), library.getURL());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItemLibrary.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView licenseNameView;

        public ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.attributions_name);
            licenseNameView = (TextView) view.findViewById(R.id.attributions_license_name);
        }
    }
}
