/*
 * Holds what card presenters share: a countdown timer, and the routing of card clicks to Android
 * activities. A click target is sorted by URI scheme in handleClick and passed through
 * dispatchAction to a private handler. The handlers that launch an activity call onActionStarting
 * first, then start it from the hosting TellalinAdActivity with request code 100. The timer
 * reports to subclasses through onTimerTick and onTimeout, and keeps timeRemaining and
 * timerRunning so subclasses can pause and resume it. fireUrls sends each tracking URL through its
 * own RedirectTask, tagged with the campaign's offer id.
 */
package com.tellalin.sdk.userinterface.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCard;
import com.tellalin.sdk.net.RedirectTask;
import com.tellalin.sdk.userinterface.presenter.activity.TellalinAdActivity;
import com.tellalin.sdk.utils.IntentLauncher;
import com.tellalin.sdk.utils.StringUtils;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Represents a base class for card Presenter.
 */
public abstract class BaseCardPresenter implements CardPresenter {
    /**
     * Subclasses rely on context being a TellalinAdActivity; fireUrls, the calendar action and every
     * launch cast it.
     */
    protected Context context;
    /**
     * Tracking URLs keyed by event description, filled in by subclasses from their card; stays
     * null when there is no card.
     */
    protected Map<String, List<String>> eventTrackers;
    /**
     * Non-null only while a countdown exists; onFinish and stopTimer both reset it to null so
     * startTimer can build a fresh one.
     */
    protected CountDownTimer timer;
    /**
     * Milliseconds left, refreshed on every tick, so stopTimer followed by
     * startTimer(timeRemaining) resumes from the last tick instead of the full duration.
     */
    protected long timeRemaining = 0;
    /**
     * Throttles tick logging: with 100 ms ticks it runs 10 down to 1 and wraps, so a log line
     * appears on ticks 1, 11, 21 and so on, about once a second.
     */
    protected int tickCounter = 10;
    /**
     * Set on the first tick and never cleared, so it marks a timer that has ticked at least once;
     * subclasses check it before pausing or resuming.
     */
    protected boolean timerRunning = false;

    /**
     * Only the most recently fired task is kept; each new URL replaces the reference to the
     * previous one.
     */
    private RedirectTask redirectTask = null;

    public BaseCardPresenter(Context context) {
        this.context = context;
    }

