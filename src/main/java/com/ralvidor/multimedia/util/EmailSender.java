package com.ralvidor.multimedia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralvidor.video.R;

/**
 * Mail to the app's translators.
 */
public class EmailSender {

    /** Opens a mail app with a message to the translators' address, its subject naming the app. */
    public static void sendTranslationRequest(Context context) {
        // ACTION_SENDTO with a mailto: Uri offers only apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.translation_email)));
        // The app's name fills the subject's format argument.
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.translation_subject, context.getString(R.string.app_name)));
        context.startActivity(intent);
    }
}
