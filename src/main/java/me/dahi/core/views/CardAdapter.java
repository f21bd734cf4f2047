/*
 * Feeds a RecyclerView with cards framed by one blank item at each end, so getItemCount is always
 * two more than the number of cards held. Position 0 and the last position use the first_blank
 * layout as the FIRST and LAST types, and each position between them maps to cardData at position
 * minus 1. Binding copies a card into its holder through AppStaticFunctions.bindCard and puts the
 * holder of the card marked current into DahiActivity.CurrentHolder.
 */
package me.dahi.core.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.dahi.core.AppStaticFunctions;
import me.dahi.core.DahiActivity;
import me.dahi.core.R;
import me.dahi.core.entities.Card;

public class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {



    public static final int FIRST = 0;
    public static final int BASIC = 1;
    public static final int LAST = 2;

    public CardViewHolder FirstBlank;
    public CardViewHolder LastBlank;

    /**
     * When true, the next FIRST or LAST request inflates and stores a new holder; when false, the
     * stored holder is handed back. onViewRecycled sets them to true.
     */
    boolean FirstRecycled = true;
    boolean LastRecycled = true;

    private List<Card> cardData = new ArrayList<Card>();

    /**
     * Cards with no lines are removed from the passed list itself, so the caller's list gets
     * shorter too. The index steps back after each removal so the element that moves into that
     * slot is still checked.
     */
    public void addData(List<Card> itemsData) {
        for (int i = 0; i < itemsData.size(); i++) {
            Card card = itemsData.get(i);
            if (card.lines.size() == 0) {
                itemsData.remove(i);
                i--;
            }
        }

        cardData.addAll(itemsData);
        notifyDataSetChanged();
    }

    public void clearData() {
        cardData.clear();
        notifyDataSetChanged();
    }

    /**
     * An index at or past the size leaves the data unchanged, but the list is still redrawn.
     */
    public void removeData(int index) {
        if (cardData.size() > index) {
            cardData.remove(index);
        }

        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        CardViewHolder holder = null;

        if (viewType == FIRST) {
            if (FirstRecycled) {
                View itemLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.first_blank, parent, false);

                FirstBlank = new CardViewHolder(itemLayoutView, false, FIRST);
                holder = FirstBlank;
            } else {
                holder = FirstBlank;
            }

        } else if (viewType == LAST) {
            if (LastRecycled) {
                View itemLayoutView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.first_blank, parent, false);

                LastBlank = new CardViewHolder(itemLayoutView, false, LAST);
                holder = LastBlank;
            } else {
                holder = LastBlank;
            }

        } else {
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_dialog, parent, false);

            holder = new CardViewHolder(itemLayoutView, true, BASIC);
        }

        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if (position > 0 && position < cardData.size() + 1) {
            holder.cleanUp();

            // The blanks at 0 and size+1 fail the check above and are never bound. With three
            // cards, positions 1, 2 and 3 read cards 0, 1 and 2.
            Card card = cardData.get(position - 1);
            AppStaticFunctions.bindCard(card, holder);

            if (card.is_current) {
                DahiActivity.CurrentHolder = holder;
            }

            holder.hide_after_action = card.hide_after_action;
            holder.adapter_position = position - 1;
        }
    }

    @Override
    public void onViewRecycled(CardViewHolder holder) {
        if (holder.type == FIRST) {
            FirstRecycled=true;
        } else if (holder.type == LAST) {
            LastRecycled=true;
        }

        super.onViewRecycled(holder);
    }

    // Size of the dataset plus the leading and trailing blank items
    @Override
    public int getItemCount() {
        return cardData.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With three cards, position 0 is FIRST, position 4 is LAST and positions 1 to 3 are
        // BASIC. With no cards, positions 0 and 1 are FIRST and LAST.
        return position == 0 ? FIRST : position == cardData.size() + 1 ? LAST : BASIC;
    }
}
