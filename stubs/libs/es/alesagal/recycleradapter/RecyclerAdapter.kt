// Stand-in for the es.alesagal recycleradapter library, which no registry here serves: the members the app calls.
package es.alesagal.recycleradapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** An adapter over a collection: each row inflates the layout and gets a holder made through its (View) constructor. */
abstract class RecyclerAdapter<VH : RecyclerView.ViewHolder>(
    private val collection: MutableCollection<*>?,
    private val layout: Int,
    private val holderClass: Class<*>?
) : RecyclerView.Adapter<VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        @Suppress("UNCHECKED_CAST")
        return holderClass!!.getConstructor(View::class.java).newInstance(view) as VH
    }

    override fun getItemCount(): Int = collection?.size ?: 0
}
