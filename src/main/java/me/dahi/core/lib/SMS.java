package me.dahi.core.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Thin wrapper over the SMS content provider and the SMS compose screen; every method works
 * through the context given at construction.
 */
public class SMS {
    Context context;

    public SMS(Context context) {
        this.context = context;
    }

    /**
     * Only opens the messaging app with number and body filled in; nothing is sent from here. True
     * means the compose activity was started, false means no SIM or the start threw.
     */
    public boolean sendWithSmsManager(String no, String message) {
        boolean result = false;
        if (checkSIM()) {
            try {
                Uri uri = Uri.parse("smsto:" + no);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                i.putExtra("sms_body", message);
                context.startActivity(i);
                result = true;
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only an absent SIM counts as missing; locked, unknown or not-ready states still report true.
     */
    public boolean checkSIM() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false;
                break;
        }
        return result;
    }

    /**
     * The id is passed as a bound argument, so an id that matches no inbox row updates nothing and
     * raises no error.
     */
    public void markAsReadOrUnread(String smsId, boolean isRead) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("read", isRead);
            context.getContentResolver().update(Uri.parse("content://sms/inbox"), cv, "_id=?", new String[]{smsId});
        } catch (Exception e) {
            Log.e("Mark As Read", "Error in Read: " + e.toString());
        }
    }

    /**
     * Marks only the first unread inbox row it finds, because the loop breaks after one update.
     * The cursor is never closed here.
     */
    private void markAsAllRead(Context context) {
        Uri uriSms = Uri.parse("content://sms/inbox");
        Cursor c = context.getContentResolver().query(uriSms,
                null, null, null, null);

        try {
            while (c.moveToNext()) {
                // The read column holds 0 for unread and 1 for read.
                if (c.getInt(c.getColumnIndex("read")) == 0) { // 0 for unread sms
                    String SmsMessageId = c.getString(c.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("read", true);
                    context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + SmsMessageId, null);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("Mark As All Read", "Error in Read: " + e.toString());
        }
    }

    /**
     * Type is compared against the read column, so 0 lists unread and 1 lists read inbox messages.
     * For type 0 the selection becomes "read = +0", which the unary plus leaves equal to 0.
     */
    public List<Message> getMessage(int type) {

        String filter = "read = +" + type;

        Uri SMS_INBOX = Uri.parse("content://sms/inbox");

        Cursor cur = context.getContentResolver().query(SMS_INBOX, null, filter, null,null);

        List<Message> messageList = new ArrayList<>();

        while (cur.moveToNext()) {

            Calendar calendar = Calendar.getInstance();
            String date = cur.getString(cur.getColumnIndex("date"));
            String smsId = cur.getString((cur.getColumnIndex("_id")));
            // The date column holds epoch milliseconds; a non-numeric value throws
            // NumberFormatException and ends the whole listing.
            Long timestamp = Long.parseLong(date);
            calendar.setTimeInMillis(timestamp);
            Date finaldate = calendar.getTime();
            String smsDate = finaldate.toString();
            String smsBody = cur.getString(cur.getColumnIndex("body"));
            // The address is wrapped as " (number) ", and isAdvertisement relies on the added
            // spaces and parentheses being allowed characters.
            String phoneNumber = " (" + cur.getString(cur.getColumnIndex("address")) + ") ";

            String summary = "From : " + phoneNumber + "\nDate Sent: " + smsDate + "\nMessage : " + smsBody + "\n";
            Log.d("SMS", summary);

            Message message = new Message();
            message.body = smsBody;
            message.date = smsDate;
            message.smsId = smsId;
            message.phoneNumber = phoneNumber;

            if(!isAdvertisement(message))
                messageList.add(message);
        }

        cur.close();

        return messageList;
    }

    /**
     * A sender counts as an advertisement when its address holds any letter or symbol other than
     * digits, '+', parentheses or space, as with alphanumeric sender names. A null address also
     * counts, although getMessage always passes a wrapped non-null string.
     */
    private boolean isAdvertisement(Message msg) {
        String from = msg.phoneNumber;
        boolean value = false;

        if(from != null) {
            for(int i = 0; i < from.length(); i++) {
                char current = from.charAt(i);

                if(!Character.isDigit(current) && current != '+' && current != '(' && current != ')' && current != ' ' ) {
                    return true;
                }
            }
        }else {
            value = true;
        }

        return value;
    }
}
