/*
 * Binds a list of gallery images to a RecyclerView grid and keeps a separate list of the items the
 * user has tapped, in tap order. Each bind loads the thumbnail with Glide and shows the check mark
 * when the item is selected. It also installs a click listener that toggles selection and rebinds
 * that one cell.
 */
package gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import melrorix.sowon.com.melrorix_srs_ocr.R;

/**
 * @usage 갤러리 그리드 어답터, 탭으로 선택
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<GalleryItem> items = new ArrayList<>();
    private final ArrayList<GalleryItem> selectedItems = new ArrayList<>(); // 선택한 순서

    public GalleryAdapter(Context context) {
        this.context = context;
    }

    /* 목록에만 추가, 화면 갱신은 호출한 쪽에서 */
    public void addItem(GalleryItem item) {
        items.add(item);
    }

    /**
     * Returns the field itself, not a copy, so callers see later taps as they happen.
     */
    public ArrayList getSelectedItems() {
        return selectedItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final GalleryItem item = items.get(position);
        Glide.with(context).load(item.getImagePath()).into(holder.image);
        holder.check.setVisibility(selectedItems.contains(item) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove returns false when the item was not selected, so a first tap adds it and
                // a second tap removes it. Matching is by identity, because GalleryItem does not
                // override equals.
                if (!selectedItems.remove(item))
                    selectedItems.add(item);
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView check;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            check = view.findViewById(R.id.check);
        }
    }
}
