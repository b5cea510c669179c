/*
 * Displays chat entries in a RecyclerView as plain message rows or as CoT cards, chosen per item
 * by its isCot flag. getItemViewType turns the flag into a view type, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills the holder and attaches a long-press that copies
 * text to the clipboard. The list passed in is used directly, so addItem and any outside change
 * affect the same list.
 */
package com.galdetix.android.plugintemplate.slatechat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import talvator.Slate_Chat.ChatMessage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_MESSAGE = 0;
    private static final int VIEW_TYPE_COT = 1;

    /**
     * Stored without copying; changes made elsewhere need their own notify call to show up.
     */
    private final List<ChatMessage> items;

    public MessageAdapter(List<ChatMessage> items) {
        this.items = items;
    }

    // Copies `text` to the device clipboard and shows a brief toast so
    // the user gets confirmation. Used by both the regular-message and
    // CoT-card long-press handlers below.
    private void copyToClipboard(Context ctx, String text) {
        // If the service is unavailable, nothing is copied and no toast appears.
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("slate_message", text));
            Toast.makeText(ctx, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean onMessageLongClick(ChatMessage msg, View v) {
        // Copies in the form "alice: hello".
        copyToClipboard(v.getContext(), msg.sender + ": " + msg.body);
        // Returning true consumes the long press, so no other handler sees it.
        return true;
    }

    private boolean onCotLongClick(ChatMessage msg, View v) {
        // Copies only the body, which is the text the card shows in its callsign view.
        copyToClipboard(v.getContext(), msg.body);
        return true;
    }

    public void addItem(ChatMessage msg) {
        items.add(msg);
        // The new item's index is size minus one after the add. RecyclerView notifications belong
        // on the main thread.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must return values that onCreateViewHolder understands; anything other than
        // VIEW_TYPE_COT inflates a plain message row.
        return items.get(position).isCot ? VIEW_TYPE_COT : VIEW_TYPE_MESSAGE;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage msg = items.get(position);
        // Dispatches on the holder's class, which matches the view type chosen in getItemViewType
        // for this position.
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder vh = (MessageViewHolder) holder;
            vh.timeView.setText(msg.time);
            vh.nickView.setText(msg.sender);
            vh.bodyView.setText(msg.body);
            // Set on every bind because holders are recycled; the lambda captures this position's
            // message.
            vh.itemView.setOnLongClickListener(v -> onMessageLongClick(msg, v));
        } else if (holder instanceof CotViewHolder) {
            CotViewHolder vh = (CotViewHolder) holder;
            vh.timeView.setText(msg.time);
            vh.senderView.setText(msg.sender);
            vh.callsignView.setText(msg.body);
            vh.itemView.setOnLongClickListener(v -> onCotLongClick(msg, v));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_COT) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            return new CotViewHolder(inflater.inflate(Resources.Layout.item_message_cot, parent, false));
        } else {
            return new MessageViewHolder(inflater.inflate(Resources.Layout.item_message, parent, false));
        }
    }

    // viewholder for regular chat messages
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView nickView;
        TextView bodyView;

        MessageViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(Resources.Id.tv_time);
            nickView = itemView.findViewById(Resources.Id.tv_nick);
            bodyView = itemView.findViewById(Resources.Id.tv_body);
        }
    }

    // viewholder for CoT share cards
    static class CotViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView senderView;
        TextView callsignView;
        TextView gridView;
        TextView elevView;
        TextView descView;

        CotViewHolder(View itemView) {
            super(itemView);
            timeView     = itemView.findViewById(Resources.Id.tv_cot_time);
            senderView   = itemView.findViewById(Resources.Id.tv_cot_sender);
            callsignView = itemView.findViewById(Resources.Id.tv_callsign);
            gridView     = itemView.findViewById(Resources.Id.tv_grid);
            elevView     = itemView.findViewById(Resources.Id.tv_elev);
            descView     = itemView.findViewById(Resources.Id.tv_desc);
        }
    }
}
