/*
 * Small UI helpers shared by the screens: toasts in two colours, a date picker that writes into a
 * label, and text to speech through one engine kept in a file-level variable.
 */
package com.obvaria.sbt_integration.utils

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.obvaria.sbt_integration.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The two toasts differ only in their background colour; the text is always white.
 */
fun showFailToast(context: Context, text: String) = showToast(context, text, R.color.Pink)

fun showSuccessToast(context: Context, text: String) = showToast(context, text, R.color.green)

private fun showToast(context: Context, text: String, color: Int) {
    StyleableToast.Builder(context)
        .text(text).textColor(Color.WHITE)
        .backgroundColor(ContextCompat.getColor(context, color))
        .show()
}

/** A date picker from today that writes the chosen day into textView as dd/MM/yyyy. */
fun askForDate(context: Context, textView: TextView, style: Int) {
    val calendar = Calendar.getInstance()
    // The picker opens on today's date. The listener's month is zero-based, which is what
    // Calendar.set expects, so it is passed on unchanged.
    DatePickerDialog(context, style, { _, year, month, dayOfMonth ->
        calendar.set(year, month, dayOfMonth)
        // For example, month index 2 and day 5 give "05/03/" followed by the year, because MM
        // counts months from one.
        textView.text = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.time)
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
}

/**
 * This holds at most one engine; textToVoice shuts the previous engine down before it creates the
 * next.
 */
private var textToSpeech: TextToSpeech? = null

/** Reads text aloud through Android's TextToSpeech once the engine is ready. */
fun textToVoice(context: Context, text: String) {
    textToSpeech?.shutdown()
    textToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS)
            // The utterance id is the text itself, and QUEUE_FLUSH drops anything still being
            // spoken.
            textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }
}