    public void startTimer(long timeRemaining) {
        Logger.d("Card start timer at " + this.timeRemaining);
        // A second call while a timer exists does nothing, so the countdown is neither restarted
        // nor doubled; stopTimer must run first.
        if (timer == null) {
            timer = new CountDownTimer(timeRemaining, 100) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timerRunning = true;
                    BaseCardPresenter.this.timeRemaining = millisUntilFinished;
                    if(tickCounter == 10) {
                        Logger.i("Card timer ticked " + millisUntilFinished);
                    }
                    tickCounter--;
                    if(tickCounter==0) {
                        tickCounter=10;
                    }
                    onTimerTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    Logger.d("Card Timer Finished");
                    // Cleared before onTimeout so the subclass dismiss path, which calls
                    // stopTimer, finds nothing to cancel, and a later startTimer can create a new
                    // timer.
                    timer = null;
                    //Card time has run out
                    onTimeout();
                }
            };
            timer.start();
        }
    }

    public void stopTimer() {
        Logger.i("Card stop timer");
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Reset so the next timer logs on its very first tick.
            tickCounter = 10;
        }
    }

    protected abstract void onTimerTick(long millisUntilFinished);

    protected abstract void onTimeout();

    /**
     * Handle the click on the view
     */
    public void handleClick(String target, CardAction.CardType cardType) {
        Logger.i("Handle image card click url" + target);
        // Targets that StringUtils reports as empty are ignored.
        if (!StringUtils.isNotEmpty(target)) {
            return;
        }
        try {
            // Routing goes by scheme: tel dials, sms or smsto texts, mailto mails, intent opens a
            // parsed intent, and anything else is viewed as a URL. Every branch but intent stops
            // the timer here; openIntent stops it itself, and only when the intent resolves. A
            // target that starts with sms but whose scheme is neither sms nor smsto matches no
            // inner branch, so nothing is dispatched.
            Uri uri = Uri.parse(target);
            if ("tel".equalsIgnoreCase(uri.getScheme())) {
                dispatchAction(CardAction.ActionType.ACTION_DIAL, target, cardType);
                stopTimer();
            } else if (target.startsWith("sms") || target.startsWith("smsto")) {
                if ("sms".equalsIgnoreCase(uri.getScheme())) {
                    if (target.contains("//")) {
                        target = target.replace("//", "");
                    }
                    dispatchAction(CardAction.ActionType.ACTION_SMS, target, cardType);
                    stopTimer();
                } else if ("smsto".equalsIgnoreCase(uri.getScheme())) {
                    if (target.contains("//")) {
                        target = target.replace("//", "");
                    }
                    dispatchAction(CardAction.ActionType.ACTION_SMS, target, cardType);
                    stopTimer();
                }
            } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                dispatchAction(CardAction.ActionType.ACTION_MAIL_TO, target, cardType);
                stopTimer();
            } else if ("intent".equalsIgnoreCase(uri.getScheme())) {
                dispatchAction(CardAction.ActionType.ACTION_INTENT, target, cardType);
            } else {
                dispatchAction(CardAction.ActionType.ACTION_VIEW, target, cardType);
                stopTimer();
            }
        } catch (Throwable e) {
            // Any Throwable from the handlers, such as no activity able to take the intent, is
            // logged and swallowed, so a click never crashes the activity.
            Logger.printStackTrace(e.getMessage(), e);
        }
    }

    protected void dispatchAction(CardAction.ActionType type, String target, CardAction.CardType cardType) {
        // ACTION_ADD_CALENDAR ignores target and uses cardType to pick the card; every other
        // action uses only target. A type without a case here does nothing.
        switch (type) {
            case ACTION_ADD_CALENDAR:
                addToCalendar(cardType);
                break;
            case ACTION_DIAL:
                dial(target);
                break;
            case ACTION_SMS:
                sendSms(target);
                break;
            case ACTION_MAIL_TO:
                sendMail(target);
                break;
            case ACTION_INTENT:
                openIntent(target);
                break;
            case ACTION_VIEW:
                openUrl(target);
                break;
        }
    }

    /**
     * Fire click, view and track events url
     */
    public void fireUrls(List<String> urls) {
        // A null or empty list is skipped; within it, entries StringUtils reports as empty are
        // skipped and the rest are trimmed before firing.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        //fire the specified url
        for (String url : urls) {
            if (StringUtils.isNotEmpty(url)) {
                url = url.trim();
                // The task runs on the application context; the cast requires context to be a
                // TellalinAdActivity.
                redirectTask = new RedirectTask(context.getApplicationContext(), url, ((TellalinAdActivity) context).getAdCampaign().getOfferId());
                redirectTask.execute();
            }
        }
    }

    /**
     * Add Event to calendar
     */
    private void addToCalendar(CardAction.CardType cardType) {
        try {
            AdCard adCard = null;
            // Card 1 is taken for the start card and card 2 for the end card; any other card type
            // leaves adCard null, so nothing is added.
            if (cardType == CardAction.CardType.AD_TYPE_START_CARD) {
                adCard = ((TellalinAdActivity) context).getAdCampaign().getCard(1);
            } else if (cardType == CardAction.CardType.AD_TYPE_END_CARD) {
                adCard = ((TellalinAdActivity) context).getAdCampaign().getCard(2);
            }
            if (adCard != null) {
                IntentLauncher.addCalendarEvent(context, adCard.getCalendarEvent());
            }
        } catch (Exception e) {
            // Failures, including a context that is not a TellalinAdActivity, are logged and
            // swallowed.
            Logger.printStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Dial click handler
     */
    private void dial(String target) {
        onActionStarting();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(target));
        ((TellalinAdActivity) context).startActivityForResult(intent, 100);
    }

    /**
     * Send SMS handler
     */
    private void sendSms(String target) {
        onActionStarting();
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(target));
        ((TellalinAdActivity) context).startActivityForResult(sendIntent, 100);
    }

    /**
     * Send Mail handler
     */
    private void sendMail(String target) {
        onActionStarting();
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(target));
        ((TellalinAdActivity) context).startActivityForResult(intent, 100);
    }

    /**
     * Open Intent handler
     */
    private void openIntent(String target) {
        try {
            // URI_INTENT_SCHEME turns an intent: URI, with its action, data and extras, into a
            // full Intent.
            Intent intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                // The parsed intent is narrowed before launch: the BROWSABLE category is added,
                // any explicit component and selector are cleared, and URI read and write grant
                // flags are removed, so it resolves only through ordinary intent filters.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            // Only an intent that resolves to an activity is launched and stops the timer;
            // otherwise the click is only logged and the timer keeps running.
            if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
                onActionStarting();
                ((TellalinAdActivity) context).startActivityForResult(intent, 100);
                stopTimer();
            } else {
                Logger.i("Invalid Image card Follow Up Action!");
            }
        } catch (URISyntaxException e) {
            // Only a parse error is caught here; a failed launch reaches the catch in handleClick.
            Logger.printStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Open Url handler
     */
    private void openUrl(String target) {
        onActionStarting();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(target));
        ((TellalinAdActivity) context).startActivityForResult(viewIntent, 100);
    }

    /**
     * Override this to add actions before user leaves ad activity.
     */
    protected void onActionStarting() {

    }

    /**
     * Override this to make actions when the card is hidden
     */
    public void onHidden() {

    }

}
