package me.dahi.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of the card list or the top panel: its lines, shown by AppStaticFunctions.bindCard.
 */
public class Card {

    public List<Line> lines = new ArrayList<>();

    /** The holder of this card becomes DahiActivity.CurrentHolder when it is bound. */
    public boolean is_current = false;

    /** The card is removed from the list once its button action has run. */
    public boolean hide_after_action = false;
}
