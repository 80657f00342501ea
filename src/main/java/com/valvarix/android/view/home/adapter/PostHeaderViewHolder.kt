/*
 * Holds the views of a post list header: an auto-scrolling pager plus a tags container with
 * separate rows for experiences, topics and hot tags. Each view is looked up once when the holder
 * is created, so binding code can reuse it.
 */
package com.valvarix.android.view.home.adapter

import android.view.View

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvarix.android.R
import com.valvarix.android.view.widget.viewpager.AutoScrollViewPager

class PostHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var headerRV: AutoScrollViewPager = itemView.findViewById(R.id.post_header_container_rc)
    var headerTagsContainer: View = itemView.findViewById(R.id.post_header_tags_container)
    var headerTagsExperiences: LinearLayoutCompat = itemView.findViewById(R.id.tags_experiences)
    var headerTagsTopics: LinearLayoutCompat = itemView.findViewById(R.id.tags_topics)
    var headerTagsHots: LinearLayoutCompat = itemView.findViewById(R.id.tags_hots)
}
