/*
 * Holds two enums and cannot be instantiated; CardType tags the callbacks that TellalinAdActivity
 * receives from the video and the cards.
 */
package com.tellalin.sdk.userinterface.presenter;

/**
 * What a click on a card does, and which part of an ad is on screen.
 */
public final class CardAction {

    private CardAction() {
    }

    public enum ActionType {
        ACTION_ADD_CALENDAR,
        ACTION_DIAL,
        ACTION_SMS,
        ACTION_MAIL_TO,
        ACTION_INTENT,
        ACTION_VIEW
    }

    /**
     * The ad itself, or its start or end card.
     */
    public enum CardType {
        AD_TYPE_TELLALIN,
        AD_TYPE_START_CARD,
        AD_TYPE_END_CARD
    }
}
