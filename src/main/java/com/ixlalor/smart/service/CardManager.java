/*
 * Keeps the single ordered list of cards shown to the user. The StatisticsCard header is inserted
 * at construction and protected from add and remove, and a VeryCleanCard placeholder is toggled in
 * or out depending on whether any BaseCard is present. getCards hands out copies, so callers
 * iterate without touching the live list. Cards are deduplicated by card id on add and reordered
 * by their natural order in sortCards.
 */
package com.ixlalor.smart.service;

import app.smart.card.BaseCard;
import app.smart.card.CardItem;
import app.smart.card.CardType;
import app.smart.card.StatisticsCard;
import app.smart.card.VeryCleanCard;

import android.util.Log;

import com.ixlalor.smart.ui.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CardManager
{
    private static final Object lock = CardManager.class;
    /**
     * Double-checked locking: volatile makes a fully constructed instance visible to threads that
     * skip the synchronized block.
     */
    private static volatile CardManager instance = null;
    /**
     * The constructor puts a StatisticsCard first; getHeaderCard returns it only while it is still
     * at index 0.
     */
    private final ArrayList<CardItem> cards = new ArrayList();
    private static int sequence = 0;
    private VeryCleanCard defaultCard;

    public static CardManager getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if (instance == null)
                    instance = new CardManager();
            }
        }
        return instance;
    }

    private CardManager()
    {
        this.defaultCard = new VeryCleanCard();
        this.cards.clear();
        this.cards.add(new StatisticsCard());
    }

    /**
     * Returns the counter value and then advances it. When the value read is 2147483647
     * (Integer.MAX_VALUE), the counter is reset and 0 is returned, leaving sequence at 1, so ids
     * never go negative.
     */
    public static synchronized int nextId() {
        int i = sequence++;
        if (i >= 2147483647) {
            resetId();
            i = sequence++;
        }
        return i;
    }

    private static synchronized void resetId() {
        sequence = 0;
    }

    /**
     * Matches on getPriority() rather than getCardId() and returns the first hit or null. The
     * unchecked cast fails at the caller if T does not match.
     */
    public <T extends CardItem> T findCardById(int id) {
        for (CardItem cardItem : getCards())
        {
            if (cardItem.getPriority() == id)
                return (T) cardItem;
        }
        return null;
    }

    /**
     * Iterates a copy of the list. If at least one BaseCard is present, the default card is
     * removed; otherwise it is appended.
     */
    public void toggleDefaultCard()
    {
        boolean hasCard = false;
        ArrayList snapshot = new ArrayList();
        snapshot.addAll(this.cards);
        Iterator iterator = snapshot.iterator();
        while (iterator.hasNext())
        {
            CardItem cardItem = (CardItem)iterator.next();
            if (!(cardItem instanceof BaseCard))
                continue;
            hasCard = true;
        }
        if (hasCard)
        {
            this.cards.remove(this.defaultCard);
            return;
        }
        this.cards.add(this.defaultCard);
    }

    /**
     * Rejects SPEAKER and STATISTICS styles with an exception and returns false when a card with
     * the same getCardId() is already listed, skipping null entries.
     */
    public boolean addCard(CardItem cardItem)
    {
        Log.d("CardManager", "addCard card = " + cardItem);
        if (cardItem.getStyle() == CardType.SPEAKER)
            throw new IllegalArgumentException("Not support add SPEAKER card.");
        if (cardItem.getStyle() == CardType.STATISTICS)
            throw new IllegalArgumentException("Not support add STATISTICS card.");
        for (int i = 0; i < this.cards.size(); i++)
        {
            CardItem existing = this.cards.get(i);
            if ((existing == null) || (existing.getCardId() != cardItem.getCardId()))
                continue;
            return false;
        }
        Preconditions.requireNonNull(cardItem);
        return this.cards.add(cardItem);
    }

    /**
     * Compares by reference, not equals, and returns -1 when absent.
     */
    public int indexOfCard(CardItem cardItem)
    {
        for (int i = 0; i < this.cards.size(); i++)
        {
            CardItem existing = this.cards.get(i);
            if (existing != cardItem)
                continue;
            return i;
        }
        return -1;
    }

    /**
     * Keeps only SPEAKER, POWERED_BY and STATISTICS cards; every other style is dropped.
     */
    public void clearRemovableCards()
    {
        this.cards.removeIf(c -> (c.getStyle() != CardType.SPEAKER) && (c.getStyle() != CardType.POWERED_BY) && (c.getStyle() != CardType.STATISTICS));
    }

    public List<CardItem> getCards()
    {
        return new ArrayList(this.cards);
    }

    public boolean removeCard(CardItem cardItem)
    {
        Log.d("CardManager", "removeCard card = " + cardItem);
        if (cardItem.getStyle() == CardType.SPEAKER)
            throw new IllegalArgumentException("Not support remove SPEAKER card.");
        if (cardItem.getStyle() == CardType.STATISTICS)
            throw new IllegalArgumentException("Not support add STATISTICS card.");
        return this.cards.remove(cardItem);
    }

    public StatisticsCard getHeaderCard()
    {
        if (this.cards.size() > 0 && (this.cards.get(0) instanceof StatisticsCard))
            return (StatisticsCard)this.cards.get(0);
        return null;
    }

    /**
     * Collections.sort needs CardItem's natural ordering. Sorting a copy and then refilling the
     * list replaces the contents in a single pass.
     */
    public void sortCards()
    {
        ArrayList sorted = new ArrayList();
        sorted.addAll(this.cards);
        Collections.sort(sorted);
        this.cards.clear();
        this.cards.addAll(sorted);
    }
}
