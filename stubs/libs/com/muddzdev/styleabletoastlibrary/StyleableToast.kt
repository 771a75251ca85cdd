// Stand-in for the StyleableToast library, which no registry here serves: the members the app calls.
package com.muddzdev.styleabletoastlibrary

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast

class StyleableToast private constructor() {

    /** A toast with the given text, colours and length (Toast.LENGTH_SHORT or LENGTH_LONG). */
    class Builder(private val context: Context) {
        private var text = ""
        private var textColor = Color.WHITE
        private var backgroundColor = Color.DKGRAY
        private var length = Toast.LENGTH_SHORT

        fun text(text: String) = apply { this.text = text }
        fun textColor(color: Int) = apply { textColor = color }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun length(length: Int) = apply { this.length = length }

        @Suppress("DEPRECATION")
        fun show() {
            val toast = Toast.makeText(context, text, length)
            // Text toasts of newer Android versions have no view to colour.
            toast.view?.let { view ->
                view.background?.setTint(backgroundColor)
                view.findViewById<TextView>(android.R.id.message)?.setTextColor(textColor)
            }
            toast.show()
        }
    }
}
